import java.io.IOException;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/*
 * Отправка SMS
 */
public final class SmsSender implements Runnable {
    public Thread t;
    private MessageConnection mc;
    private String url;
    public String address;

    public String text;
    public boolean sending;
    public boolean success;

    /**
     * Returns false, starting nothing, while an earlier send still holds t.
     */
    final boolean startSending() {
        if (t == null) {
            sending = true;
            // Starts true, so any failure in run leaves it false.
            success = true;
            t = new Thread(this);
            t.start();

            return true;
        }
        return false;
    }

    public final void run() {
        try {
            url = "sms://" + address.toString();
            TextMessage tmsg;
            if (mc == null) {
                try {
                    mc = (MessageConnection) Connector.open(url);
                } catch (IOException e) {
                    success = false;
                }
            }

            try {
                // If opening failed, mc is null and this throws; the catch keeps success false.
                tmsg = (TextMessage) mc.newMessage(MessageConnection.TEXT_MESSAGE);
                tmsg.setPayloadText(text);
                mc.send(tmsg);
            } catch (Exception e) {
                success = false;
            }

            try {
                mc.close();
            } catch (Exception e) {
            }
            mc = null;

        } catch (Exception re) {
            success = false;
        }
        sending = false;
        // Clearing t lets startSending run again.
        t = null;

    }
}
