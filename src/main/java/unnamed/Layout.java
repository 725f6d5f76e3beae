package unnamed;

/** Screen layout values of the level screens, for a landscape screen 320 pixels high. */
public final class Layout
{
    public static int screenOffset;
    public static int enemyCount = 1;
    public static int barLength = 120;
    public static int hudX;
    /** Attack cell per character id. */
    public static int[] frameOffsets = new int[9];
    /** Thumbnail origins inside the HUD image, per character id. */
    public static int[] portraitSrcX = { 0, 18, 36, 54, 72, 0, 18, 36, 54 };
    /**
     * Two rows of thumbnails 18 apart: ids 0 to 4 at y 108, ids 5 to 8 at y 128.
     */
    public static int[] portraitSrcY = { 108, 108, 108, 108, 108, 128, 128, 128, 128 };
    public static int healthBarX = 4;
    public static int healthBarY = 32;
    public static int healthBarWidth = 86;
    public static int healthBarHeight = 10;
    /**
     * The power bar ends where the health bar ends: 17 + 73 = 90 = 4 + 86.
     */
    public static int powerBarX = 17;
    public static int powerBarY = 42;
    public static int powerBarWidth = 73;
    public static int powerBarHeight = 10;
    public static int enemyHealthBarY = 32;
    public static int enemyHealthBarWidth = 86;
    public static int enemyHealthBarHeight = 10;
    public static int enemyPowerBarY = 42;
    public static int enemyPowerBarWidth = 73;
    public static int enemyPowerBarHeight = 10;

    private Layout() {
    }
}
