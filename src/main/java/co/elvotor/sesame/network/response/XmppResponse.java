/*
 * Decodes a command result. isSuccess uses integer division, so 204 gives 2 and passes, while 199
 * or 300 fail.
 */
package co.elvotor.sesame.network.response;

public class XmppResponse {
    String command;
    public String result;
    int status;

    public boolean isSuccess() {
        return status / 100 == 2;
    }
}
