/*
 * Fetches a device's lock and keychain audit history from the server, stores each entry as a local
 * DeviceActionLog, and reports how many were stored. The single step reads two offsets from the
 * message payload, starts one history request per non-negative offset and records whether each
 * request is pending. onStepCompleted routes each 769 result by request code to saveLockLogs or
 * saveKeychainLogs, which clear their pending flag, and the message is marked done once neither
 * flag is set. Operator tokens and remote targets gathered while saving are shared fields, and
 * onSuccess uses them to request user profiles and vCards after posting a 1307 event.
 */
package co.elvotor.sesame.procedure.handler.server;

import co.elvotor.sesame.model.DeviceActionLog;
import co.elvotor.sesame.model.ProfileData;
import co.elvotor.sesame.network.AccountInterface;
import co.elvotor.sesame.network.response.DeviceAuditKeychain;
import co.elvotor.sesame.network.response.DeviceAuditLock;
import co.elvotor.sesame.network.response.DeviceAuditResponse;
import co.elvotor.sesame.network.response.UserProfileToken;
import co.elvotor.sesame.network.response.UserProfiles;

import java.text.ParseException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import app.sesame.AppState;
import app.sesame.ApiCallback;
import app.sesame.ConnectResultEvent;
import app.sesame.CredentialsHolder;
import co.elvotor.sesame.model.DeviceActionLog;
import app.sesame.SesameManager;
import app.sesame.EventBus;
import app.sesame.HexUtils;
import app.sesame.Logger;
import app.sesame.Procedure;
import app.sesame.ProcedureHandler;
import app.sesame.ResultEvent;
import app.sesame.TypedMessage;
import app.sesame.XmppSender;

import retrofit2.Call;

/**
 * Used as one shared instance, so the list fields and counters carry over between runs until the
 * GET_SESAME_LOGS step clears them.
 */
public class GetSesameLogsHandler extends ProcedureHandler {

    private static GetSesameLogsHandler sharedInstance;

    /**
     * Holds one step, named GET_SESAME_LOGS. onStepStarted and onStepCompleted find their case by
     * step name, so renaming a step here also needs the matching case labels changed.
     */
    private final Procedure.ProcedureStep[] steps = {
            new Procedure.ProcedureStep("GET_SESAME_LOGS", 10000),
    };

    /**
     * True while the request started for that history has not been handled yet. saveLockLogs and
     * saveKeychainLogs reset their flag even when the request failed, and the message completes
     * only when both flags are false.
     */
    private boolean lockPending;
    private boolean keychainPending;
    /**
     * Operator tokens whose emails are in actorEmails; onSuccess sends all of them in one profile
     * request. actorEmails keeps each email once, so a repeated operator is queued only the first
     * time it appears.
     */
    private List<UserProfileToken> pendingUserTokens = new ArrayList<>();
    /**
     * Remote target ids taken from keychain logs, each kept once, and fetched as vCards in
     * onSuccess.
     */
    private List<String> remoteTargets = new ArrayList<>();
    private List<String> actorEmails = new ArrayList<>();
    /**
     * Number of logs saved in the current run, reported in every 1307 event.
     */
    private int logCount = 0;
    /**
     * Error code put into the failure event; it is set to 1317 when the step starts.
     */
    private int resultCode;

    private GetSesameLogsHandler() {}

    public static GetSesameLogsHandler getInstance() {
        if (sharedInstance == null) sharedInstance = new GetSesameLogsHandler();
        return sharedInstance;
    }

    @Override
    public final Procedure.ProcedureStep[] getProcedures() {
        return steps;
    }

