package unnamed;

/** Seeking of a wrapped player; nothing seeks, so it only reports. */
public class SeekTask extends PlayerTask
{
    private final MediaPlayerWrapper wrapper;
    private final String name;

    public SeekTask(final MediaPlayerWrapper wrapper, final String name) {
        this.wrapper = wrapper;
        this.name = name;
    }

    @Override
    public void execute() {
        // Reports completion at once, with the name as the event and null as the data.
        this.seekFinished();
    }

    @Override
    public void seekFinished() {
        MediaPlayerWrapper.getOwner(this.wrapper).notifyListeners(this.name, null);
    }
}
