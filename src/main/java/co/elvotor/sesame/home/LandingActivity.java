/*
 * Hosts the signed-in home screen: a left navigation drawer holding the menu fragment, and one
 * content fragment that shows a lock, a gateway, an add-device screen or an empty add-gateway
 * screen. Routing starts from the intent extras or a deep-link path, or from saved state, and goes
 * through selectDevice, onDeviceSelected, onGatewaySelected, onAddDevice or onAddGatewayRequested.
 * Each of these records deviceType and deviceId, swaps the current device held by the process-wide
 * SesameManager, and replaces the content fragment. If the drawer is open, the swap waits in
 * pendingFragment until the drawer has closed. While resumed, the activity is registered on the
 * event bus, and onMessageEvent keeps the menu lists, title and content in step with connection
 * and server results.
 */
package co.elvotor.sesame.home;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.ViewDragHelper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import co.elvotor.sesame.R;
import co.elvotor.sesame.model.GatewayData;
import co.elvotor.sesame.model.SesameData;
import co.elvotor.sesame.model.SesameNotification;
import co.elvotor.sesame.network.ServiceInterface;
import co.elvotor.sesame.network.response.ZMarketingInV1Response;
import co.elvotor.sesame.sesame.BatteryReplacementTutorialActivity;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import app.sesame.AppState;
import app.sesame.AddDeviceFragment;
import app.sesame.ApiCallback;
import app.sesame.ApiClient2;
import app.sesame.BaseActivity;
import app.sesame.BleManager;
import app.sesame.GattEvent;
import app.sesame.ColorUtil;
import app.sesame.CommandDispatcher;
import app.sesame.ConnectResultEvent;
import app.sesame.DeviceAware;
import app.sesame.DeviceState;
import app.sesame.DisconnectEvent;
import app.sesame.DeviceInfoFragment;
import app.sesame.DeviceListFragment;
import app.sesame.SesameManager;
import app.sesame.DeviceNavigator;
import app.sesame.DeviceRegistry;
import app.sesame.DeviceStateMachine;
import app.sesame.DeviceStateMachineManager;
import app.sesame.DialogFactory;
import app.sesame.EmptyFragment;
import app.sesame.EventBus;
import app.sesame.GatewayFragment;
import app.sesame.GatewayListFragment;
import app.sesame.GatewayManager;
import app.sesame.ImageLoader;
import app.sesame.ImageRequest;
import app.sesame.ContentView;
import app.sesame.LocationUtils;
import app.sesame.LockCtrlFragment;
import app.sesame.Logger;
import app.sesame.MemberPreference;
import app.sesame.MenuFragment;
import app.sesame.Procedure;
import app.sesame.ResultEvent;
import app.sesame.SesameApplication;
import app.sesame.SesameDevice2;
import org.greenrobot.eventbus.Subscribe;
import app.sesame.TabIntent;
import app.sesame.UnsupportedDeviceFragment;
import app.sesame.XmppEvent;

import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;

/**
 * The activity is the listener for menu, device-list and gateway-list selections, so every choice
 * made in the drawer comes back through the routing methods below.
 */
public class LandingActivity extends BaseActivity implements MenuFragment.Listener, DeviceListFragment.DeviceListListener, GatewayListFragment.GatewaySelectionListener, DeviceAware {

    /**
     * Drawer menu fragment, found by id in onCreate; its deviceList and gatewayList children may
     * be null, so each use below checks them first.
     */
    private MenuFragment menuFragment;
    /**
     * Location-services prompt currently shown, if any. Clear this field before dismissing so that
     * DialogDismissListener can tell a dismissal made by the code from one made by the user.
     */
    private AlertDialog dialog;
    private DrawerLayout drawerLayout;
    /**
     * 0 while a device or the add-device screen is routed, 1 for a gateway or the add-gateway
     * screen; saved in onSaveInstanceState and used to pick the route on create or on a new
     * intent.
     */
    private int deviceType;
    /**
     * Selected device or gateway id; the empty string in the two add screens and null when no id
     * came from the intent.
     */
    private String deviceId;
    private ContentView loadingView;
    /**
     * Fragment queued by a selection made while the drawer was open; onDrawerClosed commits it and
     * sets this back to null.
     */
    private Fragment pendingFragment = null;
    /**
     * When true, selecting a new device may open the battery replacement tutorial. Reselecting the
     * device that is already current sets it to false, and it becomes true again only through
     * intent extras or a deep link.
     */
    private boolean needCheckBattery = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Authentication check
        if (AppState.Holder.instance == null) {
            // The Holder is created lazily here and at each later use, so this method never relies
            // on another component having created it first.
            AppState.Holder.instance = new AppState.Holder();
        }
        // Without a saved session the login flow is started and this activity ends before any view
        // or drawer setup runs.
        if (!AppState.Holder.hasSavedSession()) {
            LaunchingActivity.start(this);
            finish();
            return;
        }

        // Intent values come first; saved state read just below overrides all three fields after a
        // recreation.
        loadIntentExtras(getIntent());
        if (savedInstanceState != null) {
            deviceId = savedInstanceState.getString("deviceId");
            needCheckBattery = savedInstanceState.getBoolean("needCheckBattery");
            deviceType = savedInstanceState.getInt("deviceType");
        }

        if (BleManager.instance == null) {
            BleManager.instance = new BleManager();
        }
        // Scanning starts on every create and on every new intent; startBleScan is expected to
        // tolerate being called again.
        BleManager.instance.startBleScan();

