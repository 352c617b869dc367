/*
 * Static pass-throughs to accessibility node queries and to reading the RESULT_DATA entry of a
 * Bundle as an Intent, using the class-typed getParcelable.
 */
package app.compat;

import android.content.Intent;
import android.os.Bundle;
import android.view.accessibility.AccessibilityNodeInfo;

public abstract class CompatHelper
{
	public static boolean isTextSelectable(AccessibilityNodeInfo info)
	{
		return info.isTextSelectable();
	}

	public static String getUniqueId(AccessibilityNodeInfo info)
	{
		return info.getUniqueId();
	}

	public static Object getResultData(Bundle bundle)
	{
		return bundle.getParcelable("RESULT_DATA", Intent.class);
	}
}
