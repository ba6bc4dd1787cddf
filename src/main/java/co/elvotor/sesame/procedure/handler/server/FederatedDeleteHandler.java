/*
 * Removes one linked sign-in provider from the account, then reads back the account's linked
 * providers, as a three-step procedure run by one shared handler. onStepStarted starts each step.
 * onStepCompleted finishes it when a result event of code 769 arrives with that step's request
 * code: 1572 for the login refresh, 1561 for the delete and 1569 for the list. The login token
 * captured after the first step is kept in a field so that onSuccess and onFail can put the
 * provider name and token back after ApiClient2.refreshProviders(). Both end paths post a
 * ConnectResultEvent with code 1328.
 */
package co.elvotor.sesame.procedure.handler.server;

import co.elvotor.sesame.network.response.Federated;
import co.elvotor.sesame.network.response.FederatedListResponse;

import java.util.HashMap;
import java.util.Map;

import app.sesame.ApiCallback;
import app.sesame.ApiClient2;
import app.sesame.CognitoManager;
import app.sesame.EventBus;
import app.sesame.ConnectResultEvent;
import app.sesame.AppState;
import app.sesame.Logger;
import app.sesame.MemberPreference;
import app.sesame.Procedure.ProcedureContext;
import app.sesame.Procedure.ProcedureEvent;
import app.sesame.Procedure.ProcedureStep;
import app.sesame.ProcedureHandler;
import app.sesame.ResultEvent;

import retrofit2.Call;

/**
 * All runs share the one object from getInstance(), so errorResult, errorResultMessage and token
 * hold whatever the latest run that touched them wrote.
 */
public class FederatedDeleteHandler extends ProcedureHandler {


    private static FederatedDeleteHandler instance;

    private String errorResultMessage;
    /**
     * Code reported by onFail. Each step start sets it to 1317, and a failed result event
     * overwrites it, and the message, with the server's values.
     */
    private int errorResult;
    // login token of the current provider, re-added to the logins once the procedure ends
    private String token;

    /**
     * Steps run in array order, and both callbacks pick their branch by these names. A name
     * changed here without its case leaves that step unhandled. The order also matters to onFail:
     * only after index 0 has the token been captured.
     */
    private final ProcedureStep[] steps = new ProcedureStep[]{
            new ProcedureStep("HTTP_GET_REFRESH_OAUTH_TOKEN", 1000 * 20),
            new ProcedureStep("HTTP_DELETE_FEDERATED", 1000 * 10),
            new ProcedureStep("HTTP_REFRESH_FEDERATED"),
    };

    private FederatedDeleteHandler() {
    }

    public static FederatedDeleteHandler getInstance() {
        if (instance == null)
            instance = new FederatedDeleteHandler();
        return instance;
    }

    @Override
    public final ProcedureStep[] getProcedures() {
        return steps;
    }

    @Override
    public final void onStepStarted(int index, ProcedureContext context) {
        String procedure;
        // An index outside steps throws here and falls back to the empty name. That matches no
        // case, so the step is neither started nor marked done.
        try {
            procedure = getProcedures()[index].name;
        } catch (Exception e) {
            procedure = "";
        }
        switch (procedure) {
            case "AWS_DELETE_FEDERATED":
                errorResult = 1317;
                synchronized (context) {
                    context.success = true;
                    context.done = true;
                }
                break;

            case "HTTP_DELETE_FEDERATED": {
                errorResult = 1317;

                synchronized (context) {
                    // The body carries the payload's provider and the whole current logins map.
                    // The payload must be a Federated, or the cast throws.
                    Map<String, Object> map = new HashMap<>();
                    map.put("provider", ((Federated) context.payload).provider);

                    map.put("logins", ApiClient2.getCredentialsProvider().getLogins());

                    Call<Void> task = ApiClient2.getAccountApi().deleteFederated(map);
                    // 1561 is the request code that onStepCompleted matches to close this step.
                    // Until a result with it arrives, the step stays open.
                    ApiCallback<Void> callback = new ApiCallback<>(Void.class, 1561);
                    callback.enqueue(task);
                }
                break;
            }
            case "HTTP_REFRESH_FEDERATED":
                errorResult = 1317;
                synchronized (context) {

                    Call<FederatedListResponse> task = ApiClient2.getAccountApi().getFederated();
                    // Request code 1569 ties this list answer to the HTTP_REFRESH_FEDERATED branch
                    // of onStepCompleted.
                    ApiCallback<FederatedListResponse> callback = new ApiCallback<>(FederatedListResponse.class, 1569);
                    callback.enqueue(task);
                }
                break;

            // A logged-in user's login is refreshed, which answers with request id 1572 to finish
            // the step, while a user not logged in fails at once with 1331.
            case "HTTP_GET_REFRESH_OAUTH_TOKEN": {
                errorResult = 1317;
                synchronized (context) {

                    if (!AppState.Holder.hasSavedSession()) {
                        errorResult = 1331;
                        context.success = false;
                        context.done = true;
                    } else {
                        AppState.Holder.getInstance().restoreLoginSession();
                    }

                }

                break;
            }

        }
    }

