/*
 * Runs a game on a full-screen canvas. The constructor starts a thread whose run loop waits for
 * the first show, then on each pass handles resizes and pause/resume requests, paces the frame,
 * drains queued tasks, calls the subclass's update and render inside a centred view, and flushes.
 * Platform callbacks for keys, pointers, show, hide and size changes only record flags, key bits
 * or a pending state, and the game thread acts on them. frameLock guards the key arrays and the
 * gameThread monitor guards pendingState. Static helpers add big-endian buffer I/O, CRC checksums,
 * padded integer formatting, packed byte strings and slot-based file persistence.
 */
package unnamed;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

public abstract class GameCanvas2 extends BufferedScreen implements Runnable {
   private static int[] heldKeys;
   private static int screenWidth;
   private static int screenHeight;
   /**
    * Maps logical key slots 1–63 to platform key codes. It is filled in the static block, and
    * slots that block does not set stay 0.
    */
   private static final int[] keyMap;
   public static GameCanvas2 instance;
   public static Thread gameThread;
   /**
    * Run state shared by all code: 0 after construction, 3 once the game thread enters its loop,
    * and 4 after terminate, which ends the loop and makes requestState ignore later requests.
    */
   private static volatile byte state;
   /**
    * Set by showNotify; run polls it before doing any setup.
    */
   private static volatile boolean shownOnce;
   private boolean resizePending;
   /**
    * Holds the UTF-8 bytes of all loaded strings end to end. stringOffsets holds each string's
    * start plus a final end sentinel.
    */
   private byte[] stringBytes;
   private char[] stringOffsets;
   private String[] stringCache;
   private Object frameLock;
   /**
    * One byte per key slot: the low six bits count presses (capped at 63), bit 64 marks held and
    * bit 128 marks released. The game reads keyState for the current frame while prevKeyState
    * collects input until swapKeyState exchanges them.
    */
   private byte[] keyState;
   private byte[] prevKeyState;
   private boolean dirty;
   private boolean resetTiming;
   /**
    * Per-frame time computed by updateFrameTiming, kept between minDelay and maxDelay.
    */
   public int frameDelay;
   /**
    * Running milliseconds by which frames came in under minDelay, kept within ±500.
    * updateFrameTiming sleeps part of it off once it passes 40.
    */
   private int frameDebt;
   private boolean profiling;
   private int[] profileData;
   /**
    * Size of the game view and the offsets that centre it on the screen, all set by setViewSize.
    */
   public int viewWidth;
   public int viewHeight;
   public int viewOffsetX;
   public int viewOffsetY;
   private long lastFrameTime;
   public AudioPlayer audio;
   /**
    * Runnables that processTasks runs on the game thread under taskLock.
    */
   private Vector pendingTasks;
   private volatile boolean hasTasks;
   private volatile boolean hasData;
   private volatile byte[] dataCache;
   private Object taskLock;
   private boolean shutdownRequested;
   public boolean closed;
   /**
    * Copied from redrawNeeded at each frame, so renderFrame paints the bars outside the view only
    * on frames that follow a redraw request.
    */
   private volatile boolean letterbox;
   private volatile boolean redrawNeeded;
   /**
    * Time of the latest hide or show request; a resume waits until 750 ms past it.
    */
   private volatile long pauseStart;
   /**
    * True only for the loop pass in which handlePauseResume entered pause mode, so that pass still
    * updates and renders once.
    */
   private boolean justPaused;
   private static int[] crcTable;
   /**
    * Shared buffers and cursors for the static read and write helpers. Callers allocate the arrays
    * and set the positions, and each call advances its position by the bytes it handles.
    */
   public static byte[] readBuffer;
   public static byte[] writeBuffer;
   public static int readPos;
   public static int writePos;

   /**
    * Configured frame-time bounds that computeFrameBounds orders and clamps into minDelay and
    * maxDelay.
    */
   private int minFrameTime;
   private int maxFrameTime;
   private int minDelay;
   private int maxDelay;
   /**
    * Requested view size as passed to setViewSize. Nonpositive means the full screen, and the raw
    * value is kept so each resize applies it again.
    */
   private int requestedWidth;
   private int requestedHeight;
   /**
    * Hide (1) or show (2) request waiting for the game thread, or -1 when none is pending.
    */
   private volatile int pendingState;
   /**
    * 2 while running and 1 while paused by handlePauseResume. The loop skips update and render in
    * mode 1.
    */
   private int currentMode;
   public MidletBase midlet;

   /**
    * Slots that toKeyIndex rejects read as 0, so out-of-range slots never count as pressed.
    */
   private byte getKeyState(byte key) {
      int index = toKeyIndex(key);
      return index >= 0 ? this.keyState[index] : 0;
   }

   private boolean hasFlag(byte key, byte mask) {
      return (this.getKeyState(key) & mask) != 0;
   }

   @Override
   public final void keyPressed(int keyCode) {
      int key = normalizeKey(keyCode);
      this.setKeyState(key, true);
      super.keyPressed(key);
   }

   @Override
   public final void keyReleased(int keyCode) {
      int key = normalizeKey(keyCode);
      this.setKeyState(key, false);
      super.keyReleased(key);
   }

