// Stand-in for the Unity engine's player activity (com.unity3d.player.UnityPlayerActivity), not the engine: a plain
// Activity that creates the player stand-in and shows its view.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {
    protected UnityPlayer mUnityPlayer;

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
