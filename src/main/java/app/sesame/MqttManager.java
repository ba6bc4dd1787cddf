/*
 * Keeps one MQTT session over TLS to a broker and drives it through ProtocolMessage events on the
 * EventBus. A 1024 event stores a token, then connect() loads or requests client credentials,
 * builds the TLS socket factory and opens a client. The connect listener posts 1027, which
 * subscribes to this client's gw topics, and the subscribe listener sets state 4 and posts 1026.
 * The shared state field gates each step and decides whether a failure retries. Incoming gateway
 * messages become 1042 events, and failures go through scheduleReconnect, which retries at most
 * twice per counter reset and runs startFallback every time.
 */
package app.sesame;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.Handler;
import android.util.Base64;

import co.elvotor.sesame.model.GatewayData;
import co.elvotor.sesame.model.SesameData;
import co.elvotor.sesame.network.AccountInterface;
import co.elvotor.sesame.network.response.XmppResponse;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.security.KeyStore;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;

/**
 * Also acts as the MqttCallback of every client that connect() creates, so connectionLost and
 * messageArrived run for the current client until scheduleReconnect detaches it.
 */
public final class MqttManager implements MqttCallback {
    private static MqttManager instance;

    public Resources r;
    /**
     * Must be set before a 1024 event or connect(), which use it for the token file and for the
     * MqttAndroidClient.
     */
    public Context ctx;

    /**
     * CA store paired with the client key store when connect() builds the SSLContext.
     */
    public KeyStore caStore;
    /**
     * Cached client key store: null until ensureCredentials loads it from keyStoreFile, and null
     * again after logout.
     */
    private KeyStore clientKeyStore;
    /**
     * PKCS#12 file that ensureCredentials reads and logout deletes; ensureCredentials calls
     * exists() on it, so it must be set before connecting while no store is cached.
     */
    public File keyStoreFile;
    /**
     * Common name read from the client key store; it is the MQTT client id and the second segment
     * of both subscribed topics.
     */
    public String clientId;
    /**
     * Connection stage: 0 no credentials or logged out, 1 credentials loaded and idle, 2 connect
     * in flight, 3 subscribe in flight, 4 subscribed. connect() proceeds only from 1, and the
     * listeners and connectionLost check it before retrying.
     */
    public int state = 0;
    /**
     * Failures since the last reset; scheduleReconnect queues another attempt only while it stays
     * below 3.
     */
    public int retryCount = 0;
    /**
     * Maps the six-character key cut from result topics to the pki used to find the gateway; a
     * missing key makes messageArrived drop the message.
     */
    public final HashMap<String, String> gatewayPkiByTopic = new HashMap<>();
    /**
     * Built with the no-argument constructor, so delayed retries run on the Looper of the thread
     * that first creates this manager; that thread needs a Looper.
     */
    private Handler handler = new Handler();
    /**
     * Reused for every attempt; connect() replaces its socket factory each time.
     */
    public final MqttConnectOptions connectOptions = new MqttConnectOptions();
    /**
     * Password passed when opening the PKCS#12 store.
     */
    private static final char[] emptyChars = new char[]{};
    private final IMqttActionListener connectListener;
    private final IMqttActionListener subscribeListener;
    private final IMqttActionListener publishListener;
    private MqttAndroidClient mqttClient;

