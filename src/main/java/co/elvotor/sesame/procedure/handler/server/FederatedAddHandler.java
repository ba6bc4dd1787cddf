/*
 * Links a federated Facebook or Google login to the signed-in account by running the six steps in
 * `steps`: restore the saved session, add the provider token to the Cognito logins, optionally
 * delete the server link and add to Cognito again, register the link on the server, and reload the
 * linked-provider list into `MemberPreference`. `onStepStarted` either starts an asynchronous call
 * tagged with a request code or ends the step at once through the `ctx` flags. `onStepCompleted`
 * matches the returning `ResultEvent` to the current step by that code and records success or the
 * error. The singleton keeps `errorCode`, `errorMessage`, `loginsToken` and `awsAvailable` between
 * callbacks and between runs. `onSuccess` and `onFail` re-login with the stored provider name and
 * saved token, then post a `ConnectResultEvent` with code 1327.
 */
package co.elvotor.sesame.procedure.handler.server;

import co.elvotor.sesame.network.AccountInterface;
import co.elvotor.sesame.network.response.Federated;
import co.elvotor.sesame.network.response.FederatedListResponse;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.sesame.ApiCallback;
import app.sesame.ApiClient2;
import app.sesame.CognitoManager;
import app.sesame.EventBus;
import app.sesame.ConnectResultEvent;
import app.sesame.Logger;
import app.sesame.MemberPreference;
import app.sesame.Procedure.ProcedureContext;
import app.sesame.Procedure.ProcedureEvent;
import app.sesame.Procedure.ProcedureStep;
import app.sesame.ProcedureHandler;
import app.sesame.ResultEvent;
import app.sesame.AppState;

import retrofit2.Call;

public class FederatedAddHandler extends ProcedureHandler {
  /**
   * Single shared handler, so every run reads and overwrites the same field values left by the
   * previous run.
   */
  private static FederatedAddHandler instance;

  /**
   * Reset to 1317 at the start of every step, set to 1331 when no session is saved, or copied from
   * a failed `ResultEvent`. `onFail` reports whatever value it last held.
   */
  private int errorCode;

  /**
   * Captured only by a successful HTTP_GET_REFRESH_OAUTH_TOKEN. Every later re-login in this run,
   * and in `onSuccess` and `onFail`, passes this value to `CognitoManager.addLogins`.
   */
  private String loginsToken;

  /**
   * Written only when a `ResultEvent` fails and never cleared. A run that fails with 1331 at the
   * first step therefore reports the message left by an earlier run.
   */
  private String errorMessage;

  /**
   * Order matters: `onFail` treats index 1 (AWS_ADD_FEDERATED) and index 2 (HTTP_DELETE_FEDERATED)
   * as the rollback cases, and index 0 as the one failure that needs no re-login.
   */
  private final ProcedureStep[] steps = new ProcedureStep[]{
      new ProcedureStep("HTTP_GET_REFRESH_OAUTH_TOKEN", 20_000),
      new ProcedureStep("AWS_ADD_FEDERATED", 10_000),
      new ProcedureStep("HTTP_DELETE_FEDERATED", 10_000),
      new ProcedureStep("AWS_ADD_FEDERATED_AGAIN", 10_000),
      new ProcedureStep("HTTP_ADD_FEDERATED", 10_000),
      new ProcedureStep("HTTP_REFRESH_FEDERATED")
  };

  /**
   * Becomes false once the first AWS add finishes with success or with any error but 1330. After
   * that, HTTP_DELETE_FEDERATED and AWS_ADD_FEDERATED_AGAIN are skipped at once. The first step of
   * each run sets it back to true.
   */
  private boolean awsAvailable = true;

  private FederatedAddHandler() {}

  /**
   * Creates the handler on first call and returns that same instance afterwards.
   */
  public static FederatedAddHandler getInstance() {
    if (FederatedAddHandler.instance == null) {
      FederatedAddHandler.instance = new FederatedAddHandler();
    }
    return FederatedAddHandler.instance;
  }

  @Override
  public final ProcedureStep[] getProcedures() {
    return this.steps;
  }

