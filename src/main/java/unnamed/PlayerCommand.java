/*
 * Models the MediaPlayer state machine for a wrapper. getTargetState gives the state a command
 * leads to, or null for isPlaying and setLooping, which leave it. isAllowed checks the wrapper's
 * current state before the call is made.
 */
package unnamed;

/** MediaPlayer calls, with the state each leads to and the states each is allowed in. */
public enum PlayerCommand
{
    newInstance, reset, setDataSource, prepare, start, stop, release, isPlaying, setLooping;

    public static PlayerState getTargetState(final PlayerCommand command) {
        switch (command) {
            case newInstance:
            case reset:
                return PlayerState.Idle;
            case setDataSource:
                return PlayerState.Initialized;
            case prepare:
                return PlayerState.Prepared;
            case start:
                return PlayerState.Started;
            case stop:
                return PlayerState.Stopped;
            case release:
                return PlayerState.End;
            default:
                return null;
        }
    }

    public boolean isAllowed(final MediaPlayerWrapper wrapper) {
        final PlayerState state = MediaPlayerWrapper.getState(wrapper);
        switch (this) {
            case reset:
                // Reset is allowed from every state but End, including Error, so it can bring a
                // failed player back to Idle.
                return state != PlayerState.End;
            case setDataSource:
                return state == PlayerState.Idle;
            case prepare:
                // Stopped is accepted here because a stopped player must be prepared again before
                // it can start.
                return state == PlayerState.Initialized || state == PlayerState.Stopped;
            case start:
                // Example: start from Stopped is refused, so the path is stop, then prepare
                // (Stopped to Prepared), then start.
                return state == PlayerState.Prepared || state == PlayerState.Started || state == PlayerState.Paused || state == PlayerState.PlaybackCompleted;
            case stop:
                return state == PlayerState.Prepared || state == PlayerState.Started || state == PlayerState.Stopped || state == PlayerState.Paused || state == PlayerState.PlaybackCompleted;
            case isPlaying:
            case setLooping:
                return state != PlayerState.Error && state != PlayerState.End;
            // Covers newInstance and release, which are allowed in any state.
            default:
                return true;
        }
    }
}
