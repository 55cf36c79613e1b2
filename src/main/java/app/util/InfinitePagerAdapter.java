package app.util;

import android.os.Parcelable;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import e.l.a.m_2;
import e.l.a.o_2;

public class InfinitePagerAdapter extends e.a0.a.a {

	public e.a0.a.a wrappedAdapter;
    public SparseArray<CachedItem> cachedItems = new SparseArray<>();
    public boolean cacheEnabled;

    public InfinitePagerAdapter(e.a0.a.a adapter) {
		this.wrappedAdapter = adapter;
	}

    public e.a0.a.a getWrappedAdapter() {
        return wrappedAdapter;
    }

	@Override
	public int a() {
		// There are two extra positions, one before the first real item and one after the last.
		return getRealCount() + 2;
	}

    public int getRealCount() {
        return wrappedAdapter.a();
    }

    public final int getFirstPosition() {
        return 1;
    }

    public final int getLastPosition() {
        return getFirstPosition() + getRealCount() - 1;
    }

    public int getRealPosition(int position) {
        int realCount = getRealCount();
        // With no real items, every position maps to 0.
        if (realCount == 0) {
            return 0;
        }

        // Positions 0 and count+1 are wrap-around copies. With 3 real items, positions 0..4 map to
        // 2,0,1,2,0. The negative remainder from position 0 is corrected below.
        int realPosition = (position - 1) % realCount;
        if (realPosition < 0) {
            realPosition += realCount;
        }

        return realPosition;
    }

    /**
     * This is the inverse of getRealPosition for 0..count-1, so real index 0 is position 1.
     */
    public int getVirtualPosition(int position) {
        return position + 1;
    }

    @Override
	public Object a(ViewGroup container, int position) {
        // For m_2 and o_2 adapters the position is passed on unmapped.
        boolean adapterWithNoCachingSupport = wrappedAdapter instanceof m_2 || wrappedAdapter instanceof o_2;

        int realPosition = adapterWithNoCachingSupport ? position : getRealPosition(position);
        if (cacheEnabled) {
            CachedItem cachedItem = cachedItems.get(position);
            if (cachedItem != null) {
                cachedItems.remove(position);
                return cachedItem.item;
            }
        }
		return wrappedAdapter.a(container, realPosition);
	}

	@Override
	public void a(ViewGroup container) {
		wrappedAdapter.a(container);
	}

	@Override
	public void a(ViewGroup container, int position, Object keyedObject) {
        int firstPosition = getFirstPosition();
        int lastPosition = getLastPosition();

        boolean adapterWithNoCachingSupport = wrappedAdapter instanceof m_2 || wrappedAdapter instanceof o_2;

        int realPosition = adapterWithNoCachingSupport ? position : getRealPosition(position);
        // With caching on, items at the first and last real positions are kept instead of being
        // handed back to the wrapped adapter. a(container, position) returns and drops them when
        // that position is requested again.
        if (cacheEnabled && (position == firstPosition || position == lastPosition)) {
            cachedItems.put(position, new CachedItem(container, realPosition, keyedObject));
        } else {
            wrappedAdapter.a(container, realPosition, keyedObject);
        }
	}

    public void setCacheEnabled(boolean cacheEnabled) {
        this.cacheEnabled = cacheEnabled;
    }

    @Override
	public boolean a(View view, Object keyedObject) {
		return wrappedAdapter.a(view, keyedObject);
	}

	@Override
	public void b(ViewGroup container) {
		wrappedAdapter.b(container);
	}

	@Override
	public Parcelable b() {
		return wrappedAdapter.b();
	}

	@Override
	public void a(Parcelable bundle, ClassLoader classLoader) {
		wrappedAdapter.a(bundle, classLoader);
	}

    @Override
    public void b(ViewGroup container, int position, Object object) {
        wrappedAdapter.b(container, position, object);
    }

    public static class CachedItem {
        public Object item;

        /**
         * Only the item is kept. The container and position are not stored.
         */
        public CachedItem(ViewGroup container, int position, Object item) {
            this.item = item;
        }
    }
}