   /**
    * A press marks input dirty, then every slot mapped to this code is updated. keyMap holds -8 in
    * both slots 4 and 7, so one press of that code counts in both. A press on a slot already held
    * in prevKeyState is skipped, so repeated press events do not raise the count. Code 0 is
    * dropped because unset keyMap slots hold 0.
    */
   private void setKeyState(int key, boolean pressed) {
      if (key != 0) {
         synchronized (this.frameLock) {
            if (pressed) {
               int found = 0;
               if (heldKeys != null) {
                  for (int i = heldKeys.length - 1; i >= 0; i--) {
                     if (key == heldKeys[i]) {
                        found = 1;
                        break;
                     }
                  }
               }
               if (found == 0) {
                  this.dirty = true;
               }
            }

            for (int idx = 1; idx < 64; idx++) {
               if (keyMap[idx] == key && (!pressed || (this.prevKeyState[idx] & 64) == 0)) {
                  this.updateKeyHold(idx, pressed);
               }
            }
            return;
         }
      }
   }

   /**
    * True when the slot's press count in the current frame's keyState is nonzero, which means it
    * was pressed since the previous swap, even if it has already been released.
    */
   public final boolean isKeyPressed(byte key) {
      return this.hasFlag(key, (byte) 63);
   }

   public final boolean handlePlatformRequest(String url) {
      return openUrl(url);
   }

   /**
    * Audio is stopped before the platform request. If platformRequest returns true,
    * requestState(3) terminates the game. The method returns false only if the request throws.
    */
   public final boolean openUrl(String url) {
      boolean success = true;
      if (this.audio != null) {
         this.audio.stop(-1);
      }

      try {
         if (MidletBase.platformRequest(url)) {
            this.requestState(3);
         }
      } catch (Throwable e) {
         success = false;
      }

      return success;
   }

   /**
    * A press adds one to the count, stopping at 63 so the count never spills into the held bit,
    * and sets the held bit. A release applies only to a held slot: it keeps the count and replaces
    * the held bit with bit 128. Example: an idle slot becomes 65 (count 1, held) on press, then
    * count 1 with bit 128 on release.
    */
   private void updateKeyHold(int index, boolean pressed) {
      byte count = (byte) (this.prevKeyState[index] & 63);
      if (pressed) {
         if (count < 63) {
            ++count;
         }

         this.prevKeyState[index] = (byte) (count | 64);
         this.dirty = true;
      } else if ((this.prevKeyState[index] & 64) != 0) {
         this.prevKeyState[index] = (byte) (count | -128);
      }

   }

   /**
    * The thread starts before the size is read, but run blocks until showNotify sets shownOnce.
    * Frame bounds default to 10 and 100 ms.
    */
   public GameCanvas2(MidletBase midlet) {
      super(false);
      this.frameLock = new Object();
      this.keyState = new byte[64];
      this.prevKeyState = new byte[64];
      this.frameDelay = 10;
      this.minDelay = 10;
      this.maxDelay = 100;
      this.minFrameTime = this.minDelay;
      this.maxFrameTime = this.maxDelay;
      this.requestedWidth = -1;
      this.requestedHeight = -1;
      this.pendingState = -1;
      this.currentMode = 2;
      this.setFullScreenMode(true);
      instance = this;
      this.midlet = midlet;
      state = 0;
      shownOnce = false;
      gameThread = new Thread(this);
      gameThread.start();
      this.computeFrameBounds();
      this.updateSize();
   }

   public abstract void update();

   public abstract void render(GraphicsContext g);

   /**
    * Sleeps 20 ms after the request to give the platform time to react. The result only says
    * whether the mode was 0, 1 or 2.
    */
   public final boolean setOrientationAndWait(int orientation) {
      boolean result = setOrientation(orientation);
      sleepMs(20);
      return result;
   }

   /**
    * With a cache present, the cached entry is returned. Otherwise UTF-8 is decoded from
    * stringBytes between this string's offset and the next one, dropping two bytes from the length
    * when the first offset is nonzero. Returns null if decoding fails. The index must be below the
    * string count, since index + 1 reads the following offset.
    */
   public final String getString(int index) {
      String result;
      if (this.stringCache != null) {
         result = this.stringCache[index];
      } else {
         char start = this.stringOffsets[index];
         int length = this.stringOffsets[index + 1] - start;
         if (this.stringOffsets[0] != 0) {
            length -= 2;
         }

         result = null;

         try {
            result = new String(this.stringBytes, start, length, "UTF-8");
         } catch (Exception e) {
         }
      }

      return result;
   }

   /**
    * The resource holds a short count N, then N entries, each a short length followed by that many
    * bytes. The byte array is the resource size minus 2(N+1), the space taken by the count and
    * length shorts. Example: N = 3 in a 50-byte resource gives 4 offsets and 42 bytes. Passing -1
    * only clears. Read errors are swallowed and leave whatever was loaded.
    */
   public final void loadStrings(int resourceId) {
      this.stringCache = null;
      this.stringBytes = null;
      this.stringOffsets = null;
      if (resourceId != -1) {
         try {
            DataInputStream stream = RpResources.openStream(resourceId);
            this.stringOffsets = new char[stream.readShort() + 1];
            this.stringBytes = new byte[RpResources.getSize(resourceId) - (this.stringOffsets.length << 1)];
            char offset = 0;

            int i;
            short length;
            for (i = 0; i < this.stringOffsets.length - 1; offset = (char) (offset + length)) {
               this.stringOffsets[i] = offset;
               // A zero-length entry reads nothing and shares its offset with the next string.
               if ((length = stream.readShort()) > 0) {
                  stream.readFully(this.stringBytes, offset, length);
               }

               ++i;
            }

            this.stringOffsets[i] = offset;
         } catch (Exception e) {
         }
      }

   }

