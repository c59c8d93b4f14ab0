/*
 * Pauses or resumes web view timers as the host's two checks decide, then updates host state. Both
 * checks run each time, with the pause check first.
 */
package app.webview3;

public final class UpdateRunnable implements Runnable {

    public final WebViewHost host;

    public UpdateRunnable(WebViewHost host) {
        this.host = host;
    }

    @Override
    public final void run() {
        if (host.shouldPauseTimers()) {
            WebViewHost.pauseTimers(host);
        }

        if (host.shouldResumeTimers()) {
            WebViewHost.resumeTimers(host);
        }

        WebViewHost.updateState(host);
    }
}
