// Stand-in for the OWT conference SDK (owt.base; neither the SDK nor the OWT media server is served
// here): the local camera and microphone; making one starts its capturer at the capturer's format.
package owt.base;

public class LocalStream extends Stream {
    private VideoCapturer videoCapturer;
    private MediaConstraints.AudioTrackConstraints audioConstraints;

    public LocalStream(VideoCapturer videoCapturer,
            MediaConstraints.AudioTrackConstraints audioConstraints) {
        super(null);
        this.videoCapturer = videoCapturer;
        this.audioConstraints = audioConstraints;
        videoCapturer.startCapture(videoCapturer.getWidth(), videoCapturer.getHeight(),
                videoCapturer.getFps());
    }

    public VideoCapturer getVideoCapturer() {
        return videoCapturer;
    }

    /** Lets go of the capturer and the audio track. */
    public void dispose() {
        videoCapturer = null;
        audioConstraints = null;
    }
}
