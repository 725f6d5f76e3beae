/*
 * Describes one rectangular region of a shared GameImage, with position, source coordinates, size,
 * offsets, frame and delay, and draws it mirrored as the orientation asks. Orientation mask 2
 * flips horizontally and mask 1 vertically, each by replacing a coordinate c with -(c + size).
 * copy and isAnimated are the hooks subclasses override; copyTo, copyImage and copyRegion move
 * geometry, image and source region separately.
 */
package unnamed;

public class Sprite extends Element {

    public GameImage image;
    public short width;
    public short height;
    public short x;
    public short y;
    public short offsetX;
    public short offsetY;
    public short frame;
    public short delay;
    public byte flipBits;
    public short srcX;
    public short srcY;


    /**
     * Only the first sprite is checked: if the array is empty or that sprite reports animated,
     * nothing changes, and otherwise every element is replaced by its copy().
     */
    public static void activateAll(Sprite[] sprites) {
        if (sprites.length <= 0 || sprites[0].isAnimated()) {
            return;
        }
        for (int i = 0; i < sprites.length; i++) {
            sprites[i] = sprites[i].copy();
        }
    }


    /**
     * All sprites end up sharing the one image decoded from imageData.
     */
    public static void setImage(Sprite[] sprites, int imageId, byte[] imageData) {
        GameImage image = RpResources.createImage(imageId, imageData);
        for (int i = 0; i < sprites.length; i++) {
             sprites[i].image = image;
        }
    }


    /**
     * Draws the sprite's source region with the given orientation.
     */
    public void draw(GraphicsContext g, int x, int y, int orientation) {
        // Example: this.x 5 and width 10 with mask 2 set give an offset of -15, so the region
        // spans -15 to -5, mirroring 5 to 15 about the origin.
        x += (orientation & 2) == 0 ? this.x : -(this.x + width);
        y += (orientation & 1) == 0 ? this.y : -(this.y + height);

        // A zero or negative width or height draws nothing.
        if (width > 0 && height > 0) {
            g.drawRegion(image, srcX, srcY, width, height, orientation, x, y, 20);
        }
    }


    public final Sprite duplicate(int alpha) {
        Sprite newSprite = copy();
        newSprite.setup(alpha);
        return newSprite;
    }


    public void setup(int alpha) {
    }


    public Sprite copy() {
        return new SpriteCopy(this);
    }


    public boolean isAnimated() {
        return false;
    }


    public final void copyImage(Sprite sprite) {
        sprite.image = image;
    }


    public final void copyRegion(Sprite sprite) {
        sprite.srcX = srcX;
        sprite.srcY = srcY;
    }


    public final int getX(int orientation) {
        return (orientation & 2) == 0 ? x : -(x + width);
    }


    public final int getY(int orientation) {
        return (orientation & 1) == 0 ? y : -(y + height);
    }


    public final void copyTo(Sprite sprite) {
        sprite.x = x;
        sprite.y = y;
        sprite.width = width;
        sprite.height = height;
        sprite.offsetX = offsetX;
        sprite.offsetY = offsetY;
        sprite.frame = frame;
        sprite.delay = delay;
        sprite.flipBits = flipBits;
    }


    public final void setFromArray(short[] data) {
        x = data[0];
        y = data[1];
        srcX = data[2];
        srcY = data[3];
        width = data[4];
        height = data[5];
        offsetX = data[6];
        offsetY = data[7];
        // data[8] packs two fields: the low 15 bits are the frame and the top bit is flipBits, so
        // 0x8003 gives frame 3 and flipBits 1.
        frame = (short) (data[8] & Short.MAX_VALUE);
        delay = data[9];
        flipBits = (byte) ((data[8] & 0xFFFF) >>> 15);
    }


}
