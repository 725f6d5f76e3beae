/*
 * Runs the level part of the game as a state machine keyed on GameEngine.gameState: a loading bar,
 * story dialogs, a map and a walk past text tiles, one-on-one fights, result and score screens, a
 * pause menu and online score submission. restart is the per-frame entry: while loading is set it
 * draws the bar, calls loadState at frame 10 and calls enterState when the bar is full; otherwise
 * drawState advances updateLogic and draws the current state. onKeySet sends keys to
 * handleMenuInput in the pause menu and to handleKey elsewhere, and those handlers change
 * gameState, often raising loading so the next state is prepared behind the bar. Actors, images
 * and texts are built per state by loadState and createActors, positioned by placeActors and
 * dropped by releaseState, so placement must follow creation. Progress, scores and the current
 * state live in static GameEngine fields indexed by GameEngine.character, while checkpoint and
 * stageCheckpoint carry the player's spot across fights.
 */
package unnamed;

import java.util.Random;

public final class LevelScreen extends ActionSlot {
   /**
    * Page of the pause menu that is shown and handled; changeMenu sets it, and drawState,
    * handleMenuInput and selectMenuItem read it.
    */
   public static int menuId;
   /**
    * Set by updateScore from the character's timer and shown on the result screen; it is added
    * into the level score once per result.
    */
   public static int timeBonus;
   /**
    * Sum of health * 100 over won fights, shown as Health Bonus; it is reset when a variant-0
    * dialog opens and when a new game starts from the intro.
    */
   public static int healthBonus;
   public static ListMenu menu;
   /**
    * All tileTextCount strings of text resource 3075; loadTileTexts picks the slice for the
    * current kind, variant and character.
    */
   public static String[] tileTexts;
   /**
    * All dialogTextCount strings of text resource 3074, indexed by loadDialog from a
    * per-character, per-kind start plus dialogIndex.
    */
   public static String[] dialogTexts;
   /**
    * Icon slot chosen by setWeapon; drawTouchIcons draws sprites[indicatorSprite] at iconX and
    * iconY of this slot, except when the slot is 4.
    */
   public static int indicatorSlot;
   public static int indicatorSprite;
   /**
    * Sprite set loaded by loadSprites on its first call; fadedSprites holds one duplicate(160)
    * copy per entry at the same index.
    */
   public static Sprite[] sprites;
   public static Sprite[] fadedSprites;
   /**
    * Side for the panel portrait: true puts it against the right edge, false against the left;
    * openPanel sets it.
    */
   public static boolean panelFlip;
   /**
    * Touch icon positions by slot; layoutIcons recomputes slots 2, 3 and 4 before each
    * drawTouchIcons pass.
    */
   public static int[] iconX;
   public static int[] iconY;
   public int loadPercent;
   public DialogData dialog;
   public PlayerActor[] players;
   public EnemyActor[] enemies;
   /**
    * While true, restart draws the loading bar in place of the state and onKeySet drops every key;
    * drawLoading clears it when the bar reaches 100.
    */
   public boolean loading;
   /**
    * Tip flags: updateLogic turns each into state 29 only when tipIndex has reached its turn (0
    * for stageTipPending, 1 for mapTipPending, 2 for fightTipPending), so the tips appear in that
    * order.
    */
   public boolean stageTipPending;
   public boolean mapTipPending;
   public boolean fightTipPending;
   /**
    * Set by selectLevel when continuing a saved game; enterState for state 8 then skips
    * restoreCheckpoint once and clears it.
    */
   public boolean skipRestore;
   public GameImage mapImage;
   public GameImage hudImage;
   public GameImage storyImage;
   /**
    * True only while loadState runs; drawScreen overlays the canvas loading bar while it is set.
    */
   public boolean busy;
   public GameImage[] portraits;
   public GameImage[] dialogImages;
   public GameImage[] characterImages;
   /**
    * Number of distinct images built by the last loadPortraits or loadDialogImages call; for
    * portraits the hero's image sits at imageCount - 1.
    */
   public int imageCount;
   /**
    * Set by winFight; the next advanceTile uses it to leave the fight and clears it.
    */
   public boolean fightWon;
   /**
    * Reused rectangle for drawHighlight, created on first use.
    */
   public Bounds highlight;
   /**
    * Hit effect: the hit methods set hitShown with the attack box corner as hitX and hitY,
    * updateLogic advances hitFrame, and drawGame draws one frame of it and clears the flag.
    */
   public boolean hitShown;
   public int hitX;
   public int hitY;
   public int hitFrame;
   public GameImage winImage;
   public GameImage loseImage;
   /**
    * Index 0 to 2 into the marker arrays of the playing character, drawn by drawMap.
    */
   public byte mapMarker;
   public boolean submitPending;
   /**
    * Panel geometry set by openPanel; drawPanel moves panelX or panelY each frame by panelSpeed
    * according to GameEngine.panelMode.
    */
   public int panelX;
   public int panelY;
   public int panelWidth;
   public int panelHeight;
   /**
    * Text offset inside the panel; drawPanel doubles textOffsetY when a portrait is shown.
    */
   public int textOffsetX;
   public int textOffsetY;
   public GameImage panelImage;
   /**
    * Next tip to show, advanced by handleKey when a tip in state 29 is closed; enterState shows
    * string 86 + tipIndex.
    */
   public int tipIndex = 0;
   /**
    * Marks that state 8 is entered fresh: enterState then places the actors at tile 0 and queues
    * the stage tip instead of restoring the checkpoint.
    */
   public boolean newGame = true;
   /**
    * Dialog entries per block; loadDialog steps kinds by twice this value, so each kind holds a
    * variant-0 block and a later-variant block of this many entries.
    */
   public int dialogsPerStage = 4;
   /**
    * Frame data ids for EnemyActor.loadSprites; only index 1 is written here, just before each
    * such call.
    */
   public int[] frameIds = new int[2];
   /**
    * Marker points on the map for character 0; the character 1 arrays hold the same three points
    * rotated by one, so mapMarker 0 lands on (52, 92) for character 0 and on (34, 33) for
    * character 1.
    */
   public int[] markerX0 = new int[]{52, 193, 34};
   public int[] markerY0 = new int[]{92, 234, 33};
   public int[] markerX1 = new int[]{34, 52, 193};
   public int[] markerY1 = new int[]{33, 92, 234};
   /**
    * The map image is drawn at y = mapTop and clipped to mapWidth by mapHeight.
    */
   public int mapTop = 25;
   public int mapWidth = 240;
   public int mapHeight = 268;
   /**
    * Top-left and size of the marker picture inside the map image; drawMap clips to this size and
    * offsets the image so this area lands on the marker point.
    */
   public int markerSrcX = 0;
   public int markerSrcY = 267;
   public int markerWidth = 12;
   public int markerHeight = 13;
   /**
    * Character-select index, wrapped within 0 to 2 by the up and down keys; state 9 also uses it
    * as the opponent's enemyType and sprite offset.
    */
   public int selectedCharacter = 0;
   public int storyTop;
   public int panelSpeed;
   public int tileTextCount;
   public int dialogTextCount;
   /**
    * Index into dialog.texts, dialog.speakers and dialog.imageSlots of the line on screen.
    */
   public int dialogLine;
   /**
    * Cleared once loadDialog reaches an empty entry, which handleKey takes as the end of the
    * dialog sequence.
    */
   public boolean hasDialog;
   /**
    * Next entry to read in the current dialog block; loadDialog advances it after each entry and
    * resets it to 0 at the empty entry that ends the block.
    */
   public int dialogIndex;
   /**
    * Start of the second character's dialog entries in dialogTexts.
    */
   public int secondCharacterOffset;
   /**
    * Frame counter for the blinking highlight, shared by every drawHighlight call in a frame.
    */
   public int blinkCounter;
   /**
    * Speaker name box: drawDialog sets nameBoxX to the left or right edge and places the box
    * nameBoxOffset above the panel.
    */
   public int nameBoxX;
   public int nameBoxOffset;
   public int nameBoxWidth;
   public int nameBoxHeight;
   public GameEngine engine;
   public GameCanvas canvas;
   public SpriteGroup level;
   /**
    * Player spot saved on the walk (with tile index) and on the map; saveCheckpoint and
    * restoreCheckpoint read and write them.
    */
   public Checkpoint checkpoint;
   public Checkpoint stageCheckpoint;
   /**
    * Worker started in state 19 to connect for score submission and dropped when leaving states 17
    * and 20.
    */
   public ConnectingThread connection;

   static {
      // The Random instance is discarded; randomness comes from GameEngine.randomRange.
      new Random();
      // Eleven icon slots; layoutIcons fills the slots it uses before each draw.
      iconX = new int[11];
      iconY = new int[11];
   }

   /**
    * Sets default tuning values, sets the shared state to 4 and builds the level group, both
    * checkpoints and the connection worker; actors and images are not created until loadState
    * runs.
    */
   public LevelScreen() {
      String[] enemyNames = new String[]{"Enemy1", "Enemy2", "Enemy3"};
      this.storyTop = 20;
      this.panelSpeed = 20;
      this.tileTextCount = 136;
      this.dialogTextCount = 64;
      this.dialogLine = 0;
      this.hasDialog = true;
      this.dialogIndex = 0;
      this.secondCharacterOffset = 40;
      this.blinkCounter = 0;
      this.nameBoxX = 0;
      this.nameBoxOffset = 30;
      this.nameBoxWidth = 100;
      this.nameBoxHeight = 30;
      this.engine = (GameEngine)this.getEngine();
      settings.loop = true;
      // State 4 is only the starting value; resume opens the menu and selectLevel chooses the real
      // state.
      GameEngine.gameState = 4;
      this.canvas = GameCanvas.instance;
      this.level = new SpriteGroup(this.engine);
      this.checkpoint = new Checkpoint();
      this.stageCheckpoint = new Checkpoint();
      this.connection = new ConnectingThread(this.engine);
      // placeActors adds this offset to the player's y and move area, so it must be set before any
      // placement.
      Layout.screenOffset = GameEngine.screenHeight - 320;
   }

   /**
    * Tests one enemy's attack against the player and applies damage, returning true whenever the
    * attack box overlaps the player, even if the enemy's state deals no damage. The attack box
    * comes from the enemy's current animation frame through Layout.frameOffsets, whose row is the
    * opponent's enemyType in state 9, the current tile's tileId in state 28 and 0 otherwise.
    */
   private boolean enemyHitsPlayer(int index) {
      int characterId = GameEngine.gameState == 9 ? this.enemies[0].enemyType : (GameEngine.gameState == 28 ? this.level.tiles[this.level.currentIndex].tileId : 0);
      // No second hit while a hit effect is pending this frame, and none while the player is in
      // hit reaction 3 or 4 or has just left it, which gives a short window with no damage.
      if (!this.hitShown && this.players[0].state != 3 && this.players[0].state != 4 && this.players[0].lastState != 3 && this.players[0].lastState != 4) {
         Bounds attack = new Bounds();
         copyBounds(attack, this.enemies[index].sprites.computePartOffset(this.enemies[index].facingLeft, this.enemies[index].state, this.enemies[index].frame, Layout.frameOffsets[characterId], this.enemies[index].bounds.x, this.enemies[index].bounds.y));
         Bounds target = new Bounds();
         copyBounds(target, this.players[0].bounds);
         target.width -= this.players[0].bounds.width / 3;
         if (this.players[0].facingLeft) {
            target.x += this.players[0].bounds.width / 3;
         }

         if (GameEngine.overlaps(attack, this.players[0].bounds)) {
            boolean hit;
            // Damage by enemy state: 9 and 10 take 4, 11 takes 8, 12 takes 12; a player in state 8
            // takes 2, 4 and 4 instead. For example an enemy in state 12 against a player in state
            // 8 lowers health from 50 to 46.
            switch(this.enemies[index].state) {
            case 9:
            case 10:
               if (this.players[0].state == 8) {
                  this.players[0].health -= 2;
                  hit = true;
                  break;
               }
               this.players[0].health -= 4;
               hit = true;
               break;
            case 11:
               if (this.players[0].state == 8) {
                  this.players[0].health -= 4;
                  hit = true;
                  break;
               }
               this.players[0].health -= 8;
               hit = true;
               break;
            case 12:
               if (this.players[0].state == 8) {
                  this.players[0].health -= 4;
                  hit = true;
                  break;
               }
               this.players[0].health -= 12;
               hit = true;
               break;
            default:
               hit = false;
               break;
            }

            if (hit) {
               // A player in state 8 takes the damage without a reaction; otherwise enemy state 10
               // knocks the player into state 4 and the other attacks into state 3, each with its
               // sound cue, and a state already held is not set again.
               if (this.players[0].state != 8) {
                  if (this.enemies[index].state == 10) {
                     if (this.players[0].state != 4) {
                        this.players[0].setState((byte)4, this.players[0].facingLeft);
                        this.playStateCue();
                     }
                  } else if (this.players[0].state != 3) {
                     this.players[0].setState((byte)3, this.players[0].facingLeft);
                     this.playStateCue();
                  }
               }

               this.hitShown = true;
               this.hitX = attack.x;
               this.hitY = attack.y;
               // -1 because updateLogic increments hitFrame after updateEnemies in the same
               // update, so the effect starts drawing at frame 0.
               this.hitFrame = -1;
            }

            return true;
         }
      }

      return false;
   }

   /**
    * Records the indicator slot and picks its sprite: slot 2 uses sprite 9, 3 uses 17, 4 uses 11
    * and 5 uses 3. Any other slot keeps the previous sprite index.
    */
   public static void setWeapon(int slot) {
      indicatorSlot = slot;
      switch(slot) {
      case 2:
         indicatorSprite = 9;
         break;
      case 3:
         indicatorSprite = 17;
         break;
      case 4:
         indicatorSprite = 11;
         break;
      case 5:
         indicatorSprite = 3;
         break;
      default:
         break;
      }
   }

   /**
    * Stores a text panel's mode, geometry, portrait and text offset for drawPanel. The mode and
    * start position together set the slide: mode 7 with x = -screenWidth, for example, slides in
    * from the left until x reaches 0.
    */
   private void openPanel(int mode, GameImage image, boolean flip, int x, int y, int width, int height, int textX, int textY) {
      GameEngine.panelMode = mode;
      this.panelX = x;
      this.panelY = y;
      this.panelWidth = width;
      this.panelHeight = height;
      this.panelImage = image;
      panelFlip = flip;
      this.textOffsetX = textX;
      this.textOffsetY = textY;
   }

   /**
    * Outlines an area 2 px larger on each side, converting world coordinates by the level scroll.
    * The outline appears on one call in ten: the counter is reset to 0 when drawn and then
    * incremented, so it is next drawn when it reaches 10 again.
    */
   private void drawHighlight(GraphicsContext g, Bounds area) {
      if (this.highlight == null) {
         this.highlight = new Bounds();
      }

      this.highlight.x = area.x - 2;
      this.highlight.y = area.y - 2;
      this.highlight.width = area.width + 4;
      this.highlight.height = area.height + 4;
      if (this.blinkCounter % 10 == 0) {
         g.setColor(16711680);
         g.drawRect(this.highlight.x - this.level.scrollX, this.highlight.y - this.level.scrollY, this.highlight.width, this.highlight.height);
         this.blinkCounter = 0;
      }

      ++this.blinkCounter;
   }

   /**
    * Loads the resources of the current gameState. restart calls it at frame 10 of the loading
    * bar, and handleKey and advanceTile call it directly after switching state. Walk and map
    * states build the level, tile texts and actors; fights rebuild layers and actors; 7 loads
    * portraits; 27 the next dialog entry and its images; 13 and 22 their screen images.
    */
   private void loadState() {
      this.busy = true;
      switch(GameEngine.gameState) {
      case 4:
         this.level.loadFor((byte)1);
         this.loadTileTexts();
         this.level.initBitmaps();
         this.level.initLayers();
         this.createActors();
         break;
      case 7:
         this.loadPortraits();
         break;
      case 8:
         this.level.loadByMode((byte)0);
         this.loadTileTexts();
         this.level.initBitmaps();
         this.level.initLayers();
         this.createActors();
         this.releaseMap();
         break;
      case 9:
         this.level.initBitmaps();
         this.level.initLayers();
         this.createActors();
         break;
      case 13:
         this.loadResultImages();
         break;
      case 22:
         this.loadCharacterImages();
         break;
      case 27:
         this.loadDialog();
         this.loadDialogImages();
         break;
      case 28:
         this.level.initBitmaps();
         this.level.initLayers();
         this.createActors();
         break;
      default:
         break;
      }

      this.busy = false;
   }