        drawerLayout = findViewById(R.id.drawer_layout);
        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public final void onDrawerSlide(View drawerView, float slideOffset) {
                // An offset of exactly 0 means the drawer is fully closed again. This path
                // restores bus registration and the light status bar, undoing what onDrawerOpened
                // did.
                if (slideOffset == 0.0F) {
                    final Fragment fragmentContainer = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
                    if (fragmentContainer instanceof LockCtrlFragment && fragmentContainer.isAdded()) {
                        final LockCtrlFragment fragment = (LockCtrlFragment) fragmentContainer;
                        // The isRegistered guard keeps the fragment from being registered twice
                        // when onDrawerSlide and onDrawerClosed both fire for one close.
                        if (!EventBus.getDefault().isRegistered(fragment)) {
                            EventBus.getDefault().register(fragment);
                        }
                    }
                    if (fragmentContainer instanceof GatewayFragment && fragmentContainer.isAdded()) {
                        final GatewayFragment fragment = (GatewayFragment) fragmentContainer;
                        if (!EventBus.getDefault().isRegistered(fragment)) {
                            EventBus.getDefault().register(fragment);
                        }
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        final View decor = getWindow().getDecorView();
                        decor.setSystemUiVisibility(0
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                    }
                }
            }

            @Override
            public final void onDrawerOpened(View drawerView) {
                // The menu stays locked open until its last page is shown
                final int currentPage = menuFragment.pager.getCurrentItem();
                final int pageCount = menuFragment.pagerAdapter.getCount();
                setMenuLocked(currentPage < pageCount - 1);
                // Lock and gateway fragments stop getting bus events while the menu covers them,
                // and get them back when the drawer closes.
                final Fragment fragmentContainer = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
                if (fragmentContainer instanceof LockCtrlFragment && fragmentContainer.isAdded()) {
                    final LockCtrlFragment fragment = (LockCtrlFragment) fragmentContainer;
                    if (EventBus.getDefault().isRegistered(fragment)) {
                        EventBus.getDefault().unregister(fragment);
                    }
                }
                if (fragmentContainer instanceof GatewayFragment && fragmentContainer.isAdded()) {
                    final GatewayFragment fragment = (GatewayFragment) fragmentContainer;
                    if (EventBus.getDefault().isRegistered(fragment)) {
                        EventBus.getDefault().unregister(fragment);
                    }
                }

                // Same flags as on close but without SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, so status
                // bar icons turn light while the drawer is open.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    final View decor = getWindow().getDecorView();
                    decor.setSystemUiVisibility(0
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
                }

                // Lists and header are rebuilt on every open, so the menu shows current data
                // without separate change tracking.
                if (menuFragment.isAdded()) {
                    menuFragment.refreshList();
                    menuFragment.refreshHeader();
                }
            }

            @Override
            public final void onDrawerStateChanged(int newState) {
            }

            @Override
            public final void onDrawerClosed(View drawerView) {
                // A replaced fragment is new and registers itself, so the re-registration branch
                // runs only when no swap is queued.
                if (pendingFragment != null) {
                    getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, pendingFragment).commit();
                    pendingFragment = null;
                } else {
                    final Fragment fragmentContainer = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
                    if (fragmentContainer instanceof LockCtrlFragment && fragmentContainer.isAdded()) {
                        final LockCtrlFragment fragment = (LockCtrlFragment) fragmentContainer;
                        if (!EventBus.getDefault().isRegistered(fragment)) {
                            EventBus.getDefault().register(fragment);
                        }
                    }
                    if (fragmentContainer instanceof GatewayFragment && fragmentContainer.isAdded()) {
                        final GatewayFragment fragment = (GatewayFragment) fragmentContainer;
                        if (!EventBus.getDefault().isRegistered(fragment)) {
                            EventBus.getDefault().register(fragment);
                        }
                    }
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    final View decor = getWindow().getDecorView();
                    decor.setSystemUiVisibility(0
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                }
            }
        });

        final RelativeLayout drawerContent = findViewById(R.id.drawer_content);
        ((DrawerLayout.LayoutParams) drawerContent.getLayoutParams()).width = (int) (DialogFactory.getScreenSize(this).x * 0.8f);
        menuFragment = (MenuFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_menu);
        super.setNavigationIcon(R.drawable.baseline_menu_black_24);
        if (drawerLayout != null) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // Order matters: a fully shown lock panel is slid away first, then an open drawer
                // is closed, and only otherwise is the drawer opened. The button therefore works
                // as a toggle.
                Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
                if (fragment instanceof LockCtrlFragment && fragment.isAdded()) {
                    LockCtrlFragment lockCtrlFragment = (LockCtrlFragment) fragment;
                    // An open control panel is closed first
                    if (lockCtrlFragment.panelView.getTranslationY() == 0.0F) {
                        lockCtrlFragment.slideOutPanel();
                        return;
                    }
                }
                // canAddDevice closes the drawer and returns true when it was open, so this return
                // ends a close rather than a failure.
                if (canAddDevice()) {
                    return;
                }
                drawerLayout.openDrawer(Gravity.START);
            }
        });
        loadingView = findViewById(R.id.progress);

        // Widen the left edge swipe area of the drawer to 80% of the screen width
        if (drawerLayout != null) {
            // Reflection on the DrawerLayout internals raises the left edge-drag zone to at least
            // 80% of the display width (1080 px → 864 px). If any field is missing or
            // inaccessible, the exception is ignored and the default edge size stays.
            try {
                Field mDragger = drawerLayout.getClass().getDeclaredField("mLeftDragger");
                mDragger.setAccessible(true);
                ViewDragHelper draggerObj = (ViewDragHelper) mDragger.get(drawerLayout);
                Field mEdgeSize = draggerObj.getClass().getDeclaredField("mEdgeSize");
                mEdgeSize.setAccessible(true);
                int edge = mEdgeSize.getInt(draggerObj);
                DisplayMetrics metrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(metrics);
                // Math.max keeps the library's own edge size when it is already wider than the
                // computed one.
                mEdgeSize.setInt(draggerObj, Math.max(edge, (int) (metrics.widthPixels * 0.8f)));
            } catch (Exception ignored) {
            }
        }
        // Initial route: type 0 goes through selectDevice, which falls back to the last used
        // device. Type 1 opens the gateway only if its data exists, and otherwise opens the
        // add-gateway screen.
        if (deviceType == 0) {
            selectDevice(deviceId);
        } else {
            final GatewayData gatewayData = deviceId == null ? null : GatewayData.getGatewayData(deviceId);
            if (gatewayData != null) {
                onGatewaySelected(gatewayData.getGatewayId());
            } else {
                onAddGatewayRequested();
            }
        }
    }

    /**
     * Bundle extras win over a deep-link URI. With neither, deviceId stays null, deviceType stays
     * 0, and needCheckBattery keeps its current value.
     */
    private void loadIntentExtras(final Intent intent) {
        final Bundle bundle = intent.getExtras();
        deviceId = null;
        deviceType = 0;
        if (bundle != null) {
            deviceId = bundle.getString("deviceId");
            // A missing key defaults to true, so only startWithoutBatteryCheck turns the check off
            // through an intent.
            needCheckBattery = bundle.getBoolean("needCheckBattery", true);
            deviceType = bundle.getInt("deviceType", 0);
        } else if (intent.getData() != null && !intent.getData().getPathSegments().isEmpty()) {
            // The first path segment is the device id; for a path of /abc/def, deviceId becomes
            // "abc" and the type is forced to device.
            deviceId = intent.getData().getPathSegments().get(0);
            needCheckBattery = true;
            deviceType = 0;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // These three keys are read back in onCreate and override whatever the relaunch intent
        // carries.
        outState.putString("deviceId", deviceId);
        outState.putBoolean("needCheckBattery", needCheckBattery);
        outState.putInt("deviceType", deviceType);
        super.onSaveInstanceState(outState);
    }

    @Override
    public final int getLayoutResId() {
        return R.layout.activity_landing;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Rechecked on every start, so returning from system settings re-evaluates Bluetooth and
        // location.
        checkBluetoothAndLocation();
    }

    @Override
    public void onStop() {
        // The field is cleared before dismiss, so DialogDismissListener sees a different dialog
        // and schedules no recheck after stopping.
        if (dialog != null) {
            final Dialog shownDialog = dialog;
            dialog = null;
            shownDialog.dismiss();
        }

        super.onStop();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Cancels image loads tagged with this activity; the promotion icon request is tagged with
        // it in onMessageEvent.
        ImageLoader.with(this).cancelRequest(this);
    }

    /**
     * Falls back to the last used device when the id is null, unknown, or has permission -1. For
     * example, selectDevice(null) after removal opens the last used device, or the add-device
     * screen if none is left.
     */
    private void selectDevice(final String selectedDeviceId) {
        SesameData sesameData = selectedDeviceId == null ? null : SesameData.getSesameData(selectedDeviceId);
        if (sesameData == null || sesameData.getPermission() == -1) {
            sesameData = SesameData.getLastUsedSesameData();
        }
        if (sesameData != null) {
            onDeviceSelected(sesameData.getDeviceId());
        } else {
            onAddDevice();
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
            // Both request codes are handled the same way; a returned non-empty deviceId is
            // reselected in the menu, and the toolbar title is refreshed if that device is the
            // current one.
            case 201:
            case 202:
                if (resultCode != RESULT_OK) {
                    break;
                }
                if (data == null) {
                    // These two early returns leave the method before super.onActivityResult is
                    // reached.
                    return;
                }
                final String deviceId = data.getStringExtra("deviceId");
                if (deviceId == null || deviceId.isEmpty()) {
                    return;
                }
                if (menuFragment.isAdded()) {
                    menuFragment.selectDevice(deviceId);
                }
                Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
                if (fragment instanceof LockCtrlFragment || fragment instanceof DeviceInfoFragment) {
                    if (SesameManager.instance == null) {
                        SesameManager.instance = new SesameManager();
                    }
                    final SesameDevice2 sesameDevice = SesameManager.instance.sesame;
                    // Only the title is refreshed here; the content fragment is kept as it is.
                    if (sesameDevice != null && sesameDevice.deviceId.equals(deviceId)) {
                        titleView.setText(sesameDevice.getSesameData().getDeviceName());
                    }
                }
                break;
            case 700:
                // Returning from the promotion page clears the icon and click listener. onResume
                // then sees the timestamp tag and clears it instead of fetching again, so the
                // promo stays blank until the next resume.
                promoView.setImageDrawable(null);
                promoView.setOnClickListener(null);
                final Object openedTag = promoView.getTag(R.id.promo_tag_key);
                if (openedTag == null) {
                    break;
                }
                // The tag holds seconds, set in the promo click handler; for example, opened at
                // 1000 and back at 1045 reports a duration of 45.
                final long openedAt = ((Long) openedTag).longValue();
                final Map<String, Object> promotionDuration = new HashMap<>();
                if (AppState.Holder.instance == null) {
                    AppState.Holder.instance = new AppState.Holder();
                }
                if (MemberPreference.preferences == null) {
                    // Fails fast when member preferences were never set up, rather than sending an
                    // empty user id.
                    throw new RuntimeException("MemberPreference not instantiated: Please call init() in the Application class onCreate, or set ApplicationContext");
                }
                promotionDuration.put("email", MemberPreference.preferences.getString("user_id", ""));
                promotionDuration.put("opened_at", openedAt);
                promotionDuration.put("duration", (System.currentTimeMillis() / 1000) - openedAt);
                if (ApiClient2.service == null) {
                    ApiClient2.service = ApiClient2.getRetrofit().create(ServiceInterface.class);
                }
                Call<Void> call = ApiClient2.service.updatePromotion(promotionDuration);
                // Fire-and-forget update; request code 1623 has no branch in onMessageEvent, so
                // the result is not acted on here.
                new ApiCallback<>(Void.class, 1623).enqueue(call);
                break;
            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while the loading overlay is visible.
        if (loadingView.getVisibility() == View.VISIBLE) {
            return;
        }
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (fragment instanceof LockCtrlFragment && fragment.isAdded()) {
            LockCtrlFragment lockCtrlFragment = (LockCtrlFragment) fragment;
            // Same order as the toolbar button: close the panel, then close the drawer, and only
            // then leave the activity.
            if (lockCtrlFragment.panelView.getTranslationY() == 0.0F) {
                lockCtrlFragment.slideOutPanel();
                return;
            }
        }

        if (canAddDevice()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registered only between onResume and onPause, so onMessageEvent never runs while the
        // activity is paused.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        if (SesameManager.instance == null) {
            SesameManager.instance = new SesameManager();
        }
        if (GatewayManager.instance == null) {
            GatewayManager.instance = new GatewayManager();
        }
        // Clears the menu selection and resets the title icon from the current device, since
        // selection may have changed while paused.
        refreshSelectedDevice();

        // Two tag slots are used. The keyed slot stores the open time set in the promo click
        // handler, and the default slot stores the URL. A keyed tag here means the promo page was
        // just left, so it is reset instead of fetching again.
        if (promoView.getTag(R.id.promo_tag_key) == null) {
            if (ApiClient2.service == null) {
                ApiClient2.service = ApiClient2.getRetrofit().create(ServiceInterface.class);
            }
            final ServiceInterface service = ApiClient2.service;
            if (AppState.Holder.instance == null) {
                AppState.Holder.instance = new AppState.Holder();
            }
            if (MemberPreference.preferences == null) {
                throw new RuntimeException("MemberPreference not instantiated: Please call init() in the Application class onCreate, or set ApplicationContext");
            }
            final Call<ZMarketingInV1Response> call = service.getPromotion(MemberPreference.preferences.getString("user_id", ""));
            // Request code 1622 routes the response back to the 1622 branch of onMessageEvent,
            // which sets up the promo icon.
            new ApiCallback<>(ZMarketingInV1Response.class, 1622).enqueue(call);
        } else {
            promoView.setTag(R.id.promo_tag_key, null);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * Repeats the session check from onCreate, since a reused instance can receive a new intent
     * after the session ended.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (AppState.Holder.instance == null) {
            AppState.Holder.instance = new AppState.Holder();
        }
        if (!AppState.Holder.hasSavedSession()) {
            LaunchingActivity.start(this);
            finish();
            return;
        }
        // A swap queued by an earlier drawer selection is dropped so it cannot override the route
        // from the new intent.
        pendingFragment = null;
        loadIntentExtras(intent);
        if (BleManager.instance == null) {
            BleManager.instance = new BleManager();
        }
        BleManager.instance.startBleScan();
        if (deviceType == 0) {
            selectDevice(deviceId);
        } else {
            final GatewayData gatewayData = deviceId == null ? null : GatewayData.getGatewayData(deviceId);
            if (gatewayData != null) {
                onGatewaySelected(gatewayData.getGatewayId());
            } else {
                onAddGatewayRequested();
            }
        }
        // Saved state is not read here, so the new intent alone decides the route.
        if (menuFragment != null && menuFragment.isAdded()) {
            menuFragment.refreshList();
            menuFragment.refreshHeader();
        }
    }

    /**
     * The Subscribe annotation asks for delivery on the main thread. The nested runOnUiThread
     * calls below then run at once, since runOnUiThread runs directly when already on the UI
     * thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(final Procedure.ProcedureEvent event) {
        // Cases that end in break do nothing further, because the switch is the whole method; for
        // example, a code like 1283 arriving while the menu is not attached is dropped.
        switch (event.code) {
            case 258:
                checkBluetoothAndLocation();
                return;
            case 270:
                // Only GattEvent instances whose own code field is 257 or 258 refresh the view;
                // other events with this code are ignored.
                if (event instanceof GattEvent && (((GattEvent) event).code == 257 || ((GattEvent) event).code == 258)) {
                    refreshDeviceView(((GattEvent) event).address);
                    return;
                }
                break;
            case 526:
                final XmppEvent xmppEvent = (XmppEvent) event;
                switch (xmppEvent.commandId) {
                    case 1303:
                    case 1304:
                        runOnUiThread(new Runnable() {
                            @Override
                            public final void run() {
                                if (menuFragment != null && menuFragment.isAdded()) {
                                    menuFragment.refreshList();
                                }
                            }
                        });
                        break;
                    default:
                        break;
                }
                return;
            // Result events are dispatched on the request code given to ApiCallback, not on the
            // event code.
            case 769: {
                final ResultEvent resultEvent = (ResultEvent) event;
                switch (resultEvent.requestCode) {
                    case 1585:
                        if (resultEvent.success) {
                            if (menuFragment != null && menuFragment.isAdded()) {
                                if (menuFragment.deviceList != null) {
                                    menuFragment.deviceList.loadDeviceIds();
                                }
                            }

                            final Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
                            if (fragment instanceof LockCtrlFragment || fragment instanceof DeviceInfoFragment) {
                                if (SesameManager.instance == null) {
                                    SesameManager.instance = new SesameManager();
                                }
                                // If the device currently shown has lost its permission (-1),
                                // selectDevice(null) falls back to the last used device or the add
                                // screen.
                                if (SesameData.getSesameData(SesameManager.instance.sesame.deviceId).getPermission() == -1) {
                                    selectDevice(null);
                                }
                            }
                        }
                        return;
                    case 1622:
                        if (resultEvent.success) {
                            final ZMarketingInV1Response zMarketingInV1Response = (ZMarketingInV1Response) resultEvent.result;
                            // A response without a URL hides the promo. A URL without an icon
                            // shows the bundled default image, and a URL with an icon loads it
                            // from the network.
                            if (zMarketingInV1Response != null && zMarketingInV1Response.url != null) {
                                if (zMarketingInV1Response.icon != null && !zMarketingInV1Response.icon.isEmpty()) {
                                    final ImageRequest request = ImageLoader.with(this).load(zMarketingInV1Response.icon);
                                    // The activity is set as the request tag so onDestroy can
                                    // cancel it; a request that already has a tag is refused.
                                    if (request.tag != null) {
                                        throw new IllegalStateException("Tag already set.");
                                    }
                                    request.tag = this;
                                    request.into(promoView);
                                } else {
                                    promoView.setImageResource(R.drawable.default_promo);
                                }

                                promoView.setTag(zMarketingInV1Response.url);
                                promoView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public final void onClick(View v) {
                                        // Stores seconds since the epoch; the 700 branch of
                                        // onActivityResult subtracts this to report how long the
                                        // page was open.
                                        v.setTag(R.id.promo_tag_key, Long.valueOf(System.currentTimeMillis() / 1000));
                                        final TabIntent.Builder builder = new TabIntent.Builder();
                                        final int color = ColorUtil.getColor(LandingActivity.this, R.color.colorPrimary);
                                        builder.setToolbarColor(color);
                                        final TabIntent tabIntent = builder.build();
                                        // The URL is read from the default tag slot at click time,
                                        // so a later promotion response changes where the same
                                        // listener leads.
                                        tabIntent.intent.setData(Uri.parse((String) promoView.getTag()));
                                        startActivityForResult(tabIntent.intent, 700);
                                    }
                                });
                                return;
                            }
                            promoView.setImageDrawable(null);
                            promoView.setOnClickListener(null);
                        }
                        return;
                    default:
                        return;
                }
            }
            case 1281: {
                final String deviceId = ((ConnectResultEvent) event).deviceId;
                refreshDeviceView(deviceId);
                if (SesameManager.instance == null) {
                    SesameManager.instance = new SesameManager();
                }
                final SesameDevice2 control = SesameManager.instance.sesame;
                // Only the current device, once some connection is ready, can switch screens. An
                // owned device whose lock is not set moves from the lock screen to the info
                // screen, and any other moves from the info screen to the lock screen.
                if (control != null && deviceId.equals(control.deviceId) && control.isAnyReady()) {
                    Fragment nextFragment = null;
                    final Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
                    if (control.isOwned() && !control.isLockSet()) {
                        if (fragment instanceof LockCtrlFragment) {
                            nextFragment = new DeviceInfoFragment();
                            Bundle arg = new Bundle();
                            arg.putString("deviceId", control.deviceId);
                            nextFragment.setArguments(arg);
                        }
                    } else if (fragment instanceof DeviceInfoFragment) {
                        nextFragment = new LockCtrlFragment();
                        Bundle arg = new Bundle();
                        arg.putString("deviceId", control.deviceId);
                        nextFragment.setArguments(arg);
                    }
                    if (nextFragment != null) {
                        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, nextFragment).commit();
                    }
                    return;
                }
                break;
            }
            case 1283:
                if (menuFragment != null && menuFragment.isAdded()) {
                    if (menuFragment.deviceList != null) {
                        menuFragment.deviceList.loadDeviceIds();
                    }
                    return;
                }
                break;
            case 1285:
                if (menuFragment != null && menuFragment.isAdded()) {
                    final String deviceId = ((ConnectResultEvent) event).deviceId;
                    if (deviceId != null) {
                        if (SesameManager.instance == null) {
                            SesameManager.instance = new SesameManager();
                        }
                        final DeviceState control = SesameManager.instance.sesame;
                        if (control != null && control.deviceId.equals(deviceId)) {
                            // If the removed device is the one shown, routing falls back before
                            // the row is taken out of the menu list.
                            selectDevice(null);
                        }
                        if (menuFragment != null && menuFragment.isAdded()) {
                            if (menuFragment.deviceList != null) {
                                final DeviceListFragment deviceList = menuFragment.deviceList;
                                int index;
                                // The index is read inside the lock on the shared id list; the
                                // adapter is notified outside it, and only if the index is still
                                // within the adapter's item count.
                                synchronized (deviceList.deviceIds) {
                                    if ((index = deviceList.deviceIds.indexOf(deviceId)) != -1) {
                                        deviceList.deviceIds.remove(deviceId);
                                    }
                                }
                                if (deviceList.adapter != null) {
                                    final RecyclerView.Adapter adapter = deviceList.adapter;
                                    if (index >= 0 && index < adapter.getItemCount()) {
                                        adapter.notifyItemRemoved(index);
                                    }
                                }
                            }
                        }
                    }
                    return;
                }
                break;
            case 1288:
                if (menuFragment != null && menuFragment.isAdded()) {
                    if (menuFragment.deviceList != null) {
                        menuFragment.deviceList.loadDeviceIds();
                    }
                    return;
                }
                break;
            case 1292:
                if (menuFragment != null && menuFragment.isAdded()) {
                    menuFragment.refreshGateways();
                    return;
                }
                break;
            case 1297:
                if (menuFragment != null && menuFragment.isAdded()) {
                    final String gatewayId = ((ConnectResultEvent) event).gatewayId;
                    if (gatewayId != null) {
                        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
                        if (fragment instanceof GatewayFragment) {
                            final GatewayFragment gatewayFragment = (GatewayFragment) fragment;
                            // A null gatewayId on the fragment compares as "", so a fragment
                            // without an id is never matched and kept.
                            if ((gatewayFragment.gatewayId == null ? "" : gatewayFragment.gatewayId).equals(gatewayId)) {
                                onAddGatewayRequested();
                            }
                        }
                        if (menuFragment != null && menuFragment.isAdded()) {
                            if (menuFragment.gatewayList != null) {
                                final GatewayListFragment gatewayList = menuFragment.gatewayList;
                                int index;
                                synchronized (gatewayList.gatewayIds) {
                                    if ((index = gatewayList.gatewayIds.indexOf(gatewayId)) != -1) {
                                        gatewayList.gatewayIds.remove(gatewayId);
                                    }
                                }
                                if (gatewayList.adapter != null) {
                                    final RecyclerView.Adapter adapter = gatewayList.adapter;
                                    if (index >= 0 && index < adapter.getItemCount()) {
                                        adapter.notifyItemRemoved(index);
                                    }
                                }
                            }
                        }
                    }
                    return;
                }
                break;
            case 1305:
                if (menuFragment != null && menuFragment.isAdded()) {
                    if (menuFragment.deviceList != null) {
                        menuFragment.deviceList.loadDeviceIds();
                    }
                    return;
                }
                break;
            case 1310:
            case 1311: {
                ConnectResultEvent connectResultEvent = (ConnectResultEvent) event;
                if (connectResultEvent.success) {
                    final String deviceId = connectResultEvent.deviceId;
                    if (menuFragment != null && menuFragment.isAdded()) {
                        if (menuFragment.deviceList != null) {
                            menuFragment.deviceList.loadDeviceIds();
                        }
                    }
                    // When the list holds exactly one device after the change, that device is
                    // opened at once, so a lone device is shown without a tap.
                    if (SesameData.getSesameDataList().size() == 1) {
                        onDeviceSelected(deviceId);
                    }
                    return;
                }
                break;
            }
            case 1312:
            case 1313: {
                ConnectResultEvent connectResultEvent = (ConnectResultEvent) event;
                if (connectResultEvent.success) {
                    if (connectResultEvent.deviceId != null) {
                        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
                        if (fragment instanceof LockCtrlFragment || fragment instanceof DeviceInfoFragment) {
                            if (SesameManager.instance == null) {
                                SesameManager.instance = new SesameManager();
                            }
                            // Same permission fallback as the 1585 branch, applied after the
                            // device list changes.
                            if (SesameData.getSesameData(SesameManager.instance.sesame.deviceId).getPermission() == -1) {
                                selectDevice(null);
                            }
                        }
                        if (menuFragment != null && menuFragment.isAdded()) {
                            if (menuFragment.deviceList != null) {
                                menuFragment.deviceList.loadDeviceIds();
                            }
                        }
                    }
                    return;
                }
                break;
            }
            case 1320:
            case 1321: {
                ConnectResultEvent connectResultEvent = (ConnectResultEvent) event;
                if (connectResultEvent.success) {
                    final String deviceId = connectResultEvent.deviceId;
                    if (deviceId != null) {
                        if (menuFragment != null && menuFragment.isAdded()) {
                            if (menuFragment.deviceList != null) {
                                menuFragment.deviceList.loadDeviceIds();
                            }
                        }
                        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
                        if (fragment instanceof LockCtrlFragment || fragment instanceof DeviceInfoFragment) {
                            if (SesameManager.instance == null) {
                                SesameManager.instance = new SesameManager();
                            }
                            final DeviceState control = SesameManager.instance.sesame;
                            // Reselecting the current device rebuilds its fragment choice, for
                            // example from the info screen to the lock screen after its settings
                            // changed.
                            if (control != null && control.deviceId.equals(deviceId)) {
                                onDeviceSelected(deviceId);
                            }
                        }
                    }
                    return;
                }
                break;
            }
            case 1322:
                if (menuFragment != null && menuFragment.isAdded()) {
                    menuFragment.refreshGateways();
                    return;
                }
                break;
            case 1323:
            case 1324:
                if (((ConnectResultEvent) event).success) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public final void run() {
                            if (menuFragment != null && menuFragment.isAdded()) {
                                menuFragment.refreshList();
                            }
                        }
                    });
                    return;
                }
                break;
            // Both disconnect codes refresh the menu row and the title icon for the device that
            // dropped.
            case 1537:
                refreshDeviceView(((DisconnectEvent) event).deviceId);
                return;
            case 1542:
                refreshDeviceView(((DisconnectEvent) event).deviceId);
                return;
            default:
                break;
        }
    }

    @Override
    public final void onDeviceSelected(String selectedDeviceId) {
        // Selecting a device clears the gateway selection with an empty id, so only one menu row
        // stays highlighted.
        if (menuFragment.deviceList != null) {
            menuFragment.deviceList.selectDevice(selectedDeviceId);
        }
        if (menuFragment.gatewayList != null) {
            menuFragment.gatewayList.setSelectedDeviceId("");
        }
        deviceType = 0;
        deviceId = selectedDeviceId;
        // Closing the drawer here (true if it was open) makes the fragment swap below wait in
        // pendingFragment until onDrawerClosed.
        boolean needCheckSwipe = canAddDevice();
        updateBadgeCount(selectedDeviceId);
        SesameData sesameData = SesameData.getSesameData(selectedDeviceId);
        setTitle("");
        titleView.setText(sesameData.getDeviceName());
        // The click acts only while the activity title is empty, as set just above; it opens the
        // last used device through DeviceNavigator, not necessarily the one shown.
        titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                if (!getTitle().toString().isEmpty()) {
                    return;
                }
                SesameData sesameData = SesameData.getLastUsedSesameData();
                if (sesameData != null) {
                    DeviceNavigator.open(LandingActivity.this, sesameData.getDeviceId());
                }
            }
        });
        promoView.setVisibility(View.VISIBLE);
        if (SesameManager.instance == null) {
            SesameManager.instance = new SesameManager();
        }
        SesameDevice2 lastDevice = SesameManager.instance.sesame;
        SesameDevice2 device;
        // Reselecting the current device keeps its state and turns off the battery check; any
        // other device becomes current in SesameManager.
        if (lastDevice != null && lastDevice.deviceId.equals(selectedDeviceId)) {
            needCheckBattery = false;
            device = lastDevice;
        } else {
            if (SesameManager.instance == null) {
                SesameManager.instance = new SesameManager();
            }
            if (DeviceRegistry.instance == null) {
                DeviceRegistry.instance = new DeviceRegistry();
            }
            device = (SesameDevice2) DeviceRegistry.instance.getDevice(selectedDeviceId);
            if (SesameManager.instance == null) {
                SesameManager.instance = new SesameManager();
            }
            SesameManager.instance.setSesame(device);
            if (device != null && device.isTimeToRefresh()) {
                if (AppState.Holder.instance == null) {
                    AppState.Holder.instance = new AppState.Holder();
                }
                AppState.Holder.instance.fetchDevice(sesameData.getUUID());
            }

            // The previously current device is passed to connect and the command queue is trimmed
            // before the new device is passed to lock, so pending commands from the old selection
            // do not carry over.
            if (lastDevice != null) {
                if (DeviceStateMachineManager.instance == null) {
                    DeviceStateMachineManager.instance = new DeviceStateMachineManager();
                }
                DeviceStateMachineManager.instance.connect(lastDevice.deviceId);
                if (CommandDispatcher.instance == null) {
                    CommandDispatcher.instance = new CommandDispatcher();
                }
                CommandDispatcher.instance.trimQueue();
            }
            if (DeviceStateMachineManager.instance == null) {
                DeviceStateMachineManager.instance = new DeviceStateMachineManager();
            }
            DeviceStateMachineManager.instance.lock(selectedDeviceId);
        }
        updateTitleDrawable(device);
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        Fragment nextFragment = null;
        // Screen choice: unsupported hardware gets UnsupportedDeviceFragment, an owned device
        // without a set lock gets DeviceInfoFragment, and everything else gets LockCtrlFragment. A
        // null device goes to LockCtrlFragment.
        if (device != null && !device.getSesameData().isDeviceSupport()) {
            if (!(fragment instanceof UnsupportedDeviceFragment)) {
                nextFragment = new UnsupportedDeviceFragment();
            }
        } else if (device != null && device.isOwned() && !device.isLockSet()) {
            if (!(fragment instanceof DeviceInfoFragment)
                    || !selectedDeviceId.equals(((DeviceInfoFragment) fragment).deviceId == null ? "" : ((DeviceInfoFragment) fragment).deviceId)) {
                nextFragment = new DeviceInfoFragment();
                Bundle arg = new Bundle();
                arg.putString("deviceId", selectedDeviceId);
                nextFragment.setArguments(arg);
            }
        } else {
            if (!(fragment instanceof LockCtrlFragment)
                    || !selectedDeviceId.equals(((LockCtrlFragment) fragment).deviceId == null ? "" : ((LockCtrlFragment) fragment).deviceId)) {
                nextFragment = new LockCtrlFragment();
                Bundle arg = new Bundle();
                arg.putString("deviceId", selectedDeviceId);
                nextFragment.setArguments(arg);
            }
        }
        if (needCheckSwipe) {
            pendingFragment = nextFragment;
        } else if (nextFragment != null) {
            super.setNavigationIcon(R.drawable.baseline_menu_black_24);
            if (drawerLayout != null) {
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            }
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, nextFragment).commit();
        }

        // With the check on, the tutorial opens when the device reports a low battery. Otherwise
        // it opens only when the stored battery badge count is above 0; for example, a count of 0
        // and no low flag returns without opening it.
        if (needCheckBattery) {
            if (device == null || !device.batteryLow) {
                if (AppState.Holder.instance == null) {
                    AppState.Holder.instance = new AppState.Holder();
                }
                if (MemberPreference.preferences == null) {
                    throw new RuntimeException("MemberPreference not instantiated: Please call init() in the Application class onCreate, or set ApplicationContext");
                }
                if (SesameNotification.getBatteryBadgeCount(MemberPreference.preferences.getString("user_id", ""), selectedDeviceId) <= 0) {
                    return;
                }
            }
            BatteryReplacementTutorialActivity.start(this, selectedDeviceId);
        }
    }

    /**
     * Only device type 5 gets an icon, one style for owners and one for guests. Any other device,
     * or null, passes a null drawable, which removes the icon.
     */
    private void updateTitleDrawable(SesameDevice2 sesameDevice) {
        final Resources resources = getResources();
        Drawable drawable = null;
        final int size = resources.getDimensionPixelSize(R.dimen.title_drawable_size);
        if (sesameDevice != null && sesameDevice.isOwned() && sesameDevice.getDeviceType() == 5) {
            drawable = resources.getDrawable(R.drawable.baseline_voice_color_24);
            // setCompoundDrawables uses the drawable's own bounds, so without setBounds the icon
            // would not have a size.
            drawable.setBounds(0, 0, size, size);
            drawable.setColorFilter(ColorUtil.getColor(this, R.color.colorPrimary), PorterDuff.Mode.SRC_ATOP);
        } else if (sesameDevice != null && sesameDevice.isGuest() && sesameDevice.getDeviceType() == 5) {
            drawable = resources.getDrawable(R.drawable.baseline_voice_guest_color_24);
            drawable.setBounds(0, 0, size, size);
            drawable.setColorFilter(ColorUtil.getColor(this, R.color.colorPrimary), PorterDuff.Mode.SRC_ATOP);
        }
        titleView.setCompoundDrawables(null, null, drawable, null);
    }

    @Override
    public final void onAddDevice() {
        if (menuFragment.deviceList != null) {
            menuFragment.deviceList.selectDevice("");
        }
        if (menuFragment.gatewayList != null) {
            menuFragment.gatewayList.setSelectedDeviceId("");
        }
        deviceType = 0;
        deviceId = "";
        boolean needCheckSwipe = canAddDevice();
        setTitle(R.string.add_device);
        titleView.setText("");
        updateTitleDrawable(null);
        titleView.setOnClickListener(null);
        promoView.setVisibility(View.VISIBLE);
        if (SesameManager.instance == null) {
            SesameManager.instance = new SesameManager();
        }
        final DeviceState lastDevice = SesameManager.instance.sesame;
        if (SesameManager.instance == null) {
            SesameManager.instance = new SesameManager();
        }
        // The current device is cleared before the old one is passed to connect, so no screen
        // keeps driving it.
        SesameManager.instance.setSesame(null);
        if (lastDevice != null) {
            if (DeviceStateMachineManager.instance == null) {
                DeviceStateMachineManager.instance = new DeviceStateMachineManager();
            }
            DeviceStateMachineManager.instance.connect(lastDevice.deviceId);
            if (CommandDispatcher.instance == null) {
                CommandDispatcher.instance = new CommandDispatcher();
            }
            CommandDispatcher.instance.trimQueue();
        }
        AddDeviceFragment nextFragment = new AddDeviceFragment();
        if (needCheckSwipe) {
            pendingFragment = nextFragment;
        } else {
            // This sets the icon on the toolbar directly, so the overriding setNavigationIcon
            // below is bypassed and the drawer lock mode is left unchanged.
            toolbar.setNavigationIcon(R.drawable.baseline_menu_black_24);
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, nextFragment).commit();
        }
    }

    @Override
    public final void onGatewaySelected(final String gatewayId) {
        if (menuFragment.deviceList != null) {
            menuFragment.deviceList.selectDevice("");
        }
        if (menuFragment.gatewayList != null) {
            menuFragment.gatewayList.setSelectedDeviceId(gatewayId);
        }
        deviceType = 1;
        deviceId = gatewayId;
        boolean needCheckSwipe = canAddDevice();
        setTitle(R.string.gateway);
        titleView.setText("");
        updateTitleDrawable(null);
        titleView.setOnClickListener(null);
        GatewayData gatewayData = GatewayData.getGatewayData(gatewayId);
        if (GatewayManager.instance == null) {
            GatewayManager.instance = new GatewayManager();
        }
        // The gateway manager is told about the selection before the fragment for it is created.
        GatewayManager.instance.updateGateway(gatewayId);
        // The promotion image is hidden on both gateway screens and shown again on device screens.
        promoView.setVisibility(View.GONE);
        if (SesameManager.instance == null) {
            SesameManager.instance = new SesameManager();
        }
        final SesameDevice2 lastDevice = SesameManager.instance.sesame;
        if (SesameManager.instance == null) {
            SesameManager.instance = new SesameManager();
        }
        SesameManager.instance.setSesame(null);
        // The previous device's state machine is reset only when its gateway is enabled and its
        // gateway common name differs from the selected gateway's. This comparison reads
        // gatewayData, so the gateway must exist in local data.
        if (lastDevice != null && lastDevice.isGatewayEnabled() && !lastDevice.getSesameData().getGatewayCommonName().equals(gatewayData.getCommonName())) {
            if (DeviceStateMachineManager.instance == null) {
                DeviceStateMachineManager.instance = new DeviceStateMachineManager();
            }
            final DeviceStateMachineManager stateMachineManager = DeviceStateMachineManager.instance;
            final String lastDeviceId = lastDevice.deviceId;
            if (SesameManager.instance == null) {
                SesameManager.instance = new SesameManager();
            }
            if (DeviceRegistry.instance == null) {
                DeviceRegistry.instance = new DeviceRegistry();
            }
            final DeviceState device = (SesameDevice2) DeviceRegistry.instance.getDevice(lastDeviceId);
            if (device != null) {
                // The state machine is looked up and reset while holding the manager's
                // stateMachines lock, the same list the manager itself keeps.
                synchronized (stateMachineManager.stateMachines) {
                    final DeviceStateMachine stateMachine = stateMachineManager.getStateMachine(device.deviceId);
                    if (stateMachine != null) {
                        stateMachine.reset();
                    }
                }
            }
            if (CommandDispatcher.instance == null) {
                CommandDispatcher.instance = new CommandDispatcher();
            }
            CommandDispatcher.instance.trimQueue();
        }
        GatewayFragment nextFragment = new GatewayFragment();
        Bundle arg = new Bundle();
        arg.putString("deviceId", gatewayId);
        nextFragment.setArguments(arg);
        if (needCheckSwipe) {
            pendingFragment = nextFragment;
        } else {
            toolbar.setNavigationIcon(R.drawable.baseline_menu_black_24);
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, nextFragment).commit();
        }
    }

    @Override
    public final void onAddGatewayRequested() {
        if (menuFragment.deviceList != null) {
            menuFragment.deviceList.selectDevice("");
        }
        if (menuFragment.gatewayList != null) {
            menuFragment.gatewayList.setSelectedDeviceId("");
        }
        deviceType = 1;
        deviceId = "";
        boolean needCheckSwipe = canAddDevice();
        setTitle(R.string.add_gateway);
        titleView.setText("");
        updateTitleDrawable(null);
        titleView.setOnClickListener(null);
        promoView.setVisibility(View.GONE);
        if (SesameManager.instance == null) {
            SesameManager.instance = new SesameManager();
        }
        final DeviceState lastDevice = SesameManager.instance.sesame;
        if (SesameManager.instance == null) {
            SesameManager.instance = new SesameManager();
        }
        SesameManager.instance.setSesame(null);
        // Here the reset depends only on the previous device being Wi-Fi ready, with no gateway
        // name comparison.
        if (lastDevice != null && lastDevice.isWifiReady()) {
            if (DeviceStateMachineManager.instance == null) {
                DeviceStateMachineManager.instance = new DeviceStateMachineManager();
            }
            final DeviceStateMachineManager stateMachineManager = DeviceStateMachineManager.instance;
            final String lastDeviceId = lastDevice.deviceId;
            if (SesameManager.instance == null) {
                SesameManager.instance = new SesameManager();
            }
            if (DeviceRegistry.instance == null) {
                DeviceRegistry.instance = new DeviceRegistry();
            }
            final DeviceState device = (SesameDevice2) DeviceRegistry.instance.getDevice(lastDeviceId);
            if (device != null) {
                synchronized (stateMachineManager.stateMachines) {
                    final DeviceStateMachine stateMachine = stateMachineManager.getStateMachine(device.deviceId);
                    if (stateMachine != null) {
                        stateMachine.reset();
                    }
                }
            }
            if (CommandDispatcher.instance == null) {
                CommandDispatcher.instance = new CommandDispatcher();
            }
            CommandDispatcher.instance.trimQueue();
        }
        // The add-gateway route shows an empty content fragment; the add controls live in the
        // drawer menu.
        EmptyFragment emptyFragment = new EmptyFragment();
        if (needCheckSwipe) {
            pendingFragment = emptyFragment;
        } else {
            super.setNavigationIcon(R.drawable.baseline_menu_black_24);
            if (drawerLayout != null) {
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            }
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, emptyFragment).commit();
        }
    }

    @Override
    public final void setMenuLocked(boolean locked) {
        // Locking while open uses LOCK_MODE_LOCKED_OPEN plus a touch listener that closes the
        // drawer on any touch. It returns false so the touch is not consumed. Locking while closed
        // keeps the drawer shut, and unlocking removes the listener.
        if (locked) {
            if (drawerLayout.isDrawerOpen(Gravity.START)) {
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_OPEN);
                drawerLayout.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public final boolean onTouch(View view, MotionEvent ev) {
                        canAddDevice();
                        return false;
                    }
                });
            } else {
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            }
        } else {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            drawerLayout.setOnTouchListener(null);
        }
    }

    @Override
    public final boolean canAddDevice() {
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            // The touch listener is removed and the drawer unlocked first, so after it closes the
            // user can swipe it open again and the listener from setMenuLocked no longer fires.
            drawerLayout.setOnTouchListener(null);
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            drawerLayout.closeDrawer(Gravity.START);
            return true;
        }
        return false;
    }

    // Checks again shortly after the location dialog of this activity was dismissed
    private static final class DialogDismissListener implements DialogInterface.OnDismissListener, Runnable {
        private LandingActivity activity;

        DialogDismissListener(LandingActivity activity) {
            this.activity = activity;
        }

        @Override
        public final void onDismiss(DialogInterface dialog) {
            // A recheck is scheduled only when the dismissed dialog is still the current one,
            // which happens when the user dismissed it. Dismissals made by the code clear the
            // field first and schedule nothing.
            if (activity.dialog == dialog) {
                final View view = activity.findViewById(android.R.id.content);
                if (view != null) {
                    // The 500 ms delay is posted on the content view; if the view is gone, no
                    // recheck happens.
                    view.postDelayed(this, 500L);
                }
            }
        }

        @Override
        public final void run() {
            activity.checkBluetoothAndLocation();
        }
    }

    /**
     * Runs only while the app is in the foreground. A missing adapter counts as Bluetooth off.
     * With Bluetooth on, Android M and later need location services enabled, and a prompt is shown
     * when they are off. In every other on-case any prompt is closed.
     */
    private void checkBluetoothAndLocation() {
        if (SesameApplication.isAppInForeground()) {
            if (BleManager.instance == null) {
                BleManager.instance = new BleManager();
            }
            final BleManager bleManager = BleManager.instance;
            final int state;
            if (bleManager.bluetoothAdapter == null) {
                state = BluetoothAdapter.STATE_OFF;
            } else {
                state = bleManager.bluetoothAdapter.getState();
            }
            if (state == BluetoothAdapter.STATE_ON) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !LocationUtils.isLocationEnabled(this)) {
                    // Any earlier prompt is closed before building a new one, so at most one
                    // prompt is tracked in the field.
                    if (dialog != null) {
                        final Dialog shownDialog = dialog;
                        dialog = null;
                        shownDialog.dismiss();
                    }
                    Logger.log("LandingActivity", "showTurnLocationOnForAndroidMAlert ");
                    final DialogInterface.OnClickListener positiveBtnClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            // The button acts only for the current dialog. Clearing the field
                            // sends the following dismissal down the no-recheck path, and onStart
                            // rechecks after returning from settings.
                            if (LandingActivity.this.dialog == dialog) {
                                LandingActivity.this.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                                LandingActivity.this.dialog = null;
                            }
                        }
                    };
                    final DialogDismissListener dismissListener = new DialogDismissListener(this);
                    dialog = DialogFactory.createDialog(this, getString(R.string.location_services), getString(R.string.to_use_ble_location_duscription), getString(R.string.go_to_settings), positiveBtnClickListener, dismissListener);
                    return;
                }
                if (dialog != null) {
                    final Dialog shownDialog = dialog;
                    dialog = null;
                    shownDialog.dismiss();
                }
                return;
            }
            // Need to turn on Bluetooth
            if (state != BluetoothAdapter.STATE_TURNING_ON) {
                if (dialog != null) {
                    final Dialog shownDialog = dialog;
                    dialog = null;
                    shownDialog.dismiss();
                }
                Logger.log("LandingActivity", "showTurnBTOnAlert ");
            }
        }
    }

    /**
     * With no extras and no data, onCreate routes to the last used device, or to the add-device
     * screen when none exists.
     */
    public static void startLanding(Activity context) {
        final Intent intent = new Intent(context, LandingActivity.class);
        context.startActivity(intent);
    }

    public static void startWithoutBatteryCheck(Activity context) {
        final Intent intent = new Intent(context, LandingActivity.class);
        // The only launcher that turns the battery tutorial check off.
        intent.putExtra("needCheckBattery", false);
        context.startActivity(intent);
    }

    public static void startForDevice(final Activity context, final String deviceId) {
        Intent intent = new Intent(context, LandingActivity.class);
        // The deviceType extra is left out, so it defaults to 0 and the id is treated as a device.
        intent.putExtra("deviceId", deviceId);
        context.startActivity(intent);
    }

    public static void startForDeviceType(final Activity context, final String deviceId) {
        Intent intent = new Intent(context, LandingActivity.class);
        // Type 1 routes to the gateway with this id, or to the add-gateway screen if no gateway
        // data is found.
        intent.putExtra("deviceType", 1);
        intent.putExtra("deviceId", deviceId);
        context.startActivity(intent);
    }

    /**
     * A null id clears the menu selection instead of selecting a row. Either way the title icon is
     * recomputed, and it is shown only when a lock control fragment is attached.
     */
    private void refreshDeviceView(final String deviceId) {
        if (deviceId == null) {
            refreshSelectedDevice();
            return;
        }
        if (menuFragment != null && menuFragment.isAdded()) {
            menuFragment.selectDevice(deviceId);
        }
        runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                final Fragment fragmentContainer = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
                SesameDevice2 sesameDevice = null;
                if (fragmentContainer instanceof LockCtrlFragment && fragmentContainer.isAdded()) {
                    if (SesameManager.instance == null) {
                        SesameManager.instance = new SesameManager();
                    }
                    // The current device from SesameManager decides the icon, whichever id this
                    // refresh was called with.
                    sesameDevice = SesameManager.instance.sesame;
                }
                updateTitleDrawable(sesameDevice);
            }
        });
    }

    private void refreshSelectedDevice() {
        if (menuFragment != null && menuFragment.isAdded()) {
            // Clears the menu's highlighted row, then updates only the title icon; the content
            // fragment is not replaced.
            menuFragment.clearSelection();
        }
        runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                final Fragment fragmentContainer = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
                SesameDevice2 sesameDevice = null;
                if (fragmentContainer instanceof LockCtrlFragment && fragmentContainer.isAdded()) {
                    if (SesameManager.instance == null) {
                        SesameManager.instance = new SesameManager();
                    }
                    sesameDevice = SesameManager.instance.sesame;
                }
                updateTitleDrawable(sesameDevice);
            }
        });
    }

    @Override
    public final void setNavigationIcon(int resId) {
        super.setNavigationIcon(resId);
        if (drawerLayout != null) {
            // Keeps the drawer in step with the toolbar: the menu icon allows swiping, and any
            // other icon keeps the drawer locked shut.
            drawerLayout.setDrawerLockMode(resId == R.drawable.baseline_menu_black_24 ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
    }

    private void updateBadgeCount(String deviceId) {
        if (AppState.Holder.instance == null) {
            AppState.Holder.instance = new AppState.Holder();
        }
        if (MemberPreference.preferences == null) {
            throw new RuntimeException("MemberPreference not instantiated: Please call init() in the Application class onCreate, or set ApplicationContext");
        }
        // The count is read for the signed-in user id and this device, with 99 passed as the third
        // argument.
        int count = SesameNotification.getNavigationBadgeCount(MemberPreference.preferences.getString("user_id", ""), deviceId, 99);
        badgeView.setText(String.valueOf(count));
        // INVISIBLE rather than GONE keeps the badge's space in the toolbar layout when the count
        // is 0.
        badgeView.setVisibility(count > 0 ? View.VISIBLE : View.INVISIBLE);
    }
}
