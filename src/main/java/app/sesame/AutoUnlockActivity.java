package app.sesame;

import co.elvotor.sesame.R;
import android.os.Bundle;

/**
 * The account and auto-unlock settings. The auto-unlock notification's "stop" action opens it, so
 * auto-unlock can be switched off here.
 */
public class AutoUnlockActivity extends BaseActivity implements SessionActivity {

    @Override
    public int getLayoutResId() {
        return R.layout.activity_fragment_host;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.title_account_settings);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, new AccountSettingFragment()).commit();
        }
    }
}