   /**
    * Requests other than hide (1) and show (2) go straight to onStateChange on the caller's
    * thread. Hide and show are only recorded here for handlePauseResume. While the game is running
    * (state 3), both stop audio, and hide also pauses the input queue. Once state is 4, every
    * request is ignored.
    */
   public final void requestState(int newState) {
      if (state != 4) {
         if (newState == 3) {
            this.onStateChange(newState);
         } else if (newState != 1 && newState != 2) {
            this.onStateChange(newState);
         } else {
            if (state == 3) {
               if (newState == 1) {
                  if (this.audio != null) {
                     this.audio.stop(-1);
                  }

                  InputEventQueue.setPaused(true);
               } else if (this.audio != null) {
                  this.audio.stop(-1);
               }
            }

            if (gameThread == null) {
               this.pendingState = newState;
               this.pauseStart = System.currentTimeMillis();
            } else {
               // The game thread reads and clears pendingState under this same monitor, so the
               // request and its timestamp are seen together.
               synchronized (gameThread) {
                  this.pendingState = newState;
                  this.pauseStart = System.currentTimeMillis();
               }
            }
         }
      }
   }

   // Table-driven CRC over a byte range.
   public static int updateCrc(int crc, byte[] data, int offset, int length) {
      // The table is built lazily on the first call and reused by all later calls.
      if (crcTable == null) {
         crcTable = new int[256];
         // The standard CRC-32 table (polynomial 0xEDB88320) that PNG chunk checksums use.
         for (int i = 0; i < 256; ++i) {
            int c = i;
            for (int k = 0; k < 8; ++k) {
               c = (c & 1) != 0 ? 0xEDB88320 ^ c >>> 1 : c >>> 1;
            }
            crcTable[i] = c;
         }
      }

      // Each step uses the low byte of crc XOR the data byte to pick a table entry, then XORs that
      // entry with crc shifted right by 8. The caller supplies the starting value and any final
      // inversion, as appendChecksum does.
      for (int i = 0; i < length; ++i) {
         crc = crc >>> 8 ^ crcTable[(data[offset + i] ^ crc) & 255];
      }

      return crc;
   }

   public final void processTasks() {
      // The volatile flags are checked first, so frames with nothing queued skip the lock.
      if (this.hasData || this.hasTasks) {
         synchronized (this.getTaskLock()) {
            if (this.hasData) {
               this.hasData = false;
               this.dataCache = null;
            }

            // Tasks run in queue order on the game thread while the task lock is held. The queue
            // is emptied before hasTasks is cleared.
            if (this.hasTasks && this.pendingTasks != null) {
               while (!this.pendingTasks.isEmpty()) {
                  Runnable task = (Runnable) this.pendingTasks.elementAt(0);
                  this.pendingTasks.removeElementAt(0);
                  task.run();
               }

               this.hasTasks = false;
            }
         }

      }
   }

   /**
    * Synchronized and guarded, so only the first call sets both flags.
    */
   public final synchronized void markFinished() {
      if (!this.shutdownRequested) {
         this.shutdownRequested = true;
         this.closed = true;
      }

   }

   /**
    * Event 3 terminates and notifies the platform unless the state is already 4. Events 0, 1 and 2
    * are raised at start, pause and resume. They force a redraw, restart frame timing and clear
    * key state, so input held across a pause does not fire. Events 4 (resize) and 5 (after resume)
    * do nothing here; subclasses can override this method.
    */
   public void onStateChange(int event) {
      if (event == 3) {
         if (state == 4) {
            return;
         }

         this.terminate();
         MidletBase.notifyDestroyed();
      }

      if (event == 0 || event == 1 || event == 2) {
         this.redrawNeeded = true;
         this.resetTiming = true;
         this.resetKeyState();
      }

   }

   @Override
   public final void pointerPressed(int x, int y) {
      // Pointer events go to the input queue with pointer id 0 and time 0 before the base class
      // handles them.
      notifyPointerPressed(x, y, 0, 0L);
      super.pointerPressed(x, y);
   }

   @Override
   public final void pointerReleased(int x, int y) {
      notifyPointerReleased(x, y, 0, 0L);
      super.pointerReleased(x, y);
   }

   @Override
   public final void pointerDragged(int x, int y) {
      notifyPointerDragged(x, y, 0, 0L);
      super.pointerDragged(x, y);
   }

   /**
    * Only sets flags; the game thread reads the new size in checkResize at the start of its next
    * pass.
    */
   @Override
   public final void sizeChanged() {
      this.requestRedraw();
      this.resizePending = true;
   }

   public final void requestRedraw() {
      this.redrawNeeded = true;
   }

