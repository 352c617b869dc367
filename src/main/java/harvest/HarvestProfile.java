/*
 * Builds an immutable harvest profile from one pre-split record, reading type, name and level
 * bounds from fields 2 to 5 and the rewards from field 6.
 */
package harvest;

public final class HarvestProfile {
    public final int minLevel;
    public final int profileType;
    public final String name;
    public final int maxLevel;
    public final int[] rewardIds;
    public final int[] percentages;
    public final int[] quantities;

    public HarvestProfile(String[] fields) {
        this.profileType = Integer.parseInt(fields[2]);
        this.name = fields[3];
        this.minLevel = Integer.parseInt(fields[4]);
        this.maxLevel = Integer.parseInt(fields[5]);

        // Rewards are comma-separated id:percentage:quantity triples, so "12:50:3" gives id 12, 50
        // percent and quantity 3, stored at one shared index in the three arrays.
        String[] rewards = fields[6].split(",");
        this.rewardIds = new int[rewards.length];
        this.percentages = new int[rewards.length];
        this.quantities = new int[rewards.length];

        // Only types 8, 10 and 14 with at most eight rewards pass; anything else throws.
        if (this.profileType == 8 || this.profileType == 10 || this.profileType == 14) {

            if (rewards.length <= 8) {
                for (int i = 0; i < rewards.length; i++) {
                    String[] reward = rewards[i].split(":");
                    this.rewardIds[i] = Integer.parseInt(reward[0]);
                    this.percentages[i] = Integer.parseInt(reward[1]);
                    this.quantities[i] = Integer.parseInt(reward[2]);
                    // A malformed number, or a triple with fewer than three parts, throws before
                    // this range check is reached.
                    if (this.rewardIds[i] <= 0 || this.percentages[i] < 1 || this.percentages[i] > 99 || this.quantities[i] < 0) {
                        throw new IllegalArgumentException("Invalid harvest reward");
                    }
                }
                return;
            }
        }
        throw new IllegalArgumentException("Invalid harvest profile");
    }
}
