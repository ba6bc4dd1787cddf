/*
 * Runs one shared XMPP client over TLS: a two-step login (connect, then authenticate) sequenced by
 * a StepFlow, vCard fetch and save, presence, outgoing chat messages and routing of incoming
 * commands. login stores the credentials and starts the step flow, and EVT_XMPP_* request events
 * on the default bus reach onMessageEvent, which calls doConnect, doAuthenticate, goOnline,
 * goOffline or doLogout. Smack callbacks move the integer state field and report each step's
 * outcome through stepFlow.complete, while AppState and the bus hear about authentication and
 * disconnection. Incoming chat messages are parsed as JSON and either posted to the bus or queued
 * for the CommandDispatcher.
 */
package app.sesame;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;

import co.elvotor.sesame.model.XmppVCard;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.ReconnectionManager;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.chat.Chat;
import org.jivesoftware.smack.chat.ChatManager;
import org.jivesoftware.smack.chat.ChatManagerListener;
import org.jivesoftware.smack.chat.ChatMessageListener;
import org.jivesoftware.smack.packet.DefaultExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.sasl.SASLErrorException;
import org.jivesoftware.smack.sasl.SASLError;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.iqregister.AccountManager;
import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the connection listener, the chat manager listener and each chat's message listener, so
 * Smack callbacks for connection changes, new chats and incoming messages all land on this one
 * instance.
 */
public final class XmppSender implements ConnectionListener, ChatManagerListener, ChatMessageListener {

    /**
     * Must be set before a connect request, because the custom SSL context is built from it;
     * doConnect throws UnsupportedOperationException when it is null.
     */
    public Resources resources; // resources
    private ReconnectionManager reconnectionManager; // auto reconnect
    /**
     * Set in doAuthenticate; until then fetchVCard and saveVCard return false without any network
     * call.
     */
    private VCardManager vCardManager; // get/set v-cards
    private AccountManager accountManager; // xmpp account manager

    private ChatManager chatManager;
    /**
     * Holds the local member's card. doAuthenticate loads it (null when the server has none), and
     * fetchVCard or saveVCard replace it when a card's user id matches the stored user_id
     * preference.
     */
    public VCard vCard; // local member vCard

    private static final String LOG_NAME = "XmppManager";

    /**
     * Step names passed to stepFlow.complete to report the outcome of the connect and authenticate
     * steps.
     */
    private static final String LOGIN_STEP_XMPP_CONNECT = "STEP_XMPP_CONNECT";
    private static final String LOGIN_STEP_XMPP_AUTHENTICATE = "STEP_XMPP_AUTHENTICATE";

    // event codes
    private static final int EVT_XMPP_CONNECT = 512;
    /**
     * The result, disconnected and message-received codes are posted by this class and ignored by
     * its own onMessageEvent, which handles only the request codes.
     */
    private static final int EVT_XMPP_CONNECT_RESULT = 514;
    private static final int EVT_XMPP_AUTHENTICATE = 515;
    private static final int EVT_XMPP_AUTHENTICATE_RESULT = 517;
    private static final int EVT_XMPP_DISCONNECTED = 519;
    private static final int EVT_XMPP_MESSAGE_RECEIVED = 525;
    private static final int EVT_XMPP_ONLINE = 530;
    private static final int EVT_XMPP_OFFLINE = 531;
    private static final int EVT_XMPP_LOGOUT = 532;

    /**
     * Lazily creates the shared instance on first call; fetchVCards creates it the same way when
     * needed.
     */
    public static XmppSender getInstance() {

        if (instance == null)
            instance = new XmppSender();
        return instance;
    }

    /**
     * Sequences the login steps and receives the credentials from login; each step's outcome is
     * reported to it with complete.
     */
    private final StepFlow stepFlow;

    private static XmppSender instance;

    private XMPPTCPConnectionConfiguration.Builder connectionConfigBuilder;
    /**
     * Replaced on each connect; the previous connection is detached and disconnected first.
     */
    private XMPPTCPConnection connection; // xmpp server connection

