/*
 * Six platform constants, with no fields or behaviour of their own.
 */
package http;

public enum Platform {

  Android,

  Desktop,

  HeadlessDesktop,

  Applet,

  WebGL,

  iOS;
}
