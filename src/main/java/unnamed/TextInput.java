package unnamed;

public class TextInput {

  static {
    String[] modes = {"abc", "Abc", "ABC"};
  }

  public GameCanvas2 keys;
  public boolean active;
  public String result;
  public String text;
  public boolean finished;
  public int lastKey;
  public boolean suppressKey = false;
  public boolean cancelled = false;
  public MultiTapInput cursor;


  public TextInput(GameCanvas2 keys) {
    this.keys = keys;
    cursor = new MultiTapInput();
  }


  /**
   * Passes keys to the multi-tap handler while active. Once the name reaches maxNameLength, the
   * next timeout or key change ends editing.
   */
  public final int onKey(int key) {
    if (active) {
      key = cursor.processKey(key);
      if (text.length() >= HighScores.maxNameLength) {
        if (cursor.timeout <= 0) {
          stop(false);
        } else if (cursor.keyChanged) {
          cursor.keyChanged = false;
          stop(false);
        }
      }
    } else {
      if (keys.isKeyPressed((byte) 4) || suppressKey) {
        start(text);
      }
    }

    lastKey = key;

    // Backspace (8), Escape (27) or a cancel flag reopens editing with the current text.
    if (key == 8 || key == 27 || cancelled) {
      start(text);
    }
    return key;
  }


  /**
   * Applies one tick of input and returns true if anything changed. Cancel keeps the text and
   * closes.
   */
  public final boolean update2() {
    boolean updated;
    if (active) {
      cursor.tick(keys.frameDelay);
      char committedChar = cursor.committedChar;

      if (lastKey == 8 || lastKey == 27 || cancelled) {
        cancelled = false;
        result = text;
        active = false;
        cursor.setEnabled(false);
        updated = true;
        return updated;
      }

      // Delete removes the last character; on empty text it closes the input instead.
      if (committedChar == 8 || committedChar == 127 || lastKey == 4 || suppressKey) {
        suppressKey = false;
        if (text.length() > 0) {
          text = text.substring(0, text.length() - 1);
        } else {
          result = text;
          active = false;
          cursor.setEnabled(false);
        }
        updated = true;
        return updated;
      } else if (committedChar == 32 || committedChar <= 32) {
        updated = true;
        return updated;
      }

      // A repeated tap on the same key replaces the last character instead of appending.
      if (cursor.committedRepeat && text.length() > 0) {
        text = text.substring(0, text.length() - 1);
      }
      text = new StringBuilder(String.valueOf(text)).append(committedChar).toString();
      updated = true;
    } else {
      updated = false;
    }

    return updated;
  }


  public final void start(String key) {
    active = true;
    result = key;
    text = key;
    cursor.setEnabled(true);
  }


  /**
   * Always marks the input as finished. The argument only decides whether multi-tap stays enabled.
   */
  public final void stop(boolean action) {
    active = false;
    cursor.setEnabled(action);
    finished = true;
  }


}
