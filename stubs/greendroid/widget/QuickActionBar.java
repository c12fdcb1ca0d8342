/*
 * Stand-in for GreenDroid's QuickActionBar, which no registry serves: a QuickActionWidget showing
 * its actions in one scrollable row.
 */
package greendroid.widget;

import android.content.Context;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import java.util.List;

public class QuickActionBar extends QuickActionWidget {

    public QuickActionBar(Context context) {
        super(context);
    }

    @Override
    protected View createContentView(List<View> itemViews) {
        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(LinearLayout.HORIZONTAL);
        for (View item : itemViews) {
            row.addView(item);
        }
        HorizontalScrollView scroller = new HorizontalScrollView(getContext());
        scroller.addView(row);
        return scroller;
    }
}
