/*
 * Screen that lists nearby 2.4 GHz Wi-Fi networks for the gateway named by the "gatewayId" extra
 * and lets the user pick one for it. onResume registers a scan-results receiver and starts a scan.
 * The receiver merges each scan into the adapter's list, sorted by SSID, with the gateway's
 * current SSID kept at the head. Tapping a secured network opens the password screen, and an open
 * network asks for confirmation before connecting. The trailing footer row opens device setup, and
 * swipe-to-refresh starts another scan.
 */
package app.sesame;

import co.elvotor.sesame.R;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import co.elvotor.sesame.model.GatewayData;

import java.util.ArrayList;
import java.util.List;

public class GatewayUnlockDialog extends BaseActivity implements LayoutProvider, SwipeRefreshLayout.OnRefreshListener
{
	/**
	 * Read from the "fromSetting" extra, which only launchFromSettings sets, and passed on to
	 * every screen this one opens.
	 */
	private boolean fromSettings;
	private String gatewayId;
	/**
	 * The gateway's current network name: its row is drawn selected and is kept first in the list.
	 */
	private String connectedSsid;
	private ScanResultReceiver scanReceiver;
	private SwipeRefreshLayout refreshLayout;
	private ScanResultAdapter scanAdapter;
	private WifiManager wifiManager;
	private ListView listView;

