package account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class LoginNameTest {
  @Test
  public void acceptsOnlyValidCharacterRecords() {
    assertEquals("ab_1", new LoginName(1L, "ab_1", true, null).username);
    assertThrows(IllegalArgumentException.class, () -> new LoginName(0L, "abc", false, "t"));
    assertThrows(IllegalArgumentException.class, () -> new LoginName(2L, "Abc", false, "t"));
    assertThrows(IllegalArgumentException.class, () -> new LoginName(2L, "ab", false, "t"));
  }
}
