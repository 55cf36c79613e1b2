package app.util;

import android.os.Handler;
import android.os.Looper;

/**
 * Bus that always delivers posted events on the main thread.
 */
public class MainThreadPoster extends f.j.a.b {

    public static final f.j.a.b instance;

    static {
        instance = new MainThreadPoster();
    }

    public final Handler handler = new Handler(Looper.getMainLooper());

    public static f.j.a.b getInstance() {
        return instance;
    }

    @Override
    public void a(final Object event) {
        // On the main thread the event goes straight to super.a. From any other thread it is
        // reposted to the main looper, where this check then passes.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            super.a(event);
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    MainThreadPoster.this.a(event);
                }
            });
        }
    }
}
