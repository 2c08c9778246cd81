/*
 * Builds a navigation bar on GeneralNavigationBar whose every constructor, after the parent's,
 * runs init to add one plain TextView to the left group and one to the right group, which callers
 * reach through the getters to set text or listeners.
 */
package com.teltedor.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class TextViewNavigationBar extends GeneralNavigationBar {

    private TextView tvLeft;

    private TextView tvRight;
    
    public TextViewNavigationBar(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public TextViewNavigationBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TextViewNavigationBar(Context context) {
        super(context);
        init();
    }

    private void init() {
        Context context = getContext();
        tvLeft = new TextView(context);
        getLeftViewGroup().addView(tvLeft);
        
        tvRight = new TextView(getContext());
        getRightViewGroup().addView(tvRight);
    }
    
    /**
     * Returns the same view that init added, so changes show directly in the bar.
     */
    public TextView getLeftTextView() {
    	return tvLeft;
    }
    
    public TextView getRightTextView() {
    	return tvRight;
    }

}
