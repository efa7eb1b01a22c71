/*
 * Runs two independent stopwatches, one for travel and one for waiting, each driven by a Handler
 * that reposts its Runnable every second. A start method records an uptime starting point and
 * resets the running segment. Each tick adds that segment to the total banked from earlier
 * segments and reports the sum as HH:MM:SS, together with the raw milliseconds, to the registered
 * TimeListener. A stop method adds the segment to the bank and removes the pending tick.
 * setTravelWaitingTime seeds both banks with earlier totals.
 */
package com.valnovik.utils;

import android.os.Handler;
import android.os.SystemClock;

public class TimeHandler {

    /**
     * The no-argument Handler binds to the constructing thread's Looper, so this object must be
     * created on a thread that has one.
     */
    private Handler customHandler = new Handler();
    private boolean isWaitingTimeStarted;
    TimeListener timeListener;
    long timeInMilliseconds = 0L;
    /**
     * Travel milliseconds banked from finished segments; timeInMilliseconds is the running segment
     * as of the last tick.
     */
    long timeSwapBuff = 0L;
    long updatedTime = 0L;
    long startTime = 0L;

    long waitTimeInMilliseconds = 0L;
    long waitTimeSwapBuff = 0L;
    long waitUpdatedTime = 0L;
    long waitStartTime = 0L;


    /**
     * Replaces both banked totals rather than adding to them; a running segment keeps counting on
     * top of the new value.
     */
    public void setTravelWaitingTime(long travelTime, long waitTime){

        waitTimeSwapBuff = waitTime;
        timeSwapBuff = travelTime;


    }

    private Handler waitTimeHandler = new Handler();

    public void registerCallBack(TimeListener timeListener){

        this.timeListener = timeListener;

    }

    public void unregisterCallBack(){

        this.timeListener = null;

    }

    public void startWaitingTime(){

        isWaitingTimeStarted = true;
        waitTimeInMilliseconds =0L;
        // uptimeMillis does not advance during deep sleep, so time spent asleep is left out of the
        // segment.
        waitStartTime = SystemClock.uptimeMillis();
        waitTimeHandler.postDelayed(waitTimerThread,0);

    }

    public void startTime(){

        timeInMilliseconds =0L;

        startTime = SystemClock.uptimeMillis();
        customHandler.postDelayed(updateTimerThread, 0);

    }

    public void stopTime(){

        // timeInMilliseconds only changes on a tick, so the bank grows by the segment measured at
        // the latest tick.
        timeSwapBuff += timeInMilliseconds;
        customHandler.removeCallbacks(updateTimerThread);
        timeInMilliseconds =0L;

    }

    public boolean isWaitingTimeStarted(){

        return isWaitingTimeStarted;

    }

    public void stopWaitingTime(){

        isWaitingTimeStarted = false;
        waitTimeSwapBuff += waitTimeInMilliseconds;
        waitTimeHandler.removeCallbacks(waitTimerThread);
        waitTimeInMilliseconds = 0L;

    }

    private Runnable updateTimerThread = new Runnable() {

        public void run() {

            timeInMilliseconds = SystemClock.uptimeMillis() - startTime;

            updatedTime = timeSwapBuff + timeInMilliseconds;

            // For example, 3,725,000 ms gives 5 s, 2 min and 1 h, which formats as "01:02:05"; the
            // hours wrap at 24 while the milliseconds passed on keep the full value.
            int secs = (int) (updatedTime / 1000) % 60;
            int mins = (int) ((updatedTime / (1000 * 60)) % 60);
            int hours = (int) ((updatedTime / (1000 * 60 * 60)) % 24);

            String time = String.format("%02d:%02d:%02d", hours, mins, secs);

            if(timeListener != null){

                timeListener.setTravelTime(time, updatedTime);

            }

            // Reposts itself a second later, so ticks continue until stopTime removes the
            // callback.
            customHandler.postDelayed(this, 1000);
        }
    };

    private Runnable waitTimerThread = new Runnable() {

        public void run() {

            waitTimeInMilliseconds = SystemClock.uptimeMillis() - waitStartTime;

            waitUpdatedTime = waitTimeSwapBuff + waitTimeInMilliseconds;

            int secs = (int) (waitUpdatedTime / 1000) % 60;
            int mins = (int) ((waitUpdatedTime / (1000 * 60)) % 60);
            int hours = (int) ((waitUpdatedTime / (1000 * 60 * 60)) % 24);

            String time = String.format("%02d:%02d:%02d", hours, mins, secs);
            if(timeListener != null){

                timeListener.setWaitingTime(time, waitUpdatedTime);

            }
            // The wait ticks repeat until stopWaitingTime removes this callback.
            waitTimeHandler.postDelayed(this,1000);

        }

    };



    /**
     * Both callbacks run on the Handler's thread, once per second while the matching timer is
     * running.
     */
    public interface TimeListener{

        public void setTravelTime(String time, long timeInMillis);

        public void setWaitingTime(String time, long timeInMillis);

    }

}
