package welrilio.com.vrfit.z.assistant.handler;

import android.os.Message;

/**
 * 핸들러 메세지 인터페이스
 */
public interface IOnHandlerMessage {

    /**
     * 핸들러 메세지
     */
    void handlerMessage(Message msg);
}
