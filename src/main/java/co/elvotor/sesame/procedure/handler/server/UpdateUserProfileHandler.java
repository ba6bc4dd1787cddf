/*
 * Saves the signed-in user's first and last name in two steps: first a synchronous XMPP vCard
 * save, then an HTTP profile update. The XMPP step finishes inside onStepStarted. The HTTP step
 * stays open until onStepCompleted receives the matching response event. The step name, not the
 * index, picks the branch in both callbacks. After the procedure ends, onSuccess updates the
 * cached profile names and onFail reports the error fields; both post event 1323 and listeners
 * tell the outcomes apart by its success flag.
 */
package co.elvotor.sesame.procedure.handler.server;

import co.elvotor.sesame.network.AccountInterface;
import co.elvotor.sesame.network.response.UserProfile;

import java.util.HashMap;
import java.util.Map;

import app.sesame.ApiCallback;
import app.sesame.AppState;
import app.sesame.ConnectResultEvent;
import app.sesame.CredentialsHolder;
import app.sesame.EventBus;
import app.sesame.Logger;
import app.sesame.Procedure.ProcedureContext;
import app.sesame.Procedure.ProcedureEvent;
import app.sesame.Procedure.ProcedureStep;
import app.sesame.ProcedureHandler;
import app.sesame.ResultEvent;
import app.sesame.XmppSender;

import retrofit2.Call;

/*pseudo code

##############################################################
XMPP: save user profile
HT: update user profile

*/
public class UpdateUserProfileHandler extends ProcedureHandler {

    /**
     * Single shared instance, so errorCode and errorMessage persist on it from one run to the
     * next.
     */
    private static UpdateUserProfileHandler instance;

    /* step begin */
    private final ProcedureStep[] steps = new ProcedureStep[]{
                new ProcedureStep("XMPP_SAVE_VCARD", 10000),
                new ProcedureStep("HTTP_UPDATE_PROFILE")
    };

    /* result mark */
    private int errorCode;
    /**
     * Set only when the HTTP step fails; it keeps whatever an earlier run left behind, and
     * onFail reports it as is.
     */
    private String errorMessage;

    /* constructor */
    private UpdateUserProfileHandler() {}

    /* singleton */
    public static UpdateUserProfileHandler getInstance() {
        // Created lazily on the first call; every later call returns the same object.
        if (instance == null) {
            instance = new UpdateUserProfileHandler();
        }
        return instance;
    }

    /* step */
    @Override
    public final ProcedureStep[] getProcedures() { return steps; }

    /* step behavior */
    @Override
    public final void onStepStarted(int step, ProcedureContext res) {

        // The payload must be a UserProfile; any other type throws ClassCastException before a
        // step runs.
        UserProfile profile = (UserProfile) res.payload;

        String name = "";
        try {
            name = getProcedures()[step].name;
        } catch (Exception e) {
            // an unknown step leaves the name empty and matches no case
        }

        // Case labels must match the names in the steps array exactly, or that step is never
        // started.
        switch (name) {
            // 1309
            case "XMPP_SAVE_VCARD":
                // The code is recorded before the save, so if the save fails, onFail reports 1309.
                this.errorCode = 1309;
                // saveVCard returns its outcome directly, which is why onStepCompleted has no case
                // for this step.
                boolean result = XmppSender.getInstance().saveVCard(profile.first_name, profile.last_name);
                synchronized (res) {
                    res.success = result;
                    res.done = true;
                }
                break;

            // 1317
            case "HTTP_UPDATE_PROFILE":
                // Fallback code for this step; a failed server response replaces it with the
                // server's own code.
                this.errorCode = 1317;
                synchronized (res) {
                    // Builds the request body {"attributes": {"first_name": ..., "last_name":
                    // ...}}.
                    Map<String, Object> body = new HashMap<>();
                    Map<String, Object> attrs = new HashMap<>();
                    attrs.put("first_name", profile.first_name);
                    attrs.put("last_name", profile.last_name);
                    body.put("attributes", attrs);
                    // Creates the shared API proxy once; later calls reuse it.
                    if (CredentialsHolder.accountApi == null)
                        CredentialsHolder.accountApi = CredentialsHolder.getRetrofit().create(AccountInterface.class);
                    // The call is handed to ApiCallback under request code 1558, which
                    // onStepCompleted uses to recognise this response.
                    Call<Void> call = CredentialsHolder.accountApi.updateProfile(body);
                    (new ApiCallback<>(Void.class, 1558))
                            .execute(call);
                }
                // done is left unset here, so the step waits for the response event.
                break;
        }
    }

    @Override
    public final void onStepCompleted(int step, ProcedureContext res, ProcedureEvent evt) {

        // Only code 769 events are read as ResultEvent; any other event leaves httpEvent null and
        // changes nothing.
        ResultEvent httpEvent = null;
        switch (evt.code) {
            case 769:
                httpEvent = (ResultEvent) evt; break;
        }

        String name = "";
        try {
            name = getProcedures()[step].name;
        } catch (Exception e) {
            // an unknown step leaves the name empty and matches no case
        }

        switch (name) {

            case "HTTP_UPDATE_PROFILE":
                // The request code must be 1558, so responses to other requests carrying event
                // code 769 don't end this step.
                if (httpEvent != null && httpEvent.code == 769 &&
                        httpEvent.requestCode == 1558) {
                    if (httpEvent.success) {
                        res.success = true;
                    } else {
                        // The server's code and message replace 1317 so that onFail reports them.
                        this.errorCode = httpEvent.errorCode;
                        this.errorMessage = httpEvent.errorMessage;
                        res.success = false;
                    }
                    res.done = true;
                }
                break;
        }
    }

    @Override
    public final void onSuccess(ProcedureContext res) {

        Logger.i(tag, "onSuccess[+], EVT_ASYNC_ACTION_UPDATE_USER_PROFILE_DONE.");

        /*update user cache*/
        if (AppState.Holder.instance == null) {
            // Makes sure a holder instance exists before the cached names are written.
            AppState.Holder.instance = new AppState.Holder();
        }
        // Caches the same payload names that both steps sent.
        AppState.Holder.updateCurrentProfileNames(
                ((UserProfile)res.payload).first_name,
                ((UserProfile)res.payload).last_name
        );

        /*post event*/
        ConnectResultEvent evt =
                new ConnectResultEvent(1323);
        evt.success = true;
        EventBus.getInstance().post(evt);
    }

    @Override
    public final void onFail(int step, ProcedureContext res) {

        Logger.d(tag, "onFail[+], EVT_ASYNC_ACTION_UPDATE_USER_PROFILE_DONE, step: " +
                getProcedures()[step].name);

        /*post event*/
        ConnectResultEvent evt =
                new ConnectResultEvent(1323);
        evt.success = false;
        // Either the code set when the failing step started or the code the server returned.
        evt.errorCode = this.errorCode;
        evt.errorMessage = this.errorMessage;
        EventBus.getInstance().post(evt);
    }
}
