/*
 * Signs the user in with a federated identity token through two tries, each pairing a
 * login-provider setup with a request for session tokens. The steps run in order: add the provider
 * login, ask for the V1 token, add the login again, ask again. Once a token answer stores an
 * authorization, onStepStarted marks every later step skipped. So the second pair only does work
 * when the first token request stored nothing, for example when it answered with error 1320.
 * Results arrive in onStepCompleted as code 769 events, with request code 1543 for login steps and
 * 1545 for token steps.
 */
package co.elvotor.sesame.procedure.handler.server;

import co.elvotor.sesame.network.response.Federated;
import co.elvotor.sesame.network.response.V1TokenResponse;

import app.sesame.AnalyticsManager;
import app.sesame.ApiClient2;
import app.sesame.AppPreference;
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

public class FederatedLoginHandler extends ProcedureHandler {

    private static FederatedLoginHandler instance;
    private int errorResult;
    private String errorResultMessage;

    /**
     * Every step reads the provider and id_token from the same payload, so the context payload
     * must be a Federated for the whole run.
     */
    private final ProcedureStep[] steps = new ProcedureStep[]{
            new ProcedureStep("AWS_INIT_FEDERATED", 1000 * 10),// refresh logins
            new ProcedureStep("HTTP_GET_V1_TOKEN", 1000 * 10),
            new ProcedureStep("AWS_REFRESH_FEDERATED", 1000 * 10),// refresh logins
            new ProcedureStep("HTTP_GET_V1_TOKEN_FEDERATED", 1000 * 10),
    };

    private FederatedLoginHandler() {
    }

    public static FederatedLoginHandler getInstance() {
        if (instance == null)
            instance = new FederatedLoginHandler();
        return instance;
    }

    @Override
    public final ProcedureStep[] getProcedures() {
        return steps;
    }

    @Override
    public final void onStepStarted(int index, ProcedureContext context) {
        String procedure;
        try {
            procedure = getProcedures()[index].name;
        } catch (Exception e) {
            procedure = "";
        }

        // This check runs before the switch, for every step. After a token step has stored an
        // authorization, each remaining step ends here at once, marked skipped and not successful.
        if (!MemberPreference.getAuthorization().isEmpty()) {
            context.success = false; //already authorized!
            context.skipped = true;
            context.done = true;
            return;
        }

        switch (procedure) {
            case "AWS_INIT_FEDERATED":
                errorResult = 1317;
                synchronized (context) {
                    AppState.Holder.getInstance();

                    // Maps the payload's provider to the logins key name and calls
                    // refreshProviders(). It then stores that name and adds the id_token under it.
                    // The step then waits for a 1543 result.
                    String idp_name = ApiClient2.getLoginsProviderName(((Federated) context.payload).provider);
                    String idp_token = ((Federated) context.payload).id_token;

                    ApiClient2.refreshProviders();
                    MemberPreference.setLoginsProviderName(idp_name);
                    CognitoManager.getInstance().addLogins(idp_name, idp_token, true);
                }
                break;

            case "HTTP_GET_V1_TOKEN":
                errorResult = 1317;
                saveSession(context);
                break;

            // This start is the same as AWS_INIT_FEDERATED. The two differ only on completion,
            // where this one sends the sign-up analytics event instead of sign-in.
            case "AWS_REFRESH_FEDERATED":
                errorResult = 1317;
                synchronized (context) {
                    AppState.Holder.getInstance();

                    String idp_name = ApiClient2.getLoginsProviderName(((Federated) context.payload).provider);
                    String idp_token = ((Federated) context.payload).id_token;

                    ApiClient2.refreshProviders();
                    MemberPreference.setLoginsProviderName(idp_name);
                    CognitoManager.getInstance().addLogins(idp_name, idp_token, true);
                }
                break;

            case "HTTP_GET_V1_TOKEN_FEDERATED":
                errorResult = 1317;
                saveSession(context);
                break;
        }
    }

