/*
 * Records one signed coin change with its timestamp and preformats its label, such as "+1,234
 * coins". It also derives a fade-out alpha and a grow-in scale from the change's age at a given
 * moment.
 */
package app.client;

public final class CoinChange {
	public final long delta;
	public final long time;
	public final String text;

	public CoinChange(long delta, long time) {
		this.delta = delta;
		this.time = time;
		String digits = Long.toString(Math.abs(delta));
		StringBuilder coins = new StringBuilder(delta > 0 ? "+" : "-");
		for (int index = 0; index < digits.length(); index++) {
			// A comma goes before every digit that leaves a multiple of three digits after it. For
			// example, 1234567 becomes 1,234,567.
			if (index > 0 && (digits.length() - index) % 3 == 0) coins.append(',');
			coins.append(digits.charAt(index));
		}
		this.text = coins.append(" coins").toString();
	}

	public final int alphaAt(long now) {
		// Alpha stays at 255 up to age 2,000,000,000, then falls linearly to 0 at 2,500,000,000.
		// For example, age 2,250,000,000 gives 127.
		return (int) Math.max(0L, Math.min(255L, (2_500_000_000L - Math.max(0L, now - time)) * 255L / 500_000_000L));
	}

	public final float scaleAt(long now) {
		float progress = 1.0F - Math.max(0L, Math.min(700_000_000L, now - time)) / 7E08F;
		return 1.0F - progress * progress * progress;
	}
}
