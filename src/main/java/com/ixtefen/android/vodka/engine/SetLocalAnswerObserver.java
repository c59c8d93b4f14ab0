package com.ixtefen.android.vodka.engine;

import sdp.SdpObserverAdapter;

import logging.Logger;

import util.LogSanitizer;

import org.webrtc.SessionDescription;

/**
 * Finishes the answer flow. The session is checked again because it may have changed since the
 * answer was created.
 */
class SetLocalAnswerObserver extends SdpObserverAdapter {
    final CreateAnswerObserver parent;
    final SessionDescription answer;

    SetLocalAnswerObserver(CreateAnswerObserver getAnswerObserver, SessionDescription answer) {
        this.parent = getAnswerObserver;
        this.answer = answer;
    }

    @Override
    public void onSetFailure(String s) {
        CreateAnswerObserver getAnswerObserver = this.parent;
        if (WebRTCEngine.isCurrentSession(getAnswerObserver.engine, getAnswerObserver.peerConnection, getAnswerObserver.sessionId, "createServerAnswer.setLocalDescription.onSetFailure")) {
            Logger.tag("WebRTCEngine").error("Set local description (answer) failed: %s", LogSanitizer.sanitize(s));
            // With no callback, a failure is only logged.
            if (this.parent.callback != null) {
                this.parent.callback.onFailure(s);
            }
        }
    }

    @Override
    public void onSetSuccess() {
        CreateAnswerObserver getAnswerObserver = this.parent;
        if (WebRTCEngine.isCurrentSession(getAnswerObserver.engine, getAnswerObserver.peerConnection, getAnswerObserver.sessionId, "createServerAnswer.setLocalDescription.onSetSuccess")) {
            if (WebRTCEngine.isVerboseLogging(this.parent.engine)) {
                Logger.tag("WebRTCEngine").debug("Local description (answer) set successfully: %s", LogSanitizer.sanitize(this.answer.description));
            }
            if (this.parent.callback != null) {
                // Reports the fixed answer that was actually set.
                this.parent.callback.onSuccess(this.answer.description);
            }
        }
    }
}
