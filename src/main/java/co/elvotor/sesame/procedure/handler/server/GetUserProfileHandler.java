/*
 * Refreshes the current user's profile in two ordered steps. First it asks XmppSender for the
 * vCard named by the payload string, then it requests the account profile over HTTP and stores it
 * as ProfileData. The first step completes at once with the XMPP call's boolean result, and the
 * second completes only when a 769 ResultEvent with request code 1557 reaches onStepCompleted.
 * resultCode and failMessage are shared fields that onFail reads, and both outcomes post a 1324
 * event.
 */
package co.elvotor.sesame.procedure.handler.server;

import co.elvotor.sesame.model.ProfileData;
import co.elvotor.sesame.network.AccountInterface;
import co.elvotor.sesame.network.response.UserProfile;

import app.sesame.ApiCallback;
import app.sesame.ConnectResultEvent;
import app.sesame.CredentialsHolder;
import app.sesame.EventBus;
import app.sesame.Logger;
import app.sesame.Procedure;
import app.sesame.ProcedureHandler;
import app.sesame.ResultEvent;
import app.sesame.XmppSender;

import retrofit2.Call;

public class GetUserProfileHandler extends ProcedureHandler {

    private static GetUserProfileHandler sharedInstance;

    /**
     * Run in order. A failed vCard step reports code 1309; the HTTP step reports 1317 unless the
     * server returns its own error code.
     */
    private final Procedure.ProcedureStep[] steps = {
            new Procedure.ProcedureStep("XMPP_GET_VCARD", 10000),
            new Procedure.ProcedureStep("HTTP_GET_PROFILE"),
    };

    private int resultCode;
    private String failMessage;

    private GetUserProfileHandler() {}

    public static GetUserProfileHandler getInstance() {
        if (sharedInstance == null) sharedInstance = new GetUserProfileHandler();
        return sharedInstance;
    }

    @Override
    public final Procedure.ProcedureStep[] getProcedures() {
        return steps;
    }

    @Override
    public final void onStepStarted(int step, Procedure.ProcedureContext context) {
        String stepName = "";
        try {
            stepName = getProcedures()[step].name;
        } catch (Exception e) {
        }

        switch (stepName) {
            case "XMPP_GET_VCARD":
                resultCode = 1309;
                // The payload must be the String to fetch, and the step's success is whatever
                // fetchVCard returns.
                boolean isSuccess = XmppSender.getInstance().fetchVCard((String) context.payload);
                synchronized (context) {
                    context.success = isSuccess;
                    context.done = true;
                }
                break;
            case "HTTP_GET_PROFILE":
                resultCode = 1317;
                synchronized (context) {
                    if (CredentialsHolder.accountApi == null)
                        CredentialsHolder.accountApi = CredentialsHolder.getRetrofit().create(AccountInterface.class);
                    // Only enqueues the request and leaves done unset, so the step waits for the
                    // 1557 result in onStepCompleted.
                    Call<UserProfile> profile = CredentialsHolder.accountApi.getProfile();
                    new ApiCallback<>(UserProfile.class, 1557).enqueue(profile);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public final void onStepCompleted(int step, Procedure.ProcedureContext context, Procedure.ProcedureEvent event) {
        String stepName = "";
        try {
            stepName = getProcedures()[step].name;
        } catch (Exception e) {
        }

        switch (event.code) {
            case 769:
                ResultEvent resultEvent = (ResultEvent) event;

                switch (stepName) {
                    case "HTTP_GET_PROFILE":
                        if (resultEvent == null
                                || resultEvent.code != 769
                                || resultEvent.requestCode != 1557)
                            return;
                        if (resultEvent.success) {
                            context.success = true;
                            UserProfile userProfile = (UserProfile) (resultEvent.result);
                            // Looks up the profile by server id first, then by email. A profile
                            // found by email, or a newly created one, gets the server id as its
                            // UUID. If the id lookup fails and the email is null, nothing is
                            // saved, yet the step still succeeds.
                            ProfileData profile = ProfileData.getProfileDataById(userProfile.id);
                            if (profile == null && userProfile.email != null) {
                                profile = ProfileData.getProfileData(userProfile.email);
                                if (profile == null)
                                    profile = new ProfileData();
                                profile.setUUID(userProfile.id);
                            }
                            if (profile != null) {
                                // Null fields are stored as empty strings, so a saved profile
                                // never holds null for these four values.
                                profile.setEmail((userProfile.email == null) ? "" : userProfile.email);
                                profile.setFirstName((userProfile.first_name == null) ? "" : userProfile.first_name);
                                profile.setLastName((userProfile.last_name == null) ? "" : userProfile.last_name);
                                profile.setAvatarUrl((userProfile.avatar_url == null) ? "" : userProfile.avatar_url);
                                profile.save();
                            }
                        } else {
                            // Kept so that onFail can report the server's error code and
                            // message.
                            resultCode = resultEvent.errorCode;
                            failMessage = resultEvent.errorMessage;
                            context.success = false;
                        }
                        // Set for both outcomes, which ends the step.
                        context.done = true;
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
    public final void onSuccess(Procedure.ProcedureContext context) {
        Logger.info(tag, "onSuccess[+], EVT_ASYNC_ACTION_GET_USER_PROFILE_DONE.");
        ConnectResultEvent event = new ConnectResultEvent(1324);
        event.success = true;
        EventBus.getDefault().post(event);
    }

    @Override
    public final void onFail(int step, Procedure.ProcedureContext context) {
        // Posts the step's resultCode together with failMessage, which is set only when the HTTP
        // request fails.
        Logger.error(tag, "onFail[+], EVT_ASYNC_ACTION_GET_USER_PROFILE_DONE, step: " + getProcedures()[step].name);
        ConnectResultEvent event = new ConnectResultEvent(1324);
        event.success = false;
        event.errorCode = resultCode;
        event.errorMessage = failMessage;
        EventBus.getDefault().post(event);
    }


}
