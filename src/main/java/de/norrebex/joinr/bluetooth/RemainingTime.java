/*
 * Counts down from a start distance in milliseconds, 900000 by default, calling onTimeTick every
 * 200 ms on the main thread and onFinished once on expiry. The constructor sets the deadline and
 * posts a self-rescheduling runnable that checks getRemainingTime on each run. reset pushes the
 * deadline forward while ticking continues; shutdown clears it so the loop stops on its next run
 * without ticking or calling onFinished.
 */
package de.norrebex.joinr.bluetooth;

import android.os.Handler;
import android.os.Looper;
import android.text.format.DateUtils;

import java.util.Date;

public abstract class RemainingTime
{
    // -----------------------------------------------------------------------------------------------------------------
    // Static & Members

    private static final int REFRESH_FREQUENCY = 200;

    private Date mDateThen;
    private long mStartDistance;

    private Handler mHandler;

    // -----------------------------------------------------------------------------------------------------------------
    // Construction

    public RemainingTime()
    {
        this(900000L);
    }

    public RemainingTime(long startDistance)
    {
        super();

        mStartDistance = startDistance;
        // The deadline is now plus the distance, e.g. 900000 ms puts it fifteen minutes ahead.
        mDateThen = new Date(new Date().getTime() + mStartDistance);

        mHandler = new Handler(Looper.getMainLooper());
        mHandler.post(new Runnable() {
            @Override
            public void run()
            {
                if (mDateThen != null) {
                    onTimeTick(RemainingTime.this);
                }

                // A deadline still set at zero means natural expiry, so onFinished runs once;
                // after shutdown it is null and only the loop stops.
                if (getRemainingTime() == 0) {
                    if (mDateThen != null) {
                        onFinished();
                    }
                    mDateThen = null;
                    mHandler = null;
                }
                else {
                    mHandler.postDelayed(this, REFRESH_FREQUENCY);
                }
            }
        });
    }

    public void reset()
    {
        mDateThen = new Date(new Date().getTime() + mStartDistance);
    }

    public void shutdown()
    {
        mDateThen = null;
    }

    // -----------------------------------------------------------------------------------------------------------------
    // Getters & Setters

    public long getRemainingTime()
    {
        if (mDateThen == null) {
            return 0;
        }

        return Math.max(0, mDateThen.getTime() - (new Date()).getTime());
    }

    public String getRemainingTimeString()
    {
        // Integer division drops the milliseconds first, e.g. 65999 ms becomes 65 s, shown as
        // 01:05.
        return DateUtils.formatElapsedTime(Math.round(getRemainingTime() / 1000));
    }

    // -----------------------------------------------------------------------------------------------------------------
    // Events

    public abstract void onTimeTick(RemainingTime remainingTime);

    public void onFinished()
    {

    }
}