  @Override
  public final void onStepStarted(final int step, final ProcedureContext ctx) {
    String stepName;
    try {
      stepName = this.getProcedures()[step].name;
    }
    catch (Exception e) {
      stepName = "";
    }
    switch (stepName) {
      case "HTTP_GET_REFRESH_OAUTH_TOKEN":
        this.errorCode = 1317;
        // Re-arms the delete and add-again steps for this run, since a previous run may have left
        // this flag false.
        this.awsAvailable = true;
        // The `ctx` flags are set while holding `ctx`'s monitor, as in every other step that
        // writes them.
        synchronized (ctx) {
          if (AppState.Holder.instance == null) {
            AppState.Holder.instance = new AppState.Holder();
          }
          // With no saved session the run ends here with error 1331 and no network call;
          // `loginsToken` keeps its previous value.
          if (!AppState.Holder.hasSavedSession()) {
            this.errorCode = 1331;
            ctx.success = false;
            ctx.done = true;
          } else {
            // the current login is refreshed: its credentials come back under 1572
            AppState.Holder.getInstance().restoreLoginSession();
          }
        }
        break;
      case "AWS_ADD_FEDERATED":
        this.errorCode = 1317;
        this.addAwsFederated(ctx);
        break;
      case "HTTP_DELETE_FEDERATED":
        this.errorCode = 1317;
        synchronized (ctx) {
          // The delete request sends the payload's provider together with the current Cognito
          // logins map.
          if (this.awsAvailable) {
            final Map<String, Object> body = new HashMap<>();
            body.put("provider", ((Federated) ctx.payload).provider);
            // A missing `credentialsProvider` throws out of `onStepStarted` instead of failing the
            // step through `ctx`.
            if (ApiClient2.credentialsProvider == null) {
              throw new IllegalStateException("credentialsProvider not initialized yet");
            }
            body.put("logins", ApiClient2.credentialsProvider.getLogins());
            if (ApiClient2.account == null) {
              // The Retrofit account service is created on first use and then reused; every call
              // site repeats this check.
              ApiClient2.account = ApiClient2.getRetrofit().create(AccountInterface.class);
            }
            final Call<Void> call = ApiClient2.account.deleteFederated(body);
            final ApiCallback<Void> callback = new ApiCallback<>(Void.class, 1561);
            callback.execute(call);
          }
          else {
            // When `awsAvailable` is false the step ends at once as failed and skipped, without a
            // request.
            ctx.success = false;
            ctx.skipped = true;
            ctx.done = true;
          }
        }
        break;
      case "AWS_ADD_FEDERATED_AGAIN":
        this.errorCode = 1317;
        // Shares `addAwsFederated` and request code 1543 with the first AWS step;
        // `onStepCompleted` tells the two apart only by the current step name.
        this.addAwsFederated(ctx);
        break;
      case "HTTP_ADD_FEDERATED":
        this.errorCode = 1317;
        synchronized (ctx) {
          final Map<String, Object> body = new HashMap<>();
          // The server add takes the provider and id token straight from the payload, independent
          // of the Cognito state.
          body.put("provider", ((Federated) ctx.payload).provider);
          body.put("id_token", ((Federated) ctx.payload).id_token);
          if (ApiClient2.account == null) {
            ApiClient2.account = ApiClient2.getRetrofit().create(AccountInterface.class);
          }
          final Call<Void> call = ApiClient2.account.addFederated(body);
          final ApiCallback<Void> callback = new ApiCallback<>(Void.class, 1560);
          callback.execute(call);
        }
        break;
      case "HTTP_REFRESH_FEDERATED":
        this.errorCode = 1317;
        synchronized (ctx) {
          if (ApiClient2.account == null) {
            ApiClient2.account = ApiClient2.getRetrofit().create(AccountInterface.class);
          }
          // Fetches every linked provider; `onStepCompleted` rebuilds the OAuth preferences from
          // this list.
          final Call<FederatedListResponse> call = ApiClient2.account.getFederated();
          final ApiCallback<FederatedListResponse> callback = new ApiCallback<>(FederatedListResponse.class,
              1569);
          callback.execute(call);
        }
        break;
      default:
        break;
    }
  }

  /**
   * When AWS is still available, adds the payload's id token under the Cognito logins name that
   * `ApiClient2` maps from the provider, passing `true` as the third argument. The re-login paths
   * pass `false`. Otherwise the step ends as failed and skipped without a call.
   */
  private void addAwsFederated(final ProcedureContext<Federated> ctx) {
    synchronized (ctx) {
      if (this.awsAvailable) {
        if (CognitoManager.instance == null) {
          CognitoManager.instance = new CognitoManager();
        }
        CognitoManager.instance
            .addLogins(
                ApiClient2.getLoginsProviderName(ctx.payload.provider),
                ctx.payload.id_token,
                true
            );
      }
      else {
        ctx.success = false;
        ctx.skipped = true;
        ctx.done = true;
      }
    }
  }

