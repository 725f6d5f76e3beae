package unnamed;

/** Reads at the shared read position that RpResources.getLength sets. */
public final class DataReader
{
    /**
     * All reads go through GameCanvas2, so every reader shares one position.
     */
    public final byte readByte() {
        return GameCanvas2.readByte();
    }

    public final short readShort() {
        return GameCanvas2.readShort();
    }

    public final boolean readBoolean() {
        return GameCanvas2.readBoolean();
    }
}
