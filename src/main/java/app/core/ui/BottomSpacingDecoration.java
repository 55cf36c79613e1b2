/*
 * RecyclerView decoration that leaves a gap of spacing pixels below every item, including the
 * last, and sets nothing on the other sides.
 */
package app.core.ui;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class BottomSpacingDecoration extends RecyclerView.ItemDecoration
{

	public final int spacing;

	public BottomSpacingDecoration(int spacing) {
		this.spacing = spacing;
	}

	@Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {

		outRect.bottom = spacing;
	}
}
