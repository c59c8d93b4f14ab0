// Stand-in for WebRTC's org.webrtc.MediaStream: a remote stream.
package org.webrtc;

public class MediaStream {
}
