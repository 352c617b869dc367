/*
 * Orders Scope objects by comparing their c fields with compareTo, and BY_SCOPE_ID is a shared
 * mode-0 instance. Both switch branches do the same comparison, so mode has no effect on the
 * order. Arguments that are not Scope throw ClassCastException.
 */
package auth.signin;

import com.google.android.gms.common.api.Scope;

import java.util.Comparator;

/**
 * A class that implements Comparator to compare scopes by their scope strings.
 */
public final class ScopeComparator implements Comparator {
    public static final ScopeComparator BY_SCOPE_ID = new ScopeComparator(0);
    public final int mode;

    public ScopeComparator(int i) {
        this.mode = i;
    }

    @Override // java.util.Comparator
    public final int compare(Object o, Object o2) {
        switch (this.mode) {
            case 0:
                Scope first = (Scope) o;
                Scope second = (Scope) o2;
                return first.c.compareTo(second.c);
            default:
                Scope left = (Scope) o;
                Scope right = (Scope) o2;
                return left.c.compareTo(right.c);
        }
    }
}
