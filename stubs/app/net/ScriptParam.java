/*
 * Stand-in for Play services' Feature under the name the project's code gives it (Play services is
 * not served by Maven Central): a named service feature and its version, which a service client
 * lists as what it offers.
 */
package app.net;

public final class ScriptParam {
    public final long version;
    public final String name;

    public ScriptParam(long version, String name) {
        this.version = version;
        this.name = name;
    }
}
