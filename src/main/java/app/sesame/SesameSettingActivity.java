/*
 * Opens one lock's settings: start puts the lock id into the intent, and onCreate titles the
 * screen and places a SesameSettingFragment in the fragment-host layout.
 */
package app.sesame;

import co.elvotor.sesame.R;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Hosts one lock's settings; the lock is the "deviceId" extra.
 */
public class SesameSettingActivity extends BaseActivity implements SessionActivity, DeviceAware {

    static void start(Activity activity, String deviceId) {
        Intent intent = new Intent(activity, SesameSettingActivity.class);
        intent.putExtra("deviceId", deviceId);
        activity.startActivity(intent);
    }

    @Override
    public int getLayoutResId() {
        return R.layout.activity_fragment_host;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.title_sesame_settings);
        // On recreation the framework restores the earlier fragment from saved state, so adding
        // another here would show two.
        if (savedInstanceState == null) {
            showDeviceFragment(new SesameSettingFragment());
        }
    }
}