   /**
    * Positions actors for the current state and must follow createActors, since it reads the
    * players and enemies that call built. On the walk and map it starts from the level bounds as
    * the move area, then overrides start position, facing and move area per character, kind and
    * variant; in fights it restores the saved camera and lines the fighters up.
    */
   private void placeActors() {
      switch(GameEngine.gameState) {
      case 4:
      case 8:
         this.level.reset();
         this.players[0].setStage(GameEngine.currentStage);
         // The move area starts as the whole level area; the cases below only change parts of it.
         PlayerActor.copyPosition(this.players[0].moveArea, this.level.bounds);
         if (GameEngine.character == 0) {
            switch(this.level.kind) {
            case 0:
               if (GameEngine.gameState == 8) {
                  this.players[0].moveArea.x = 50;
                  this.players[0].moveArea.width = 1125;
                  this.players[0].bounds.x = 75;
                  this.players[0].bounds.y = 145;
                  this.players[0].facingLeft = false;
                  break;
               }

               if (GameEngine.gameState == 4) {
                  switch(this.level.variant) {
                  case 0:
                  case 1:
                  case 2:
                     this.players[0].bounds.y = 155;
                     // The move area's bottom edge, y + height, comes to 320 here: with a box
                     // height of 40, y = 215 and height = 105. The other cases use 270 + 50 and
                     // 265 + 55 for the same edge.
                     this.players[0].moveArea.height = this.players[0].boxHeight + 65;
                     this.players[0].moveArea.y = 255 - this.players[0].boxHeight;
                     break;
                  default:
                     break;
                  }
               }
               break;
            case 1:
               if (GameEngine.gameState == 8) {
                  this.players[0].moveArea.x = 50;
                  this.players[0].moveArea.width = 1050;
                  this.players[0].bounds.y = 180;
                  break;
               }

               if (GameEngine.gameState == 4) {
                  switch(this.level.variant) {
                  case 0:
                     this.players[0].bounds.x = 75;
                     this.players[0].bounds.y = 180;
                     this.players[0].moveArea.height = this.players[0].boxHeight + 50;
                     this.players[0].moveArea.y = 270 - this.players[0].boxHeight;
                     break;
                  case 1:
                     this.players[0].bounds.x = 75;
                     this.players[0].bounds.y = 180;
                     this.players[0].moveArea.height = this.players[0].boxHeight + 50;
                     this.players[0].moveArea.y = 270 - this.players[0].boxHeight;
                     break;
                  case 2:
                     this.players[0].bounds.x = 75;
                     this.players[0].bounds.y = 180;
                     this.players[0].facingLeft = false;
                     this.players[0].moveArea.x = 90;
                     this.players[0].moveArea.width = 1100;
                     // A move area exactly one box high marks a single-row layout; the check after
                     // the switch snaps its y to the player.
                     this.players[0].moveArea.height = this.players[0].boxHeight;
                     break;
                  default:
                     break;
                  }
               }
               break;
            case 2:
               if (GameEngine.gameState == 8) {
                  this.players[0].bounds.y = 190;
                  break;
               }

               if (GameEngine.gameState == 4) {
                  switch(this.level.variant) {
                  case 0:
                     this.players[0].moveArea.height = this.players[0].boxHeight + 55;
                     this.players[0].moveArea.y = 265 - this.players[0].boxHeight;
                     break;
                  case 1:
                     this.players[0].moveArea.height = this.players[0].boxHeight + 55;
                     this.players[0].moveArea.y = 265 - this.players[0].boxHeight;
                     break;
                  case 2:
                     this.players[0].bounds.x = 265;
                     this.players[0].bounds.y = 180;
                     this.players[0].facingLeft = false;
                     this.players[0].moveArea.x = 90;
                     this.players[0].moveArea.width = 1100;
                     this.players[0].moveArea.height = this.players[0].boxHeight;
                     break;
                  default:
                     break;
                  }
               }
               break;
            case 3:
               if (GameEngine.gameState == 8) {
                  this.players[0].bounds.y = 180;
                  break;
               }

               if (GameEngine.gameState == 4) {
                  switch(this.level.variant) {
                  case 0:
                     this.players[0].bounds.x = 75;
                     this.players[0].bounds.y = 180;
                     this.players[0].moveArea.x = 120;
                     this.players[0].moveArea.width = 1000;
                     this.players[0].moveArea.height = this.players[0].boxHeight + 55;
                     this.players[0].moveArea.y = 265 - this.players[0].boxHeight;
                     break;
                  case 1:
                     this.players[0].bounds.x = 130;
                     this.players[0].bounds.y = 180;
                     this.players[0].moveArea.x = 120;
                     // Shrinks the width by the new left edge so the right edge stays where
                     // copyPosition left it.
                     this.players[0].moveArea.width -= this.players[0].moveArea.x;
                     this.players[0].moveArea.height = this.players[0].boxHeight + 55;
                     this.players[0].moveArea.y = 265 - this.players[0].boxHeight;
                     break;
                  case 2:
                     this.players[0].bounds.x = 280;
                     this.players[0].bounds.y = 145;
                     this.players[0].facingLeft = false;
                     this.players[0].moveArea.x = 90;
                     this.players[0].moveArea.width = 1050;
                     this.players[0].moveArea.height = this.players[0].boxHeight;
                     break;
                  default:
                     break;
                  }
               }
               break;
            case 4:
               if (GameEngine.gameState == 8) {
                  this.players[0].bounds.y = 185;
               }
               break;
            default:
               break;
            }
         } else if (GameEngine.character == 1) {
            switch(this.level.kind) {
            case 0:
               if (GameEngine.gameState == 8) {
                  this.players[0].bounds.y = 180;
                  break;
               }

               if (GameEngine.gameState == 4) {
                  switch(this.level.variant) {
                  case 0:
                     this.players[0].moveArea.height = this.players[0].boxHeight + 55;
                     this.players[0].moveArea.y = 265 - this.players[0].boxHeight;
                     break;
                  case 1:
                     this.players[0].bounds.x = 100;
                     this.players[0].bounds.y = 145;
                     this.players[0].facingLeft = false;
                     this.players[0].moveArea.x = 90;
                     this.players[0].moveArea.width = 1050;
                     this.players[0].moveArea.height = this.players[0].boxHeight;
                     break;
                  case 2:
                     this.players[0].bounds.x = 130;
                     this.players[0].bounds.y = 180;
                     this.players[0].moveArea.x = 120;
                     this.players[0].moveArea.width = 925;
                     this.players[0].moveArea.height = this.players[0].boxHeight + 55;
                     this.players[0].moveArea.y = 265 - this.players[0].boxHeight;
                     break;
                  default:
                     break;
                  }
               }
               break;
            case 1:
               if (GameEngine.gameState == 8) {
                  this.players[0].bounds.y = 180;
                  break;
               }

               if (GameEngine.gameState == 4) {
                  switch(this.level.variant) {
                  case 0:
                     this.players[0].bounds.x = 130;
                     this.players[0].bounds.y = 180;
                     this.players[0].moveArea.x = 120;
                     this.players[0].moveArea.width = 1000;
                     this.players[0].moveArea.height = this.players[0].boxHeight + 55;
                     this.players[0].moveArea.y = 265 - this.players[0].boxHeight;
                     break;
                  case 1:
                     this.players[0].bounds.x = 130;
                     this.players[0].bounds.y = 180;
                     this.players[0].moveArea.x = 120;
                     this.players[0].moveArea.width -= this.players[0].moveArea.x;
                     this.players[0].moveArea.height = this.players[0].boxHeight + 55;
                     this.players[0].moveArea.y = 265 - this.players[0].boxHeight;
                     break;
                  case 2:
                     this.players[0].bounds.x = 280;
                     this.players[0].bounds.y = 145;
                     this.players[0].facingLeft = false;
                     this.players[0].moveArea.x = 90;
                     this.players[0].moveArea.width = 1050;
                     this.players[0].moveArea.height = this.players[0].boxHeight;
                     break;
                  default:
                     break;
                  }
               }
               break;
            case 2:
               if (GameEngine.gameState == 8) {
                  this.players[0].bounds.y = 185;
               }
               break;
            default:
               break;
            }
         }

         // Centers the camera on the player, clamped at the left edge: a player at x 75 on a 240
         // px screen gives 75 - 120 = -45, so scrollX becomes 0.
         this.level.scrollX = this.players[0].bounds.x - (GameEngine.screenWidth >> 1);
         if (this.level.scrollX < 0) {
            this.level.scrollX = 0;
         }

         // Moves the player down by the screen height beyond 320, so positions written against a
         // 320 px tall screen move down with a taller one.
         this.players[0].bounds.y += Layout.screenOffset;
         if (this.players[0].moveArea.height == this.players[0].boxHeight) {
            this.players[0].moveArea.y = this.players[0].bounds.y;
         }

         // The height shrinks by the same amount the top moves, keeping the move area's bottom
         // edge where it was.
         this.players[0].moveArea.y += Layout.screenOffset;
         this.players[0].moveArea.height -= Layout.screenOffset;
         this.blinkCounter = 0;
         break;
      case 9:
      case 28:
         this.level.reset();
         // prevFacingLeft keeps the facing from before restoreCheckpoint may overwrite it.
         this.players[0].prevFacingLeft = this.players[0].facingLeft;
         this.players[0].setStage(GameEngine.currentStage);
         PlayerActor.copyPosition(this.players[0].moveArea, this.level.bounds);
         // In state 28 this restores the walk or map spot, chosen by previousState, so the arena
         // is placed where the camera was; in state 9 it changes nothing.
         this.restoreCheckpoint();

         for(int i = 0; i < Layout.enemyCount; ++i) {
            // Each enemy faces the player, opposite to the player's facing.
            this.enemies[i].facingLeft = !this.players[0].facingLeft;
            this.enemies[i].prevFacingLeft = this.enemies[i].facingLeft;
            this.enemies[i].reset();
            EnemyActor.copyPosition(this.enemies[i].moveArea, this.level.bounds);
         }

         // The arena and both fighters are shifted by the camera scroll into world coordinates.
         // The player's y uses its first animation frame's originY, and the enemy's y is chosen so
         // both bottoms match: enemy.y + enemy.boxHeight equals player.y + player.boxHeight.
         if (GameEngine.gameState == 28) {
            this.level.bounds.x += this.level.scrollX;
            this.level.bounds.y += this.level.scrollY;
            this.players[0].bounds.x += this.level.scrollX;
            this.players[0].bounds.y = this.players[0].bounds.y + this.players[0].sprites.animations[0].frames[0].originY - this.players[0].bounds.height + this.level.scrollY;
            this.enemies[0].bounds.x += this.level.scrollX;
            this.enemies[0].bounds.y = this.players[0].bounds.y + this.players[0].boxHeight - this.enemies[0].boxHeight;
            PlayerActor.copyPosition(this.players[0].moveArea, this.level.bounds);
            EnemyActor.copyPosition(this.enemies[0].moveArea, this.level.bounds);
         }

         // State 9 uses the same alignment with the player raised 20 px and the enemy's bottom a
         // further 2 px above the player's.
         if (GameEngine.gameState == 9) {
            this.level.bounds.x += this.level.scrollX;
            this.level.bounds.y += this.level.scrollY;
            this.players[0].bounds.x += this.level.scrollX;
            this.players[0].bounds.y = this.players[0].bounds.y + this.players[0].sprites.animations[0].frames[0].originY - this.players[0].bounds.height + this.level.scrollY - 20;
            this.enemies[0].bounds.x += this.level.scrollX;
            this.enemies[0].bounds.y = this.players[0].bounds.y + this.players[0].boxHeight - this.enemies[0].boxHeight - 2;
            PlayerActor.copyPosition(this.players[0].moveArea, this.level.bounds);
            EnemyActor.copyPosition(this.enemies[0].moveArea, this.level.bounds);
         }
         break;
      default:
         break;
      }
   }

   /**
    * Splits each tile's text into lines on '#'. Texts are laid out in blocks of 19 per kind: state
    * 8 reads from kind * 19 and the walk (state 4) from kind * 19 + 4 + variant * 5, with 95 added
    * for character 1. For example kind 2, variant 1 for character 0 reads state 8 texts from 38
    * and walk texts from 47.
    */
   private void loadTileTexts() {
      tileTexts = new String[this.tileTextCount];
      GameEngine.loadText(3075, tileTexts);
      int stageStart = this.level.kind * 19;
      int variantStart = stageStart + 4 + this.level.variant * 5;
      if (GameEngine.character == 1) {
         stageStart += 95;
         variantStart += 95;
      }

      switch(GameEngine.gameState) {
      case 4:
         for(int i = 0; i < this.level.tileCount; ++i) {
            String[] lines = new String[0];
            if (GameEngine.gameState == 4) {
               lines = GameEngine.split(tileTexts[variantStart + i], '#');
            }

            this.level.tiles[i].setLines(lines, lines.length);
         }
         break;
      case 8:
         for(int i = 0; i < this.level.tileCount; ++i) {
            String[] lines = new String[0];
            if (GameEngine.gameState == 8) {
               lines = GameEngine.split(tileTexts[stageStart + i], '#');
            }

            this.level.tiles[i].setLines(lines, lines.length);
         }
         break;
      default:
         break;
      }
   }

   /**
    * Reads the next dialog entry into a new DialogData. An entry has the form title#line#line,
    * each line split on '$' into three fields passed to addLine with its position and the entry's
    * part count.
    */
   private void loadDialog() {
      dialogTexts = new String[this.dialogTextCount];
      GameEngine.loadText(3074, dialogTexts);
      this.dialog = new DialogData();
      int start;
      // Block start: character 0 reads kind * 8 for variant 0 and 0 otherwise; character 1 reads
      // 40 + kind * 8, plus 4 for later variants, with the default sizes. For example character 1,
      // kind 2, variant 1 starts at 40 + 16 + 4 = 60.
      switch(GameEngine.character) {
      case 0:
         if (this.level.variant == 0) {
            start = this.level.kind * (this.dialogsPerStage << 1);
            break;
         }
         // a later variant of the first character has no dialog offset
      default:
         start = 0;
         break;
      case 1:
         if (this.level.variant == 0) {
            start = this.secondCharacterOffset + this.level.kind * (this.dialogsPerStage << 1);
            break;
         }

         start = this.secondCharacterOffset + this.level.kind * (this.dialogsPerStage << 1) + this.dialogsPerStage;
         break;
      }

      // An empty string ends the block: dialogIndex goes back to 0 and hasDialog is cleared, which
      // handleKey takes as the end of the dialog.
      if (!dialogTexts[this.dialogIndex + start].equals("")) {
         String[] parts = GameEngine.split(dialogTexts[start + this.dialogIndex], '#');

         for(int i = 0; i < parts.length; ++i) {
            if (i == 0) {
               this.dialog.title = parts[i];
            } else {
               String[] fields = GameEngine.split(parts[i], '$');
               if (fields != null) {
                  this.dialog.addLine(fields[0], fields[1], fields[2], i, parts.length);
               }
            }
         }

         // Moves to the next entry so the following call reads on.
         ++this.dialogIndex;
         this.hasDialog = true;
         this.dialog.showing = true;
      } else {
         this.dialogIndex = 0;
         this.hasDialog = false;
      }
   }

   /**
    * Marks each enemy as touching when a reach box around it overlaps the player, and as inContact
    * when it does so while the player is in state 5, 6 or 7. The reach is the enemy's box widened
    * by 20 px toward the side it faces: an enemy at x 100, 30 px wide and facing left, reaches
    * from 80 to 130.
    */
   private void updateEnemyProximity() {
      for(int i = 0; i < Layout.enemyCount; ++i) {
         Bounds reach = new Bounds();
         copyBounds(reach, this.enemies[i].bounds);
         if (this.enemies[i].facingLeft) {
            reach.x -= 20;
         }

         reach.width = this.enemies[i].boxWidth + 20;
         if (GameEngine.overlaps(reach, this.players[0].bounds)) {
            this.enemies[i].touching = true;
            if (this.players[0].state != 7 && this.players[0].state != 5 && this.players[0].state != 6) {
               this.enemies[i].inContact = false;
            } else {
               this.enemies[i].inContact = true;
            }
         } else {
            this.enemies[i].touching = false;
            this.enemies[i].inContact = false;
         }
      }
   }

