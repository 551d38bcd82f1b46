/*
 * Stand-in for com.swtdesigner.SWTResourceManager of SWT Designer, which no registry serves.
 * Written from this project's calls: cached colors and fonts, freed by dispose().
 */
package com.swtdesigner;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;

public class SWTResourceManager {
	private static final Map<RGB, Color> colors = new HashMap<RGB, Color>();
	private static final Map<String, Font> fonts = new HashMap<String, Font>();

	public static Color getColor(int systemColorId) {
		return Display.getCurrent().getSystemColor(systemColorId);
	}

	public static Color getColor(int r, int g, int b) {
		RGB rgb = new RGB(r, g, b);
		Color color = colors.get(rgb);
		if (color == null) {
			color = new Color(Display.getCurrent(), rgb);
			colors.put(rgb, color);
		}
		return color;
	}

	public static Font getFont(String name, int height, int style) {
		String key = name + '|' + height + '|' + style;
		Font font = fonts.get(key);
		if (font == null) {
			font = new Font(Display.getCurrent(), name, height, style);
			fonts.put(key, font);
		}
		return font;
	}

	/** The same font in bold. */
	public static Font getBoldFont(Font baseFont) {
		FontData data = baseFont.getFontData()[0];
		return getFont(data.getName(), data.getHeight(), data.getStyle() | org.eclipse.swt.SWT.BOLD);
	}

	/**
	 * Frees only the cached colors and fonts, because this stub caches nothing else; SWT
	 * Designer's SWTResourceManager also caches images and cursors and frees them in dispose().
	 */
	public static void dispose() {
		for (Color color : colors.values())
			color.dispose();
		colors.clear();
		for (Font font : fonts.values())
			font.dispose();
		fonts.clear();
	}
}
