package app.webview3;

import android.view.View;

import com.ixtefen.unity.webview.UnityWebViewActivity;

/**
 * Puts the system UI back into its hidden state after the user reveals it.
 */
public final class SystemUiVisibilityListener implements View.OnSystemUiVisibilityChangeListener {
    public final UnityWebViewActivity activity;

    public SystemUiVisibilityListener(UnityWebViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onSystemUiVisibilityChange(int visibility) {
        // Restore the activity's flags once the fullscreen bit has been cleared
        if ((visibility & 4) == 0) {
            View decorView = this.activity.getWindow().getDecorView();
            // Reapplies the class-wide systemUiFlags instead of whatever visibility the system
            // just set.
            decorView.setSystemUiVisibility(UnityWebViewActivity.systemUiVisibility);
        }
    }
}