    public MqttManager() {
        MqttManager self = this;

        IMqttActionListener l1 = new IMqttActionListener() {
            @Override
            public final void onSuccess(IMqttToken token) {
                token.setActionCallback(null);
                // The connection is up; the 1027 event, handled in onMessageEvent, starts the
                // subscribe step.
                ProtocolMessage event = new ProtocolMessage(1027);
                EventBus.getDefault().post(event);
            }

            @Override
            public final void onFailure(IMqttToken token, Throwable error) {
                token.setActionCallback(null);
                StringBuilder sb = new StringBuilder("failed to connect:t=");
                sb.append(token.toString());
                sb.append(", e=");
                sb.append(error.toString());
                Logger.warn("MqttManager", sb.toString());
                // onMessageEvent has no 1028 branch, so this only informs other subscribers.
                ProtocolMessage event = new ProtocolMessage(1028);
                EventBus.getDefault().post(event);
                // Only a failure while still in state 2 retries; if logout or another path changed
                // the state meanwhile, the failure is just reported.
                if (self.state == 2) {
                    MqttManager.this.scheduleReconnect();
                }
            }
        };
        this.connectListener = l1;

        IMqttActionListener l2 = new IMqttActionListener() {
            @Override
            public final void onSuccess(IMqttToken token) {
                token.setActionCallback(null);
                // A late success is ignored once the state has moved on, e.g. to 0 after logout or
                // to 1 after a reconnect was scheduled.
                if (self.state == 3) {
                    Logger.debug("MqttManager", "did subscribe");
                    self.state = 4;
                    ProtocolMessage event = new ProtocolMessage(1026);
                    EventBus.getDefault().post(event);
                }
            }

            @Override
            public final void onFailure(IMqttToken token, Throwable error) {
                token.setActionCallback(null);
                Logger.error("MqttManager", "failed to subscribe", error);
                // Retry only if subscribing is still under way; after logout, state is 0.
                if (self.state == 3) {
                    MqttManager.this.scheduleReconnect();
                }
            }
        };
        this.subscribeListener = l2;

        // Publish results are only logged; a failed publish is not retried here.
        this.publishListener = new IMqttActionListener() {
            @Override
            public final void onSuccess(IMqttToken token) {
                token.setActionCallback(null);
                Logger.debug("MqttManager", "did publish");
            }

            @Override
            public final void onFailure(IMqttToken token, Throwable error) {
                token.setActionCallback(null);
                Logger.error("MqttManager", "failed to publish", error);
            }
        };
    }

