// Stand-in for the OWT conference SDK (owt.base; neither the SDK nor the OWT media server is served
// here): the constraints of a local audio track.
package owt.base;

public class MediaConstraints {
    public static class AudioTrackConstraints {
    }
}
