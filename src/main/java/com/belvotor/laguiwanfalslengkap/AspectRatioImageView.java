/*
 * An ImageView that sizes itself to keep its drawable's aspect ratio by deriving one or both
 * measured dimensions from the space it is offered. The styled attributes are read once in the
 * constructor into final fields, and onMeasure uses them on every layout pass. When an ancestor id
 * and a ratio other than 1 are set, onMeasure first walks up the parent chain and caps the
 * available space by that ancestor's size times the ratios. It then passes EXACTLY specs to
 * ImageView's own measuring.
 */
package com.belvotor.laguiwanfalslengkap;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

	private final boolean matchWidth;
	private final boolean matchHeight;
	private final int parentId;
	private final double widthRatio, heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// matchDimension is a bit set: 0x01 matches width and 0x02 matches height. With both set,
		// the drawable is fitted inside the available box.
		matchWidth = (array.getInt(R.styleable.AspectRatioImageView_matchDimension, 0) & 0x01) == 0x01;
		matchHeight = (array.getInt(R.styleable.AspectRatioImageView_matchDimension, 0) & 0x02) == 0x02;
		// No ancestor id means no ancestor cap. Both ratios default to 1.
		parentId = array.getResourceId(R.styleable.AspectRatioImageView_ancestorId, View.NO_ID);
		widthRatio = array.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
		heightRatio = array.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
		array.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Padding.
		final int extraW = getPaddingLeft() + getPaddingRight();
		final int extraH = getPaddingTop() + getPaddingBottom();

		// The spec mode is ignored and only the size is used, so an UNSPECIFIED spec of size 0
		// leaves a zero or negative maximum after padding is taken off.
		double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - extraW;
		double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - extraH;

		// Limit the size by the ancestor with the given id, scaled by the ratios
		if (parentId != View.NO_ID && (widthRatio != 1 || heightRatio != 1)) {
			ViewParent parent = getParent();
			while (parent != null) {
				if (((View) parent).getId() == parentId) {
					ViewGroup.LayoutParams layoutParams = ((View) parent).getLayoutParams();
					if (layoutParams != null) {
						// A positive layout width is a fixed size and wins; MATCH_PARENT and
						// WRAP_CONTENT are negative, so the ancestor's last measured width is used
						// instead. For example, a layout width of 600, widthRatio 0.5 and 20 px of
						// horizontal padding give a cap of 280.
						double parentWidth = layoutParams.width > 0 ? layoutParams.width : ((View) parent).getMeasuredWidth();
						double parentHeight = 0;
						parentWidth = parentWidth * widthRatio - extraW;
						if (layoutParams.height > 0) {
							parentHeight = (layoutParams.height * heightRatio) - extraH;
						} else {
							parentHeight = ((View) parent).getMeasuredHeight() * heightRatio - extraH;
						}

						// The cap can only shrink the maximum; a zero or negative cap, such as one
						// from an ancestor not yet measured, is ignored.
						if (parentWidth > 0 && maxWidth > parentWidth) {
							maxWidth = parentWidth;
						}

						if (parentHeight > 0 && maxHeight > parentHeight) {
							maxHeight = parentHeight;
						}
					}
					// The search stops at the first ancestor with a matching id; if none matches,
					// the maximums stay as they are.
					break;
				}
				parent = parent.getParent();
			}
		}

		Drawable d = getDrawable();

		if (d == null) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		} else {
			final int dwidth = d.getIntrinsicWidth();
			final int dheight = d.getIntrinsicHeight();

			if (matchWidth && matchHeight) {
				if (dwidth > 0 && dheight > 0) {
					// The smaller of the two fit factors keeps the whole drawable inside the box.
					// For a 400x300 box and a 200x100 drawable, the factors are 2 and 3, so 2 is
					// used and the result is 400x200.
					double scale = Math.min(Math.abs(maxWidth / dwidth), Math.abs(maxHeight / dheight));
					double realW = dwidth * scale;
					double realH = dheight * scale;
					// Adding 0.5 before the int cast rounds to the nearest pixel, and the padding
					// is added back because the maximums excluded it.
					super.onMeasure(MeasureSpec.makeMeasureSpec((int) (realW + 0.5) + extraW, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int) (realH + 0.5) + extraH, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (matchWidth) {
				if (dwidth > 0) {
					// The height follows from the width: with maxWidth 300 and a 200x100 drawable,
					// the height is 150 plus the vertical padding. The original width spec is
					// passed through unchanged.
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int) ((maxWidth * dheight / dwidth) + 0.5) + extraH, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (matchHeight) {
				if (dheight > 0) {
					// The width follows from the height in the same way, and the height spec is
					// passed through unchanged.
					super.onMeasure(MeasureSpec.makeMeasureSpec((int) ((maxHeight * dwidth / dheight) + 0.5) + extraW, MeasureSpec.EXACTLY), heightMeasureSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		}
	}
}
