/*
 * RecyclerView decoration that gives every item the same spacing on all four sides. Neighbouring
 * items therefore sit twice that apart, so spacing 8 leaves 16 pixels between them.
 */
package app.core.ui;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class SpacingDecoration extends RecyclerView.ItemDecoration {

	public final int spacing;

	public SpacingDecoration(int spacing) {
		this.spacing = spacing;
	}

	@Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
		outRect.left = spacing;
		outRect.right = spacing;
		outRect.bottom = spacing;
		outRect.top = spacing;
	}
}
