/*
 * Stand-in for GreenDroid's QuickActionGrid, which no registry serves: a QuickActionWidget showing
 * its actions in a grid of up to three columns.
 */
package greendroid.widget;

import android.content.Context;
import android.view.View;
import android.widget.GridLayout;

import java.util.List;

public class QuickActionGrid extends QuickActionWidget {

    public QuickActionGrid(Context context) {
        super(context);
    }

    @Override
    protected View createContentView(List<View> itemViews) {
        GridLayout grid = new GridLayout(getContext());
        grid.setColumnCount(Math.max(1, Math.min(3, itemViews.size())));
        for (View item : itemViews) {
            grid.addView(item);
        }
        return grid;
    }
}
