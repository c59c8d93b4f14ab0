/*
 * An unoverridden callback does nothing, so a subclass that must react to failures has to override
 * onCreateFailure and onSetFailure itself.
 */
package sdp;

import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

/** An SdpObserver that ignores every callback; subclasses take the ones they need. */
public abstract class SdpObserverAdapter implements SdpObserver {
    @Override
    public void onCreateSuccess(SessionDescription sessionDescription) {
    }

    @Override
    public void onSetSuccess() {
    }

    @Override
    public void onCreateFailure(String error) {
    }

    @Override
    public void onSetFailure(String error) {
    }
}
