/*
 * Lists skill training categories, each pairing a display title with a skill id, an icon sprite id
 * and a fixed list of GameSession locations. The varargs constructor stores the array it receives,
 * so locations keep the order written in each constant, and every reader of a category sees the
 * same array instance. Every constant here has at least one location.
 */
package app.journal;

public enum TrainingCategory {
	MINING("Mining", 14, 31201,
		new GameSession("Rimmington Mine", "Tin ore", 1, "Pickaxe", 2984, 3238),
		new GameSession("Lumbridge Swamp East Mine", "Tin ore", 1, "Pickaxe", 3225, 3147),
		new GameSession("Varrock East Mine", "Iron ore", 15, "Pickaxe", 3285, 3370)),
	FISHING("Fishing", 10, 31211,
		new GameSession("Draynor Village", "Shrimp", 1, "Small fishing net", 3086, 3230),
		new GameSession("Barbarian Village", "Pike", 18, "Fly fishing rod and feathers", 3103, 3424)),
	WOODCUTTING("Woodcutting", 8, 31226,
		new GameSession("Grand Exchange trees", "Logs", 1, "Hatchet", 3175, 3471),
		new GameSession("Lumbridge trees", "Logs", 1, "Hatchet", 3228, 3229),
		new GameSession("Draynor willows", "Willow logs", 30, "Hatchet", 3088, 3235)),
	FIREMAKING("Firemaking", 11, 31221,
		new GameSession("Grand Exchange clearing", "Logs", 1, "Logs and a tinderbox", 3175, 3471)),
	HUNTER("Hunter", 21, 31191,
		new GameSession("Karamja coast", "Crimson swift", 1, "Bird snare. Start on Karamja.", 2895, 3156));

	public final String title;
	public final int skillId;
	public final int iconSpriteId;
	public final GameSession[] locations;

	TrainingCategory(String title, int skillId, int iconSpriteId, GameSession... locations) {
		this.title = title;
		this.skillId = skillId;
		this.iconSpriteId = iconSpriteId;
		this.locations = locations;
	}
}
