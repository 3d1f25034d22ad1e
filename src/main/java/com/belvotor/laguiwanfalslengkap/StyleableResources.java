package com.belvotor.laguiwanfalslengkap;

/**
 * The attribute sets of the app's own views.
 */
final class StyleableResources {
	static final class styleable {
		// 0 matchDimension, 1 heightRatio, 2 ancestorId, 3 widthRatio
		static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
	}
}
