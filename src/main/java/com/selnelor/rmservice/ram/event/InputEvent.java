/*
 * Polls a file that holds a count on a background thread, and posts an input-timeout event when
 * that count stays unchanged for a full interval. Each setListener call that passes a listener
 * starts a new InputReaderThread. That thread reads the count through getInputEventCount, compares
 * it with mCount and calls post, which forwards the event to mListener. mCount, mLastEventTime and
 * mListener are shared between the caller's thread and the reader thread.
 */
package com.selnelor.rmservice.ram.event;

import android.content.Context;
import android.text.TextUtils;

import com.selnelor.rmservice.LogHelper;
import com.selnelor.rmservice.ram.HiRamManager;
import com.selnelor.rmservice.ram.RamUtils;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

public class InputEvent implements IEvent {
    private static final String TAG = "HiRMS_RamManager";
    private Listener mListener = null;

    private Thread inputReaderThread    = null;
    private long mLastEventTime         = 0L;
    private int mCount                  = 0;

    private static final String INPUT_EVENT_FILE = "/data/vendor/lowram/input_count.txt";

    @Override
    public void setListener(Listener listener, Context context) {
        // A running poller is interrupted before any replacement starts. A null listener only
        // stops polling and leaves mListener as it was.
        if (inputReaderThread != null && inputReaderThread.isAlive()) {
            inputReaderThread.interrupt();
        }

        if (listener != null) {
            mListener = listener;

            // A thread can only be started once, so a used one is replaced
            if (inputReaderThread == null || inputReaderThread.getState() != Thread.State.NEW) {
                inputReaderThread = new InputReaderThread();
            }
            // Resets the idle clock so the first timeout is measured from registration rather than
            // from an earlier run.
            mLastEventTime = System.currentTimeMillis();
            inputReaderThread.start();
        }
    }

    /**
     * Returns the integer on the file's first line, or 0 when the file is missing, unreadable,
     * empty or not a number; each failure is logged.
     */
    private int getInputEventCount() {
        int count = 0;
        BufferedReader br = null;

        try {
            br = new BufferedReader(new FileReader(INPUT_EVENT_FILE), 8);

            String input = br.readLine();
            if (!TextUtils.isEmpty(input)) {
                count = Integer.parseInt(input);
            }
        } catch (FileNotFoundException e) {
            LogHelper.error(TAG, "FileNotFoundException:" + e);
        } catch (IOException e) {
            LogHelper.error(TAG, "IOException:" + e);
        } catch (NumberFormatException e) {
            LogHelper.error(TAG, "NumberFormatException:" + e);
        } finally {
            if(br != null){
                try{
                    br.close();
                } catch(IOException e){
                    LogHelper.error(TAG, "close BufferedReader IOException:" + e);
                }
            }
        }
        return count;
    }

    @Override
    public void post(Event event) {
        if (mListener != null) {
            mListener.onEvent(event);
        }
    }

    private class InputReaderThread extends Thread {

        @Override
        public void run() {
            long sendTime = 0;
            int newCount = 0;

            // On each pass, a changed count records activity; otherwise an event fires once the
            // idle span reaches the interval. The interval is re-read every pass and also sets the
            // sleep. E.g. with 5000 ms and a change at t=0, unchanged reads at t=5000 post an
            // event and restart the clock, so the next event comes near t=10000.
            while(!isInterrupted()){
                // A failed read returns 0, so a previously nonzero count counts as a change here.
                newCount  = getInputEventCount();
                sendTime = RamUtils.getIntervalTime();

                if(mCount != newCount){
                    mLastEventTime = System.currentTimeMillis();
                    mCount = newCount;
                } else {
                    long now = System.currentTimeMillis();
                    if(now - mLastEventTime >= sendTime){
                        Event event = new Event();
                        event.mType = HiRamManager.MSG_TYPE_INPUT_TIMEOUT;
                        post(event);
                        mLastEventTime = now;
                    }
                }

                try {
                    Thread.sleep(sendTime);
                } catch (InterruptedException e){
                    e.printStackTrace();
                    // Keep the interrupt so the loop stops
                    Thread.currentThread().interrupt();
                }
            }
        }
    }
}
