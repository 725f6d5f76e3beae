/*
 * Lists playback states, each with a duration value and a list of states it may be entered from,
 * which the static block fills after all constants exist. Idle, End and Error accept every state,
 * themselves included, and the others accept only the states listed for them.
 */
package unnamed;

import java.util.Arrays;
import java.util.List;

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
  private List allowedFrom;


  PlayerState(int duration) {
    this.duration = duration;
  }


  /**
   * Returns the fixed-size list built in the static block, so it cannot be added to or removed
   * from.
   */
  public static List getAllowed(PlayerState state) {
    return state.allowedFrom;
  }


  public static PlayerState[] copyValues() {
    return (PlayerState[]) values().clone();
  }


  static {
    Idle.allowedFrom = Arrays.asList(copyValues());
    Initialized.allowedFrom = Arrays.asList(Idle);
    Preparing.allowedFrom = Arrays.asList(Initialized, Stopped);
    Prepared.allowedFrom = Arrays.asList(Initialized, Preparing, Stopped);
    Started.allowedFrom = Arrays.asList(Prepared, Paused, PlaybackCompleted);
    Stopped.allowedFrom = Arrays.asList(Prepared, Started, Paused, PlaybackCompleted);
    Paused.allowedFrom = Arrays.asList(Started);
    PlaybackCompleted.allowedFrom = Arrays.asList(Started);
    End.allowedFrom = Arrays.asList(copyValues());
    Error.allowedFrom = Arrays.asList(copyValues());
  }
}