   /**
    * Scrolls the camera along one axis: horizontally in player state 14, vertically in 15 and 16,
    * not at all otherwise. level.timer serves as the scroll speed: it grows by 1 per frame up to
    * 10 while there is distance left to cover, shrinks once it is not smaller than that distance,
    * and drops to 0 when the scroll reaches a level edge, which is then used as the scroll.
    */
   private void updateCamera() {
      int scroll;
      int lead;
      int viewSize;
      // holds the lower scroll limit until a new scroll position is chosen
      int target;
      int maxScroll;
      int margin;
      if (this.players[0].state == 14) {
         scroll = this.level.scrollX;
         viewSize = GameEngine.screenWidth;
         margin = (viewSize >> 1) - this.players[0].boxWidth;
         // lead is the player's offset into the view; facing left it is measured from the player's
         // right edge plus margin, half the view less the box width.
         lead = this.players[0].facingLeft ? this.players[0].bounds.x + this.players[0].bounds.width - scroll + margin : this.players[0].bounds.x - this.level.scrollX;
         // maxScroll is the last scroll that keeps the view inside the level: a level from x 0 and
         // 1200 wide on a 240 px view gives 960.
         maxScroll = this.level.bounds.x + (this.level.bounds.width - viewSize);
         target = this.level.bounds.x;
      } else if (this.players[0].state != 16 && this.players[0].state != 15) {
         scroll = 0;
         target = 0;
         maxScroll = 0;
         viewSize = 0;
         margin = 0;
         lead = 0;
      } else {
         scroll = this.level.scrollY;
         viewSize = GameEngine.screenHeight;
         margin = (viewSize >> 1) - this.players[0].boxHeight;
         lead = this.players[0].state == 16 ? this.players[0].bounds.y + this.players[0].bounds.height - scroll + margin : this.players[0].bounds.y - this.level.scrollY;
         maxScroll = this.level.bounds.y + (this.level.bounds.height - viewSize);
         target = this.level.bounds.y;
      }

      int next;
      boolean moved;
      // Facing left in 14, or in 16: beyond viewSize the camera scrolls forward, below it
      // backward, and exactly at it the speed decays with no move.
      if (this.players[0].facingLeft && this.players[0].state == 14 || this.players[0].state == 16) {
         if (lead > viewSize) {
            // The speed is set to 1 while it is below both the remaining distance and a quarter of
            // the view.
            if (this.level.timer < lead - margin && this.level.timer < viewSize >> 2) {
               this.level.timer = 1;
            }

            next = scroll + this.level.timer;
            // Clamped at maxScroll: with scroll 950, speed 15 and maxScroll 960, next is 965, so
            // the camera stops at 960 and the speed resets.
            if (next > maxScroll) {
               this.level.timer = 0;
               moved = true;
               target = maxScroll;
            } else {
               target = next;
               moved = true;
            }
         } else if (lead >= viewSize) {
            if (this.level.timer > 0) {
               --this.level.timer;
               target = scroll;
               moved = false;
            } else if (this.level.timer < 0) {
               this.level.timer = 0;
               target = scroll;
               moved = false;
            } else {
               target = scroll;
               moved = false;
            }
         } else {
            // The speed grows by 1 up to 10 while smaller than the remaining distance and shrinks
            // by 1 once it is not.
            if (this.level.timer < viewSize - lead) {
               if (this.level.timer < 10) {
                  ++this.level.timer;
               }
            } else {
               --this.level.timer;
            }

            next = scroll - this.level.timer;
            // Below the lower limit the scroll stays at the level's start and the speed resets.
            if (next < target) {
               this.level.timer = 0;
               moved = true;
            } else {
               target = next;
               moved = true;
            }
         }
      } else if ((this.players[0].facingLeft || this.players[0].state != 14) && this.players[0].state != 15) {
         target = scroll;
         moved = false;
      } else if (lead < margin) {
         if (this.level.timer < viewSize - lead && this.level.timer < viewSize >> 2) {
            this.level.timer = 1;
         }

         next = scroll - this.level.timer;
         if (next < target) {
            this.level.timer = 0;
            moved = true;
         } else {
            target = next;
            moved = true;
         }
      } else if (lead - margin <= 0) {
         if (this.level.timer > 0) {
            --this.level.timer;
            target = scroll;
            moved = false;
         } else {
            if (this.level.timer < 0) {
               this.level.timer = 0;
            }

            target = scroll;
            moved = false;
         }
      } else {
         if (this.level.timer < lead - margin) {
            if (this.level.timer < 10) {
               ++this.level.timer;
            }
         } else {
            --this.level.timer;
         }

         next = scroll + this.level.timer;
         if (next > maxScroll) {
            this.level.timer = 0;
            moved = true;
            target = maxScroll;
         } else {
            target = next;
            moved = true;
         }
      }

      // setScroll gets the new value on the axis the state chose and the other axis unchanged.
      if (moved) {
         if (this.players[0].state == 14) {
            this.level.setScroll(target, this.level.scrollY);
         } else {
            this.level.setScroll(this.level.scrollX, target);
         }
      }
   }

   /**
    * Updates each enemy and resolves body contact with the player. An enemy is aggressive while
    * the player is in state 11 or 5. On overlap, player attack states 9 to 12 go to
    * playerHitsEnemy, non-attacking fighters are pushed apart or the enemy reacts, and an
    * attacking enemy goes to enemyHitsPlayer.
    */
   private void updateEnemies() {
      for(int i = 0; i < Layout.enemyCount; ++i) {
         if (this.players[0].state != 11 && this.players[0].state != 5) {
            this.enemies[i].aggressive = false;
         } else {
            this.enemies[i].aggressive = true;
         }

         this.enemies[i].tick();
         this.enemies[i].move();
         if (GameEngine.overlaps(this.players[0].bounds, this.enemies[i].bounds)) {
            // The enemy's attack is resolved in the else branch only when it is in state 9 to 12,
            // the player is not in hit reaction 3 or 4, and either its stunTimer is above 30 or it
            // is in state 12 against a player not in 12.
            if (this.enemies[i].stunTimer <= 30 && (this.enemies[i].state != 12 || this.players[0].state == 12)
                  || this.enemies[i].state != 10 && this.enemies[i].state != 12 && this.enemies[i].state != 9 && this.enemies[i].state != 11
                  || this.players[0].state == 3 || this.players[0].state == 4) {
               switch(this.players[0].state) {
               case 3:
               case 4:
               case 5:
               case 6:
               case 7:
               case 8:
                  switch(this.enemies[i].state) {
                  case 3:
                  case 4:
                  case 5:
                  case 6:
                  case 7:
                  case 8: {
                     int reaction;
                     // A player in state 5 draws from randomRange(0, 1) instead of (0, 2), and
                     // reaction 1 becomes 0 for an enemy in hit reaction 3 or 4, so such an enemy
                     // is never set to state 6 here.
                     if (this.players[0].state == 5) {
                        reaction = GameEngine.randomRange(0, 1);
                     } else {
                        reaction = GameEngine.randomRange(0, 2);
                     }

                     if (reaction == 1 && (this.enemies[i].state == 3 || this.enemies[i].state == 4)) {
                        reaction = 0;
                     }

                     switch(reaction) {
                     // Reaction 0 sets the player's x to the enemy's x minus its box width minus 5
                     // when facing right, or plus that when facing left, each only while the
                     // player is not at that end of its move area; reaction 2 moves the enemy
                     // beside the player the same way.
                     case 0:
                        if (!this.players[0].facingLeft && this.players[0].bounds.x > this.players[0].moveArea.x) {
                           this.players[0].bounds.x = this.enemies[i].bounds.x - this.enemies[i].boxWidth - 5;
                           // continue moves to the next enemy; nothing follows the switch in this
                           // loop.
                           continue;
                        }

                        if (this.players[0].facingLeft && this.players[0].bounds.x + this.players[0].bounds.width < this.players[0].moveArea.x + this.players[0].moveArea.width) {
                           this.players[0].bounds.x = this.enemies[i].bounds.x + this.enemies[i].boxWidth + 5;
                        }
                        continue;
                     case 1:
                        this.enemies[i].setState((byte)6, this.enemies[i].facingLeft);
                        continue;
                     case 2:
                        if (!this.enemies[i].facingLeft && this.enemies[i].bounds.x > this.enemies[0].moveArea.x) {
                           this.enemies[i].bounds.x = this.players[0].bounds.x - this.players[0].boxWidth - 5;
                           continue;
                        }

                        if (this.enemies[i].facingLeft && this.enemies[i].bounds.x + this.enemies[i].bounds.width < this.enemies[0].moveArea.x + this.enemies[i].moveArea.width) {
                           this.enemies[i].bounds.x = this.players[0].bounds.x + this.players[0].boxWidth + 5;
                        }
                        continue;
                     default:
                        continue;
                     }
                  }
                  case 9:
                  case 10:
                  case 11:
                  case 12: {
                     this.enemyHitsPlayer(i);
                     // In state 5 the player is still pushed to the enemy's side after the attack
                     // is checked.
                     if (this.players[0].state == 5) {
                        if (!this.players[0].facingLeft && this.players[0].bounds.x > this.players[0].moveArea.x) {
                           this.players[0].bounds.x = this.enemies[i].bounds.x - this.enemies[i].boxWidth - 5;
                           continue;
                        }

                        if (this.players[0].facingLeft && this.players[0].bounds.x + this.players[0].bounds.width < this.players[0].moveArea.x + this.players[0].moveArea.width) {
                           this.players[0].bounds.x = this.enemies[i].bounds.x + this.enemies[i].boxWidth + 5;
                        }
                     }
                     continue;
                  }
                  default:
                     continue;
                  }
               case 9:
               case 10:
               case 11:
               case 12:
                  this.playerHitsEnemy(i);
                  break;
               default:
                  break;
               }
            } else {
               this.enemyHitsPlayer(i);
               if (this.players[0].state == 5) {
                  if (!this.players[0].facingLeft && this.players[0].bounds.x > this.players[0].moveArea.x) {
                     this.players[0].bounds.x = this.enemies[i].bounds.x - this.enemies[i].boxWidth - 5;
                  } else if (this.players[0].facingLeft && this.players[0].bounds.x + this.players[0].bounds.width < this.players[0].moveArea.x + this.players[0].moveArea.width) {
                     this.players[0].bounds.x = this.enemies[i].bounds.x + this.enemies[i].boxWidth + 5;
                  }
               }
            }
         }
      }
   }

   /**
    * Plays a sound cue through showCommand for fights and the win and lose screens, only while
    * GameCanvas.menuActive (sound on) is set.
    */
   private void playStateCue() {
      switch(GameEngine.gameState) {
      case 9:
      case 28:
         if (GameCanvas.menuActive) {
            this.canvas.showCommand((byte)3);
         }
         break;
      case 23:
         if (GameCanvas.menuActive) {
            this.canvas.showCommand((byte)5);
         }
         break;
      case 25:
         if (GameCanvas.menuActive) {
            this.canvas.showCommand((byte)6);
         }
         break;
      default:
         break;
      }
   }

   /**
    * The walk and its fights save to checkpoint, with the tile index; the stage map saves to
    * stageCheckpoint with no index. Other states save nothing.
    */
   private void saveCheckpoint() {
      if (GameEngine.gameState != 4 && GameEngine.gameState != 28) {
         if (GameEngine.gameState == 8) {
            this.stageCheckpoint.x = this.players[0].bounds.x;
            this.stageCheckpoint.y = this.players[0].bounds.y;
            this.stageCheckpoint.state = this.players[0].state;
            this.stageCheckpoint.facingLeft = this.players[0].facingLeft;
            this.stageCheckpoint.cameraX = this.level.scrollX;
            this.stageCheckpoint.cameraY = this.level.scrollY;
         }
      } else {
         // The tile index lets a later restore on the walk or in a walk fight resume at the same
         // tile.
         this.checkpoint.tileIndex = this.level.currentIndex;
         this.checkpoint.x = this.players[0].bounds.x;
         this.checkpoint.y = this.players[0].bounds.y;
         this.checkpoint.state = this.players[0].state;
         this.checkpoint.facingLeft = this.players[0].facingLeft;
         this.checkpoint.cameraX = this.level.scrollX;
         this.checkpoint.cameraY = this.level.scrollY;
      }
   }

   /**
    * Writes a saved spot back into the player and camera: the walk reads checkpoint, state 8 reads
    * stageCheckpoint, and a fight reads whichever its previousState saved. The player's state is
    * assigned directly, not through setState. State 9, and state 28 entered from any other state,
    * change nothing.
    */
   private void restoreCheckpoint() {
      if (GameEngine.gameState == 4) {
         this.level.currentIndex = this.checkpoint.tileIndex;
         this.players[0].bounds.x = this.checkpoint.x;
         this.players[0].bounds.y = this.checkpoint.y;
         this.players[0].state = this.checkpoint.state;
         this.players[0].facingLeft = this.checkpoint.facingLeft;
         this.level.scrollX = this.checkpoint.cameraX;
         this.level.scrollY = this.checkpoint.cameraY;
      } else if (GameEngine.gameState == 8) {
         this.players[0].bounds.x = this.stageCheckpoint.x;
         this.players[0].bounds.y = this.stageCheckpoint.y;
         this.players[0].state = this.stageCheckpoint.state;
         this.players[0].facingLeft = this.stageCheckpoint.facingLeft;
         this.level.scrollX = this.stageCheckpoint.cameraX;
         this.level.scrollY = this.stageCheckpoint.cameraY;
      } else if (GameEngine.gameState == 28 && GameEngine.previousState == 4) {
         this.level.currentIndex = this.checkpoint.tileIndex;
         this.players[0].bounds.x = this.checkpoint.x;
         this.players[0].bounds.y = this.checkpoint.y;
         this.players[0].state = this.checkpoint.state;
         this.players[0].facingLeft = this.checkpoint.facingLeft;
         this.level.scrollX = this.checkpoint.cameraX;
         this.level.scrollY = this.checkpoint.cameraY;
      } else if (GameEngine.gameState == 28 && GameEngine.previousState == 8) {
         this.players[0].bounds.x = this.stageCheckpoint.x;
         this.players[0].bounds.y = this.stageCheckpoint.y;
         this.players[0].state = this.stageCheckpoint.state;
         this.players[0].facingLeft = this.stageCheckpoint.facingLeft;
         this.level.scrollX = this.stageCheckpoint.cameraX;
         this.level.scrollY = this.stageCheckpoint.cameraY;
      }
   }

   /**
    * Resets GameEngine.sceneCache on every call, but loads chunk set 1024 and its faded copies
    * only when sprites is still null; later calls keep the existing arrays.
    */
   private static void loadSprites() {
      GameEngine.sceneCache.reset();
      if (sprites == null) {
         sprites = RpResources.getChunks(1024);
         fadedSprites = new Sprite[sprites.length];

         for(int i = 0; i < sprites.length; ++i) {
            fadedSprites[i] = sprites[i].duplicate(160);
         }
      }
   }

   /**
    * Places three touch icons measured from sprites[10]'s width, used for both axes: slot 4 at the
    * bottom right, 4 px lower on the walk and map than in other states, and slots 2 and 3 along
    * the bottom at x 70 and at the icon width plus 104.
    */
   private static void layoutIcons() {
      if (GameEngine.gameState != 8 && GameEngine.gameState != 4) {
         iconX[4] = GameEngine.screenWidth - sprites[10].width - 10;
         iconY[4] = GameEngine.screenHeight - sprites[10].width - 40;
      } else {
         iconX[4] = GameEngine.screenWidth - sprites[10].width - 10;
         iconY[4] = GameEngine.screenHeight - sprites[10].width - 36;
      }

      iconX[2] = 70;
      iconY[2] = GameEngine.screenHeight - sprites[10].width - 6;
      iconX[3] = sprites[10].width + 90 + 14;
      iconY[3] = GameEngine.screenHeight - sprites[10].width - 6;
   }

