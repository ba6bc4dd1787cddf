/*
 * Sends one command as a signed message over XmppSender and then waits for a reply event. The
 * reply is matched to this task by a random UUID, and the task records either the status and
 * result or an error text. When the task finishes, onComplete posts an XmppEvent with code 526
 * that carries the outcome. For the four guest-key and manager-key commands, execute marks the
 * task complete and successful at once, without a reply.
 */
package app.sesame;

import java.util.HashMap;
import java.util.UUID;

import org.json.JSONObject;

public final class XmppCommandTask extends TaskHolder.CommandTask {

    private String errorMessage;
    private int statusCode;
    private String result;
    private String logTag = "[XmppCmdCtx]";
    public CommandType command;
    private String contentType;
    private int commandId;
    private String commandName;
    private UUID uuid;
    private String message;
    private String username;
    private String body;

    /**
     * The params map must hold a CommandType under "type". Otherwise the cast fails, or reading
     * commandId throws. The caller's map is changed before it is signed.
     */
    public XmppCommandTask(HashMap<String, Object> params, String recipient, String altMessage) {
        super(5, 15000, "XMPP_CMD_TASK");
        this.command = (CommandType) params.get("type");
        this.contentType = (String) params.get("oauth_type");
        this.commandId = this.command.commandId;
        super.commandName = this.command.commandName;
        this.commandName = this.command.commandName;
        // Before signing, "type" is replaced by the command name string and a fresh "uuid" is
        // added. The signed message therefore carries both values.
        params.put("type", this.commandName);
        this.uuid = UUID.randomUUID();
        params.put("uuid", this.uuid.toString());
        this.message = PayloadSigner.sign(params);
        this.username = recipient;
        this.body = altMessage;
    }

    @Override
    public boolean execute() {
        this.success = false;
        // A null recipient falls back to Constants.DEFAULT_TARGET, and the task keeps that value
        // for the completion event.
        if (this.username == null) {
            this.username = Constants.DEFAULT_TARGET;
        }
        StringBuilder sb = new StringBuilder();
        sb.append("doExecute[+], command:");
        sb.append(this.commandName);
        sb.append(", to:");
        sb.append(this.username);
        sb.append(", altMsg:");
        sb.append(this.body);
        Logger.warn("[XmppCmdCtx]", sb.toString());
        XmppSender.getInstance().sendMessage(this.message, this.username, this.body);
        // These four commands expect no reply, so they finish here with an empty result. Every
        // other command stays incomplete until onUpdate sees a matching reply. execute returns
        // true in every case.
        if (this.commandId == CommandType.CMD_DISPATCH_GUEST_KEY.commandId ||
                this.commandId == CommandType.CMD_REVOKE_GUEST_KEY.commandId ||
                this.commandId == CommandType.CMD_DISPATCH_MANAGER_KEY.commandId ||
                this.commandId == CommandType.CMD_REVOKE_MANAGER_KEY.commandId) {
            this.result = "";
            this.complete = true;
            this.success = true;
        }
        return true;
    }

    @Override
    public void onUpdate(Procedure.ProcedureEvent event) {
        if (event.code == 525) {
            final XmppEvent xmppEvent = (XmppEvent) event;
            if (xmppEvent.code == 525) {
                JSONObject json = xmppEvent.jsonBody;
                String body = xmppEvent.body;
                UUID parsedUuid;
                try {
                    // An absent or malformed uuid makes UUID.fromString throw. The reply is then
                    // logged and ignored, and the task keeps waiting.
                    parsedUuid = UUID.fromString(json.optString("uuid", ""));
                } catch (Exception e) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("doUpdate[+], no UUID:");
                    sb.append(json);
                    Logger.info("[XmppCmdCtx]", sb.toString());
                    return;
                }
                // Replies that carry another task's UUID are ignored.
                if (parsedUuid.compareTo(this.uuid) == 0) {
                    this.statusCode = json.optInt("status");
                    // A status outside 2xx counts as a failure. For example, 404 / 100 = 4. A
                    // missing status reads as 0, and 0 / 100 = 0, so it fails too. If there is no
                    // body text, a message with the status is made up.
                    if (!(this.statusCode / 100 == 2) && body == null) {
                        StringBuilder sb2 = new StringBuilder();
                        sb2.append("server query failed, status:");
                        sb2.append(this.statusCode);
                        body = sb2.toString();
                    }
                    // Any body text marks the task failed, even when the status is 200.
                    if (body != null) {
                        StringBuilder sb3 = new StringBuilder();
                        sb3.append("doUpdate[+], errorMessage:");
                        sb3.append(body);
                        Logger.info("[XmppCmdCtx]", sb3.toString());
                        this.errorMessage = body;
                        this.success = false;
                        this.complete = true;
                        return;
                    }
                    // The result is null when the reply has no "result" key.
                    String result = json.optString("result", null);
                    StringBuilder sb4 = new StringBuilder();
                    sb4.append("doUpdate[+], status:");
                    sb4.append(this.statusCode);
                    sb4.append(", result:");
                    sb4.append(result);
                    Logger.warn("[XmppCmdCtx]", sb4.toString());
                    this.result = result;
                    this.success = true;
                    this.complete = true;
                }
            }
        }
    }

    @Override
    public boolean onTimeout() {
        return false;
    }

    @Override
    public void onComplete() {
        // After the fast finish in execute, statusCode stays 0 and errorMessage stays null in this
        // event.
        XmppEvent xmppEvent = new XmppEvent(526);
        xmppEvent.result = this.result;
        xmppEvent.success = this.success;
        xmppEvent.commandName = this.commandName;
        xmppEvent.commandId = this.commandId;
        xmppEvent.body = this.errorMessage;
        xmppEvent.contentType = this.contentType;
        xmppEvent.username = this.username;
        xmppEvent.statusCode = this.statusCode;
        EventBus.getDefault().post(xmppEvent);
    }
}
