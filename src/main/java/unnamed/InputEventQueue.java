/*
 * Buffers pointer events in a fixed 20-slot ring of reusable InputEvent objects that a consumer
 * drains one at a time. post makes coordinates relative to the view offset, clips them to a bounds
 * rectangle and rewrites event types so each pointer's hold and release sequence stays consistent.
 * It then hands them to enqueue, which stores each event and records the pointer's held state and
 * last position. poll copies the head event into the current fields that the getters expose.
 * queueLock guards the ring and stateLock guards the bounds; init must run before post or
 * releaseAll, and setEnabled(true) allocates the ring.
 */
package unnamed;

public final class InputEventQueue {
    private static int originX;
    private static int originY;
    private static int width;
    private static int height;
    private static int requestedWidth;
    private static int requestedHeight;
    private static int head;
    private static int tail;
    private static InputEvent[] events;
    private static boolean[] pressed;
    private static int[] lastX;
    private static int[] lastY;
    private static long[] lastTime;
    private static boolean captureAll;
    private static boolean paused;
    private static boolean blocked;
    private static int offsetX;
    private static int offsetY;
    private static int size;
    private static int currentX;
    private static int currentY;
    private static byte currentType;
    private static byte currentId;
    private static boolean enabled;
    private static final Object queueLock;
    private static final Object stateLock;
    private static final long startTime;

