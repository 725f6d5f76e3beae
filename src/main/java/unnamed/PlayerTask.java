package unnamed;

/** A player operation that runs and is later told it has finished. */
public abstract class PlayerTask
{
    /**
     * An implementation may report its own completion by calling seekFinished.
     */
    public abstract void execute();

    public abstract void seekFinished();
}
