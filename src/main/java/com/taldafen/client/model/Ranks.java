/*
 * Maps donator rights values 10 to 18 onto constants by ordinal plus 10, each carrying its tag
 * string as given.
 */
package com.taldafen.client.model;

public enum Ranks  {
    // 10
    NOT_A_MEMBER(""),
    // 11
    REGULAR("@do1@"),
    // 12
    SUPER("@do2@"),
    // 13
    EXTREME("@do3@"),
    // 14
    MAGNIFICENT("@do4@"),
    // 15
    LEGENDARY("@do5@"),
    // 16
    SPONSOR("@do6@"),
    // 17
    TOP_DONATOR("@do7@"),
    // 18
    SMALL_DONATOR("@do8@");

    private String rankId;

    Ranks(String rankId) {
        this.rankId = rankId;
    }
	
    public String getRankId() {
        return rankId;
    }

    public static Ranks forRights(int rights) {
        if (rights < 11)
            return NOT_A_MEMBER;

        // Rights 11 gives index 1, REGULAR, and 18 gives SMALL_DONATOR; values above 18 index past
        // the array and throw.
        return Ranks.values()[rights - 10];
    }

    public int getRights() {
        return ordinal() + 10;
    }
}
