package app.sesame;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.sasl.SASLError;
import org.json.JSONObject;

/**
 * XMPP通信イベント.
 * 
 * 
 */
public final class XmppEvent extends Procedure.ProcedureEvent {

	/**
	 * リトライ回数.
	 */
	public int retryCount;

	/**
	 * 試行回数.
	 */
	public int attempts;

	/**
	 * エラーメッセージ.
	 */
	public String message;

	/**
	 * Response JSON.
	 */
	public JSONObject jsonBody;

	/**
	 * 例外.
	 */
	public SmackException exception;

	/**
	 * SASL認証によるエラー.
	 */
	public SASLError saslError;

	/**
	 * 成否.
	 */
	public boolean success;

	/**
	 * コンストラクタ.
	 * 
	 * @param id
	 *          ID.
	 */
	public XmppEvent(final int id) {
		// Only the id is set here; every other field keeps its default (null, 0 or false) until
		// the caller fills it.
		super(id);
	}

	/**
	 * URL.
	 */
	public String url;

	/**
	 * Message body.
	 */
	public String body;

	/**
	 * Content type.
	 */
	public String contentType;

	/**
	 * Password.
	 */
	public String password;

	/**
	 * Username.
	 */
	public String username;

	/**
	 * Token.
	 */
	public String token;

	/**
	 * Status code.
	 */
	public int statusCode;

	/**
	 * Command id, name and result of an XMPP command (526).
	 */
	public int commandId;

	public String commandName;

	public String result;
}
