// Stand-in for the OWT conference SDK (owt.base; neither the SDK nor the OWT media server is served
// here): the answer to an asynchronous call.
package owt.base;

public interface ActionCallback<T> {
    void onSuccess(T result);

    void onFailure(OwtError error);
}
