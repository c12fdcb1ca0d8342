/*
 * Stand-in for GreenDroid's PagedAdapter, which no registry serves: the Adapter giving the pages of
 * a PagedView (and, in the app, of a ViewFlow).
 */
package greendroid.widget;

import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.widget.Adapter;

public abstract class PagedAdapter implements Adapter {

    private final DataSetObservable mObservable = new DataSetObservable();

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        mObservable.registerObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        mObservable.unregisterObserver(observer);
    }

    /** Tells the attached views to rebuild their pages. */
    public void notifyDataSetChanged() {
        mObservable.notifyChanged();
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public boolean isEmpty() {
        return getCount() == 0;
    }
}
