/*
 * Listens to a MediaPlayer for the chrome client: completion hides the owner's custom view, errors
 * are reported as unhandled, and preparation does nothing.
 */
package app.webview3;

import android.media.MediaPlayer;

  // implement android.media.MediaPlayer.OnCompletionListener
  // implement android.media.MediaPlayer.OnErrorListener
  // implement android.media.MediaPlayer.OnPreparedListener
  public final class MediaPlayerListener implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener
  {
    public MediaPlayerListener(UnityWebChromeClient owner)
    {
      this.owner = owner;
    }

    // implement android.media.MediaPlayer.OnCompletionListener
    @Override
    public final void onCompletion(android.media.MediaPlayer player)
    {
      owner.onHideCustomView();
    }

    // implement android.media.MediaPlayer.OnErrorListener
    @Override
    public final boolean onError(android.media.MediaPlayer player, int errorType, int errorCode)
    {
      // Returning false marks the error as not handled, so MediaPlayer goes on to call its
      // completion listener, which here also hides the custom view.
      return false;
    }

    // implement android.media.MediaPlayer.OnPreparedListener
    @Override
    public final void onPrepared(android.media.MediaPlayer player)
    {
      // nothing
    }

    public final UnityWebChromeClient owner;
  }
