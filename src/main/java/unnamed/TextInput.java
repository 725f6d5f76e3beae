/*
 * Collects a short text entry through MultiTapInput. onKey feeds raw keys in and records the last
 * one, and pollInput advances the multi-tap timer by the frame delay and applies the committed
 * character to text. start opens entry with an initial text, and stop closes it and sets finished.
 */
package unnamed;

public class TextInput {

  public GameCanvas2 screen;
  public boolean active;
  public String result;
  public String text;
  public boolean finished;
  public int lastKey;
  public boolean suppressKey = false;
  public boolean cancelled = false;
  public MultiTapInput multiTap;


  public TextInput(GameCanvas2 screen) {
    this.screen = screen;
    multiTap = new MultiTapInput();
  }


  public final int onKey(int key) {
    if (active) {
      key = multiTap.processKey(key);
      // Once text reaches HighScores.maxNameLength, entry stops as soon as the pending multi-tap
      // times out or a different key is pressed.
      if (text.length() >= HighScores.maxNameLength) {
        if (multiTap.timeout <= 0) {
          stop(false);
        } else if (multiTap.keyChanged) {
          multiTap.keyChanged = false;
          stop(false);
        }
      }
    } else {
      if (screen.isKeyPressed((byte) 4) || suppressKey) {
        start(text);
      }
    }

    lastKey = key;

    // Keys 8 and 27, or a cancel, reopen entry with the current text; pollInput then sees lastKey
    // and ends entry with result set.
    if (key == 8 || key == 27 || cancelled) {
      start(text);
    }
    return key;
  }


  public final boolean pollInput() {
    boolean updated;
    if (active) {
      multiTap.tick(screen.frameDelay);
      char committedChar = multiTap.committedChar;

      if (lastKey == 8 || lastKey == 27 || cancelled) {
        cancelled = false;
        result = text;
        active = false;
        multiTap.setEnabled(false);
        updated = true;
        return updated;
      }

      // A delete on empty text ends entry, with result set to that empty text, instead of removing
      // a character.
      if (committedChar == 8 || committedChar == 127 || lastKey == 4 || suppressKey) {
        suppressKey = false;
        if (text.length() > 0) {
          text = text.substring(0, text.length() - 1);
        } else {
          result = text;
          active = false;
          multiTap.setEnabled(false);
        }
        updated = true;
        return updated;
      } else if (committedChar == 32 || committedChar <= 32) {
        updated = true;
        return updated;
      }

      // A repeat press cycles the letter in place: the previous character is removed before the
      // new one is appended.
      if (multiTap.committedRepeat && text.length() > 0) {
        text = text.substring(0, text.length() - 1);
      }
      text = new StringBuilder(String.valueOf(text)).append(committedChar).toString();
      updated = true;
    } else {
      updated = false;
    }

    return updated;
  }


  public final void start(String initialText) {
    active = true;
    result = initialText;
    text = initialText;
    multiTap.setEnabled(true);
  }


  public final void stop(boolean multiTapEnabled) {
    active = false;
    multiTap.setEnabled(multiTapEnabled);
    finished = true;
  }


}