    private static final int XMPP_NOT_CONNECTED = 0;
    private static final int XMPP_CONNECTING = 1;
    private static final int XMPP_CONNECTED = 2;
    private static final int XMPP_AUTHENTICATING = 3;
    private static final int XMPP_AUTHENTICATED = 4;
    private static final int XMPP_RECONNECTING = 5;

    /**
     * Moves from NOT_CONNECTED to CONNECTING in doConnect, to CONNECTED in the connected callback,
     * to AUTHENTICATING in doAuthenticate and then to AUTHENTICATED; close and reconnection
     * callbacks move it back. Connect and authenticate requests return early unless the client is
     * in the expected prior state.
     */
    public int state = XMPP_NOT_CONNECTED;
    /**
     * Typed commands from chat peers wait here for the CommandDispatcher; processMessage adds to
     * it under a lock on the queue itself, and doLogout empties it.
     */
    public Queue<JSONObject> pendingMessages = new LinkedList<JSONObject>();

    /**
     * Private, so instances come only from getInstance or fetchVCards.
     */
    private XmppSender() {
        stepFlow = new StepFlow();
    }

    /**
     * In BACKGROUND mode the bus delivers events posted from the main thread on a background
     * thread, and all other events on the posting thread. This keeps the blocking network calls
     * below off the UI thread when requests are posted from it.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public final void onMessageEvent(XmppEvent xmppEvent) {

        final int eventType = xmppEvent.code;

        switch (eventType) {
            case EVT_XMPP_CONNECT:
                Logger.w(LOG_NAME, "onMessageEvent[+], event: EVT_XMPP_CONNECT");
                // The event's url field is passed in as the connection password.
                doConnect(xmppEvent.token, xmppEvent.url);
                break;
            case EVT_XMPP_AUTHENTICATE:
                Logger.w(LOG_NAME, "onMessageEvent[+], event: EVT_XMPP_AUTHENTICATE");
                doAuthenticate();
                break;
            case EVT_XMPP_ONLINE:
                Logger.d(LOG_NAME, "onMessageEvent[+], event: EVT_XMPP_ONLINE");
                goOnline();
                break;
            case EVT_XMPP_OFFLINE:
                Logger.d(LOG_NAME, "onMessageEvent[+], event: EVT_XMPP_OFFLINE");
                goOffline();
                break;
            case EVT_XMPP_LOGOUT:
                Logger.d(LOG_NAME, "onMessageEvent[+], event: EVT_XMPP_LOGOUT");
                doLogout();
                break;
        }
    }

    /**
     * Loads a user's vCard from the server. When its user id, last name and nick name are all
     * present, it stores the card locally and updates that user's profile names, and only then
     * returns true.
     */
    public final boolean fetchVCard(String userId) {
        Logger.d(LOG_NAME, "doGetVCard[+]" + String.valueOf(userId));

        boolean isProfileUpToDate = false;
        if (vCardManager != null && userId != null) {
            try {
                final VCard vCard = vCardManager.loadVCard(toXmppJid(userId));
                if (vCard != null) {

                    final String from = vCard.getFrom();
                    final XmppVCard xmppVCard = new XmppVCard(
                        from == null ? null : from.split("@")[0].replace('#', '@'),
                        vCard.getLastName(),
                        vCard.getNickName());

                    Logger.d(LOG_NAME, "doGetVCard[+], xmppVCard: " + xmppVCard.toString());
                    if (xmppVCard.getUserId() != null &&
                            xmppVCard.getLastName() != null &&
                            xmppVCard.getNickName() != null) {

                        // all fields populated, store it
                        xmppVCard.save();

                        final String vCardUserId = xmppVCard.getUserId();
                        // The static holders are created on demand before their static methods are
                        // used.
                        if (AppState.Holder.instance == null) {
                            AppState.Holder.instance = new AppState.Holder();
                        }
                        // None of the handlers below catch this exception, so a missing
                        // MemberPreference makes the method throw instead of returning false.
                        if (MemberPreference.preferences == null) {
                            throw new RuntimeException("MemberPreference not instantiated: Please call init() in the Application class onCreate, or set ApplicationContext");
                        }
                        final boolean isLocalVCard = vCardUserId.equals(MemberPreference.preferences.getString("user_id", ""));
                        if (isLocalVCard) {

                            // keep local member vCard
                            this.vCard = vCard;
                        }

                        // update local nick name / last name
                        if (AppState.Holder.instance == null) {
                            AppState.Holder.instance = new AppState.Holder();
                        }
                        // Runs for every complete card, local or not, keyed by the card's user id.
                        AppState.Holder.updateProfileWithNames(
                            xmppVCard.getUserId(),
                            xmppVCard.getNickName(),
                            xmppVCard.getLastName());

                        isProfileUpToDate = true;
                    }
                }
            } catch (SmackException.NoResponseException e) {
                // Each caught failure is only printed, so the method returns false.
                e.printStackTrace();
            } catch (XMPPException.XMPPErrorException e) {
                e.printStackTrace();
            } catch (SmackException.NotConnectedException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }

        } else {
            // Either no authenticated session has set up the vCard manager yet or no id was given,
            // so nothing is fetched.
            Logger.w(
                LOG_NAME,
                vCardManager == null ?
                "mVCardManager null" : "userId null");
        }
        return isProfileUpToDate;
    }

