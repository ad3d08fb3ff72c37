/*
 * Adapts a Camera1 WebRTC capturer to the OWT VideoCapturer interface, reporting itself as a
 * camera source with a fixed width, height and frame rate. create picks the first front-facing
 * camera, or else the first camera enumerated, and stores the requested format for the OWT layer
 * to read through the getters.
 */
package tw.com.calravik.patient;

import org.webrtc.Camera1Capturer;
import org.webrtc.Camera1Enumerator;
import org.webrtc.CameraEnumerator;

import owt.base.Stream;
import owt.base.VideoCapturer;

public final class OwtVideoCapturer extends Camera1Capturer implements VideoCapturer {
    private int width;
    private int height;
    private int fps;

    /**
     * Private, so create is the only way to build one, and it sets the format fields right after
     * construction.
     */
    private OwtVideoCapturer(String deviceName, boolean captureToTexture) {
        super(deviceName, null, captureToTexture);
    }

    public static OwtVideoCapturer create(int width, int height, int fps,
            boolean captureToTexture) {
        String deviceName = getDeviceName(captureToTexture);
        OwtVideoCapturer capturer = new OwtVideoCapturer(deviceName, captureToTexture);
        capturer.width = width;
        capturer.height = height;
        capturer.fps = fps;
        return capturer;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public int getFps() {
        return fps;
    }

    @Override
    public Stream.StreamSourceInfo.VideoSourceInfo getVideoSource() {
        return Stream.StreamSourceInfo.VideoSourceInfo.CAMERA;
    }

    public void switchCamera() {
        // Passing null means no callback reports when the switch completes or fails.
        super.switchCamera(null);
    }

    @Override
    public void dispose() {
        super.dispose();
    }

    private static String getDeviceName(boolean captureToTexture) {
        CameraEnumerator cameraEnumerator = new Camera1Enumerator(captureToTexture);
        final String[] cameraNames = cameraEnumerator.getDeviceNames();

        String deviceName = null;

        for (String name : cameraNames) {
            if (cameraEnumerator.isFrontFacing(name)) {
                deviceName = name;
                break;
            }
        }
        // If no camera is front-facing, the first device is used, and with no cameras at all the
        // index access throws.
        return deviceName == null ? cameraEnumerator.getDeviceNames()[0] : deviceName;
    }
}
