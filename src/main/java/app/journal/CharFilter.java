/*
 * Integer code-point predicate whose rule is fixed by filterType: control characters, anything
 * above 255, printable ASCII minus four symbols, one of two single code points, '0' to '2', or
 * (default) '0' or '1'.
 */
package app.journal;

import java.util.function.IntPredicate;

public final class CharFilter implements IntPredicate {
    public final int filterType;

    public CharFilter(int filterType) {
        this.filterType = filterType;
    }

    @Override
    public final boolean test(int cp) {
        switch (filterType) {
            case 0:
                return Character.isISOControl(cp);
            case 1:
                return cp > 255;
            case 2:
                // printable ASCII except '@', '<', '>' and '\'
                return cp >= 32 && cp <= 126 && cp != 64 && cp != 60 && cp != 62 && cp != 92;
            case 3:
                return Character.isISOControl(cp);
            case 4:
                return cp == 35065;
            case 5:
                return cp == 36932;
            case 6:
                return cp >= 48 && cp <= 50;
            default:
                return cp == 48 || cp == 49;
        }
    }
}
