/*
 * Forwards Android MediaPlayer completion, error and seek-complete callbacks to the wrapper that
 * owns the player. Callbacks from any player other than the wrapper's current one are ignored.
 * Completion and error update the wrapper's state and send the owner's listeners an "endOfMedia"
 * or "error" event. A completed seek finishes the wrapper's pending seek task.
 */
package unnamed;

import android.media.MediaPlayer;

public final class MediaPlayerListener implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

    public final MediaPlayerWrapper wrapper;

    MediaPlayerListener(final MediaPlayerWrapper wrapper) {
        this.wrapper = wrapper;
    }

    @Override
    public final void onCompletion(final MediaPlayer mediaplayer) {
        // Comparing identity against the wrapper's current player drops callbacks from any other
        // player instance.
        if (mediaplayer == MediaPlayerWrapper.getPlayer(this.wrapper)) {
            MediaPlayerWrapper.setStateDirect(this.wrapper, PlayerState.PlaybackCompleted);
            MediaPlayerWrapper.getOwner(this.wrapper).notifyListeners("endOfMedia", Long.valueOf(-1L));
        }
    }

    @Override
    public final boolean onError(final MediaPlayer mediaplayer, final int what, final int extra) {
        if (mediaplayer == MediaPlayerWrapper.getPlayer(this.wrapper)) {
            MediaPlayerWrapper.setStateOf(this.wrapper, PlayerState.Error);
            MediaPlayerWrapper.runSeekOf(this.wrapper);
            final String errorMessage = MediaPlayerWrapper.describeError(this.wrapper, what);
            MediaPlayerWrapper.getOwner(this.wrapper).notifyListeners("error", errorMessage);
            // Returning true tells MediaPlayer the error is handled, so it does not also call
            // onCompletion; false leaves foreign players to their own handling.
            return true;
        }
        return false;
    }

    @Override
    public final void onSeekComplete(final MediaPlayer mediaplayer) {
        if (mediaplayer == MediaPlayerWrapper.getPlayer(this.wrapper)) {
            MediaPlayerWrapper.getSeekTask(this.wrapper).seekFinished();
        }
    }

}
