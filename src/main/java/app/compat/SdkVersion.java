package app.compat;

import android.os.Build;

import android.os.ext.SdkExtensions;

import java.util.Locale;

public abstract class SdkVersion
{
	static
	{
		// Each probe runs on API 30 and later; the results are not kept.
		int sdkInt = Build.VERSION.SDK_INT;
		if (sdkInt >= 30)
			SdkExtensions.getExtensionVersion(30);
		if (sdkInt >= 30)
			SdkExtensions.getExtensionVersion(31);
		if (sdkInt >= 30)
			SdkExtensions.getExtensionVersion(33);
		if (sdkInt >= 30)
			SdkExtensions.getExtensionVersion(1000000);
	}

	public static final boolean isAtLeastVanillaIceCream()
	{
		int sdkInt = Build.VERSION.SDK_INT;
		if (sdkInt < 35)
		{
			// Preview builds report the upcoming codename instead of "REL".
			if (sdkInt >= 34)
			{
				String codename = Build.VERSION.CODENAME;
				if (!"REL".equals(codename))
				{
					Locale locale = Locale.ROOT;
					String upperCodename = codename.toUpperCase(locale);
					String upperTarget = "VanillaIceCream".toUpperCase(locale);
					// Codenames compare alphabetically, so a preview named VanillaIceCream or
					// later counts, and UpsideDownCake does not.
					if (upperCodename.compareTo(upperTarget) >= 0)
						return true;
				}
			}
			return false;
		}
		// API 35 and above always qualify.
		return true;
	}
}
