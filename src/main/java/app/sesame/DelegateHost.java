/*
 * Wraps a LifecycleDelegate that may not exist yet and forwards Android lifecycle calls to it once
 * it is set. Calls that need the delegate before it exists are queued as PendingTask objects in
 * pendingTasks. Saved-state bundles from those calls are merged into savedState, and each enqueue
 * asks the subclass for the delegate through onInitialize and the shared callbackWrapper. Without
 * a delegate, pause, stop and onDestroyView trim queued tasks from the tail instead of forwarding.
 * createView always returns a new FrameLayout, which is filled with a Play services error view
 * while no delegate is present.
 */
package app.sesame;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.dynamic.LifecycleDelegate;

import java.util.LinkedList;

public abstract class DelegateHost<T extends LifecycleDelegate> {
    /**
     * One callback instance is handed to onInitialize on every enqueue, so repeated requests all
     * report to the same receiver.
     */
    private final ResultCallback3<T> callbackWrapper = new DelegateReadyCallback(this);
    /**
     * Null until the delegate arrives; every lifecycle method branches on it and forwards directly
     * once it is set.
     */
    T impl;
    /**
     * Created on first enqueue; dropTasksFrom assumes it is non-null, so pause, stop and
     * onDestroyView before any enqueue would throw.
     */
    LinkedList<PendingTask> pendingTasks;
    /**
     * Collects the bundles passed to enqueue while no delegate exists; saveState copies them out
     * so that state is kept across a save with no delegate.
     */
    Bundle savedState;

    // Discards queued tasks whose state is at or beyond the given one.
    private final void dropTasksFrom(int i) {
        // Only the tail is trimmed: with queued task states 1, 5, 2 and i = 4, the last state is
        // 2, so the loop stops at once and the 5 stays queued.
        while (!this.pendingTasks.isEmpty() && this.pendingTasks.getLast().getState() >= i) {
            this.pendingTasks.removeLast();
        }
    }

    /**
     * Builds the same layout as onCreateErrorView but is static, so it can fill any FrameLayout
     * without a host instance.
     */
    public static void buildErrorView(FrameLayout frameLayout) {
        GooglePlayServicesUtil2 availability = GooglePlayServicesUtil2.getInstance();
        Context context = frameLayout.getContext();
        // This one status code drives the message, the button label and whether a resolution
        // intent exists.
        int isGooglePlayServicesAvailable = availability.isGooglePlayServicesAvailable(context);
        String message = ErrorStrings.getMessage(context, isGooglePlayServicesAvailable);
        String buttonText = ErrorStrings.getButtonText(context, isGooglePlayServicesAvailable);
        LinearLayout linearLayout = new LinearLayout(frameLayout.getContext());
        // Orientation 1 is LinearLayout.VERTICAL and -2 is WRAP_CONTENT, so the message sits above
        // the optional button at their natural sizes.
        linearLayout.setOrientation(1);
        linearLayout.setLayoutParams(new FrameLayout.LayoutParams(-2, -2));
        frameLayout.addView(linearLayout);
        TextView textView = new TextView(frameLayout.getContext());
        textView.setLayoutParams(new FrameLayout.LayoutParams(-2, -2));
        textView.setText(message);
        linearLayout.addView(textView);
        Intent resolutionIntent = GooglePlayServicesUtil2.getResolutionIntent(context, isGooglePlayServicesAvailable, null);
        // The button is added only when the status has a resolution intent; otherwise the view
        // shows the message alone.
        if (resolutionIntent != null) {
            Button button = new Button(context);
            button.setId(android.R.id.button1);
            button.setLayoutParams(new FrameLayout.LayoutParams(-2, -2));
            button.setText(buttonText);
            linearLayout.addView(button);
            button.setOnClickListener(new ErrorClickListener(context, resolutionIntent));
        }
    }

    // Runs the task at once if the delegate exists, otherwise queues it and requests the delegate.
    private final void enqueue(Bundle bundle, PendingTask pendingTask) {
        if (this.impl != null) {
            pendingTask.execute(this.impl);
            return;
        }
        if (this.pendingTasks == null) {
            this.pendingTasks = new LinkedList<>();
        }
        this.pendingTasks.add(pendingTask);
        // The first non-null bundle is cloned, a shallow Bundle copy, so later edits the caller
        // makes to that object do not reach the stored state; later bundles are merged with
        // putAll, and their keys overwrite equal ones.
        if (bundle != null) {
            if (this.savedState == null) {
                this.savedState = (Bundle) bundle.clone();
            } else {
                this.savedState.putAll(bundle);
            }
        }
        // This runs on every enqueue while impl is null, not only the first, so a subclass
        // receives one request per queued task.
        onInitialize(this.callbackWrapper);
    }

