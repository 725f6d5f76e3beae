package unnamed;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The sound bank: one player per slot, each over a copy of its sound file in the app's cache.
 * Sounds play on one channel, so a new sound stops the one before it.
 */
public final class AudioPlayer
{
    private final Player[] players;
    private boolean enabled = true;

    public AudioPlayer(final GameCanvas2 owner, final int slots) {
        this.players = new Player[slots];
    }

    public final boolean isLoaded(final int slot) {
        return this.players[slot] != null;
    }

    public final void load(final int slot, final int rpId, final int loopCount, final int priority) {
        try {
            final String name = RpResources.getName(rpId);
            // The cache file takes only the name after the last '/'; a name without '/' is used
            // whole, since lastIndexOf gives -1 and substring starts at 0.
            final File file = new File(AppContext.getContext().getCacheDir(), name.substring(name.lastIndexOf('/') + 1));
            final FileOutputStream out = new FileOutputStream(file);
            out.write(RpResources.getBytes(rpId));
            out.close();
            // The player is built on the file only after the stream above has written and closed
            // it.
            final DownloadTask player = new DownloadTask(file.getPath(), file.getName(), 0, true);
            player.setLevel(loopCount);
            this.players[slot] = player;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The channel is ignored: this is true while any loaded player is in state 400.
     */
    public final boolean isPlaying(final int channel) {
        for (int i = 0; i < this.players.length; ++i) {
            if (this.players[i] != null && this.players[i].getState() == 400) {
                return true;
            }
        }
        return false;
    }

    public final void play(final int channel, final int slot) {
        if (this.enabled && this.players[slot] != null) {
            // Stopping every player first keeps only one sound playing at a time.
            this.stop(channel);
            try {
                this.players[slot].start();
            }
            catch (MediaException e) {
                e.printStackTrace();
            }
        }
    }

    /** Stops what plays; every channel is the one channel. */
    public final void stop(final int channel) {
        for (int i = 0; i < this.players.length; ++i) {
            if (this.players[i] != null) {
                try {
                    // A stop that fails is ignored, so the remaining players are still stopped.
                    this.players[i].stop();
                }
                catch (MediaException e) {
                }
            }
        }
    }

    public final void setEnabled(final boolean enabled) {
        this.enabled = enabled;
    }

    /** Per-frame tick: a disabled bank lets nothing go on playing. */
    public final void run() {
        // Checked every tick, so sounds started before setEnabled(false) are stopped; the -1
        // channel is ignored like any other.
        if (!this.enabled && this.isPlaying(-1)) {
            this.stop(-1);
        }
    }

    /**
     * Closes and drops every player; a slot must be loaded again before it plays.
     */
    public final void shutdown() {
        for (int i = 0; i < this.players.length; ++i) {
            if (this.players[i] != null) {
                this.players[i].close();
                this.players[i] = null;
            }
        }
    }
}