    @Override
    public final void onStepStarted(int step, Procedure.ProcedureContext context) {
        // An index outside the step table leaves the name empty. The empty name falls to the
        // default case, so nothing runs.
        String stepName = "";
        try {
            stepName = getProcedures()[step].name;
        } catch (Exception e) {
        }

        switch (stepName) {
            case "CATCH_UP_SESAME_LOGS":
                resultCode = 1317;
                synchronized ((TypedMessage) context) {
                    double lockOffset = 0;
                    double keychainOffset = 0;

                    double logLockOffset = DeviceActionLog.getDeviceActionLogLockOffset(((TypedMessage) context).header.deviceId.toUpperCase());
                    double logKeychainOffset = DeviceActionLog.getDeviceActionLogKeychainOffset(((TypedMessage) context).header.deviceId.toUpperCase());

                    if (logLockOffset == logKeychainOffset) {
                        lockOffset = -1;
                        keychainOffset = -1;
                    } else if (logLockOffset > logKeychainOffset) {
                        lockOffset = logLockOffset;
                        keychainOffset = -1;
                    } else {
                        lockOffset = -1;
                        keychainOffset = logKeychainOffset;
                    }

                    queryLogOffsets(((TypedMessage) context).header.deviceId, lockOffset, keychainOffset);
                    if (lockPending || keychainPending) {
                        ConnectResultEvent event = new ConnectResultEvent(1307);
                        event.sesameId = ((TypedMessage) context).header.deviceId;
                        event.success = true;
                        event.logCount = logCount;
                        EventBus.getDefault().post(event);
                        logCount = 0;
                    } else {
                        ((TypedMessage) context).success = true;
                        ((TypedMessage) context).done = true;
                    }
                }
                break;
            case "GET_SESAME_LOGS":
                resultCode = 1317;
                synchronized ((TypedMessage) context) {
                    // Clears what the previous run collected, because the handler instance and its
                    // fields are shared between runs.
                    actorEmails.clear();
                    remoteTargets.clear();
                    pendingUserTokens.clear();
                    logCount = 0;

                    // The payload is a double array: index 0 is the lock offset and index 1 the
                    // keychain offset. A negative value skips that history. onStepCompleted reads
                    // the same indexes again to pass them to the save methods.
                    double lockOffset = ((double[]) (((TypedMessage) context).payload))[0];
                    double keychainOffset = ((double[]) (((TypedMessage) context).payload))[1];

                    queryLogOffsets(((TypedMessage) context).header.deviceId, lockOffset, keychainOffset);
                    // If no request is pending after the queries, no result will arrive in
                    // onStepCompleted, so the message completes here.
                    if (!(lockPending || keychainPending)) {
                        ((TypedMessage) context).success = true;
                        ((TypedMessage) context).done = true;
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * For each non-negative offset, creates the shared SesameManager if needed, starts that
     * history request and stores the returned boolean as the history's pending flag. A negative
     * offset leaves its flag as it was.
     */
    private void queryLogOffsets(String sesameId, double lockOffset, double keychainOffset) {
        // Query lock logs
        if (lockOffset >= 0) {
            if (SesameManager.instance == null)
                SesameManager.instance = new SesameManager();
            lockPending = SesameManager.instance.fetchLockHistory(sesameId, lockOffset);
        }

        // Query keychain logs
        if (keychainOffset >= 0) {
            if (SesameManager.instance == null)
                SesameManager.instance = new SesameManager();
            keychainPending = SesameManager.instance.fetchKeychainHistory(sesameId, keychainOffset);
        }
    }

    @Override
    public final void onStepCompleted(int step, Procedure.ProcedureContext context, Procedure.ProcedureEvent event) {
        // Only code 769 events are handled, and the cast assumes that every such event is a
        // ResultEvent.
        switch (event.code) {
            case 769:
                ResultEvent resultEvent = (ResultEvent) event;
                String stepName = "";
                try {
                    stepName = getProcedures()[step].name;
                } catch (Exception e) {
                }

                switch (stepName) {
                    case "GET_SESAME_LOGS":
                    case "CATCH_UP_SESAME_LOGS":
                        // This only repeats the outer check on 769; a null event would already
                        // have failed in the switch on event.code.
                        if (resultEvent == null || resultEvent.code != 769)
                            return;
                        synchronized ((TypedMessage) context) {
                            if (resultEvent.requestCode == 1601) // Lock logs
                            {
                                saveLockLogs(((TypedMessage) context).header.deviceId.toUpperCase(), resultEvent, ((double[]) (((TypedMessage) context).payload))[0]);
                            } else if (resultEvent.requestCode == 1602) // Keychain logs
                            {
                                saveKeychainLogs(((TypedMessage) context).header.deviceId.toUpperCase(), resultEvent, ((double[]) (((TypedMessage) context).payload))[1]);
                            } else {
                                // A result for any other request code leaves the pending flags and
                                // the message unchanged.
                                return;
                            }

                            // Completes only after both flags are cleared. When both histories
                            // were requested, the first result returns here and the second one
                            // completes the message.
                            if (lockPending || keychainPending)
                                return;
                            else {
                                ((TypedMessage) context).success = true;
                                ((TypedMessage) context).done = true;
                            }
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

    /**
     * Stores each lock entry from a successful response and keeps ingestion markers for the
     * device. The newest entry's ingestion_at is saved on one record, and the oldest fetched entry
     * may be saved with its ingestion_at negated.
     */
    private void saveLockLogs(String sesameId, ResultEvent resultEvent, double lockOffset) {
        if (resultEvent.success) {
            List<DeviceAuditLock> lockLogs = ((DeviceAuditResponse) resultEvent.result).getLock();
            // With a non-zero offset, the stored lock log from getDeviceActionLogLock starts as
            // the maximum, so a new entry replaces it only if its ingestion_at is larger; an
            // offset of 0 starts with no maximum.
            DeviceActionLog maxLockLog = lockOffset != 0 ? DeviceActionLog.getDeviceActionLogLock(sesameId) : null;
            DeviceActionLog minLockLog = null;

            for (DeviceAuditLock log : lockLogs) {
                // Entries without an event are skipped completely: they are not saved, not counted
                // and not used for the ingestion markers.
                if (log.event == null) continue;

                // The first operator id is read only when operator_id is present; otherwise the
                // account id stays null.
                String accountId = log.operator_id != null && !log.operator_id.isEmpty() ? log.operator_id.get(0) : null;
                ProfileData profile = accountId == null ? null : ProfileData.getProfileDataById(accountId);
                // The actor id is the profile email when that email is non-empty, otherwise the
                // raw account id, otherwise "--". For example, an operator with an id but no
                // stored profile keeps that id.
                String accountEmail = profile != null && !profile.getEmail().isEmpty() ? profile.getEmail() : ((accountId == null || accountId.isEmpty()) ? "--" : accountId);

                // If the timestamp can't be parsed, the error is printed and the log is stored
                // with timestamp 0.
                long timeStamp = 0;
                try {
                    Date parseDate = HexUtils.parseDate(log.timestamp);
                    timeStamp = parseDate.getTime();
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                // Deleting any record with the same device and timestamp first means that fetching
                // an entry again replaces it instead of duplicating it.
                DeviceActionLog oldLog = DeviceActionLog.getDeviceActionLog(sesameId, timeStamp);
                if (oldLog != null) {
                    oldLog.delete();
                }
                DeviceActionLog dbLog = new DeviceActionLog(sesameId, timeStamp);
                dbLog.setCommandEntryPoint(log.entry_point);

                // Maps the event to an action code, and the locked flag picks one code of each
                // pair; for example, "lock" gives 1 when locked and 2 otherwise. An unknown event
                // is still saved, with no action set.
                switch (log.event) {
                    case "manual-lock":
                        dbLog.setAction(log.locked ? 3 : 4);
                        break;
                    case "auto-lock":
                        dbLog.setAction(5);
                        break;
                    case "lock":
                        dbLog.setAction(log.locked ? 1 : 2);
                        break;
                    case "lock-api":
                        dbLog.setAction(log.locked ? 17 : 18);
                        break;
                    default:
                        break;
                }
                dbLog.setSucceed(log.successed);
                dbLog.setSource(log.source);
                dbLog.setActorId(accountEmail);

                if (SesameManager.instance == null)
                    SesameManager.instance = new SesameManager();
                // The display name comes from SesameManager for the device and account id;
                // accountId may be null here.
                String accountName = SesameManager.getDisplayNameById(sesameId, accountId);
                dbLog.setActorName(accountName);

                // Queues the operator's token for a profile fetch when HexUtils.isDistinct holds
                // for the email and display name and that email hasn't been queued yet in this
                // run.
                if (log.operator_id != null && log.operator_id.isValid()) {
                    if (HexUtils.isDistinct(accountEmail, accountName) && !actorEmails.contains(accountEmail)) {
                        actorEmails.add(accountEmail);
                        pendingUserTokens.add(log.operator_id);
                    }
                }
                // All upload flags are cleared on entries saved from the server response.
                dbLog.setShouldUpload(false);
                dbLog.setShouldUploadAsSWError(false);
                dbLog.setShouldUploadAsHWError(false);
                dbLog.save();
                logCount++;

                // The record is already saved, so the ingestion_at set here reaches storage only
                // through the final saves below. For example, ingestion_at values 500, 300 and
                // 700, in that order, end with 700 on maxLockLog and 300 on minLockLog.
                if (maxLockLog == null || (log.ingestion_at > maxLockLog.getIngestionAt())) {
                    maxLockLog = dbLog;
                    maxLockLog.setIngestionAt(log.ingestion_at);
                }
                if (minLockLog == null || (log.ingestion_at < minLockLog.getIngestionAt())) {
                    minLockLog = dbLog;
                    minLockLog.setIngestionAt(log.ingestion_at);
                }
            }

            // Resets stored lock ingestion values using the oldest fetched one. The oldest is then
            // negated and saved when no negative marker exists, or when the stored maximum exceeds
            // the size of the negative marker. For example, a maximum of 900 and a marker of -200
            // gives 900 > 200, so 300 is saved as -300.
            if (minLockLog != null) {
                DeviceActionLog.resetIngestionAtDeviceActionLogLocks(sesameId, minLockLog.getIngestionAt());
                DeviceActionLog maxDBLockLog = DeviceActionLog.getDeviceActionLogLock(sesameId);
                DeviceActionLog minDBLockLog = DeviceActionLog.getNegDeviceActionLogLock(sesameId);
                if ((maxDBLockLog != null && minDBLockLog != null && maxDBLockLog.getIngestionAt() > -minDBLockLog.getIngestionAt()) || minDBLockLog == null) {
                    minLockLog.setIngestionAt(-minLockLog.getIngestionAt());
                    minLockLog.save();
                }
            }
            if (maxLockLog != null) {
                maxLockLog.save();
            }
        }
        // Cleared whether or not the request succeeded, so a failed response still lets the
        // procedure complete.
        lockPending = false;
    }

    /**
     * Applies the same storage and ingestion-marker rules as saveLockLogs to keychain entries,
     * using the keychain offset and the keychain queries. These entries get no succeed flag or
     * entry point.
     */
    private void saveKeychainLogs(String sesameId, ResultEvent resultEvent, double keychainOffset) {
        if (resultEvent.success) {
            List<DeviceAuditKeychain> keychainLogs = ((DeviceAuditResponse) resultEvent.result).getKeychain();
            DeviceActionLog maxKeychainLog = keychainOffset != 0 ? DeviceActionLog.getDeviceActionLogKeychain(sesameId) : null;
            DeviceActionLog minKeychainLog = null;

            for (DeviceAuditKeychain log : keychainLogs) {
                if (log.event == null) continue;

                String accountId = log.operator_id != null && !log.operator_id.isEmpty() ? log.operator_id.get(0) : null;
                ProfileData profile = accountId == null ? null : ProfileData.getProfileDataById(accountId);
                String accountEmail = profile != null && !profile.getEmail().isEmpty() ? profile.getEmail() : ((accountId == null || accountId.isEmpty()) ? "--" : accountId);
                String remoteActor = log.target;

                long timeStamp = 0;
                try {
                    Date parseDate = HexUtils.parseDate(log.timestamp);
                    timeStamp = parseDate.getTime();
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                DeviceActionLog oldLog = DeviceActionLog.getDeviceActionLog(sesameId, timeStamp);
                if (oldLog != null) {
                    oldLog.delete();
                }
                DeviceActionLog dbLog = new DeviceActionLog(sesameId, timeStamp);

                // Issue and revoke events map to paired codes. For key events, the MANAGER role
                // picks 7 or 8, and any other or missing role picks 9 or 10.
                switch (log.event) {
                    case "api-issue":
                        dbLog.setAction(15);
                        break;
                    case "api-revoke":
                        dbLog.setAction(16);
                        break;
                    case "gw-issue":
                        dbLog.setAction(11);
                        break;
                    case "gw-revoke":
                        dbLog.setAction(12);
                        break;
                    case "virtual-issue":
                        dbLog.setAction(13);
                        break;
                    case "virtual-revoke":
                        dbLog.setAction(14);
                        break;
                    case "key-issue":
                        if (log.role != null && log.role.equals("MANAGER"))
                            dbLog.setAction(7);
                        else
                            dbLog.setAction(9);
                        break;
                    case "key-revoke":
                        if (log.role != null && log.role.equals("MANAGER"))
                            dbLog.setAction(8);
                        else
                            dbLog.setAction(10);
                        break;
                    default:
                        break;
                }
                dbLog.setSource(log.source);
                dbLog.setActorId(accountEmail);

                if (SesameManager.instance == null)
                    SesameManager.instance = new SesameManager();
                String accountName = SesameManager.getDisplayNameById(sesameId, accountId);
                dbLog.setActorName(accountName);

                if (log.operator_id != null && log.operator_id.isValid()) {
                    if (HexUtils.isDistinct(accountEmail, accountName) && !actorEmails.contains(accountEmail)) {
                        actorEmails.add(accountEmail);
                        pendingUserTokens.add(log.operator_id);
                    }
                }

                // A null or "--" target stores no remote actor. Any other target stores the id and
                // its device display name, and the id is queued once for a vCard fetch when
                // HexUtils.isDistinct holds for the id and name.
                if (remoteActor != null && !remoteActor.contentEquals("--")) {
                    dbLog.setRemoteActorId(remoteActor);

                    if (SesameManager.instance == null)
                        SesameManager.instance = new SesameManager();

                    String remoteActorName = SesameManager.getDeviceDisplayName(sesameId, remoteActor);
                    dbLog.setRemoteActorName(remoteActorName);

                    if (HexUtils.isDistinct(remoteActor, remoteActorName) && !remoteTargets.contains(remoteActor))
                        remoteTargets.add(remoteActor);
                }

                dbLog.setShouldUpload(false);
                dbLog.setShouldUploadAsSWError(false);
                dbLog.setShouldUploadAsHWError(false);
                dbLog.save();
                logCount++;

                if (maxKeychainLog == null || (log.ingestion_at > maxKeychainLog.getIngestionAt())) {
                    maxKeychainLog = dbLog;
                    maxKeychainLog.setIngestionAt(log.ingestion_at);
                }
                if (minKeychainLog == null || (log.ingestion_at < minKeychainLog.getIngestionAt())) {
                    minKeychainLog = dbLog;
                    minKeychainLog.setIngestionAt(log.ingestion_at);
                }
            }

            if (minKeychainLog != null) {
                DeviceActionLog.resetIngestionAtDeviceActionLogKeychains(sesameId, minKeychainLog.getIngestionAt());
                DeviceActionLog maxDBKeychainLog = DeviceActionLog.getDeviceActionLogKeychain(sesameId);
                DeviceActionLog minDBKeychainLog = DeviceActionLog.getNegDeviceActionLogKeychain(sesameId);
                if ((maxDBKeychainLog != null && minDBKeychainLog != null && maxDBKeychainLog.getIngestionAt() > -minDBKeychainLog.getIngestionAt()) || minDBKeychainLog == null) {
                    minKeychainLog.setIngestionAt(-minKeychainLog.getIngestionAt());
                    minKeychainLog.save();
                }
            }
            if (maxKeychainLog != null) {
                maxKeychainLog.save();
            }
        }
        // As in saveLockLogs, the flag is cleared even when the response failed.
        keychainPending = false;
    }

    @Override
    public final void onSuccess(Procedure.ProcedureContext context) {
        // Posts the count first and then starts the follow-up profile and vCard requests. Their
        // results are not awaited here; the profile request uses ApiCallback with request code
        // 1593.
        ConnectResultEvent event = new ConnectResultEvent(1307);
        event.sesameId = ((TypedMessage) context).header.deviceId;
        event.success = true;
        event.logCount = this.logCount;
        EventBus.getDefault().post(event);

        if (!pendingUserTokens.isEmpty()) {
            if (AppState.Holder.instance == null)
                AppState.Holder.instance = new AppState.Holder();
            List<UserProfileToken> users = pendingUserTokens;
            // The request body is a map whose single key, users, holds the queued tokens.
            AbstractMap map = new HashMap<>();
            map.put("users", users);
            if (CredentialsHolder.accountApi == null)
                CredentialsHolder.accountApi = CredentialsHolder.getRetrofit().create(AccountInterface.class);
            Call<UserProfiles> userProfiles = CredentialsHolder.accountApi.getUserProfiles(map);
            new ApiCallback<>(UserProfiles.class, 1593).enqueue(userProfiles);
        }

        // The vCard fetch runs only when the keychain logs queued at least one remote target.
        if (!remoteTargets.isEmpty()) {
            if (AppState.Holder.instance == null)
                AppState.Holder.instance = new AppState.Holder();
            List<String> targets = remoteTargets;
            if (targets == null || targets.isEmpty())
                return;
            XmppSender.getInstance();
            XmppSender.fetchVCards(targets);
        }
    }

    @Override
    public final void onFail(int step, Procedure.ProcedureContext context) {
        // Reports failure with the number of logs saved so far, the failed step index and
        // resultCode, which is 1317 for this procedure's step.
        Logger.error(tag, "onFail[+], EVT_ASYNC_ACTION_GET_SESAME_LOGS_DONE, step: " + getProcedures()[step].name);
        ConnectResultEvent event = new ConnectResultEvent(1307);
        event.sesameId = ((TypedMessage) context).header.deviceId;
        event.success = false;
        event.logCount = this.logCount;
        event.step = step;
        event.errorCode = resultCode;
        EventBus.getDefault().post(event);
    }
}
