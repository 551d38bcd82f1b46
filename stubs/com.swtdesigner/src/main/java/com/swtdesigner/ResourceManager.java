/*
 * Stand-in for com.swtdesigner.ResourceManager of SWT Designer, which no registry serves.
 * Written from this project's calls: images and image descriptors read from a bundle,
 * cached until dispose(); colors and fonts come from SWTResourceManager.
 */
package com.swtdesigner;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;
import org.osgi.framework.Bundle;

public class ResourceManager extends SWTResourceManager {
	private static final Map<URL, Image> images = new HashMap<URL, Image>();

	/** plugin is the bundle's activator (an org.eclipse.core.runtime.Plugin). */
	public static Image getPluginImage(Object plugin, String path) {
		return image(find(((org.eclipse.core.runtime.Plugin) plugin).getBundle(), path));
	}

	public static Image getPluginImage(String symbolicName, String path) {
		return image(find(Platform.getBundle(symbolicName), path));
	}

	public static ImageDescriptor getPluginImageDescriptor(Object plugin, String path) {
		URL url = find(((org.eclipse.core.runtime.Plugin) plugin).getBundle(), path);
		return url == null ? null : ImageDescriptor.createFromURL(url);
	}

	private static URL find(Bundle bundle, String path) {
		return bundle == null ? null : FileLocator.find(bundle, new Path(path), null);
	}

	private static Image image(URL url) {
		if (url == null)
			return null;
		Image image = images.get(url);
		if (image == null) {
			image = ImageDescriptor.createFromURL(url).createImage();
			images.put(url, image);
		}
		return image;
	}

	public static void dispose() {
		for (Image image : images.values())
			image.dispose();
		images.clear();
		SWTResourceManager.dispose();
	}
}
