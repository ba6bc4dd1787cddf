/*
 * Base for transition back-ends that handle transitions as plain Objects: subclasses supply the
 * abstract operations, and shared helpers gather views and juggle transition names. Several
 * helpers change names at once and undo or swap them at the next pre-draw. They do this through a
 * PreDrawListener registered both on the view tree observer and as an attach-state listener. The
 * lists they receive are read again inside those deferred runnables, so changes made to them
 * before then alter what gets restored.
 */
package app.sesame;

import android.graphics.Rect;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

// interface commune par les implémentations ...
public abstract class TransitionImpl {

    /**
     * Fills epicenter with the view's screen rectangle: a 100x50 view at screen position (10,20)
     * gives (10,20,110,70).
     */
    protected void getBoundsOnScreen(View view, Rect epicenter) {
        int[] loc = new int[2];
        view.getLocationOnScreen(loc);
        epicenter.set(loc[0], loc[1], loc[0] + view.getWidth(), loc[1] + view.getHeight());
    }

    public abstract void beginDelayedTransition(final ViewGroup sceneRoot, Object transition);

    public abstract void setTargets(Object transition, View startView, final ArrayList<View> startViews);

    public abstract void setEpicenter(Object transition, final Rect epicenter);

    public abstract boolean canHandle(Object transition);

    public abstract Object cloneTransition(Object sharedElementTransition);

    public abstract Object mergeTransitions(Object a, Object b, Object c);

    public abstract Object mergeTransitionsTogether(Object sharedTransition, Object enter, Object exit);

    public abstract Object wrapTransition(Object state);

    public abstract void removeTarget(final Object transition, final View target);

    public abstract void setTargetList(final Object transition, final ArrayList<View> targets);

    public abstract void addTarget(final Object transition, final View target);

    public abstract void swapTargets(Object wrappedTransition, final ArrayList<View> start, final ArrayList<View> end);

    public abstract void replaceTargetList(final Object transition, final View target,
            final ArrayList<View> targets);

    public abstract void replaceTargets(Object transition, final ArrayList<View> start, final ArrayList<View> end);

    public abstract void excludeTarget(final Object transition, final View target);


    /**
     * Returns names in the same order as sharedElements, with null for unnamed views, and clears
     * every view's name, so index i keeps pointing at the same view for later restoring.
     */
    ArrayList<String> extractTransitionNames(ArrayList<View> sharedElements) {
        ArrayList<String> names = new ArrayList<>();
        int numSharedElements = sharedElements.size();
        for (int i = 0; i < numSharedElements; i++) {
            View view = sharedElements.get(i);
            names.add(ViewCompat.getTransitionName(view));
            ViewCompat.setTransitionName(view, null);
        }
        return names;
    }

    public abstract void configureTransitionSets(Object exitTransition,
            Object enterTransition, ArrayList<View> exitingViews,
            Object sharedElementTransition,
            ArrayList<View> sharedElementTargets, Object overallTransitionSet,
            final ArrayList<View> hiddenViews);

    /**
     * Sizes everything by sharedElementInStartView, so sharedElements and sharedElementNames need
     * at least that many entries. Each named shared element loses its name, and the start view
     * whose target name equals nameMapping's value for that name takes it over. nameMapping must
     * hold every such name, because a missing one makes mappedName null and equals then throws. At
     * the next pre-draw, start view i gets sharedElementNames[i] and each shared element gets its
     * saved name back. Example: element "a", mapping a to "b", names ["b"]: start view 0 is "a"
     * until pre-draw, then "b".
     */
    void setSharedElementNames(final View decorView, final ArrayList<View> sharedElements,
            final ArrayList<View> sharedElementInStartView,
            final ArrayList<String> sharedElementNames,
            final Map<String, String> nameMapping) {
        final int numSharedElements = sharedElementInStartView.size();

        final ArrayList<String> sharedElementInStartNames = new ArrayList<>();

        for (int i = 0; i < numSharedElements; i++) {
            View view = sharedElements.get(i);
            String transitionName = ViewCompat.getTransitionName(view);
            sharedElementInStartNames.add(transitionName);
            if (transitionName != null) {
                ViewCompat.setTransitionName(view, null);
                String mappedName = nameMapping.get(transitionName);
                for (int j = 0; j < numSharedElements; j++) {
                    if (mappedName.equals(sharedElementNames.get(j))) {
                        ViewCompat.setTransitionName(sharedElementInStartView.get(j), transitionName);
                        break;
                    }
                }
            }
        }

        PreDrawListener swap = new PreDrawListener(decorView, new Runnable() {
                    @Override
                    public void run() {
                        for (int i = 0; i < numSharedElements; i++) {
                            ViewCompat.setTransitionName(sharedElementInStartView.get(i), sharedElementNames.get(i));
                            ViewCompat.setTransitionName(sharedElements.get(i), sharedElementInStartNames.get(i));
                        }
                    }
                });
        ViewTreeObserver vto = decorView.getViewTreeObserver();
        vto.addOnPreDrawListener(swap);
        decorView.addOnAttachStateChangeListener(swap);
    }

