/*
 * Wraps another PagerAdapter and adds one extra page before and one after its items. Positions are
 * mapped back with modulo, so the extra pages show the wrapped adapter's last and first items,
 * which lets a pager wrap around. Lifecycle, state and view checks are forwarded to the wrapped
 * adapter. When cacheEnabled is set, items destroyed at the first and last real positions are kept
 * and handed back on the next instantiateItem for that position.
 */
package app.util;

import android.os.Parcelable;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;

public class InfinitePagerAdapter extends PagerAdapter {

	public PagerAdapter wrappedAdapter;
    public SparseArray<CachedItem> cachedItems = new SparseArray<>();
    public boolean cacheEnabled;

    public InfinitePagerAdapter(PagerAdapter adapter) {
		this.wrappedAdapter = adapter;
	}

    public PagerAdapter getWrappedAdapter() {
        return wrappedAdapter;
    }

	@Override
	public int getCount() {
		// An empty wrapped adapter still reports two pages, and both map to index 0.
		return getRealCount() + 2;
	}

    public int getRealCount() {
        return wrappedAdapter.getCount();
    }

    public final int getFirstPosition() {
        return 1;
    }

    /**
     * With 3 real items, the first and last real positions are 1 and 3.
     */
    public final int getLastPosition() {
        return getFirstPosition() + getRealCount() - 1;
    }

    /**
     * Maps a virtual position to a wrapped index. With 3 real items, position 0 gives (-1) % 3 =
     * -1, corrected to 2; positions 1 to 3 give 0 to 2, and position 4 gives 0.
     */
    public int getRealPosition(int position) {
        int realCount = getRealCount();
        if (realCount == 0) {
            return 0;
        }

        int realPosition = (position - 1) % realCount;
        if (realPosition < 0) {
            realPosition += realCount;
        }

        return realPosition;
    }

    /**
     * Inverse of getRealPosition for real indexes: index 0 is shown at virtual position 1.
     */
    public int getVirtualPosition(int position) {
        return position + 1;
    }

    @Override
	public Object instantiateItem(ViewGroup container, int position) {
        // For FragmentPagerAdapter and FragmentStatePagerAdapter adapters the position is passed on unmapped.
        boolean adapterWithNoCachingSupport = wrappedAdapter instanceof FragmentPagerAdapter || wrappedAdapter instanceof FragmentStatePagerAdapter;

        int realPosition = adapterWithNoCachingSupport ? position : getRealPosition(position);
        if (cacheEnabled) {
            // The cache is keyed by virtual position, and a hit is removed, so each cached item is
            // handed back only once.
            CachedItem cachedItem = cachedItems.get(position);
            if (cachedItem != null) {
                cachedItems.remove(position);
                return cachedItem.item;
            }
        }
		return wrappedAdapter.instantiateItem(container, realPosition);
	}

	@Override
	public void finishUpdate(ViewGroup container) {
		wrappedAdapter.finishUpdate(container);
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object keyedObject) {
        int firstPosition = getFirstPosition();
        int lastPosition = getLastPosition();

        boolean adapterWithNoCachingSupport = wrappedAdapter instanceof FragmentPagerAdapter || wrappedAdapter instanceof FragmentStatePagerAdapter;

        int realPosition = adapterWithNoCachingSupport ? position : getRealPosition(position);
        // With caching on, items at the first and last real positions are kept instead of being
        // handed back to the wrapped adapter. instantiateItem(container, position) returns and drops them when
        // that position is requested again.
        if (cacheEnabled && (position == firstPosition || position == lastPosition)) {
            cachedItems.put(position, new CachedItem(container, realPosition, keyedObject));
        } else {
            wrappedAdapter.destroyItem(container, realPosition, keyedObject);
        }
	}

    public void setCacheEnabled(boolean cacheEnabled) {
        this.cacheEnabled = cacheEnabled;
    }

    @Override
	public boolean isViewFromObject(View view, Object keyedObject) {
		return wrappedAdapter.isViewFromObject(view, keyedObject);
	}

	@Override
	public void startUpdate(ViewGroup container) {
		wrappedAdapter.startUpdate(container);
	}

	@Override
	public Parcelable saveState() {
		return wrappedAdapter.saveState();
	}

	@Override
	public void restoreState(Parcelable bundle, ClassLoader classLoader) {
		wrappedAdapter.restoreState(bundle, classLoader);
	}

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        // The virtual position is forwarded unmapped.
        wrappedAdapter.setPrimaryItem(container, position, object);
    }

    public static class CachedItem {
        public Object item;

        public CachedItem(ViewGroup container, int position, Object item) {
            this.item = item;
        }
    }
}
