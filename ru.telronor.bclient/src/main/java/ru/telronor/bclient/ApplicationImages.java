package ru.telronor.bclient;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * Синглтон для изображений, используемых в приложении
 * 
 */
public class ApplicationImages {
	/**
	 * Created lazily on first request, and set back to null by dispose.
	 */
	private static ApplicationImages instance = null;

	private Image addImage;

	private Image delImage;

	private Image editImage;
	
	private Image warnImage;
	
	private Image errorImage;
	
	private Image okImage;

	/**
	 * The descriptor is null when the icon is not found in the plugin, and createImage then fails
	 * with NullPointerException.
	 */
	private Image loadImage(String key) {
		ImageDescriptor im = AbstractUIPlugin.imageDescriptorFromPlugin(
				"ru.telronor.bclient", key);
		return im.createImage();		
	}
	
	private ApplicationImages() {
		// Загружаем рисунки при создании синглтона
		addImage = loadImage("icons/add.png");
		delImage = loadImage("icons/delete.png");
		editImage = loadImage("icons/edit.png");
		warnImage = loadImage("icons/warn.png");
		errorImage = loadImage("icons/error.png");
		okImage = loadImage("icons/ok.png");
	}

	/**
	 * Возвращает ссылку на экземпляр картинок приложения
	 * 
	 * @return экземпляр картинок приложения
	 */
	public static ApplicationImages getApplicationImages() {
		if (instance == null) {
			instance = new ApplicationImages();
		}
		return instance;
	}

	/**
	 * SWT images hold system resources and must be disposed explicitly. Afterwards this instance
	 * returns null images, and the next getApplicationImages builds a fresh instance.
	 */
	public void dispose() {
		addImage.dispose();
		addImage = null;

		delImage.dispose();
		delImage = null;

		editImage.dispose();
		editImage = null;

		warnImage.dispose();
		warnImage = null;

		errorImage.dispose();
		errorImage = null;
		
		okImage.dispose();
		okImage = null;
		
		instance = null;
	}

	/**
	 * @return the addImage
	 */
	public Image getAddImage() {
		return addImage;
	}

	/**
	 * @return the delImage
	 */
	public Image getDelImage() {
		return delImage;
	}

	/**
	 * @return the editImage
	 */
	public Image getEditImage() {
		return editImage;
	}

	/**
	 * @return the warnImage
	 */
	public Image getWarnImage() {
		return warnImage;
	}

	/**
	 * @return the errorImage
	 */
	public Image getErrorImage() {
		return errorImage;
	}

	/**
	 * @return the okImage
	 */
	public Image getOkImage() {
		return okImage;
	}
}