    public final void start() {
        if (this.impl != null) {
            this.impl.onStart();
        } else {
            // Without a delegate, the start is queued, as create() does, and replayed once the
            // delegate arrives.
            create();
        }
    }

    public final void resume() {
        if (this.impl != null) {
            this.impl.onResume();
        } else {
            // Without a delegate, the resume is queued as well.
            enqueue(null, new ResumeTask(this));
        }
    }

    public final View createView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        FrameLayout frameLayout = new FrameLayout(layoutInflater.getContext());
        // Enqueued before the null check: with a delegate the view task runs at once and no error
        // view is added; otherwise the container gets the error view now and the task stays
        // queued.
        enqueue(bundle, new ViewCreateTask(this, frameLayout, layoutInflater, viewGroup, bundle));
        if (this.impl == null) {
            onCreateErrorView(frameLayout);
        }
        return frameLayout;
    }

    public final void create() {
        enqueue(null, new CreateTask(this));
    }

    public final void stop() {
        if (this.impl != null) {
            this.impl.onStop();
        } else {
            dropTasksFrom(5);
        }
    }

    public final void saveState(Bundle bundle) {
        if (this.impl != null) {
            this.impl.onSaveInstanceState(bundle);
        } else if (this.savedState != null) {
            bundle.putAll(this.savedState);
        }
    }

    public final void pause() {
        if (this.impl != null) {
            this.impl.onPause();
        } else {
            dropTasksFrom(4);
        }
    }

    public final void attach(Activity activity, Bundle bundle, Bundle bundle2) {
        // Only bundle2 is merged into savedState; bundle goes to AttachTask alone.
        enqueue(bundle2, new AttachTask(this, activity, bundle, bundle2));
    }

    public final void destroy() {
        // Like create, destroy always passes through enqueue: it runs at once with a delegate, and
        // otherwise it is queued and the delegate is requested.
        enqueue(null, new DestroyTask(this));
    }

    /**
     * Overridable hook that createView calls when no delegate exists; by default it fills the
     * container with the status message and, when resolvable, a button.
     */
    protected void onCreateErrorView(FrameLayout frameLayout) {
        GooglePlayServicesUtil2 availability = GooglePlayServicesUtil2.getInstance();
        Context context = frameLayout.getContext();
        int isGooglePlayServicesAvailable = availability.isGooglePlayServicesAvailable(context);
        String message = ErrorStrings.getMessage(context, isGooglePlayServicesAvailable);
        String buttonText = ErrorStrings.getButtonText(context, isGooglePlayServicesAvailable);
        LinearLayout linearLayout = new LinearLayout(frameLayout.getContext());
        linearLayout.setOrientation(1);
        linearLayout.setLayoutParams(new FrameLayout.LayoutParams(-2, -2));
        frameLayout.addView(linearLayout);
        TextView textView = new TextView(frameLayout.getContext());
        textView.setLayoutParams(new FrameLayout.LayoutParams(-2, -2));
        textView.setText(message);
        linearLayout.addView(textView);
        Intent resolutionIntent = GooglePlayServicesUtil2.getResolutionIntent(context, isGooglePlayServicesAvailable, null);
        if (resolutionIntent != null) {
            Button button = new Button(context);
            button.setId(android.R.id.button1);
            button.setLayoutParams(new FrameLayout.LayoutParams(-2, -2));
            button.setText(buttonText);
            linearLayout.addView(button);
            button.setOnClickListener(new ErrorClickListener(context, resolutionIntent));
        }
    }

    protected abstract void onInitialize(ResultCallback3<T> resultCallback3);

    /**
     * Returns null until the delegate has been set.
     */
    public final T getDelegate() {
        return this.impl;
    }

    public final void onCreate(Bundle bundle) {
        // The bundle is passed to the task and also merged into savedState.
        enqueue(bundle, new CreateWithStateTask(this, bundle));
    }

    public final void onDestroyView() {
        if (this.impl != null) {
            this.impl.onDestroyView();
        } else {
            // Without a delegate, queued tasks at state 2 or later are cancelled so they do not
            // replay on a view that is gone.
            dropTasksFrom(2);
        }
    }
}
