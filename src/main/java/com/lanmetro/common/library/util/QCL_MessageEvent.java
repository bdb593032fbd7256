package com.lanmetro.common.library.util;

import android.os.Message;

import de.greenrobot.event.EventBus;

/**
 * An event posted on the default EventBus; message.what says what happened and message.obj
 * carries its subject.
 */
public class QCL_MessageEvent {

    public Message message;

    /** Posts an event with what as message.what and server as message.obj. */
    public static void send(int what, Object server) {
        QCL_MessageEvent event = new QCL_MessageEvent();
        event.message = new Message();
        event.message.what = what;
        event.message.obj = server;
        EventBus.getDefault().post(event);
    }
}
