/*
 * Fetches the guest and manager keys of one device from the server in three ordered steps, saving
 * users and profiles locally along the way. The first step reads the device's clients and saves
 * each guest or manager as a local user, collecting their profile tokens. The second step sends
 * those tokens to fetch profiles, fills in names and emails, and collects users that have an
 * email. The third step asks whether those emails are registered and stores the answer on each
 * user by position. The two lists and errorCode on the single shared instance carry data between
 * steps, so the steps must run in this order, and the outcome is posted as a ConnectResultEvent.
 */
package co.elvotor.sesame.procedure.handler.server;

import co.elvotor.sesame.model.ProfileData;
import co.elvotor.sesame.model.UserData;
import co.elvotor.sesame.network.AccountInterface;
import co.elvotor.sesame.network.response.CheckUsersResponse;
import co.elvotor.sesame.network.response.DeviceClient;
import co.elvotor.sesame.network.response.DeviceClients;
import co.elvotor.sesame.network.response.UserProfile;
import co.elvotor.sesame.network.response.UserProfileToken;
import co.elvotor.sesame.network.response.UserProfiles;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.sesame.AppState;
import app.sesame.ApiCallback;
import app.sesame.ApiClient2;
import app.sesame.ApiClientHolder;
import app.sesame.EventBus;
import app.sesame.ConnectResultEvent;
import app.sesame.HexUtils;
import app.sesame.Logger;
import app.sesame.Procedure;
import app.sesame.ProcedureHandler;
import app.sesame.ResultEvent;
import app.sesame.TypedMessage;

import retrofit2.Call;

public class GetSesameGuestKeysHandler extends ProcedureHandler {

    /**
     * Created on the first getInstance call and then reused, so the lists and errorCode below
     * outlive a single run.
     */
    private static GetSesameGuestKeysHandler instance = null;

    // HTTP resp data
    private List<UserProfileToken> userProfileTokens= new ArrayList<>();
    /**
     * Filled in the profile step with users that have a non-empty email. The registration step
     * sends their emails in this same order and reads the answers back by index.
     */
    private List<UserData> users= new ArrayList<>();

    public static GetSesameGuestKeysHandler getInstance() {
        if (instance == null)
            instance = new GetSesameGuestKeysHandler();
        return instance;
    }

    private GetSesameGuestKeysHandler() {
    }

    /**
     * Step names are matched as strings in both onStepStarted and onStepCompleted, so renaming a
     * step means changing its case labels too.
     */
    private final Procedure.ProcedureStep[] steps = {
            new Procedure.ProcedureStep("HTTP_GET_GUEST_KEYS", 10000),
            new Procedure.ProcedureStep("HTTP_GET_USER_PROFILES", 10000),
            new Procedure.ProcedureStep("HTTP_CHECK_USER_REGISTRATIONS", 10000),
    };

    @Override
    public final Procedure.ProcedureStep[] getProcedures() {
        return steps;
    }

    @Override
    public final void onStepStarted(int step, Procedure.ProcedureContext context) {
        // The context is cast to TypedMessage, so any other context type throws here. An
        // out-of-range step leaves the name empty, which matches no case, and nothing is sent.
        TypedMessage msg = (TypedMessage) context;
        String stepName = "";
        try {
            stepName = getProcedures()[step].name;
        } catch (Exception ignored) {
        }
        switch (stepName) {
            case "HTTP_GET_GUEST_KEYS":
                // Set as the default for this step. onStepCompleted overwrites it with the
                // server's error code when the response reports failure.
                errorCode = 1317;
                synchronized (msg) {
                    if (ApiClient2.accountInterface == null) {
                        ApiClient2.accountInterface = ApiClient2.getRetrofit().create(AccountInterface.class);
                    }
                    // Asks for the device clients of the device whose UUID is in the message
                    // header.
                    Call<DeviceClients> call = ApiClient2.accountInterface
                            .getDeviceClients(msg.header.getSesameData().getUUID());
                    // The request code 1592 is checked again in onStepCompleted so that only this
                    // request's response is handled for this step.
                    new ApiCallback<DeviceClients>(DeviceClients.class,
                            1592).enqueue(call);
                }
                break;
            case "HTTP_GET_USER_PROFILES":
                errorCode = 1317;
                synchronized (msg) {
                    Map<String, Object> map = new HashMap<>();
                    // The body key "users" carries the tokens that the first step collected. If no
                    // client qualified there, the list is sent empty.
                    map.put("users", userProfileTokens);
                    if (ApiClient2.accountInterface == null) {
                        ApiClient2.accountInterface = ApiClient2.getRetrofit().create(AccountInterface.class);
                    }
                    Call<UserProfiles> call = ApiClient2.accountInterface.getUserProfiles(map);
                    new ApiCallback<UserProfiles>(UserProfiles.class,
                            1625).enqueue(call);
                }
                break;
            case "HTTP_CHECK_USER_REGISTRATIONS":
                errorCode = 1317;
                checkRegistrations(msg);
                break;
        }
    }

