/*
 * Builds a bottom bar whose duration is set to indefinite, attached to a suitable ancestor of a
 * given view. make walks up from the view itself and stops at the first CoordinatorLayout or at
 * the window content frame. Along the way it keeps the most recent other FrameLayout as a fallback
 * parent. It then inflates the support library's snackbar content layout into that parent and sets
 * the message text. The nested layout re-measures full-width children to the padded width.
 */
package app.sesame;

import android.content.Context;
import android.support.design.widget.BaseTransientBottomBar;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.SnackbarContentLayout;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

/**
 * 通知バー.
 * 
 * 
 */
public final class Snackbar extends BaseTransientBottomBar<Snackbar> {

	/**
	 * 通知バー.
	 * 
	 * @param parent
	 *          ViewGroup
	 * @param content
	 *          コンテンツ Content.
	 * @param contentViewCallback
	 *          Callback.
	 */
	private Snackbar(
			final ViewGroup parent,
			final View content,
			final android.support.design.snackbar.ContentViewCallback contentViewCallback) {
		super(parent, content, contentViewCallback);
	}

	/**
	 * Make.
	 * 
	 * @param view
	 *          View.
	 * @return Snackbar
	 */
	public static Snackbar make(final View view) {
		// The message text is fetched from the starting view's resources by numeric id before the
		// walk, so it does not depend on which parent is chosen.
		final CharSequence text = view.getResources().getText(2131689938);
		ViewGroup parent = null;
		View target = view;
		// The loop climbs one ancestor per pass and ends when the chain leaves the View hierarchy.
		do {
			if (target instanceof CoordinatorLayout) {
				// 通知を表示する親となるCoordinatorLayoutを直接見つける事ができたので、
				// これを通知を表示す親となるViewGroupとして使う.
				parent = (ViewGroup) target;
				break;
			} else if (target instanceof FrameLayout) {
				if (target.getId() == android.R.id.content) {
					// コンテンツ
					parent = (ViewGroup) target;
					// The content frame is recognised by id, so ordinary FrameLayouts do not end
					// the search.
					break;
				} else {
					// コンテンツ以外の親のFrameLayoutが見つかった時に、
					// コンテンツを見つける前にCoordinatorLayoutを見つける事を期待し、
					// とりあえずFrameLayoutまでを通知の表示親に使う.
					parent = (ViewGroup) target;
				}
			}
			if (target != null) {
				// 親Viewを取得する.
				final ViewParent parentView = target.getParent();
				// The root view's parent is not a View, so the walk ends at the window root.
				if (parentView instanceof View) {
					target = (View) parentView;
				} else {
					// 親Viewが見つからない.
					target = null;
				}
			}
		} while (target != null);

		// Reached when neither the view nor any ancestor was a CoordinatorLayout or FrameLayout.
		if (parent == null) {
			throw new IllegalArgumentException(
					"No suitable parent found from the given view. Please provide a valid view.");
		}

		// attachToRoot is false, so the parent only supplies layout params here; the new Snackbar
		// instance does the attaching.
		final SnackbarContentLayout content = (SnackbarContentLayout) LayoutInflater
				.from(parent.getContext()).inflate(
						android.support.design.R.layout.design_layout_snackbar_include, parent, false);
		// The inflated layout serves as both the content view and its animation callback.
		final Snackbar snackbar = new Snackbar(parent, content, content);
		((SnackbarContentLayout) snackbar.view.getChildAt(0)).getMessageView().setText(text);
		snackbar.setDuration(LENGTH_INDEFINITE);
		return snackbar;
	}

	/**
	 * 通知バー のレイアウト.
	 */
	public static final class SnackbarLayout extends BaseTransientBottomBar.SnackbarBaseLayout {
		/**
		 * 通知バーのレイアウト.
		 * 
		 * @param context
		 *          Context
		 */
		public SnackbarLayout(final Context context) {
			super(context);
		}

		/**
		 * 通知バーのレイアウト.
		 * 
		 * @param context
		 *          Context
		 * @param attrs
		 *          AttributeSet
		 */
		public SnackbarLayout(final Context context, final AttributeSet attrs) {
			super(context, attrs);
		}

		@Override
		protected final void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			final int childCount = getChildCount();
			// Example: a measured width of 400 with 16 padding on each side gives 368.
			final int availableWidth = getMeasuredWidth() - getPaddingLeft()
					- getPaddingRight();
			for (int i = 0; i < childCount; i++) {
				final View child = getChildAt(i);
				// Only MATCH_PARENT children are re-measured: EXACTLY at the padded width, keeping
				// the height from the first pass.
				if (child.getLayoutParams().width == LayoutParams.MATCH_PARENT) {
					child.measure(
							View.MeasureSpec.makeMeasureSpec(availableWidth, View.MeasureSpec.EXACTLY),
							View.MeasureSpec.makeMeasureSpec(
									child.getMeasuredHeight(),
									View.MeasureSpec.EXACTLY));
				}
			}
		}
	}
}
