/*
 * Stand-in for a Play services sign-in request, under the name this build gives it (Play services
 * is not served by Maven Central): argument is the string the request sends to the service.
 */
package binder;

public class ServiceRequest {
    public String argument;
}
