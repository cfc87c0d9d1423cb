/*
 * Stand-in for com.rd.PageIndicatorView (pageindicatorview), which no registry reachable here serves:
 * a plain view that draws nothing, so OnboardingPagerBinding compiles; a host app brings the real one.
 */
package com.rd;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class PageIndicatorView extends View {
    public PageIndicatorView(Context context, AttributeSet attrs) {
        // Ignores attrs, which the real view reads for its settings.
        super(context, attrs);
    }
}