   /**
    * A nonpositive width or height means the full screen dimension. The offset is half the spare
    * space. Example: a 200x300 view on a 240x320 screen gives offsets 20 and 10. When the view is
    * larger than the screen, the +1 makes the shift round toward zero: width 245 on 240 gives -5,
    * then -4, then -2 rather than -3.
    */
   public final void setViewSize(int width, int height) {
      this.redrawNeeded = true;
      this.requestedWidth = width;
      this.requestedHeight = height;
      int screenW = getScreenWidth();
      int screenH = getScreenHeight();
      if (width <= 0) {
         width = screenW;
      }

      if (height <= 0) {
         height = screenH;
      }

      this.viewWidth = width;
      this.viewHeight = height;
      this.viewOffsetX = screenW - width;
      this.viewOffsetY = screenH - height;
      if (this.viewOffsetX < 0) {
         ++this.viewOffsetX;
      }

      if (this.viewOffsetY < 0) {
         ++this.viewOffsetY;
      }

      this.viewOffsetX >>= 1;
      this.viewOffsetY >>= 1;
      refreshInputBounds();
   }

   public final int getOrientation() {
      return getOrientationMode();
   }

   /**
    * Held slots get only the release bit in prevKeyState (count 0), so the game sees them
    * released. Other slots are cleared, and keyState is zeroed completely.
    */
   public final void resetKeyState() {
      synchronized (this.frameLock) {
         for (int idx = 1; idx < 64; idx++) {
            if ((this.keyState[idx] & 64) != 0) {
               this.prevKeyState[idx] = -128;
            } else {
               this.prevKeyState[idx] = 0;
            }

            this.keyState[idx] = 0;
         }

         this.dirty = false;
         return;
      }
   }

   /**
    * The collected input becomes this frame's keyState. The new collection buffer keeps only held
    * bits, so held keys stay held while their counts restart at 0. Any slot pressed during the
    * frame gets the held bit in keyState. Example: a press and release within one frame leave 129;
    * after the swap keyState holds 193 and prevKeyState holds 0.
    */
   public final void swapKeyState() {
      synchronized (this.frameLock) {
         byte[] previous = this.keyState;
         this.keyState = this.prevKeyState;
         this.prevKeyState = previous;

         for (int i = 0; i < 64; ++i) {
            this.prevKeyState[i] = (byte) (this.keyState[i] & 64);
            if ((this.keyState[i] & 63) != 0) {
               this.keyState[i] |= 64;
            }
         }

         this.dirty = false;
         return;
      }
   }

   /**
    * resetTiming also makes the next updateFrameTiming clear the frame debt.
    */
   public final void resetFrameDelay() {
      this.frameDelay = this.minDelay;
      this.resetTiming = true;
   }

   /**
    * In the forced branch, the orientation is requested and then polled every 20 ms until the
    * platform reports it. After that the method waits for sizeChanged to flag a resize. Both waits
    * share one 250 ms deadline.
    */
   private void applyOrientation() {
      boolean forced;
      boolean portrait;
      if ("PORTRAIT".equalsIgnoreCase("NONE")) {
         portrait = true;
         forced = true;
      } else if ("LANDSCAPE".equalsIgnoreCase("NONE")) {
         portrait = false;
         forced = true;
      } else {
         portrait = false;
         forced = false;
      }

      if (forced) {
         int orientation = portrait ? 1 : 2;
         setOrientation(orientation);
         long deadline = System.currentTimeMillis() + 250L;
         do {
            if (System.currentTimeMillis() >= deadline) {
               return;
            }

            sleepMs(20);
         } while (getOrientation() != orientation);

         if (orientation != 0) {
            while (System.currentTimeMillis() < deadline && !this.resizePending) {
               sleepMs(20);
            }
         }

      }
   }

   private static void initInputQueue() {
      InputEventQueue.init();
   }

   private static void refreshInputBounds() {
      InputEventQueue.refreshBounds();
   }

   /**
    * Orders and clamps the configured bounds. Example: minFrameTime 100 and maxFrameTime 10 give
    * minDelay 10 and maxDelay 100. A negative minimum becomes 0 and the maximum is at least 1.
    */
   private void computeFrameBounds() {
      this.minDelay = Math.min(this.minFrameTime, this.maxFrameTime);
      this.minDelay = Math.max(this.minDelay, 0);
      this.maxDelay = Math.max(this.minFrameTime, this.maxFrameTime);
      this.maxDelay = Math.max(this.maxDelay, 1);
   }

   private static long currentTime() {
      return System.currentTimeMillis();
   }

