/*
 * A List of SnackbarTask that forwards get, set, add, remove, clear and size to the backing
 * ArrayList items. AbstractList builds iteration, indexOf, contains and equality on top of these
 * overrides. Each instance takes a decimal string id from one static counter shared by all
 * instances, so ids run "1", "2", "3" in creation order across threads.
 */
package app.sesame;

import android.os.Handler;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * タスクのリスト.
 * 
 */
public final class SnackbarQueue extends AbstractList<SnackbarTask> {

	/**
	 * 状態.
	 */
	private int state = 0;

	/**
	 * ID採番用のカウンタ.
	 */
	private static AtomicInteger idCounter = new AtomicInteger();

	/**
	 * 一意なID.
	 */
	public final String instanceId = Integer.valueOf(idCounter.incrementAndGet())
			.toString();

	/**
	 * リスナーのリスト.
	 */
	List<SnackbarQueue.Listener> listeners = new ArrayList<SnackbarQueue.Listener>();

	/**
	 * タスクのリスト.
	 */
	List<SnackbarTask> items = new ArrayList<SnackbarTask>();

	/**
	 * ハンドラ.
	 */
	Handler handler;

	/**
	 * Constructor.
	 * 
	 */
	public SnackbarQueue() {
		this.items = new ArrayList<SnackbarTask>();
	}

	/**
	 * Constructor.
	 * 
	 * @param items
	 *          items.
	 */
	public SnackbarQueue(final Collection<SnackbarTask> items) {
		// Copies the collection, so later changes to the caller's collection do not reach this
		// queue; a null collection throws NullPointerException.
		this.items = new ArrayList<SnackbarTask>(items);
	}

	/**
	 * Constructor.
	 * 
	 * @param toasts
	 *          items.
	 */
	public SnackbarQueue(final SnackbarTask... toasts) {
		// Copies the passed array into a modifiable list.
		this.items = new ArrayList<SnackbarTask>(Arrays.asList(toasts));
	}

	@Override
	public void add(final int index, final SnackbarTask object) {
		// Index rules come from ArrayList: 0 to size() inclusive, otherwise
		// IndexOutOfBoundsException.
		items.add(index, object);
	}

	@Override
	public boolean add(final SnackbarTask object) {
		return items.add(object);
	}

	@Override
	public void clear() {
		this.items.clear();
	}

	@Override
	public SnackbarTask get(final int i) {
		return items.get(i);
	}

	@Override
	public SnackbarTask remove(final int i) {
		// Later elements shift one place left, so their indices drop by one.
		return items.remove(i);
	}

	@Override
	public SnackbarTask set(final int index, final SnackbarTask object) {
		return items.set(index, object);
	}

	@Override
	public int size() {
		return items.size();
	}

	/**
	 * リスナー.
	 * 
	 */
	public interface Listener {

		/**
		 * イベント.
		 * 
		 */
		void onEvent();

	}

	/**
	 * リスナー.
	 * 
	 */
	public interface SimpleListener extends SnackbarQueue.Listener {
	}
}
