package unnamed;

/** One queued pointer event: type 1 press, 2 drag, 3 release. */
final class InputEvent
{
    /**
     * Coordinates are shorts, so they must fit in -32768 to 32767.
     */
    short x;
    short y;
    byte type;
    byte id;
    int time;

    InputEvent() {
    }
}
