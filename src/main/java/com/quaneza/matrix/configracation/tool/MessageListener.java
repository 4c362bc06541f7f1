package com.quaneza.matrix.configracation.tool;

import android.os.Handler;

public class MessageListener {

    /** The message that sends the user back to login once the screen has been idle. */
    public static final int MESSAGE_COME_BACK = 1001;

    private final Handler handler;

    public MessageListener(Handler handler) {
        this.handler = handler;
    }

    public void sendMessage(int what, String text) {
        // The text travels as the message's obj.
        handler.sendMessage(handler.obtainMessage(what, text));
    }

    public void sendMessageDelayed(int delayMillis) {
        // This always sends MESSAGE_COME_BACK, whoever calls it.
        handler.sendEmptyMessageDelayed(MESSAGE_COME_BACK, delayMillis);
    }

    public void removeHandlerCallBackAndMessages() {
        // A null token removes every pending message and callback on this handler, not only these.
        handler.removeCallbacksAndMessages(null);
    }
}
