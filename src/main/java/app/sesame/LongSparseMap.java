/*
 * Map from long keys to values held in two parallel arrays, with keys kept ascending in [0, size)
 * so get and put binary-search them. A slot whose value is DELETED counts as absent. When garbage
 * is set, compact squeezes those slots out before index-based reads and before growing. Static
 * helpers find an activity's parent from its manifest entry, using the parentActivityName
 * attribute on API 16+ or the android.support.PARENT_ACTIVITY meta-data, and build an Intent for
 * it.
 */
package app.sesame;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.util.Log;

public final class LongSparseMap<E> implements Cloneable {

    /**
     * Marker for an emptied slot, compared by identity.
     */
    public static final Object DELETED = new Object();
    /**
     * True when DELETED slots may exist. keyAt, valueAt and toString compact first, while put
     * compacts only when the arrays are full.
     */
    public boolean garbage = false;

    /**
     * Sorted ascending over the first size slots, and slot i of values belongs to slot i here.
     * Slots past size hold stale data.
     */
    public long[] keys;
    public Object[] values;
    public int size;

    /**
     * On API 16+ the framework's answer is tried first. Otherwise the manifest is read, giving
     * null when no parent is declared or when the named parent cannot be found (that case is
     * logged).
     */
    public static Intent resolveParentIntent(Activity sourceActivity) {

        if (android.os.Build.VERSION.SDK_INT >= 16) {
            Intent parent = sourceActivity.getParentActivityIntent();
            if (parent != null) {
                return parent;
            }
        }

        Intent __parentActivity = null;
        String __parentActivityName = getParentActivityName(sourceActivity);
        if (__parentActivityName != null) {
            ComponentName target = new ComponentName(sourceActivity, __parentActivityName);
            try {
                __parentActivityName = readParentActivityName(sourceActivity, target);
                if (__parentActivityName == null) {
                    // The parent declares no parent of its own, so it is opened as a main launcher
                    // activity. Otherwise a plain component intent is used.
                    __parentActivity = Intent.makeMainActivity(target);
                } else {
                    __parentActivity = new Intent().setComponent(target);
                }
            } catch (PackageManager.NameNotFoundException e) {
                Log.e("NavUtils", "getParentActivityIntent: bad parentActivityName '" + __parentActivityName + "' in manifest");
                return null;
            }
        }
        return __parentActivity;
    }

    /**
     * Same lookup for any component, but a missing component throws instead of being logged.
     */
    public static Intent makeParentIntent(Context context, ComponentName sourceActivityName) throws PackageManager.NameNotFoundException {
        String parentActivity = readParentActivityName(context, sourceActivityName);
        if (parentActivity == null) {
            return null;
        }

        ComponentName target = new ComponentName(sourceActivityName.getPackageName(), parentActivity);
        parentActivity = readParentActivityName(context, target);
        if (parentActivity == null) {
            return Intent.makeMainActivity(target);
        }
        return new Intent().setComponent(target);
    }

