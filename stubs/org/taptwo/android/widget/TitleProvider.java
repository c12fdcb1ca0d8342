/*
 * Stand-in for android-viewflow's TitleProvider, which no registry serves: gives the title a
 * TitleFlowIndicator shows for a ViewFlow position.
 */
package org.taptwo.android.widget;

public interface TitleProvider {

    String getTitle(int position);
}
