/*
 * Stand-in for Play services' API client key of the sign-in API under the name the project's code
 * gives it (Play services is not served by Maven Central).
 */
package app.api;

public final class Box {
}