    /**
     * The activity's own component must exist, so a lookup failure becomes an
     * IllegalArgumentException.
     */
    public static String getParentActivityName(Activity sourceActivity) {
        try {
            return readParentActivityName(sourceActivity, sourceActivity.getComponentName());
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static String readParentActivityName(Context sourceActivity, ComponentName sourceActivityName) throws PackageManager.NameNotFoundException {
        ActivityInfo activityInfo = sourceActivity.getPackageManager().getActivityInfo(sourceActivityName, PackageManager.GET_META_DATA);
        String parentActivityName = null;
        if (android.os.Build.VERSION.SDK_INT >= 16) {
            parentActivityName = activityInfo.parentActivityName;
            if (parentActivityName != null) {
                return parentActivityName;
            }
        }
        if (activityInfo.metaData == null) {
            return null;
        }
        parentActivityName = activityInfo.metaData.getString("android.support.PARENT_ACTIVITY");
        if (parentActivityName == null) {
            return null;
        }
        // A relative name gets the package prepended. For example, ".Main" in package "a.b"
        // becomes "a.b.Main".
        if (parentActivityName.charAt(0) == '.') {
            return sourceActivity.getPackageName() + parentActivityName;
        }
        return parentActivityName;
    }

    public LongSparseMap() {
        this((byte) 0);
    }

    private LongSparseMap(byte unused) {
        // 10 << 3 is 80 bytes, room for ten 8-byte longs. The helper rounds that byte size, and
        // dividing by 8 turns it back into a slot count.
        int __initialCapacity = ContainerHelpers.idealByteArraySize(10 << 3) / 8;
        this.keys = new long[__initialCapacity];
        this.values = new Object[__initialCapacity];
        this.size = 0;
    }

    private LongSparseMap<E> cloneStore() {
        try {
            // The field copy brings size and garbage along. The arrays are cloned so edits to the
            // copy never reach this map, while the stored values themselves are shared.
            LongSparseMap shadow = (LongSparseMap) super.clone();
            shadow.keys = this.keys.clone();
            shadow.values = this.values.clone();
            return shadow;
        } catch (CloneNotSupportedException e) {
            return null;
        }
    }

    public final E get(long key) {
        // A negative search result means the key is absent.
        int i = ContainerHelpers.binarySearch(this.keys, this.size, key);
        if (i < 0 || values[i] == DELETED) {
            return null;
        } else {
            return (E) values[i];
        }
    }

    public final void compact() {
        int n = this.size;
        int o = 0;
        long[] keys = this.keys;
        Object[] values = this.values;

        // Keeps live entries in order and slides them left. For example, values [a, DELETED, c]
        // with size 3 become [a, c] with size 2, and key 3 moves into slot 1.
        for (int i = 0; i < n; i++) {
            Object val = values[i];

            if (val != DELETED) {
                if (i != o) {
                    keys[o] = keys[i];
                    values[o] = val;
                    // Clears the old slot so the moved value is not referenced twice.
                    values[i] = null;
                }

                o++;
            }
        }

        garbage = false;
        this.size = o;
    }

    public final void put(long key, E value) {
        int i = ContainerHelpers.binarySearch(this.keys, this.size, key);

        // An existing key just gets its value overwritten.
        if (i >= 0) {
            values[i] = value;
        } else {
            // A negative search result is the complement of the insertion point.
            i = ~i;

            // A DELETED slot at the insertion point lies between the right neighbours, so the key
            // can reuse it with no shifting.
            if (i < this.size && values[i] == DELETED) {
                keys[i] = key;
                values[i] = value;
                return;
            }

            // Compacting may free room without growing, but it moves entries, so the insertion
            // point is searched again.
            if (garbage && this.size >= this.keys.length) {
                compact();
                i = ~ContainerHelpers.binarySearch(this.keys, this.size, key);
            }

            if (this.size >= this.keys.length) {
                // Grows to hold at least size + 1 longs, sized in bytes through the helper.
                int n = ContainerHelpers.idealByteArraySize((this.size + 1) << 3) / 8;
                long[] nkeys = new long[n];
                Object[] nvalues = new Object[n];

                System.arraycopy(keys, 0, nkeys, 0, keys.length);
                System.arraycopy(values, 0, nvalues, 0, values.length);

                this.keys = nkeys;
                this.values = nvalues;
            }

            if (this.size - i != 0) {
                // Shifts the tail right by one to open slot i. For example, keys [10, 30] with 20
                // at i = 1 become [10, 20, 30].
                System.arraycopy(this.keys, i, this.keys, i + 1, this.size - i);
                System.arraycopy(this.values, i, this.values, i + 1, this.size - i);
            }

            this.keys[i] = key;
            this.values[i] = value;
            this.size++;
        }
    }

    private long keyAt(int index) {
        // Compacting first makes index count only live entries.
        if (garbage) {
            compact();
        }

        return keys[index];
    }

    private E valueAt(int index) {
        if (garbage) {
            compact();
        }

        return (E) values[index];
    }

    public final void clear() {
        int n = this.size;
        Object[] values = this.values;

        // Only values are nulled so they can be collected. Stale keys past size are never
        // searched.
        for (int i = 0; i < n; i++) {
            values[i] = null;
        }

        this.size = 0;
        garbage = false;
    }

    @Override
    public final String toString() {
        // Compacts so every index below size is live before the loop reads by index.
        if (garbage) {
            compact();
        }
        if (size <= 0) {
            return "{}";
        }
        StringBuilder sb = new StringBuilder(size * 28);
        sb.append('{');
        for (int i = 0; i < size; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            long key = this.keyAt(i);
            sb.append(key);
            sb.append('=');
            Object value = this.valueAt(i);
            // A map stored in itself prints as "(this Map)" instead of recursing forever.
            if (value != this) {
                sb.append(value);
            } else {
                sb.append("(this Map)");
            }
        }
        sb.append('}');
        return sb.toString();
    }

    @Override
    public final Object clone() throws CloneNotSupportedException {
        // Returns the array-copying clone built by cloneStore.
        return cloneStore();
    }

}
