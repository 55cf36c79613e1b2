package app.util;

import android.os.Handler;
import android.os.Looper;

/**
 * Bus that always delivers posted events on the main thread.
 */
public class MainThreadPoster extends com.squareup.otto.Bus {

    public static final com.squareup.otto.Bus instance;

    static {
        instance = new MainThreadPoster();
    }

    public final Handler handler = new Handler(Looper.getMainLooper());

    public static com.squareup.otto.Bus getInstance() {
        return instance;
    }

    @Override
    public void post(final Object event) {
        // On the main thread the event goes straight to super.post. From any other thread it is
        // reposted to the main looper, where this check then passes.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            super.post(event);
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    MainThreadPoster.this.post(event);
                }
            });
        }
    }
}
