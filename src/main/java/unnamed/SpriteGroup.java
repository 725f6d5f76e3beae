/*
 * Sets up and draws one stage's scenery: a background bitmap, sprite layers and a table of tile
 * records with hot-spot positions, each chosen from GameEngine.gameState, GameEngine.character and
 * this group's kind and variant. initBitmaps and initLayers load the images, loadFor or loadByMode
 * read the tile records, reset zeroes scrolling and sizes bounds and any full-size tiles, and draw
 * paints bitmap, layers and the current tile shifted by the scroll and Layout.screenOffset. For
 * stage types 4 and 8 reset reads layers[0] and adjusts tiles, so layer and tile loading come
 * first. release drops bitmap and layer images while tiles and extraLayer stay.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class SpriteGroup {

  public int lineIndex;

  /**
   * Subtracted from positions in draw and passed to Tile.draw; set by setScroll and zeroed by
   * reset.
   */
  public int scrollX;

  public int scrollY;

  public int timer;

  /**
   * Painted by draw only when both this holder and its image are non-null, and never in a mirrored
   * pass.
   */
  public ImageHolder bitmap;

  /**
   * Filled by loadTiles and null until a load runs; draw uses only the entry at currentIndex.
   */
  public Tile[] tiles;

  public int tileCount;

  /**
   * The one tile index draw considers; reset returns it to 0.
   */
  public byte currentIndex;

  /**
   * With variant and GameEngine.character, selects the resources initBitmaps, initLayers and
   * loadByMode use and the layer branch draw takes.
   */
  public byte kind;

  public byte variant;

  public boolean flipPortrait;

  public int counter;

  public SpriteSet primaryLayer;

  /**
   * initLayers allocates it with a single slot; release empties slots without shrinking the array.
   */
  public SpriteSet[] layers;

  /**
   * Built only for stage types 9 and 28, and neither drawn nor released in this class.
   */
  public SpriteSet extraLayer;

  /**
   * Pair of image ids passed to loadImages; initLayers writes both entries before each such call.
   */
  public int[] layerParams = new int[2];

  public GameEngine game;

  /**
   * Stage area set by reset; for stage types 4 and 8 its size also fills in tiles stored with -1.
   */
  public Bounds bounds;

  public SpriteGroup(GameEngine game) {
    this.game = game;
    this.bounds = new Bounds();
  }

  /**
   * Reads a count, then that many fixed-layout records: eight ints, a flag byte, hotX, an unused
   * short, hotY, another unused short and three unused bytes. The unused fields are still read so
   * the next record starts at the right byte. tiles and tileCount are replaced outright, a count
   * of zero leaves an empty array, and a failed close is ignored.
   */
  private void loadTiles(int chunk) {
    DataInputStream stream = RpResources.openStream(chunk);
    this.tileCount = StreamReader.readCount(stream);
    this.tiles = new Tile[this.tileCount];
    for (int index = 0; index < this.tileCount; index++) {
      this.tiles[index] = new Tile();
      this.tiles[index].bounds.x = StreamReader.readInt(stream);
      // Stored y is shifted by Layout.screenOffset at load time, so tile areas share the same vertical
      // origin that draw adds to layer and bitmap positions.
      this.tiles[index].bounds.y = StreamReader.readInt(stream) + Layout.screenOffset;
      this.tiles[index].bounds.width = StreamReader.readInt(stream);
      this.tiles[index].bounds.height = StreamReader.readInt(stream);
      this.tiles[index].frame = StreamReader.readInt(stream);
      this.tiles[index].tileId = StreamReader.readInt(stream);
      this.tiles[index].speed = StreamReader.readInt(stream);
      this.tiles[index].state = StreamReader.readInt(stream);
      this.tiles[index].speakerFirst = StreamReader.readByte(stream) != 0;
      this.tiles[index].hotX = StreamReader.readShort(stream);
      StreamReader.readShort(stream);
      this.tiles[index].hotY = StreamReader.readShort(stream);
      StreamReader.readShort(stream);
      StreamReader.readByte(stream);
      StreamReader.readByte(stream);
      StreamReader.readByte(stream);
    }
    try {
      stream.close();
    } catch (IOException e) {
    }
  }

  /**
   * Stored as given with no clamping; draw shifts layers by both values but the bitmap by scrollY
   * only.
   */
  public final void setScroll(int scrollX, int scrollY) {
    this.scrollX = scrollX;
    this.scrollY = scrollY;
  }

  /**
   * A mirrored pass draws neither the bitmap nor tiles, and at most layers[0], with 1 instead of 0
   * in the argument after false.
   */
  public final void draw(GraphicsContext graphics, boolean mirrored) {
    int baseY = Layout.screenOffset;
    if (this.bitmap != null && this.bitmap.image != null) {
      short width = this.bitmap.width;
      if (!mirrored) {
        if (width < GameEngine.screenWidth) {
          // Draws enough copies to span the screen: with screenWidth 176 and a 64-wide bitmap, 176
          // / 64 is 2, so copies land at x 0, 64 and 128.
          for (int index = 0; index <= GameEngine.screenWidth / width; index++) {
            RegionPainter.drawRegion(graphics, this.bitmap, index * width, baseY - this.scrollY, 0, 0,
                GameEngine.screenWidth, this.bitmap.height, 0);
          }
        } else {
          // A bitmap at least as wide as the screen is drawn once, at the tiled branch's y.
          RegionPainter.drawRegion(graphics, this.bitmap, 0, baseY - this.scrollY, 0, 0,
              GameEngine.screenWidth, this.bitmap.height, 0);
        }
      }
    }
    // Only stages 0, 1 and 4 draw layers and tiles; any other stage draws at most the bitmap.
    switch (GameEngine.currentStage) {
      case 0:
      case 1:
      case 4:
        // Picks groups that show only their first layer: for character 0, kind 4 on stages 0 and
        // 4, or kind 3 or 4 with variant 2 on stages 1 and 4; for character 1, kind 2 on stages 0
        // and 4, or kind 0 variant 1 or kind 1 variant 2 on stages 1 and 4. Character 1 on stage 4
        // with kind 1 variant 2 thus draws just layers[0].
        if (GameEngine.character == 0 && ((GameEngine.currentStage == 0 || GameEngine.currentStage == 4) && this.kind == 4
            || ((GameEngine.currentStage == 1 || GameEngine.currentStage == 4)
                && ((this.kind == 3 && this.variant == 2) || (this.kind == 4 && this.variant == 2))))
            || (GameEngine.character == 1
                && ((GameEngine.currentStage == 0 || GameEngine.currentStage == 4) && this.kind == 2
                    || ((GameEngine.currentStage == 1 || GameEngine.currentStage == 4)
                        && ((this.kind == 0 && this.variant == 1) || (this.kind == 1 && this.variant == 2)))))) {
          if (this.layers[0] != null) {
            if (!mirrored) {
              this.layers[0].drawFrame(graphics, GameEngine.painter, false, 0, 0, -this.scrollX, -this.scrollY + baseY, 1);
            } else {
              this.layers[0].drawFrame(graphics, GameEngine.painter, false, 1, 0, -this.scrollX, -this.scrollY + baseY, 1);
            }
          }
        } else if (!mirrored) {
          for (int layer = 0; layer < this.layers.length; layer++) {
            if (this.layers[layer] != null) {
              this.layers[layer].drawFrame(graphics, GameEngine.painter, false, 0, 0, -this.scrollX, -this.scrollY + baseY, 1);
            }
          }
        }
        if (!mirrored) {
          // The loop visits only currentIndex, and only while it is below tileCount; its test then
          // reduces to a state other than -1 on a stage other than 4, so stage 4 draws no tile.
          for (int tile = this.currentIndex; tile <= this.currentIndex && tile < this.tileCount; tile++) {
            if (this.tiles[tile].state != -1 && (tile > this.currentIndex || (tile >= this.currentIndex && GameEngine.currentStage != 4))) {
              this.tiles[tile].draw(graphics, this.scrollX, this.scrollY);
            }
          }
        }
        break;
      case 2:
      case 3:
      case 5:
      case 6:
      case 7:
      default:
        break;
    }
  }

  /**
   * Returns scroll, lineIndex, timer and tile index to zero and rebuilds bounds for the current
   * gameState; for types 4 and 8, the layers must already be initialised.
   */
  public final void reset() {
    this.lineIndex = 0;
    this.scrollX = 0;
    this.scrollY = 0;
    this.timer = 0;
    this.currentIndex = 0;
    switch (GameEngine.gameState) {
      case 4:
      case 8:
        this.bounds.x = 0;
        this.bounds.y = 0;
        // For stage types 4 and 8 the bounds span the width of the first animation (the screen's,
        // for a level without layer data) and the full screen height.
        this.bounds.width = this.layers[0] != null && this.layers[0].animations != null ? this.layers[0].animations[0].width : GameEngine.screenWidth;
        this.bounds.height = GameEngine.screenHeight;
        break;
      case 5:
      case 6:
      case 7:
      case 10:
      case 11:
      case 12:
      case 13:
      case 14:
      case 15:
      case 16:
      case 17:
      case 18:
      case 19:
      case 20:
      case 21:
      case 22:
      case 23:
      case 24:
      case 25:
      case 26:
      case 27:
      default:
        break;
      case 9:
      case 28:
        // Stage types 9 and 28 take the full screen whatever the layers hold.
        this.bounds.x = 0;
        this.bounds.y = 0;
        this.bounds.width = GameEngine.screenWidth;
        this.bounds.height = GameEngine.screenHeight;
        break;
    }
    // A tile stored with -1 width or height is stretched to bounds on that axis and takes its
    // origin too; with a 320-wide first animation, a tile of width -1 gets x 0 and width 320. The
    // -1 is overwritten, so later resets keep the first stretched size, and stage types 9 and 28
    // leave -1 entries as read.
    if (GameEngine.gameState == 4 || GameEngine.gameState == 8) {
      for (int index = 0; index < this.tileCount; index++) {
        if (this.tiles[index].bounds.width == -1) {
          this.tiles[index].bounds.width = this.bounds.width;
          this.tiles[index].bounds.x = this.bounds.x;
        }
        if (this.tiles[index].bounds.height == -1) {
          this.tiles[index].bounds.height = this.bounds.height;
          this.tiles[index].bounds.y = this.bounds.y;
        }
      }
    }
  }

  /**
   * Nulls the bitmap and every layer slot but keeps the layers array, so draw's loop finds only
   * null slots and reset falls back to screenWidth; tiles, tileCount and extraLayer are not
   * touched.
   */
  public final void release() {
    if (this.bitmap != null) {
      this.bitmap = null;
    }
    if (this.layers != null) {
      for (int layer = 0; layer < this.layers.length; layer++) {
        if (this.layers[layer] != null) {
          this.layers[layer] = null;
        }
      }
    }
  }

  /**
   * Picks and loads the background bitmap from gameState, kind, variant and GameEngine.character; each
   * branch acts only when bitmap is null, so a second call keeps the existing image.
   */
  public final void initBitmaps() {
    switch (GameEngine.gameState) {
      case 4:
        switch (this.kind) {
          case 0:
            switch (this.variant) {
              case 0:
                switch (GameEngine.character) {
                  case 0:
                    if (this.bitmap == null) {
                      this.bitmap = new ImageHolder();
                      this.bitmap.load(15361);
                    }
                    break;
                  case 1:
                    if (this.bitmap == null) {
                      this.bitmap = new ImageHolder();
                      this.bitmap.load(11266);
                    }
                    break;
                }
                break;
              case 1:
                switch (GameEngine.character) {
                  case 0:
                    if (this.bitmap == null) {
                      this.bitmap = new ImageHolder();
                      this.bitmap.load(15361);
                    }
                    break;
                  case 1:
                    if (this.bitmap == null) {
                      this.bitmap = new ImageHolder();
                      this.bitmap.load(12288);
                    }
                    break;
                }
                break;
              case 2:
                switch (GameEngine.character) {
                  case 0:
                    if (this.bitmap == null) {
                      this.bitmap = new ImageHolder();
                      this.bitmap.load(15361);
                    }
                    break;
                  case 1:
                    if (this.bitmap == null) {
                      this.bitmap = new ImageHolder();
                      this.bitmap.load(11266);
                    }
                    break;
                }
                break;
            }
            break;
          case 1:
            switch (this.variant) {
              case 0:
                switch (GameEngine.character) {
                  case 0:
                    if (this.bitmap == null) {
                      this.bitmap = new ImageHolder();
                      this.bitmap.load(11266);
                    }
                    break;
                  case 1:
                    if (this.bitmap == null) {
                      this.bitmap = new ImageHolder();
                      this.bitmap.load(11266);
                    }
                    break;
                }
                break;
              case 1:
                switch (GameEngine.character) {
                  case 0:
                    if (this.bitmap == null) {
                      this.bitmap = new ImageHolder();
                      this.bitmap.load(11266);
                    }
                    break;
                  case 1:
                    if (this.bitmap == null) {
                      this.bitmap = new ImageHolder();
                      this.bitmap.load(11266);
                    }
                    break;
                }
                break;
              case 2:
                switch (GameEngine.character) {
                  case 0:
                    if (this.bitmap == null) {
                      this.bitmap = new ImageHolder();
                      this.bitmap.load(12288);
                    }
                    break;
                  case 1:
                    if (this.bitmap == null) {
                      this.bitmap = new ImageHolder();
                      this.bitmap.load(11266);
                    }
                    break;
                }
                break;
            }
            break;
          case 2:
            switch (this.variant) {
              case 0:
                switch (GameEngine.character) {
                  case 0:
                    if (this.bitmap == null) {
                      this.bitmap = new ImageHolder();
                      this.bitmap.load(12288);
                    }
                    break;
                  case 1:
                    // Creates a holder without calling load, so draw paints nothing from it unless
                    // its image gets set elsewhere.
                    if (this.bitmap == null) {
                      this.bitmap = new ImageHolder();
                    }
                    break;
                }
                break;
              case 1:
                switch (GameEngine.character) {
                  case 0:
                    if (this.bitmap == null) {
                      this.bitmap = new ImageHolder();
                      this.bitmap.load(12288);
                    }
                    break;
                  case 1:
                    if (this.bitmap == null) {
                      this.bitmap = new ImageHolder();
                      this.bitmap.load(11266);
                    }
                    break;
                }
                break;
              case 2:
                switch (GameEngine.character) {
                  case 0:
                    if (this.bitmap == null) {
                      this.bitmap = new ImageHolder();
                      this.bitmap.load(12288);
                    }
                    break;
                  case 1:
                    if (this.bitmap == null) {
                      this.bitmap = new ImageHolder();
                      this.bitmap.load(11266);
                    }
                    break;
                }
                break;
            }
            break;
          case 3:
            switch (this.variant) {
              // Variants 0 and 1 likewise create a holder with nothing loaded.
              case 0:
                if (this.bitmap == null) {
                  this.bitmap = new ImageHolder();
                }
                break;
              case 1:
                if (this.bitmap == null) {
                  this.bitmap = new ImageHolder();
                }
                break;
              case 2:
                if (this.bitmap == null) {
                  this.bitmap = new ImageHolder();
                  this.bitmap.load(11266);
                }
                break;
            }
            break;
        }
        break;
      case 5:
      case 6:
      case 7:
      case 10:
      case 11:
      case 12:
      case 13:
      case 14:
      case 15:
      case 16:
      case 17:
      case 18:
      case 19:
      case 20:
      case 21:
      case 22:
      case 23:
      case 24:
      case 25:
      case 26:
      case 27:
      default:
        break;
      // Stage type 8 chooses by kind and character only; kind 2 with character 1, kinds 3 and 4
      // and any other kind leave bitmap unchanged.
      case 8:
        switch (this.kind) {
          case 0:
            switch (GameEngine.character) {
              case 0:
                if (this.bitmap == null) {
                  this.bitmap = new ImageHolder();
                  this.bitmap.load(14338);
                }
                break;
              case 1:
                if (this.bitmap == null) {
                  this.bitmap = new ImageHolder();
                  this.bitmap.load(12288);
                }
                break;
            }
            break;
          case 1:
            switch (GameEngine.character) {
              case 0:
                if (this.bitmap == null) {
                  this.bitmap = new ImageHolder();
                  this.bitmap.load(12288);
                }
                break;
              case 1:
                if (this.bitmap == null) {
                  this.bitmap = new ImageHolder();
                  this.bitmap.load(12288);
                }
                break;
            }
            break;
          case 2:
            switch (GameEngine.character) {
              case 0:
                if (this.bitmap == null) {
                  this.bitmap = new ImageHolder();
                  this.bitmap.load(12288);
                }
                break;
              case 1:
                break;
            }
            break;
          case 3:
            switch (GameEngine.character) {
            }
            break;
          case 4:
            break;
        }
        break;
      // Stage type 9 sets no bitmap; an existing one is kept.
      case 9:
        break;
      case 28:
        // One image for kind 2 variant 2 and another for every other kind and variant, for either
        // character.
        if (this.bitmap == null) {
          this.bitmap = new ImageHolder();
          if (this.kind == 2 && this.variant == 2) {
            this.bitmap.load(9218);
          } else {
            this.bitmap.load(4097);
          }
        }
        break;
    }
  }

  /**
   * Builds the sprite layers for the current gameState, kind, variant and mode; stage types not
   * listed leave layers as they were, which draw and reset then rely on.
   */
  public final void initLayers() {
    switch (GameEngine.gameState) {
      case 5:
      case 6:
      case 7:
      case 10:
      case 11:
      case 12:
      case 13:
      case 14:
      case 15:
      case 16:
      case 17:
      case 18:
      case 19:
      case 20:
      case 21:
      case 22:
      case 23:
      case 24:
      case 25:
      case 26:
      case 27:
      default:
        break;
      // Stage types 9 and 28 build only extraLayer, and layers keeps what it held before.
      case 9:
        this.extraLayer = new SpriteSet();
        this.extraLayer.load(20483);
        this.extraLayer.loadSingleImage(20487);
        break;
      case 28:
        this.extraLayer = new SpriteSet();
        this.extraLayer.load(20483);
        this.extraLayer.loadSingleImage(20487);
        break;
      // Here layer data is loaded before its images, the reverse of the order used for stage type
      // 4 below.
      case 8:
        switch (this.kind) {
          case 0:
            switch (GameEngine.character) {
              case 0:
                this.layers = new SpriteSet[1];
                this.layers[0] = new SpriteSet();
                this.layers[0].load(14337);
                this.layers[0].loadSingleImage(14340);
                break;
              case 1:
                this.layers = new SpriteSet[1];
                this.layers[0] = new SpriteSet();
                this.layers[0].load(4096);
                // This branch loads two images through layerParams where the others load one.
                this.layerParams[0] = 4100;
                this.layerParams[1] = 4101;
                this.layers[0].loadImages(this.layerParams);
                break;
            }
            break;
          case 1:
            switch (GameEngine.character) {
              case 0:
                this.layers = new SpriteSet[1];
                this.layers[0] = new SpriteSet();
                this.layers[0].load(4096);
                this.layers[0].loadSingleImage(4100);
                break;
              case 1:
                this.layers = new SpriteSet[1];
                this.layers[0] = new SpriteSet();
                this.layers[0].load(4096);
                this.layerParams[0] = 4100;
                this.layerParams[1] = 4101;
                this.layers[0].loadImages(this.layerParams);
                break;
            }
            break;
          case 2:
            switch (GameEngine.character) {
              case 0:
                this.layers = new SpriteSet[1];
                this.layers[0] = new SpriteSet();
                this.layers[0].load(9216);
                this.layers[0].loadSingleImage(9219);
                break;
              // Character 1 gets an empty SpriteSet with nothing loaded, as do kinds 3 and 4
              // below.
              case 1:
                this.layers = new SpriteSet[1];
                this.layers[0] = new SpriteSet();
                break;
            }
            break;
          case 3:
            this.layers = new SpriteSet[1];
            this.layers[0] = new SpriteSet();
            break;
          case 4:
            this.layers = new SpriteSet[1];
            this.layers[0] = new SpriteSet();
            break;
        }
        break;
      // Each branch that acts replaces layers with a new one-slot array; a kind, variant or
      // character value not listed leaves layers as before.
      case 4:
        switch (this.kind) {
          case 0:
            switch (this.variant) {
              case 0:
                switch (GameEngine.character) {
                  case 0:
                    this.layers = new SpriteSet[1];
                    this.layers[0] = new SpriteSet();
                    this.layers[0].loadSingleImage(15362);
                    this.layers[0].load(15360);
                    break;
                  case 1:
                    this.layers = null;
                    this.layers = new SpriteSet[1];
                    this.layers[0] = new SpriteSet();
                    this.layers[0].loadSingleImage(11265);
                    this.layers[0].load(11264);
                    break;
                }
                break;
              case 1:
                switch (GameEngine.character) {
                  case 0:
                    this.layers = new SpriteSet[1];
                    this.layers[0] = new SpriteSet();
                    this.layers[0].loadSingleImage(15362);
                    this.layers[0].load(15360);
                    break;
                  case 1:
                    this.layers = null;
                    this.layers = new SpriteSet[1];
                    this.layers[0] = new SpriteSet();
                    this.layerParams[0] = 4101;
                    this.layerParams[1] = 14339;
                    this.layers[0].loadImages(this.layerParams);
                    this.layers[0].load(14336);
                    break;
                }
                break;
              case 2:
                switch (GameEngine.character) {
                  case 0:
                    this.layers = new SpriteSet[1];
                    this.layers[0] = new SpriteSet();
                    this.layers[0].loadSingleImage(15362);
                    this.layers[0].load(15360);
                    break;
                  case 1:
                    this.layers = null;
                    this.layers = new SpriteSet[1];
                    this.layers[0] = new SpriteSet();
                    this.layers[0].loadSingleImage(11265);
                    this.layers[0].load(11264);
                    break;
                }
                break;
            }
            break;
          case 1:
            switch (this.variant) {
              case 0:
                switch (GameEngine.character) {
                  case 0:
                    this.layers = null;
                    this.layers = new SpriteSet[1];
                    this.layers[0] = new SpriteSet();
                    this.layers[0].loadSingleImage(11265);
                    this.layers[0].load(11264);
                    break;
                  case 1:
                    this.layers = null;
                    this.layers = new SpriteSet[1];
                    this.layers[0] = new SpriteSet();
                    this.layers[0].loadSingleImage(11265);
                    this.layers[0].load(11264);
                    break;
                }
                break;
              case 1:
                switch (GameEngine.character) {
                  case 0:
                    this.layers = null;
                    this.layers = new SpriteSet[1];
                    this.layers[0] = new SpriteSet();
                    this.layers[0].loadSingleImage(11265);
                    this.layers[0].load(11264);
                    break;
                  case 1:
                    this.layers = null;
                    this.layers = new SpriteSet[1];
                    this.layers[0] = new SpriteSet();
                    this.layers[0].loadSingleImage(11265);
                    this.layers[0].load(11264);
                    break;
                }
                break;
              case 2:
                switch (GameEngine.character) {
                  case 0:
                    this.layers = null;
                    this.layers = new SpriteSet[1];
                    this.layers[0] = new SpriteSet();
                    this.layers[0].loadSingleImage(11265);
                    this.layers[0].load(11264);
                    break;
                  case 1:
                    this.layers = null;
                    this.layers = new SpriteSet[1];
                    this.layers[0] = new SpriteSet();
                    this.layerParams[0] = 4101;
                    this.layerParams[1] = 14339;
                    this.layers[0].loadImages(this.layerParams);
                    this.layers[0].load(14336);
                    break;
                }
                break;
            }
            break;
          case 2:
            switch (this.variant) {
              case 0:
                switch (GameEngine.character) {
                  case 0:
                    this.layers = null;
                    this.layers = new SpriteSet[1];
                    this.layers[0] = new SpriteSet();
                    this.layers[0].loadSingleImage(9220);
                    this.layers[0].load(9217);
                    break;
                  case 1:
                    this.layers = null;
                    this.layers = new SpriteSet[1];
                    this.layers[0] = new SpriteSet();
                    break;
                }
                break;
              case 1:
                switch (GameEngine.character) {
                  case 0:
                    this.layers = null;
                    this.layers = new SpriteSet[1];
                    this.layers[0] = new SpriteSet();
                    this.layers[0].loadSingleImage(9220);
                    this.layers[0].load(9217);
                    break;
                  // Kind 2 variant 1 with character 1 loads nothing and keeps the previous layers
                  // array and its contents.
                  case 1:
                    break;
                }
                break;
              case 2:
                switch (GameEngine.character) {
                  case 0:
                    this.layers = null;
                    this.layers = new SpriteSet[1];
                    this.layers[0] = new SpriteSet();
                    this.layers[0].loadSingleImage(9220);
                    this.layers[0].load(9217);
                    break;
                  case 1:
                    this.layers = null;
                    this.layers = new SpriteSet[1];
                    this.layers[0] = new SpriteSet();
                    this.layerParams[0] = 4101;
                    this.layerParams[1] = 14339;
                    this.layers[0].loadImages(this.layerParams);
                    this.layers[0].load(14336);
                    break;
                }
                break;
            }
            break;
          // Variants 0 and 1 get an empty layer, and variant 2 loads, for either character, the
          // same image pair and data as kind 1 variant 2 with character 1.
          case 3:
            switch (this.variant) {
              case 0:
              case 1:
                this.layers = null;
                this.layers = new SpriteSet[1];
                this.layers[0] = new SpriteSet();
                break;
              case 2:
                this.layers = null;
                this.layers = new SpriteSet[1];
                this.layers[0] = new SpriteSet();
                this.layerParams[0] = 4101;
                this.layerParams[1] = 14339;
                this.layers[0].loadImages(this.layerParams);
                this.layers[0].load(14336);
                break;
            }
            break;
        }
        break;
    }
  }

  /**
   * Same as loadByMode: table 0 or 1 picks which tile chunk is read.
   */
  public final void loadFor(byte table) {
    loadByMode(table);
  }

  /**
   * Loads tiles only when GameEngine.character is 0; with mode 1, or an argument other than 0 or 1,
   * tileCount and tiles keep their previous values.
   */
  public final void loadByMode(byte table) {
    switch (table) {
      case 0:
        switch (GameEngine.character) {
          case 0:
            // Chunk ids start at 8192 + kind * 4: table 0 reads that one and table 1 the following
            // ids by variant, so kind 2 gives 8200 for table 0 and 8201 to 8203 for variants 0 to
            // 2.
            loadTiles(this.kind * 4 + 8192);
        }
        break;
      case 1:
        switch (GameEngine.character) {
          case 0:
            loadTiles(this.kind * 4 + 8193 + this.variant);
        }
        break;
    }
  }
}
