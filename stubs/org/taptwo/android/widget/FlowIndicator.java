/*
 * Stand-in for android-viewflow's FlowIndicator, which no registry serves: a view that follows the
 * position of a ViewFlow.
 */
package org.taptwo.android.widget;

public interface FlowIndicator extends ViewFlow.ViewSwitchListener {

    /** Called when the indicator is attached to a ViewFlow. */
    void setViewFlow(ViewFlow view);
}
