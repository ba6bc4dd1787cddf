/*
 * Tracks MQTT commands of types 7 and 8, with notify code 1031 and response code 1042. No event is
 * ever an ack here. A response matches only when the base check accepts it and its host equals the
 * current command's common name for type 7, or its gateway common name for type 8.
 */
package co.elvotor.sesame.procedure.command;

import app.sesame.Logger;
import app.sesame.MqttCommand;
import app.sesame.Procedure;
import app.sesame.ProtocolMessage;
import app.sesame.SesameMqttCommand;
import app.sesame.TaskHolder;

public class MqttCmdTask extends Procedure.CmdTask {
    public MqttCmdTask(String taskId) {
        super(taskId);
    }

    @Override
    public final void initCmdCodes() {
        cmdCodes.clear();
        cmdCodes.add(7);
        cmdCodes.add(8);
    }

    @Override
    public final void initNotifyCodes() {
        notifyCodes.clear();
        notifyCodes.add(1031);
    }

    @Override
    public final void initResponseCodes() {
        responseCodes.clear();
        responseCodes.add(1042);
    }

    @Override
    public final boolean isAckResponse(Procedure.ProcedureEvent msg) {
        return false;
    }

    @Override
    public final boolean matchesResponse(Procedure.ProcedureEvent msg) {
        if (super.matchesResponse(msg)) {
            ProtocolMessage response = (ProtocolMessage) msg;
            TaskHolder.CommandTask task = taskHolder.currentCommandTask();
            // An empty queue means a stray response, so it is logged and rejected.
            if (task == null) {
                Logger.log("MQTT_CMD_TASK", "doUpdate but mCmdQueue empty:" + response.host + ", mqttResponse=" + response.decoder);
                return false;
            }
            // Commands of any other type never match.
            switch (task.type) {
                case 7:
                    return response.host.contentEquals(((MqttCommand) task).commonName);
                case 8:
                    return response.host.contentEquals(((SesameMqttCommand) task).gatewayCommonName);
            }
        }
        return false;
    }

}
