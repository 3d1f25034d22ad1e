/*
 * Checks how AspectRatioImageView sizes itself for a 200x100 drawable under AT_MOST measure specs.
 * The view helper builds the view from layout attributes, and measure returns the resulting size.
 * The first test shows the matched dimension setting the other one through the drawable's 2:1
 * ratio; the second adds an ancestor whose width times widthRatio caps the box.
 */
package com.belvotor.laguiwanfalslengkap;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

	// A view built from layout attributes, holding a 200x100 drawable
	private static AspectRatioImageView view(Activity activity, String match, String... more) {
		Robolectric.AttributeSetBuilder builder = Robolectric.buildAttributeSet().addAttribute(R.attr.matchDimension, match);
		// more holds name/value pairs; any name other than ancestorId is taken as widthRatio.
		for (int i = 0; i < more.length; i += 2) {
			builder.addAttribute(more[i].equals("ancestorId") ? R.attr.ancestorId : R.attr.widthRatio, more[i + 1]);
		}
		AttributeSet attrs = builder.build();
		AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
		view.setImageDrawable(new ShapeDrawable() {
			{
				setIntrinsicWidth(200);
				setIntrinsicHeight(100);
			}
		});
		return view;
	}

	private static int[] measure(AspectRatioImageView view, int width, int height) {
		// AT_MOST lets the view choose any size up to the bounds, so the asserted numbers come
		// from the view's own sizing rule.
		view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
		return new int[] {view.getMeasuredWidth(), view.getMeasuredHeight()};
	}

	@Test
	public void matchesWidthHeightOrBoth() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		int[] width = measure(view(activity, "width"), 300, 1000);
		// With width matched at 300, the height is 300 * 100 / 200 = 150.
		assertEquals(150, width[1]);
		int[] height = measure(view(activity, "height"), 1000, 300);
		// With height matched at 300, the width is 300 * 200 / 100 = 600, which fits inside the
		// 1000 bound.
		assertEquals(600, height[0]);
		int[] both = measure(view(activity, "width|height"), 300, 300);
		// With both matched in a 300x300 box, the 2:1 drawable fits as 300x150, because the width
		// is the tighter limit.
		assertEquals(300, both[0]);
		assertEquals(150, both[1]);
	}

	@Test
	public void ancestorCapsTheBox() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		FrameLayout ancestor = new FrameLayout(activity);
		// This id must match the view's ancestorId attribute, @id/track_list, for the ancestor's
		// size to apply.
		ancestor.setId(R.id.track_list);
		ancestor.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
		AspectRatioImageView view = view(activity, "width|height", "ancestorId", "@id/track_list", "widthRatio", "0.5");
		ancestor.addView(view);
		int[] size = measure(view, 300, 300);
		// The cap is 400 * 0.5 = 200 wide, so the 200x100 drawable stays at 200x100
		assertEquals(200, size[0]);
		assertEquals(100, size[1]);
	}
}
