/*
 * Measures an ImageView so its size follows the drawable's aspect ratio inside the space the
 * parent offers. The constructor copies five styled attributes into final fields. onMeasure then
 * takes the available width and height minus padding and may cap them by a fraction of a chosen
 * ancestor's size. For the fitToDrawable flags it replaces one or both measure specs with EXACTLY
 * specs worked out from the drawable's intrinsic size, then hands off to ImageView's own
 * measuring.
 */
package com.lorrerel.fahd_arif2020;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

	/**
	 * Set from bit 1 of fitToDrawable; bit 2 sets matchDrawableHeight, so a value of 3 fits both
	 * sides and 0 fits neither.
	 */
	private final boolean	matchDrawableWidth;
	private final boolean	matchDrawableHeight;
	private final int		parentViewId;
	/**
	 * Fractions applied to the ancestor's height and width in onMeasure; a ratio of 0.5 caps the
	 * content at half the ancestor's size less this view's padding.
	 */
	private final double	heightRatio;
	private final double	widthRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) { this(context, attrs, 0); }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray a = context.obtainStyledAttributes(attrs, ResourceIds.Styleable.AspectRatioImageView, defStyleAttr, 0);

        //noinspection WrongConstant
        matchDrawableWidth  = (a.getInt(R.styleable.AspectRatioImageView_fitToDrawable, 0) & 1) == 1;
        //noinspection WrongConstant
        matchDrawableHeight = (a.getInt(R.styleable.AspectRatioImageView_fitToDrawable, 0) & 2) == 2;
        // View.NO_ID means no ancestor cap. Ratios default to 1.0, and leaving both at 1.0 also
        // turns the cap off.
        parentViewId        =  a.getResourceId(R.styleable.AspectRatioImageView_parentViewId, View.NO_ID);
        widthRatio          =  a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio         =  a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

        // The TypedArray goes back to the pool once every value is copied into fields, so it must
        // not be read after this line.
        a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int horizPadding = getPaddingLeft() + getPaddingRight();
		int vertPadding  = getPaddingTop() + getPaddingBottom();

		// Sizes are worked out without padding. The padding is added back onto the exact sizes
		// handed to super. An UNSPECIFIED size (a scroll container's) sets no bound.
		double maxWidth  = (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED)
				? Double.POSITIVE_INFINITY : MeasureSpec.getSize(widthMeasureSpec)  - horizPadding;
		double maxHeight = (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED)
				? Double.POSITIVE_INFINITY : MeasureSpec.getSize(heightMeasureSpec) - vertPadding;

		// The ancestor cap runs only when an id was given and at least one ratio differs from 1.0.
		if ((parentViewId != View.NO_ID) && ((widthRatio != 1.0d) || (heightRatio != 1.0d))) {
			// Look up the list of ancestors for the parent view with the
			// specified id.
			for (ViewParent p = getParent(); p != null; p = p.getParent()) {
				if (((View) p).getId() == parentViewId) {
					ViewGroup.LayoutParams lp = ((View) p).getLayoutParams();
					if (lp != null) {
						// A positive layout width is a fixed size; MATCH_PARENT and WRAP_CONTENT
						// are negative, so the ancestor's measured width is used instead, which is
						// 0 before it has been measured and then gives no cap. Example: lp.width
						// 500, widthRatio 0.5 and horizontal padding 20 give parentWidth 230.
						int size = (lp.width > 0 ? lp.width : ((View) p).getMeasuredWidth());
						double parentWidth = ((size * widthRatio) - horizPadding);
						double parentHeight;
						if (lp.height > 0) {
							size = lp.height;
							parentHeight = ((size * heightRatio) - vertPadding);
						} else {
							size = ((View) p).getMeasuredHeight();
							parentHeight = ((size * heightRatio) - vertPadding);
						}

						// A cap can only shrink a bound, never widen it, and results of zero or
						// below are ignored.
						if ((parentWidth > 0.0d) && (maxWidth > parentWidth)) {
							maxWidth = parentWidth;
						}

						if ((parentHeight > 0.0d) && (maxHeight > parentHeight)) {
							maxHeight = parentHeight;
						}
					}
					// Only the first ancestor with the matching id is used, even when its layout
					// params are null.
					break;
				}
			}
		}

		Drawable drawable = getDrawable();
		if (drawable != null) {
			if (matchDrawableWidth && matchDrawableHeight) {
				double dWidth  = drawable.getIntrinsicWidth();
				double dHeight = drawable.getIntrinsicHeight();
				// Scales the drawable by the smaller of the two ratios so it fits both bounds.
				// Example: bounds 300x400 and a 200x100 drawable give scales 1.5 and 4, so 1.5 is
				// used and the content becomes 300x150 before padding; adding 0.5 before the cast
				// rounds to the nearest pixel.
				if ((dWidth > 0.0d) && (dHeight > 0.0d) && !Double.isInfinite(Math.min(maxWidth, maxHeight))) {
					double widthScale = Math.abs(maxWidth / dWidth);
					double heightScale = Math.abs(maxHeight / dHeight);
					double calcRatio = Math.min(widthScale, heightScale);
					int w = horizPadding + ((int) ((dWidth * calcRatio) + 0.5d));
					int h = vertPadding  + ((int) ((dHeight * calcRatio) + 0.5d));
					super.onMeasure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
				} else {
					// Drawables with no intrinsic size (reported as -1 or 0), or with no bound on
					// either side, get normal measuring.
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (matchDrawableWidth) {
				double dWidth  = drawable.getIntrinsicWidth();
				if ((dWidth > 0.0d) && !Double.isInfinite(maxWidth)) {
					double dHeight = drawable.getIntrinsicHeight();
					// Height follows the width bound while the width spec passes through
					// unchanged. Example: a bound of 300 and a 200x100 drawable give 150 plus
					// vertical padding.
					int h = vertPadding + ((int) ((maxWidth * dHeight / dWidth) + 0.5d));
					super.onMeasure(widthMeasureSpec,
							MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (matchDrawableHeight) {
				double dHeight = drawable.getIntrinsicHeight();
				if ((dHeight > 0.0d) && !Double.isInfinite(maxHeight)) {
					double dWidth = drawable.getIntrinsicWidth();
					// Width is derived from the height bound while the height spec passes through
					// unchanged; for example, a bound of 200 and a 100x50 drawable give 400 plus
					// horizontal padding.
					int w = horizPadding + ((int) ((maxHeight * dWidth / dHeight) + 0.5d));
					super.onMeasure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
							heightMeasureSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
