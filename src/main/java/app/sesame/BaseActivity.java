package app.sesame;

import co.elvotor.sesame.R;
import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.view.inputmethod.InputMethodManager;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

@SuppressLint("Registered")
public class BaseActivity extends AppCompatActivity {
    protected Toolbar toolbar;
    public View progressView;
    /** The toolbar's title text, its promotion image and its badge count. */
    protected TextView titleView;
    protected ImageView promoView;
    protected TextView badgeView;
    /** The screen's content root, where the progress bars attach. */
    protected View rootView;

    /** The screen's layout, set as the content view in onCreate. */
    public int getLayoutResId() {
        return 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getLayoutResId() != 0) {
            setContentView(getLayoutResId());
        }
    }

    /** Finds the toolbar and its parts in the new content. */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        progressView = findViewById(R.id.toolbar_progress);
        titleView = findViewById(R.id.toolbar_title);
        promoView = findViewById(R.id.toolbar_promo);
        badgeView = findViewById(R.id.toolbar_badge);
        rootView = findViewById(android.R.id.content);
    }

    /** Shows the given drawable in the toolbar in place of the title text. */
    public void setActionBarTitle(int drawableId) {
        setTitle("");
        if (toolbar != null) {
            toolbar.setLogo(drawableId);
        }
    }

    public void setNavigationIcon(int resId) {
        if (toolbar != null) {
            toolbar.setNavigationIcon(resId);
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
    @Override
    public void finish() {
        // Hides the soft keyboard before finishing, so it is not left showing for the next screen.
        InputMethodManager imm = (InputMethodManager)
                getSystemService(Context.INPUT_METHOD_SERVICE);
        // getCurrentFocus can be null when no view holds focus, and its window token is needed to
        // hide the keyboard.
        if (imm.isActive() && getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
        super.finish();
    }

    /** Shows the fragment in R.id.fragment_container, handing on this screen's "deviceId" extra. */
    protected void showDeviceFragment(Fragment fragment) {
        Bundle arguments = new Bundle();
        arguments.putString("deviceId", getIntent().getStringExtra("deviceId"));
        fragment.setArguments(arguments);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, fragment).commit();
    }
}