   // Adapts the frame delay and sleeps off accumulated frame debt.
   private void updateFrameTiming() {
      long now = currentTime();
      // After a reset (start, pause, resume or an idle pass), the gap since the last frame is not
      // measured, so a long pause is not counted as a slow frame.
      if (this.resetTiming) {
         this.resetTiming = false;
         this.frameDelay = this.minDelay;
         this.frameDebt = 0;
      } else {
         // target is at least minDelay, so diff is how far this frame fell short of minDelay,
         // clamped to ±250 per frame.
         int elapsed = (int) (now - this.lastFrameTime);
         int target;
         if (elapsed < this.minDelay) {
            target = this.minDelay;
         } else {
            target = elapsed;
         }

         if (this.profiling) {
            this.profileData[1] = elapsed;
         }

         // If the clock steps backwards, elapsed is negative and treated as 0, so diff equals
         // minDelay.
         if (elapsed < 0) {
            elapsed = 0;
         }

         int diff = target - elapsed;
         if (diff > 250) {
            diff = 250;
         } else if (diff < -250) {
            diff = -250;
         }

         this.frameDebt += diff;
         if (this.frameDebt > 500) {
            this.frameDebt = 500;
         } else if (this.frameDebt < -500) {
            this.frameDebt = -500;
         }

         // Once debt passes 40 ms, elapsed is added back, an eighth of the total is slept, and the
         // full measured time since the last frame is subtracted. Example: minDelay 10 with 4 ms
         // frames adds 6 per frame. On the seventh frame debt is 42, becomes 46, sleeps 5 ms, and
         // a measured 9 ms leaves 37.
         if (this.frameDebt > 40) {
            this.frameDebt -= -elapsed;
            sleepMs(this.frameDebt / 8);
            now = currentTime();
            int actual = Math.max((int) (now - this.lastFrameTime), 0);
            // profileData slots: 1 is elapsed, 2 is the effective sleep, 3 is how far short of the
            // expected time the frame came, 4 is oversleep and 5 is frameDelay.
            if (this.profiling) {
               int slept = this.frameDebt / 8;
               int expected = this.profileData[1] + slept;
               if (actual >= expected) {
                  this.profileData[4] = actual - expected;
                  this.profileData[3] = 0;
               } else {
                  this.profileData[4] = 0;
                  this.profileData[3] = expected - actual;
                  slept -= expected - actual;
               }

               this.profileData[2] = slept;
            }

            this.frameDebt -= actual;
         } else if (this.profiling) {
            this.profileData[2] = 0;
            this.profileData[4] = 0;
            this.profileData[3] = 0;
         }

         if (target > this.maxDelay) {
            this.frameDelay = this.maxDelay;
         } else {
            this.frameDelay = target;
         }

         if (this.profiling) {
            this.profileData[5] = this.frameDelay;
         }
      }

      this.lastFrameTime = now;
   }

   public static Thread getGameThread() {
      return gameThread;
   }

   public static void setGameThread(Thread thread) {
      GameCanvas2.gameThread = thread;
   }

   /**
    * Acts only when a hide or show was requested before the loop started. It polls every 100 ms
    * until a show is pending and consumes it, so handlePauseResume does not replay it. It stops
    * waiting if the state becomes 4.
    */
   private void waitUntilShown() {
      if (this.pendingState != -1) {
         while (state != 4) {
            synchronized (gameThread) {
               if (this.pendingState == 2) {
                  this.pendingState = -1;
                  return;
               }
            }

            sleepMs(100);
         }

      }
   }

   /**
    * Null graphics leaves redrawNeeded set so the next frame retries. The bottom and right bars
    * use the rounded-up half of the spare space and the top and left bars use the offset, which is
    * rounded down, so an odd gap of 21 splits into 10 and 11. The translation lets render draw in
    * view coordinates, and applyClip limits drawing to the view.
    */
   private void renderFrame(GraphicsContext g) {
      if (g == null) {
         this.redrawNeeded = true;
      } else {
         if (screenWidth != this.viewWidth || screenHeight != this.viewHeight) {
            if (this.letterbox) {
               int barHeight = screenHeight - this.viewHeight + 1 >>> 1;
               g.setColor(0xFF000000);
               if (barHeight > 0) {
                  if (this.viewOffsetY > 0) {
                     g.fillRect(0, 0, screenWidth, this.viewOffsetY);
                  }

                  g.fillRect(0, screenHeight - barHeight, screenWidth, barHeight);
               }

               int barWidth = screenWidth - this.viewWidth + 1 >>> 1;
               if (barWidth > 0) {
                  if (this.viewOffsetX > 0) {
                     g.fillRect(0, this.viewOffsetY, this.viewOffsetX, this.viewHeight);
                  }

                  g.fillRect(screenWidth - barWidth, this.viewOffsetY, barWidth, this.viewHeight);
               }
            }

            g.translate(this.viewOffsetX, this.viewOffsetY);
         }

         this.applyClip(g);
         this.render(g);
      }
   }

   @Override
   public final void hideNotify() {
      this.requestState(1);
   }

   @Override
   public final void showNotify() {
      this.requestState(2);
      shownOnce = true;
   }

   @Override
   public final void run() {
      // The constructor starts this thread before the canvas is shown, so nothing proceeds until
      // showNotify runs.
      while (!shownOnce) {
         sleepMs(50);
      }

      this.applyOrientation();
      initInputQueue();
      this.waitUntilShown();
      this.resizePending = false;
      this.updateSize();
      // State 3 is set before event 0, so later hide and show requests are treated as arriving
      // while running.
      state = 3;
      this.onStateChange(0);
      // Two collection and finalization rounds run before the first frame.
      System.gc();
      System.runFinalization();
      System.gc();
      System.runFinalization();

      // Each pass handles a resize, then pause/resume, then frame work. Frame work runs only when
      // the canvas is shown and not paused, or on the single pass right after entering pause.
      while (state != 4) {
         this.checkResize();
         this.justPaused = false;
         this.handlePauseResume();
         if (this.isShown() && this.currentMode != 1 || this.justPaused) {
            this.updateFrameTiming();
            this.processTasks();
            this.update();
            // The state is rechecked after update and after audio, since either can end the game
            // through requestState(3).
            if (state == 4) {
               break;
            }

            if (this.audio != null && this.isShown() && this.currentMode != 1 && !this.justPaused) {
               this.audio.run();
            }

            if (state == 4) {
               break;
            }

            if (this.isShown() && this.currentMode != 1 || this.justPaused) {
               this.letterbox = this.redrawNeeded;
               this.redrawNeeded = false;
               this.renderFrame(this.getGraphics());
               this.flush();
            }
         } else {
            // While hidden or paused, the loop polls every 100 ms and resets timing, so the gap is
            // not counted as a slow frame.
            sleepMs(100);
            this.resetTiming = true;
         }

         Thread.yield();
      }

      // After the loop ends, input queue flags are reset and the static instance is cleared.
      if (state == 4) {
         InputEventQueue.setEnabled(false);
         InputEventQueue.clear();
         InputEventQueue.setBlocked(false);
         InputEventQueue.setPaused(false);
         instance = null;
      }

   }

