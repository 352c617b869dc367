package app.cache2;

import java.util.function.Predicate;

/**
 * When kind is 0, tests whether a CacheRequest is done; any other kind tests whether a Thread has
 * ended.
 */
public final class CacheFilter implements Predicate
{
	public final int kind;

	public CacheFilter(int kind)
	{
		this.kind = kind;
	}

	public final boolean test(Object value)
	{
		switch (kind)
		{
			case 0:
				return ((CacheRequest) value).done.get();
			default:
				return !((Thread) value).isAlive();
		}
	}
}
