/*
 * Screen for one device that plays a battery-replacement animation next to a message naming the
 * device. On confirm it stamps the current time on the device's data, saves it, closes, and opens
 * the landing screen without the battery check. The device id comes from the intent extra set by
 * start, or from the first path segment of the intent's data URI. With neither, the activity
 * finishes at once.
 */
package co.elvotor.sesame.sesame;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import co.elvotor.sesame.R;
import co.elvotor.sesame.home.LandingActivity;
import co.elvotor.sesame.model.SesameData;

import app.sesame.BaseActivity;
import app.sesame.LayoutProvider;

public class BatteryReplacementTutorialActivity extends BaseActivity implements LayoutProvider {

    private View confirmButton;
    private SesameData sesameData;
    private TextView messageView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String deviceId = null;
        // The extra takes precedence over the URI when both are present.
        if (getIntent().getExtras() != null && getIntent().getExtras().getString("deviceId") != null) {
            deviceId = getIntent().getExtras().getString("deviceId");
        } else if (getIntent().getData() != null && !getIntent().getData().getPathSegments().isEmpty()) {
            deviceId = getIntent().getData().getPathSegments().get(0);
        }
        // Returning here skips the layout, the views and the data lookup entirely.
        if (deviceId == null) {
            finish();
            return;
        }

        setContentView(R.layout.activity_battery_replacement_tutorial);

        messageView = findViewById(R.id.tv_message);
        confirmButton = findViewById(R.id.btn_confirm);
        ((AnimationDrawable) ((ImageView) findViewById(R.id.iv_tutorial)).getDrawable()).start();

        sesameData = SesameData.getSesameData(deviceId);
        // An empty stored name falls back to the generic sesame string.
        String deviceName = sesameData.getDeviceName().isEmpty() ? (getString(R.string.sesame)) : sesameData.getDeviceName();
        String message = getString(R.string.battery_replacement_tutorial_message, deviceName);
        // The Html.fromHtml overload that takes flags exists from API 24; older versions use the
        // one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            messageView.setText(Html.fromHtml(message, Html.FROM_HTML_MODE_LEGACY));
        } else {
            messageView.setText(Html.fromHtml(message));
        }

        confirmButton.setOnClickListener(v -> {
            // The timestamp is saved before the activity finishes and the landing screen starts.
            sesameData.setTimeStamp(System.currentTimeMillis());
            sesameData.save();
            finish();
            LandingActivity.startWithoutBatteryCheck(this);
        });
    }

    @Override
    public void finish() {
        super.finish();
        // Every finish, including the early one for a missing id, plays the scale_down exit
        // animation.
        overridePendingTransition(R.anim.scale_down, 2130771981);
    }

    public static void start(Activity activity, String deviceId) {
        Intent intent = new Intent(activity, BatteryReplacementTutorialActivity.class);
        intent.putExtra("deviceId", deviceId);
        activity.startActivity(intent);
        // The scale_down exit here matches the one used in finish.
        activity.overridePendingTransition(2130771980, R.anim.scale_down);
    }
}
