// Stand-in for the Unity engine's player activity (com.unity3d.player.UnityPlayerActivity), not the engine: a plain
// Activity that creates the player stand-in and shows its view, and takes whether the player follows start/stop rather
// than pause/resume.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {
    protected UnityPlayer mUnityPlayer;
    /** Whether the player would pause and resume with the activity's stop and start rather than its pause and resume. */
    private boolean useStartStop;

    /**
     * Stored only; this stub never pauses or resumes the player from either pair of callbacks.
     */
    public void setUseStartStopInsteadOfPauseResume(boolean useStartStop) {
        this.useStartStop = useStartStop;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUnityPlayer = new UnityPlayer(this);
        setContentView(mUnityPlayer.GLView());
        mUnityPlayer.GLView().requestFocus();
    }

    @Override
    protected void onDestroy() {
        if (mUnityPlayer != null) mUnityPlayer.quit();
        super.onDestroy();
    }
}
