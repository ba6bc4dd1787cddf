package app.sesame;

import co.elvotor.sesame.model.DeviceActionLog;
import co.elvotor.sesame.network.response.ErrorResponse;

import java.io.IOException;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Sends a typed call and posts one ResultEvent with the given request code on the event bus: the
 * parsed answer on success, an app error code and the server's message on failure.
 */
public class ApiCallback<T> implements Callback<T> {
    private final Class<T> type;
    private final ResultEvent<T> result = new ResultEvent<>();
    /** The record the request was sent for, kept with the callback. */
    public final Object tag;

    public ApiCallback(Class<T> type, int requestCode) {
        this(type, requestCode, null);
    }

    public ApiCallback(Class<T> type, int requestCode, Object tag) {
        this.type = type;
        this.tag = tag;
        result.requestCode = requestCode;
    }

    /** A null call (the caller had nothing to ask, e.g. no e-mails to check) is an empty success. */
    public void enqueue(Call<T> call) {
        if (call == null) {
            result.success = true;
            EventBus.getDefault().post(result);
            return;
        }
        call.enqueue(this);
    }

    /** Runs the call on the calling thread. */
    public void execute(Call<T> call) {
        try {
            onResponse(call, call.execute());
        } catch (IOException | RuntimeException e) {
            onFailure(call, e);
        }
    }

    @Override
    public void onResponse(Call<T> call, Response<T> response) {
        result.requestInfo = call.request().toString();
        if (response.isSuccessful()) {
            result.success = true;
            result.result = type.cast(response.body());
            if (tag instanceof DeviceActionLog) {
                // the log record sent is on the server now: it is not sent again
                ((DeviceActionLog) tag).setShouldUpload(false);
                ((DeviceActionLog) tag).save();
            }
        } else {
            result.success = false;
            ResponseBody errorBody = response.errorBody();
            ErrorResponse error = null;
            try {
                error = errorBody == null ? null : new GsonParser().fromJson(errorBody.charStream(), ErrorResponse.class);
            } catch (RuntimeException e) {
                // not the server's error object: the HTTP status alone tells what failed
            }
            result.errorMessage = error == null || error.getErrorMessage() == null ? response.message() : error.getErrorMessage();
            // the server's error code, or else (none given) the HTTP status
            RequestPayloadCallback.setErrorCode(result, response.code(), error == null || error.getErrorCode() == 0 ? -1 : error.getErrorCode());
            Logger.e("ApiCallback", "Request: " + result.requestInfo + ", response: " + response.code());
        }
        EventBus.getDefault().post(result);
    }

    @Override
    public void onFailure(Call<T> call, Throwable t) {
        result.requestInfo = call.request().toString();
        result.success = false;
        result.errorCode = 1326;
        result.errorMessage = String.valueOf(t);
        Logger.e("ApiCallback", "Request: " + result.requestInfo + ", error: " + t);
        EventBus.getDefault().post(result);
    }
}
