/*
 * Fetches profile cards for a list of XMPP addresses in a single step that finishes inside
 * onStepStarted, with no result event awaited. The step succeeds when the list is null or empty,
 * or when at least one fetch returns true. The outcome is posted as a ConnectResultEvent with code
 * 1325.
 */
package co.elvotor.sesame.procedure.handler.server;

import java.util.List;

import app.sesame.EventBus;
import app.sesame.ConnectResultEvent;
import app.sesame.Logger;
import app.sesame.Procedure.ProcedureContext;
import app.sesame.Procedure.ProcedureEvent;
import app.sesame.Procedure.ProcedureStep;
import app.sesame.ProcedureHandler;
import app.sesame.XmppSender;

public class GetProfileListHandler extends ProcedureHandler {


    private static GetProfileListHandler instance;
    private int errorResult;

    private final ProcedureStep[] steps = new ProcedureStep[]{
            new ProcedureStep("XMPP_GET_VCARD", 1000 * 10),

    };

    private GetProfileListHandler() {
    }

    public static GetProfileListHandler getInstance() {
        if (instance == null)
            instance = new GetProfileListHandler();
        return instance;
    }

    @Override
    public final ProcedureStep[] getProcedures() {
        return steps;
    }

    @Override
    public final void onStepStarted(int index, ProcedureContext context) {
        String procedure;
        try {
            procedure = getProcedures()[index].name;
        } catch (Exception e) {
            procedure = "";
        }
        switch (procedure) {
            case "XMPP_GET_VCARD":
                errorResult = 1309;
                boolean success = false;
                // The payload is a List<String> of addresses. A null or empty list succeeds
                // without any fetch.
                if (context.payload == null || ((List<String>) context.payload).isEmpty()) {
                    success = true;
                } else {

                    for (String jid : (List<String>) context.payload) {
                        try {
                            // The call comes before || so that every address is still fetched
                            // after one has succeeded. An exception is swallowed and counts as
                            // false, so one bad address doesn't stop the rest. For example,
                            // results false, true, then an exception give success true.
                            success = XmppSender.getInstance().fetchVCard(jid) || success;
                        } catch (Exception ignored) {
                        }
                    }
                }
                synchronized (context) {
                    context.success = success;
                    context.done = true;
                }
                break;
        }
    }

    /**
     * Empty because the only step is marked done as soon as it starts.
     */
    @Override
    public final void onStepCompleted(int index, ProcedureContext context, ProcedureEvent event) {
    }

    @Override
    public final void onSuccess(ProcedureContext context) {
        Logger.info(tag, "onSuccess[+], EVT_ASYNC_ACTION_GET_PROFILE_LIST_DONE.");
        ConnectResultEvent message = new ConnectResultEvent(1325);
        message.success = true;
        EventBus.getInstance().post(message);
    }

    @Override
    public final void onFail(int index, ProcedureContext context) {
        Logger.error(tag, "onFail[+], EVT_ASYNC_ACTION_GET_PROFILE_LIST_DONE, step: " + getProcedures()[index].name);
        // The failure event carries no error code or message.
        ConnectResultEvent message = new ConnectResultEvent(1325);
        message.success = false;
        EventBus.getInstance().post(message);
    }

}
