// Stand-in for WebRTC's camera list (org.webrtc for Android is not served here).
package org.webrtc;

public interface CameraEnumerator {
    String[] getDeviceNames();

    boolean isFrontFacing(String deviceName);
}
