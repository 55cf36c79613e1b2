package com.dalvotix.patient.utensil;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.util.InfinitePagerAdapter;

/**
 * A ViewPager that loops: the adapter is wrapped in an InfinitePagerAdapter, and landing on one of
 * its two edge copies jumps without animation to the real page it shows.
 */
public class LoopViewPager extends ViewPager {

    public InfinitePagerAdapter infiniteAdapter;
    public int scrollState = SCROLL_STATE_IDLE;

    public LoopViewPager(Context context) {
        this(context, null);
    }

    public LoopViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        addOnPageChangeListener(new SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Posted: ViewPager scrolls to the selected page after telling its listeners.
                if (scrollState == SCROLL_STATE_IDLE)
                    post(new Runnable() {
                        @Override
                        public void run() {
                            leaveEdgeCopy();
                        }
                    });
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                scrollState = state;
                if (state == SCROLL_STATE_IDLE)
                    leaveEdgeCopy();
            }
        });
    }

    public final void leaveEdgeCopy() {
        if (infiniteAdapter == null || infiniteAdapter.getRealCount() == 0)
            return;
        int position = getCurrentItem();
        if (position < infiniteAdapter.getFirstPosition() || position > infiniteAdapter.getLastPosition())
            setCurrentItem(infiniteAdapter.getVirtualPosition(infiniteAdapter.getRealPosition(position)), false);
    }

    @Override
    public void setAdapter(PagerAdapter adapter) {
        infiniteAdapter = new InfinitePagerAdapter(adapter);
        super.setAdapter(infiniteAdapter);
        setCurrentItem(infiniteAdapter.getFirstPosition(), false);
    }
}
