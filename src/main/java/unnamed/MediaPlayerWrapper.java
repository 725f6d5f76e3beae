/*
 * Drives an Android MediaPlayer through a guarded state machine. Most player calls are first
 * checked with PlayerCommand.isAllowed, and afterwards transition moves the tracked PlayerState to
 * that command's target state. A player comes either from a file path (a new instance whose data
 * source is the descriptor of a FileInputStream) or from a raw resource id (MediaPlayer.create,
 * recorded directly as Prepared). start rebuilds the player after its first use, then applies the
 * data source, looping and a blocking prepare before starting. Static accessors give other classes
 * in the package the player, state, owner and seek task.
 */
package unnamed;

import android.media.AudioManager;
import android.media.MediaPlayer;

import java.io.FileInputStream;

public final class MediaPlayerWrapper {
  private MediaPlayer player;
  private final String path;
  private final int resId;
  private boolean initialized;
  private PlayerState state = PlayerState.Idle;
  private final MediaPlayerListener listener;
  private PlayerTask seekTask = new SeekTask(this, "seekTo");
  private final DownloadTask owner;

  @Override
  public final String toString() {
    return "state: " + state + ", toString:" + player;
  }

  /**
   * Returns the duration field of the current state as its numeric code.
   */
  public final int getStateCode() {
    return state.duration;
	}

  private synchronized void setStateChecked(PlayerState nextState, PlayerCommand onEvent) {
    // Rules in order: a change to the current state does nothing, Error is left only on reset, and
    // a stop after PlaybackCompleted is ignored. Otherwise the state changes only if the current
    // state is in the target's allowed set, and is silently kept if not.
    if (state == nextState) { return; }
    if (state == PlayerState.Error && onEvent != PlayerCommand.reset) {
      return;
    } else if (state == PlayerState.PlaybackCompleted && onEvent == PlayerCommand.stop) {
      return;
    }

    if (PlayerState.getAllowed(nextState).contains(state)) {
      this.state = nextState;
    }
  }

  private void transition(PlayerCommand onEvent) {
    setStateChecked(PlayerCommand.getTargetState(onEvent), onEvent);
  }

  /**
   * The command passed on is null, so a wrapper in Error can never leave it through this path.
   */
  private void setState(PlayerState nextState) {
    setStateChecked(nextState, null);
  }

  private static String errorMessage(int errorCode) {
    String result = null;

    // Only a dead media server gets a specific message; every other code maps to the generic text.
    switch (errorCode) {
      case MediaPlayer.MEDIA_ERROR_SERVER_DIED: {
        result = "Media server died.";
        break;
      }

      default: {
        result = "Unspecified media player error.";
        break;
      }
    }
    return result;
  }

  private boolean isPlaying() {
    // Returns false without querying the player whenever the current state forbids isPlaying.
    return PlayerCommand.isPlaying.isAllowed(this) ? player.isPlaying() : false;
  }

  private boolean setDataSource(String path)
  throws Exception { if(PlayerCommand.setDataSource.isAllowed(this)) {
      // The file only needs to stay open while setDataSource takes its descriptor, and the finally
      // block closes it even if that call throws.
      FileInputStream in = new FileInputStream(path);
      try {
        player.setDataSource(in.getFD());
      } finally {
        in.close();
      }
      transition(PlayerCommand.setDataSource);
    }
    
    return state == PlayerState.Initialized;
  }

  private void setLooping(boolean looping) {
    if (PlayerCommand.setLooping.isAllowed(this)) {
      player.setLooping(looping);
    }
  }

  private boolean prepareSync() throws Exception {
    boolean result = false;

    if (PlayerCommand.prepare.isAllowed(this)) {
      // The state is changed before the blocking prepare call, so if prepare throws, the exception
      // propagates with the new state already recorded.
      transition(PlayerCommand.prepare);
      player.prepare();
      result = state == PlayerState.Prepared;
    }

    return result;
  }

