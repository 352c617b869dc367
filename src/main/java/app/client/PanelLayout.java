/*
 * Computes screen positions and hit areas for a panel from a level and two layout flags. The
 * constructor fixes originX and originY, and each getter returns an offset from that origin. Two
 * slot sprites and a close button are built once as SpriteBounds, and matches lets callers keep an
 * instance while the inputs stay the same. Static helpers pick health colours, segment alphas and
 * battery sprite indices, splice a 32-bit word into a 64-bit value, and format coin and credit
 * text.
 */
package app.client;

import app.battery.BatteryStatus;

import java.util.Locale;

public final class PanelLayout {
	public final boolean sideLayout;
	public final boolean enlarged;
	public final int level;
	public final int originX;
	public final int originY;
	public final SpriteBounds slotA;
	public final SpriteBounds slotB;
	public final SpriteBounds closeButton;

	public PanelLayout(int level, boolean sideLayout, boolean enlarged) {
		this.sideLayout = sideLayout;
		this.enlarged = enlarged;
		// A negative level is clamped to 0, so it produces the same layout as 0 and matches treats
		// the two as equal.
		this.level = Math.max(0, level);
		// Only the side, non-enlarged layout moves with the level. For example, level 10 puts the
		// origin at x 559.
		this.originX = sideLayout ? (enlarged ? 22 : this.level + 549) : 520;
		this.originY = sideLayout ? (enlarged ? 16 : 0) : 0;
		// makeSlot reads sideLayout and the origin, so these calls must come after those fields
		// are assigned.
		this.slotA = makeSlot(false);
		this.slotB = makeSlot(true);
		int buttonX = originX + (sideLayout ? 182 : -30);
		int buttonY = originY + (sideLayout ? 12 : 50);
		this.closeButton = new SpriteBounds(buttonX, buttonY, 0.8F, buttonX + 5, buttonY + 4, 77, 82, 0.3F, 0, buttonX + 17, buttonY + 17, 16);
	}

	public static PanelLayout create(int level, boolean sideLayout, boolean enlarged) {
		return new PanelLayout(level, sideLayout, enlarged);
	}

	public final boolean matches(int level, boolean sideLayout, boolean enlarged) {
		return this.sideLayout == sideLayout && this.enlarged == enlarged && this.level == Math.max(0, level);
	}

	public final int getBottomY() {
		return originY + (sideLayout ? 84 : 8);
	}

	public final int getRightX() {
		return originX + (sideLayout ? 174 : -44);
	}

	public final int getAltX() {
		return originX + (sideLayout ? 180 : -80);
	}

	public final int getAltY() {
		return originY + (sideLayout ? 50 : 8);
	}

	/**
	 * Returns true when the point is over slot A or inside the 32-pixel square that starts 2
	 * pixels above and left of the alt point.
	 */
	public final boolean isOverAny(int window_x, int window_y) {
		return isOverSlotA(window_x, window_y)
			|| (window_x >= getAltX() - 2 && window_x < getAltX() + 30
			&& window_y >= getAltY() - 2 && window_y < getAltY() + 30);
	}

	/**
	 * The area is 44 pixels wide and 30 pixels tall, starting 2 pixels left of getRightX and 2
	 * pixels above getBottomY.
	 */
	public final boolean isOverSlotA(int window_x, int window_y) {
		return window_x >= getRightX() - 2 && window_x < getRightX() + 42
			&& window_y >= getBottomY() - 2 && window_y < getBottomY() + 28;
	}

	public final int getHeaderX() {
		return originX + (sideLayout ? -17 : 181);
	}

	public final int getHeaderY() {
		return originY + (sideLayout ? 86 : 57);
	}

	public final int getFooterX() {
		return originX + (sideLayout ? -4 : 178);
	}

	public final int getFooterY() {
		return originY + (sideLayout ? 122 : 97);
	}

	public final int getCenterX() {
		return originX + (sideLayout ? 34 : 33);
	}

