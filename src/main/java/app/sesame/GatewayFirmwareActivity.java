/*
 * Shows a gateway's firmware state and runs its firmware download. onCreate reads the gateway id
 * and asks the firmware service for info. FirmwareInfoCallback parses the reply into firmwareInfo,
 * and bindFirmwareInfo then shows either the current version or the newer version with an update
 * button. Pressing the button starts the download; FirmwareDownloadCallback saves the file, then
 * posts timed progress steps that end in VersionUpdater. The two calls are held in fields so that
 * back presses and onStop can cancel them, and resetDownloadState returns the screen to its
 * pre-download layout after any failure.
 */
package app.sesame;

import com.google.gson.internal.Primitives;
import co.elvotor.sesame.R;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import co.elvotor.sesame.network.FirmwareInterface;
import co.elvotor.sesame.network.response.FirmwareInfoResponse;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

public class GatewayFirmwareActivity extends BaseActivity implements FirmwareScreen {

    /**
     * Used as the button listener of the "app needs updating" alert, so pressing OK closes this
     * screen.
     */
    private class FinishOnClickListener implements DialogInterface.OnClickListener {
        private GatewayFirmwareActivity activity;
        FinishOnClickListener(GatewayFirmwareActivity activity) {
            this.activity = activity;
        }
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            this.activity.finish();
        }
    }

    /**
     * Closes the screen however the alert goes away (button or otherwise), so a failed info
     * request never leaves the user on an empty screen.
     */
    private class FinishOnDismissListener implements DialogInterface.OnDismissListener {
        private GatewayFirmwareActivity activity;
        FinishOnDismissListener(GatewayFirmwareActivity activity) {
            this.activity = activity;
        }
        @Override
        public void onDismiss(DialogInterface dialogInterface) {
            this.activity.finish();
        }
    }

    ContentView progressView;
    TextView statusText;
    ProgressBar progressBar;
    /**
     * Null until FirmwareInfoCallback succeeds; bindFirmwareInfo and VersionUpdater dereference
     * it, so they must only run after a successful info response.
     */
    FirmwareInfoResponse firmwareInfo;

    private GatewayDevice gateway;
    private String gatewayId;
    /**
     * Compared with firmwareInfo.version as plain strings; onCreate replaces this initial value
     * before any comparison happens.
     */
    String currentVersion = "2";

    private TextView updateText;
    private TextView versionText;

    private View latestView;

    private View updateContainer;
    private TextView sizeText;
    private TextView descriptionText;
    private View updateButton;

    private View progressContainer;

    private TextView downloadLayout;

    /**
     * Kept so onBackPressed and onStop can cancel a request in flight; nulled after cancelling.
     */
    private Call<String> infoCall = null;
    private Call<ResponseBody> downloadCall = null;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setTitle(R.string.title_activity_gateway_firmware);

        Bundle extras = getIntent().getExtras();
        // Missing extras or an empty gatewayId end the screen before any view lookup, so the rest
        // of onCreate can rely on a non-empty id.
        if (extras == null) {
            finish();
            return;
        }

        this.gatewayId = extras.getString("gatewayId");
        if (this.gatewayId == null || this.gatewayId.isEmpty()) {
            finish();
            return;
        }

        // The manager is a lazily created shared instance; the same check is repeated before each
        // use in this class.
        if (GatewayManager.instance == null) {
            GatewayManager.instance = new GatewayManager();
        }
        this.gateway = GatewayManager.instance.getGateway(this.gatewayId);

        this.progressView = (ContentView)findViewById(R.id.progress_view);
        this.updateText = (TextView)findViewById(R.id.update_text);
        this.latestView = findViewById(R.id.latest_version_view);
        this.versionText = (TextView)findViewById(R.id.version_text);
        this.sizeText = (TextView)findViewById(R.id.size_text);
        this.descriptionText = (TextView)findViewById(R.id.description_text);
        this.updateContainer = findViewById(R.id.update_container);
        this.updateButton = findViewById(R.id.update_button);
        this.downloadLayout = (TextView)findViewById(R.id.download_layout);
        this.progressContainer = findViewById(R.id.progress_container);
        this.statusText = (TextView)findViewById(R.id.status_text);
        this.progressBar = (ProgressBar)findViewById(R.id.progress_bar);
        // Lets a long release description scroll inside its own text view.
        this.descriptionText.setMovementMethod(ScrollingMovementMethod.getInstance());

        this.updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without a network the spinner is hidden and an alert is shown; the update button
                // stays visible so the user can retry.
                if (!NetUtilities.isNetworkAvailable(GatewayFirmwareActivity.this)) {
                    if (GatewayFirmwareActivity.this.progressView != null) {
                        GatewayFirmwareActivity.this.progressView.post(GatewayFirmwareActivity.this.progressView.hideRunnable);
                    }
                    DialogFactory.showAlert(GatewayFirmwareActivity.this,
                            GatewayFirmwareActivity.this.getString(R.string.title_error_network),
                            GatewayFirmwareActivity.this.getString(R.string.hint_action_firmware),
                            GatewayFirmwareActivity.this.getString(R.string.dialog_btn_ok),
                            null,
                            null);
                    return;
                } else {
                    if (GatewayManager.instance == null) {
                        GatewayManager.instance = new GatewayManager();
                    }
                    // The service is created once and cached in a static field that the info
                    // request in onCreate also uses.
                    if (ApiClient4.firmwareService == null) {
                        ApiClient4.firmwareService = ApiClient4.getRetrofit().create(FirmwareInterface.class);
                    }
                    GatewayFirmwareActivity.this.downloadCall = ApiClient4.firmwareService.getGatewaySourceFile();
                    if (GatewayFirmwareActivity.this.downloadCall == null) {
                        if (GatewayFirmwareActivity.this.progressView != null) {
                            GatewayFirmwareActivity.this.progressView.post(GatewayFirmwareActivity.this.progressView.hideRunnable);
                        }
                        DialogFactory.showAlert(GatewayFirmwareActivity.this,
                                GatewayFirmwareActivity.this.getString(R.string.title_error_internal),
                                GatewayFirmwareActivity.this.getString(R.string.hint_internal_error_firmware),
                                GatewayFirmwareActivity.this.getString(R.string.dialog_btn_ok),
                                null,
                                null);
                        return;
                    } else {
                        // Switches to download mode; removing the navigation icon takes away the
                        // toolbar back arrow until resetDownloadState or VersionUpdater restores
                        // it.
                        GatewayFirmwareActivity.this.downloadLayout.setVisibility(View.VISIBLE);
                        GatewayFirmwareActivity.this.updateButton.setVisibility(View.GONE);
                        GatewayFirmwareActivity.this.progressContainer.setVisibility(View.VISIBLE);
                        GatewayFirmwareActivity.this.statusText.setText(R.string.status_downloading_firmware);
                        GatewayFirmwareActivity.this.progressBar.setProgress(0);
                        GatewayFirmwareActivity.this.toolbar.setNavigationIcon(null);
                        GatewayFirmwareActivity.this.downloadCall.enqueue(new FirmwareDownloadCallback(GatewayFirmwareActivity.this));
                    }
                }
                // Reached only after the download was enqueued, because both failure branches
                // return earlier; the button ends up invisible rather than gone.
                GatewayFirmwareActivity.this.updateButton.setVisibility(View.INVISIBLE);
                GatewayFirmwareActivity.this.progressContainer.setVisibility(View.VISIBLE);
                GatewayFirmwareActivity.this.statusText.setVisibility(View.VISIBLE);
                GatewayFirmwareActivity.this.statusText.setText(R.string.status_downloading_firmware);
            }
        });
        // An empty listener still makes the overlay clickable, so taps on it are consumed instead
        // of reaching views beneath.
        this.downloadLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        // Every result view starts hidden; the info response decides which ones appear.
        this.progressContainer.setVisibility(View.INVISIBLE);
        this.updateText.setVisibility(View.GONE);
        this.latestView.setVisibility(View.GONE);
        this.updateContainer.setVisibility(View.GONE);
        this.downloadLayout.setVisibility(View.GONE);
        // The version to compare is the gateway's connectionState as text, e.g. 3 becomes "3".
        this.currentVersion = new StringBuilder().append(this.gateway.connectionState).toString();

        Logger.init();
        // The info request only goes out with a network; otherwise an alert shows and the result
        // views stay hidden.
        if (NetUtilities.isNetworkAvailable(this)) {
            this.progressView.post(this.progressView.showRunnable);
            if (GatewayManager.instance == null) {
                GatewayManager.instance = new GatewayManager();
            }

            if (ApiClient4.firmwareService == null) {
                ApiClient4.firmwareService = ApiClient4.getRetrofit().create(FirmwareInterface.class);
            }
            this.infoCall = ApiClient4.firmwareService.getGatewaySourceInfo();

            // A null call hides the spinner and reports an internal error instead of enqueuing.
            if (infoCall == null) {
                this.progressView.post(this.progressView.hideRunnable);
                DialogFactory.showAlert(this,
                        getString(R.string.title_error_internal),
                        getString(R.string.hint_internal_error_firmware),
                        getString(R.string.dialog_btn_ok),
                        null,
                        null);
            } else {
                this.infoCall.enqueue(new FirmwareInfoCallback(this));
            }
        } else {
            DialogFactory.showAlert(this,
                    getString(R.string.title_error_network),
                    getString(R.string.hint_action_firmware),
                    getString(R.string.dialog_btn_ok),
                    null,
                    null);
        }
    }

    @Override
    public final int getLayoutResId() {
        return R.layout.activity_gateway_firmware;
    }

    /**
     * Matching versions show only the "current version" text. Any other case, including a null
     * version, shows the newer version, its size and description. Size is bytes divided by 1024
     * with integer division, so 5000 bytes shows as 4.
     */
    final void bindFirmwareInfo() {
        boolean currentVersion = false;
        if (this.firmwareInfo.version != null && this.firmwareInfo.version.equals(this.currentVersion)) {
            currentVersion = true;
        }
        if (currentVersion) {
            this.updateText.setText(getString(R.string.gateway_current_version, new Object[]{this.firmwareInfo.version}));
            this.updateText.setVisibility(View.VISIBLE);
            this.latestView.setVisibility(View.GONE);
            this.updateContainer.setVisibility(View.GONE);

        } else {
            this.versionText.setText(getString(R.string.gateway_newest_version, new Object[]{this.firmwareInfo.version}));
            this.latestView.setVisibility(View.VISIBLE);
            this.updateText.setVisibility(View.GONE);
            this.updateContainer.setVisibility(View.VISIBLE);
            this.sizeText.setText(getString(R.string.size_firmware_bundle, new Object[]{Long.valueOf(this.firmwareInfo.size / 1024)}));
            // The description view is hidden when the text is null or empty; the text is assigned
            // in either case.
            this.descriptionText.setVisibility(this.firmwareInfo.description == null || this.firmwareInfo.description.isEmpty() ? View.GONE : View.VISIBLE);
            this.descriptionText.setText(this.firmwareInfo.description);
        }
    }

    /**
     * Receives the info reply as a raw string and parses it as JSON into the activity's
     * firmwareInfo.
     */
    final class FirmwareInfoCallback extends ErrorResponseCallback<String> {
        private GatewayFirmwareActivity activity;
        FirmwareInfoCallback(GatewayFirmwareActivity activity) {
            super();
            this.activity = activity;
        }

        @Override
        public final void onResponse(Call<String> call, Response<String> response) {
            super.onResponse(call, response);
            // A non-success code or an empty body is handled the same way as a transport failure
            // in onFailure.
            if (response != null && response.isSuccessful() && response.body() != null) {
                GsonParser gsonParser = new GsonParser();
                // The body is parsed with GsonParser, and the result is cast to
                // FirmwareInfoResponse before being stored.
                this.activity.firmwareInfo = Primitives.wrap(FirmwareInfoResponse.class).cast(response.body() == null ? null : gsonParser.fromJson(new StringReader(response.body()), FirmwareInfoResponse.class));
                this.activity.progressView.post(this.activity.progressView.hideRunnable);
                // When the reply's android_app field makes isNewerVersion true, the alert's OK
                // button closes the screen and the firmware info is never bound.
                if (DeviceUtils.isNewerVersion(this.activity.firmwareInfo.android_app)) {
                    String r2 = GatewayFirmwareActivity.this.getString(R.string.title_error_update);
                    String r3 = GatewayFirmwareActivity.this.getString(R.string.hint_error_update_app);
                    DialogInterface.OnClickListener onClickListener = new FinishOnClickListener(GatewayFirmwareActivity.this);
                    DialogFactory.showAlert(GatewayFirmwareActivity.this,
                            r2,
                            r3,
                            GatewayFirmwareActivity.this.getString(R.string.dialog_btn_ok),
                            onClickListener,
                            null);
                } else {
                    this.activity.bindFirmwareInfo();
                }
            } else {
                // Resets the layout, then shows an alert whose dismissal finishes the activity.
                this.activity.resetDownloadState("handleGetFirmwareInfoFailed");
                String string = GatewayFirmwareActivity.this.getString(R.string.title_error_firmware_update);
                String string2 = GatewayFirmwareActivity.this.getString(R.string.hint_error_firmware_lastest);
                DialogInterface.OnDismissListener onDismissListener = new FinishOnDismissListener(GatewayFirmwareActivity.this);
                DialogFactory.showAlert(GatewayFirmwareActivity.this,
                        string,
                        string2,
                        GatewayFirmwareActivity.this.getString(R.string.dialog_btn_ok),
                        null,
                        onDismissListener);
            }
        }

        @Override
        public final void onFailure(Call<String> call, Throwable th) {
            super.onFailure(call, th);
            this.activity.resetDownloadState("handleGetFirmwareInfoFailed");
            String string = GatewayFirmwareActivity.this.getString(R.string.title_error_firmware_update);
            String string2 = GatewayFirmwareActivity.this.getString(R.string.hint_error_firmware_lastest);
            DialogInterface.OnDismissListener onDismissListener = new FinishOnDismissListener(GatewayFirmwareActivity.this);
            DialogFactory.showAlert(GatewayFirmwareActivity.this,
                    string,
                    string2,
                    GatewayFirmwareActivity.this.getString(R.string.dialog_btn_ok),
                    null,
                    onDismissListener);
        }
    }

    /**
     * Streams the body in 4096-byte chunks into GatewayFirmwareApp.zip in the app's external files
     * directory, overwriting any earlier file. It returns true at end of stream and false on an
     * IOException. Any other throwable is rethrown after both streams are closed. contentLength is
     * used only in the log line and may be -1 when the size is unknown.
     */
    private boolean saveFirmwareFile(ResponseBody responseBody) {
        try {
            File file = new File(new StringBuilder(String.valueOf(getExternalFilesDir(null))).append(File.separator).append("GatewayFirmwareApp.zip").toString());
            InputStream inputStream = null;
            OutputStream outputStream = null;
            try {
                byte[] returnResult = new byte[4096];
                long contentLength = responseBody.contentLength();
                long j = 0;
                inputStream = responseBody.byteStream();
                outputStream = new FileOutputStream(file);
                while (true) {
                    int read = inputStream.read(returnResult);
                    if (read != -1) {
                        outputStream.write(returnResult, 0, read);
                        j += (long) read;
                        Logger.verbose("GatewayFirmwareActivity", new StringBuilder("file download: ").append(j).append(" of ").append(contentLength).toString());
                    } else {
                        outputStream.flush();
                        if (inputStream != null) {
                            inputStream.close();
                        }
                        if (outputStream != null) {
                            outputStream.close();
                        }
                        Logger.debug("GatewayFirmwareActivity", new StringBuilder("file exists: ").append(file.exists()).toString());
                        return true;
                    }
                }
            } catch (IOException e) {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
                Logger.debug("GatewayFirmwareActivity", new StringBuilder("file exists: ").append(file.exists()).toString());
                return false;
            } catch (Throwable th) {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
                Logger.debug("GatewayFirmwareActivity", new StringBuilder("file exists: ").append(file.exists()).toString());
                throw th;
            }
        } catch (IOException e2) {
            return false;
        }
    }

    /**
     * Logs the tag with the current status text, hides the spinner, restores the back arrow,
     * brings back the update controls and hides the progress area.
     */
    private void resetDownloadState(final String tag) {
        Logger.debug("GatewayFirmwareActivity", new StringBuilder(String.valueOf(tag)).append(": ").append(this.statusText.getText().toString()).toString());
        this.progressView.post(this.progressView.hideRunnable);
        setNavigationIcon(R.drawable.ic_arrow_back);
        this.downloadLayout.setVisibility(View.INVISIBLE);
        this.updateContainer.setVisibility(View.VISIBLE);
        this.updateButton.setVisibility(View.VISIBLE);
        this.progressContainer.setVisibility(View.INVISIBLE);
    }

    /**
     * The progress steps set fixed values on a timer; they do not read how much of the transfer
     * has actually happened.
     */
    private final class ProgressStep30 implements Runnable {
        private GatewayFirmwareActivity activity;
        ProgressStep30(GatewayFirmwareActivity activity) {
            this.activity = activity;
        }
        @Override
        public void run() {
            this.activity.progressBar.setProgress(30);
            this.activity.statusText.setText(this.activity.getString(R.string.status_update_firmware, new Object[]{Integer.valueOf(30)}));
        }
    }

    private final class ProgressStep60 implements Runnable {
        private GatewayFirmwareActivity activity;
        ProgressStep60(GatewayFirmwareActivity activity) {
            this.activity = activity;
        }
        @Override
        public void run() {
            this.activity.progressBar.setProgress(60);
            this.activity.statusText.setText(this.activity.getString(R.string.status_update_firmware, new Object[]{Integer.valueOf(60)}));
        }
    }

    private final class ProgressStep100 implements Runnable {
        private GatewayFirmwareActivity activity;
        ProgressStep100(GatewayFirmwareActivity activity) {
            this.activity = activity;
        }
        @Override
        public void run() {
            this.activity.progressBar.setProgress(100);
            this.activity.statusText.setText(this.activity.getString(R.string.status_update_firmware, new Object[]{Integer.valueOf(100)}));
            // Checks the version three seconds after 100% is shown, about eight seconds after the
            // save finished.
            this.activity.progressView.postDelayed(new VersionUpdater(this.activity), 3000);
        }
    }

    private final class VersionUpdater implements Runnable {
        private GatewayFirmwareActivity activity;
        public VersionUpdater(GatewayFirmwareActivity activity) {
            this.activity = activity;
        }
        @Override
        public void run() {
            // The screen may have been left during the progress; a dialog on it would crash.
            if (this.activity.isFinishing()) {
                return;
            }
            // currentVersion is assigned just above, so the error branch below is taken only when
            // the fetched version is null.
            this.activity.currentVersion = this.activity.firmwareInfo.version;
            if (this.activity.firmwareInfo.version == null || !this.activity.firmwareInfo.version.equals(this.activity.currentVersion)) {
                this.activity.progressView.post(this.activity.progressView.hideRunnable);
                DialogFactory.showAlert(this.activity,
                        this.activity.getString(R.string.title_error_firmware_version),
                        this.activity.getString(R.string.hint_error_firmware_version),
                        this.activity.getString(R.string.dialog_btn_ok),
                        null,
                        null);
                return;
            }
            this.activity.progressView.post(this.activity.progressView.hideRunnable);
            this.activity.setNavigationIcon(R.drawable.ic_arrow_back);
            this.activity.bindFirmwareInfo();
            DialogFactory.showAlert(this.activity,
                    this.activity.getString(R.string.title_update_firmware),
                    this.activity.getString(R.string.hint_update_firmware),
                    this.activity.getString(R.string.dialog_btn_ok),
                    null,
                    null);
        }
    }

    /**
     * Saves the body inside the success condition, so the progress steps start only after the file
     * is fully written.
     */
    final class FirmwareDownloadCallback extends ErrorResponseCallback<ResponseBody> {
        private GatewayFirmwareActivity activity;
        FirmwareDownloadCallback(GatewayFirmwareActivity activity) {
            super();
            this.activity = activity;
        }

        @Override
        public final void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
            super.onResponse(call, response);
            if (response != null && response.isSuccessful() && response.body() != null
                    && this.activity.saveFirmwareFile(response.body())) {
                // All three delays count from the same moment: 30% at 1 s, 60% at 3 s and 100% at
                // 5 s.
                this.activity.progressView.postDelayed(new ProgressStep30(this.activity), 1000);
                this.activity.progressView.postDelayed(new ProgressStep60(this.activity), 3000);
                this.activity.progressView.postDelayed(new ProgressStep100(this.activity), 5000);
                return;
            }
            // Covers both a failed response and a failed save with the same alert.
            this.activity.resetDownloadState("handleDownloadFirmwareFailed");
            this.activity.setNavigationIcon(R.drawable.ic_arrow_back);
            DialogFactory.showAlert(this.activity,
                    this.activity.getString(R.string.alert_failed_download_gateway_firmware_title),
                    this.activity.getString(R.string.alert_failed_download_gateway_firmware_content),
                    this.activity.getString(R.string.dialog_btn_ok),
                    null,
                    null);
        }

        @Override
        public final void onFailure(Call<ResponseBody> call, Throwable th) {
            super.onFailure(call, th);
            this.activity.resetDownloadState("handleDownloadFirmwareFailed");
            this.activity.setNavigationIcon(R.drawable.ic_arrow_back);
            DialogFactory.showAlert(this.activity,
                    this.activity.getString(R.string.alert_failed_download_gateway_firmware_title),
                    this.activity.getString(R.string.alert_failed_download_gateway_firmware_content),
                    this.activity.getString(R.string.dialog_btn_ok),
                    null,
                    null);
        }
    }

    @Override
    public void onBackPressed() {
        // isExecuted stays true after the reply arrives, so the first back press after loading
        // only cancels and clears infoCall; a later press reaches the branches below.
        if (this.infoCall != null && this.infoCall.isExecuted()) {
            this.infoCall.cancel();
            this.infoCall = null;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    GatewayFirmwareActivity.this.progressView.post(GatewayFirmwareActivity.this.progressView.hideRunnable);
                }
            });
        } else if (this.progressContainer.getVisibility() != View.VISIBLE) {
            super.onBackPressed();
        } else {
            String string = getString(R.string.title_activity_gateway_firmware);
            String string2 = getString(R.string.hint_cancel_gateway_firmware);
            DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    finish();
                }
            };
            DialogFactory.showConfirm(this,
                    string,
                    string2,
                    getString(R.string.dialog_positive),
                    onClickListener,
                    GatewayFirmwareActivity.this.getString(R.string.dialog_negative),
                    null);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancels both requests when the screen stops; timed progress runnables stay posted, which
        // is why VersionUpdater checks isFinishing.
        if (this.infoCall != null && this.infoCall.isExecuted()) {
            this.infoCall.cancel();
            this.infoCall = null;
        }
        if (this.downloadCall != null && this.downloadCall.isExecuted()) {
            this.downloadCall.cancel();
            this.downloadCall = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Window flag 128 is added only while resumed and cleared again in onPause.
        getWindow().addFlags(128);
    }

    @Override
    public void onPause() {
        super.onPause();
        getWindow().clearFlags(128);
    }

    @Override
    public void finish() {
        super.finish();
        // Every finish, including from the dialog listeners, uses the same exit animation.
        overridePendingTransition(R.anim.slide_in_left, R.anim.e_default_end);
    }
}