   /**
    * Chooses where play starts for the character. With GameEngine.keyBuffer and keyStates both
    * below 1 for the character it starts fresh at kind 0, variant 0 and clears its delays entry
    * (the Grand Total); otherwise it goes to intro state 11, with newGame set when keyStates is 0,
    * and calls enterState at once to open the intro panel.
    */
   private void selectLevel() {
      loadSprites();
      switch(GameEngine.character) {
      case 0:
         if (GameEngine.keyBuffer[GameEngine.character] < 1 && GameEngine.keyStates[GameEngine.character] < 1) {
            this.level.variant = 0;
            this.level.kind = 0;
            GameEngine.delays[GameEngine.character] = 0;
            this.loading = true;
            if (GameEngine.currentStage != 3) {
               // currentStage 3 skips the opening dialog.
               GameEngine.gameState = 27;
            }
            break;
         }

         GameEngine.gameState = 11;
         if (GameEngine.keyStates[GameEngine.character] == 0) {
            this.newGame = true;
         } else {
            this.newGame = false;
         }

         this.skipRestore = true;
         this.enterState();
         break;
      case 1:
         if (GameEngine.keyBuffer[GameEngine.character] < 1 && GameEngine.keyStates[GameEngine.character] < 1) {
            this.level.variant = 0;
            this.level.kind = 0;
            this.loading = true;
            GameEngine.delays[GameEngine.character] = 0;
            // Character 1 starts on state 6 at the first map marker instead of a dialog.
            GameEngine.gameState = 6;
            this.mapMarker = 0;
            break;
         }

         GameEngine.gameState = 11;
         if (GameEngine.keyStates[GameEngine.character] == 0) {
            this.newGame = true;
         } else {
            this.newGame = false;
         }

         this.skipRestore = true;
         this.enterState();
         break;
      default:
         break;
      }
   }

   /**
    * Runs the setup for the state just reached, called when loading finishes. currentStage 3 always
    * leads to character select.
    */
   private void enterState() {
      switch(GameEngine.currentStage) {
      case 0:
      case 1:
      case 4:
         switch(GameEngine.gameState) {
         case 4:
            // Queues mapTipPending for updateLogic.
            this.mapTipPending = true;
            this.placeActors();
            break;
         case 8:
            // A fresh start places the actors at tile 0 and queues the stage tip; otherwise the
            // saved spot is restored unless skipRestore asks to skip it once, and the tile index
            // comes from the character's keyStates entry.
            if (this.newGame) {
               this.placeActors();
               this.level.currentIndex = 0;
               this.newGame = false;
               this.skipRestore = false;
               this.stageTipPending = true;
               break;
            }

            this.placeActors();
            if (GameEngine.keyStates[GameEngine.character] != 0 && !this.skipRestore) {
               this.restoreCheckpoint();
            } else {
               this.skipRestore = false;
            }

            this.level.currentIndex = GameEngine.keyStates[GameEngine.character];
            break;
         case 11: {
            // The intro panel slides in from the left (mode 7) to x 0; the text gets as many
            // lines, in units of padding, as fit in the menu's scroll area after two line heights.
            this.openPanel(7, null, false, -GameEngine.screenWidth, (GameEngine.screenHeight >> 1) - 50, GameEngine.screenWidth, 60, 20, 22);
            int lines = (menu.scroll.height - (GameEngine.lineHeight << 1)) / GameEngine.padding;
            String text = GameCanvas.strings.getString(85);
            this.canvas.renderer.setText(text, lines, false);
            break;
         }
         case 13:
            // Scores the finished location; a completed location (neither won nor lost) moves the
            // character's keyBuffer on by one and clears keyStates before the scores are saved.
            updateScore();
            this.loadResultImages();
            if (!GameEngine.gameWon && !GameEngine.levelLost) {
               GameEngine.keyBuffer[GameEngine.character]++;
               GameEngine.keyStates[GameEngine.character] = 0;
            }

            GameEngine.highScores.saveScores();
            break;
         case 27:
            // A location's first variant starts its bonuses from zero: health bonus, timer and
            // level score (weights).
            if (this.level.variant == 0) {
               healthBonus = 0;
               GameEngine.timers[GameEngine.character] = 0;
               GameEngine.weights[GameEngine.character] = 0;
            }

            // The dialog panel starts below the screen and slides up (mode 12) until y is no
            // longer above panelHeight.
            this.openPanel(12, null, false, 0, GameEngine.screenHeight, GameEngine.screenWidth, (GameEngine.screenHeight >> 1) - GameEngine.headerHeight, 10, 50);
            this.canvas.renderer.setText(this.dialog.texts[this.dialogLine], 5, false);
            this.dialog.showing = true;
            break;
         case 29: {
            // The tip panel starts above the screen at -barLength and slides down to 0 (mode 13),
            // with barLength / padding - 3 text lines.
            int lines = Layout.barLength / GameEngine.padding - 3;
            String text = GameCanvas.strings.getString(this.tipIndex + 86);
            this.canvas.renderer.setText(text, lines, true);
            GameCanvas.splash.setGlyphs(GameCanvas.titleFrames);
            this.openPanel(13, null, false, 0, -Layout.barLength, GameEngine.screenWidth, Layout.barLength, 20, 20);
            break;
         }
         default:
            break;
         }
         break;
      // Stage 3 loads the character images and opens character select whatever the state.
      case 3:
         this.loadCharacterImages();
         GameEngine.gameState = 22;
         break;
      default:
         break;
      }
   }

   /**
    * Drops the level, actors, result images and tiles together; used when leaving for another
    * scene or finishing a run.
    */
   private void releaseAll() {
      this.level.release();
      this.releaseEnemies();
      this.releasePlayers();
      this.releaseResultImages();
      if (this.level.tiles != null) {
         this.level.tiles = null;
      }
   }

   /**
    * Turns the character's timer into timeBonus: 1000 up to 240, then 2 less per unit above 240,
    * and 200 from 640. A timer of 440 gives 1000 - 200 * 2 = 600. The bonus is added into weights
    * (Level Score), and weights into delays (Grand Total).
    */
   private static void updateScore() {
      if (GameEngine.timers[GameEngine.character] <= 240) {
         timeBonus = 1000;
      } else if (GameEngine.timers[GameEngine.character] > 240 && GameEngine.timers[GameEngine.character] < 640) {
         timeBonus = 1000 - (GameEngine.timers[GameEngine.character] - 240) * 2;
      } else if (GameEngine.timers[GameEngine.character] >= 640) {
         timeBonus = 200;
      }

      GameEngine.weights[GameEngine.character] += timeBonus;
      GameEngine.delays[GameEngine.character] += GameEngine.weights[GameEngine.character];
   }

   private void releaseMap() {
      if (this.mapImage != null) {
         this.mapImage = null;
      }
   }

   /**
    * Advances one frame of play. On the walk and map it moves the player and camera and may open
    * the next tip; in fights it first checks whether a death animation has ended, then moves both
    * sides, resolves contact and starts a death animation for anyone at zero health.
    */
   private void updateLogic() {
      switch(GameEngine.gameState) {
      case 4:
      case 8:
         this.players[0].tick();
         this.players[0].move();
         this.updateCamera();
         // previousState lets closing the tip in state 29 return here; the break stops a second
         // tip opening in the same frame.
         if (this.stageTipPending && this.tipIndex == 0) {
            GameEngine.previousState = GameEngine.gameState;
            GameEngine.gameState = 29;
            this.enterState();
            this.stageTipPending = false;
            break;
         }

         if (this.mapTipPending && this.tipIndex == 1) {
            GameEngine.previousState = GameEngine.gameState;
            GameEngine.gameState = 29;
            this.enterState();
            this.mapTipPending = false;
         }
         break;
      case 9:
      case 28:
         if (GameEngine.gameState == 9) {
            // A side has lost once it shows the last frame of death state 13. In state 9 this
            // leads to the won (23) or lost (25) screen; in state 28 a win goes through winFight
            // and a loss to the result screen.
            if (this.enemies[0].frame == this.enemies[0].sprites.animations[this.enemies[0].state].frameCount - 1 && this.enemies[0].state == 13) {
               GameEngine.gameState = 23;
               this.playStateCue();
            } else if (this.players[0].frame == this.players[0].sprites.animations[this.players[0].state].frameCount - 1 && this.players[0].state == 13) {
               GameEngine.gameState = 25;
               this.playStateCue();
            }
         } else if (GameEngine.gameState == 28) {
            if (this.enemies[0].frame == this.enemies[0].sprites.animations[this.enemies[0].state].frameCount - 1 && this.enemies[0].state == 13) {
               this.winFight();
            } else if (this.players[0].frame == this.players[0].sprites.animations[this.players[0].state].frameCount - 1 && this.players[0].state == 13) {
               this.loading = true;
               GameEngine.gameState = 13;
               // GameEngine.levelLost marks the result as a loss for drawResults and key handling.
               GameEngine.levelLost = true;
            }
         }

         this.players[0].tick();
         this.players[0].move();
         this.updateEnemyProximity();
         this.updateEnemies();
         // The fight tip waits for tipIndex 2 and is never shown in state 9.
         if (this.fightTipPending && this.tipIndex == 2 && GameEngine.gameState != 9) {
            GameEngine.previousState = GameEngine.gameState;
            GameEngine.gameState = 29;
            this.enterState();
            this.fightTipPending = false;
         }

         if (this.hitShown) {
            ++this.hitFrame;
            // The hit effect loops over the extra layer's first animation.
            if (this.hitFrame >= this.level.extraLayer.animations[0].frameCount) {
               this.hitFrame = 0;
            }
         }

         // A side starts dying only after its hit reaction 3 or 4 has ended; the enemy is checked
         // first, and the break keeps both from starting on the same frame.
         if (this.enemies[0].health <= 0 && this.enemies[0].state != 13 && this.enemies[0].state != 3 && this.enemies[0].state != 4) {
            this.enemies[0].setState((byte)13, this.enemies[0].facingLeft);
            break;
         }

         if (this.players[0].health <= 0 && this.players[0].state != 13 && this.players[0].state != 3 && this.players[0].state != 4) {
            this.players[0].setState((byte)13, this.players[0].facingLeft);
         }
         break;
      default:
         break;
      }
   }

   private void releaseCharacterImages() {
      for(int i = 0; i <= 9; ++i) {
         if (this.characterImages[i] != null) {
            this.characterImages[i] = null;
         }
      }
   }

   /**
    * Loads images 18432 to 18440 into slots 0 to 8 and image 4098 into the last slot, which
    * drawCharacterSelect draws beside a locked character.
    */
   private void loadCharacterImages() {
      this.characterImages = new GameImage[10];

      for(int i = 0; i < 9; ++i) {
         this.characterImages[i] = RpResources.getImage(i + 18432);
      }

      this.characterImages[this.characterImages.length - 1] = RpResources.getImage(4098);
   }

   /**
    * Gives each distinct tileId one portrait slot, in order of first appearance, and loads image
    * 18432 + tileId into it; tiles with id -1 get slot -1. A final slot holds the hero: 18440 for
    * character 0, 18432 for character 1. For example ids 5, 7, 5, -1 give slots 0, 1, 0, -1, with
    * the hero in slot 2 of three.
    */
   private void loadPortraits() {
      this.imageCount = 0;

      for(int i = 0; i < this.level.tileCount; ++i) {
         int first;
         // Finds the first tile with the same id; the bound first <= i stops the search at the
         // tile itself.
         for(first = 0; first <= i && this.level.tiles[first].tileId != this.level.tiles[i].tileId; ++first) {
         }

         if (this.level.tiles[i].tileId == -1) {
            this.level.tiles[i].portraitIndex = -1;
         } else if (first == i) {
            this.level.tiles[first].portraitIndex = this.imageCount;
            ++this.imageCount;
         } else {
            this.level.tiles[i].portraitIndex = this.level.tiles[first].portraitIndex;
         }
      }

      ++this.imageCount;
      int heroSlot = this.imageCount - 1;
      this.portraits = new GameImage[this.imageCount];
      int loaded = 0;

      // Slots are numbered by first appearance, so walking the tiles in order meets slot 0, then
      // 1, and so on, loading each image once.
      for(int i = 0; i < this.level.tileCount && loaded < heroSlot; ++i) {
         if (this.level.tiles[i].portraitIndex == loaded) {
            this.portraits[loaded] = RpResources.getImage(this.level.tiles[i].tileId + 18432);
            ++loaded;
         }
      }

      switch(GameEngine.character) {
      case 0:
         this.portraits[heroSlot] = RpResources.getImage(18440);
         break;
      case 1:
         this.portraits[heroSlot] = RpResources.getImage(18432);
         break;
      default:
         break;
      }
   }

   private void releaseDialogImages() {
      for(int i = 0; i < this.dialogImages.length; ++i) {
         if (this.dialogImages[i] != null) {
            this.dialogImages[i] = null;
         }
      }
   }

   private void releaseDialogTexts() {
      if (this.dialog.texts != null) {
         this.dialog.texts = null;
      }
   }

   /**
    * Uses the same slot scheme as loadPortraits over the dialog's lineCount + 1 speakers: each
    * distinct characterId gets one slot, later lines with that id share it, and image 18432 +
    * characterId is loaded once per slot.
    */
   private void loadDialogImages() {
      if (this.hasDialog) {
         this.imageCount = 0;

         for(int i = 0; i < this.dialog.lineCount + 1; ++i) {
            int first;
            for(first = 0; first < i && this.dialog.characterIds[first] != this.dialog.characterIds[i]; ++first) {
            }

            if (first == i) {
               this.dialog.imageSlots[i] = this.imageCount;
               ++this.imageCount;
            } else {
               this.dialog.imageSlots[i] = this.dialog.imageSlots[first];
            }
         }

         this.dialogImages = new GameImage[this.imageCount];
         int loaded = 0;

         for(int i = 0; i < this.dialog.imageSlots.length; ++i) {
            if (this.dialog.imageSlots[i] == loaded) {
               this.dialogImages[loaded] = RpResources.getImage(this.dialog.characterIds[i] + 18432);
               ++loaded;
            }
         }
      }
   }

   private void releaseEnemies() {
      if (this.enemies != null) {
         this.enemies = null;
      }
   }

   /**
    * Each image is loaded once and kept until releaseResultImages.
    */
   private void loadResultImages() {
      if (this.winImage == null) {
         this.winImage = RpResources.getImage(36864);
      }

      if (this.loseImage == null) {
         this.loseImage = RpResources.getImage(36865);
      }
   }

   private void releaseResultImages() {
      if (this.winImage != null) {
         this.winImage = null;
      }

      if (this.loseImage != null) {
         this.loseImage = null;
      }
   }

   private void releasePlayers() {
      if (this.players != null) {
         this.players = null;
      }
   }