	public final int getCenterY() {
		return originY + (sideLayout ? 12 : 9);
	}

	public final int getSlotX() {
		return originX + (sideLayout ? 158 : 6);
	}

	public final int getSlotY() {
		return originY + 123;
	}

	public final SpriteBounds getCloseButton() {
		return closeButton;
	}

	public final SpriteBounds getSlot(boolean secondary) {
		return secondary ? slotB : slotA;
	}

	public final int getPanelX() {
		return originX + (sideLayout ? 30 : 10);
	}

	public final int getPanelY() {
		return originY + (sideLayout ? 12 : 7);
	}

	public final int getIconX() {
		return originX + (sideLayout ? 35 : 144);
	}

	public final int getIconY() {
		return originY + (sideLayout ? 153 : 131);
	}

	public final int getCoinX() {
		return originX + (sideLayout ? 25 : 0);
	}

	public final int getCoinY() {
		return originY + (sideLayout ? 7 : 0);
	}

	public final int getSideX() {
		return originX + (sideLayout ? -16 : 168);
	}

	public final int getSideY() {
		return originY + (sideLayout ? 48 : 15);
	}

	public final int getMidX() {
		return getCenterX() + 78;
	}

	public final int getMidY() {
		return getCenterY() + 78;
	}

	/**
	 * The result is relative to getCenterX() + 77. For example, with a centre x of 100, window x
	 * 177 maps to 0.
	 */
	public final int toLocalX(int window_x) {
		return window_x - getCenterX() - 77;
	}

	public final int toLocalY(int window_y) {
		return window_y - getCenterY() - 77;
	}

	/* X for a box of the given width centred under the close button, kept 6 pixels inside the screen. */
	public final int getPopupX(int window_width, int original_width) {
		// For example, with close x 300, width 100 and screen width 765, the result is 267. When
		// the box is too wide to fit, the left margin of 6 wins.
		return Math.max(6, Math.min(closeButton.x + 17 - window_width / 2, original_width - window_width - 6));
	}

	/**
	 * Progress 0 gives the collapsed y and progress 1 the expanded y, and each slot sits 20 pixels
	 * lower. For example, close y 50 gives 38 and 102, so progress 0.5 on slot 1 gives 90.
	 */
	public final int scaledY(int slot, float progress) {
		int collapsedY = Math.max(14, closeButton.y - 12);
		int expandedY = closeButton.y + 52;
		return collapsedY + Math.round((expandedY - collapsedY) * progress) + slot * 20;
	}

	public final boolean isOverClose(int window_x, int window_y) {
		return withinCircle(getPanelX() + 16, getPanelY() + 16, 20, window_x, window_y);
	}

	public final boolean isOverPouch(int window_x, int window_y) {
		// Returns true when the point, relative to the centre, lies within 82 pixels of (80, 78).
		return withinCircle(80, 78, 82, window_x - getCenterX() + 1, window_y - getCenterY() + 1);
	}

	public final boolean isOverDoor(int window_x, int window_y) {
		// The 194 by 164 box is padded by 20 pixels on every side.
		int pad = Math.max(0, 20);
		return window_x >= originX - pad && window_y >= originY - pad
			&& window_x < originX + 194 + pad && window_y < originY + 164 + pad;
	}

	public final SpriteBounds makeSlot(boolean secondary) {
		// In the other layout both slots share one position, so secondary only matters in the side
		// layout.
		int x = sideLayout ? getIconX() + (secondary ? 27 : 2) : originX + 6;
		int y = sideLayout ? getIconY() + 3 : originY + 44;
		return new SpriteBounds(0, 0, 1.0F, x, y, 43, 43, 1.0F, 1, x + 21, y + 21, 21);
	}

	/**
	 * A negative hp gives the neutral colour, 0 to 20 red, 21 to 50 orange, and anything above
	 * that green.
	 */
	public static int colorFor(int hp) {return hp < 0 ? 0xc1b69e : hp <= 20 ? 0xf15b51 : hp <= 50 ? 0xffad42 : 0x74df46;}

