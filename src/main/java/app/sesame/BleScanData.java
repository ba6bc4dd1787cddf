/*
 * Holds a model class with column metadata, optional update, delete and insert adapters, and a
 * wrapped object. It also holds a nested DeviceScan that bundles one Bluetooth scan result with a
 * table of dimension resource ids. No method here reads these fields; they are public and are set
 * directly by callers or through the constructors.
 */
package app.sesame;

import android.bluetooth.BluetoothDevice;
import android.os.ParcelUuid;
import android.util.SparseArray;

import java.util.List;
import java.util.Map;

public class BleScanData<TModel> {
    public int columnCount;
    public int columnFlags;
    public int columnIndex;
    public int columnType;
    public Class<TModel> modelClass;
    protected Object wrappedObject;

    public BleScanData() {

    }

    /**
     * Only subclasses can wrap an object, and null is rejected with IllegalArgumentException. So
     * wrappedObject is non-null whenever this constructor was used, while the public no-argument
     * constructor leaves it null.
     */
    protected BleScanData(Object wrappedObject) {
        if (wrappedObject == null) {
            throw new IllegalArgumentException("Wrapped Object can not be null.");
        }
        this.wrappedObject = wrappedObject;
    }

    /**
     * Pairs a device with its signal strength, advertised service UUIDs, manufacturer data and
     * service data. The static ints repeat dimension ids from another package's generated R class
     * so they can be referenced from here.
     */
    public static final class DeviceScan {

        /**
         * These two are blank finals assigned in the static initializer below instead of being
         * copied from the R class.
         */
        public static final int browser_actions_context_menu_max_width;
        public static final int browser_actions_context_menu_min_padding;
        public static final int compat_button_inset_horizontal_material = no.nordicsemi.android.dfu.R.dimen.compat_button_inset_horizontal_material;
        public static final int compat_button_inset_vertical_material = no.nordicsemi.android.dfu.R.dimen.compat_button_inset_vertical_material;
        public static final int compat_button_padding_horizontal_material = no.nordicsemi.android.dfu.R.dimen.compat_button_padding_horizontal_material;
        public static final int compat_button_padding_vertical_material = no.nordicsemi.android.dfu.R.dimen.compat_button_padding_vertical_material;
        public static final int compat_control_corner_material = no.nordicsemi.android.dfu.R.dimen.compat_control_corner_material;
        public static final int notification_action_icon_size = no.nordicsemi.android.dfu.R.dimen.notification_action_icon_size;
        public static final int notification_action_text_size = no.nordicsemi.android.dfu.R.dimen.notification_action_text_size;
        public static final int notification_big_circle_margin = no.nordicsemi.android.dfu.R.dimen.notification_big_circle_margin;
        public static final int notification_content_margin_start = no.nordicsemi.android.dfu.R.dimen.notification_content_margin_start;
        public static final int notification_large_icon_height = no.nordicsemi.android.dfu.R.dimen.notification_large_icon_height;
        public static final int notification_large_icon_width = no.nordicsemi.android.dfu.R.dimen.notification_large_icon_width;
        public static final int notification_main_column_padding_top = no.nordicsemi.android.dfu.R.dimen.notification_main_column_padding_top;
        public static final int notification_media_narrow_margin = no.nordicsemi.android.dfu.R.dimen.notification_media_narrow_margin;
        public static final int notification_right_icon_size = no.nordicsemi.android.dfu.R.dimen.notification_right_icon_size;
        public static final int notification_right_side_padding_top = no.nordicsemi.android.dfu.R.dimen.notification_right_side_padding_top;
        public static final int notification_small_icon_background_padding = no.nordicsemi.android.dfu.R.dimen.notification_small_icon_background_padding;
        public static final int notification_small_icon_size_as_large = no.nordicsemi.android.dfu.R.dimen.notification_small_icon_size_as_large;
        public static final int notification_subtext_size = no.nordicsemi.android.dfu.R.dimen.notification_subtext_size;
        public static final int notification_top_pad = no.nordicsemi.android.dfu.R.dimen.notification_top_pad;
        public static final int notification_top_pad_large_text = no.nordicsemi.android.dfu.R.dimen.notification_top_pad_large_text;

        static {
            browser_actions_context_menu_max_width = 2131165264;
            browser_actions_context_menu_min_padding = 2131165265;
        }

        public BluetoothDevice device;
        /**
         * Service data keyed by the service UUID it was advertised under.
         */
        public Map<ParcelUuid, byte[]> serviceData;
        public List<ParcelUuid> serviceUuids;
        public int rssi;

        /**
         * Manufacturer-specific payloads keyed by an int in a SparseArray.
         */
        public SparseArray<byte[]> manufacturerData;

        /**
         * Leaves every field at its default: null references and an rssi of 0.
         */
        public DeviceScan() {

        }

        /**
         * Stores the given references as they are, with no null checks and no copies, so later
         * changes to the caller's collections show up here.
         */
        public DeviceScan(BluetoothDevice device, int rssi, List<ParcelUuid> serviceUuids, SparseArray<byte[]> manufacturerData, Map<ParcelUuid, byte[]> serviceData) {
            this.device = device;
            this.rssi = rssi;
            this.serviceUuids = serviceUuids;
            this.manufacturerData = manufacturerData;
            this.serviceData = serviceData;
        }
    }

    /**
     * These adapters are public and start null; nothing in this class assigns them.
     */
    public UpdateAdapter<TModel> updateAdapter;
    public DeleteAdapter<TModel> deleteAdapter;
    public InsertAdapter<TModel> insertAdapter;
}
