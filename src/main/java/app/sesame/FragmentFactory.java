/*
 * Abstract base for looking up views and checking readiness; the default instantiateFragment
 * builds a support Fragment by class name with an arguments bundle.
 */
package app.sesame;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

public abstract class FragmentFactory {
    public abstract View findViewById(int i);

    public abstract boolean isReady();

    public Fragment instantiateFragment(Context context, String str, Bundle bundle) {
        return Fragment.instantiate(context, str, bundle);
    }
}
