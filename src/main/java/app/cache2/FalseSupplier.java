/*
 * A BooleanSupplier whose getAsBoolean answers false on every call.
 */
package app.cache2;

import java.util.function.BooleanSupplier;

public final class FalseSupplier implements BooleanSupplier
{
	public final boolean getAsBoolean()
	{
		return false;
	}
}