    /**
     * Fetches each id in turn and returns whether any fetch returned true; an empty list gives
     * false. An exception from one fetch resets the running result to false, and a later success
     * can set it true again.
     */
    public static boolean fetchVCards(List<String> userIds) {
        boolean isSomethingUpdated = false;
        if (!userIds.isEmpty()) {
            for (String userId : userIds) {
                try {
                    if (instance == null) {
                        instance = new XmppSender();
                    }
                    final boolean vCardUpdated = instance.fetchVCard(userId);
                    isSomethingUpdated = vCardUpdated || isSomethingUpdated;

                } catch (Exception e) {
                    isSomethingUpdated = false;
                }
            }
        }
        return isSomethingUpdated;
    }

    /**
     * Writes new nick and last names into the local member's card on the server, then mirrors them
     * locally as fetchVCard does. Returns false when not authenticated, when the server returns no
     * card, or on a caught network or server error.
     */
    public final boolean saveVCard(final String nickNameVal, final String lastNameVal) {
        Logger.d(LOG_NAME, "saveVCard[+]");
        boolean isProfileUpToDate = false;
        if (vCardManager == null) {
            return false;
        }
        try {
            final VCardManager vm = vCardManager;
            if (AppState.Holder.instance == null) {
                AppState.Holder.instance = new AppState.Holder();
            }
            if (MemberPreference.preferences == null) {
                throw new RuntimeException("MemberPreference not instantiated: Please call init() in the Application class onCreate, or set ApplicationContext");
            }
            final String localUserId = MemberPreference.preferences.getString("user_id", "");
            // The local member is identified by the user_id preference, not by the connection's
            // own JID.
            final VCard vCard = vm.loadVCard(toXmppJid(localUserId));
            if (vCard != null) {
                vCard.setNickName(nickNameVal);
                vCard.setLastName(lastNameVal);
                // If this save throws, the handlers below catch it before any local storage
                // happens, so local data stays as it was.
                vCardManager.saveVCard(vCard);

                if (AppState.Holder.instance == null) {
                    AppState.Holder.instance = new AppState.Holder();
                }
                if (MemberPreference.preferences == null) {
                    throw new RuntimeException("MemberPreference not instantiated: Please call init() in the Application class onCreate, or set ApplicationContext");
                }
                // Unlike fetchVCard, the user id here comes from the preference rather than being
                // parsed from the card's sender.
                final XmppVCard xmppVCard = new XmppVCard(
                    MemberPreference.preferences.getString("user_id", ""),
                    vCard.getLastName(),
                    vCard.getNickName());

                Logger.d(LOG_NAME, "saveVCard[+], xmppVCard: " + xmppVCard.toString());

                if (xmppVCard.getUserId() != null &&
                        xmppVCard.getLastName() != null &&
                        xmppVCard.getNickName() != null) {

                    // all fields populated, store it
                    xmppVCard.save();

                    final String vCardUserId = xmppVCard.getUserId();
                    if (AppState.Holder.instance == null) {
                        AppState.Holder.instance = new AppState.Holder();
                    }
                    if (MemberPreference.preferences == null) {
                        throw new RuntimeException("MemberPreference not instantiated: Please call init() in the Application class onCreate, or set ApplicationContext");
                    }
                    final boolean isLocalVCard = vCardUserId.equals(MemberPreference.preferences.getString("user_id", ""));
                    if (isLocalVCard) {

                        // keep local member vCard
                        this.vCard = vCard;
                    }

                    // update local nick name / last name
                    if (AppState.Holder.instance == null) {
                        AppState.Holder.instance = new AppState.Holder();
                    }
                    AppState.Holder.updateProfileWithNames(
                        xmppVCard.getUserId(),
                        xmppVCard.getNickName(),
                        xmppVCard.getLastName());

                    isProfileUpToDate = true;
                }
            }
        } catch (SmackException.NoResponseException e) {
            e.printStackTrace();
        } catch (XMPPException.XMPPErrorException e) {
            e.printStackTrace();
        } catch (SmackException.NotConnectedException e) {
            e.printStackTrace();
        }

        return isProfileUpToDate;
    }