    @Override
    public final void onStepCompleted(int index, ProcedureContext context, ProcedureEvent event) {
        String procedure;
        try {
            procedure = getProcedures()[index].name;
        } catch (Exception e) {
            procedure = "";
        }
        // Only result events (code 769) are handled, and any other event code leaves the step
        // running. Each branch also checks requestCode, so a result from another request never
        // closes the wrong step.
        switch (event.code) {
            case 769:
                ResultEvent result = (ResultEvent) event;

                switch (procedure) {
                    case "AWS_DELETE_FEDERATED":
                        if (result != null && result.code == 769 &&
                                result.requestCode == 1543) {
                            if (result.success) {
                                context.success = true;
                            } else {
                                errorResult = result.errorCode;
                                errorResultMessage = result.errorMessage;
                                context.success = false;
                            }
                            context.done = true;
                        }
                        break;

                    case "HTTP_DELETE_FEDERATED": {
                        if (result != null && result.code == 769 &&
                                result.requestCode == 1561) {
                            if (result.success) {
                                context.success = true;
                            } else {

                                // Error 1354 from the delete is counted as success, so the
                                // procedure goes on to refresh the list. For example,
                                // success=false with errorCode=1354 gives context.success=true,
                                // and errorResult keeps the 1317 set at step start.
                                switch (result.errorCode){
                                    case 1354:
                                        context.success = true;
                                        break;
                                    default:
                                        errorResult = result.errorCode;
                                        errorResultMessage = result.errorMessage;
                                        context.success = false;
                                        break;
                                }

                            }

                            context.done = true;
                        }
                        break;
                    }

                    case "HTTP_REFRESH_FEDERATED": {
                        if (result != null && result.code == 769 &&
                                result.requestCode == 1569) {
                            errorResult = 1317;
                            if (result.success) {
                                context.success = true;
                                FederatedListResponse list = (FederatedListResponse) result.result;

                                // Both flags are cleared first, so a provider absent from the
                                // returned list ends up disabled. A list with one entry for the
                                // second name turns the first off and the second on, with its
                                // names and avatar. An empty list turns both off.
                                MemberPreference.setFacebookOauthEnabled(false);
                                MemberPreference.setGoogleOauthEnabled(false);

                                for (Federated federated : list) {
                                    // Names other than the two matched here are ignored. Matching
                                    // is exact and case-sensitive, as in any String switch, and a
                                    // null provider throws.
                                    switch (federated.provider) {
                                        case "Facebook":
                                            MemberPreference.setFacebookOauthEnabled(true);
                                            MemberPreference.setFacebookFirstName(federated.getFirstName());
                                            MemberPreference.setFacebookLastName(federated.getLastName());
                                            MemberPreference.setFacebookAvatar(federated.getAvatarUrl());
                                            break;
                                        case "Google":
                                            MemberPreference.setGoogleOauthEnabled(true);
                                            MemberPreference.setGoogleFirstName(federated.getFirstName());
                                            MemberPreference.setGoogleLastName(federated.getLastName());
                                            MemberPreference.setGoogleAvatar(federated.getAvatarUrl());
                                            break;
                                    }

                                }

                            } else {
                                errorResult = result.errorCode;
                                errorResultMessage = result.errorMessage;
                                context.success = false;
                            }

                            context.done = true;
                        }
                        break;
                    }

                    case "HTTP_GET_REFRESH_OAUTH_TOKEN": {

                        if (result != null && result.code == 769 &&
                                result.requestCode == 1572) {
                            if (result.success) {
                                // Looks up the refreshed logins by the stored provider name. If
                                // that name has no entry, token becomes null, and onSuccess or
                                // onFail then pass that null to addLogins.
                                Map<String, String> logins = ApiClient2.getCredentialsProvider().getLogins();
                                token = logins.get(MemberPreference.getLoginsProviderName());
                                context.success = true;
                            } else {
                                errorResult = result.errorCode;
                                errorResultMessage = result.errorMessage;
                                context.success = false;
                            }
                            context.done = true;
                        }
                        break;
                    }
                }
        }
    }

    @Override
    public final void onSuccess(ProcedureContext context) {
        Logger.info(tag, "onSuccess[+], EVT_ASYNC_ACTION_FEDERATED_DELETE_DONE.");

        // Logins are restored only when the app state has an instance. The provider name and token
        // are read before refreshProviders() and written back after it, so the restored values are
        // the ones from before the refresh.
        if (AppState.Holder.getInstance() != null) {

            String login = MemberPreference.getLoginsProviderName();
            String token = this.token;

            ApiClient2.refreshProviders();
            MemberPreference.setLoginsProviderName(login);

            if (CognitoManager.getInstance() != null) {
                // The third argument is false here, while FederatedLoginHandler passes true when
                // it first adds a provider login.
                CognitoManager.getInstance().addLogins(login, token, false);
            }
        }
        ConnectResultEvent message = new ConnectResultEvent(1328);
        message.success = true;
        EventBus.getInstance().post(message);


    }

    @Override
    public final void onFail(int index, ProcedureContext context) {
        Logger.error(tag, "onFail[+], EVT_ASYNC_ACTION_FEDERATED_DELETE_DONE, step: " + getProcedures()[index].name);

        // A failure at index 0 means the token step itself failed, so this run never captured a
        // token and the restore is skipped.
        if (index > 0 && AppState.Holder.getInstance() != null) {

            String login = MemberPreference.getLoginsProviderName();
            String token = this.token;

            ApiClient2.refreshProviders();
            MemberPreference.setLoginsProviderName(login);

            if (CognitoManager.getInstance() != null) {
                CognitoManager.getInstance().addLogins(login, token, false);
            }
        }

        // Case 0 falls through to default, so every failed step posts the same 1328 event with the
        // stored error code and message.
        switch (index) {
            case 0:

            default:
                ConnectResultEvent message = new ConnectResultEvent(1328);
                message.success = false;
                message.errorCode = errorResult;
                message.errorMessage = errorResultMessage;
                EventBus.getInstance().post(message);
                break;
        }

    }

}
