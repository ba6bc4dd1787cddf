/*
 * Hosts AngleLockFragment for one device. The deviceId extra set by start() is read in onCreate
 * and handed to the fragment as its arguments. The activity closes itself when that id is absent
 * or empty. Back leads to the landing screen instead of the previous one while the fragment's
 * knobState reports isLockSet() as false.
 */
package app.sesame;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import co.elvotor.sesame.home.LandingActivity;

public class AngleLockActivity extends BaseActivity implements LayoutProvider
{
    private String deviceId;
    
    /**
     * Callers must pass a non-empty id, or onCreate finishes the activity at once.
     */
    public static void start(final Activity activity, final String s) {
        final Intent intent = new Intent(activity, AngleLockActivity.class);
        intent.putExtra("deviceId", s);
        activity.startActivity(intent);
        // These enter and exit animation resources pair with the ones applied in finish().
        activity.overridePendingTransition(2130771991, 2130771989);
    }
    
    @Override
    public int getLayoutResId() {
        return co.elvotor.sesame.R.layout.activity_fragment_host;
    }

    @Override
    public void finish() {
        super.finish();
        this.overridePendingTransition(2130771988, 2130771992);
    }
    
    @Override
    public void onBackPressed() {
        final Fragment fragmentById = this.getSupportFragmentManager().findFragmentById(2131296385);
        if (fragmentById instanceof AngleLockFragment && fragmentById.isAdded()) {
            final AngleLockFragment angleLockFragment = (AngleLockFragment)fragmentById;
            // A null knobState falls through to normal Back handling.
            if (angleLockFragment.knobState != null && !angleLockFragment.knobState.isLockSet()) {
                LandingActivity.startLanding(this);
                return;
            }
        }
        super.onBackPressed();
    }
    
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.setTitle("");
        this.toolbar.setNavigationIcon(null);
        final Bundle extras = this.getIntent().getExtras();
        if (extras == null) {
            this.finish();
            return;
        }
        this.deviceId = extras.getString("deviceId");
        if (this.deviceId != null && !this.deviceId.isEmpty()) {
            final String deviceId = this.deviceId;
            final AngleLockFragment angleLockFragment = new AngleLockFragment();
            final Bundle arguments = new Bundle();
            arguments.putString("deviceId", deviceId);
            angleLockFragment.setArguments(arguments);
            // The fragment goes into the same container that onBackPressed searches to find it.
            this.getSupportFragmentManager().beginTransaction().replace(2131296385, angleLockFragment).commit();
            return;
        }
        this.finish();
    }
}
