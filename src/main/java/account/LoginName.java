/*
 * Validated character record: the constructor throws IllegalArgumentException for ids below 1 or
 * usernames not made of 3 to 13 lowercase letters, digits or underscores, and keeps the token
 * unchecked.
 */
package account;

/** A character available for sign-in. */
public final class LoginName {

  public final long id;

  public final String username;

  public final boolean isPrimary;

  public final String token;

  public LoginName(long id, String username, boolean isPrimary, String token) {
    if (id < 1L || !username.matches("[a-z0-9_]{3,13}")) {
      throw new IllegalArgumentException("Invalid character");
    }

    this.id = id;
    this.username = username;
    this.isPrimary = isPrimary;
    this.token = token;
  }
}
