/*
 * Stand-in for Play services' API client key under the name the project's code gives it (Play
 * services is not served by Maven Central): the identity by which an API descriptor finds its
 * client.
 */
package app.api;

public final class ApiKey {
}