  @Override
  public final void onStepCompleted(final int step, final ProcedureContext ctx,
                                    final ProcedureEvent procedureEvent) {

    String stepName;
    try {
      stepName = this.getProcedures()[step].name;
    }
    catch (Exception e) {
      stepName = "";
    }

    switch (procedureEvent.code) {

      case 769:
        // Any event carrying code 769 is cast to `ResultEvent`; an event of another type with that
        // code would throw `ClassCastException`.
        final ResultEvent resultEvent = (ResultEvent) procedureEvent;
        switch (stepName) {
          case "HTTP_GET_REFRESH_OAUTH_TOKEN":

            if (resultEvent != null &&
                resultEvent.code == 769 &&
                resultEvent.requestCode == 1572

            ) {
              if (resultEvent.success) {
                if (ApiClient2.credentialsProvider == null) {
                  throw new IllegalStateException("credentialsProvider not initialized yet");
                }
                // Reads the logins map that the session restore started in `onStepStarted` left on
                // the credentials provider.
                final Map<String, String> logins = ApiClient2.credentialsProvider.getLogins();
                if (MemberPreference.preferences == null) {
                  throw new RuntimeException("MemberPreference not instantiated: Please call init() in the Application class onCreate, or set ApplicationContext");
                }
                // Saves the token for the stored provider name. Every later re-login reuses it, so
                // a null token here reaches each CognitoManager.addLogins call with false.
                this.loginsToken = logins.get(MemberPreference.preferences.getString("loginsProviderName", ""));
                ctx.success = true;
              }
              else {
                // Failures in every step copy the event's code and message, so `onFail` reports
                // the server's or Cognito's error, not the 1317 default.
                this.errorCode = resultEvent.errorCode;
                this.errorMessage = resultEvent.errorMessage;
                ctx.success = false;
              }
              ctx.done = true;
            }
            break;
          case "AWS_ADD_FEDERATED":
            if (resultEvent != null &&
                resultEvent.code == 769 &&
                resultEvent.requestCode == 1543

            ) {
              if (resultEvent.success) {
                ctx.success = true;
                // The AWS link succeeded on the first try, so the retry path (the delete and
                // add-again steps) is skipped.
                this.awsAvailable = false;
              }
              else {
                this.errorCode = resultEvent.errorCode;
                this.errorMessage = resultEvent.errorMessage;
                ctx.success = false;
                // 1330 (the login is linked to another identity) moves on to the retry path: the
                // previous login is restored using the provider name read before the credentials
                // are cleared, then the delete step runs. Any other error disables AWS and fails
                // the step.
                if (this.errorCode == 1330) {
                  ctx.skipped = true;
                  if (AppState.Holder.instance == null) {
                    AppState.Holder.instance = new AppState.Holder();
                  }
                  if (MemberPreference.preferences == null) {
                    throw new RuntimeException("MemberPreference not instantiated: Please call init() in the Application class onCreate, or set ApplicationContext");
                  }
                  final String loginsProviderName = MemberPreference.preferences.getString("loginsProviderName", "");
                  final String loginsToken = this.loginsToken;
                  // The same sequence recurs in the delete step, `onSuccess` and `onFail`: read
                  // the provider name, clear the credentials only if the provider exists, write
                  // the name back, then call `addLogins` with the saved token and `false`.
                  if (ApiClient2.credentialsProvider != null) {
                    ApiClient2.credentialsProvider.clear();
                  }
                  MemberPreference.setLoginsProviderName(loginsProviderName);
                  if (CognitoManager.instance == null) {
                    CognitoManager.instance = new CognitoManager();
                  }
                  CognitoManager.instance.addLogins(loginsProviderName, loginsToken, false);
                }
                else {
                  this.awsAvailable = false;
                }
              }
              ctx.done = true;
            }
            break;
          case "HTTP_DELETE_FEDERATED":
            if (resultEvent != null &&
                resultEvent.code == 769 &&
                resultEvent.requestCode == 1561

            ) {
              // After the server link is deleted, the previous login is restored the same way
              // before AWS_ADD_FEDERATED_AGAIN runs.
              if (resultEvent.success) {
                ctx.success = true;
                if (AppState.Holder.instance == null) {
                  AppState.Holder.instance = new AppState.Holder();
                }
                if (MemberPreference.preferences == null) {
                  throw new RuntimeException("MemberPreference not instantiated: Please call init() in the Application class onCreate, or set ApplicationContext");
                }
                final String loginsProviderName = MemberPreference.preferences.getString("loginsProviderName", "");
                final String loginsToken = this.loginsToken;
                if (ApiClient2.credentialsProvider != null) {
                  ApiClient2.credentialsProvider.clear();
                }
                MemberPreference.setLoginsProviderName(loginsProviderName);
                if (CognitoManager.instance == null) {
                  CognitoManager.instance = new CognitoManager();
                }
                CognitoManager.instance.addLogins(loginsProviderName, loginsToken, false);
              }
              else {
                this.errorCode = resultEvent.errorCode;
                this.errorMessage = resultEvent.errorMessage;
                ctx.success = false;
              }
              ctx.done = true;
            }
            break;
          case "AWS_ADD_FEDERATED_AGAIN":
            if (resultEvent != null &&
                resultEvent.code == 769 &&
                resultEvent.requestCode == 1543

            ) {
              // Unlike the first AWS step, this result never changes `awsAvailable` and has no
              // 1330 retry branch.
              if (resultEvent.success) {
                ctx.success = true;
              }
              else {
                this.errorCode = resultEvent.errorCode;
                this.errorMessage = resultEvent.errorMessage;
                ctx.success = false;
              }
              ctx.done = true;
            }
            break;
          case "HTTP_ADD_FEDERATED":
            if (resultEvent != null &&
                resultEvent.code == 769 &&
                resultEvent.requestCode == 1560

            ) {
              if (resultEvent.success) {
                ctx.success = true;
              }
              else {
                this.errorCode = resultEvent.errorCode;
                this.errorMessage = resultEvent.errorMessage;
                ctx.success = false;
              }
              ctx.done = true;
            }
            break;
          case "HTTP_REFRESH_FEDERATED":
            if (resultEvent != null &&
                resultEvent.code == 769 &&
                resultEvent.requestCode == 1569

            ) {
              if (resultEvent.success) {
                ctx.success = true;
                // `FederatedListResponse` is used as a `List<Federated>`.
                final List<Federated> res = (FederatedListResponse) resultEvent.result;
                // Both flags are cleared before the loop, so a provider missing from the list ends
                // disabled. For example, a list holding only Google leaves Facebook false and sets
                // Google true with its name and avatar. Names and avatars of a missing provider
                // are not cleared.
                MemberPreference.setFacebookOauthEnabled(false);
                MemberPreference.setGoogleOauthEnabled(false);
                for (final Federated f : res) {
                  switch (f.provider) {
                    case "Facebook":
                      MemberPreference.setFacebookOauthEnabled(true);
                      MemberPreference.setFacebookFirstName(f.getFirstName());
                      MemberPreference.setFacebookLastName(f.getLastName());
                      MemberPreference.setFacebookAvatar(f.getAvatarUrl());
                      break;
                    case "Google":
                      MemberPreference.setGoogleOauthEnabled(true);
                      MemberPreference.setGoogleFirstName(f.getFirstName());
                      MemberPreference.setGoogleLastName(f.getLastName());
                      MemberPreference.setGoogleAvatar(f.getAvatarUrl());
                      break;
                    // Providers other than these two exact strings are ignored.
                    default:
                  }
                }
              }
              else {
                this.errorCode = resultEvent.errorCode;
                this.errorMessage = resultEvent.errorMessage;
                ctx.success = false;
              }
              ctx.done = true;
            }
            break;
          default:
            break;
        }
        break;
      default:
        break;
    }
  }

