/*
 * Offsets grid cells so every gap between columns and rows is spacing pixels, with none on the
 * outer edges.
 */
package com.valnerio.sdk.widget.media.adapter;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * 网格等间距：列与列、行与行之间都是 spacing，外边不留。
 */
public class SpacingDecoration extends RecyclerView.ItemDecoration {
	private final int spanCount;
	private final int spacing;

	public SpacingDecoration(int spanCount, int spacing) {
		this.spanCount = spanCount;
		this.spacing = spacing;
	}

	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
		int position = parent.getChildAdapterPosition(view);
		if (position < 0) {
			return;
		}
		int column = position % spanCount;
		// Each cell gives up the same width in total, so all cells stay equal.
		outRect.left = column * spacing / spanCount;
		outRect.right = spacing - (column + 1) * spacing / spanCount;
		if (position >= spanCount) {
			outRect.top = spacing;
		}
	}
}
