/*
 * Configures how GATT commands are tracked: command types 1 to 4, notify code 260 and response
 * codes 263, 262 and 267 are loaded into the inherited code lists. A 260 event counts as an ack
 * only when its connection status is 3 or 0 and its address equals the formatted device address of
 * the current unfinished command. Each init method clears its list before adding, so repeated
 * calls never duplicate codes.
 */
package co.elvotor.sesame.procedure.command;

import app.sesame.AddressUtils;
import app.sesame.GattEvent;
import app.sesame.GattReadTask;
import app.sesame.GattWriteCommandTask;
import app.sesame.GattWriteCommandTask2;
import app.sesame.Procedure;
import app.sesame.SesameGattReadCommand;
import app.sesame.TaskHolder;

public class GattCmdTask extends Procedure.CmdTask {
    public GattCmdTask(String taskId) {
        super(taskId);
    }

    @Override
    public final void initCmdCodes() {
        cmdCodes.clear();
        cmdCodes.add(1);
        cmdCodes.add(2);
        cmdCodes.add(3);
        cmdCodes.add(4);
    }

    @Override
    public final void initNotifyCodes() {
        notifyCodes.clear();
        notifyCodes.add(260);
    }

    @Override
    public final void initResponseCodes() {
        responseCodes.clear();
        responseCodes.add(263);
        responseCodes.add(262);
        responseCodes.add(267);
    }

    /**
     * 連線狀態變為3或0, 且來源與目前未完成指令的裝置相同時, 視為ack
     */
    @Override
    public final boolean isAckResponse(Procedure.ProcedureEvent msg) {
        switch (msg.code) {
            case 260: {
                int status = ((GattEvent) msg).status;
                if (status == 3 || status == 0) {
                    TaskHolder.CommandTask task = taskHolder.currentCommandTask();
                    // With no pending command, or one already complete, there is nothing to
                    // acknowledge.
                    if (task == null || task.complete) {
                        return false;
                    }
                    // Locking the task keeps its type and device fields stable while they are
                    // read, for other code that synchronizes on the same task.
                    synchronized (task) {
                        // Each type is a different command class, so the device is reached through
                        // a different field; any other type ends the switch and returns false.
                        switch (task.type) {
                            case 1:
                                return ((GattEvent) msg).address.equals(AddressUtils.formatAddress(((GattWriteCommandTask) task).gattSession.device.getAddress()));
                            case 2:
                                return ((GattEvent) msg).address.equals(AddressUtils.formatAddress(((SesameGattReadCommand) task).device.device.getAddress()));
                            case 3:
                                return ((GattEvent) msg).address.equals(AddressUtils.formatAddress(((GattWriteCommandTask2) task).gatt.device.getAddress()));
                            case 4:
                                return ((GattEvent) msg).address.equals(AddressUtils.formatAddress(((GattReadTask) task).connection.device.getAddress()));
                        }
                    }
                }
                // Statuses other than 3 or 0 are never treated as an ack.
                break;
            }
        }
        return false;
    }

}