    /**
     * Builds the email list from users in list order, so the i-th registration answer belongs to
     * users.get(i). When users is empty, no checkUsers request is built and call stays null.
     */
    private void checkRegistrations(TypedMessage msg) {
        synchronized (msg) {
            List<String> emails = new ArrayList<>();
            for (UserData u : users) {
                emails.add(u.getEmail());
            }
            Call<CheckUsersResponse> call;
            if (AppState.Holder.instance == null) {
                AppState.Holder.instance = new AppState.Holder();
            }
            if (!emails.isEmpty()) {
                Map<String, Object> map = new HashMap<>();
                map.put("emails", emails);
                if (ApiClientHolder.accountInterface == null) {
                    ApiClientHolder.accountInterface = ApiClientHolder.getRetrofit().create(AccountInterface.class);
                }
                call = ApiClientHolder.accountInterface.checkUsers(map);
            } else {
                call = null;
            }
            new ApiCallback<CheckUsersResponse>(CheckUsersResponse.class,
                    1600).enqueue(call);
        }
    }

    @Override
    public final void onStepCompleted(int step, Procedure.ProcedureContext context, Procedure.ProcedureEvent event) {
        // Only events with code 769 are handled, and each case also requires the request code its
        // step sent, so a response to another request is skipped.
        TypedMessage msg = (TypedMessage) context;
        switch (event.code) {
            case 769:
                ResultEvent apiResp = (ResultEvent) event;
                String stepName = "";
                try {
                    stepName = getProcedures()[step].name;
                } catch (Exception ignored) {
                }
                switch (stepName) {
                    case "HTTP_GET_GUEST_KEYS":
                        if (apiResp == null || apiResp.code != 769 || apiResp.requestCode != 1592) {
                            break;
                        }
                        synchronized (msg) {
                            // Cleared before refilling so that a second run on the shared instance
                            // does not keep the previous run's tokens.
                            userProfileTokens.clear();
                            if (apiResp.success) {
                                DeviceClients clients = (DeviceClients) apiResp.result;
                                // Called once per successful response, before any client is
                                // processed, so the permissions set in the loop are applied after
                                // it.
                                UserData.resetUserDataListPermission(msg.header.deviceId);
                                for (DeviceClient dc : clients) {
                                    if (dc.belongs_to != null && dc.belongs_to.isValid()) {
                                        String deviceId = msg.header.deviceId;
                                        String accessId = dc.getAccessId();
                                        String userId = dc.getUUID();
                                        String period = dc.getPeriod();
                                        String role = dc.role;
                                        String createdAt = dc.created_at;

                                        // Clients with a missing or empty access ID are skipped,
                                        // and so is this one fixed access ID.
                                        if (accessId == null || accessId.isEmpty() ||
                                                accessId.equals("xenkLPbhVkVWkb6wogww5g==")) continue;

                                        // An existing record is found regardless of its
                                        // permission. A new record stores the device ID
                                        // upper-cased, while the lookup uses the header value as
                                        // given.
                                        UserData user = UserData.getUserDataIgnorePermission(deviceId, accessId);
                                        if (user == null) {
                                            user = new UserData();
                                            user.setAccessId(accessId);
                                            user.setDeviceId(deviceId.toUpperCase());
                                        }
                                        user.setUUID(userId);
                                        // A client with no role is skipped before save, so the
                                        // UUID set just above is not stored for it.
                                        if (role == null) {
                                            continue;
                                        }

                                        // guest keys and manager keys
                                        switch (role) {
                                            case "GUEST":
                                                user.setPermission(2);
                                                break;
                                            case "MANAGER":
                                                user.setPermission(1);
                                                break;
                                            // The continue here applies to the for loop, so a
                                            // client whose role is neither GUEST nor MANAGER is
                                            // not saved and its token is not sent in the next
                                            // step.
                                            default:
                                                continue;
                                        }

                                        user.setPeriod(period);
                                        // Priority defaults to the current time. If created_at
                                        // cannot be parsed, the exception is caught and that
                                        // default is kept; otherwise the priority is the creation
                                        // time in epoch milliseconds.
                                        long priority = System.currentTimeMillis();
                                        try {
                                            priority = HexUtils.parseDate(createdAt).getTime();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        user.setPriority(priority);
                                        user.save();

                                        // A token is added only for clients that were saved, so
                                        // the profile step asks only about kept guests and
                                        // managers.
                                        userProfileTokens.add(dc.belongs_to);
                                    }
                                }
                                // Success is set even when no client qualified, so the next steps
                                // then work on empty lists.
                                msg.success = true;
                            } else {
                                errorCode = apiResp.errorCode;
                                msg.success = false;
                            }
                            msg.done = true;
                        }
                        break;
                    case "HTTP_GET_USER_PROFILES":
                        if (apiResp == null ||
                                apiResp.code != 769 ||
                                apiResp.requestCode != 1625) {
                            break;
                        }
                        synchronized (msg) {
                            // Cleared so that only users matched from this response get their
                            // registration checked.
                            users.clear();
                            if (apiResp.success) {
                                UserProfiles up = (UserProfiles) apiResp.result;
                                for (UserProfile userProfile : up) {
                                    // Users are matched by profile ID first, then by email. A
                                    // match found by email takes the profile ID as its UUID.
                                    UserData user = UserData.getUserDataById(msg.header.deviceId, userProfile.id);
                                    // Fall back to matching the user by email
                                    if (user == null && userProfile.email != null) {
                                        user = UserData.getUserData(msg.header.deviceId, userProfile.email);
                                        if (user != null) {
                                            user.setUUID(userProfile.id);
                                        }
                                    }
                                    if (user != null) {
                                        user.setEmail(userProfile.email == null ? "" : userProfile.email);
                                        user.setFirstName(userProfile.first_name == null ? "" : userProfile.first_name);
                                        user.setLastName(userProfile.last_name == null ? "" : userProfile.last_name);
                                        // Users with an email are queued for the registration
                                        // check. Users without one are marked unregistered here,
                                        // since they cannot be checked.
                                        if (!user.getEmail().isEmpty()) {
                                            users.add(user); // to check registration
                                        } else {
                                            user.setRegistered(false);
                                        }
                                        user.save();
                                    }
                                    // The profile is matched by ID, then by email, and is created
                                    // if neither matches, but only when the profile has an email.
                                    // With no email and no ID match, profile stays null and
                                    // nothing is saved.
                                    ProfileData profile = ProfileData.getProfileDataById(userProfile.id);
                                    if (profile == null && userProfile.email != null) {
                                        profile = ProfileData.getProfileData(userProfile.email);
                                        if (profile == null) {
                                            profile = new ProfileData();
                                        }
                                        profile.setUUID(userProfile.id);
                                    }
                                    if (profile != null) {
                                        profile.setEmail(userProfile.email == null ? "" : userProfile.email);
                                        profile.setFirstName(userProfile.first_name == null ? "" : userProfile.first_name);
                                        profile.setLastName(userProfile.last_name == null ? "" : userProfile.last_name);
                                        profile.setAvatarUrl(userProfile.avatar_url == null ? "" : userProfile.avatar_url);
                                        profile.save();
                                    }
                                }
                                msg.success = true;
                            } else {
                                errorCode = apiResp.errorCode;
                                msg.success = false;
                            }
                        }
                        msg.done = true;
                        break;
                    case "HTTP_CHECK_USER_REGISTRATIONS":
                        if (apiResp == null ||
                                apiResp.code != 769 ||
                                apiResp.requestCode != 1600) {
                            break;
                        }
                        synchronized (msg) {
                            if (apiResp.success) {
                                CheckUsersResponse cur = (CheckUsersResponse) apiResp.result;
                                if (cur != null && users != null) {
                                    // The loop stops at the shorter of the two lists. For example,
                                    // with 3 users and 2 answers, the third user keeps its earlier
                                    // registered value.
                                    for (int i = 0; i < users.size() && i < cur.getIsRegistered().size(); i++) {
                                        UserData user = users.get(i);
                                        if (user != null) {
                                            user.setRegistered(cur.getIsRegistered().get(i));
                                            user.save();
                                        }
                                    }
                                }
                                msg.success = true;
                            } else {
                                errorCode = apiResp.errorCode;
                                msg.success = false;
                            }
                            msg.done = true;
                        }
                        break;
                }
                break;
        }
    }

    /**
     * Holds the last error code across steps and is reported by onFail. The instance is
     * shared, so a new run resets it at each step start.
     */
    private int errorCode;

    @Override
    public final void onSuccess(Procedure.ProcedureContext context) {
        Logger.log(tag, "onSuccess[+], EVT_ASYNC_ACTION_GET_SESAME_GUEST_KEYS_DONE.");
        TypedMessage msg = (TypedMessage) context;
        ConnectResultEvent evt = new ConnectResultEvent(1306);
        evt.deviceId = msg.header.deviceId;
        evt.success = true;
        EventBus.getInstance().post(evt);
    }

    @Override
    public final void onFail(int step, Procedure.ProcedureContext context) {
        Logger.log(tag, "onFail[+], EVT_ASYNC_ACTION_GET_SESAME_GUEST_KEYS_DONE, step: " + getProcedures()[step].name);
        TypedMessage msg = (TypedMessage) context;
        ConnectResultEvent evt = new ConnectResultEvent(1306);
        evt.deviceId = msg.header.deviceId;
        evt.success = false;
        evt.step = step;
        evt.errorCode = errorCode;
        EventBus.getInstance().post(evt);
    }
}
