/*
 * Tracks command type 9 with notify code 260 and response code 267. Unlike the GATT task, any 260
 * event with status 3 or 0 is an ack, with no device address check.
 */
package co.elvotor.sesame.procedure.command;

import app.sesame.GattEvent;
import app.sesame.Procedure;

public class SesameV2CmdTask extends Procedure.CmdTask {
    public SesameV2CmdTask(String taskId) {
        super(taskId);
    }

    @Override
    public final void initCmdCodes() {
        cmdCodes.clear();
        cmdCodes.add(9);
    }

    @Override
    public final void initNotifyCodes() {
        notifyCodes.clear();
        notifyCodes.add(260);
    }

    @Override
    public final void initResponseCodes() {
        responseCodes.clear();
        responseCodes.add(267);
    }

    @Override
    public final boolean isAckResponse(Procedure.ProcedureEvent msg) {
        switch (msg.code) {
            case 260: {
                int status = ((GattEvent) msg).status;
                // For example, status 3 returns true, while status 1 breaks out and returns false.
                if (status == 3 || status == 0) {
                    return true;
                }

                break;
            }
        }
        return false;
    }
}
