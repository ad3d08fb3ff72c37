// Stand-in for the OWT conference SDK (owt.base; neither the SDK nor the OWT media server is served
// here): a media stream, known by its id.
package owt.base;

import java.util.UUID;

public abstract class Stream {
    private final String id;

    protected Stream(String id) {
        this.id = id == null ? UUID.randomUUID().toString() : id;
    }

    public String id() {
        return id;
    }

    public static class StreamSourceInfo {
        public enum VideoSourceInfo { CAMERA, SCREEN_CAST, RAW_FILE, MIXED }
    }
}
