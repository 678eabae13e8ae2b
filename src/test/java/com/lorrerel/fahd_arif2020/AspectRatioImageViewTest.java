/*
 * Checks how AspectRatioImageView measures itself from a 100x50 drawable with 10px padding on each
 * side. It covers each fitToDrawable mode, an unbounded height, and a cap taken from an ancestor
 * whose id matches parentViewId. Each case builds a fresh view through view() and measures it with
 * explicit MeasureSpecs. It then compares the measured size, padding included, with the drawable's
 * 2:1 shape scaled to the space left inside the padding.
 */
package com.lorrerel.fahd_arif2020;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.view.View.MeasureSpec;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    /**
     * Robolectric's application context; every view and ancestor layout in these tests is built on
     * it.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /** A view with a 100x50 drawable and 10px padding on every side. */
    private AspectRatioImageView view(String fit, String widthRatio, String heightRatio) {
        // The attributes are given as strings, as layout XML would carry them. fit is a flag
        // string such as "width|height", and the ratios are decimal strings. parentViewId names
        // the recycler id that the ancestor test gives its outer FrameLayout.
        AspectRatioImageView view = new AspectRatioImageView(context, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.fitToDrawable, fit)
                .addAttribute(R.attr.parentViewId, "@id/recycler")
                .addAttribute(R.attr.widthRatio, widthRatio)
                .addAttribute(R.attr.heightRatio, heightRatio)
                .build());
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(100);
        drawable.setIntrinsicHeight(50);
        view.setImageDrawable(drawable);
        // Padding is set after the drawable, so every expected size below adds 20 (10 per side) to
        // the drawable's scaled size.
        view.setPadding(10, 10, 10, 10);
        return view;
    }

    private static void measure(AspectRatioImageView view, int width, int height) {
        // Both specs are AT_MOST, so the view may pick any size up to the bounds. Tests that need
        // EXACTLY or UNSPECIFIED build their specs inline.
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
    }

    @Test
    public void sizesItselfByTheDrawableRatio() {
        // Width matched: the height follows the available width (180 inside the padding).
        AspectRatioImageView width = view("width", "1.0", "1.0");
        width.measure(MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));
        assertEquals(200, width.getMeasuredWidth());
        // EXACTLY 200 leaves 180 inside the padding, a scale of 1.8. The 50px height becomes 90,
        // and 110 with padding.
        assertEquals(20 + 90, width.getMeasuredHeight());

        // Height matched: the width follows the available height (80 inside the padding).
        AspectRatioImageView height = view("height", "1.0", "1.0");
        height.measure(MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY));
        // EXACTLY 100 leaves 80, a scale of 1.6. The 100px width becomes 160, and 180 with
        // padding.
        assertEquals(20 + 160, height.getMeasuredWidth());
        assertEquals(100, height.getMeasuredHeight());

        // Both: fit inside 280x280, so the smaller scale (2.8 by width) wins.
        AspectRatioImageView both = view("width|height", "1.0", "1.0");
        // Inside 280x280 the width allows a scale of 2.8 and the height 5.6. The smaller one keeps
        // the image within both bounds.
        measure(both, 300, 300);
        assertEquals(20 + 280, both.getMeasuredWidth());
        assertEquals(20 + 140, both.getMeasuredHeight());
    }

    @Test
    public void inAVerticalScrollContainerTheWidthSetsTheSize() {
        int width = MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY);
        // An UNSPECIFIED height of 0 gives no height bound at all.
        int unbounded = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);

        // Fit: the unbounded height leaves the width's scale (1.8), so 180x90 inside the padding.
        AspectRatioImageView both = view("width|height", "1.0", "1.0");
        both.measure(width, unbounded);
        assertEquals(200, both.getMeasuredWidth());
        assertEquals(20 + 90, both.getMeasuredHeight());

        // Height matched: with no height to follow, the drawable keeps its own height.
        AspectRatioImageView height = view("height", "1.0", "1.0");
        height.measure(width, unbounded);
        assertEquals(200, height.getMeasuredWidth());
        // The width stays at the exact 200, while the height falls back to the drawable's
        // intrinsic 50 plus padding, 70.
        assertEquals(20 + 50, height.getMeasuredHeight());
    }

    @Test
    public void ancestorWithTheIdCapsTheSpaceByItsRatios() {
        FrameLayout ancestor = new FrameLayout(context);
        ancestor.setId(R.id.recycler);
        // The ancestor is never measured or laid out here, so these layout params are the only
        // 400x1000 size it has.
        ancestor.setLayoutParams(new LayoutParams(400, 1000));
        FrameLayout parent = new FrameLayout(context);
        // The view goes into parent, one level below the ancestor, so the id lookup must walk past
        // the immediate parent.
        ancestor.addView(parent);

        // Half the ancestor's width less the padding: 180 wide, so 180x90 inside the padding.
        AspectRatioImageView capped = view("width|height", "0.5", "0.5");
        parent.addView(capped);
        measure(capped, 1000, 1000);
        // 0.5 of the 400 width is 200, and 200 less 20 padding leaves 180. That is a scale of 1.8,
        // so the image is 180x90 inside and 200x110 measured. The 1000x1000 AT_MOST bound is not
        // what limits it.
        assertEquals(20 + 180, capped.getMeasuredWidth());
        assertEquals(20 + 90, capped.getMeasuredHeight());

        // Both ratios 1.0 turn the cap off: the whole 980x980 applies.
        AspectRatioImageView uncapped = view("width|height", "1.0", "1.0");
        parent.addView(uncapped);
        measure(uncapped, 1000, 1000);
        // With no cap, 980 inside the padding gives a scale of 9.8, so the measured width is 1000.
        assertEquals(20 + 980, uncapped.getMeasuredWidth());

        // Without an ancestor of that id there is no cap either.
        AspectRatioImageView orphan = view("width|height", "0.5", "0.5");
        // This parent has no id, so no ancestor matches parentViewId and the 0.5 ratios have
        // nothing to scale.
        new FrameLayout(context).addView(orphan);
        measure(orphan, 1000, 1000);
        assertEquals(20 + 980, orphan.getMeasuredWidth());
    }
}
