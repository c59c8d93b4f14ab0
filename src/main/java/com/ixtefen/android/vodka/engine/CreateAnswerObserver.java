/*
 * First stage of answering: takes the result of createAnswer and checks that the peer connection
 * and session id are still current. It then rejects an empty SDP, rewrites the answer through
 * WebRTCEngine.fixAnswerSdp and sets the rewritten answer as local description with a
 * SetLocalAnswerObserver. Each failure goes to the callback's onFailure when a callback exists.
 * Results for a stale session are dropped without any callback.
 */
package com.ixtefen.android.vodka.engine;

import sdp.SdpObserverAdapter;

import logging.Logger;

import util.LogSanitizer;

import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;

class CreateAnswerObserver extends SdpObserverAdapter {
    /**
     * Package-private so SetLocalAnswerObserver can re-check the same session and report to the
     * same callback.
     */
    final WebRTCEngine engine;
    final PeerConnection peerConnection;
    final int sessionId;
    final WebRTCEngine.AnswerCallback callback;

    CreateAnswerObserver(WebRTCEngine engine, PeerConnection peerConnection, int sessionId, WebRTCEngine.AnswerCallback callback) {
        this.engine = engine;
        this.peerConnection = peerConnection;
        this.sessionId = sessionId;
        this.callback = callback;
    }

    @Override
    public void onCreateFailure(String error) {
        if (WebRTCEngine.isCurrentSession(this.engine, this.peerConnection, this.sessionId, "createServerAnswer.onCreateFailure")) {
            Logger.tag("WebRTCEngine").error("Create answer failed: %s", LogSanitizer.sanitize(error));
            WebRTCEngine.AnswerCallback listener = this.callback;
            if (listener != null) {
                listener.onFailure(error);
            }
        }
    }

    @Override
    public void onCreateSuccess(SessionDescription sessionDescription) {
        if (WebRTCEngine.isCurrentSession(this.engine, this.peerConnection, this.sessionId, "createServerAnswer.onCreateSuccess")) {
            SessionDescription fixedAnswer;
            if (sessionDescription == null || sessionDescription.description == null || sessionDescription.description.isEmpty()) {
                Logger.tag("WebRTCEngine").error("Created answer SDP is empty");
                WebRTCEngine.AnswerCallback listener = this.callback;
                if (listener != null) {
                    listener.onFailure("Created answer SDP is empty");
                    return;
                }
                return;
            }
            Logger.tag("WebRTCEngine").info("Local answer created successfully: %s", LogSanitizer.sanitize(sessionDescription.description));
            // Only the rewritten answer is set and reported, so a null or empty fixAnswerSdp
            // result counts as failure.
            fixedAnswer = WebRTCEngine.fixAnswerSdp(this.engine, sessionDescription);
            if (fixedAnswer == null || fixedAnswer.description == null || fixedAnswer.description.isEmpty()) {
                Logger.tag("WebRTCEngine").error("Fixed answer SDP is empty");
                WebRTCEngine.AnswerCallback listener = this.callback;
                if (listener != null) {
                    listener.onFailure("Fixed answer SDP is empty");
                    return;
                }
                return;
            }
            try {
                this.peerConnection.setLocalDescription(new SetLocalAnswerObserver(this, fixedAnswer), fixedAnswer);
            } catch (RuntimeException e) {
                Logger.tag("WebRTCEngine").errorWithCause(e, "setLocalDescription(answer) crashed");
                WebRTCEngine.AnswerCallback listener = this.callback;
                if (listener != null) {
                    listener.onFailure(e.getMessage());
                }
            }
        }
    }
}