   /**
    * Loops until no request is pending. Entering pause blocks and releases input, raises event 1,
    * and sets justPaused. A hide is consumed at once. A show waits while the canvas is hidden,
    * then polls every 250 ms until 750 ms have passed since pauseStart. It then rechecks under the
    * monitor in case another request replaced it, and resumes with events 2 and 5. A new hide
    * during these waits ends the inner loops, and the outer loop handles it.
    */
   private void handlePauseResume() {
      while (this.pendingState != -1) {
         if (this.currentMode != 1) {
            InputEventQueue.setBlocked(true);
            InputEventQueue.releaseAll();
            InputEventQueue.setPaused(false);
            this.onStateChange(1);
            this.currentMode = 1;
            this.justPaused = true;
         }

         Thread thread = gameThread;
         if (thread == null) {
            break;
         }

         synchronized (thread) {
            if (this.pendingState == 1) {
               this.pendingState = -1;
            }
         }

         while (this.pendingState == 2 && !this.isShown()) {
            sleepMs(50);
         }

         // Resume only after the screen has been shown for a while.
         while (this.pendingState == 2 && this.isShown()) {
            if ((int) (System.currentTimeMillis() - this.pauseStart) < 750) {
               sleepMs(250);
               continue;
            }

            synchronized (thread) {
               if (this.pendingState != 2) {
                  continue;
               }

               this.pendingState = -1;
            }

            this.onStateChange(2);
            InputEventQueue.setPaused(false);
            InputEventQueue.setBlocked(false);
            this.currentMode = 2;
            this.onStateChange(5);
         }
      }
   }

   /**
    * updateSize returns true, so every flagged resize raises event 4.
    */
   private void checkResize() {
      if (this.resizePending) {
         if (this.updateSize()) {
            this.onStateChange(4);
         }

         this.resizePending = false;
      }

   }

   /**
    * Copies the canvas size into the static screen fields and applies the requested view size
    * again.
    */
   private boolean updateSize() {
      screenWidth = getWidth();
      screenHeight = getHeight();
      this.setViewSize(this.requestedWidth, this.requestedHeight);
      return true;
   }

   /**
    * State 4 ends the run loop and makes requestState ignore further requests.
    */
   private void terminate() {
      state = 4;
      RpResources.clearCache();
      if (this.audio != null) {
         this.audio.shutdown();
      }

   }

   public final void applyClip(GraphicsContext g) {
      g.setClip(0, 0, this.viewWidth, this.viewHeight);
   }

   /**
    * Created lazily; this getter is not synchronized.
    */
   private Object getTaskLock() {
      if (this.taskLock == null) {
         this.taskLock = new Object();
      }

      return this.taskLock;
   }

   /**
    * Nonpositive values return at once, and waits of 50 ms or more yield first. An interrupt ends
    * the sleep early without reporting it.
    */
   public static void sleepMs(int millis) {
      if (millis > 0) {
         if (millis >= 50) {
            Thread.yield();
         }

         try {
            Thread.sleep(millis);
         } catch (InterruptedException e) {
         }

      }
   }

   /**
    * Converts the platform's requested orientation into this class's modes: platform 0 becomes 2
    * (landscape, as applyOrientation uses it), 1 becomes 1 (portrait), and anything else becomes
    * 0.
    */
   private static int getOrientationMode() {
      int mode;
      switch (AppContext.getActivity().getRequestedOrientation()) {
      case 0:
         mode = 2;
         break;
      case 1:
         mode = 1;
         break;
      default:
         mode = 0;
      }

      return mode;
   }

   /**
    * The inverse of getOrientationMode, with mode 0 sent as -1. Unknown modes return false without
    * calling the platform.
    */
   private static boolean setOrientation(int mode) {
      boolean result;
      switch (mode) {
      case 0:
         AppContext.getActivity().setRequestedOrientation(-1);
         result = true;
         break;
      case 1:
         AppContext.getActivity().setRequestedOrientation(1);
         result = true;
         break;
      case 2:
         AppContext.getActivity().setRequestedOrientation(0);
         result = true;
         break;
      default:
         result = false;
      }

      return result;
   }

   public static GameImage createRgbImage(int[] rgb, int width, int height, boolean processAlpha) {
      return GameImage.createRGBImage(rgb, width, height, processAlpha);
   }

   public static int getScreenWidth() {
      return screenWidth;
   }

   public static int getScreenHeight() {
      return screenHeight;
   }

   public static void drawRect(GraphicsContext g, int x, int y, int width, int height) {
      g.drawRect(x, y, width, height);
   }

   public static void drawRoundRect(GraphicsContext g, int x, int y, int width, int height, int arcWidth, int arcHeight) {
      g.drawRoundRect(x, y, width, height, arcWidth, arcHeight);
   }