    /**
     * login: from xmpp perspective this means
     * connect, authenticate, and set online.
     * this method has been split into 2 steps.
     * @param token user name
     * @param secret password
     */
    public final void login(final String token, final String secret) {
        Logger.d(LOG_NAME, "login[+]");
        org.greenrobot.eventbus.EventBus eventBus = EventBus.getDefault();
        // Registering lets the request events posted on the default bus reach onMessageEvent. The
        // isRegistered check avoids the exception greenrobot EventBus throws when the same
        // subscriber registers twice.
        if (!eventBus.isRegistered(this)) {
            eventBus.register(this);
        }
        stepFlow.username = token;
        stepFlow.password = secret;
        stepFlow.started = true;
        // The credentials are stored on stepFlow first, so they are in place when the first step
        // runs.
        stepFlow.runStep(stepFlow.steps.get(0));
    }

    /**
     * Only posts the logout request; doLogout runs when onMessageEvent receives it.
     */
    public final void logout() {
        Logger.d(LOG_NAME, "logout[+]");

        org.greenrobot.eventbus.EventBus eventBus = EventBus.getDefault();
        if (!eventBus.isRegistered(this)) {
            eventBus.register(this);
        }
        // ensure handling
        // event on background thread
        eventBus.post(new XmppEvent(EVT_XMPP_LOGOUT));
    }

    /**
     * handle connect request
     */
    private void doConnect(final String token, final String secret) {

        Logger.d(LOG_NAME, "doConnect[+]");
        // Only an idle client connects; a request that arrives while connecting, connected,
        // authenticated or reconnecting is ignored.
        if (state != XMPP_NOT_CONNECTED) {
            return;
        }
        state = XMPP_CONNECTING;

        // Everything starts here...
        // - Ensure resources instantiated...
        if (resources == null) {
            throw new UnsupportedOperationException("init required");
        }

        // Server connect config
        connectionConfigBuilder = XMPPTCPConnectionConfiguration.builder();
        // TLS is mandatory, on port 5223, using the SSL context built from resources; the host
        // comes from ClientSettings.local, while the service name is fixed.
        connectionConfigBuilder.setSecurityMode(ConnectionConfiguration.SecurityMode.required);
        connectionConfigBuilder.setHost(ClientSettings.local("xmpp.host.example"));
        connectionConfigBuilder.setPort(5223);
        connectionConfigBuilder.setServiceName("xmpp.host.example");
        connectionConfigBuilder.setCustomSSLContext(NetUtilities.getSslContext(resources));

        // Smack logs in with these credentials later, when doAuthenticate calls login().
        final String xmppUserId = toXmppJid(token);
        connectionConfigBuilder.setUsernameAndPassword(xmppUserId, secret);

        // Removing the listener before disconnecting keeps the old connection's close callback
        // from resetting state to NOT_CONNECTED and posting a disconnect event while this connect
        // is in progress.
        if (connection != null) {
            connection.removeConnectionListener(this);
            connection.disconnect();
        }
        connection = new XMPPTCPConnection(connectionConfigBuilder.build());
        connection.addConnectionListener(this);
        // Android M and earlier get a 10 000 ms reply timeout; newer versions keep Smack's
        // default.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            connection.setPacketReplyTimeout(10000); // 10s
        }

