/*
 * Turns phone-keypad digits into letters. Repeated presses of one digit within the timeout cycle
 * through that digit's characters, while other keys pass through, with '#' becoming a space and
 * '*' consumed as a case command. processKey stores the mapped character as pending, and tick,
 * given the elapsed milliseconds, counts down the timeout and moves that character into
 * committedChar for the caller. Input starts disabled, so until setEnabled(true) keys pass through
 * unchanged and tick does nothing.
 */
package unnamed;

// An implementation of the multi-tap text input algorithm.
public final class MultiTapInput {
  private volatile boolean enabled = false;
  /**
   * Indexed by digit value. Example: repeated '2' presses give a, b, c, 2, then wrap to a.
   */
  private static final String[] keyMap =
      {
        "0", "111", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9"
  };
  private boolean pending;
  private int previousKey, lastKey, cycleIndex;
  private int capsState;
  public boolean keyChanged = false;
  public int timeout;
  private char pendingChar;
  public char committedChar;
  private boolean sameKeyRepeat;
  public boolean committedRepeat;

  private int mapKey(int keyCode) {
    String keys;
    int result = 0;
    if (keyCode >= '0' && keyCode <= '9') {
      keys = keyMap[keyCode - '0'];
      if (keyCode == lastKey && timeout > 0) {
        if (++cycleIndex >= keys.length()) { cycleIndex = 0; }
        // previousKey is copied from lastKey on each tick, so this flags the same digit seen again
        // on a later tick.
        if (previousKey == keyCode) { sameKeyRepeat = true; }
      } else {
        lastKey = keyCode;
        cycleIndex = 0;
        keyChanged = true;
      }
      result = keys.charAt(cycleIndex);
      // Every digit restarts a 750 ms window, while any other key clears it so the next digit
      // begins a fresh cycle.
      timeout = 750;
    } else {
      cycleIndex = 0;
      result = keyCode;
      if (result == '#') {
        result = ' ';
      } else if (result == '*') {
        bumpCaps();
        result = 0;
      }
      timeout = 0;
    }
    return result;
  }

  private void resetState() {
    pending = false;
    keyChanged = false;
    lastKey = 0;
    cycleIndex = 0;
    previousKey = 0;
    capsState = 1;
    pendingChar = 0;
    sameKeyRepeat = false;
    committedChar = 0;
    committedRepeat = false;
  }

  private void bumpCaps() {
    capsState++;
    if (capsState >= 1) { capsState = 1; }
    // abort
    pending = false;
  }

  public final int processKey(int keyCode) {
    // Key code 0 and any key while disabled are returned unchanged. A returned 0 means the key was
    // consumed.
    if (keyCode == 0 || !enabled) { return keyCode; }
    else {
      keyCode = mapKey(keyCode);
      // Printable ASCII, backspace (8) or newline (10)
      if ((keyCode >= ' ' && keyCode <= 127) ||
          keyCode == 8 || keyCode == 10) {
        pendingChar = (char) keyCode;
        // With capsState at 1, letters are uppercased by subtracting 32, so 'b' (98) becomes 'B'
        // (66).
        if (pendingChar >= 'a' && pendingChar <= 'z' &&
            capsState == 1) { pendingChar = (char) (pendingChar - 32); }
        if (timeout <= 0) {
          pending = false;
          return 0;
        }
        return 0;
      } else { return keyCode; }
    }
  }

  public final void tick(int ms) {
    if (!enabled) { return; }
    if (timeout > 0) { timeout -= ms; }
    if (pending && timeout <= 0) { pending = false; }
    // Overwritten on every tick, so a character stays in committedChar for one tick only and must
    // be read before the next.
    committedChar = pendingChar;
    pendingChar = 0;
    committedRepeat = sameKeyRepeat;
    sameKeyRepeat = false;
    keyChanged = false;
    previousKey = lastKey;
  }

  public final void setEnabled(boolean enable) {
    enabled = enable;
    // Both enabling and disabling clear all state, and capsState returns to 1 (uppercase).
    resetState();
  }
}
