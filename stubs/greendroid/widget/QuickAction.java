/*
 * Stand-in for GreenDroid's QuickAction, which no registry serves: one entry (icon and title) of a
 * QuickActionWidget.
 */
package greendroid.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class QuickAction {

    final Drawable mDrawable;
    final CharSequence mTitle;

    public QuickAction(Context ctx, int drawableId, int titleId) {
        this(ctx, drawableId, ctx.getText(titleId));
    }

    public QuickAction(Context ctx, int drawableId, CharSequence title) {
        mDrawable = ctx.getDrawable(drawableId);
        mTitle = title;
    }
}
