/*
 * Builds one harvest profile from text segments that were already split, reading fields from index
 * 2 onward and a comma-separated reward list from segment 6. Construction either fills every field
 * or throws. A built profile therefore always has type 8, 10 or 14 and at most eight checked
 * rewards.
 */
package app.game;

public final class HarvestProfile {
    public final int profileType;
    public final String name;
    public final int baseYield;
    public final int baseTime;
    public final int[] rewardItems;
    public final int[] rewardChances;
    public final int[] rewardCounts;

    public HarvestProfile(String[] segments) {
        this.profileType = Integer.parseInt(segments[2]);
        this.name = segments[3];
        this.baseYield = Integer.parseInt(segments[4]);
        this.baseTime = Integer.parseInt(segments[5]);
        // Each reward is item:chance:count; for example, "501:25:2" gives item 501, chance 25 and
        // count 2. An empty segment 6 yields one empty reward, which then fails to parse.
        String[] rewards = segments[6].split(",");
        this.rewardItems = new int[rewards.length];
        this.rewardChances = new int[rewards.length];
        this.rewardCounts = new int[rewards.length];
        if ((profileType != 8 && profileType != 10 && profileType != 14) || rewards.length > 8) {
            throw new IllegalArgumentException("Invalid harvest profile");
        }
        for (int i = 0; i < rewards.length; i++) {
            String[] reward = rewards[i].split(":");
            this.rewardItems[i] = Integer.parseInt(reward[0]);
            this.rewardChances[i] = Integer.parseInt(reward[1]);
            this.rewardCounts[i] = Integer.parseInt(reward[2]);
            // The item must be positive, the chance 1 to 99, and the count zero or more. A reward
            // with fewer than three parts throws ArrayIndexOutOfBoundsException.
            if (this.rewardItems[i] <= 0 || this.rewardChances[i] < 1 || this.rewardChances[i] > 99
                    || this.rewardCounts[i] < 0) {
                throw new IllegalArgumentException("Invalid harvest reward");
            }
        }
    }
}