	@Override
	public void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);
		setTitle(R.string.bt_select_wifi);

		final Bundle extras = getIntent().getExtras();
		// Without extras or a non-empty gateway id there is nothing to configure, so the screen
		// closes and the return skips the view setup.
		if (extras == null) {
			finish();
			return;
		}

		gatewayId = extras.getString("gatewayId");
		if (gatewayId == null || gatewayId.isEmpty()) {
			finish();
			return;
		}
		fromSettings = extras.getBoolean("fromSetting", false);

		// Creates the shared manager on first use so the lookup below has an instance.
		if (GatewayManager.instance == null) {
			GatewayManager.instance = new GatewayManager();
		}

		final GatewayDevice getGateway = GatewayManager.instance.getGateway(gatewayId);
		// Null when the gateway is unknown, in which case no row is pinned or selected.
		connectedSsid = ((getGateway != null) ? getGateway.getAsciiName() : null);

		((TextView) findViewById(R.id.title)).setText(GatewayData.getGatewayData(gatewayId).getGatewayName());
		refreshLayout = (SwipeRefreshLayout)findViewById(R.id.swipe_container);
		listView = (ListView)findViewById(R.id.v_result);

		wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
		scanReceiver = new ScanResultReceiver();
		scanAdapter = new ScanResultAdapter();

		listView.setAdapter(scanAdapter);
		listView.setOnItemClickListener(scanAdapter);

		refreshLayout.setOnRefreshListener(this);

		{
			// Show an error dialog if Wi-Fi is not enabled
			WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
			// A missing WifiManager counts as Wi-Fi being off.
			boolean isWifiEnabled = wifiManager != null && wifiManager.isWifiEnabled();
			if (!isWifiEnabled)
			{
				// The list is still set up behind this dialog, so results can appear once Wi-Fi is
				// turned on.
				DialogFactory.showDialog(this, getString(R.string.wifi_not_available), getString(R.string.enable_wifi), getString(R.string.pl_cancel), new DialogFactory.WifiDisabledListener(this), null);
			}
		}
	}

	@Override
	public final int getLayoutResId()
	{
		return R.layout.activity_gateway_unlock;
	}

	@Override
	public void finish()
	{
		super.finish();
		this.overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
	}

	public static void launch(Activity activity, String gatewayId)
	{
		Intent intent = new Intent(activity, GatewayUnlockDialog.class);
		intent.putExtra("gatewayId", gatewayId);
		// The result goes back to the caller with request code 202; launchFromSettings uses the
		// same code.
		activity.startActivityForResult(intent, 202);
		activity.overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left);
	}

	public static void launchFromSettings(Activity activity, String gatewayId)
	{
		Intent intent = new Intent(activity, GatewayUnlockDialog.class);
		intent.putExtra("gatewayId", gatewayId);
		intent.putExtra("fromSetting", true);
		activity.startActivityForResult(intent, 202);
		activity.overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		if (scanReceiver != null) {
			// Registered only while the screen is visible and paired with the unregister in
			// onPause, so broadcasts never reach a paused screen.
			registerReceiver(scanReceiver, new IntentFilter("android.net.wifi.SCAN_RESULTS"));
		}

		// The spinner stays on until the receiver handles the scan broadcast.
		refreshLayout.setRefreshing(true);
		wifiManager.startScan();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		if (scanReceiver != null) {
			unregisterReceiver(scanReceiver);
		} 
	}

	/**
	 * Rows are the scan results followed by one footer row, so row count is results plus one. The
	 * adapter also handles row taps.
	 */
	final class ScanResultAdapter extends BaseAdapter implements AdapterView.OnItemClickListener, SwipeRefreshLayout.OnChildScrollUpCallback
	{
		private final int signalLevelCount = 5;
		private final int networkViewType = 0;
		private final int footerViewType = 1;
		final ArrayList<ScanResult> scanResults = new ArrayList<ScanResult>();

		@Override
		public final int getViewTypeCount()
		{
			return 2;
		}

		@Override
		public final int getItemViewType(int position)
		{
			// The footer always sits at the index just past the last network.
			if (position == scanResults.size()) {
				return footerViewType;
			} else {
				return networkViewType;
			}
		}

		@Override
		public final int getCount()
		{
			return scanResults.size() + 1;
		}

		@Override
		public final Object getItem(int position)
		{
			// Rows read scanResults directly, so no item object is needed.
			return null;
		}

		@Override
		public final long getItemId(int position)
		{
			return position;
		}

		@Override
		public final View getView(int position, View view, ViewGroup parent)
		{
			switch (getItemViewType(position))
			{
				case networkViewType:
					{
						if (view == null) {
							view = getLayoutInflater().inflate(R.layout.item_scan_result, parent, false);
						}

						ScanResult result = scanResults.get(position);
						// Maps the dBm reading onto five steps, 0 to 4.
						int level = WifiManager.calculateSignalLevel(result.level, signalLevelCount);

						TextView name = (TextView)view.findViewById(R.id.item_name);
						name.setText(result.SSID);
						name.setSelected(connectedSsid != null && result.SSID.equals(connectedSsid));

						ImageView signalImage = (ImageView)view.findViewById(R.id.item_signal);
						// Layer 1 of the signal icon is the clipped bar that shows strength.
						ClipDrawable cd = (ClipDrawable) ((LayerDrawable) signalImage.getDrawable()).getDrawable(1);
						cd.setColorFilter(ColorUtil.getColor(GatewayUnlockDialog.this, R.color.colorAccent), PorterDuff.Mode.SRC_ATOP);
						// A ClipDrawable level runs from 0 to 10000. For example, signal step 2
						// gives 10000 * 2 / 4 = 5000, a half-filled bar, and step 4 fills it.
						cd.setLevel(10000 * level / (signalLevelCount - 1));

						ImageView lockImage = (ImageView)view.findViewById(R.id.item_locked);
						// INVISIBLE rather than GONE keeps the icon's space, so rows stay the same
						// width.
						lockImage.setVisibility((isSecured(result)) ? View.VISIBLE : View.INVISIBLE);

						break;
					}

				case footerViewType:
				default:
					{
						if (view == null) {
							view = getLayoutInflater().inflate(R.layout.item_scan_result_footer, parent, false);
						}

						break;
					}
			}

			return view;
		}

		// SwipeRefreshLayout.OnChildScrollUpCallback
		@Override
		public final boolean canChildScrollUp(SwipeRefreshLayout parent, View view)
		{
			// Reports that the list can still scroll up when a row other than the first is at the
			// top, or the first row is partly scrolled past the top padding. A pull then scrolls
			// the list instead of starting a refresh.
			if (view instanceof AbsListView)
			{
				final AbsListView listView = (AbsListView)view;
				return listView.getChildCount() > 0 && (
						listView.getFirstVisiblePosition() > 0
								|| listView.getChildAt(0).getTop() < listView.getPaddingTop()
				);
			} else
			{
				return false;
			}
		}

		@Override
		public final void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			switch (getItemViewType(position))
			{
				case networkViewType:
					// Secured networks need a password, so they go to the password screen.
					if (isSecured(scanResults.get(position))) {
						WifiPasswordActivity.start(getActivity(), gatewayId, scanResults.get(position), fromSettings);
					} else {
						final ScanResult openResult = scanResults.get(position);
						// Open networks skip the password, but the user must confirm first. The
						// connect screen then gets an empty password.
						DialogFactory.showConfirmDialog(getActivity(), "Wi-Fi Setup", getString(R.string.bt_wifi_open_network_warning), getString(R.string.cont_button), new DialogInterface.OnClickListener()
						{
							@Override
							public final void onClick(DialogInterface dialog, int which)
							{
								WifiConnectActivity.start(getActivity(), getActivity().gatewayId, openResult.SSID, "", getActivity().fromSettings);
							}
						}, getString(R.string.cancel), null);
					}
					break;

				case footerViewType:
				default:
					// The footer row leads to device setup instead of a network.
					DeviceSetupLauncher.launch(GatewayUnlockDialog.this, gatewayId, fromSettings);
					break;
			}
		}

		final GatewayUnlockDialog getActivity()
		{
			return GatewayUnlockDialog.this;
		}

		private boolean isSecured(ScanResult result)
		{
			// Only WEP or PSK in the capabilities string counts as secured. A null result or any
			// other string takes the open-network path.
			return result != null
					&& result.capabilities != null
					&& (result.capabilities.contains("WEP") || result.capabilities.contains("PSK"));
		}

		ScanResultAdapter()
		{
		}
	}

	final class ScanResultReceiver extends BroadcastReceiver
	{
		/**
		 * The outer screen, used to reach its WifiManager, refresh layout and connected SSID.
		 */
		private GatewayUnlockDialog activity;

		@Override
		public final void onReceive(Context context, Intent intent)
		{
			final ScanResultAdapter scanAdapter = GatewayUnlockDialog.this.scanAdapter;
			final List<ScanResult> scanResults = activity.wifiManager.getScanResults();

			// With no results the spinner stops and the current list stays as it is.
			if (scanResults == null) {
				activity.refreshLayout.setRefreshing(false);
				return;
			}

			for (int i = 0; i < scanResults.size(); i++)
			{
				ScanResult result = scanResults.get(i);

				// filter out hidden networks
				if (result.SSID.isEmpty()) {
					continue;
				}

				// filter out non-2.4 GHz networks
				int frequency = result.frequency;
				// Keeps frequencies from 2401 to 2462 MHz. For example, 2437 passes and 5180 is
				// dropped.
				if (!(frequency > 2400 && frequency <= 2462)) {
					continue;
				}

				// True when the head of the list already holds the connected SSID. The sorted
				// search below then starts at index 1 so that entry stays pinned.
				boolean inOrder = !scanAdapter.scanResults.isEmpty()
						&& scanAdapter.scanResults.get(0).SSID.equals(activity.connectedSsid);
				// Other SSIDs go into the list in ascending String order, and a match replaces the
				// older result. For example, with [Home, Alpha, Cafe] and Home connected, "Bravo"
				// compares greater than Alpha and less than Cafe, so it goes in at index 2.
				// Entries are only added or replaced here, so networks missing from a later scan
				// stay listed.
				if (activity.connectedSsid == null || !activity.connectedSsid.equals(result.SSID))
				{
					int currentSsid = 0;
					if (inOrder) {
						++currentSsid;
					}
					for (; currentSsid < scanAdapter.scanResults.size(); ++currentSsid)
					{
						int compare = result.SSID.compareTo(scanAdapter.scanResults.get(currentSsid).SSID);
						if (compare == 0)
						{
							scanAdapter.scanResults.set(currentSsid, result);
							result = null;
							break;

						} else if (compare < 0) {
							scanAdapter.scanResults.add(currentSsid, result);
							result = null;
							break;
						}
					}

					// Still non-null means it sorts after every entry, so it is appended.
					if (result != null) {
						scanAdapter.scanResults.add(result);
					}

				} else if (!inOrder) {
					// First sighting of the connected SSID: it goes in at the head.
					scanAdapter.scanResults.add(0, result);
				} else {
					// The connected SSID is already at the head, so the fresher result replaces
					// it.
					scanAdapter.scanResults.set(0, result);
				}
			}

			// Redraws once after the whole batch, then stops the spinner started by onResume or a
			// swipe.
			scanAdapter.notifyDataSetChanged();
			activity.refreshLayout.setRefreshing(false);
		}

		ScanResultReceiver()
		{
			activity = GatewayUnlockDialog.this;
		}
	}

	@Override
	public final void onRefresh()
	{
		// The spinner the swipe showed is cleared when the scan broadcast reaches the receiver.
		wifiManager.startScan();
	}
}
