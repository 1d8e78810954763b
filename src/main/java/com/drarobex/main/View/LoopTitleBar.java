/*
 * Builds the title bar in code, not from a layout, as one horizontal row with fixed ids. The back
 * glyph is on the left. The title takes all the remaining width. The right group stays hidden
 * until setRightButton fills and shows it. A layout can still set the title through android:text.
 */
package com.drarobex.main.View;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.abglvcha.main.R;

import unnamed.AppUtils;

/**
 * The app's title bar: a back button that acts as the back key, a centred title (android:text in
 * a layout) and an optional right button with an icon and/or a text.
 */
public class LoopTitleBar extends LinearLayout {

    public TextView backView;
    public TextView titleView;
    public LinearLayout rightGroup;
    public ImageView rightIcon;
    public TextView rightText;

    public LoopTitleBar(Context context) {
        // With null attrs, no android:text is read, so the title starts empty.
        this(context, null);
    }

    public LoopTitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // The bar is at least 48dp high with 12dp side padding. Both sizes are converted to pixels
        // for this context.
        setMinimumHeight(AppUtils.dpToPxFromContext(context, 48));
        int padding = AppUtils.dpToPxFromContext(context, 12);
        setPadding(padding, 0, padding, 0);

        backView = new TextView(context);
        backView.setId(R.id.title_bar_back);
        // The back arrow is a text glyph, not an image. Its right padding reuses the 12dp side
        // padding to keep it apart from the title.
        backView.setText("\u2039");
        backView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
        backView.setTextColor(Color.BLACK);
        backView.setPadding(0, 0, padding, 0);
        // The click goes through the host Activity's onBackPressed, so any override there still
        // applies, such as DrarobexWebActivity stepping back through page history. When the
        // context is not an Activity itself, the click does nothing.
        backView.setOnClickListener(v -> {
            if (getContext() instanceof Activity) {
                ((Activity) getContext()).onBackPressed();
            }
        });
        addView(backView, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        titleView = new TextView(context);
        titleView.setId(R.id.title_bar_title);
        titleView.setGravity(Gravity.CENTER);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        titleView.setTextColor(Color.BLACK);
        titleView.setSingleLine(true);
        // A width of 0 with weight 1 gives the title all the space left between the back view and
        // the right group.
        addView(titleView, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        rightGroup = new LinearLayout(context);
        rightGroup.setId(R.id.title_bar_right_group);
        rightGroup.setOrientation(HORIZONTAL);
        rightGroup.setGravity(Gravity.CENTER_VERTICAL);
        // INVISIBLE keeps the group out of sight until setRightButton makes it VISIBLE.
        rightGroup.setVisibility(INVISIBLE);
        rightIcon = new ImageView(context);
        rightGroup.addView(rightIcon, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        rightText = new TextView(context);
        rightText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        rightText.setTextColor(Color.BLACK);
        rightGroup.addView(rightText, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        addView(rightGroup, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        if (attrs != null) {
            // Only android:text is read from the attributes, and the TypedArray is recycled
            // straight after. If the attribute is missing, the title stays empty.
            TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.text});
            CharSequence title = a.getText(0);
            a.recycle();
            if (title != null) {
                setTitle(title);
            }
        }
    }

    public void setTitle(int resId) {
        titleView.setText(resId);
    }

    public void setTitle(CharSequence title) {
        titleView.setText(title);
    }

    public CharSequence getTitle() {
        return titleView.getText();
    }

    /**
     * Shows the right button with an icon and a text (0 leaves either out).
     */
    public void setRightButton(int iconRes, int textRes, OnClickListener listener) {
        // Text colour 0 leaves rightText's current colour as it is.
        setRightButton(iconRes, 0, textRes, listener);
    }

    /**
     * As above, with the text in the given colour (0 keeps the default).
     */
    public void setRightButton(int iconRes, int textColor, int textRes, OnClickListener listener) {
        // Each part that gets 0 is set to GONE and takes no room. For example, setRightButton(0,
        // R.string.x, listener) shows only the text.
        if (iconRes != 0) {
            rightIcon.setImageResource(iconRes);
            rightIcon.setVisibility(VISIBLE);
        } else {
            rightIcon.setVisibility(GONE);
        }
        if (textRes != 0) {
            rightText.setText(textRes);
            rightText.setVisibility(VISIBLE);
        } else {
            rightText.setVisibility(GONE);
        }
        // A colour of 0 does not reset the colour, so a colour set by an earlier call stays.
        if (textColor != 0) {
            rightText.setTextColor(textColor);
        }
        // The listener sits on the whole group, so a tap on either the icon or the text triggers
        // it.
        rightGroup.setOnClickListener(listener);
        rightGroup.setVisibility(VISIBLE);
    }

    public void setRightAction(int iconRes, int textRes, OnClickListener listener) {
        // Same as the three-argument setRightButton.
        setRightButton(iconRes, textRes, listener);
    }
}
