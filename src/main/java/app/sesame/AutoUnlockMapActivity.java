package app.sesame;

import co.elvotor.sesame.R;
import android.os.Bundle;

/**
 * The map where a lock's auto-unlock point is chosen; the lock is the "deviceId" extra.
 */
public class AutoUnlockMapActivity extends BaseActivity implements DeviceAware {

    @Override
    public int getLayoutResId() {
        return R.layout.activity_fragment_host;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.title_auto_unlock_location);
        if (savedInstanceState == null) {
            showDeviceFragment(new AutoUnlockMapFragment());
        }
    }
}
