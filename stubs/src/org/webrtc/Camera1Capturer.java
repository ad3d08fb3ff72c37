// Stand-in for WebRTC's Camera1 capturer (org.webrtc for Android is not served here): keeps which
// camera it uses and whether it captures, at what size and rate; no frames are produced.
package org.webrtc;

import java.util.Arrays;

public class Camera1Capturer {
    public interface CameraEventsHandler {
    }

    public interface CameraSwitchHandler {
    }

    private String deviceName;
    private final boolean captureToTexture;
    private boolean capturing;
    private int captureWidth, captureHeight, captureFps;

    public Camera1Capturer(String deviceName, CameraEventsHandler eventsHandler,
            boolean captureToTexture) {
        this.deviceName = deviceName;
        this.captureToTexture = captureToTexture;
    }

    public void startCapture(int width, int height, int framerate) {
        captureWidth = width;
        captureHeight = height;
        captureFps = framerate;
        capturing = true;
    }

    public void stopCapture() {
        capturing = false;
    }

    public void dispose() {
        stopCapture();
        deviceName = null;
    }

    /** Moves to the next camera of the list. */
    public void switchCamera(CameraSwitchHandler switchHandler) {
        String[] names = new Camera1Enumerator(captureToTexture).getDeviceNames();
        // Ignores the handler, which WebRTC calls on success, or with an error when there is only
        // one camera.
        deviceName = names[(Arrays.asList(names).indexOf(deviceName) + 1) % names.length];
    }

    public String getDeviceName() {
        return deviceName;
    }

    public boolean isCapturing() {
        return capturing;
    }

    public String getCaptureFormat() {
        return captureWidth + "x" + captureHeight + "@" + captureFps;
    }
}
