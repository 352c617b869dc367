/*
 * Stand-in for the result of a delete request to Play services' identity-credential service, under
 * the name the project's code gives it (Play services is not served by Maven Central). No service
 * runs here, so none is ever made.
 */
package app.identity;

public final class DeleteResult {
}