	/**
	 * Each of the four segments covers 25 units. Without animation, value 60 lights (60 + 24) / 25
	 * = 3 segments at alpha 14. With animation, segments below value / 25 are full and the one at
	 * it pulses. For value 60, segment 2 uses amount 0.4 and ranges from about 6 up to 14. The
	 * pulse rises from 0 to 1 over 1,200,000,000 of every 1,600,000,000 and then holds at 1.
	 */
	public static int segmentAlpha(int value, int index, long now, boolean animated) {
		if (value < 0 || index < 0 || index >= 4) return 0;
		if (animated && value < 100) {
			int transition = value / 25;
			if (index < transition) return 14;
			if (index > transition) return 0;
			float pulse = Math.min(Math.max(0L, now) % 1_600_000_000L, 1_200_000_000L) / 1.2E09F;
			float amount = (value % 25) / 25.0F;
			return Math.round(((1.0F - amount) * pulse + amount) * 14.0F);
		}
		int lit = value <= 0 ? 0 : Math.min(4, (value + 24) / 25);
		return index < lit ? 14 : 0;
	}

	public static int spriteIndex(BatteryStatus state) {
		// For case 2, an inactive status gives 4, signal -127 gives 0, below -75 gives 1, below
		// -65 gives 2, and anything else gives 3.
		switch (androidx.fragment.app.M_2.d(state.type)) {
			case 1:
				return 4;
			case 2:
				if (!state.active) return 4;
				if (state.signal == -127) return 0;
				return state.signal < -75 ? 1 : state.signal < -65 ? 2 : 3;
			case 3:
				return state.active ? 5 : 6;
			case 4:
				return state.active ? 7 : 8;
			default:
				return 7;
		}
	}

	public static long withWord(long value, int interfaceType, int word) {
		// The word is read unsigned, so -1 fills all 32 bits without touching the other half. Type
		// 2267 replaces the low word and type 2268 the high word; any other type returns the value
		// unchanged.
		if (interfaceType == 2267) return (value & ~0xffffffffL) | Integer.toUnsignedLong(word);
		if (interfaceType == 2268) return (value & 0xffffffffL) | (Integer.toUnsignedLong(word) << 32);
		return value;
	}

	public static String coinPouchText(long coins, long casinoTokens, boolean tabletMode) {
		StringBuilder description = new StringBuilder("Coin pouch: ");
		// The colour tag and the unit change at 100,000, 10,000,000 and 10,000,000,000, and the
		// amount is truncated. For example, 250,000 gives white 250K and 12,345,678 gives green
		// 12M.
		description.append(coins < 100_000L ? "@yel@" : coins < 10_000_000L ? "@whi@" : coins < 10_000_000_000L ? "@gre@" : "@cya@");
		if (coins < 100_000L) description.append(coins);
		else if (coins < 10_000_000L) description.append(coins / 1_000L).append('K');
		else if (coins < 10_000_000_000L) description.append(coins / 1_000_000L).append('M');
		else description.append(coins / 1_000_000_000L).append('B');
		description.append("@cnl@");
		// Locale.US keeps the comma separator on any system, while creditsText below formats with
		// the default locale.
		if (tabletMode) description.append("\nCasino tokens: ").append(String.format(Locale.US, "%,d", casinoTokens));
		return description.toString();
	}

	public static String creditsText(int credits) {
		return "Obmedex credits: " + String.format("%,d", credits);
	}

	public static boolean withinCircle(int x, int y, int radius, int centerX, int centerY) {
		int deltaX = x - centerX;
		int deltaY = y - centerY;
		// A point exactly on the radius counts as inside.
		return deltaX * deltaX + deltaY * deltaY <= radius * radius;
	}

	public static boolean isSpecialWidget(final int interfaceId) {
		return interfaceId == 64998 || interfaceId == 64999;
	}
}
