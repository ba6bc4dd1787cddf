package app.sesame;

import java.util.Locale;
import java.util.Random;

/**
 * A command to a gateway over MQTT, sent as a frame (MqttPacketBuilder) on the gateway's command
 * topic. Queued, it runs on the MQTT command task and ends with the gateway's answer.
 */
public final class MqttCommand extends TaskHolder.CommandTask {
    public final String commonName;
    private final GatewayDevice gateway;
    private final SesameCommand commandType;
    private final byte[] commandData;
    private final String topic;

    public MqttCommand(GatewayDevice gateway, SesameCommand commandType, byte[] commandData) {
        super(7, 7500, "[MQTT_CMD_TASK@" + gateway.gatewayData.getCommonName() + "]");
        this.gateway = gateway;
        this.commonName = gateway.gatewayData.getCommonName();
        this.commandType = commandType;
        this.commandData = commandData;
        this.code = commandType.code;
        this.commandName = commandType.commandName;
        this.topic = "gw/v2/" + MqttManager.getInstance().clientId + "/to-gw/" + this.commonName + "/"
                + String.format(Locale.US, "%06d", new Random().nextInt(1000000)) + "/cmd";
    }

    /**
     * A status request carrying one byte.
     */
    public MqttCommand(GatewayDevice gateway, byte parameter) {
        this(gateway, SesameCommand.CMD_GATEWAY_STATUS, new byte[]{parameter});
    }

    /**
     * Publishes the command at once, outside the queue.
     */
    public void send() {
        MqttManager.getInstance().sendMessage(this.topic, MqttPacketBuilder.frame(this.code,
                MqttPacketBuilder.transform(this.code, this.commandData, this.gateway), false));
    }

    @Override
    public boolean execute() {
        send();
        return true;
    }

    /**
     * The MQTT command task passes on only this gateway's answers.
     */
    @Override
    public void onUpdate(Procedure.ProcedureEvent event) {
        if (event.code == 1042) {
            this.success = true;
            this.complete = true;
        }
    }
}
