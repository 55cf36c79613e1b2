// Stand-in for the LoopBack Android REST client: a callback with one model.
package com.strongloop.android.loopback.callbacks;

public interface ObjectCallback<T> {
    void onSuccess(T object);

    void onError(Throwable t);
}
