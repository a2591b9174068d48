/*
 * Delivers each message this Handler receives to an IOnHandlerMessage held only through a weak
 * reference, so the listener can be garbage-collected; after that, messages are silently dropped.
 */
package welrilio.com.vrfit.z.assistant.handler;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * 핸들러 메세지(약한 참조 GC)
 */
public class WeakRefHandler extends Handler {
    private final WeakReference<IOnHandlerMessage> mHandlerMsg;

    /**
     * Handler 생성
     */
    public WeakRefHandler(IOnHandlerMessage handlerMsg) {
        mHandlerMsg = new WeakReference<>(handlerMsg);
    }

    /**
     * 메세지 처리
     */
    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);

        IOnHandlerMessage handlerMsg = mHandlerMsg.get();
        if (handlerMsg == null) return;

        handlerMsg.handlerMessage(msg);
    }
}
