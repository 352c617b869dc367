/*
 * Maps a skill action on a specific object to a GameSession milestone of the matching TrainingCategory
 * activity, unless one was supplied at construction. The lookup needs the skill, the object id and
 * the action text to match one known combination and the milestone tier to equal minTier; anything
 * else gives null.
 */
package app.journal;

public final class ActivityMilestone {
    public final int skill;
    public final int minTier;
    public final int objectId;
    public final int quantity;
    public final int count;
    public final String verb;
    public final String label;
    public final GameSession cachedMilestone;

    public ActivityMilestone(int skill, int minTier, int objectId, int quantity, int count, String verb, String label, GameSession cachedMilestone) {
        this.skill = skill;
        this.minTier = minTier;
        this.objectId = objectId;
        this.quantity = quantity;
        this.count = count;
        this.verb = verb;
        this.label = label;
        this.cachedMilestone = cachedMilestone;
    }

    /**
     * A non-null cachedMilestone is returned as is, without the skill, object or tier checks.
     */
    public final GameSession resolveMilestone() {
        if (cachedMilestone != null) {
            return cachedMilestone;
        }
        TrainingCategory activity;
        GameSession milestone = null;
        // The action text compared below comes from the label field, not the verb field.
        String verb = label;
        // Each supported skill accepts one action word and one or two object ids that pick a fixed
        // milestone index; e.g. skill 8 with label "Chop" and objectId 1519 picks WOODCUTTING
        // locations[2], and any other skill returns null.
        switch (skill) {
            case 8:
                activity = TrainingCategory.WOODCUTTING;
                if (!"Chop".equals(verb)) {
                    return null;
                }
                if (objectId == 1511) {
                    milestone = activity.locations[0];
                } else {
                    if (objectId != 1519) {
                        return null;
                    }
                    milestone = activity.locations[2];
                }
                break;
            case 11:
                activity = TrainingCategory.FIREMAKING;
                if (objectId != 1511 || !"Burn".equals(verb)) {
                    return null;
                }
                milestone = activity.locations[0];
                break;
            case 10:
                activity = TrainingCategory.FISHING;
                if (!"Catch".equals(verb)) {
                    return null;
                }
                if (objectId == 317) {
                    milestone = activity.locations[0];
                } else {
                    if (objectId != 349) {
                        return null;
                    }
                    milestone = activity.locations[1];
                }
                break;
            case 14:
                activity = TrainingCategory.MINING;
                if (!"Mine".equals(verb)) {
                    return null;
                }
                if (objectId == 438) {
                    milestone = activity.locations[0];
                } else {
                    if (objectId != 440) {
                        return null;
                    }
                    milestone = activity.locations[2];
                }
                break;
            case 21:
                activity = TrainingCategory.HUNTER;
                if (objectId != 9965 || !"Bird snare".equals(verb)) {
                    return null;
                }
                milestone = activity.locations[0];
                break;
            default:
                return null;
        }

        // The chosen milestone is returned only if its tier equals minTier exactly.
        if (milestone.tier == minTier) {
            return milestone;
        }

        return null;
    }
}
