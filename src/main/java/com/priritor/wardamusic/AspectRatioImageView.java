/*
 * Sizes an ImageView so its drawable fills the space available while keeping the drawable's aspect
 * ratio. The constructor reads four things from XML attributes: which sides to fit (bit 1 of fit
 * for width, bit 2 for height), an optional ancestor id, and a width and height ratio. onMeasure
 * first may shrink the usable size to a fraction of that ancestor's size. It then turns the
 * drawable's intrinsic size into EXACTLY specs for the fitted sides before handing them to
 * ImageView.onMeasure.
 */
package com.priritor.wardamusic;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * A view that displays its {@link Drawable} maximized within the available
 * space, while preserving the Drawable's aspect ratio. When possible, the
 * Drawable will "fit" to the View's layout parameters.
 */
public class AspectRatioImageView extends ImageView {
	/**
	 * True when bit 1 of the fit attribute is set; fit values 1 and 3 both turn it on.
	 */
	private final boolean matchWidth;
	private final boolean matchHeight;

	/**
	 * Id of an ancestor whose size caps the measured size; -1 when the attribute is absent, which
	 * equals NO_ID.
	 */
	private final int targetViewId;

	/**
	 * Fraction of the target ancestor's width that the image may use; 1 (the default) on both axes
	 * disables the ancestor lookup.
	 */
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(final Context context,
			final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);

		// The array must be recycled once all values are read, which the constructor does at the
		// end.
		final TypedArray array = context.obtainStyledAttributes(attrs,
				R.styleable.AspectRatioImageView, defStyle, 0);

		matchWidth = (array.getInt(R.styleable.AspectRatioImageView_fit, 0) & 1) == 1;
		matchHeight = (array.getInt(R.styleable.AspectRatioImageView_fit, 0) & 2) == 2;

		targetViewId = array
				.getResourceId(R.styleable.AspectRatioImageView_targetView, -1);

		widthRatio = array.getFloat(
				R.styleable.AspectRatioImageView_widthRatio, 1f);
		heightRatio = array.getFloat(
				R.styleable.AspectRatioImageView_heightRatio, 1f);

		array.recycle();
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec,
			final int heightMeasureSpec) {
		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		final int hPadding = getPaddingLeft() + getPaddingRight();
		final int vPadding = getPaddingTop() + getPaddingBottom();
		// Usable content size taken from the spec size whatever its mode, minus padding; it can go
		// negative when padding exceeds the spec.
		double use_width = MeasureSpec.getSize(widthMeasureSpec) - hPadding;
		double use_height = MeasureSpec.getSize(heightMeasureSpec) - vPadding;

		// Only the first ancestor whose id matches is used; the walk ends when getParent() is no
		// longer a View.
		if (targetViewId != NO_ID
				&& (widthRatio != 1d || heightRatio != 1d)) {
			View parent = (View) getParent();
			while (parent != null) {
				final int id = parent.getId();
				if (id == targetViewId) {
					final ViewGroup.LayoutParams params = parent
							.getLayoutParams();
					if (params != null) {
						// The ancestor's fixed layout width is used if positive, otherwise its
						// last measured width; e.g. width 1000, widthRatio 0.5, padding 20 gives
						// 480.
						final double maxWidth = (params.width > 0 ? params.width
								: parent.getMeasuredWidth())
								* widthRatio - hPadding;
						final double maxHeight = (params.height > 0 ? params.height
								: parent.getMeasuredHeight())
								* heightRatio - vPadding;
						// The cap only ever lowers the usable size, and a non-positive cap is
						// ignored.
						if (maxWidth > 0 && use_width > maxWidth) {
							use_width = maxWidth;
						}
						if (maxHeight > 0 && use_height > maxHeight) {
							use_height = maxHeight;
						}
					}
					break;
				}
				parent = parent.getParent() instanceof View ? (View) parent.getParent() : null;
			}
		}

		final Drawable drawable = getDrawable();

		if (drawable != null) {
			if (matchWidth && matchHeight) {
				final double drawable_width = drawable.getIntrinsicWidth();
				final double drawable_height = drawable.getIntrinsicHeight();

				if (drawable_width > 0 && drawable_height > 0) {
					// Takes the smaller scale so both sides fit; e.g. usable 300x400 and drawable
					// 100x200 give scales 3 and 2, so 2 is used and the content is 200x400 plus
					// padding. Math.abs keeps the scale non-negative when padding exceeded the
					// spec.
					final double ratio = Math.min(Math.abs(use_width
							/ drawable_width), Math.abs(use_height
							/ drawable_height));
					// Adding .5 before the int cast rounds to the nearest pixel.
					super.onMeasure(MeasureSpec.makeMeasureSpec((int) (ratio
							* drawable_width + .5d)
							+ hPadding, MeasureSpec.EXACTLY), MeasureSpec
							.makeMeasureSpec(
									(int) (ratio * drawable_height + .5d)
											+ vPadding, MeasureSpec.EXACTLY));
				} else {
					// A drawable with no intrinsic size (reported as -1 or 0) cannot give a ratio,
					// so the parent's specs pass through.
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (matchWidth) {
				final double drawable_width = drawable.getIntrinsicWidth();
				if (drawable_width > 0) {
					// Width follows the incoming spec and height is derived from it; e.g. usable
					// width 300 for a 100x200 drawable gives height 600 plus vertical padding.
					final double ratio = use_width
							* drawable.getIntrinsicHeight()
							/ drawable_width;

					super.onMeasure(widthMeasureSpec, MeasureSpec
							.makeMeasureSpec((int) (ratio + .5d) + vPadding,
									MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (matchHeight) {
				final double drawable_height = drawable.getIntrinsicHeight();
				if (drawable_height > 0) {
					// The mirror of the width case: height is kept, and width = usable height ×
					// intrinsic width / intrinsic height.
					final double ratio = use_height
							* drawable.getIntrinsicWidth()
							/ drawable_height;

					super.onMeasure(
							MeasureSpec.makeMeasureSpec((int) (ratio + .5d)
									+ hPadding, MeasureSpec.EXACTLY),
							heightMeasureSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			/* The Drawable is null. */
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
