/*
 * Stand-in for android-viewflow's TitleFlowIndicator, which no registry serves: a text view showing
 * the TitleProvider's title for the ViewFlow's current position.
 */
package org.taptwo.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

public class TitleFlowIndicator extends TextView implements FlowIndicator {

    private TitleProvider mTitleProvider;
    private ViewFlow mViewFlow;

    public TitleFlowIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (attrs == null || attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "gravity") == null) {
            setGravity(Gravity.CENTER);
        }
    }

    public void setTitleProvider(TitleProvider provider) {
        mTitleProvider = provider;
        if (mViewFlow != null) {
            onSwitched(null, mViewFlow.getSelectedItemPosition());
        }
    }

    @Override
    public void setViewFlow(ViewFlow view) {
        mViewFlow = view;
        onSwitched(null, view.getSelectedItemPosition());
    }

    @Override
    public void onSwitched(View view, int position) {
        boolean valid = mTitleProvider != null && mViewFlow != null && mViewFlow.getAdapter() != null
                && position >= 0 && position < mViewFlow.getAdapter().getCount();
        // Only the current position's title is shown, as plain text. android-viewflow's
        // TitleFlowIndicator draws the neighbouring titles as well and slides them while the flow
        // scrolls.
        setText(valid ? mTitleProvider.getTitle(position) : "");
    }
}