   public static void fillRect(GraphicsContext g, int x, int y, int width, int height) {
      g.fillRect(x, y, width, height);
   }

   public static void fillRoundRect(GraphicsContext g, int x, int y, int width, int height, int arcWidth, int arcHeight) {
      g.fillRoundRect(x, y, width, height, arcWidth, arcHeight);
   }

   /**
    * Bits 2 and 32 move y up by half or all of the image height; bit 2 takes priority because it
    * selects the shift. Bits 1 and 8 do the same for x with the width. Example: a 40x20 image with
    * anchor 3 is drawn at x - 20, y - 10.
    */
   public static void drawImageAligned(GraphicsContext g, GameImage image, int x, int y, int anchor) {
      int drawX = x;
      int drawY = y;
      if ((anchor & 34) != 0) {
         drawY = y - (image.getHeight() >> ((anchor & 2) >> 1));
      }

      if ((anchor & 9) != 0) {
         drawX = x - (image.getWidth() >> (anchor & 1));
      }

      g.drawImage(image, drawX, drawY, 0 | 16 | 4);
   }

   private static int normalizeKey(int keyCode) {
      return keyCode;
   }

   /**
    * Valid slots are 1–63; 0 and anything outside that range give -1.
    */
   private static int toKeyIndex(int keyCode) {
      if (keyCode == 0) {
         return -1;
      } else if (keyCode < 64 && keyCode >= 0) {
         if (keyCode < 0) {
            keyCode = 63 - keyCode;
         }

         return keyCode;
      } else {
         return -1;
      }
   }

   public static void appendInt(StringBuffer buffer, int value) {
      appendIntPadded(buffer, value, 0);
   }

   public static void appendIntPadded(StringBuffer buffer, int value, int minDigits) {
      appendPaddedInt(buffer, value, minDigits, buffer.length());
   }

   /**
    * Digits are inserted at the same place, last digit first, so each new digit lands left of the
    * earlier ones, and then zeros pad up to minDigits. Negative values get '-' at the position
    * with the digits after it. Example: -7 with minDigits 3 gives "-007".
    */
   public static void appendPaddedInt(StringBuffer buffer, int value, int minDigits, int position) {
      int insertAt = position;
      int remaining = value;
      if (value < 0) {
         buffer.insert(position, '-');
         remaining = -value;
         insertAt = position + 1;
      }

      // Below 65536, the product 52429·n stays under 2^32 and >>> reads it as unsigned, so the
      // quotient is exact; 1234 gives 123 and the digit 4. Larger magnitudes are inserted by
      // StringBuffer without padding.
      if (remaining < 65536) {
         while (true) {
            // Division by 10 via multiply and shift.
            int quotient = 52429 * remaining >>> 19;
            // The remainder is n minus 8q plus 2q, and adding 48 turns it into its digit
            // character.
            buffer.insert(insertAt, (char) (remaining - ((quotient << 3) + (quotient << 1)) + 48));
            --minDigits;
            if (quotient == 0) {
               while (minDigits > 0) {
                  --minDigits;
                  buffer.insert(insertAt, '0');
               }

               break;
            }

            remaining = quotient;
         }
      } else {
         buffer.insert(insertAt, remaining);
      }

   }

   public static void writeBoolean(boolean value) {
      writeByte((byte) (value ? 1 : 0));
   }

   /**
    * The write helpers store values big-endian at writePos and advance it. Overrunning the buffer
    * throws an array index exception.
    */
   public static void writeByte(byte value) {
      writeBuffer[writePos++] = value;
   }

   public static void writeChar(char value) {
      writeShort((short) value);
   }

   public static void writeShort(short value) {
      writeBuffer[writePos++] = (byte) (value >> 8);
      writeBuffer[writePos++] = (byte) value;
   }

   public static void writeInt(int value) {
      writeBuffer[writePos++] = (byte) (value >> 24);
      writeBuffer[writePos++] = (byte) (value >> 16);
      writeBuffer[writePos++] = (byte) (value >> 8);
      writeBuffer[writePos++] = (byte) value;
   }

   /**
    * Writes the char count as two big-endian bytes, then only the low byte of each char, so only
    * characters up to 255 survive; readString reverses this.
    */
   public static void writeString(String s) {
      int length = s.length();
      writeChar((char) length);

      for (int i = 0; i < length; ++i) {
         writeBuffer[writePos++] = (byte) s.charAt(i);
      }
   }

   public static boolean readBoolean() {
      return readByte() != 0;
   }

   public static byte readByte() {
      return readBuffer[readPos++];
   }

   /**
    * The & 255 masks stop the sign of a low byte from spreading into the higher bits.
    */
   public static short readShort() {
      return (short) (readBuffer[readPos++] << 8 | readBuffer[readPos++] & 255);
   }

   public static char readChar() {
      return (char) readShort();
   }

   public static int readInt() {
      return readBuffer[readPos++] << 24 | (readBuffer[readPos++] & 255) << 16 | (readBuffer[readPos++] & 255) << 8 | readBuffer[readPos++] & 255;
   }

   public static long readLong() {
      // The low int is masked so its sign extension cannot overwrite the high half.
      return (long) readInt() << 32 | (long) readInt() & 4294967295L;
   }

