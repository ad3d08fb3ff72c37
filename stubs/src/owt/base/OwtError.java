// Stand-in for the OWT conference SDK (owt.base; neither the SDK nor the OWT media server is served
// here): why a call failed.
package owt.base;

public class OwtError {
    public final String errorMessage;

    public OwtError(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
