/*
 * Loads an image by id through RpResources, passing the raw bytes to GameCanvas2.appendChecksum
 * before decoding, and caches its size as shorts; a failed decode leaves image null, both sizes 0,
 * and returns false.
 */
package unnamed;

public final class ImageHolder {

  public GameImage image;
  public short width;
  public short height;


  public ImageHolder() {
    destroy();
  }


  private void destroy() {
    image = null;
    width = 0;
    height = 0;
  }


  public final boolean load(int imageId) {
    destroy();
    byte[] imageData = RpResources.readBytes(imageId);
    GameCanvas2.appendChecksum(imageData);
    image = RpResources.createImage(imageId, imageData);

    boolean result;
    if (image != null) {
      width = (short) image.getWidth();
      height = (short) image.getHeight();
      result = true;
    } else {
      result = false;
    }
    return result;
  }
}
