/*
 * Static helpers that test whether a coordinate lies in either of two fixed rectangles and that
 * build an item lookup URL with a URL-encoded name.
 */
package app.client;

import app.base.StringUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public abstract class ItemLinks {
	public final static String baseUrl = StringUtil.join("https://portal.example", "/ge");

	/**
	 * The bounds are inclusive, giving two 10-by-10 areas over the same y range. && binds before
	 * ||, so each rectangle is tested as a whole.
	 */
	public static boolean isInRestrictedArea(int localX, int localY) {
		return localX >= 3144 && localX <= 3153 && localY >= 3474 && localY <= 3483 || localX >= 3176 && localX <= 3185
				&& localY >= 3474 && localY <= 3483;
	}

	public static String buildItemUrl(String itemName, int itemId) {
		// A null name is sent as an empty name parameter.
		return baseUrl + "?item=" + itemId + "&name=" + encode(itemName == null ? "" : itemName);
	}

	private static String encode(String text) {
		try {
			// UTF-8 is a charset every Java platform must support, so the checked exception is
			// only rethrown unchecked.
			return URLEncoder.encode(text, StandardCharsets.UTF_8.name());
		} catch (UnsupportedEncodingException ex) {
			throw new IllegalStateException("UTF-8 is not available", ex);
		}
	}
}
