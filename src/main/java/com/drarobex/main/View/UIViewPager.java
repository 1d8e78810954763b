package com.drarobex.main.View;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

/**
 * The main screen's tab pager: a ViewPager that pages on swipes and on setCurrentItem.
 */
public class UIViewPager extends ViewPager {

    public UIViewPager(Context context) {
        super(context);
    }

    public UIViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
