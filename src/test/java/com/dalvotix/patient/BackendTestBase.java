package com.dalvotix.patient;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import backend.BackendServer;

import com.facebook.FacebookSdk;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Starts a fresh server stand-in for each test and points the app at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class BackendTestBase {
    /**
     * The Facebook SDK's install ping waits for Google's ad service, which never answers here; it
     * gets threads of its own, so it can't fill AsyncTask's pool that the app's tasks run on.
     */
    private static final Executor FACEBOOK_EXECUTOR = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "facebook");
        thread.setDaemon(true);
        return thread;
    });

    protected BackendServer server;

    @Before
    public void startServer() {
        FacebookSdk.setExecutor(FACEBOOK_EXECUTOR);
        server = BackendServer.start(0);
        System.setProperty("api.url", server.url());
        System.setProperty("facebook.url", server.host());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper's posted work until the condition holds: answers arrive from worker threads. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("condition not met within 10 s");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
