/*
 * Handles a Retrofit call whose body arrives as a JSON string and turns the outcome into one
 * ResultEvent posted on the default EventBus. The constructor fixes the target class and the
 * request code. onResponse reads the body's own statusCode field, and only a value of 200 leads to
 * parsing the whole body into that class and posting it as a success. Any other statusCode has its
 * payload code and message mapped through setErrorCode. Transport errors, non-2xx HTTP replies,
 * unparsable bodies and null calls or requests all post a failure. The same event object is reused
 * by every post this callback makes.
 */
package app.sesame;

import java.io.IOException;
import java.io.StringReader;

import com.google.gson.Gson;
import com.google.gson.internal.Primitives;

import okhttp3.Request;
import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RequestPayloadCallback<T> implements Callback<String> {

    /**
     * The statusCode field read from the response body, not the HTTP status; it is 0 when the
     * field is missing.
     */
    protected int statusCode;
    /**
     * Raw text of a non-2xx HTTP reply's error body, kept after it is logged.
     */
    private String errorBody = "";
    private int errorCode = 0;
    private String errorMessage = "";
    private Class<T> type;
    /**
     * Filled in and posted on each outcome; the constructor sets its request code once.
     */
    private ResultEvent<T> result;

    public RequestPayloadCallback(Class<T> type, int requestCode) {
        this.type = type;
        result = new ResultEvent<>();
        result.requestCode = requestCode;
    }

    /**
     * Only a body statusCode of exactly 200 counts as success. isSuccess and deliverPayload are
     * protected, so subclasses can override the test or the delivery.
     */
    protected boolean isSuccess() {
        return statusCode == 200;
    }

    protected void deliverPayload(T payload) {
        result.result = payload;
        result.success = true;
        EventBus.getDefault().post(result);
    }

    private void handleError(int statusCode, int errorCode, String message) {
        result.success = false;
        result.errorMessage = message;
        setErrorCode(result, statusCode, errorCode);
        EventBus.getDefault().post(result);
    }

    /** The app status code for an answer that failed, also for ApiCallback. */
    static void setErrorCode(ResultEvent<?> result, int statusCode, int errorCode) {
        // map the server's error code, or else the HTTP status, to an app status code
        switch (errorCode) {
            // A code of 0, which is also what a payload without a code yields, always maps to
            // 1316. The statusCode fallback below is therefore reached only for nonzero codes not
            // listed here: for example, code 99999 with statusCode 401 gives 1331, and with 500 it
            // gives 1316.
            case 0:
                result.errorCode = 1316;
                break;
            case 10001:
                result.errorCode = 1323;
                break;
            case 10004:
                result.errorCode = 1327;
                break;
            case 10009:
                result.errorCode = 1352;
                break;
            case 11000:
                result.errorCode = 1328;
                break;
            case 11001:
                result.errorCode = 1330;
                break;
            case 11002:
                result.errorCode = 1333;
                break;
            case 20000:
                result.errorCode = 1331;
                break;
            case 20001:
                result.errorCode = 1340;
                break;
            case 20002:
                result.errorCode = 1336;
                break;
            case 20003:
                result.errorCode = 1336;
                break;
            case 20004:
                result.errorCode = 1320;
                break;
            case 31000:
                result.errorCode = 1321;
                break;
            case 31001:
                result.errorCode = 1319;
                break;
            case 10002:
                result.errorCode = 1318;
                break;
            case 13001:
                result.errorCode = 1355;
                break;
            default:
                switch (statusCode) {
                    case 401:
                        result.errorCode = 1331;
                        break;
                    case 403:
                        result.errorCode = 1338;
                        break;
                    default:
                        result.errorCode = 1316;
                        break;
                }
        }
    }

    private void deliverFailure() {
        result.success = false;
        EventBus.getDefault().post(result);
    }

    @Override
    public void onResponse(Call<String> call, Response<String> response) {
        if (call != null) {
            Request request = call.request();
            if (request != null) {
                result.requestInfo = request.toString();
                // Only 2xx HTTP replies have their body inspected; the outcome is then decided by
                // the statusCode inside that body.
                if (response != null && response.isSuccessful()) {
                    try {
                        String statusCode = response.body();
                        // A body that is not a JSON object throws here and ends in the outer
                        // catch, which posts a plain failure.
                        JSONObject statusCodeObject = new JSONObject(statusCode);
                        this.statusCode = statusCodeObject.optInt("statusCode");
                        if (isSuccess()) {
                            try {
                                Gson gsonParser = new Gson();
                                String json = response.body();
                                Object model = null;
                                if (json != null) {
                                    // The same body text is parsed again, whole, into the
                                    // requested class.
                                    model = gsonParser.fromJson(new StringReader(json), type);
                                }
                                // Primitives.wrap lets a primitive class such as int.class cast
                                // through its wrapper Integer; other classes pass through
                                // unchanged.
                                T result = Primitives.wrap(type).cast(model);
                                deliverPayload(result);
                            } catch (Exception e) {
                                Logger.e("RequestPayloadCallback", "Type: onError, " +
                                        "Request: " + request.toString() +
                                        ", response: " + response +
                                        ", error: " + e.toString());
                                deliverFailure();
                            }
                        } else {
                            // optJSONObject returns null when there is no payload object, so the
                            // call on it throws and the outer catch posts a failure with no error
                            // code or message.
                            errorCode = statusCodeObject.optJSONObject("payload").optInt("code");
                            errorMessage = statusCodeObject.optJSONObject("payload").optString("message");
                            handleError(this.statusCode, errorCode, errorMessage);
                            return;
                        }
                    } catch (Exception e) {
                        Logger.e("RequestPayloadCallback", "Type: onError, " +
                                "Request: " + request.toString() +
                                ", response: " + response +
                                ", error: " + e.toString());
                        deliverFailure();
                        e.printStackTrace();
                    }
                } else if (response == null) {
                    Logger.e("RequestPayloadCallback", "Type: onError, " +
                            "Request: " + request.toString() +
                            ", response: null");
                    deliverFailure();
                } else {
                    // For non-2xx replies the failure is posted before the error body is read, and
                    // result gets no error code on this path.
                    deliverFailure();
                    ResponseBody errorBody = response.errorBody();
                    if (errorBody != null) {
                        try {
                            // string() reads the whole error body, which can be read only once.
                            this.errorBody = errorBody.string();
                            Logger.e("RequestPayloadCallback", "Type: onError, " +
                                    "Request: " + request.toString() +
                                    ", response: " + this.errorBody);
                        } catch (IOException e) {
                            Logger.e("RequestPayloadCallback", "Type: onError, " +
                                    "Request: " + request.toString() +
                                    ", error: " + e.toString());
                            e.printStackTrace();
                        }
                    } else {
                        Logger.e("RequestPayloadCallback", "Type: onError, " +
                                "Request: " + request.toString());
                    }
                }
            } else {
                // Without a request, requestInfo is left unset on the posted event.
                deliverFailure();
                Logger.e("RequestPayloadCallback", "Type: onError, Request: null");
            }
        } else {
            deliverFailure();
            Logger.e("RequestPayloadCallback", "Type: onError, Call: null");
        }
    }

    @Override
    public void onFailure(Call<String> call, Throwable t) {
        // Network errors and cancellations both post a failure at once. requestInfo is assigned to
        // the same event afterwards, and isCanceled only changes what is logged.
        result.success = false;
        EventBus.getDefault().post(result);
        if (call != null) {
            Request request = call.request();
            if (request != null) {
                result.requestInfo = request.toString();
                if (call.isCanceled()) {
                    Logger.e("RequestPayloadCallback", "Type: onFailure, " +
                            "Request Cancel: " + request.toString());
                } else {
                    Logger.e("RequestPayloadCallback", "Type: onFailure, " +
                            "Request: " + request.toString() + (t == null ? "" : t.toString()));
                }
            } else {
                Logger.e("RequestPayloadCallback", "Type: onFailure, Request: null");
            }
        } else {
            Logger.e("RequestPayloadCallback", "Type: onFailure, Call: null");
        }
    }
}
