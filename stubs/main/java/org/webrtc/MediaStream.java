// Stand-in for WebRTC's org.webrtc.MediaStream: a remote stream, known by its id.
package org.webrtc;

public class MediaStream {
    private final String id;

    MediaStream(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
