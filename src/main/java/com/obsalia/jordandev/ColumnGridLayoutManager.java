package com.obsalia.jordandev;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * On wide screens this picks the column count whose width best matches screen width divided by the
 * default count.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

	/**
	 * A weak reference, so a detached RecyclerView is not kept alive; it is cleared on detach.
	 */
	protected WeakReference<RecyclerView> recyclerView = new WeakReference<RecyclerView>(null);

	/**
	 * The count given to the constructor, the default for each computeSpanCount.
	 */
	protected int columns;

	public ColumnGridLayoutManager(final Context context, final int columns) {

		super(context, columns);
		this.columns = columns;
	}

	protected final int computeSpanCount(final int defaultColumns) {

		RecyclerView rv = recyclerView.get();

		if (rv == null) {
			return defaultColumns;
		}

		// A width of 0 means the view is not laid out yet; the listener recomputes once it is.
		if (rv.getWidth() == 0) {
			// View still not laid out, wait and then in onGlobalLayout we'll
			// properly
			// update our columns
			rv.getViewTreeObserver().addOnGlobalLayoutListener(
					new ColumnLayoutListener(rv));
			return defaultColumns;
		} else {
			Context context = rv.getContext();

			if (DisplayUtils.isWideScreen(context)) {
				final int rvWidth = rv.getWidth();
				final int screenWidth = DisplayUtils.getScreenWidth(context);

				// Example: screen 1200 and default 3 give target 400. With rv width 1600: 3 → 533
				// (diff 133), 4 → 400 (diff 0), 5 → 320 (diff 80, stop), so 4 is chosen.
				final int target = screenWidth / defaultColumns;

				int prevDiff = Integer.MAX_VALUE;
				int newColumnCount = defaultColumns;

				// This tries at most defaultColumns to defaultColumns + 8. It stops as soon as the
				// difference grows; an equal difference keeps the smaller count.
				for (int i = 0; i < 9; i++) {
					final int newCount = defaultColumns + i;

					final int widthDiff = Math.abs((rvWidth / newCount)
							- target);

					if (widthDiff < prevDiff) {
						prevDiff = widthDiff;
						newColumnCount = newCount;

					} else if (widthDiff > prevDiff) {
						break;
					}
				}

				return newColumnCount;
			} else {
				return defaultColumns;
			}
		}
	}

	@Override
	public void onAttachedToWindow(final RecyclerView view) {

		super.onAttachedToWindow(view);

		recyclerView = new WeakReference<RecyclerView>(view);

		setSpanCount(computeSpanCount(columns));
	}

	@Override
	public void onDetachedFromWindow(final RecyclerView view,
			final RecyclerView.Recycler recycler) {

		super.onDetachedFromWindow(view, recycler);

		recyclerView = new WeakReference<RecyclerView>(null);
	}

	/**
	 * Recomputes the span count once the RecyclerView has been laid out.
	 */
	protected final class ColumnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

		private RecyclerView recyclerView;

		/**
		 * @param recyclerView
		 */
		public ColumnLayoutListener(final RecyclerView recyclerView) {

			super();

			this.recyclerView = recyclerView;
		}

		@SuppressWarnings("deprecation")
		@Override
		public final void onGlobalLayout() {

			// The listener removes itself first so it runs for a single layout pass.
			// Before API 16 only the deprecated removal method exists.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			} else {
				recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}

			// This assumes the RecyclerView's layout manager is a GridLayoutManager.
			GridLayoutManager glm = (GridLayoutManager) recyclerView.getLayoutManager();
			glm.setSpanCount(computeSpanCount(columns));
		}
	}
}