    private InputEventQueue() {
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static void refreshBounds() {
        // A negative requested size means follow the view size, so setBounds is re-run to pick up
        // the canvas's current dimensions; fixed sizes are left unchanged.
        if (requestedWidth < 0 || requestedHeight < 0) {
            setBounds(originX, originY, requestedWidth, requestedHeight);
        }

        setOffset(GameCanvas2.instance.viewOffsetX, GameCanvas2.instance.viewOffsetY);
    }

    public static boolean poll() {
        boolean result = false;
        // Size is read outside the lock as a cheap early exit. Enabled and size are checked again
        // under the lock because clear or setEnabled may have emptied the queue meanwhile.
        if (size > 0 && !paused) {
            synchronized (queueLock) {
                if (enabled && size > 0) {
                    InputEvent event = events[head];
                    currentX = event.x;
                    currentY = event.y;
                    currentType = event.type;
                    currentId = event.id;
                    --size;
                    // Head wraps modulo the ring length, so head 19 becomes 0.
                    head = (head + 1) % 20;
                    result = true;
                }
            }
        }

        return result;
    }

    public static void clear() {
        synchronized (queueLock) {
            size = 0;
            // Tail sits one slot behind head, so the first enqueue advances it to slot 0, the same
            // slot head reads next.
            tail = 19;
            head = 0;
            currentX = 0;
            currentY = 0;
            currentType = 0;
        }
    }

    public static int getCurrentX() {
        return currentX;
    }

    public static int getCurrentY() {
        return currentY;
    }

    public static byte getCurrentType() {
        return currentType;
    }

    public static void init() {
        requestedWidth = requestedHeight = -1;
        width = GameCanvas2.instance.viewWidth;
        height = GameCanvas2.instance.viewHeight;
        // Per-pointer state is indexed by id, and these arrays hold one entry; post accepts only
        // id 0 unless captureAll is set.
        lastX = new int[1];
        lastY = new int[1];
        lastTime = new long[1];
        pressed = new boolean[1];
    }

    public static void releaseAll() {
        long time = System.currentTimeMillis();
        for (int i = 0; i < pressed.length; i++) {
            if (pressed[i]) {
                // Every held pointer gets a synthesized type 3 at its last position, and all of
                // them share one timestamp.
                enqueue((byte) i, lastX[i], lastY[i], (byte) 3, time);
            }
        }
    }

    private static void swap(int i, int j) {
        InputEvent temp = events[i];
        events[i] = events[j];
        events[j] = temp;
    }

    // Advances the tail slot; when the ring is full, the oldest entries are dropped.
    private static void consumeHead() {
        tail = (tail + 1) % 20;
        // Once tail catches up with head, the next write would overwrite unread data, so one or
        // two old events are discarded to make room.
        if (size > 0 && tail == head) {
            int skipped = 0;
            int index = head;
            byte eventType = events[index].type;
            int advance = 1;
            // A type 3 at head is kept: the scan moves to the next slot, and the later swap with
            // head carries the type 3 forward so that a different event is dropped.
            if (eventType == 3) {
                index = (index + 1) % 20;
                eventType = events[index].type;
                skipped = 1;
            }

            if (eventType == 1) {
                boolean shouldSwap = true;
                // A type 1 followed directly by a type 3 is dropped together with it (advance 2);
                // otherwise the type 1 is swapped one slot forward, so the event after it is lost
                // instead.
                if (events[(index + 1) % 20].type == 3) {
                    shouldSwap = false;
                    advance = 2;
                }

                if (shouldSwap) {
                    swap(index, (index + 1) % 20);
                }
            }

            if (skipped != 0) {
                swap(head, advance >= 2 ? (index + 1) % 20 : index);
            }

            // For example, head 5 holding types 1 and 3 in slots 5 and 6 moves head to 7 and
            // lowers size by 2.
            head = (head + advance) % 20;
            size -= advance;
        }
    }

    public static void post(byte id, int x, int y, byte type, long time) {
        if (!blocked && (captureAll || id == 0)) {
            // Coordinates are shifted by the view offset before the bounds test, and the bounds
            // are read under stateLock so setBounds cannot change them midway.
            x -= offsetX;
            y -= offsetY;
            boolean validState = false;
            synchronized (stateLock) {
                if (x >= originX && y >= originY && x < originX + width && y < originY + height) {
                    validState = true;
                }
                // An out-of-bounds event for a held pointer is clamped to the nearest edge and
                // turned into a release; x = originX + width + 10 becomes originX + width - 1.
                if (!validState && pressed[id]) {
                    if (x < originX) {
                        x = originX;
                    } else if (x >= originX + width) {
                        x = originX + width - 1;
                    }

                    if (y < originY) {
                        y = originY;
                    } else if (y >= originY + height) {
                        y = originY + height - 1;
                    }

                    validState = true;
                    type = 3;
                }
            }

            if (validState) {
                // For a pointer that is not held, a release has nothing to end and is dropped, and
                // a type 2 starts a hold, so it becomes a type 1.
                if (!pressed[id]) {
                    if (type == 3) {
                        return;
                    }

                    if (type == 2) {
                        type = 1;
                    }
                }

                // A second type 1 while the pointer is already held first closes the earlier hold
                // with a release at its stored position and time.
                if (type == 1 && pressed[id]) {
                    enqueue(id, lastX[id], lastY[id], (byte) 3, lastTime[id]);
                }

                enqueue(id, x, y, type, time);
            }
        }
    }

    private static boolean setBounds(int x, int y, int boundsWidth, int boundsHeight) {
        synchronized (stateLock) {
            requestedWidth = boundsWidth;
            requestedHeight = boundsHeight;
            originX = x;
            originY = y;
            // Negative sizes fall back to the view size, while requestedWidth and requestedHeight
            // keep the negative value so refreshBounds repeats this lookup.
            if (boundsWidth < 0) {
                width = GameCanvas2.instance.viewWidth;
            } else {
                width = boundsWidth;
            }

            if (boundsHeight < 0) {
                height = GameCanvas2.instance.viewHeight;
            } else {
                height = boundsHeight;
            }
        }

        return true;
    }

    private static void enqueue(byte id, int x, int y, byte type, long time) {
        synchronized (queueLock) {
            // When disabled the ring is null and nothing is stored, but the held state below is
            // still updated.
            if (enabled) {
                consumeHead();
                ++size;
                InputEvent event = events[tail];
                // Coordinates are narrowed to short, and time is stored as int milliseconds since
                // startTime.
                event.x = (short) x;
                event.y = (short) y;
                event.type = type;
                event.id = id;
                event.time = (int) (time - startTime);
            }
        }

        // types 1 and 2 leave the pointer held; 3 releases it
        pressed[id] = type == 1 || type == 2;
        lastX[id] = x;
        lastY[id] = y;
        lastTime[id] = time;
    }

    public static boolean setEnabled(boolean enable) {
        synchronized (queueLock) {
            if (enabled != enable) {
                enabled = enable;
                if (enabled) {
                    // Enabling allocates 20 InputEvent objects that are reused from then on; clear
                    // runs while queueLock is held, which Java allows because monitors are
                    // reentrant.
                    events = new InputEvent[20];

                    for (int i = events.length - 1; i >= 0; --i) {
                        events[i] = new InputEvent();
                    }

                    clear();
                } else {
                    // Disabling drops the ring and zeroes size, so poll and enqueue store and
                    // return nothing until it is re-enabled.
                    events = null;
                    size = 0;
                }
            }

            return true;
        }
    }

    static {
        queueLock = new Object();
        stateLock = new Object();
        // Class-load time becomes the base for the relative event times written by enqueue.
        startTime = System.currentTimeMillis();
    }

    public static void setPaused(boolean paused) {
        InputEventQueue.paused = paused;
    }

    public static void setBlocked(boolean blocked) {
        InputEventQueue.blocked = blocked;
    }

    private static void setOffset(int x, int y) {
        offsetX = x;
        offsetY = y;
    }
}
