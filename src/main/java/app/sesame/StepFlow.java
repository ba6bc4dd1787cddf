package app.sesame;

import org.greenrobot.eventbus.EventBus;

import java.util.Arrays;
import java.util.List;

/**
 * The XMPP login as steps: connect, then authenticate. Each step runs on XmppSender's background
 * thread through its event; XmppSender reports each step's end to complete, which starts the next
 * step, and after the last one, or a failed one, posts the login's result as event 1305.
 */
final class StepFlow {
    final List<String> steps = Arrays.asList("STEP_XMPP_CONNECT", "STEP_XMPP_AUTHENTICATE");
    String username;
    String password;
    boolean started;

    void runStep(String step) {
        XmppEvent event;
        if (step.equals(steps.get(0))) {
            // doConnect reads the user name from token and the password from url
            event = new XmppEvent(512);
            event.token = username;
            event.url = password;
        } else {
            event = new XmppEvent(515);
        }
        EventBus.getDefault().post(event);
    }

    /**
     * Posts the step's result; the step passed when XmppSender reached the state it leads to
     * (2 connected, 4 authenticated).
     */
    void complete(String step, XmppEvent result) {
        EventBus.getDefault().post(result);
        if (!started) {
            return;
        }
        int index = steps.indexOf(step);
        boolean passed = XmppSender.getInstance().state == (index == 0 ? 2 : 4);
        if (passed && index + 1 < steps.size()) {
            runStep(steps.get(index + 1));
            return;
        }
        started = false;
        if (passed) {
            EventBus.getDefault().post(new XmppEvent(530));
        }
        ConnectResultEvent login = new ConnectResultEvent(1305);
        login.success = passed;
        login.errorCode = result.attempts;
        EventBus.getDefault().post(login);
    }
}
