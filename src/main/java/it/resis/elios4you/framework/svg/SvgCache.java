/*
 * Loads a raw SVG resource as text and replaces one colour, written as #RRGGBB, with another. It
 * then renders the result and caches the drawable by resource, source colour and target colour.
 * The cache is static, never evicted, and guarded by the class lock.
 */
package it.resis.elios4you.framework.svg;

import android.content.res.Resources;
import android.graphics.drawable.PictureDrawable;

import com.caverock.androidsvg.SVG;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Scanner;

/**
 * Draws a raw SVG resource with one colour replaced by another, and keeps what it drew.
 */
public class SvgCache {

	private static final HashMap<String, PictureDrawable> cache = new HashMap<String, PictureDrawable>();

	public static synchronized PictureDrawable getSvgPictureDrawable(Resources resources, int rawId, int fromColor, int toColor) {
		String key = rawId + ":" + fromColor + ":" + toColor;
		PictureDrawable drawable = cache.get(key);
		if (drawable == null) {
			try {
				InputStream input = resources.openRawResource(rawId);
				// The \A delimiter makes next() return the whole stream as one token.
				String text = new Scanner(input, "UTF-8").useDelimiter("\\A").next();
				input.close();
				// (?i) matches either case. Alpha is dropped, so 0xff000000 becomes #000000, and
				// only colours written in this hex form are replaced.
				text = text.replaceAll("(?i)" + toHex(fromColor), toHex(toColor));
				drawable = new PictureDrawable(SVG.getFromString(text).renderToPicture());
				cache.put(key, drawable);
			} catch (Exception e) {
				// A failure returns null and caches nothing, so the next call tries again.
				return null;
			}
		}
		return drawable;
	}

	private static String toHex(int color) {
		return String.format("#%06X", color & 0xFFFFFF);
	}
}