  private void createPlayer() {
    // Any earlier player is released first, so a rebuild never leaves two live instances.
    close();

    if (path != null) {
      player = new MediaPlayer();
      transition(PlayerCommand.newInstance);
    } else {
      // MediaPlayer.create returns an already prepared player, so the state is assigned directly,
      // skipping the allowed-set check.
      player = MediaPlayer.create(AppContext.getContext(), resId);
      state = PlayerState.Prepared;
    }
    // A rebuilt player needs its listeners again, or it never reports completion.
    if (player != null) { configurePlayer(); }
  }

  private boolean resetPlayer() {
    if (PlayerCommand.reset.isAllowed(this)) {
      player.reset();
      // The stream type and listeners are applied again after reset, before the state returns to
      // Idle.
      configurePlayer();
      transition(PlayerCommand.reset);
    }

    return state == PlayerState.Idle;
  }

  private void configurePlayer() {
    player.setAudioStreamType(AudioManager.STREAM_MUSIC);

    player.setOnCompletionListener(listener);
    player.setOnSeekCompleteListener(listener);
    player.setOnErrorListener(listener);
  }

  private void runSeek() {
    seekTask.execute();
  }

  public final boolean stopPlayback() {
    boolean result = false;

    // After stop, the loop yields until isPlaying reports false before the stop is recorded. The
    // result is true whenever stop was allowed, whatever state follows.
    if (PlayerCommand.stop.isAllowed(this)) {
      // Stop the player
      player.stop();

      // Perform busy-wait
      while (isPlaying()) { Thread.yield(); }
      transition(PlayerCommand.stop);
      result = true;
    }

    return result;
  }

  public final void close() {
    // Nothing happens without a player. When release is allowed, the field is nulled so later
    // calls see no player.
    if (player == null) { return; } else if (PlayerCommand.release.isAllowed(this)) {
      player.release();
      player = null;
      transition(PlayerCommand.release);
    }
  }

  public final boolean start(boolean looping)
  throws Exception {
    // The first call uses the player built by the constructor, and each later call rebuilds it so
    // playback starts from a fresh instance.
    if (initialized) { createPlayer(); }
    setDataSource(path);
    setLooping(looping);
    prepareSync();

    boolean result = false;
    if (PlayerCommand.start.isAllowed(this)) {
      player.start();
      transition(PlayerCommand.start);
      result = (state == PlayerState.Started);
    }

    // Set even when starting failed, so the next call always rebuilds.
    initialized = true;
    return result;
  }

  private MediaPlayerWrapper(DownloadTask owner, String name, String path, int resId) {
    this.owner = owner;

    this.path = path;
    this.resId = resId;

    // Create listener object
    listener = new MediaPlayerListener(this);

    createPlayer();
    configurePlayer();
  }

  public MediaPlayerWrapper(DownloadTask owner, String name, int resId) {
    this(owner, name, null, resId);
  }

  public MediaPlayerWrapper(DownloadTask owner, String name, String path) {
    this(owner, name, path, 0);
  }

  static MediaPlayer getPlayer(MediaPlayerWrapper wrapper) {
    return wrapper.player;
  }

  /**
   * Unlike setStateOf, this assigns the state with no transition checks, so it can leave Error or
   * enter any state.
   */
  static void setStateDirect(MediaPlayerWrapper wrapper, PlayerState state) {
    wrapper.state = state;
  }

  static void setStateOf(MediaPlayerWrapper wrapper, PlayerState state) {
    wrapper.setState(state);
  }

  static void runSeekOf(MediaPlayerWrapper wrapper) {
    wrapper.runSeek();
  }

  static String describeError(MediaPlayerWrapper wrapper, int what) {
    return errorMessage(what);
  }

  static DownloadTask getOwner(MediaPlayerWrapper wrapper) {
    return wrapper.owner;
  }

  static PlayerTask getSeekTask(MediaPlayerWrapper wrapper) {
    return wrapper.seekTask;
  }

  static PlayerState getState(MediaPlayerWrapper wrapper) {
    return wrapper.state;
  }
}
