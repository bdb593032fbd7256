/*
 * Runs messages on a dedicated background thread: build starts a named HandlerThread and binds
 * this handler to its looper, handleMessage passes each message except the quit code to the
 * listener, and close quits the looper and drops both references. Sending MSG_THREAD_QUIT
 * therefore shuts the thread down from inside its own message loop.
 */
package com.lanmetro.base.ui.handler;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.lanmetro.debugtools.DebugLog;

public class QBU_MessageThreadHandler extends Handler {
    /**
     * Reserved what value that the listener never receives, because handleMessage closes the
     * thread instead.
     */
    public static final int MSG_THREAD_QUIT = 0x00001000;
    private HandlerThread mHandlerThread = null;
    private OnMessageThreadHandlerListener mListener = null;

    public QBU_MessageThreadHandler(HandlerThread handlerThread, OnMessageThreadHandlerListener listener) {
        // The thread must already be running, since its looper exists only after start; build
        // starts it first for this reason.
        super(handlerThread.getLooper());
        mHandlerThread = handlerThread;
        mListener = listener;
    }

    public static QBU_MessageThreadHandler build(String threadName, OnMessageThreadHandlerListener listener) {
        HandlerThread ht = new HandlerThread((threadName==null)?"MessageThreadHandler":threadName);
        ht.start();
        return (new QBU_MessageThreadHandler(ht, listener));
    }

    @Override
    public void handleMessage(Message msg) {
        DebugLog.log("MessageThreadHandler: msg.what=" + msg.what);
        if (msg.what == MSG_THREAD_QUIT) {
            close();
            return;
        }
        // delegate the message to the listener
        if (mListener != null) {
            mListener.onHandleThreadMessage(msg);
        }
    }

    public void close() {
        // close this thread, and set the members to null
        DebugLog.log("close");
        // A null thread means close already ran, so a repeated close or a late quit message does
        // nothing.
        if (mHandlerThread == null) return;
        mHandlerThread.getLooper().quit();
        mHandlerThread = null;
        mListener = null;
    }

    public interface OnMessageThreadHandlerListener {
        void onHandleThreadMessage(Message msg);
    }
}