    /**
     * Starts the V1 token request from the payload's provider and id_token while holding the
     * context lock. Both token steps close on a result with request code 1545.
     */
    private static void saveSession(ProcedureContext<Federated> context) {
        synchronized (context) {
            AppState.Holder.getV1Token(context.payload.provider, context.payload.id_token);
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
        switch (event.code) {
            case 769:


                ResultEvent result = (ResultEvent) event;
                switch (procedure) {
                    case "AWS_INIT_FEDERATED":
                        if (result != null && result.code == 769 &&
                                result.requestCode == 1543) {
                            if (result.success) {
                                context.success = true;
                                AnalyticsManager.getInstance().sendSignInEvent();
                            } else {
                                errorResult = result.errorCode;
                                errorResultMessage = result.errorMessage;
                                context.success = false;
                            }
                            context.done = true;
                        }
                        break;

                    case "HTTP_GET_V1_TOKEN":
                        if (result != null && result.code == 769 &&
                                result.requestCode == 1545) {

                            if (result.success) {
                                V1TokenResponse data = (V1TokenResponse) result.result;

                                // A successful call with a null body, or with one that fails
                                // isLegal(), still fails the step. It gets errorResult 1316 and
                                // keeps whatever message an earlier failure left.
                                if (data != null && data.isLegal()) {
                                    context.success = true;
                                    // Storing a non-empty authorization here is what makes
                                    // onStepStarted skip the remaining steps.
                                    MemberPreference.setAuthorization(data.restful_token);
                                    MemberPreference.setUserPassword(data.xmpp_token);
                                    AppPreference.saveEmail(data.email);
                                    MemberPreference.setOneSignalToken(data.onesignal_user_id);
                                } else {
                                    errorResult = 1316;
                                    context.success = false;
                                }
                            } else {

                                errorResult = result.errorCode;
                                errorResultMessage = result.errorMessage;
                                // Error 1320 counts as success but stores nothing. Authorization
                                // stays empty, so the refresh step and the second token request
                                // then run. The error code and message are still recorded.
                                switch (result.errorCode) {
                                    case 1320:
                                        context.success = true;
                                        break;
                                    default:
                                        context.success = false;
                                        break;
                                }

                            }

                            context.done = true;
                        }
                        break;


                    case "AWS_REFRESH_FEDERATED":
                        if (result != null && result.code == 769 &&
                                result.requestCode == 1543) {
                            if (result.success) {
                                context.success = true;
                                AnalyticsManager.getInstance().sendSignUpEvent();
                            } else {
                                errorResult = result.errorCode;
                                errorResultMessage = result.errorMessage;
                                context.success = false;
                            }
                            context.done = true;
                        }
                        break;

                    case "HTTP_GET_V1_TOKEN_FEDERATED":
                        if (result != null && result.code == 769 &&
                                result.requestCode == 1545) {

                            if (result.success) {
                                V1TokenResponse data = (V1TokenResponse) result.result;

                                if (data != null && data.isLegal()) {
                                    context.success = true;
                                    MemberPreference.setAuthorization(data.restful_token);
                                    MemberPreference.setUserPassword(data.xmpp_token);
                                    AppPreference.saveEmail(data.email);
                                    MemberPreference.setOneSignalToken(data.onesignal_user_id);
                                } else {
                                    errorResult = 1316;
                                    context.success = false;
                                }
                            } else {

                                // Unlike the first token step, no error code counts as success
                                // here.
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

    @Override
    public final void onSuccess(ProcedureContext context) {
        Logger.info(tag, "onSuccess[+], EVT_ASYNC_ACTION_FEDERATED_LOGIN_DONE.");
        ConnectResultEvent message = new ConnectResultEvent(1326);
        message.success = true;
        EventBus.getInstance().post(message);
    }

    @Override
    public final void onFail(int index, ProcedureContext context) {
        Logger.error(tag, "onFail[+], EVT_ASYNC_ACTION_FEDERATED_LOGIN_DONE, step: " + getProcedures()[index].name);
        ConnectResultEvent message = new ConnectResultEvent(1326);
        message.success = false;
        message.errorCode = errorResult;
        // For error 1330, the event's message field carries the payload's provider name instead of
        // the server's text.
        if (errorResult == 1330) {
            message.errorMessage = ((Federated) context.payload).provider; //pass provider
        } else {
            message.errorMessage = errorResultMessage;
        }
        EventBus.getInstance().post(message);
    }

}
