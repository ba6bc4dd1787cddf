/*
 * Fragment that relays its own lifecycle callbacks to the hosting activity's LifecycleRegistry, so
 * the activity's Lifecycle reports this fragment's create, start, resume, pause, stop and destroy
 * steps. Each override calls super first, then dispatches the matching event. A Host interface
 * describes scale, bounds, background and attachment queries; the fragment keeps a Host reference,
 * which onDestroy clears.
 */
package app.sesame;

import android.app.Activity;
import android.app.Fragment;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleRegistry;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

// couplage externe du fragment sur l'activité ...
public final class LifecycleFragment extends Fragment {

    public interface Host {
        float getScale();
        void setBounds(int left, int top, int right, int bottom);
        void setBackground(Drawable background);
        boolean isAttached();
    }

    private Host host;

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        dispatchLifecycleEvent(Lifecycle.Event.ON_CREATE);
    }

    @Override
    public final void onStart() {
        super.onStart();
        dispatchLifecycleEvent(Lifecycle.Event.ON_START);
    }

    @Override
    public final void onResume() {
        super.onResume();
        dispatchLifecycleEvent(Lifecycle.Event.ON_RESUME);
    }

    @Override
    public final void onPause() {
        super.onPause();
        dispatchLifecycleEvent(Lifecycle.Event.ON_PAUSE);
    }

    @Override
    public final void onStop() {
        super.onStop();
        dispatchLifecycleEvent(Lifecycle.Event.ON_STOP);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        dispatchLifecycleEvent(Lifecycle.Event.ON_DESTROY);
        // Cleared after the ON_DESTROY dispatch so the fragment no longer references its host.
        host = null;
    }



    /**
     * LifecycleHolder takes precedence when the activity implements both interfaces. With
     * HasLifecycle, the event is sent only if the returned Lifecycle is a LifecycleRegistry. A
     * detached fragment (null activity) or any other activity drops the event silently.
     */
    private void dispatchLifecycleEvent(Lifecycle.Event event) {
        Activity activity = getActivity();
        if (activity instanceof LifecycleHolder) {
            ((LifecycleHolder) activity).getLifecycleRegistry().handleLifecycleEvent(event);
            return;
        }
        if (activity instanceof HasLifecycle) {
            Lifecycle lifecycle = ((HasLifecycle) activity).getLifecycle();
            if (lifecycle instanceof LifecycleRegistry) {
                ((LifecycleRegistry) lifecycle).handleLifecycleEvent(event);
            }
        }
    }
}