   /**
    * Reads the count, widens each following byte unsigned into a char, then advances readPos past
    * them.
    */
   public static String readString() {
      char count = readChar();
      char[] buffer = new char[count];

      for (int i = 0; i < count; ++i) {
         buffer[i] = (char) (readBuffer[readPos + i] & 255);
      }

      readPos += count;
      return new String(buffer);
   }

   public static void notifyPointerPressed(int x, int y, int pointerId, long time) {
      if (InputEventQueue.isEnabled()) {
         // Pressed, dragged and released post phases 1, 2 and 3; nothing is posted while the queue
         // is disabled.
         InputEventQueue.post((byte) 0, x, y, (byte) 1, time);
      }

   }

   public static void notifyPointerDragged(int x, int y, int pointerId, long time) {
      if (InputEventQueue.isEnabled()) {
         InputEventQueue.post((byte) 0, x, y, (byte) 2, time);
      }

   }

   public static void notifyPointerReleased(int x, int y, int pointerId, long time) {
      if (InputEventQueue.isEnabled()) {
         InputEventQueue.post((byte) 0, x, y, (byte) 3, time);
      }

   }

   /**
    * Overwrites the last four bytes with the inverted CRC of everything before them, big-endian,
    * starting from a fixed seed. The array needs at least four bytes.
    */
   public static void appendChecksum(byte[] data) {
      int length = data.length - 4;
      int crc = ~updateCrc(-1269336406, data, 0, length);
      data[length] = (byte) (crc >> 24);
      data[length + 1] = (byte) (crc >> 16);
      data[length + 2] = (byte) (crc >> 8);
      data[length + 3] = (byte) crc;
   }

   // First char is the length; following chars hold the low bits,
   // later chars supply the high bits seven bytes at a time.
   public static byte[] unpackBytes(String packedString) {
      int length = packedString.charAt(0);
      byte[] result = new byte[length];
      int bytePos = 0;

      for (int i = 1; i < packedString.length(); ++i) {
         char c = packedString.charAt(i);
         // Example: length 3 needs 1 + 3 + 1 chars. Char 4's bits 0, 1 and 2 become bit 7 of bytes
         // 0, 1 and 2, and each later char covers seven more bytes starting from its bit 0.
         if (i <= result.length) {
            result[i - 1] = (byte) c;
         } else {
            for (int shift = 7; shift > 0 && bytePos < result.length; --shift, ++bytePos) {
               result[bytePos] |= (byte) (c << shift & 128);
            }
         }
      }

      return result;
   }

   /**
    * The file is named after the slot. Null data deletes the file and returns the result of the
    * delete. Otherwise true requires the open, the write and the close to succeed; a failed write
    * still closes the stream.
    */
   public static boolean savePersistedData(int slotId, byte[] data) {
      boolean result = false;
      String fileName = "JgDataPersistence" + slotId;
      if (data != null) {
         try {
            FileOutputStream fos = AppContext.getActivity().openFileOutput(fileName, 0);
            result = true;

            try {
               fos.write(data);
            } catch (IOException e) {
               result = false;
            }

            fos.close();
         } catch (IOException e) {
            result = false;
         }
      } else {
         result = AppContext.getActivity().deleteFile(fileName);
      }

      return result;
   }

   /**
    * Reads the whole file one byte at a time through a buffer. available() only sizes the initial
    * buffer, which falls back to 1024 when it is zero. Returns null if the file cannot be opened
    * or a read fails.
    */
   public static byte[] readPersistedData(int slotId) {
      byte[] data = null;
      String fileName = "JgDataPersistence" + slotId;

      try {
         BufferedInputStream is = new BufferedInputStream(AppContext.getActivity().openFileInput(fileName));
         int availableBytes = is.available();
         if (availableBytes <= 0) {
            availableBytes = 1024;
         }

         ByteArrayOutputStream baos = new ByteArrayOutputStream(availableBytes);

         try {
            int byteValue;
            while ((byteValue = is.read()) != -1) {
               baos.write(byteValue);
            }

            data = baos.toByteArray();
         } catch (IOException e) {
            data = null;
         }

         is.close();
         baos.close();
      } catch (IOException e) {
         data = null;
      }

      return data;
   }

   static {
      // Slots 16–25 get 48–57, the character codes of '0'–'9'. Slots left unset stay 0 and never
      // match a key.
      keyMap = new int[64];
      keyMap[1] = -1;
      keyMap[2] = -3;
      keyMap[3] = 35;
      keyMap[4] = -8;
      keyMap[5] = -4;
      keyMap[6] = -2;
      keyMap[7] = -8;
      keyMap[8] = -5;
      keyMap[9] = -10;
      keyMap[10] = 42;
      keyMap[11] = -16;
      keyMap[12] = -17;
      keyMap[13] = -13;
      keyMap[14] = -14;
      keyMap[15] = -9;
      for (int i = 0; i < 10; ++i) {
         keyMap[i + 16] = i + 48;
      }

      keyMap[26] = -11;
      keyMap[27] = -6;
      keyMap[29] = -7;
      keyMap[30] = -24;
      keyMap[31] = -25;
      keyMap[32] = -26;
      keyMap[33] = -27;
      keyMap[34] = -28;
      keyMap[35] = -23;
      keyMap[36] = -20;
      keyMap[37] = -21;
      keyMap[39] = -22;
      keyMap[40] = -15;
   }
}
