/*
 * Picks a GridLayoutManager column count that adapts to landscape width. The base count given to
 * setSpanCount is kept in a field, while the count passed to the superclass is recomputed from it
 * when the manager attaches to a RecyclerView or, if the view has no width yet, after its next
 * global layout pass. The view is held only weakly and is dropped on detach, so a computation with
 * no view returns the base count.
 */
package com.telnevio.suaragereja;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
	protected WeakReference<RecyclerView> recyclerViewRef =
		new WeakReference<RecyclerView>(null);
	/**
	 * Base column count, written only by setSpanCount, so recomputed counts never feed into the
	 * next computation.
	 */
	protected int spanCount;

	public ColumnGridLayoutManager(Context context, int spanCount) {
		super(context, spanCount);
	}

	// Settings & Data Accessor Methods
	
	@Override
	public void setSpanCount(int spanCount)
	{
		super.setSpanCount(spanCount);
		
		this.spanCount = spanCount;
	}

	/**
	 * Returns the default unchanged when no view is attached, in portrait, or before layout; at
	 * width 0 it also registers a listener that retries once layout has run.
	 */
	protected final int computeSpanCount(int defaultSpanCount)
	{
		final RecyclerView recyclerView = this.recyclerViewRef.get();

		if (recyclerView == null)
		{
			return defaultSpanCount;
		}
		else if (recyclerView.getWidth() == 0)
		{
			recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
				new SpanCountUpdater(recyclerView));

			return defaultSpanCount;
		}

		final Context context = recyclerView.getContext();

		if (ScreenUtils.isLandscape(context))
		{
			// Pick the column count whose column width best matches the target column width.
			final int width = recyclerView.getWidth();
			// Example: portrait width 1080 and default 3 give a target of 360; at landscape width
			// 1920 the differences for 3, 4 and 5 columns are 280, 120 and 24, then 40 for 6,
			// which exceeds the previous one, so 5 is returned.
			final int targetColumnWidth =
				ScreenUtils.getPortraitScreenWidth(context) / defaultSpanCount;
			int bestDifference = Integer.MAX_VALUE;
			int bestSpanCount = defaultSpanCount;
			int previousDifference = Integer.MAX_VALUE;

			// Tries at most nine counts, from the default up to default plus eight, and stops
			// early once the difference starts growing.
			for (int offset = 0; offset < 9; offset++)
			{
				final int candidateSpanCount = defaultSpanCount + offset;
				final int difference =
					Math.abs(width / candidateSpanCount - targetColumnWidth);

				if (difference < bestDifference)
				{
					bestSpanCount = candidateSpanCount;
					bestDifference = difference;
				}
				else if (difference > previousDifference)
				{
					return bestSpanCount;
				}

				previousDifference = difference;
			}

			return bestSpanCount;
		}

		return defaultSpanCount;
	}

	protected final class SpanCountUpdater
		implements ViewTreeObserver.OnGlobalLayoutListener
	{
		private RecyclerView recyclerView;
		
		public SpanCountUpdater(RecyclerView recyclerView)
		{
			this.recyclerView = recyclerView;
		}

		@SuppressWarnings("deprecation")
        @Override
		public final void onGlobalLayout() {
			final View target = this.recyclerView;
			
			// The listener removes itself first so it fires only once per registration; below
			// Jelly Bean only the older method name exists.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
			{
				target.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			}
			else
			{
				target.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}
							
			// The computed count is not kept as the base count.
			ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
		}
	}

	@Override
	public void onAttachedToWindow(RecyclerView recyclerView) {
		super.onAttachedToWindow(recyclerView);

		// Recording the view lets computeSpanCount read its width and context.
		this.recyclerViewRef = new WeakReference<RecyclerView>(recyclerView);
		super.setSpanCount(computeSpanCount(this.spanCount));
	}

	@Override
	public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
		super.onDetachedFromWindow(recyclerView, recycler);
		// Clearing the reference makes later computations fall back to the base count.
		this.recyclerViewRef = new WeakReference<RecyclerView>(null);
	}
}
