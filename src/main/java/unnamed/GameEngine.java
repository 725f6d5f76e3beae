/*
 * Holds the game's shared static state together with stateless helpers for random numbers, loading
 * resource text, splitting strings, testing box overlap and drawing soft-key labels and framed
 * panels. init fills in the per-run objects and arrays, and it sizes the painter from screenWidth
 * and screenHeight, so those must be set before it runs. Until init runs, the key, weight, delay
 * and timer arrays are null. drawSoftKeys reads labels from GameCanvas.strings and records the ids
 * it placed in selectedLeft and selectedRight.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.util.Random;

public final class GameEngine {

  public static byte lastAction;

  public static byte pendingAction;

  public static byte gameState;

  public static byte previousState;

  public static byte nextState;

  public static int seed;

  public static boolean levelLost;

  public static boolean gameWon;

  public static int selectedLeft;

  public static int selectedRight;

  public static int highScore;

  public static RegionPainter painter;

  public static int currentStage;

  public static int panelMode;

  public static byte character;

  /**
   * Null until init allocates it with 5 entries; keyStates, weights, delays and timers are
   * likewise created only by init, with 3, 3, 5 and 5 entries.
   */
  public static byte[] keyBuffer;

  public static byte[] keyStates;

  public static int[] weights;

  public static int[] delays;

  public static int[] timers;

  public static short headerHeight = 26;

  public static byte soundOn = 1;

  public static int level = 1;

  public static int borderColor = 3671415;

  public static int screenWidth;

  public static int screenHeight;

  public static SceneCache sceneCache;

  public static byte lineHeight;

  public static byte padding;

  public static boolean running = true;

  public static boolean swapped;

  public static int frameCounter = 0;

  public static int tickCount;

  public static int soundMenuId;

  public static int menuStart;

  public static Random random = new Random();

  public static GameImage sprites;

  public static HighScores highScores;

  /**
   * Taken when the engine is constructed, so GameCanvas.instance must be set before then; later
   * changes to that static field are not seen here.
   */
  public GameCanvas screen = GameCanvas.instance;

  public StreamReader reader;

  public ScoreBoardClient scoreBoard;

  /**
   * Returns min to max inclusive: the remainder by the span lies strictly between minus span and
   * span, so its absolute value is 0 to span - 1. For min 2 and max 5 the span is 4, giving 0..3
   * and results 2..5; max must not be below min, and equal bounds give min.
   */
  public static int randomRange(int min, int max) {
    return Math.abs(random.nextInt() % (max + 1 - min)) + min;
  }

  /**
   * Creates shared state and per-instance helpers; the high scores and sprites are kept across calls, and
   * the resource cache is cleared last, once the loading above has finished.
   */
  public final void init() {
    swapped = false;
    sceneCache = new SceneCache();
    GameCanvas.strings = RpResources.openSizedStream(1028);
    this.screen.loadStrings(1028);
    if (highScores == null) {
      highScores = new HighScores(this.screen, this);
    }
    this.scoreBoard = new ScoreBoardClient(this);
    if (sprites == null) {
      sprites = RpResources.getImage(6145);
    }
    this.reader = new StreamReader();
    // Sized from the screen dimensions as they stand now; a later size change needs a new painter.
    painter = new RegionPainter(screenWidth, screenHeight);
    keyStates = new byte[3];
    keyBuffer = new byte[5];
    weights = new int[3];
    delays = new int[5];
    timers = new int[5];
    RpResources.clearCache();
  }

  /**
   * Draws up to two string-table labels at the bottom corners, and an id of -1 or one with no
   * string leaves that side blank. With selected, each label gets a frame lineHeight + 2 tall that
   * ends at the screen bottom and is 4 pixels wider than the text; screenWidth 176 and a 30-pixel
   * right label give a frame at x 142, 34 wide, ending at 176.
   */
  public final void drawSoftKeys(int first, int second, GraphicsContext graphics, boolean selected) {
    int left;
    int right;
    if (swapped) {
      right = first;
      left = second;
    } else {
      right = second;
      left = first;
    }
    int bottom = screenHeight;
    GameCanvas.splash.setGlyphs(GameCanvas.menuFrames);
    if (left != -1 && GameCanvas.strings.getString(left) != null) {
      String text = GameCanvas.strings.getString(left);
      int textWidth = GameCanvas.splash.stringWidth(text);
      if (selected) {
        int top = bottom - lineHeight - 2;
        textWidth += 4;
        drawFrame(graphics, 0, top, textWidth, lineHeight + 2);
      }
      GameCanvas.splash.drawString(graphics, text, 2, bottom, 36);
    }
    if (right != -1 && GameCanvas.strings.getString(right) != null) {
      String text = GameCanvas.strings.getString(right);
      int textWidth = GameCanvas.splash.stringWidth(text);
      if (selected) {
        int x = (screenWidth - 4) - textWidth;
        int top = bottom - lineHeight - 2;
        textWidth += 4;
        drawFrame(graphics, x, top, textWidth, lineHeight + 2);
      }
      GameCanvas.splash.drawString(graphics, text, screenWidth - 2, bottom, 40);
    }
    // Stored after the swap, so these match the sides on screen, -1 included.
    selectedLeft = left;
    selectedRight = right;
  }

  private static void drawFrame(GraphicsContext graphics, int x, int y, int width, int height) {
    graphics.setColor(0);
    GameCanvas.fillRect(graphics, x, y, width, height);
    graphics.setColor(0);
    GameCanvas.drawRect(graphics, x, y, width, height);
  }

  /**
   * Reads the resource's bytes as one-byte characters into lines, one entry per text line, and
   * stops when a line begins with '$'. A '~' becomes a newline inside the entry, and one extra CR
   * or LF after a line end is skipped, so CRLF counts once: "ab~c\r\nd\n$" gives ["ab\nc", "d"].
   * lines must have room for every line before the '$'.
   */
  public static void loadText(int resourceId, String[] lines) {
    int index = 0;
    byte[] data = RpResources.getBytes(resourceId);
    ByteArrayInputStream stream = new ByteArrayInputStream(data);
    char ch = (char) stream.read();
    while (ch != '$') {
      lines[index] = "";
      for (; ch != '\n' && ch != '\r'; ch = (char) stream.read()) {
        if (ch == '~') {
          lines[index] = new StringBuilder(String.valueOf(lines[index])).append('\n').toString();
        } else {
          lines[index] = new StringBuilder(String.valueOf(lines[index])).append(ch).toString();
        }
      }
      ch = (char) stream.read();
      if (ch == '\n' || ch == '\r') {
        ch = (char) stream.read();
      }
      index++;
    }
  }

  /**
   * Fills the box, then draws two outlines inset 2 and 3 pixels; with x 0 and width 20 the outer
   * outline starts at 2 with width 16 and the inner at 3 with width 14.
   */
  public static void drawPanel(GraphicsContext graphics, int x, int y, int width, int height) {
    graphics.setColor(3671415);
    graphics.fillRect(x, y, width, height);
    graphics.setColor(16777215);
    graphics.drawRect(x + 2, y + 2, width - 4, height - 4);
    graphics.setColor(16777215);
    graphics.drawRect((x + 2) + 1, (y + 2) + 1, (width - 4) - 2, (height - 4) - 2);
  }

  /**
   * Strict on x but inclusive at first's bottom edge: boxes that only touch side by side do not
   * overlap, while first at y 0 with height 10 and second at y 10 do.
   */
  public static boolean overlaps(Bounds first, Bounds second) {
    return first.x + first.width > second.x
        && first.x < second.x + second.width
        && first.y + first.height >= second.y
        && first.y < second.y + second.height;
  }

  /**
   * Each delimiter closes the text gathered since the one before and grows the result by one slot;
   * "a,,b," with ',' gives ["a", "", "b"], and text with no delimiter gives an empty array.
   */
  public static String[] split(String text, char delimiter) {
    String[] parts = new String[0];
    int index = 0;
    String current = "";
    while (index < text.length()) {
      char ch = text.charAt(index);
      if (ch == delimiter) {
        String[] grown;
        if (parts.length > 0) {
          grown = new String[parts.length + 1];
          int j;
          for (j = 0; j < parts.length; j++) {
            grown[j] = parts[j];
          }
          grown[j] = current;
        } else {
          grown = new String[parts.length + 1];
          grown[grown.length - 1] = current;
        }
        index++;
        parts = grown;
        current = "";
        continue;
      }
      current = new StringBuilder(String.valueOf(current)).append(ch).toString();
      index++;
    }
    return parts;
  }
}
