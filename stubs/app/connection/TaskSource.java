/*
 * Stand-in for the Play services API call that a kind-21 scene task is made for, under the name the
 * project's code gives it (Play services is not served by Maven Central). That task only throws,
 * so nothing is read from it.
 */
package app.connection;

public interface TaskSource {
}