  @Override
  public final void onSuccess(final ProcedureContext ctx) {
    Logger.info(this.tag, "onSuccess[+], EVT_ASYNC_ACTION_FEDERATED_ADD_DONE.");
    if (AppState.Holder.instance == null) {
      AppState.Holder.instance = new AppState.Holder();
    }
    if (AppState.Holder.needsRefresh()) {
      if (AppState.Holder.instance == null) {
        AppState.Holder.instance = new AppState.Holder();
      }
      AppState.Holder.clearRefresh();
    }
    if (AppState.Holder.instance == null) {
      AppState.Holder.instance = new AppState.Holder();
    }
    if (MemberPreference.preferences == null) {
      throw new RuntimeException("MemberPreference not instantiated: Please call init() in the Application class onCreate, or set ApplicationContext");
    }
    final String loginsProviderName = MemberPreference.preferences.getString("loginsProviderName", "");
    final String loginsToken = this.loginsToken;
    if (ApiClient2.credentialsProvider != null) {
      ApiClient2.credentialsProvider.clear();
    }
    MemberPreference.setLoginsProviderName(loginsProviderName);
    if (CognitoManager.instance == null) {
      CognitoManager.instance = new CognitoManager();
    }
    CognitoManager.instance.addLogins(loginsProviderName, loginsToken, false);
    // `onSuccess` and `onFail` both post code 1327; receivers tell the outcome apart by `success`,
    // `errorCode` and `errorMessage`.
    final ConnectResultEvent msg = new ConnectResultEvent(1327);
    msg.success = true;
    EventBus.getDefault().post(msg);
  }

