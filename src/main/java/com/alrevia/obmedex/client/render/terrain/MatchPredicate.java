/*
 * Filters elements by kind. Kinds 0 to 2 keep ripple tracks or samples whose frame differs from
 * the current frameStamp of the WaterRegistry operand, and other kinds keep JSON nodes whose
 * artifact_uuid equals the string operand.
 */
package com.alrevia.obmedex.client.render.terrain;

import app.buffer.JsonNode;
import java.util.function.Predicate;

public final class MatchPredicate implements Predicate {
    public final Object operand;
    public final int kind;

    public MatchPredicate(int kind, Object operand) {
        this.kind = kind;
        this.operand = operand;
    }

    @Override
    public final boolean test(Object t) {
        switch (this.kind) {
            case 0:
                RippleTrack track = (RippleTrack) t;
                WaterRegistry owner = (WaterRegistry) this.operand;
                // Kinds 0 and 1 run the same test.
                return track.lastFrame != owner.frameStamp;
            case 1:
                RippleTrack track2 = (RippleTrack) t;
                WaterRegistry owner2 = (WaterRegistry) this.operand;
                return track2.lastFrame != owner2.frameStamp;
            case 2:
                RippleSample one = (RippleSample) t;
                WaterRegistry owner3 = (WaterRegistry) this.operand;
                return one.frame != owner3.frameStamp;
            default:
                JsonNode set = (JsonNode) t;
                String found = set.getString("artifact_uuid");
                String artifactUuid = (String) this.operand;

                // equals is called on the operand, so a node whose getString returns null gives
                // false, while a null operand throws.
                return artifactUuid.equals(found);
        }
    }
}
