// Stand-in for the LoopBack Android REST client: a callback with no result.
package com.strongloop.android.loopback.callbacks;

public interface VoidCallback {
    void onSuccess();

    void onError(Throwable t);
}
