/*
 * Tracks command type 5 with notify code 519 and response code 525, leaving ack and response
 * matching to the inherited CmdTask behaviour.
 */
package co.elvotor.sesame.procedure.command;

import app.sesame.Procedure;

public class XmppCmdTask extends Procedure.CmdTask {
    public XmppCmdTask(String taskId) {
        super(taskId);
    }

    @Override
    public final void initCmdCodes() {
        cmdCodes.clear();
        cmdCodes.add(5);
    }

    @Override
    public final void initNotifyCodes() {
        notifyCodes.clear();
        notifyCodes.add(519);
    }

    @Override
    public final void initResponseCodes() {
        responseCodes.clear();
        responseCodes.add(525);
    }
}
