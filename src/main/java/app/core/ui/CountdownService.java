/*
 * Counts down from a whole number of seconds given as text. On each one-second tick it posts a
 * CountdownEvent through MainThreadPoster with the seconds left, and at the end it posts "0" and
 * calls stopSelf.
 */
package app.core.ui;

import android.app.Service;
import android.content.Intent;
import android.os.CountDownTimer;
import android.os.IBinder;

import app.util.MainThreadPoster;

/**
 * Service class to handle countdown
 * Posts CountdownEvent through MainThreadPoster
 */
public class CountdownService extends Service {
    /**
     * Returning null means clients cannot bind to this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void setId(String id) {


    }

    public void setTime(String time) {

    }

    public CountdownService(String seconds,  Integer key, String id){

        startCountdown(seconds, key,id);
    }

    public void startCountdown(String seconds, final Integer key, final String id )
    {

        setId(id);
        setTime(seconds);
        long millisPerSecond = 1000;
        try {
            // Any parse failure, such as a non-numeric or null string, lands in the catch, which
            // still posts a final "0" event.
            long millis = Long.valueOf(seconds);
            millis*=1000;
            // For "30" the timer runs 30000 ms, ticking every 1000 ms.
            new CountDownTimer(millis, millisPerSecond) {
                @Override
                public void onTick(long millisUntilFinished) {

                    // Integer division truncates, so 4500 ms left is reported as "4".
                    String secondsLeft = String.valueOf(millisUntilFinished/millisPerSecond);
                    MainThreadPoster.getInstance().post(new CountdownEvent(secondsLeft, key, id));
                }

                @Override
                public void onFinish() {
                    MainThreadPoster.getInstance().post(new CountdownEvent("0", key, id));
                    stopSelf();
                }
            }.start();
        } catch (Exception e) {
            MainThreadPoster.getInstance().post(new CountdownEvent("0",key, id));
        }
    }

}
