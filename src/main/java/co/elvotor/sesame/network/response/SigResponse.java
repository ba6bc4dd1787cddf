/*
 * Decodes a reply whose payload wraps a sig string. getSig returns null for a missing payload, and
 * otherwise sig, which may itself be null.
 */
package co.elvotor.sesame.network.response;

public class SigResponse {
    public class Sig {
        public String sig;
    }

    public Sig payload;

    public String getSig() {
        if (payload == null) {
            return null;
        } else {
            return payload.sig;
        }
    }
}