    /**
     * Creates the instance on first call and returns that same one afterwards.
     */
    public static MqttManager getInstance() {
        if (instance == null) {
            instance = new MqttManager();
        }
        return instance;
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public final void onMessageEvent(ProtocolMessage event) {
        int type = event.code;
        if (type == 1024) {
            Logger.info("MqttManager", "onMessageEvent[+], event: EVT_MQTT_CONNECT");
            // The token arrives Base64-encoded with default flags and is written raw to the
            // app-private file ctk, replacing earlier contents; a write failure is only printed
            // and the connect still runs.
            byte[] value = Base64.decode(event.token, 0);
            try {
                OutputStream os = this.ctx.openFileOutput("ctk", 0);
                os.write(value);
                os.close();
            } catch (Exception ep) {
                ep.printStackTrace();
            }
            // A fresh connect request restarts the retry budget.
            this.retryCount = 0;
            this.connect();
        } else if (type == 1026) {
            Logger.info("MqttManager", "onMessageEvent[+], event: EVT_MQTT_CONNECTED");
            if (DeviceStateMachineManager.instance == null) {
                DeviceStateMachineManager.instance = new DeviceStateMachineManager();
            }
            DeviceStateMachineManager.instance.onMqttConnected();
        } else if (type == 1027) {
            Logger.info("MqttManager", "onMessageEvent[+], event: EVT_MQTT_SUBSCRIBE");
            // The client can be gone if a reconnect dropped it between the connect success and
            // this event; command matching is paused and a fresh connect starts.
            if (this.mqttClient == null) {
                Logger.error("MqttManager", "doSubscribe failed: mClient == null");
                if (CmdEngine.instance == null) {
                    CmdEngine.instance = new CmdEngine();
                }
                CmdEngine.instance.pauseMatching("MQTT_CMD_TASK");
                this.retryCount = 0;
                this.connect();
                return;
            }
            Logger.debug("MqttManager", "did connect");
            // State 3 lets the subscribe listener tell a live subscribe from one overtaken by
            // logout or a reconnect.
            this.state = 3;
            try {
                List topics = new ArrayList();
                // For example, clientId abc gives the filters gw/abc/# and gw/abc/v2/result/#,
                // both at QoS 2.
                topics.add("gw/" + this.clientId + "/#");
                topics.add("gw/" + this.clientId + "/v2/result/#");
                int[] qos = new int[topics.size()];
                Arrays.fill(qos, 2);
                this.mqttClient.subscribe((String[]) topics.toArray(new String[topics.size()]), qos, null, this.subscribeListener);
            } catch (MqttException e) {
                Logger.error();
                e.printStackTrace();
                // A subscribe call that throws is treated like a failed subscribe.
                this.scheduleReconnect();
            }
        } else if (type == 1032) {
            Logger.info("MqttManager", "onMessageEvent[+], event: EVT_MQTT_RECONNECT");
            // Unlike 1024 and 1043, this keeps the retry counter, so the chain of retries stops
            // after the limit.
            connect();
        } else if (type == 1043) {
            Logger.info("MqttManager", "onMessageEvent[+], event: EVT_MQTT_ONLINE");
            // Coming online reconnects unless already subscribed.
            if (this.state != 4) {
                this.retryCount = 0;
                this.connect();
            }
        } else if (type == 1044) {
            Logger.info("MqttManager", "onMessageEvent[+], event: EVT_MQTT_OFFLINE");
            // Going offline only resets the counter; an open client is left as it is.
            this.retryCount = 0;
        } else if (type == 1045) {
            Logger.info("MqttManager", "onMessageEvent[+], event: EVT_MQTT_LOGOUT");
            this.retryCount = 0;
            Logger.info("MqttManager", "doLogout[+]");
            // Dropping both the cached and the stored credentials makes the next connect ask for
            // registration again.
            this.clientKeyStore = null;
            File file = this.keyStoreFile;
            if (file != null) {
                file.delete();
            }

            // State 0 is set before disconnecting, so any listener or connectionLost callback that
            // fires afterwards skips its retry.
            this.state = 0;
            if (this.mqttClient != null) {
                try {
                    this.mqttClient.disconnect();
                    this.mqttClient = null;
                } catch (Exception exp) {
                    Logger.error("MqttManager", "Failed to disconnect", exp);
                }
            }
        }
    }

    /**
     * Returns true if a key store is cached or loads from keyStoreFile, setting state 1 on a load;
     * a cached store returns true without touching state. Otherwise it sets state 0, sends a
     * pki_reg request with the stored uuid through ApiCallback id 1588, and returns false.
     */
    private boolean ensureCredentials() {
        if (this.clientKeyStore != null) {
            return true;
        } else {
            if (this.keyStoreFile.exists()) {
                this.clientKeyStore = NetUtilities.loadPkcs12Store(this.keyStoreFile, emptyChars);
            }

            if (this.clientKeyStore == null) {
                this.state = 0;
                AbstractMap queries = new HashMap();
                queries.put("type", "pki_reg");
                if (AppPreference.preferences == null) {
                    // AppPreference must be initialised before the first connect without
                    // credentials.
                    throw new RuntimeException("Preference not instantiated: Please call init() in the Application class onCreate, or set ApplicationContext");
                } else {
                    queries.put("device_id", AppPreference.preferences.getString("uuid", ""));
                    if (CredentialsHolder.accountApi == null) {
                        CredentialsHolder.accountApi = CredentialsHolder.getRetrofit().create(AccountInterface.class);
                    }

                    Call<XmppResponse> call = CredentialsHolder.accountApi.updateXmpp(queries);
                    ApiCallback<XmppResponse> callback = new ApiCallback<>(XmppResponse.class, 1588);
                    callback.enqueue(call);
                    // connect() stops here; the registration reply comes back later through the
                    // ApiCallback.
                    return false;
                }
            } else {
                this.state = 1;
                return true;
            }
        }
    }

    /**
     * Checks its gates in order and stops silently at the first that fails: credentials, app in
     * foreground, state 1. A missing common name or socket factory runs startFallback instead, and
     * a thrown connect error goes to scheduleReconnect.
     */
    public final void connect() {
        SSLContext context;

        if (!ensureCredentials()) {
            return;
        }

        // In the background nothing is tried or scheduled; a later 1024 or 1043 event calls
        // connect again.
        if (!SesameApplication.isAppInForeground()) {
            return;
        }

        // Blocks a second client while states 2 to 4 show an attempt in flight or finished.
        if (this.state != 1) {
            return;
        }

        this.clientId = NetUtilities.commonNameOf(this.clientKeyStore);
        if (this.clientId == null) {
            this.startFallback();
            return;
        }

        SSLSocketFactory factory = null;
        context = NetUtilities.createSslContext(this.caStore, this.clientKeyStore);

        if (context != null) {
            // On API 19 and below the context's factory is wrapped in TlsSocketFactory; newer
            // levels use it directly.
            if (Build.VERSION.SDK_INT <= 19) {
                factory = new TlsSocketFactory(context.getSocketFactory());
            } else {
                factory = context.getSocketFactory();
            }
        }

        if (factory != null) {
            this.connectOptions.setSocketFactory(factory);
            // A new client per attempt, aimed at the server URI from ClientSettings.local with the
            // common name as client id.
            this.mqttClient = new MqttAndroidClient(this.ctx, ClientSettings.local(ClientSettings.mqttServerUri), this.clientId);
            this.mqttClient.setCallback(this);

            try {
                // State 2 is set before connect so the failure listener sees the attempt as
                // current and retries.
                this.state = 2;
                this.mqttClient.connect(this.connectOptions, null, this.connectListener);
            } catch (MqttException exp) {
                Logger.error("MqttManager", "Failed to connect", exp);
                scheduleReconnect();
            }
        } else {
            startFallback();
        }
    }

    /**
     * Sets state 1 so a later connect can try again, reloads DeviceRegistry, and pauses all
     * gateways in GatewayManager.
     */
    private void startFallback() {
        this.state = 1;
        if (DeviceRegistry.instance == null) {
            DeviceRegistry.instance = new DeviceRegistry();
        }
        DeviceRegistry.instance.reload();
        if (GatewayManager.instance == null) {
            GatewayManager.instance = new GatewayManager();
        }
        GatewayManager.instance.pauseAll();
    }

    /**
     * Posts 1045 instead of acting directly, so the teardown runs in onMessageEvent off the main
     * thread.
     */
    public static void logout() {
        Logger.info("MqttManager", "logout[+]");
        ProtocolMessage event = new ProtocolMessage(1045);
        EventBus.getDefault().post(event);
    }

    @Override
    public final void connectionLost(Throwable throwable) {
        StringBuilder sb = new StringBuilder("connectionLost: ");
        sb.append(throwable);
        Logger.debug("MqttManager", sb.toString());
        int state = this.state;
        if (state != 0) {
            this.scheduleReconnect();
        }
    }

    @Override
    public final void messageArrived(String topic, MqttMessage message) {
        if (topic == null) {
            StringBuilder sb = new StringBuilder("messageArrived null topic:");
            sb.append(message);
            Logger.warn("MqttManager", sb.toString());
        } else {
            // Result topics carry a decimal wait time as UTF-8 text; a non-number throws and is
            // logged by the outer catch.
            if (topic.contains("result")) {
                try {
                    int waitTime = Integer.parseInt(new String(message.getPayload(), Charset.forName("UTF-8")));
                    if (waitTime > 0) {
                        try {
                            // The six characters at indices 20 to 25 form the key; a topic shorter
                            // than 26 characters throws, and the catch below logs it.
                            String pki = topic.substring(20, 26);
                            String rawPki = this.gatewayPkiByTopic.get(pki);
                            if (rawPki == null) {
                                return;
                            }
                            String gatewayId = GatewayData.getGatewayDataByPki(rawPki).getGatewayId();
                            if (GatewayManager.instance == null) {
                                GatewayManager.instance = new GatewayManager();
                            }
                            GatewayDevice gw = GatewayManager.instance.getGateway(gatewayId);
                            // A positive wait time marks the gateway ready with MQTT state 0 and
                            // calls setBtState(0) on each of its devices found in DeviceRegistry.
                            gw.ready = true;
                            gw.setMqttState(0);

                            for (SesameData sesameData : SesameData.getSesameDataListByGatewayId(gatewayId)) {
                                if (SesameManager.instance == null) {
                                    SesameManager.instance = new SesameManager();
                                }

                                String deviceId = sesameData.getDeviceId();
                                if (DeviceRegistry.instance == null) {
                                    DeviceRegistry.instance = new DeviceRegistry();
                                }

                                DeviceState deviceState = DeviceRegistry.instance.getDevice(deviceId);
                                if (deviceState != null) {
                                    deviceState.setBtState(0);
                                }
                            }
                        } catch (Exception exp1) {
                            Logger.error("MqttManager", "Ignore hub message Exception: " + exp1.toString());
                        }

                        Logger.error("MqttManager", "messageArrived: waitTime ".concat(String.valueOf(waitTime)));
                    }
                } catch (Exception exp) {
                    Logger.error("MqttManager", "Ignore hub message Exception: " + exp.toString());
                }

                // Logged for every result topic except the early return on an unknown key,
                // including after a handled wait time.
                Logger.debug("MqttManager", "Ignore hub message");
            } else {
                // Other topics need more than 16 characters, and indices 10 to 15 give the gateway
                // pki; a 16-character topic falls through to the Unhandled log.
                if (topic.length() > 16) {
                    String pki = topic.substring(10, 16);
                    GatewayData gwData = GatewayData.getGatewayDataByPki(pki);
                    // Only a gateway that is found and whose permission is not -1 is dispatched;
                    // all others fall through to the Unhandled log.
                    if (gwData != null && gwData.getPermission() != -1) {
                        if (GatewayManager.instance == null) {
                            GatewayManager.instance = new GatewayManager();
                        }

                        // A direct gateway message marks it not ready, the opposite of a positive
                        // wait time on a result topic.
                        GatewayManager.instance.getGateway(gwData.getGatewayId()).ready = false;

                        String gatewayId = gwData.getGatewayId();
                        byte[] payload = message.getPayload();
                        ProtocolMessage event = new ProtocolMessage(1042);
                        event.decoder = Procedure.Decoder.decode(payload);
                        // secure needs a decoded result that was accepted; with no decoder, secure
                        // is false and the description is empty.
                        event.secure = event.decoder != null && event.decoder.accepted;
                        event.description = event.decoder != null ? event.decoder.value.toLowerCase() : "";
                        event.host = pki;
                        event.label = gatewayId;
                        event.name = topic;
                        event.payload = payload;
                        EventBus.getDefault().post(event);
                        return;
                    }
                }

                String payload = HexUtils.toHex(message.getPayload());
                StringBuilder sb2 = new StringBuilder("Unhandled:");
                sb2.append(topic);
                sb2.append(":");
                sb2.append(payload);

                Logger.debug("MqttManager", sb2.toString());
            }

        }
    }

    @Override
    public final void deliveryComplete(IMqttDeliveryToken token) {
    }

    /**
     * Detaches and drops the current client so its connectionLost and messageArrived no longer
     * reach this manager, sets state 1, and counts the failure. From retryCount 0, the first and
     * second failures each post 1032 after 3000 ms; the third reaches 3 and posts nothing.
     * startFallback runs every time.
     */
    private void scheduleReconnect() {
        if (this.mqttClient != null) {
            this.mqttClient.setCallback(null);
            this.mqttClient = null;
        }

        this.state = 1;
        ++this.retryCount;
        if (this.retryCount < 3) {
            this.handler.postDelayed(new Runnable() {
                @Override
                public final void run() {
                    ProtocolMessage event = new ProtocolMessage(1032);
                    EventBus.getDefault().post(event);
                }
            }, 3000L);
        }

        this.startFallback();
    }

    /**
     * Publishes at QoS 2 through the current client; with a null payload the message keeps
     * MqttMessage's empty default payload.
     */
    public final void sendMessage(String topic, byte[] payload) {
        StringBuilder sb = new StringBuilder("send: ");
        sb.append(topic);
        sb.append(":");
        sb.append(payload == null ? "" : HexUtils.toHex(payload));
        Logger.debug("MqttManager", sb.toString());

        // Without a client this message is not sent; command matching for MQTT_CMD_TASK is paused
        // and a connect starts with a fresh retry count.
        if (mqttClient == null) {
            Logger.error("MqttManager", "sendMessage failed: mClient == null");
            if (CmdEngine.instance == null) {
                CmdEngine.instance = new CmdEngine();
            }
            CmdEngine.instance.pauseMatching("MQTT_CMD_TASK");
            this.retryCount = 0;
            this.connect();
            return;
        }


        try {
            MqttMessage message = new MqttMessage();
            if (payload != null) {
                message.setPayload(payload);
            }
            message.setQos(2);
            mqttClient.publish(topic, message, null, publishListener);
        } catch (MqttException exp1) {
            Logger.error("MqttManager", "sendMessage failed: " + exp1.getMessage());
            exp1.printStackTrace();
            int reason;
            // Only these two reason codes lead to scheduleReconnect; other MQTT failures are only
            // logged.
            if ((reason = exp1.getReasonCode()) == 32101 || reason == 32104) {
                scheduleReconnect();
            }
        } catch (Exception exp) {
            Logger.error("MqttManager", "sendMessage failed: " + exp.getMessage());
            exp.printStackTrace();
        }
    }
}
