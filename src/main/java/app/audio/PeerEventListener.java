package app.audio;

import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;

/**
 * PeerEventListener
 * <p>
 * WebRTC {@link org.webrtc.PeerConnection} 互動狀態回傳 Listener.
 * </p>
 */
public interface PeerEventListener {

    /**
     * 狀態變更回傳
     * @param state 連線狀態
     */
    void onStatusChanged(PeerConnection.IceConnectionState state);

    /**
     * 當本地 SDP 建立失敗時回傳
     */
    void onLocalSdpCreateFailure(String error);

    /**
     * 當本地 SDP 設定成功時回傳
     * @param sessionDescription 設定成功的 SessionDescription
     */
    void onLocalSdpSetSuccess(SessionDescription sessionDescription);

    /**
     * 當ICE Restart 本地 SDP 設定成功時回傳
     * @param sessionDescription 設定成功的 SessionDescription
     */
    void onIceRestartSdpSetSuccess(SessionDescription sessionDescription);

    /**
     * 當本地 SDP 設定失敗時回傳
     */
    void onLocalSdpSetFailure(String error);

    /**
     * 當發現 ICE 候選時回傳
     * @param iceCandidate 發現的 ICE 候選
     */
    void onIceCandidate(IceCandidate iceCandidate);

    /**
     * 當語音辨識開始運作時回傳
     */
    void onSignalingSpeakingStart();

    /**
     * 當語音辨識停止運作時回傳
     */
    void onSignalingSpeakingStop();

    /**
     * 當成功接收到來自遠端連線的 MediaStream 時回傳此 Callback
     * @param mediaStream 來自遠端的 MediaStream
     */
    void onAddRemoteStream(MediaStream mediaStream);

    /**
     * 當成功接收到來自遠端連線的 MediaStream時，自其中被移除一個音訊的 Track 時回傳
     */
    void onRemoveRemoteStream();

    /**
     * Separate from onSignalingSpeakingStart; every implementer must provide both pairs.
     */
    void onSpeakingStart();

    /**
     * Separate from onSignalingSpeakingStop; it pairs with onSpeakingStart.
     */
    void onSpeakingStop();
}