   /**
    * Creates the actors for the state. In states 4 and 8 tiles with a state other than -1 share
    * one tile animation, which either state loads when it is missing.
    */
   private void createActors() {
      switch(GameEngine.gameState) {
      case 4:
         switch(GameEngine.character) {
         case 0:
            this.players = new PlayerActor[1];
            this.players[0] = new PlayerActor();
            this.players[0].loadSingleSprite(6144, 6146);
            break;
         case 1:
            this.players = new PlayerActor[1];
            this.players[0] = new PlayerActor();
            this.players[0].loadSingleSprite(20480, 20484);
            break;
         default:
            break;
         }

         if (this.level.primaryLayer == null) {
            this.level.primaryLayer = new SpriteSet();
            this.level.primaryLayer.loadSingleImage(19456);
            this.level.primaryLayer.load(19459);
         }

         for(int i = 0; i < this.level.tileCount; ++i) {
            if (this.level.tiles[i].state != -1) {
               this.level.tiles[i].sprites = this.level.primaryLayer;
            }
         }
         break;
      case 8:
         switch(GameEngine.character) {
         case 0:
            this.players = new PlayerActor[1];
            this.players[0] = new PlayerActor();
            this.players[0].loadSingleSprite(6144, 6146);
            break;
         case 1:
            this.players = new PlayerActor[1];
            this.players[0] = new PlayerActor();
            this.players[0].loadSingleSprite(20480, 20484);
            break;
         default:
            break;
         }

         if (this.level.primaryLayer == null) {
            this.level.primaryLayer = new SpriteSet();
            this.level.primaryLayer.loadSingleImage(19456);
            this.level.primaryLayer.load(19459);
         }

         for(int i = 0; i < this.level.tileCount; ++i) {
            if (this.level.tiles[i].state != -1) {
               this.level.tiles[i].sprites = this.level.primaryLayer;
            }
         }
         break;
      case 9:
         // State 9 gives the player sprite ids 6144 and 6146 whatever the character, and the enemy
         // the selected character's ids, selectedCharacter + 20480 and + 20484.
         this.players = new PlayerActor[1];
         this.players[0] = new PlayerActor();
         this.players[0].loadSingleSprite(6144, 6146);
         this.enemies = new EnemyActor[1];
         this.enemies[0] = new EnemyActor();
         this.enemies[0].enemyType = this.selectedCharacter;
         // Opponents 4 and 6 load through loadSprites, with frameIds[1] set to their data id.
         if (this.selectedCharacter != 4 && this.selectedCharacter != 6) {
            this.enemies[0].loadSingleSprite(this.selectedCharacter + 20480, this.selectedCharacter + 20484);
            break;
         }

         this.frameIds[1] = this.selectedCharacter + 20484;
         this.enemies[0].loadSprites(this.selectedCharacter + 20480, this.frameIds);
         break;
      // State 28 keeps the walk's player and builds only the enemy, from the current tile's
      // tileId.
      case 28:
         switch(GameEngine.character) {
         case 0:
            this.enemies = new EnemyActor[1];
            this.enemies[0] = new EnemyActor();
            if (this.level.tiles[this.level.currentIndex].tileId != 4 && this.level.tiles[this.level.currentIndex].tileId != 6) {
               this.enemies[0].loadSingleSprite(this.level.tiles[this.level.currentIndex].tileId + 20480, this.level.tiles[this.level.currentIndex].tileId + 20484);
               break;
            }

            this.frameIds[1] = this.level.tiles[this.level.currentIndex].tileId + 20484;
            this.enemies[0].loadSprites(this.level.tiles[this.level.currentIndex].tileId + 20480, this.frameIds);
            break;
         case 1:
            // For character 1, kinds 2 and 4 load the enemy from ids 6144 and 6146 instead of from
            // the tile.
            if (this.level.kind != 4 && (this.level.kind != 2 || GameEngine.character != 1)) {
               this.enemies = new EnemyActor[1];
               this.enemies[0] = new EnemyActor();
               if (this.level.tiles[this.level.currentIndex].tileId != 4 && this.level.tiles[this.level.currentIndex].tileId != 6) {
                  this.enemies[0].loadSingleSprite(this.level.tiles[this.level.currentIndex].tileId + 20480, this.level.tiles[this.level.currentIndex].tileId + 20484);
                  break;
               }

               this.frameIds[1] = this.level.tiles[this.level.currentIndex].tileId + 20484;
               this.enemies[0].loadSprites(this.level.tiles[this.level.currentIndex].tileId + 20480, this.frameIds);
               break;
            }

            this.enemies = new EnemyActor[1];
            this.enemies[0] = new EnemyActor();
            this.enemies[0].loadSingleSprite(6144, 6146);
            break;
         default:
            break;
         }
         break;
      default:
         break;
      }
   }

   /**
    * Moves play on after a tile or a fight. A pending win returns to the walk at the saved spot,
    * or ends the run on kind 4, or kind 2 for character 1. In state 8, those final kinds step to
    * the next tile while others enter the walk for the tile's variant; on the walk the next tile
    * is taken, a repeated second line starts a fight, and the end of the tiles leads to state 8 or
    * to results.
    */
   private void advanceTile() {
      if (this.fightWon) {
         if (this.level.kind != 4 && (this.level.kind != 2 || GameEngine.character != 1)) {
            // The fight state is released before gameState changes, since releaseState picks what
            // to drop from the current state.
            this.releaseState();
            GameEngine.currentStage = 1;
            GameEngine.gameState = 4;
            this.loadState();
            this.placeActors();
            this.restoreCheckpoint();
         } else {
            this.releaseState();
            this.loading = true;
            GameEngine.gameState = 13;
            GameEngine.gameWon = true;
            GameEngine.running = false;
         }

         this.fightWon = false;
      }

      if (GameEngine.gameState == 8) {
         if (this.level.kind != 4 && (this.level.kind != 2 || GameEngine.character != 1)) {
            this.releaseState();
            this.saveCheckpoint();
            // The chosen tile's index becomes the walk's variant, after the spot is saved for the
            // return.
            this.level.variant = this.level.currentIndex;
            this.loading = true;
            GameEngine.gameState = 4;
            GameEngine.currentStage = 1;
         } else {
            ++this.level.currentIndex;
            // Two tiles in a row with the same second line mark a fight; the checkpoint is saved
            // first so the fight can return here.
            if (this.level.tiles[this.level.currentIndex].lines[1].equals(this.level.tiles[this.level.currentIndex - 1].lines[1])) {
               this.saveCheckpoint();
               GameEngine.previousState = GameEngine.gameState;
               GameEngine.currentStage = 4;
               GameEngine.gameState = 28;
               this.loadState();
               this.placeActors();
            }
         }
      } else if (GameEngine.gameState == 4) {
         ++this.level.currentIndex;
         if (this.level.currentIndex >= this.level.tileCount) {
            // Leaving the walk adds level.counter to GameEngine.seed and bumps keyStates; the
            // third completion (keyStates 2 to 3) goes to results, earlier ones go back to state
            // 8.
            GameEngine.seed += this.level.counter;
            GameEngine.keyStates[GameEngine.character]++;
            this.releaseState();
            if (GameEngine.keyStates[GameEngine.character] >= 3) {
               this.loading = true;
               GameEngine.gameState = 13;
            } else {
               GameEngine.currentStage = 0;
               this.loading = true;
               GameEngine.gameState = 8;
            }
         } else if (this.level.tiles[this.level.currentIndex].lines[1].equals(this.level.tiles[this.level.currentIndex - 1].lines[1])) {
            this.saveCheckpoint();
            this.releaseTileData();
            GameEngine.previousState = GameEngine.gameState;
            GameEngine.currentStage = 4;
            GameEngine.gameState = 28;
            this.loadState();
            this.placeActors();
            this.fightTipPending = true;
         }
      }
   }

   private void releaseTileData() {
      if (this.level.bitmap != null) {
         this.level.bitmap = null;
      }

      for(int i = 0; i < this.level.layers.length; ++i) {
         if (this.level.layers[i] != null) {
            this.level.layers[i] = null;
         }
      }
   }

   private void winFight() {
      healthBonus += this.players[0].health * 100;
      GameEngine.weights[GameEngine.character] += this.players[0].health * 100;
      if (this.level.kind == 3 || this.level.kind == 2 && GameEngine.character == 1) {
         ++this.level.currentIndex;
      }

      this.fightWon = true;
      GameEngine.previousState = GameEngine.gameState;
      GameEngine.gameState = 7;
      this.level.flipPortrait = true;
      this.level.lineIndex = 2;
      // A tile with id -1 has no portraits; otherwise speakerFirst decides whether the tile's
      // portrait or the hero's (slot imageCount - 1) takes the first side.
      if (this.level.tiles[this.level.currentIndex].tileId == -1) {
         this.level.tiles[this.level.currentIndex].portraits[0] = null;
         this.level.tiles[this.level.currentIndex].portraits[1] = null;
      } else if (this.level.tiles[this.level.currentIndex].speakerFirst) {
         this.level.tiles[this.level.currentIndex].portraits[0] = this.portraits[this.level.tiles[this.level.currentIndex].portraitIndex];
         this.level.tiles[this.level.currentIndex].portraits[1] = this.portraits[this.imageCount - 1];
      } else {
         this.level.tiles[this.level.currentIndex].portraits[0] = this.portraits[this.imageCount - 1];
         this.level.tiles[this.level.currentIndex].portraits[1] = this.portraits[this.level.tiles[this.level.currentIndex].portraitIndex];
      }

      int lines = Layout.barLength / GameEngine.padding - 4;
      this.canvas.renderer.setText(this.level.tiles[this.level.currentIndex].lines[this.level.lineIndex], lines, true);
      GameCanvas.splash.setGlyphs(GameCanvas.titleFrames);
      this.openPanel(13, this.level.tiles[this.level.currentIndex].portraits[this.level.lineIndex % 2], this.level.flipPortrait, 0, -Layout.barLength, GameEngine.screenWidth, Layout.barLength, 20, 15);
   }

   /**
    * Drops what the current state loaded; it reads gameState, so it must run before the state
    * changes.
    */
   private void releaseState() {
      switch(GameEngine.gameState) {
      case 4:
      case 8:
         this.level.release();
         break;
      case 6:
         this.releaseMap();
         break;
      case 22:
         this.releaseCharacterImages();
         break;
      case 27:
         this.releaseDialogImages();
         this.releaseDialogTexts();
         break;
      case 28:
         this.releaseEnemies();
         break;
      default:
         break;
      }
   }

   /**
    * Shows pause-menu page id, where -1 means page 0 with its selection reset. Page 0 lists four
    * entries whose second label is GameEngine.soundMenuId, which selectMenuItem flips between 10
    * and 11; pages 1 and 3 lay out a title string and center it vertically, and page 2 fills the
    * text renderer with string 31.
    */
   private void changeMenu(int id, boolean reset) {
      GameCanvas.splash.setGlyphs(GameCanvas.titleFrames);
      if (id == -1) {
         id = 0;
         reset = true;
      }

      menuId = id;
      menu.setMaxVisible(8);
      menu.setMode(0);
      if (reset) {
         menu.items[id].reset();
      }

      menu.layout(5);
      switch(id) {
      case 0: {
         int[] labels = new int[]{27, GameEngine.soundMenuId, 22, 29};
         int[] actions = new int[4];
         actions[0] = -1;
         actions[2] = 2;
         actions[3] = 3;
         int count = labels.length;
         menu.setEntriesWithIcons(id, labels, actions, -1, -1, count, -1, -1, -1, -1);
         menu.setEntries(id, labels, count);
         break;
      }
      case 1: {
         GameCanvas.textBlock.layoutText(GameCanvas.splash, GameCanvas.strings.getString(51), GameEngine.screenWidth - (ListMenu.markerSize << 1));
         ListMenu.titleHeight = GameCanvas.textBlock.getHeight();
         // (screenHeight - lineHeight - titleHeight) / 2, since >> binds after the subtraction.
         ListMenu.titleY = GameEngine.screenHeight - GameEngine.lineHeight - ListMenu.titleHeight >> 1;
         menu.setEntriesWithIcons(id, null, null, -1, -1, 0, -1, 0, 2, 3);
         break;
      }
      case 2: {
         int lines = (GameEngine.screenHeight - GameEngine.headerHeight * 4) / GameEngine.lineHeight + 1;
         String text = GameCanvas.strings.getString(31);
         this.canvas.renderer.setText(text, lines, false);
         menu.setEntriesWithIcons(id, null, null, 22, -1, 0, -1, 0, -1, 1);
         break;
      }
      case 3: {
         GameCanvas.textBlock.layoutText(GameCanvas.splash, GameCanvas.strings.getString(52), GameEngine.screenWidth - (ListMenu.markerSize << 1));
         ListMenu.titleHeight = GameCanvas.textBlock.getHeight();
         ListMenu.titleY = GameEngine.screenHeight - GameEngine.padding - ListMenu.titleHeight >> 1;
         menu.setEntriesWithIcons(id, null, null, -1, -1, 0, -1, 0, 2, 3);
         break;
      }
      default:
         break;
      }
   }

