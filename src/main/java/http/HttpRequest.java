/*
 * Mutable holder for one HTTP request's method, URL, header map, timeout and enabled flag. A new
 * request starts as GET with enabled true and timeout 0. The setters then adjust it, and reset
 * clears it so the same object can be reused.
 */
package http;

import com.badlogic.gdx.Gdx;

import java.util.HashMap;
import java.util.Objects;

public final class HttpRequest {

  public String method;
  public String url;
  public final HashMap headers;
  /**
   * Stays 0 until setTimeoutDefault sets it to 6000, and reset puts it back to 0.
   */
  public int timeout = 0;
  public boolean enabled;

  public final boolean isEnabled() {
    return this.enabled;
  }

  public final HashMap getHeaders() {
    return this.headers;
  }

  public final String getMethod() {
    return this.method;
  }

  public final int getTimeout() {
    return this.timeout;
  }

  public final String getUrl() {
    return this.url;
  }

  /**
   * Leaves method null, whereas the constructor sets GET, so a reused request has no method until
   * one is assigned.
   */
  public final void reset() {
    this.method = null;
    this.url = null;
    this.headers.clear();
    this.timeout = 0;
    this.enabled = true;
  }

  public final void disableCache() {
    // This throws NullPointerException while no application (Gdx.app) runs, leaving enabled unchanged.
    Objects.requireNonNull(Gdx.app);
    this.enabled = false;
  }

  public final void acceptJson() {
    // Overwrites any Accept header already in the map.
    this.headers.put("Accept", "application/json");
  }

  public final void setTimeoutDefault() {
    this.timeout = 6000;
  }

  public final void setUrl(String value) {
    this.url = value;
  }

  public HttpRequest() {
    this.enabled = true;
    this.headers = new HashMap();
    this.method = "GET";
  }
}
