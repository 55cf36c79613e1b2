/*
 * RecyclerView decoration that reserves space before each item and paints a drawable divider into
 * it, for linear layouts only. getItemOffsets makes the room and onDrawOver draws into it. Both
 * resolve the orientation lazily through getOrientation, which caches the LinearLayoutManager's
 * value and throws for any other layout manager. includeFirst adds a divider before the first item
 * and includeLast adds one after the last.
 */
package app.core.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class DividerDecoration extends RecyclerView.ItemDecoration {

	public Drawable divider;
	public boolean includeFirst = false;
	public boolean includeLast = false;
	/**
	 * -1 means not yet resolved; once resolved it holds LinearLayoutManager's constant, where 1 is
	 * vertical and 0 is horizontal, and it is never re-read.
	 */
	public int orientation = -1;

	public DividerDecoration(Context context, int drawable) {
		divider = ContextCompat.getDrawable(context, drawable);
	}

	@Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
		super.getItemOffsets(outRect, view, parent, state);
		// Without a drawable no space is reserved.
		if (divider == null) {
			return;
		}
		final int position = parent.getChildAdapterPosition(view);
		// Nothing is reserved when getChildAdapterPosition gives -1, nor for index 0 unless includeFirst is set.
		if (position == -1
				|| (position == 0 && !includeFirst)) {
			return;
		}

		if (orientation == -1) {
			getOrientation(parent);
		}

		if (orientation == 1) { // VERTICAL
			// A vertical list reserves space above the item equal to the drawable's height, so a 2
			// px drawable pushes each item down 2 px.
			outRect.top = divider.getIntrinsicHeight();
			// The last adapter item also gets matching space below it, for the trailing divider
			// drawn in onDrawOver.
			if (includeLast && position == state.getItemCount() - 1) {
				outRect.bottom = outRect.top;
			}
		} else {
			outRect.left = divider.getIntrinsicWidth();
			if (includeLast && position == state.getItemCount() - 1) {
				outRect.right = outRect.left;
			}
		}
	}

	@Override
    public void onDrawOver(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
		// With no drawable, only the default drawing from the superclass runs.
		if (divider == null) {
			super.onDrawOver(canvas, parent, state);
			return;
		}

		if (orientation == -1) {
			getOrientation(parent);
		}

		int childCount = parent.getChildCount();
		int top = 0;
		int left = 0;
		int right = 0;
		int bottom = 0;
		int size;
		// A vertical divider spans the padded width and a horizontal one spans the padded height;
		// the loop then fills in the other two bounds.
		if (orientation == 1) {
			size = divider.getIntrinsicHeight();
			left = parent.getPaddingLeft();
			right = parent.getWidth() - parent.getPaddingRight();
		} else {
			size = divider.getIntrinsicWidth();
			top = parent.getPaddingTop();
			bottom = parent.getHeight() - parent.getPaddingBottom();
		}

		// Skipping index 0 counts visible children, not adapter positions.
		int childIndex = includeFirst ? 0 : 1;
		for (int i = childIndex; i < childCount; i++) {
			final View child = parent.getChildAt(i);
			final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child
					.getLayoutParams();
			if (orientation == 1) {
				// The divider sits just before the child's margin, in the space reserved by
				// getItemOffsets: top 100, margin 0, size 2 gives bounds 98 to 100.
				top = child.getTop() - params.topMargin - size;
				bottom = top + size;
			} else { // HORIZONTAL
				left = child.getLeft() - params.leftMargin - size;
				right = left + size;
			}
			divider.setBounds(left, top, right, bottom);
			divider.draw(canvas);
		}

		// The trailing divider is drawn only when the last child matches index state.getItemCount() - 1.
		if (includeLast && childCount > 0) {
			final View child = parent.getChildAt(childCount - 1);
			if (parent.getChildAdapterPosition(child) == state.getItemCount() - 1) {
				final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child
						.getLayoutParams();
				if (orientation == 1) {
					top = child.getBottom() + params.bottomMargin;
					bottom = top + size;
				} else { // HORIZONTAL
					left = child.getRight() + params.rightMargin;
					right = left + size;
				}
				divider.setBounds(left, top, right, bottom);
				divider.draw(canvas);
			}
		}
	}

	public final int getOrientation(RecyclerView parent) {
		if (orientation == -1) {
			// The instanceof check also accepts subclasses of LinearLayoutManager.
			if (parent.getLayoutManager() instanceof LinearLayoutManager) {
				orientation = ((LinearLayoutManager) parent.getLayoutManager())
						.getOrientation();
			} else {
				throw new IllegalStateException(
						"DividerItemDecoration can only be used with a LinearLayoutManager.");
			}
		}
		return orientation;
	}
}
