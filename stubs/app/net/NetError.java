/*
 * Stand-in for Play services' connection result, under the name the project's code gives it (Play
 * services is not served by Maven Central). code 0 is success; 4 means sign-in is required and 10 a
 * developer error, as the project's code uses them.
 */
package app.net;

public final class NetError {
    public final int code;

    public NetError(int code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return "NetError{code=" + this.code + "}";
    }
}