   /**
    * Draws a bordered box as three filled rectangles, the second inset 2 px and the third 3 px,
    * with the clip reset to the full screen before each fill.
    */
   private static void drawFrame(GraphicsContext g, int x, int y, int width, int height) {
      Bounds frame = new Bounds();
      g.setClip(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
      frame.setBounds(x, y, width, height);
      Bounds.fill(g, frame, 3671415);
      g.setClip(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
      frame.setBounds(x + 2, y + 2, width - 6, height - 6);
      Bounds.fill(g, frame, 11638737);
      g.setClip(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
      frame.setBounds(x + 3, y + 3, width - 9, height - 9);
      Bounds.fill(g, frame, 3671415);
   }

   /**
    * Copies fields so later edits to target leave source as it was.
    */
   private static void copyBounds(Bounds target, Bounds source) {
      target.x = source.x;
      target.y = source.y;
      target.width = source.width;
      target.height = source.height;
   }

   private void drawLoading(GraphicsContext g) {
      g.setColor(0);
      g.fillRect(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
      // Progress runs 0 to 25 frames, 4 percent each; loadState is called from restart at
      // frame 10.
      this.loadPercent = GameEngine.frameCounter * 100 / 25;
      if (this.loadPercent >= 100) {
         this.loadPercent = 100;
      }

      // On a 240 px screen the bar is 240 / 100 * 100 + 4 = 204 px, and the fill grows 204 / 100 =
      // 2 px per percent, 200 px when full, inside the 2 px inset.
      int barWidth = GameEngine.screenWidth / 100 * 100 + 4;
      int barY = GameEngine.screenHeight - 30 - 10;
      int barX = GameEngine.screenWidth - barWidth >> 1;
      g.setColor(4276545);
      GameCanvas.fillRoundRect(g, barX, barY, barWidth, 15, 15, 15);
      g.setColor(16777215);
      GameCanvas.fillRoundRect(g, barX + 1, barY + 1, barWidth - 2, 13, 13, 13);
      g.setColor(3671415);
      GameCanvas.fillRoundRect(g, barX + 2, barY + 2, barWidth / 100 * this.loadPercent, 11, 11, 11);
      // On the frame the bar is full, loading ends and enterState sets up the new state, then the
      // shared frame counter is reset for the next load.
      if (this.loadPercent < 100) {
         ++GameEngine.frameCounter;
      } else {
         this.loading = false;
         this.enterState();
         this.loadPercent = 0;
         GameEngine.frameCounter = 0;
      }
   }

   private void drawSubmitPrompt(GraphicsContext g) {
      GameCanvas.splash.setGlyphs(GameCanvas.titleFrames);
      GameCanvas.splash.drawString(g, "Submit Online?", GameEngine.screenWidth >> 1, (GameEngine.screenHeight >> 1) - 10, 17);
      g.setClip(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
      this.engine.drawSoftKeys(2, 3, g, false);
   }

   /**
    * GameEngine.levelLost means a loss, GameEngine.gameWon a full win, neither a finished location.
    */
   private void drawResults(GraphicsContext g) {
      drawBackground(g);
      GameCanvas.splash.setGlyphs(GameCanvas.titleFrames);
      if (GameEngine.levelLost) {
         GameCanvas2.drawImageAligned(g, this.loseImage, GameEngine.screenWidth >> 1, GameEngine.headerHeight + 4, 17);
         GameCanvas.splash.drawString(g, "' You need to try harder '", GameEngine.screenWidth >> 1, 8, 17);
         GameCanvas.splash.drawString(g, "Time Bonus : " + timeBonus, GameEngine.screenWidth >> 1, (GameEngine.screenHeight >> 1) + 45, 17);
         GameCanvas.splash.drawString(g, "Health Bonus : " + healthBonus, GameEngine.screenWidth >> 1, (GameEngine.screenHeight >> 1) + 61, 17);
         GameCanvas.splash.drawString(g, "Level Score : " + GameEngine.weights[GameEngine.character], GameEngine.screenWidth >> 1, (GameEngine.screenHeight >> 1) + 77, 17);
         GameCanvas.splash.drawString(g, "Grand Total : " + GameEngine.delays[GameEngine.character], GameEngine.screenWidth >> 1, (GameEngine.screenHeight >> 1) + 93, 17);
      } else if (GameEngine.gameWon) {
         GameCanvas2.drawImageAligned(g, this.winImage, GameEngine.screenWidth >> 1, GameEngine.headerHeight + 4, 17);
         GameCanvas.splash.drawString(g, "' You are my Hero! '", GameEngine.screenWidth >> 1, 8, 17);
         GameCanvas.splash.drawString(g, "Time Bonus : " + timeBonus, GameEngine.screenWidth >> 1, (GameEngine.screenHeight >> 1) + 45, 17);
         GameCanvas.splash.drawString(g, "Health Bonus : " + healthBonus, GameEngine.screenWidth >> 1, (GameEngine.screenHeight >> 1) + 61, 17);
         GameCanvas.splash.drawString(g, "Level Score : " + GameEngine.weights[GameEngine.character], GameEngine.screenWidth >> 1, (GameEngine.screenHeight >> 1) + 77, 17);
         GameCanvas.splash.drawString(g, "Grand Total : " + GameEngine.delays[GameEngine.character], GameEngine.screenWidth >> 1, (GameEngine.screenHeight >> 1) + 93, 17);
      } else {
         GameCanvas.splash.drawString(g, "Location Completed", GameEngine.screenWidth >> 1, (GameEngine.screenHeight >> 1) - 75, 17);
         GameCanvas.splash.drawString(g, "Time Bonus : " + timeBonus, GameEngine.screenWidth >> 1, (GameEngine.screenHeight >> 1) - 45, 17);
         GameCanvas.splash.drawString(g, "Health Bonus : " + healthBonus, GameEngine.screenWidth >> 1, (GameEngine.screenHeight >> 1) - 15, 17);
         GameCanvas.splash.drawString(g, "Level Score : " + GameEngine.weights[GameEngine.character], GameEngine.screenWidth >> 1, (GameEngine.screenHeight >> 1) + 15, 17);
         GameCanvas.splash.drawString(g, "Grand Total : " + GameEngine.delays[GameEngine.character], GameEngine.screenWidth >> 1, (GameEngine.screenHeight >> 1) + 45, 17);
      }

      g.setClip(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
      // A completed location shows one soft key; a win or loss shows two.
      if (!GameEngine.levelLost && !GameEngine.gameWon) {
         this.engine.drawSoftKeys(46, -1, g, false);
      } else {
         this.engine.drawSoftKeys(42, 7, g, false);
      }

      g.setClip(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
   }

   /**
    * Per-frame dispatch: play states update before drawing, menus and fixed screens only draw, and
    * states 12 and 13 show the results. State 21 draws before it updates.
    */
   private void drawState(GraphicsContext g) {
      switch(GameEngine.gameState) {
      case 1:
         this.drawScreen(g);
         break;
      case 2:
         // Pause pages 1 and 3 show the game screen behind the menu.
         if (menuId == 1 || menuId == 3) {
            this.drawScreen(g);
         }

         menu.paint(g, menuId);
         break;
      case 4:
      case 8:
      case 9:
      case 28:
         this.updateLogic();
         this.drawScreen(g);
         drawTouchIcons(g);
         break;
      case 5:
      case 7:
      case 29:
         this.updateLogic();
         this.drawScreen(g);
         break;
      case 6:
      case 10:
      case 22:
      case 23:
      case 24:
      case 25:
      case 26:
      case 27:
         this.drawScreen(g);
         break;
      case 11:
         this.updateLogic();
         this.drawScreen(g);
         break;
      case 12:
      case 13:
         this.drawResults(g);
         break;
      case 15:
         drawBackground(g);
         GameEngine.highScores.update();
         GameEngine.highScores.render(g);
         break;
      case 17:
         drawBackground(g);
         GameEngine.highScores.drawHighScores(g, GameEngine.gameState);
         break;
      case 19:
         drawBackground(g);
         this.drawSubmitPrompt(g);
         break;
      case 20:
         drawBackground(g);
         this.connection.drawConnecting(g);
         break;
      case 21:
         this.drawScreen(g);
         this.updateLogic();
         break;
      default:
         break;
      }
   }

   /**
    * Goes to the page menu.getExtra names, if the shown page has one, without resetting that
    * page's selection.
    */
   private void goBack() {
      if (menu.hasExtra(menuId)) {
         this.changeMenu(menu.getExtra(menuId), false);
      }
   }

   /**
    * Draws the current state without advancing it; the win (23, 24) and lose (25, 26) screens are
    * drawn here as text with one soft key.
    */
   private void drawScreen(GraphicsContext g) {
      switch(GameEngine.gameState) {
      case 4:
      case 5:
      case 7:
      case 8:
      case 9:
      case 28:
      case 29:
         drawBackground(g);
         this.drawGame(g);
         break;
      case 6:
         drawBackground(g);
         this.drawMap(g);
         break;
      case 10:
         drawBackground(g);
         this.drawStory(g);
         break;
      case 11:
         drawBackground(g);
         this.drawIntro(g);
         break;
      case 22:
         drawBackground(g);
         this.drawCharacterSelect(g);
         break;
      case 23:
      case 24:
         drawBackground(g);
         GameCanvas.splash.setGlyphs(GameCanvas.titleFrames);
         GameCanvas.splash.drawString(g, "You Won", GameEngine.screenWidth >> 1, GameEngine.screenHeight >> 1, 17);
         this.engine.drawSoftKeys(7, -1, g, false);
         break;
      case 25:
      case 26:
         drawBackground(g);
         GameCanvas.splash.setGlyphs(GameCanvas.titleFrames);
         GameCanvas.splash.drawString(g, "You Lose", GameEngine.screenWidth >> 1, GameEngine.screenHeight >> 1, 17);
         this.engine.drawSoftKeys(7, -1, g, false);
         break;
      case 27:
         drawBackground(g);
         this.drawDialog(g);
         break;
      default:
         break;
      }

      if (this.busy) {
         this.canvas.drawLoadingBar(g);
      }
   }

   /**
    * Clears to black and draws two one-pixel rows of ListMenu.borderImage, one under the header
    * and one above the footer, by clipping the image to a single row.
    */
   private static void drawBackground(GraphicsContext g) {
      g.setColor(0);
      g.fillRect(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
      g.setClip(0, GameEngine.headerHeight + 1, GameEngine.screenWidth, 1);
      GameCanvas2.drawImageAligned(g, ListMenu.borderImage, 0, GameEngine.headerHeight, 20);
      g.setClip(0, GameEngine.screenHeight - GameEngine.headerHeight, GameEngine.screenWidth, 1);
      GameCanvas2.drawImageAligned(g, ListMenu.borderImage, 0, GameEngine.screenHeight - GameEngine.headerHeight - 1, 20);
      g.setClip(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
   }

   /**
    * Draws the map, then the marker by clipping to its point and shifting the same image. For
    * marker 0 of character 0 the clip is (52, 117, 12, 13) and the image is drawn at y 117 - 267 =
    * -150, so image row 267 shows at y 117.
    */
   private void drawMap(GraphicsContext g) {
      g.setColor(0);
      g.fillRect(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
      g.setClip(0, this.mapTop, this.mapWidth, this.mapHeight);
      GameCanvas2.drawImageAligned(g, this.mapImage, 0, this.mapTop, 20);
      if (GameEngine.character == 0) {
         g.setClip(this.markerX0[this.mapMarker], this.mapTop + this.markerY0[this.mapMarker], this.markerWidth, this.markerHeight);
         GameCanvas2.drawImageAligned(g, this.mapImage, this.markerX0[this.mapMarker] - this.markerSrcX, this.mapTop + this.markerY0[this.mapMarker] - this.markerSrcY, 20);
      } else {
         g.setClip(this.markerX1[this.mapMarker], this.mapTop + this.markerY1[this.mapMarker], this.markerWidth, this.markerHeight);
         GameCanvas2.drawImageAligned(g, this.mapImage, this.markerX1[this.mapMarker] - this.markerSrcX, this.mapTop + this.markerY1[this.mapMarker] - this.markerSrcY, 20);
      }

      g.setClip(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
      this.engine.drawSoftKeys(46, -1, g, false);
   }

   /**
    * Draws image 8 on the left and the selected character on the right. While GameEngine.running
    * is set, any selection but 0 is covered with 2 by 2 black dots every 5 px and the last image
    * beside it, and handleKey refuses to start such a fight.
    */
   private void drawCharacterSelect(GraphicsContext g) {
      drawBackground(g);
      GameCanvas2.drawImageAligned(g, this.characterImages[8], 40, GameEngine.screenHeight - this.characterImages[8].getWidth() >> 1, 20);
      if (GameEngine.running && this.selectedCharacter != 0) {
         GameCanvas2.drawImageAligned(g, this.characterImages[this.selectedCharacter], GameEngine.screenWidth - 40, GameEngine.screenHeight >> 1, 10);
         // cover the locked character with a dot grid
         int row = 0;

         for(int y = 0; y < this.characterImages[this.selectedCharacter].getHeight(); y += 5) {
            int col = 0;

            for(int x = 0; x < this.characterImages[this.selectedCharacter].getWidth(); x += 5) {
               g.setColor(0);
               g.fillRect(GameEngine.screenWidth - 38 + col - this.characterImages[this.selectedCharacter].getWidth(), (GameEngine.screenHeight >> 1) + row - (this.characterImages[this.selectedCharacter].getHeight() >> 1) + 2, 2, 2);
               col += 5;
            }

            row += 5;
         }

         GameCanvas2.drawImageAligned(g, this.characterImages[this.characterImages.length - 1], GameEngine.screenWidth - 40 - this.characterImages[this.characterImages.length - 1].getWidth(), GameEngine.screenHeight >> 1, 10);
      } else {
         GameCanvas2.drawImageAligned(g, this.characterImages[this.selectedCharacter], GameEngine.screenWidth - 40, GameEngine.screenHeight >> 1, 10);
      }

      GameCanvas.splash.setGlyphs(GameCanvas.menuFrames);
      GameCanvas.splash.drawString(g, GameCanvas.strings.getString(15), GameEngine.screenWidth >> 1, 8, 17);
      GameCanvas.splash.setGlyphs(GameCanvas.titleFrames);
      GameCanvas.splash.drawString(g, GameCanvas.strings.getString(84), GameEngine.screenWidth >> 1, (GameEngine.screenHeight >> 1) - GameEngine.lineHeight, 17);
      GameCanvas.splash.drawString(g, "^", GameEngine.screenWidth - 40 - this.characterImages[this.characterImages.length - 1].getWidth(), (GameEngine.screenHeight >> 1) - GameEngine.lineHeight * 2, 72);
      GameCanvas.splash.drawString(g, "~", GameEngine.screenWidth - 40 - this.characterImages[this.characterImages.length - 1].getWidth(), (GameEngine.screenHeight >> 1) + GameEngine.lineHeight * 2 + 10, 72);
      this.engine.drawSoftKeys(0, 1, g, false);
   }

   /**
    * Once drawPanel reports mode 10 the panel has slid off, so loading starts for
    * GameEngine.nextState.
    */
   private void drawIntro(GraphicsContext g) {
      drawBackground(g);
      this.drawPanel(g);
      this.engine.drawSoftKeys(2, 3, g, false);
      if (GameEngine.panelMode == 10) {
         this.loading = true;
         GameEngine.gameState = GameEngine.nextState;
      }
   }

   /**
    * The text starts at storyTop plus the story image's width plus 10.
    */
   private void drawStory(GraphicsContext g) {
      drawBackground(g);
      GameCanvas2.drawImageAligned(g, this.storyImage, GameEngine.screenWidth >> 1, this.storyTop, 17);
      this.canvas.renderer.drawWithArrows(g, 20, this.storyTop + this.storyImage.getWidth() + 10, true);
   }

   /**
    * Draws play states: base layer, tile highlight, actors in overlap order, hit effect, overlay
    * layer, then the state's panel and soft keys. Stage 3 draws a plain fill instead of the level;
    * stages 2, 3 and 4 draw the fight view with HUD, stages 0 and 1 the player alone.
    */
   private void drawGame(GraphicsContext g) {
      switch(GameEngine.gameState) {
      case 4:
      case 5:
      case 7:
      case 8:
      case 9:
      case 28:
      case 29:
         if (GameEngine.currentStage == 3) {
            g.setColor(16777215);
            g.fillRect(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
         } else {
            this.level.draw(g, false);
         }

         // The current tile blinks on the walk and map, except while its text panel is open.
         if (GameEngine.gameState != 7 && (GameEngine.currentStage == 0 || GameEngine.currentStage == 1)) {
            this.drawHighlight(g, this.level.tiles[this.level.currentIndex].bounds);
         }

         if (GameEngine.currentStage != 0 && GameEngine.currentStage != 1) {
            if (GameEngine.currentStage == 2 || GameEngine.currentStage == 4 || GameEngine.currentStage == 3) {
               this.drawHud(g);
               Bounds frame = new Bounds();
               copyBounds(frame, this.level.bounds);
               frame.x += 2;
               frame.y += 2;
               frame.width -= 4;
               frame.height -= 4;
               // The arena frame blinks while either fighter is in hit reaction 3 or 4.
               if (this.players[0].state != 3 && this.players[0].state != 4) {
                  if (this.enemies[0].state == 3 || this.enemies[0].state == 4) {
                     this.drawHighlight(g, frame);
                  }
               } else {
                  this.drawHighlight(g, frame);
               }

               // Draw order decides who is on top: a player in 9 to 11 is drawn over the enemies,
               // a player in 12 under them, and otherwise an enemy in 9 to 11 over the player.
               if (this.players[0].state == 11 || this.players[0].state == 10 || this.players[0].state == 9) {
                  for(int i = 0; i < Layout.enemyCount; ++i) {
                     this.enemies[i].draw(g, this.level.scrollX, this.level.scrollY);
                  }

                  this.players[0].draw(g, this.level.scrollX, this.level.scrollY);
               } else if (this.players[0].state == 12) {
                  this.players[0].draw(g, this.level.scrollX, this.level.scrollY);

                  for(int i = 0; i < Layout.enemyCount; ++i) {
                     this.enemies[i].draw(g, this.level.scrollX, this.level.scrollY);
                  }
               } else {
                  for(int i = 0; i < Layout.enemyCount; ++i) {
                     if (this.enemies[i].state != 11 && this.enemies[i].state != 10 && this.enemies[i].state != 9) {
                        this.enemies[i].draw(g, this.level.scrollX, this.level.scrollY);
                        this.players[0].draw(g, this.level.scrollX, this.level.scrollY);
                     } else {
                        this.players[0].draw(g, this.level.scrollX, this.level.scrollY);
                        this.enemies[i].draw(g, this.level.scrollX, this.level.scrollY);
                     }
                  }
               }

               // The hit effect is drawn for this frame and cleared; a new hit must set it again.
               if (this.hitShown) {
                  this.level.extraLayer.drawFrame(g, GameEngine.painter, false, 0, this.hitFrame, this.hitX - this.level.scrollX, this.hitY - this.level.scrollY, 1);
                  this.hitShown = false;
               }
            }
         } else {
            this.players[0].draw(g, this.level.scrollX, this.level.scrollY);
         }

         // State 9 skips the overlay layer.
         if (GameEngine.gameState != 9) {
            this.level.draw(g, true);
         }

         if (GameEngine.gameState == 9) {
            this.engine.drawSoftKeys(83, -1, g, true);
         }

         switch(GameEngine.gameState) {
         case 4:
            g.setClip(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
            this.engine.drawSoftKeys(83, -1, g, true);
            break;
         case 5:
         case 29:
            g.setClip(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
            this.drawPanel(g);
            this.engine.drawSoftKeys(89, -1, g, true);
            break;
         case 7:
            g.setClip(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
            this.drawPanel(g);
            this.engine.drawSoftKeys(46, -1, g, true);
            break;
         case 8:
            g.setClip(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
            this.engine.drawSoftKeys(83, -1, g, true);
            break;
         case 28:
            this.engine.drawSoftKeys(83, -1, g, true);
            break;
         default:
            break;
         }
         break;
      default:
         break;
      }
   }

   /**
    * Slides the panel one step by mode, then draws it. Modes 6 and 7 move x toward 0 from the
    * right and left, 8 and 9 slide it out to the left and right and then set mode 10, 12 raises y
    * to panelHeight and 13 lowers it to 0; other modes leave it still. With panelSpeed 20, a panel
    * at x -240 in mode 7 reaches 0 after 12 frames.
    */
   private void drawPanel(GraphicsContext g) {
      switch(GameEngine.panelMode) {
      case 6:
         if (this.panelX > 0) {
            this.panelX -= this.panelSpeed;
         }
         break;
      case 7:
         if (this.panelX < 0) {
            this.panelX += this.panelSpeed;
            break;
         }

         this.panelX = 0;
         break;
      case 8:
         if (this.panelX > -this.panelWidth) {
            this.panelX -= this.panelSpeed;
            break;
         }

         GameEngine.panelMode = 10;
         break;
      case 9:
         if (this.panelX < this.panelWidth) {
            this.panelX += this.panelSpeed;
            break;
         }

         GameEngine.panelMode = 10;
         break;
      case 12:
         if (this.panelY > this.panelHeight) {
            this.panelY -= this.panelSpeed;
         }
         break;
      case 13:
         if (this.panelY < 0) {
            this.panelY += this.panelSpeed;
         }
         break;
      default:
         break;
      }

      drawFrame(g, this.panelX, this.panelY, this.panelWidth, this.panelHeight);
      if (this.panelImage != null) {
         // The speaker's portrait goes under the panel, on the side that panelFlip selects.
         if (panelFlip) {
            GameCanvas2.drawImageAligned(g, this.panelImage, GameEngine.screenWidth - 4, this.panelY + this.panelHeight + 4, 24);
         } else {
            GameCanvas2.drawImageAligned(g, this.panelImage, 4, this.panelY + this.panelHeight + 4, 20);
         }

         // With a portrait, the text sits twice textOffsetY down.
         this.canvas.renderer.drawWithArrows(g, this.panelX + this.textOffsetX, this.panelY + this.textOffsetY * 2, true);
         g.setClip(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
      } else {
         this.canvas.renderer.drawWithArrows(g, this.panelX + this.textOffsetX, this.panelY + this.textOffsetY, true);
      }

      g.setClip(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
   }

   /**
    * Draws both HUD panels from the lazily loaded image, the two faces, and four bars scaled from
    * values out of 100: health 50 on a 60 px bar fills 30 px. bar.x holds the width until
    * setBounds overwrites it.
    */
   private void drawHud(GraphicsContext g) {
      if (this.hudImage == null) {
         this.hudImage = RpResources.getImage(32768);
      }

      g.setClip(0, 0, 94, 54);
      GameCanvas2.drawImageAligned(g, this.hudImage, 0, 0, 20);
      g.setClip(23, 6, 18, 20);
      if (GameEngine.character == 0) {
         // The hero face uses portrait index 8 for character 0 and 0 for character 1, matching
         // images 18440 and 18432 in loadPortraits.
         GameCanvas2.drawImageAligned(g, this.hudImage, 23 - Layout.portraitSrcX[8], 6 - Layout.portraitSrcY[8], 20);
      } else {
         GameCanvas2.drawImageAligned(g, this.hudImage, 23 - Layout.portraitSrcX[0], 6 - Layout.portraitSrcY[0], 20);
      }

      Layout.hudX = GameEngine.screenWidth - 94;
      g.setClip(Layout.hudX, 0, 94, 54);
      // The right panel comes from the image's second 54 px row, drawn at y -54.
      GameCanvas2.drawImageAligned(g, this.hudImage, Layout.hudX - 0, -54, 20);
      g.setClip(GameEngine.screenWidth - 40, 6, 18, 20);
      if (GameEngine.gameState == 9) {
         GameCanvas2.drawImageAligned(g, this.hudImage, GameEngine.screenWidth - 40 - Layout.portraitSrcX[this.selectedCharacter], 6 - Layout.portraitSrcY[this.selectedCharacter], 20);
      } else {
         GameCanvas2.drawImageAligned(g, this.hudImage, GameEngine.screenWidth - 40 - Layout.portraitSrcX[this.level.tiles[this.level.currentIndex].tileId], 6 - Layout.portraitSrcY[this.level.tiles[this.level.currentIndex].tileId], 20);
      }

      g.setClip(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
      Bounds bar = new Bounds();
      bar.x = this.players[0].health * Layout.healthBarWidth / 100;
      bar.setBounds(Layout.healthBarX, Layout.healthBarY + 2, bar.x, Layout.healthBarHeight - 4);
      Bounds.fill(g, bar, 16760509);
      bar.x = this.players[0].power * Layout.powerBarWidth / 100;
      bar.setBounds(Layout.powerBarX, Layout.powerBarY + 2, bar.x, Layout.powerBarHeight - 4);
      Bounds.fill(g, bar, 16760509);
      bar.x = this.enemies[0].health * Layout.enemyHealthBarWidth / 100;
      bar.setBounds(GameEngine.screenWidth - 92, Layout.enemyHealthBarY + 2, bar.x, Layout.enemyHealthBarHeight - 4);
      Bounds.fill(g, bar, 3394610);
      bar.x = this.enemies[0].power * Layout.enemyPowerBarWidth / 100;
      bar.setBounds(GameEngine.screenWidth - 79, Layout.enemyPowerBarY + 2, bar.x, Layout.enemyPowerBarHeight - 4);
      Bounds.fill(g, bar, 3394610);
   }

   /**
    * Draws the entry title, the sliding panel and the speaker's name box with its portrait above:
    * on the left while dialog.showing is set, on the right otherwise. handleKey flips showing on
    * each line, so speakers alternate sides.
    */
   private void drawDialog(GraphicsContext g) {
      GameCanvas.splash.drawString(g, this.dialog.title, GameEngine.screenWidth >> 1, 20, 65);
      this.drawPanel(g);
      GameCanvas.splash.setGlyphs(GameCanvas.titleFrames);
      if (this.dialog.showing) {
         this.nameBoxX = 0;
         drawFrame(g, this.nameBoxX, this.panelY - this.nameBoxOffset, this.nameBoxWidth, this.nameBoxHeight);
         GameCanvas.splash.drawString(g, this.dialog.speakers[this.dialogLine], this.nameBoxX + 50, this.panelY - this.nameBoxOffset + 20, 65);
         GameCanvas2.drawImageAligned(g, this.dialogImages[this.dialog.imageSlots[this.dialogLine]], this.nameBoxX, this.panelY - this.nameBoxOffset - this.dialogImages[this.dialog.imageSlots[this.dialogLine]].getHeight(), 20);
         this.engine.drawSoftKeys(46, -1, g, true);
      } else {
         this.nameBoxX = GameEngine.screenWidth - this.nameBoxWidth;
         drawFrame(g, this.nameBoxX, this.panelY - this.nameBoxOffset, this.nameBoxWidth, this.nameBoxHeight);
         GameCanvas.splash.drawString(g, this.dialog.speakers[this.dialogLine], this.nameBoxX + 50, this.panelY - this.nameBoxOffset + 20, 65);
         GameCanvas2.drawImageAligned(g, this.dialogImages[this.dialog.imageSlots[this.dialogLine]], GameEngine.screenWidth - this.dialogImages[this.dialog.imageSlots[this.dialogLine]].getWidth(), this.panelY - this.nameBoxOffset - this.dialogImages[this.dialog.imageSlots[this.dialogLine]].getHeight(), 20);
         this.engine.drawSoftKeys(46, -1, g, true);
      }
   }

   /**
    * Draws the touch icons except while a panel is up (states 5, 7, 29); slot 4 shows sprite 10 on
    * the walk and map and sprite 2 elsewhere. The indicator is drawn over its slot once
    * GameCanvas.selectionMade is set, but not for slot 4.
    */
   private static void drawTouchIcons(GraphicsContext g) {
      if (GameEngine.gameState != 7 && GameEngine.gameState != 29 && GameEngine.gameState != 5) {
         layoutIcons();
         if (GameEngine.gameState != 8 && GameEngine.gameState != 4) {
            sprites[8].draw(g, iconX[2], iconY[2], 0);
            sprites[16].draw(g, iconX[3], iconY[3], 0);
            sprites[2].draw(g, iconX[4], iconY[4], 0);
         } else {
            sprites[8].draw(g, iconX[2], iconY[2], 0);
            sprites[16].draw(g, iconX[3], iconY[3], 0);
            sprites[10].draw(g, iconX[4], iconY[4], 0);
         }

         if (GameCanvas.selectionMade && indicatorSlot != 4) {
            sprites[indicatorSprite].draw(g, iconX[indicatorSlot], iconY[indicatorSlot], 0);
         }
      }
   }

   /**
    * Acts on a key for the current state. Key 27 confirms, 29 backs out, 21 acts on the current
    * tile, 15 opens the pause menu, and 1/18 and 6/24 scroll text or move the selection; in play
    * states the player gets every key first. Many branches set loading so the next state is
    * prepared behind the loading bar.
    */
   private void handleKey(int key) {
      // On character select key 15 acts as back.
      if (key == 15 && GameEngine.gameState == 22) {
         key = 29;
      }

      if (GameEngine.gameState == 15) {
         switch(key) {
         case 29:
            SceneScreen.currentScene = 0;
            GameEngine.menuStart = 0;
            this.switchTo(1, true);
            break;
         default:
            // map the number keys to their characters for name entry
            if (key == 16) {
               key = 48;
            }

            if (key == 17) {
               key = 49;
            }

            if (key == 18) {
               key = 50;
            }

            if (key == 19) {
               key = 51;
            }

            if (key == 20) {
               key = 52;
            }

            if (key == 21) {
               key = 53;
            }

            if (key == 22) {
               key = 54;
            }

            if (key == 23) {
               key = 55;
            }

            if (key == 24) {
               key = 56;
            }

            if (key == 25) {
               key = 57;
            }

            // Key 3 becomes 35 and sets suppressKey on the high-score entry.
            if (key == 3) {
               key = 35;
               GameEngine.highScores.suppressKey = true;
            }

            GameEngine.highScores.onKey(key);
            break;
         }
      } else {
         switch(GameEngine.gameState) {
         case 4:
         case 8:
         case 9:
         case 28:
            // The player gets the key before the shared handling below, so movement keys reach it
            // too.
            this.players[0].onKey(key);
            break;
         default:
            break;
         }

         switch(key) {
         case 1:
         case 18:
            switch(GameEngine.gameState) {
            case 5:
            case 7:
            case 10:
            case 27:
            case 29:
               this.canvas.renderer.scroll(true);
               break;
            case 22:
               if (this.selectedCharacter > 0) {
                  --this.selectedCharacter;
                  break;
               }

               // Selection wraps: up from 0 goes to 2, down from 2 goes to 0.
               this.selectedCharacter = 2;
               break;
            default:
               break;
            }
            break;
         case 6:
         case 24:
            switch(GameEngine.gameState) {
            case 5:
            case 7:
            case 10:
            case 27:
            case 29:
               this.canvas.renderer.scroll(false);
               break;
            case 22:
               if (this.selectedCharacter < 2) {
                  ++this.selectedCharacter;
                  break;
               }

               this.selectedCharacter = 0;
               break;
            default:
               break;
            }
            break;
         case 15:
            switch(GameEngine.gameState) {
            case 4:
            case 8:
            case 9:
            case 28:
               GameEngine.previousState = GameEngine.gameState;
               this.changeMenu(0, true);
               GameEngine.gameState = 2;
               break;
            default:
               break;
            }
            break;
         case 21:
            switch(GameEngine.gameState) {
            case 4:
               if (GameEngine.overlaps(this.players[0].bounds, this.level.tiles[this.level.currentIndex].bounds)) {
                  if (this.level.tiles[this.level.currentIndex].lineCount > 2) {
                     GameEngine.previousState = GameEngine.gameState;
                     GameEngine.gameState = 7;
                     this.loadState();
                     this.level.flipPortrait = true;
                     this.level.lineIndex = 2;
                     if (this.level.tiles[this.level.currentIndex].tileId == -1) {
                        this.level.tiles[this.level.currentIndex].portraits[0] = null;
                        this.level.tiles[this.level.currentIndex].portraits[1] = null;
                     } else if (this.level.tiles[this.level.currentIndex].speakerFirst) {
                        this.level.tiles[this.level.currentIndex].portraits[0] = this.portraits[this.level.tiles[this.level.currentIndex].portraitIndex];
                        this.level.tiles[this.level.currentIndex].portraits[1] = this.portraits[this.imageCount - 1];
                     } else {
                        this.level.tiles[this.level.currentIndex].portraits[0] = this.portraits[this.imageCount - 1];
                        this.level.tiles[this.level.currentIndex].portraits[1] = this.portraits[this.level.tiles[this.level.currentIndex].portraitIndex];
                     }

                     int lines = Layout.barLength / GameEngine.padding - 4;
                     this.canvas.renderer.setText(this.level.tiles[this.level.currentIndex].lines[this.level.lineIndex], lines, true);
                     GameCanvas.splash.setGlyphs(GameCanvas.titleFrames);
                     this.openPanel(13, this.level.tiles[this.level.currentIndex].portraits[this.level.lineIndex % 2], this.level.flipPortrait, 0, -Layout.barLength, GameEngine.screenWidth, Layout.barLength, 20, 15);
                  } else {
                     this.advanceTile();
                  }
               }
               break;
            case 6:
               this.releaseState();
               this.level.kind = GameEngine.keyBuffer[GameEngine.character];
               this.loading = true;
               GameEngine.gameState = 27;
               break;
            case 8:
               if (GameEngine.overlaps(this.players[0].bounds, this.level.tiles[this.level.currentIndex].bounds)) {
                  this.level.lineIndex = 2;
                  // The map, like the walk, needs more than two lines for text.
                  if (this.level.tiles[this.level.currentIndex].lineCount > 2) {
                     GameEngine.previousState = GameEngine.gameState;
                     GameEngine.gameState = 7;
                     this.loadState();
                     // In state 8 the first portrait side follows speakerFirst; on the walk it
                     // starts flipped.
                     this.level.flipPortrait = this.level.tiles[this.level.currentIndex].speakerFirst;
                     if (this.level.tiles[this.level.currentIndex].tileId == -1) {
                        this.level.tiles[this.level.currentIndex].portraits[0] = null;
                        this.level.tiles[this.level.currentIndex].portraits[1] = null;
                     } else if (this.level.tiles[this.level.currentIndex].speakerFirst) {
                        this.level.tiles[this.level.currentIndex].portraits[0] = this.portraits[this.level.tiles[this.level.currentIndex].portraitIndex];
                        this.level.tiles[this.level.currentIndex].portraits[1] = this.portraits[this.imageCount - 1];
                     } else {
                        this.level.tiles[this.level.currentIndex].portraits[0] = this.portraits[this.imageCount - 1];
                        this.level.tiles[this.level.currentIndex].portraits[1] = this.portraits[this.level.tiles[this.level.currentIndex].portraitIndex];
                     }

                     int lines = Layout.barLength / GameEngine.padding - 4;
                     this.canvas.renderer.setText(this.level.tiles[this.level.currentIndex].lines[this.level.lineIndex], lines, true);
                     GameCanvas.splash.setGlyphs(GameCanvas.titleFrames);
                     this.openPanel(13, this.level.tiles[this.level.currentIndex].portraits[this.level.lineIndex % 2], this.level.flipPortrait, 0, -Layout.barLength, GameEngine.screenWidth, Layout.barLength, 20, 15);
                  } else {
                     this.advanceTile();
                  }
               }
               break;
            default:
               break;
            }
            break;
         case 27:
            switch(GameEngine.gameState) {
            case 4:
            case 8:
            case 9:
            case 28:
               GameEngine.previousState = GameEngine.gameState;
               this.changeMenu(0, true);
               GameEngine.gameState = 2;
               break;
            case 5:
               GameEngine.gameState = GameEngine.previousState;
               break;
            case 6:
               this.releaseState();
               this.level.kind = GameEngine.keyBuffer[GameEngine.character];
               this.loading = true;
               GameEngine.gameState = 27;
               break;
            case 7:
               // Each confirm shows the next line and swaps the portrait side, unless the tile has
               // no portraits; after the last line play returns to previousState and advanceTile
               // moves on.
               ++this.level.lineIndex;
               if (this.level.lineIndex < this.level.tiles[this.level.currentIndex].lineCount) {
                  int lines = Layout.barLength / GameEngine.padding - 4;
                  this.canvas.renderer.setText(this.level.tiles[this.level.currentIndex].lines[this.level.lineIndex], lines, true);
                  GameCanvas.splash.setGlyphs(GameCanvas.titleFrames);
                  if (this.level.tiles[this.level.currentIndex].tileId != -1) {
                     this.level.flipPortrait = !this.level.flipPortrait;
                  }

                  // Mode 11 has no slide case in drawPanel, so later lines appear in place at y 0.
                  this.openPanel(11, this.level.tiles[this.level.currentIndex].portraits[this.level.lineIndex % 2], this.level.flipPortrait, 0, 0, GameEngine.screenWidth, Layout.barLength, 20, 15);
                  break;
               }

               GameEngine.gameState = GameEngine.previousState;
               this.advanceTile();
               break;
            case 10:
               GameEngine.gameState = 8;
               this.loadState();
               this.placeActors();
               this.level.currentIndex = GameEngine.keyStates[GameEngine.character];
               break;
            case 11:
               // Closing the intro slides its panel off to the right (mode 9); drawIntro then
               // loads nextState 8 at the saved kind and variant.
               GameEngine.nextState = 8;
               this.openPanel(9, null, false, 0, (GameEngine.screenHeight >> 1) - 50, GameEngine.screenWidth, 60, 20, 20);
               this.level.variant = GameEngine.keyStates[GameEngine.character];
               this.level.kind = GameEngine.keyBuffer[GameEngine.character];
               this.tipIndex = 6;
               break;
            case 13:
               if (!GameEngine.levelLost && !GameEngine.gameWon) {
                  // After kind 1's third variant, the dialog for kind 2 follows with the timer
                  // cleared.
                  if (this.level.kind == 1 && this.level.variant >= 2) {
                     this.level.variant = 0;
                     GameEngine.timers[GameEngine.character] = 0;
                     this.loading = true;
                     this.level.kind = 2;
                     GameEngine.gameState = 27;
                     break;
                  }

                  if (this.level.kind == 1 && this.level.variant >= 2 && GameEngine.character == 1) {
                     this.level.variant = 0;
                     GameEngine.timers[GameEngine.character] = 0;
                     this.loading = true;
                     this.level.kind = 2;
                     GameEngine.gameState = 27;
                     break;
                  }

                  // Otherwise the next location comes from keyBuffer and its map marker is set:
                  // keyBuffer - 1 for character 0, keyBuffer for character 1.
                  this.level.variant = 0;
                  GameEngine.timers[GameEngine.character] = 0;
                  this.releaseState();
                  this.level.kind = GameEngine.keyBuffer[GameEngine.character];
                  this.loading = true;
                  GameEngine.gameState = 27;
                  switch(GameEngine.character) {
                  case 0:
                     this.mapMarker = (byte)(GameEngine.keyBuffer[GameEngine.character] - 1);
                     break;
                  case 1:
                     this.mapMarker = GameEngine.keyBuffer[GameEngine.character];
                     break;
                  default:
                     break;
                  }
                  break;
               }

               // A full win clears the character's progress; a loss clears only its level score.
               // Either way, a positive Grand Total leads to high-score entry in state 15.
               if (GameEngine.gameWon) {
                  this.releaseAll();
                  GameEngine.keyBuffer[GameEngine.character] = 0;
                  GameEngine.keyStates[GameEngine.character] = 0;
                  this.level.kind = 0;
                  this.level.variant = 0;
               }

               if (GameEngine.levelLost) {
                  this.releaseAll();
                  GameEngine.weights[GameEngine.character] = 0;
               }

               GameEngine.levelLost = false;
               GameEngine.gameWon = false;
               if (GameEngine.delays[GameEngine.character] > 0) {
                  GameEngine.highScores.initialize();
                  GameEngine.gameState = 15;
               }
               break;
            case 17:
               if (!ScoreBoardClient.statusMessage.equals("YES")) {
                  this.engine.scoreBoard.fetchMidn();
                  if (ScoreBoardClient.playerMidn != null && ScoreBoardClient.playerMidn.length() > 0) {
                     this.engine.scoreBoard.submitScore(GameEngine.highScores.name, "" + GameEngine.highScores.score);
                  }

                  this.engine.scoreBoard.fetchLeaderboard();
               }
               break;
            case 19:
               GameEngine.gameState = 20;
               ConnectingThread.command = 20;
               this.connection.startWorker();
               break;
            case 22:
               // A locked selection cannot start a fight.
               if (GameEngine.running && this.selectedCharacter != 0) {
                  break;
               }

               GameEngine.gameState = 9;
               this.releaseCharacterImages();
               this.loadState();
               this.placeActors();
               break;
            case 23:
               SceneScreen.currentScene = 0;
               GameEngine.menuStart = 0;
               this.switchTo(1, true);
               this.releaseAll();
               break;
            case 24:
               GameEngine.currentStage = 1;
               GameEngine.gameState = 4;
               this.placeActors();
               this.restoreCheckpoint();
               break;
            case 25:
               SceneScreen.currentScene = 0;
               GameEngine.menuStart = 0;
               this.switchTo(1, true);
               break;
            case 26:
               this.releaseAll();
               GameEngine.highScores.saveScores();
               SceneScreen.currentScene = 0;
               GameEngine.menuStart = 0;
               this.switchTo(1, true);
               break;
            case 27:
               // Each confirm flips the speaker side, then shows the next line while lines remain;
               // after the last it loads the next entry, and once entries run out it leaves for
               // results (keyStates above 1 on kind 0) or for a fresh state 8.
               if (this.dialog.showing) {
                  this.dialog.showing = false;
               } else {
                  this.dialog.showing = true;
               }

               if (this.dialogLine >= 0 && this.dialogLine < this.dialog.lineCount) {
                  ++this.dialogLine;
                  this.canvas.renderer.setText(this.dialog.texts[this.dialogLine], 3, false);
                  break;
               }

               this.dialogLine = 0;
               this.loadDialog();
               this.loadDialogImages();
               if (!this.hasDialog) {
                  this.releaseState();
                  if (GameEngine.keyStates[GameEngine.character] > 1 && this.level.kind == 0) {
                     this.level.variant = 0;
                     this.loading = true;
                     GameEngine.gameState = 13;
                     break;
                  }

                  this.releaseState();
                  this.newGame = true;
                  this.loading = true;
                  GameEngine.gameState = 8;
                  break;
               }

               this.canvas.renderer.setText(this.dialog.texts[this.dialogLine], 3, false);
               break;
            case 29:
               // Closing a tip returns to the state that opened it and unlocks the next tip.
               GameEngine.gameState = GameEngine.previousState;
               ++this.tipIndex;
               break;
            default:
               break;
            }
            break;
         case 29:
            switch(GameEngine.gameState) {
            // Back from the intro starts a new game: progress, bonuses and totals are cleared, and
            // the panel slides out to load dialog state 27.
            case 11:
               GameEngine.nextState = 27;
               this.openPanel(9, null, false, 0, (GameEngine.screenHeight >> 1) - 50, GameEngine.screenWidth, 60, 20, 10);
               GameEngine.keyBuffer[GameEngine.character] = 0;
               GameEngine.keyStates[GameEngine.character] = 0;
               this.level.variant = 0;
               this.level.kind = 0;
               this.loadState();
               this.placeActors();
               this.level.currentIndex = 0;
               healthBonus = 0;
               GameEngine.timers[GameEngine.character] = 0;
               GameEngine.weights[GameEngine.character] = 0;
               GameEngine.delays[GameEngine.character] = 0;
               break;
            case 13:
               // Back on the results works only after a win or a loss.
               if (!GameEngine.levelLost && !GameEngine.gameWon) {
                  break;
               }

               GameEngine.levelLost = false;
               GameEngine.gameWon = false;
               this.releaseAll();
               SceneScreen.currentScene = 0;
               GameEngine.menuStart = 0;
               this.switchTo(1, true);
               break;
            case 17:
               GameEngine.tickCount = 0;
               // Leaving the connection screens clears connected and the worker reference before
               // returning to scene 1.
               this.connection.connected = false;
               this.connection.worker = null;
               SceneScreen.currentScene = 0;
               GameEngine.menuStart = 0;
               this.switchTo(1, true);
               break;
            case 19:
               SceneScreen.currentScene = 0;
               GameEngine.menuStart = 0;
               this.switchTo(1, true);
               break;
            case 20:
               GameEngine.tickCount = 0;
               this.connection.connected = false;
               this.connection.worker = null;
               SceneScreen.currentScene = 0;
               GameEngine.menuStart = 0;
               this.switchTo(1, true);
               break;
            case 22:
               SceneScreen.currentScene = 0;
               GameEngine.menuStart = 1;
               this.switchTo(1, true);
               break;
            default:
               break;
            }
            break;
         default:
            break;
         }
      }
   }

   /**
    * Page 2 is a text page, so up and down scroll it; other pages move the selection. Keys 15 and
    * 29 go back, 21 and 27 select.
    */
   private void handleMenuInput(int key) {
      switch(key) {
      case 1:
      case 18:
         if (menuId == 2) {
            this.canvas.renderer.scroll(true);
            break;
         }

         menu.moveUp(menuId);
         break;
      case 6:
      case 24:
         if (menuId == 2) {
            this.canvas.renderer.scroll(false);
            break;
         }

         menu.moveDown(menuId);
         break;
      case 15:
      case 29:
         this.goBack();
         break;
      case 21:
      case 27:
         this.selectMenuItem(key);
         break;
      default:
         break;
      }
   }

   /**
    * Acts on the selected entry of the shown page. On page 0 the slot's startLine decides: 10
    * clears GameCanvas.menuActive, 11 sets it and plays cue 4, and 27 resumes play in
    * previousState and skips the page change. Pages 1 and 3 ignore keys 8 and 21; otherwise page 1
    * restarts level selection and page 3 goes to scene 1 after saving scores. A page with a
    * secondary target then switches to it.
    */
   private void selectMenuItem(int key) {
      menu.items[menuId].selected = GameCanvas.selectedSlot;
      boolean closed;
      menuSwitch:
      switch(menuId) {
      case 0:
         if (menu.slots[menu.items[menuId].selected].startLine != -1 && menu.slots[menu.items[menuId].selected].startLine != -2) {
            switch(menu.slots[menu.items[menuId].selected].startLine) {
            case 10:
               GameEngine.soundMenuId = 11;
               GameCanvas.menuActive = false;
               this.canvas.hideCommands();
               closed = false;
               break menuSwitch;
            case 11:
               GameEngine.soundMenuId = 10;
               GameCanvas.menuActive = true;
               this.canvas.hideCommands();
               this.canvas.showCommand((byte)4);
               break;
            case 27:
               GameEngine.sceneCache.reset();
               GameEngine.gameState = GameEngine.previousState;
               closed = true;
               break menuSwitch;
            default:
               break;
            }

            closed = false;
            break;
         }

         closed = false;
         break;
      case 1:
         if (key != 8 && key != 21) {
            this.selectLevel();
            this.loadState();
            this.placeActors();
            closed = false;
            break;
         }

         return;
      case 3:
         if (key != 8 && key != 21) {
            this.releaseAll();
            SceneScreen.currentScene = 0;
            GameEngine.menuStart = 0;
            this.switchTo(1, true);
            this.submitPending = false;
            GameEngine.highScores.saveScores();
            closed = false;
            break;
         }

         return;
      default:
         closed = false;
         break;
      }

      if (!closed && menu.hasSecondary(menuId)) {
         int next = menu.getIcon(menuId);
         // The new page is reset only when it differs from the shown one.
         this.changeMenu(next, next != menuId);
      }
   }

   /**
    * Mirror of enemyHitsPlayer for the player's attack, with the same damage table and reactions
    * applied to the enemy. The attack box row is 0 for character 1 in state 28 and 8 otherwise.
    */
   private boolean playerHitsEnemy(int index) {
      if (!this.hitShown && this.enemies[index].state != 3 && this.enemies[index].state != 4 && this.enemies[index].lastState != 3 && this.enemies[index].lastState != 4) {
         int frameSet = GameEngine.gameState == 28 && GameEngine.character == 1 ? 0 : 8;
         Bounds attack = new Bounds();
         copyBounds(attack, this.players[0].sprites.computePartOffset(this.players[0].facingLeft, this.players[0].state, this.players[0].frame, Layout.frameOffsets[frameSet], this.players[0].bounds.x, this.players[0].bounds.y));
         Bounds target = new Bounds();
         copyBounds(target, this.enemies[index].bounds);
         // The enemy's box loses the third on the side it faces: 30 px wide and facing left, it
         // keeps x + 10 to x + 30.
         target.width -= this.enemies[index].bounds.width / 3;
         if (this.enemies[index].facingLeft) {
            target.x += this.enemies[index].bounds.width / 3;
         }

         if (GameEngine.overlaps(attack, target)) {
            boolean hit;
            switch(this.players[0].state) {
            case 9:
            case 10:
               if (this.enemies[index].state == 8) {
                  this.enemies[index].health -= 2;
                  hit = true;
                  break;
               }
               this.enemies[index].health -= 4;
               hit = true;
               break;
            case 11:
               if (this.enemies[index].state == 8) {
                  this.enemies[index].health -= 4;
                  hit = true;
                  break;
               }
               this.enemies[index].health -= 8;
               hit = true;
               break;
            case 12:
               if (this.enemies[index].state == 8) {
                  this.enemies[index].health -= 4;
                  hit = true;
                  break;
               }
               this.enemies[index].health -= 12;
               hit = true;
               break;
            default:
               hit = false;
               break;
            }

            if (hit) {
               if (this.enemies[index].state != 8) {
                  if (this.players[0].state == 10) {
                     if (this.enemies[index].state != 4) {
                        this.enemies[index].setState((byte)4, this.enemies[index].facingLeft);
                        this.playStateCue();
                     }
                  } else if (this.enemies[index].state != 3) {
                     this.enemies[index].setState((byte)3, this.enemies[index].facingLeft);
                     this.playStateCue();
                  }
               }

               this.hitShown = true;
               this.hitX = attack.x;
               this.hitY = attack.y;
               // Starts at 0; updateLogic's increment after updateEnemies makes the first drawn
               // frame 1.
               this.hitFrame = 0;
            }

            return true;
         }
      }

      return false;
   }

   /**
    * Keys are dropped while loading; the pause menu (state 2) has its own handler, and the listed
    * states go to handleKey.
    */
   @Override
   public final void onKeySet(int key) {
      if (!this.loading) {
         switch(GameEngine.gameState) {
         case 2:
            this.handleMenuInput(key);
            break;
         case 4:
         case 5:
         case 6:
         case 7:
         case 8:
         case 9:
         case 10:
         case 11:
         case 13:
         case 15:
         case 17:
         case 19:
         case 20:
         case 22:
         case 23:
         case 24:
         case 25:
         case 26:
         case 27:
         case 28:
         case 29:
            this.handleKey(key);
            break;
         default:
            break;
         }
      }
   }

   /**
    * Per-frame entry. While loading, the bar is drawn first and loadState runs on frame 10, so the
    * bar is already on screen when the load runs.
    */
   @Override
   public final void restart(GraphicsContext g) {
      if (!this.loading) {
         GameEngine.sceneCache.update();
         this.drawState(g);
      } else {
         this.drawLoading(g);
         if (GameEngine.frameCounter == 10) {
            this.loadState();
         }
      }
   }

   @Override
   public final void pause(boolean suspend) {
   }

   @Override
   public final void resume(boolean resumed) {
      // Entering the screen builds a new menu and restarts level selection; resuming in a playable
      // state opens the pause menu.
      if (!resumed) {
         menu = new ListMenu(this.engine);
         menu.allocate(8, 4);
         this.changeMenu(0, true);
         this.selectLevel();
      } else if (!this.loading && (GameEngine.gameState == 4 || GameEngine.gameState == 8 || GameEngine.gameState == 28) || GameEngine.gameState == 9) {
         GameEngine.previousState = GameEngine.gameState;
         this.changeMenu(0, true);
         GameEngine.gameState = 2;
      }
   }

   /**
    * Releasing a key stops the player's left and right movement in play states and in text panel
    * state 7, unless loading.
    */
   @Override
   public final void onKeyCleared(int key) {
      switch(GameEngine.gameState) {
      case 4:
      case 7:
      case 9:
      case 28:
         if (!this.loading) {
            this.players[0].leftHeld = false;
            this.players[0].rightHeld = false;
            this.players[0].releaseKeys();
         }
         break;
      case 8:
         if (!this.loading) {
            this.players[0].leftHeld = false;
            this.players[0].rightHeld = false;
            this.players[0].releaseKeys();
         }
         break;
      default:
         break;
      }
   }
}
