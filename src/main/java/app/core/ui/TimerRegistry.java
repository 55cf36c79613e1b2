/*
 * Process-wide singleton that keeps at most one CountdownService per order id. addTimer turns the
 * target time into seconds with AppUtils.secondsUntil and starts the countdown immediately through
 * the constructor.
 */
package app.core.ui;

import java.util.ArrayList;

import app.util.AppUtils;

public class TimerRegistry {



    public static TimerRegistry instance = new TimerRegistry();

    public ArrayList<CountdownService> timers;
    public CountdownService lastTimer;
    public ArrayList<String> ids;
    public static TimerRegistry getInstance()
    {
        return instance;
    }


    public int getCount() {
        return timers.size();
    }

    public TimerRegistry() {
        timers = new ArrayList<>();
        ids = new ArrayList<>();
    }

    public void addTimer(String time, String orderid)
    {
        int size = timers.size();
         if(!ids.contains(orderid)) {
             // The key is the list size before adding, so the first timer gets 0 and the second
             // gets 1.
             lastTimer = new CountdownService(String.valueOf(AppUtils.secondsUntil(time)),size,orderid);
             timers.add(lastTimer);
             ids.add(orderid);
         }
    }

}