        try {
            connection.connect(); // will call back connected listener

        } catch (Exception e) {

            e.printStackTrace();
            // Going back to NOT_CONNECTED lets a later connect request be accepted again.
            state = XMPP_NOT_CONNECTED;

            XmppEvent xmppEvent = new XmppEvent(EVT_XMPP_CONNECT_RESULT);
            // A SASL failure reports attempts 2 with the SASL error, and connection or no-response
            // errors report attempts 1 with the exception. Other Smack exceptions carry only the
            // exception, and non-Smack exceptions report a bare result event.
            if (e instanceof SASLErrorException) {

                // XMPP server specific error...
                final SASLErrorException sx = (SASLErrorException) e;
                final SASLError error = sx.getSASLFailure().getSASLError();
                xmppEvent.saslError = error;
                xmppEvent.attempts = 2;

            } else if (e instanceof SmackException) {

                // already connected or
                // another Smack exception...
                SmackException smackEx = (SmackException) e;
                xmppEvent.exception = smackEx;

                if (smackEx instanceof SmackException.ConnectionException ||
                    smackEx instanceof SmackException.NoResponseException) {
                    xmppEvent.attempts = 1;

                } else  if (smackEx instanceof SmackException.AlreadyConnectedException) {
                    // we may already be connected here...
                    state = XMPP_CONNECTED; // set ready for login
                    // An already connected socket counts as success: the step completes with a
                    // plain result event, as it does in the connected callback.
                    stepFlow.complete(LOGIN_STEP_XMPP_CONNECT, new XmppEvent(EVT_XMPP_CONNECT_RESULT));
                    return;
                }
            }

            // in any case, report the connect step result
            stepFlow.complete(LOGIN_STEP_XMPP_CONNECT, xmppEvent);
        }
    }

    /**
     * handle authenticate request
     */
    private void doAuthenticate() {

        Logger.d(LOG_NAME, "doAuthenticate[+]");
        // Runs only after the connect step, that is, from CONNECTED with a connection object
        // present.
        if (state != XMPP_CONNECTED || connection == null) {
            return;
        }
        state = XMPP_AUTHENTICATING;
        try {
            // The managers and the chat listener are attached before login(), so automatic
            // reconnection and incoming chats are handled once the session is up.
            accountManager = AccountManager.getInstance(connection);

            // reconnection service
            reconnectionManager =
                ReconnectionManager.getInstanceFor(connection);

            // Smack retries at a fixed delay of 2 seconds after an unexpected drop.
            reconnectionManager.setFixedDelay(2);
            reconnectionManager.enableAutomaticReconnection();

            // v-card service
            vCardManager = VCardManager.getInstanceFor(connection);

            // chat manager / listeners
            chatManager = ChatManager.getInstanceFor(connection);
            chatManager.addChatListener(this);

            // log in
            connection.login();

            // set online
            goOnline();

            // Only XMPPErrorException is taken to mean there is no card; any other exception from
            // this load goes to the outer handler.
            try {
                vCard = vCardManager.loadVCard(); // for local user
            } catch (XMPPException.XMPPErrorException e) {
                // no card stored on the server yet
                vCard = null;
            }
            // Local storage and profile names are updated only when the card has a sender and both
            // names.
            if (vCard != null &&
                vCard.getFrom() != null &&
                vCard.getLastName() != null &&
                vCard.getNickName() != null) {

                // save vCard details to database
                final String from = vCard.getFrom();
                final XmppVCard xmppVCard = new XmppVCard(
                    from == null ? null : from.split("@")[0].replace('#', '@'),
                    vCard.getLastName(),
                    vCard.getNickName());
                xmppVCard.save();

                // update local nick name / last name
                if (AppState.Holder.instance == null) {
                    AppState.Holder.instance = new AppState.Holder();
                }
                // Uses updateCurrentProfileNames with no user id, unlike fetchVCard, which passes
                // the card's user id.
                AppState.Holder.updateCurrentProfileNames(
                    vCard.getNickName(),
                    vCard.getLastName());

            }

        } catch (Exception e) {

            e.printStackTrace();
            state = XMPP_NOT_CONNECTED;

            XmppEvent xmppEvent = new XmppEvent(EVT_XMPP_AUTHENTICATE_RESULT);
            // Mirrors doConnect's error mapping, except that a SASL failure also disconnects. With
            // this instance still attached as listener, that disconnect calls back
            // connectionClosed, which posts EVT_XMPP_DISCONNECTED.
            if (e instanceof SASLErrorException) {

                // XMPP server specific error...
                final SASLErrorException sx = (SASLErrorException) e;
                final SASLError error = sx.getSASLFailure().getSASLError();
                xmppEvent.saslError = error;
                xmppEvent.attempts = 2;
                connection.disconnect();

            } else if (e instanceof SmackException) {

                SmackException smackEx = (SmackException) e;
                xmppEvent.exception = (SmackException) e;

                if (smackEx instanceof SmackException.NotConnectedException ||
                    smackEx instanceof SmackException.NoResponseException) {

                    xmppEvent.attempts = 1;
                } else if (smackEx instanceof SmackException.AlreadyLoggedInException) {
                    // already logged in: treat as authenticated
                    notifyAuthenticated();
                    // Returns before the failure report, so the step completes once, with a
                    // success event.
                    return;
                }
            }
            stepFlow.complete(LOGIN_STEP_XMPP_AUTHENTICATE, xmppEvent);
        }
    }

    /**
     * handle logout request
     * @return true if every step succeeded
     */
    private boolean doLogout() {

        Logger.d(LOG_NAME, "doLogout[+]");
        // Each teardown step has its own try, so a failure in one still lets the later steps run
        // and only turns the result false.
        boolean isOperationSuccessful = true;
        if (reconnectionManager != null) {

            try {
                reconnectionManager.disableAutomaticReconnection();
                reconnectionManager = null;

            } catch (Exception e) {
                isOperationSuccessful = false;
                e.printStackTrace();
            }
        }
        if (connection != null) {
            // Unavailable presence is sent only over a live socket, while disconnect runs either
            // way.
            if (connection.isConnected()) {
                try {
                    goOffline();
                } catch (Exception e) {
                    isOperationSuccessful = false;
                    e.printStackTrace();
                }
            }
            try {
                connection.disconnect();
            } catch (Exception e) {
                isOperationSuccessful = false;
                e.printStackTrace();
            }
        }

        // drop queued messages
        pendingMessages.clear();
        return isOperationSuccessful;
    }

    /**
     * Wraps the headers in an XmppCommandTask with no target user or alternative message and
     * submits it to the shared CmdEngine, which is created on first use.
     */
    public static void sendCommand(final HashMap<String, Object> headers) {
        XmppCommandTask task = new XmppCommandTask(headers, null, null);

        final String commandName = task.command.commandName;
        Logger.d(LOG_NAME, "sendXmppCommand[+], command: " + commandName);

        if (CmdEngine.instance == null) {
            CmdEngine.instance = new CmdEngine();
        }
        CmdEngine.instance.submitCommand(task);
    }

    /**
     * Transmits XMPP commands of any type
     *
     * @param userId target
     * @param altMessage backwards compatibility
     * @param headers XMPP command parameters
     */
    public static void sendCommand(
        final HashMap<String, Object> headers,
        final String userId,
        final String altMessage) {

        // Same as the headers-only overload, but addressed to userId, with altMessage carried
        // along in the task.
        XmppCommandTask task = new XmppCommandTask(
                headers,
                userId,
                altMessage);
        
        final String commandName = task.command.commandName;
        Logger.d(LOG_NAME, "sendXmppCommand[+], command: " + commandName + "m to: "+ userId +
                "altMessage: "+ altMessage);

        if (CmdEngine.instance == null) {
            CmdEngine.instance = new CmdEngine();
        }

        CmdEngine.instance.submitCommand(task);
    }

    /**
     * Maps a user id to its XMPP address
     *
     * @param userId user or key holder id
     * @return a well-formed XMPP address
     */
    public static String toXmppJid(final String userId) {
        return userId.replace('@', '#') + "@xmpp.host.example";
    }

    /**
     * Sends available presence; any send exception is logged and swallowed, so callers never see
     * it.
     */
    private void goOnline() {
        if (connection != null) {
            Presence presence = new Presence(Presence.Type.available);
            try {
                connection.sendStanza(presence);
            } catch (Exception e) {
                Logger.e(LOG_NAME, "online: failed: ");
                e.printStackTrace();
            }
        }
    }

    /**
     * Notify server of status change
     */
    private void goOffline() {
        // Same as goOnline but with unavailable presence; doLogout sends it only while the socket
        // is connected.
        if (connection != null) {
            Presence presence = new Presence(Presence.Type.unavailable);
            try {
                connection.sendStanza(presence);
            } catch (Exception e) {
                Logger.e(LOG_NAME, "offline: failed: ");
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends a chat message to a user.
     * Returns null if successful or an error string
     * @param xmppCmd command
     * @param userId receiver id
     * @param altMessage alt message to, backward compatibility
     * @return error string
     */
    public final String sendMessage(
        final String xmppCmd,
        final String userId,
        final String altMessage) {

        final Message message = new Message();
        message.setBody(xmppCmd);
        message.setTo(toXmppJid(userId));
        message.setType(Message.Type.chat);

        // secondary to message
        if (altMessage != null) {
            // Added as an extension element named altbody, alongside the command body.
            message.addExtension(
                new DefaultExtensionElement(
                    "altbody", altMessage));
        }

        try {
            Logger.d(LOG_NAME, "sendMessage[+], xmppCmd: " + String.valueOf(xmppCmd));
            if (connection != null) {
                connection.sendStanza(message);
                return null;
            }

        } catch (SmackException.NotConnectedException e) {
            // suppress
        }
        // Reached when there is no connection or when Smack reports that it is not connected.
        return "Disconnected";
    }

    private void notifyAuthenticated() {
        // Marks the session authenticated both here and in AppState, then completes the
        // authenticate step with a success event. The authenticated callback and doAuthenticate's
        // already-logged-in path both use it.
        state = XMPP_AUTHENTICATED;

        if (AppState.Holder.instance == null) {
            AppState.Holder.instance = new AppState.Holder();
        }
        AppState.setState(2);

        stepFlow.complete(LOGIN_STEP_XMPP_AUTHENTICATE, new XmppEvent(EVT_XMPP_AUTHENTICATE_RESULT));
    }

    /**
     * Connection closed, reset client state.
     */
    private static void onDisconnected() {

        // Static, so it touches only AppState and the bus; every caller resets state before
        // calling it.
        if (AppState.Holder.instance == null) {
            AppState.Holder.instance = new AppState.Holder();
        }
        AppState.setState(1);

        XmppEvent disconnectedEvent = new XmppEvent(EVT_XMPP_DISCONNECTED);
        EventBus.getDefault().post(disconnectedEvent);
    }

    private static void postIncomingMessage(final JSONObject jsonClaims, final String altBody) {

        // Carries the parsed JSON and the error text, if any, to bus subscribers; this class's own
        // onMessageEvent ignores the code.
        XmppEvent xmppEvent = new XmppEvent(EVT_XMPP_MESSAGE_RECEIVED);
        xmppEvent.body = altBody;
        xmppEvent.jsonBody = jsonClaims;
        EventBus.getDefault().post(xmppEvent);
    }

    @Override
    public final void connected(XMPPConnection xmppConnection) {

        Logger.d(LOG_NAME, "connected[+]");
        // Runs after connection.connect() succeeds in doConnect, which lets doAuthenticate
        // proceed.
        state = XMPP_CONNECTED;
        state = XMPP_CONNECTED;
        stepFlow.complete(LOGIN_STEP_XMPP_CONNECT, new XmppEvent(EVT_XMPP_CONNECT_RESULT));
    }

    @Override
    public final void authenticated(XMPPConnection xmppConnection, boolean b) {
        Logger.d(LOG_NAME, "authenticated[+]");
        // Fired by Smack after login; notifyAuthenticated sets the same state and reports the
        // step.
        state = XMPP_AUTHENTICATED;
        notifyAuthenticated();
    }

    @Override
    public final void connectionClosed() {
        Logger.e(LOG_NAME, "connectionClosed[+]");
        // Both close paths return to NOT_CONNECTED, so a new connect request is accepted, and then
        // notify AppState and the bus.
        state = XMPP_NOT_CONNECTED;
        onDisconnected();
    }

    @Override
    public final void connectionClosedOnError(Exception e) {
        Logger.e(LOG_NAME, "connectionClosedOnError[+]");
        state = XMPP_NOT_CONNECTED;
        onDisconnected();
    }

    /**
     * Back to CONNECTED, the state that doAuthenticate requires.
     */
    @Override
    public final void reconnectionSuccessful() {
        Logger.e(LOG_NAME, "reconnectionSuccessful[+]");
        state = XMPP_CONNECTED;
    }

    @Override
    public final void reconnectingIn(int i) {
        Logger.e(LOG_NAME, "reconnectingIn[+]");
        // While reconnecting, connect and authenticate requests are ignored and shouldTryFastLogin
        // returns false.
        state = XMPP_RECONNECTING;
    }

    @Override
    public final void reconnectionFailed(Exception e) {

        Logger.e(LOG_NAME, "reconnectionFailed[+]");
        // Leaves the client idle, so a new login can connect from scratch.
        state = XMPP_NOT_CONNECTED;
    }

    @Override
    public final void chatCreated(final Chat chat, final boolean b) {
        Logger.d(LOG_NAME, "chatCreated[+]");
        // Each new chat, local or remote, routes its messages to processMessage.
        chat.addMessageListener(this);
    }

    @Override
    public final void processMessage(final Chat chat, final Message msg) {

        JSONObject jsonCommand;
        final String altBody;
        {
            // An error stanza's text becomes altBody; a non-null value later causes messages from
            // ordinary senders to be dropped.
            final XMPPError xmppErr = msg.getError();
            altBody = xmppErr == null ? null : xmppErr.toString();
        }
        try {
            // Bodies that are not JSON objects are logged and dropped.
            jsonCommand = new JSONObject(msg.getBody());

        } catch (JSONException e) {
            Logger.w(LOG_NAME, "invalid msg: " + String.valueOf(msg));
            return;
        }

        String fromJid = msg.getFrom();
        if (fromJid != null) {

            // Strips the resource before matching the sender; for example, x@host/phone becomes
            // x@host.
            final String[] jidResourceSplit = fromJid.split("/");
            if (jidResourceSplit.length > 0) {
                fromJid = jidResourceSplit[0];
            }
        }

        // Messages from the JID of Constants.DEFAULT_TARGET go straight to bus subscribers, error
        // or not; other senders need a type field and no error.
        if (fromJid != null && HexUtils.matches(toXmppJid(Constants.DEFAULT_TARGET), fromJid)) {

            // hand over to local listeners
            postIncomingMessage(jsonCommand, altBody);

        } else if ((jsonCommand.optString("type", null) == null) || (altBody != null)) {

            // error response or no type - drop
            Logger.w(LOG_NAME, "invalid msg:" + String.valueOf(msg));

        } else {

            if (jsonCommand.optString("type", null) != null) {

                // queue received

                synchronized (pendingMessages) {
                    // Queued under the queue's own lock; a TypedMessage is then submitted to the
                    // shared CommandDispatcher, which is created on first use.
                    pendingMessages.add(jsonCommand);
                }

                // notify the message processor
                TypedMessage<Object> message =
                    new TypedMessage<Object>(24);

                if (CommandDispatcher.instance == null) {
                    CommandDispatcher.instance = new CommandDispatcher();
                }
                CommandDispatcher.instance.submitProcedure(message);
            }
        }
    }

    /**
     * Checks whether a fast login attempt makes sense
     * @return true if logged in, network available and xmpp idle or connected
     */
    public final boolean shouldTryFastLogin(Context context) {

        Logger.i(LOG_NAME, "shouldTryFastLogin: Xmpp State = " + state);
        if (AppState.Holder.instance == null) {
            AppState.Holder.instance = new AppState.Holder();
        }
        // True only with a saved session, an available network and a client that is idle or
        // connected; while connecting, authenticating, authenticated or reconnecting it returns
        // false.
        return AppState.Holder.hasSavedSession()
                && NetUtilities.isNetworkAvailable(context)
                && (state == XMPP_NOT_CONNECTED || state == XMPP_CONNECTED);
    }
}