    /**
     * Walks only visible views, so an invisible view hides its whole subtree. A group flagged as a
     * transition group is added as one unit without its children, other groups are recursed into,
     * and non-group views are added directly, giving leaves and transition groups in depth-first
     * order.
     */
    void addVisibleViews(ArrayList<View> transitioningViews, View view) {
        if (view.getVisibility() == View.VISIBLE) {
            if (view instanceof ViewGroup) {
                ViewGroup viewGroup = (ViewGroup) view;
                if (TransitionUtils.isTransitionGroup(viewGroup)) {
                    transitioningViews.add(viewGroup);
                }
                else {
                    int count = viewGroup.getChildCount();
                    for (int i = 0; i < count; i++) {
                        View child = viewGroup.getChildAt(i);
                        addVisibleViews(transitioningViews, child);
                    }
                }
            } else {
                transitioningViews.add(view);
            }
        }
    }

    /**
     * Maps every visible named view, including named groups and their descendants, depth-first; a
     * later view with the same name overwrites the earlier entry. Children of an invisible view
     * are skipped even if they are visible themselves.
     */
    void collectNamedViews(final Map<String, View> namedViews, View view) {
        if (view.getVisibility() == View.VISIBLE) {
            String transitionName = ViewCompat.getTransitionName(view);
            if (transitionName != null) {
                namedViews.put(transitionName, view);
            }
            if (view instanceof ViewGroup) {
                ViewGroup viewGroup = (ViewGroup) view;
                int count = viewGroup.getChildCount();
                for (int i = 0; i < count; i++) {
                    View child = viewGroup.getChildAt(i);
                    collectNamedViews(namedViews, child);
                }
            }
        }
    }

    /**
     * At the next pre-draw, each named view's current name is replaced by the key whose value
     * equals it, reversing originalNames: with {x to y}, a view named "y" becomes "x". A name with
     * no matching value becomes null, and unnamed views are left alone.
     */
    void scheduleNameRestore(View decorView, final ArrayList<View> namedViews,
            final Map<String, String> originalNames) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                int count = namedViews.size();
                for (int i = 0; i < count; i++) {
                    View view = namedViews.get(i);
                    String originalName = ViewCompat.getTransitionName(view);
                    if (originalName != null) {
                        String newName = findKeyByValue(originalNames, originalName);
                        ViewCompat.setTransitionName(view, newName);
                    }
                }
            }
        };

        // lazy call, logic ...
        ViewTreeObserver observer = decorView.getViewTreeObserver();
        PreDrawListener swap = new PreDrawListener(decorView, runnable);
        observer.addOnPreDrawListener(swap);
        decorView.addOnAttachStateChangeListener(swap);
    }

    /**
     * Forward lookup at the next pre-draw: each view's current name is replaced by its mapped
     * value, so {x to y} turns "x" into "y"; a name with no entry ends up null.
     */
    void scheduleGroupNameRestore(final ViewGroup sceneRoot, final ArrayList<View> namedViews,
            final Map<String, String> transitionNames) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                int count = namedViews.size();
                for (int i = 0; i < count; i++) {
                    View view = namedViews.get(i);
                    String currentName = ViewCompat.getTransitionName(view);
                    String newName = transitionNames.get(currentName);
                    ViewCompat.setTransitionName(view, newName);
                }
            }
        };
        // lazy call, logic ...
        ViewTreeObserver observer = sceneRoot.getViewTreeObserver();
        PreDrawListener swap = new PreDrawListener(sceneRoot, runnable);
        observer.addOnPreDrawListener(swap);
        sceneRoot.addOnAttachStateChangeListener(swap);
    }

    /**
     * Appends start and then its descendants breadth-first, using the list itself as the queue
     * from startIndex on. Views already present before startIndex are neither re-added nor
     * expanded, and if start is among them nothing is added. Example: an empty list and a start G
     * with children A and B gives [G, A, B], followed by the children of A and then of B.
     */
    protected static void addAllDescendants(List<View> views, View start) {
        int startIndex = views.size();
        if (containsBefore(views, start, startIndex)) {
            return;
        }
        views.add(start);
        for (int index = startIndex; index < views.size(); index++) {
            View view = views.get(index);
            if (view instanceof ViewGroup) {
                ViewGroup viewGroup = (ViewGroup) view;
                int childCount = viewGroup.getChildCount();
                for (int childIndex = 0; childIndex < childCount; childIndex++) {
                    View child = viewGroup.getChildAt(childIndex);
                    if (!containsBefore(views, child, startIndex)) {
                        views.add(child);
                    }
                }
            }
        }
    }

    /**
     * Compares by identity rather than equals, and scans only indices below stop, so views
     * appended during the current walk are not checked.
     */
    private static boolean containsBefore(List<View> list, View view, int stop) {
        for (int i = 0; i < stop; i++) {
            if (list.get(i) == view) {
                return true;
            }
        }
        return false;
    }

    public static boolean isNullOrEmpty(List list) {
        return list == null || list.isEmpty();
    }

    /**
     * Linear scan that returns the first matching key in the map's iteration order, or null. value
     * must be non-null because equals is called on it; scheduleNameRestore only calls this with a
     * non-null name.
     */
    static String findKeyByValue(Map<String, String> map, String value) {
        for (Map.Entry<String, String> entry : map.entrySet()) {
            if (value.equals(entry.getValue())) {
                return entry.getKey();
            }
        }
        return null;
    }

}
