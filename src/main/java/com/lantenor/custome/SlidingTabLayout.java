/*
 * Builds one bold, all-caps TextView per adapter page inside a horizontal LinearLayout (TabStrip)
 * and scrolls so the current tab stays near the left edge. setViewPager registers
 * InternalPageListener and fills the strip. From then on, page-scroll callbacks move the indicator
 * position stored in TabStrip and scroll this view, while page selection updates each tab's
 * selected state and so its text colour. Tabs are built only in setViewPager, so changed page
 * counts or titles need another setViewPager call.
 */
package com.lantenor.custome;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A strip of tabs over a ViewPager: one text tab per page title, a line under the selected tab in
 * the colorizer's colour that follows the page as it scrolls, and a tap on a tab shows its page.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    public interface TabColorizer {
        int getIndicatorColor(int position);
    }

    private static final int TITLE_OFFSET_DIPS = 24;
    private static final int TAB_PADDING_DIPS = 16;
    private static final int TAB_TEXT_SIZE_SP = 12;
    private static final int INDICATOR_THICKNESS_DIPS = 3;
    private static final int DEFAULT_INDICATOR_COLOR = 0xFF33B5E5;

    /**
     * Pixel gap kept to the left of the selected tab after scrolling, so the edge of the previous
     * tab stays visible.
     */
    private final int titleOffset;
    private final TabStrip tabStrip;
    /**
     * Read only while tabs are built, so changing it after setViewPager has no effect until
     * setViewPager is called again.
     */
    private boolean distributeEvenly;
    private ViewPager viewPager;
    private final ViewPager.OnPageChangeListener pageListener = new InternalPageListener();

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setHorizontalScrollBarEnabled(false);
        setFillViewport(true);
        titleOffset = dp(TITLE_OFFSET_DIPS);
        tabStrip = new TabStrip(context);
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    public void setCustomTabColorizer(TabColorizer tabColorizer) {
        tabStrip.colorizer = tabColorizer;
        tabStrip.invalidate();
    }

    public void setDistributeEvenly(boolean distributeEvenly) {
        this.distributeEvenly = distributeEvenly;
    }

    public void setViewPager(ViewPager viewPager) {
        // Unhooks the old pager first so a replaced pager no longer moves this strip, then clears
        // the old tabs; passing null leaves the strip empty and unattached.
        if (this.viewPager != null) {
            this.viewPager.removeOnPageChangeListener(pageListener);
        }
        tabStrip.removeAllViews();
        this.viewPager = viewPager;
        if (viewPager != null) {
            viewPager.addOnPageChangeListener(pageListener);
            populateTabStrip();
        }
    }

    private void populateTabStrip() {
        PagerAdapter adapter = viewPager.getAdapter();
        // With no adapter there are no titles, so the strip stays empty until setViewPager is
        // called again with an adapter set.
        if (adapter == null) {
            return;
        }
        int current = viewPager.getCurrentItem();
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView tab = createTabView();
            tab.setText(adapter.getPageTitle(i));
            LinearLayout.LayoutParams lp;
            // Even distribution gives every tab width 0 and weight 1, so four tabs each get a
            // quarter of the strip; otherwise each tab is as wide as its text and padding.
            if (distributeEvenly) {
                lp = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f);
            } else {
                lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            }
            final int position = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(position);
                }
            });
            tab.setSelected(i == current);
            tabStrip.addView(tab, lp);
        }
        tabStrip.onPageChanged(current, 0f);
    }

    private TextView createTabView() {
        TextView tab = new TextView(getContext());
        tab.setGravity(Gravity.CENTER);
        tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, TAB_TEXT_SIZE_SP);
        tab.setTypeface(Typeface.DEFAULT_BOLD);
        tab.setAllCaps(true);
        tab.setSingleLine(true);
        // Selected tabs use the dark colour and all others the grey one. The state list is matched
        // in order, so the empty state set must stay last as the fallback.
        tab.setTextColor(new ColorStateList(
                new int[][]{new int[]{android.R.attr.state_selected}, new int[]{}},
                new int[]{0xFF212121, 0xFF757575}));
        TypedValue outValue = new TypedValue();
        if (getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true)) {
            tab.setBackgroundResource(outValue.resourceId);
        }
        int padding = dp(TAB_PADDING_DIPS);
        tab.setPadding(padding, padding, padding, padding);
        return tab;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (viewPager != null) {
            scrollToTab(viewPager.getCurrentItem(), 0);
        }
    }

    private void scrollToTab(int tabIndex, int positionOffset) {
        View selected = tabStrip.getChildAt(tabIndex);
        if (selected == null) {
            return;
        }
        int targetScrollX = selected.getLeft() + positionOffset;
        // The first tab at rest keeps scroll 0, while any later tab or any partial scroll pulls
        // back by titleOffset. Example: tab 2 with left 300 px and titleOffset 48 px (24 dp at
        // density 2) scrolls to 252.
        if (tabIndex > 0 || positionOffset > 0) {
            targetScrollX -= titleOffset;
        }
        scrollTo(targetScrollX, 0);
    }

    private int dp(int dips) {
        // Rounds to the nearest pixel: 3 dp at density 1.5 is 4.5, plus 0.5 gives 5 px.
        return (int) (dips * getResources().getDisplayMetrics().density + 0.5f);
    }

    private class InternalPageListener implements ViewPager.OnPageChangeListener {
        /**
         * Tracks the drag state so onPageSelected can tell a selection made at rest from one
         * reported mid-swipe.
         */
        private int scrollState = ViewPager.SCROLL_STATE_IDLE;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // Guards against positions with no tab built, since tabs are not rebuilt when the
            // adapter changes.
            if (position < 0 || position >= tabStrip.getChildCount()) {
                return;
            }
            tabStrip.onPageChanged(position, positionOffset);
            View tab = tabStrip.getChildAt(position);
            // The scroll offset is the swipe fraction times the tab width: halfway across a 200 px
            // tab adds 100 px.
            scrollToTab(position, tab != null ? (int) (positionOffset * tab.getWidth()) : 0);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            scrollState = state;
        }

        @Override
        public void onPageSelected(int position) {
            // During a drag or settle, onPageScrolled already moves the indicator, so the
            // indicator and scroll are placed here only for a selection made while no scroll is in
            // progress.
            if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
                tabStrip.onPageChanged(position, 0f);
                scrollToTab(position, 0);
            }
            for (int i = 0; i < tabStrip.getChildCount(); i++) {
                tabStrip.getChildAt(i).setSelected(position == i);
            }
        }
    }

    /** The row of tabs; draws the indicator under the selected one. */
    private static class TabStrip extends LinearLayout {
        private final Paint paint = new Paint();
        private final int thickness;
        private TabColorizer colorizer;
        private int selectedPosition;
        private float selectionOffset;

        TabStrip(Context context) {
            super(context);
            setWillNotDraw(false);
            setOrientation(HORIZONTAL);
            thickness = (int) (INDICATOR_THICKNESS_DIPS * getResources().getDisplayMetrics().density + 0.5f);
        }

        void onPageChanged(int position, float positionOffset) {
            selectedPosition = position;
            selectionOffset = positionOffset;
            invalidate();
        }

        private int colorAt(int position) {
            return colorizer != null ? colorizer.getIndicatorColor(position) : DEFAULT_INDICATOR_COLOR;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int count = getChildCount();
            // Nothing is drawn with no tabs or with a position past the last one, which avoids
            // reading a null child.
            if (count == 0 || selectedPosition >= count) {
                return;
            }
            View selected = getChildAt(selectedPosition);
            float left = selected.getLeft();
            float right = selected.getRight();
            int color = colorAt(selectedPosition);
            // Mid-swipe, the bar moves toward the next tab. Example: offset 0.25 from a tab
            // spanning 0..100 toward one spanning 100..250 draws from 25 to 137.5, and the colours
            // are mixed by the same fraction.
            if (selectionOffset > 0f && selectedPosition < count - 1) {
                View next = getChildAt(selectedPosition + 1);
                left = selectionOffset * next.getLeft() + (1f - selectionOffset) * left;
                right = selectionOffset * next.getRight() + (1f - selectionOffset) * right;
                color = blend(colorAt(selectedPosition + 1), color, selectionOffset);
            }
            paint.setColor(color);
            int height = getHeight();
            canvas.drawRect(left, height - thickness, right, height, paint);
        }

        /**
         * Mixes each channel linearly, with ratio weighting color1. Alpha is dropped, so the
         * result is opaque. Example: ratio 0.5 of red 255 and 0 gives 127, since the cast
         * truncates.
         */
        private static int blend(int color1, int color2, float ratio) {
            float inverse = 1f - ratio;
            return Color.rgb(
                    (int) (Color.red(color1) * ratio + Color.red(color2) * inverse),
                    (int) (Color.green(color1) * ratio + Color.green(color2) * inverse),
                    (int) (Color.blue(color1) * ratio + Color.blue(color2) * inverse));
        }
    }
}
