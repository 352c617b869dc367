/*
 * Initializing this class constructs an Android LocaleList from an empty Locale array and keeps no
 * reference to it.
 */
package app.compat;

import android.os.LocaleList;

import java.util.Locale;

public final class LocaleListCompat {
	static {
		Locale[] locales = new Locale[0];
		new LocaleList(locales);
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof LocaleListCompat) {
			throw new NullPointerException();
		}
		// Any object that is not a LocaleListCompat, including null, compares unequal.
		return false;
	}

	@Override
	public int hashCode() {
		throw new NullPointerException();
	}

	@Override
	public String toString() {
		throw new NullPointerException();
	}
}
