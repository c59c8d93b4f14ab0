/*
 * Second stage of answering: checks again that the session is still current, because setting the
 * description finishes later. It then reports the outcome of setting the fixed answer to the
 * callback held by the CreateAnswerObserver that created it.
 */
package com.ixtefen.android.vodka.engine;

import sdp.SdpObserverAdapter;

import logging.Logger;

import util.LogSanitizer;

import org.webrtc.SessionDescription;

class SetLocalAnswerObserver extends SdpObserverAdapter {
    final CreateAnswerObserver parent;
    final SessionDescription answer;

    SetLocalAnswerObserver(CreateAnswerObserver parent, SessionDescription answer) {
        this.parent = parent;
        this.answer = answer;
    }

    @Override
    public void onSetFailure(String error) {
        if (WebRTCEngine.isCurrentSession(this.parent.engine, this.parent.peerConnection, this.parent.sessionId, "createServerAnswer.setLocalDescription.onSetFailure")) {
            Logger.tag("WebRTCEngine").error("Set local description (answer) failed: %s", LogSanitizer.sanitize(error));
            if (this.parent.callback != null) {
                this.parent.callback.onFailure(error);
            }
        }
    }

    @Override
    public void onSetSuccess() {
        if (WebRTCEngine.isCurrentSession(this.parent.engine, this.parent.peerConnection, this.parent.sessionId, "createServerAnswer.setLocalDescription.onSetSuccess")) {
            if (WebRTCEngine.isVerboseLogging(this.parent.engine)) {
                Logger.tag("WebRTCEngine").debug("Local description (answer) set successfully: %s", LogSanitizer.sanitize(this.answer.description));
            }
            if (this.parent.callback != null) {
                // Delivers the SDP that was set, meaning the fixed answer rather than the one
                // first created.
                this.parent.callback.onSuccess(this.answer.description);
            }
        }
    }
}
