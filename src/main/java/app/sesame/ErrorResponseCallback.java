/*
 * Retrofit callback that, for an unsuccessful HTTP response, reads the error body and parses it as
 * JSON into an ErrorResponse. It then copies the error code, message and lock time into fields
 * that start as an empty string and zeros. Successful responses and transport failures leave these
 * fields unchanged and are only logged.
 */
package app.sesame;

import co.elvotor.sesame.network.response.ErrorResponse;

import com.google.gson.internal.Primitives;

import java.io.IOException;
import java.io.StringReader;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ErrorResponseCallback<T> implements Callback<T> {
  private String errorMessage;
  private int errorCode;
  private int lockTime;
  private String errorBody;

  public ErrorResponseCallback() {
    errorMessage = "";
    errorCode = 0;
    lockTime = 0;
    errorBody = "";
  }

  @Override public void onResponse(final Call<T> call, final Response<T> response) {
    // A call without a request is ignored entirely, for both outcomes.
    if (call == null || call.request() == null) {
      return;
    }
    if (response == null || !response.isSuccessful()) {
      ErrorResponse errorData = null;
      if (response == null) {
        Logger.log();
        return;
      }
      final ResponseBody body = response.errorBody();
      if (body == null) {
        Logger.log();
        return;
      }
      try {
        // OkHttp lets a body be read only once; an IOException here skips parsing and leaves every
        // field at its default.
        errorBody = body.string();
        Logger.log();
        try {
          final GsonParser parser = new GsonParser();
          final String json = errorBody;
          final Object parsed = json == null ? null
              : parser.fromJson(new StringReader(json), ErrorResponse.class);
          // Primitives.wrap returns a non-primitive class unchanged, so this is only a checked
          // cast of the parsed object.
          errorData = Primitives.wrap(ErrorResponse.class).cast(parsed);
        } catch (Exception e) {
          // an unreadable error body leaves the default values in place
        }
        if (errorData != null) {
          errorCode = errorData.getErrorCode();
          errorMessage = errorData.getCHErrorMessage();
          lockTime = errorData.getLockTime();
        }
      } catch (IOException e) {
        Logger.log();
        e.printStackTrace();
      }
    }
  }

  @Override public void onFailure(final Call<T> call, final Throwable t) {
    if (call == null || call.request() == null) {
      return;
    }
    call.isCanceled();
    Logger.log();
  }
}
