package unnamed;

import java.util.Arrays;
import java.util.List;

/**
 * Each state's list names the states it may be entered from, and duration is a per-state value.
 */
public enum PlayerState {
  Idle(200),
  Initialized(200),
  Preparing(200),
  Prepared(300),
  Started(400),
  Stopped(300),
  Paused(300),
  PlaybackCompleted(300),
  End(0),
  Error(200), ;

  public final int duration;
  private List allowedNext;


  PlayerState(int duration) {
    this.duration = duration;
  }


  /**
   * Returns the shared list itself. It has a fixed size, but elements can still be set.
   */
  public static List getAllowed(PlayerState state) {
    return state.allowedNext;
  }


  public static PlayerState[] copyValues() {
    return (PlayerState[]) values().clone();
  }


  static {
    // Idle, End and Error accept entry from any state. Each gets its own copied array so the lists
    // stay independent.
    Idle.allowedNext = Arrays.asList(copyValues());
    Initialized.allowedNext = Arrays.asList(Idle);
    Preparing.allowedNext = Arrays.asList(Initialized, Stopped);
    Prepared.allowedNext = Arrays.asList(Initialized, Preparing, Stopped);
    Started.allowedNext = Arrays.asList(Prepared, Paused, PlaybackCompleted);
    Stopped.allowedNext = Arrays.asList(Prepared, Started, Paused, PlaybackCompleted);
    Paused.allowedNext = Arrays.asList(Started);
    PlaybackCompleted.allowedNext = Arrays.asList(Started);
    End.allowedNext = Arrays.asList(copyValues());
    Error.allowedNext = Arrays.asList(copyValues());
  }
}
