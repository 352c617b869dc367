/*
 * Immutable pair of ModelData references; the static accessors read either field and throw
 * NullPointerException on a null pair.
 */
package app.journal;

public final class HandlePair {
    public final ModelData first, second;
    public HandlePair(final ModelData first, final ModelData second) {
        this.first = first;
        this.second = second;
    }
    public static ModelData second(final HandlePair pair) {return pair.second;}
    public static ModelData first(final HandlePair pair) {return pair.first;}
}
