/*
 * Shows one lock's details inside the shared fragment-host layout. start puts the lock id into the
 * launching intent, and onCreate places a DeviceInfoFragment.
 */
package app.sesame;

import co.elvotor.sesame.R;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * A lock's details and lock position, on its own screen; the lock is the "deviceId" extra.
 */
public class DeviceDetailActivity extends BaseActivity implements DeviceAware {

    public static void start(Activity activity, String deviceId) {
        Intent intent = new Intent(activity, DeviceDetailActivity.class);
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
        setTitle(R.string.title_device_info);
        // The framework restores earlier fragments after a recreation, so a new fragment is made
        // only on a fresh start with no saved state.
        if (savedInstanceState == null) {
            showDeviceFragment(new DeviceInfoFragment());
        }
    }
}
