/*
 * Builds four boolean tables indexed by texture id, all sized ClientConfig.textureCount and filled
 * once in the static initializer. specialFlags marks three fixed ids, and reservedFlags marks ids
 * 45, 50, 937..945 and 1321..1326. passFlags and markFlags come from a chain of range checks on
 * each id. Because index 1423 is set directly, a textureCount of 1423 or less makes class
 * initialization fail.
 */
package com.alrevia.obmedex.client.render.terrain;

import loop.ClientConfig;

public abstract class SymbolTables {
    public static final boolean[] specialFlags = new boolean[ClientConfig.textureCount];

    public static final boolean[] reservedFlags = new boolean[ClientConfig.textureCount];

    public static final boolean[] passFlags = new boolean[ClientConfig.textureCount];
    public static final boolean[] markFlags = new boolean[ClientConfig.textureCount];

    static {
        specialFlags[40] = true;
        specialFlags[1423] = true;
        specialFlags[34] = true;
        // All four arrays share one length, so i also stays in bounds for passFlags and markFlags.
        for (int i = 0; i < reservedFlags.length; i++) {
            if (i >= 1321 && i <= 1326) {
                reservedFlags[i] = true;
            } else if (i >= 937 && i <= 945) {
                reservedFlags[i] = true;
            } else if (i == 50 || i == 45) {
                reservedFlags[i] = true;
            }

            // indices up to 50 and the excluded ranges pass unmarked; above them,
            // 1321..1326 pass and are marked, 922 passes unmarked, the rest neither
            boolean pass = false;
            boolean mark = false;
            if (i > 50) {
                // Each nested test peels off one range, and failing it lands in that level's else,
                // which sets pass alone, so 963 passes unmarked.
                if (i < 962 || i > 964) {
                    if (i < 937 || i > 945) {
                        if (i < 933 || i > 935) {
                            if (i < 1348 || i > 1351) {
                                if (i < 1314 || i > 1316) {
                                    if (i < 1321 || i > 1326) {
                                        // An id such as 1000 clears every range and is not 922, so
                                        // it ends with both flags false.
                                        if (i == 922) {
                                            pass = true;
                                        } else {
                                            pass = false;
                                        }
                                    } else {
                                        pass = true;
                                        mark = true;
                                    }
                                } else {
                                    pass = true;
                                }
                            } else {
                                pass = true;
                            }
                        } else {
                            pass = true;
                        }
                    } else {
                        pass = true;
                    }
                } else {
                    pass = true;
                }
            } else {
                pass = true;
            }
            passFlags[i] = pass;
            markFlags[i] = mark;
        }
    }
}
