// Stand-in for the OWT conference SDK (owt.base; neither the SDK nor the OWT media server is served
// here): a camera that a local stream captures from, with the format it reports.
package owt.base;

public interface VideoCapturer {
    int getWidth();

    int getHeight();

    int getFps();

    Stream.StreamSourceInfo.VideoSourceInfo getVideoSource();

    void startCapture(int width, int height, int framerate);
}
