/*
 * Stand-in for the shrunk build's merged base class (its name in this build): the shrinker gave
 * unrelated library bases one class (androidx.credentials' Credential, androidx.arch's task
 * executor, androidx.core's accessibility view command), told apart by a kind passed to the
 * constructor. None of its own state is read by the subclasses in this tree.
 */
package cache2;

public abstract class AuthBase {
    public final int kind;

    protected AuthBase() {
        this(0);
    }

    protected AuthBase(int kind) {
        this.kind = kind;
    }
}
