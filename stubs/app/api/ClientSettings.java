/*
 * Stand-in for Play services' API client settings under the name the project's code gives them
 * (Play services is not served by Maven Central). The clients here read none.
 */
package app.api;

public class ClientSettings {
}