  @Override
  public final void onFail(final int failedStep, final ProcedureContext ctx) {
    // Unlike `onStepStarted`, this lookup is unguarded, so `failedStep` must be a valid index.
    Logger.debug(this.tag, "onFail[+], EVT_ASYNC_ACTION_FEDERATED_ADD_DONE, step: " + this.getProcedures()[failedStep].name);

    // the server-side delete is skipped when the provider's OAuth flag is already enabled
    rollback:
    if (failedStep == 1 || failedStep == 2) {
      synchronized (ctx) {
        final Map<String, Object> body = new HashMap<>();
        switch (((Federated) ctx.payload).provider) {
          case "Facebook":
            if (MemberPreference.preferences == null) {
              throw new RuntimeException("MemberPreference not instantiated: Please call init() in the Application class onCreate, or set ApplicationContext");
            }
            if (MemberPreference.preferences.getBoolean("EnableFacebookOauth", false)) {
              break rollback;
            }
            break;
          case "Google":
            if (MemberPreference.preferences == null) {
              throw new RuntimeException("MemberPreference not instantiated: Please call init() in the Application class onCreate, or set ApplicationContext");
            }
            if (MemberPreference.preferences.getBoolean("EnableGoogleOauth", false)) {
              break rollback;
            }
            break;
          // A provider other than Facebook or Google always reaches the delete request.
          default:
        }
        if (AppState.Holder.instance == null) {
          AppState.Holder.instance = new AppState.Holder();
        }
        if (MemberPreference.preferences == null) {
          throw new RuntimeException("MemberPreference not instantiated: Please call init() in the Application class onCreate, or set ApplicationContext");
        }
        final String loginsProviderName = MemberPreference.preferences.getString("loginsProviderName", "");
        final String loginsToken = this.loginsToken;
        if (ApiClient2.credentialsProvider != null) {
          ApiClient2.credentialsProvider.clear();
        }
        MemberPreference.setLoginsProviderName(loginsProviderName);
        if (CognitoManager.instance == null) {
          CognitoManager.instance = new CognitoManager();
        }
        CognitoManager.instance.addLogins(loginsProviderName, loginsToken, false);
        // The logins map is read after the re-login above, so the delete sends the logins present
        // once that re-login has been started.
        body.put("provider", ((Federated) ctx.payload).provider);
        if (ApiClient2.credentialsProvider == null) {
          throw new IllegalStateException("credentialsProvider not initialized yet");
        }
        body.put("logins", ApiClient2.credentialsProvider.getLogins());
        if (ApiClient2.account == null) {
          ApiClient2.account = ApiClient2.getRetrofit().create(AccountInterface.class);
        }
        final Call<Void> call = ApiClient2.account.deleteFederated(body);
        // Reuses request code 1561, the same code the HTTP_DELETE_FEDERATED step matches.
        final ApiCallback<Void> callback = new ApiCallback<>(Void.class, 1561);
        callback.execute(call);
      }
    }
    if (AppState.Holder.instance == null) {
      AppState.Holder.instance = new AppState.Holder();
    }
    if (MemberPreference.preferences == null) {
      throw new RuntimeException("MemberPreference not instantiated: Please call init() in the Application class onCreate, or set ApplicationContext");
    }
    final String loginsProviderName = MemberPreference.preferences.getString("loginsProviderName", "");
    final String loginsToken = this.loginsToken;
    // Step 0 failures skip the re-login: that step failed before any login was touched, either
    // with no saved session or with a failed restore.
    if (failedStep > 0) {
      if (ApiClient2.credentialsProvider != null) {
        ApiClient2.credentialsProvider.clear();
      }
      MemberPreference.setLoginsProviderName(loginsProviderName);
      if (CognitoManager.instance == null) {
        CognitoManager.instance = new CognitoManager();
      }
      CognitoManager.instance.addLogins(loginsProviderName, loginsToken, false);
    }
    final ConnectResultEvent msg = new ConnectResultEvent(1327);
    msg.success = false;
    // Holds the last recorded error; for example 1331 when no session was saved, or 1317 if a step
    // failed without a `ResultEvent` setting one.
    msg.errorCode = this.errorCode;
    msg.errorMessage = this.errorMessage;
    EventBus.getDefault().post(msg);
  }
}
