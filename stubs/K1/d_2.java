/*
 * Stand-in for Kotlin's Unit under the shrunk build's name (Kotlin's library is not on this build's
 * class path): a, the one value that a function returning nothing gives.
 */
package K1;

public final class d_2 {
    public static final d_2 a = new d_2();

    private d_2() {
    }
}
