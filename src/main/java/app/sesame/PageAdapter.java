/*
 * Abstract base for a paging adapter. Subclasses must supply getCount and isViewFromObject, and
 * must override instantiateItem and destroyItem, because their defaults throw
 * UnsupportedOperationException. The other hooks do nothing, and saveState returns null.
 */
package app.sesame;

import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;

public abstract class PageAdapter {

    /**
     * No method of this class reads or writes this observable or dataSetObserver.
     */
    private final DataSetObservable observable = new DataSetObservable();
    DataSetObserver dataSetObserver;

    public abstract int getCount();
    public abstract boolean isViewFromObject(View view, Object obj);

    public void startUpdate(ViewGroup container) {}

    public Object instantiateItem(ViewGroup container, int position) {
        throw new UnsupportedOperationException("Required method instantiateItem was not overridden");
    }

    public void destroyItem(int position, Object obj) {
        throw new UnsupportedOperationException("Required method destroyItem was not overridden");
    }

    public void finishUpdate(Object container) {}

    public void notifyDataSetChanged() {}

    public Parcelable saveState() {
        return null;
    }

    public void restoreState(Parcelable state, ClassLoader loader) {}
}
