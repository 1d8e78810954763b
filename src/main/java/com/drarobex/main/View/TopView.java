/*
 * A ViewPager banner built from a list of CircleItem entries. setData swaps the list and installs
 * a fresh adapter. Each page is an ImageView that loads the item's image URL over a placeholder. A
 * tap reports that page's index to the listener.
 */
package com.drarobex.main.View;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.abglvcha.main.R;

import java.util.ArrayList;

import unnamed.CircleItem;
import unnamed.ImageLoader;

/**
 * Context: 圈子页面顶部的横幅，每页一张图片，点击回调页码
 */
public class TopView extends ViewPager {

    public interface TopViewClickListener {
        void onClick(int position);
    }

    /**
     * A raw list. Every element must be a CircleItem, because instantiateItem casts to that type.
     */
    public ArrayList items = new ArrayList();
    public TopViewClickListener clickListener;

    public TopView(Context context) {
        super(context);
    }

    public TopView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Shows one page per item; null shows nothing.
     */
    public void setData(ArrayList data) {
        items = data != null ? data : new ArrayList();
        // A new adapter on each call makes the pager rebuild its pages from the new list.
        setAdapter(new BannerAdapter());
    }

    public void setTopViewClickListener(TopViewClickListener listener) {
        this.clickListener = listener;
    }

    private class BannerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The key object for each page is the ImageView itself, so matching is by identity.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            ImageView image = new ImageView(getContext());
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            CircleItem item = (CircleItem) items.get(position);
            ImageLoader.with(image).load(item.getImgUrl()).placeholder(R.drawable.circle_default).into(image);
            // The listener is read at tap time, so one set after setData still gets clicks. The
            // position is the one captured when the page was built.
            image.setOnClickListener(v -> {
                if (clickListener != null) {
                    clickListener.onClick(position);
                }
            });
            container.addView(image, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            return image;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the page's view when the pager drops it.
            container.removeView((View) object);
        }
    }
}
