/*
 * Countdown timer driven by a Handler. start records a deadline on the elapsed-realtime clock and
 * posts a message. Each handled message recomputes the time left, calls onTick about once per
 * interval and calls onFinish once the deadline passes. start, cancel and message handling all
 * lock the timer object.
 */
package com.tallevex.carmen.utils.timer;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

public abstract class LRCountDownTimer {
  private long mMillisInFuture;
  private long mCountdownInterval;
  private long mStopTimeInFuture;
  private boolean mCancelled = false;
  private long mStartedMillis = -1;


  public LRCountDownTimer(long millisInFuture, long countDownInterval) {
    mMillisInFuture = millisInFuture;
    mCountdownInterval = countDownInterval;
  }

  /**
   * The flag also stops a message that has already been taken from the queue.
   */
  public final synchronized void cancel() {
    mCancelled = true;
    mHandler.removeMessages(MSG);
  }

  /**
   * Takes effect only at the next start, because a running countdown uses mStopTimeInFuture.
   */
  public void setMillisInFuture(long millisInFuture){
    mMillisInFuture = millisInFuture;
  }

  public final synchronized LRCountDownTimer start() {
    mCancelled = false;
    // A duration of zero or less calls onFinish at once on the calling thread and posts nothing.
    if (mMillisInFuture <= 0) {
      onFinish();
      return this;
    }
    // Clearing pending messages makes a restart replace a running countdown instead of running two
    // loops.
    mHandler.removeMessages(MSG);
    mStartedMillis = SystemClock.elapsedRealtime();
    mStopTimeInFuture = mStartedMillis + mMillisInFuture;
    mHandler.sendMessage(mHandler.obtainMessage(MSG));
    return this;
  }

  public abstract void onTick(long millisUntilFinished);

  public abstract void onFinish();


  private static final int MSG = 1;


  // handles counting down
  private Handler mHandler = new Handler() {

    @Override
    public void handleMessage(Message msg) {

      synchronized (LRCountDownTimer.this) {
        if (mCancelled) {
          return;
        }

        final long millisLeft = mStopTimeInFuture - SystemClock.elapsedRealtime();

        if (millisLeft <= 0) {
          onFinish();
        } else if (millisLeft < mCountdownInterval) {
          // no tick, just delay until done
          sendMessageDelayed(obtainMessage(MSG), millisLeft);
        } else {
          long lastTickStart = SystemClock.elapsedRealtime();
          onTick(millisLeft);

          // take into account user's onTick taking time to execute
          long delay = lastTickStart + mCountdownInterval - SystemClock.elapsedRealtime();

          // special case: user's onTick took more than interval to
          // complete, skip to next interval
          while (delay < 0) {
            // Example: if onTick takes 2500 ms, delay starts at -1500 and becomes -500, then 500.
            delay += mCountdownInterval;
          }

          sendMessageDelayed(obtainMessage(MSG), delay);
        }
      }
    }
  };
}
