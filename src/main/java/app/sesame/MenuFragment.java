/*
 * Builds the drawer view: an account line, a settings button that opens AutoUnlockActivity, and a
 * two-page ViewPager with devices first and gateways second. The adapter records each page
 * fragment as the pager instantiates it. The refresh and selection methods act on those recorded
 * fragments and skip any page not yet created. Selecting a page before the last asks a hosting
 * Listener activity to lock the drawer.
 */
package app.sesame;

import co.elvotor.sesame.R;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The drawer: a header with the signed-in account and its settings, over two pages, the locks and
 * the gateways.
 */
public class MenuFragment extends Fragment {

    /** The activity holding the drawer. */
    public interface Listener {
        /** Keeps the drawer from closing by a swipe while the pages still need the swipe. */
        void setMenuLocked(boolean locked);
    }

    public ViewPager pager;
    public PagerAdapter pagerAdapter;
    /**
     * Set by the adapter's instantiateItem rather than by getItem, so it also picks up a fragment
     * that the FragmentManager restored. It stays null until page 0 is instantiated.
     */
    public DeviceListFragment deviceList;
    public GatewayListFragment gatewayList;
    private TextView accountView;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_menu, container, false);
        accountView = view.findViewById(R.id.menu_account);
        view.findViewById(R.id.menu_settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), AutoUnlockActivity.class));
            }
        });
        pager = view.findViewById(R.id.menu_pager);
        pagerAdapter = new FragmentPagerAdapter(getChildFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // Called only when the child FragmentManager has no fragment for the position yet.
                // Position 0 gives the device list, and any other position gives the gateway list.
                return position == 0 ? new DeviceListFragment() : new GatewayListFragment();
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // Checking the type instead of the position ties each field to its own page kind.
                Object page = super.instantiateItem(container, position);
                if (page instanceof DeviceListFragment) {
                    deviceList = (DeviceListFragment) page;
                } else if (page instanceof GatewayListFragment) {
                    gatewayList = (GatewayListFragment) page;
                }
                return page;
            }

            @Override
            public int getCount() {
                return 2;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(position == 0 ? R.string.menu_page_devices : R.string.menu_page_gateways);
            }
        };
        pager.setAdapter(pagerAdapter);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // With two pages, position 0 gives 0 < 1, which locks the drawer; position 1 gives
                // 1 < 1, which unlocks it.
                if (getActivity() instanceof Listener) {
                    ((Listener) getActivity()).setMenuLocked(position < pagerAdapter.getCount() - 1);
                }
            }
        });
        refreshHeader();
        return view;
    }

    /** Reloads both pages from the stored locks and gateways. */
    public void refreshList() {
        // Each page is reloaded only if it exists; refreshGateways applies the same guard to the
        // gateway page.
        if (deviceList != null) {
            deviceList.loadDeviceIds();
        }
        refreshGateways();
    }

    public void refreshGateways() {
        if (gatewayList != null) {
            gatewayList.reloadGateways();
        }
    }

    /** Shows the signed-in account. */
    public void refreshHeader() {
        // Guards against a call made before onCreateView has found the view.
        if (accountView != null) {
            accountView.setText(AppState.Holder.getCurrentUserId());
        }
    }

    /** Redraws the lock's card, whose state changed; the selection stays. */
    public void selectDevice(String deviceId) {
        // Reloads the whole device list rather than a single card.
        if (deviceList != null) {
            deviceList.loadDeviceIds();
        }
    }

    public void clearSelection() {
        if (deviceList != null) {
            // An empty id clears the selection in both lists; each list is skipped while its page
            // has not been created.
            deviceList.selectDevice("");
        }
        if (gatewayList != null) {
            gatewayList.setSelectedDeviceId("");
        }
    }
}
