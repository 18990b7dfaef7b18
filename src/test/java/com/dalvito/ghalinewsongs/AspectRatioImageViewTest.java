/*
 * Checks how AspectRatioImageView sizes itself to its drawable's 2:1 shape (100 by 50). Each case
 * builds the view from an attribute set naming the side or sides to fit, measures it in an AT_MOST
 * space and reads back the measured size. The second test adds an ancestor found by id whose size,
 * times a ratio, caps the space the view may take.
 */
package com.dalvito.ghalinewsongs;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.AttributeSetBuilder;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    /** A view over a 100x50 drawable, measured in the given space. */
    private static AspectRatioImageView measured(AttributeSetBuilder attrs, FrameLayout parent,
                                                 int width, int height) {
        // The flags and any ratio or ancestor attributes come only from the attribute set, so each
        // case differs only in what the builder was given.
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs.build());
        ShapeDrawable image = new ShapeDrawable();
        image.setIntrinsicWidth(100);
        image.setIntrinsicHeight(50);
        view.setImageDrawable(image);
        // Adding the view before measuring is what lets it walk up to an ancestor; a null parent
        // leaves it detached with nothing to cap it.
        if (parent != null) {
            parent.addView(view);
        }
        // Both sides are AT_MOST, so the view may come out smaller than the space but never
        // larger.
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
        return view;
    }

    private static AttributeSetBuilder adjust(String flags) {
        // The flags are given as text, the way a layout would write them, such as "width|height".
        return Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, flags);
    }

    @Test
    public void fitsTheWidthTheHeightOrBoth() {
        // Width 200 at 2:1 gives height 100; height 40 gives width 80.
        assertEquals(100, measured(adjust("width"), null, 200, 1000).getMeasuredHeight());
        assertEquals(80, measured(adjust("height"), null, 1000, 40).getMeasuredWidth());
        // In 300 by 300 the width sets the size: 300 wide gives 150 high, which fits; the height
        // would have asked for 600 wide.
        AspectRatioImageView both = measured(adjust("width|height"), null, 300, 300);
        assertEquals(300, both.getMeasuredWidth());
        assertEquals(150, both.getMeasuredHeight());
        // In an unbounded height, as in a vertical scroll, the width alone sets the size.
        both.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        assertEquals(150, both.getMeasuredHeight());
    }

    @Test
    public void capsTheSpaceAtAFractionOfTheNamedAncestor() {
        FrameLayout ancestor = new FrameLayout(RuntimeEnvironment.getApplication());
        // This is the id that the parentId attribute names.
        ancestor.setId(R.id.recycler);
        ancestor.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
        AttributeSetBuilder attrs = adjust("width")
                .addAttribute(R.attr.parentId, "@id/recycler")
                .addAttribute(R.attr.widthRatio, "0.5");
        // 400 * 0.5 = 200 of width, so the height is 100 instead of 500 for the full 1000.
        assertEquals(100, measured(attrs, ancestor, 1000, 1000).getMeasuredHeight());
        // In a window without that ancestor, the walk stops at the window's root, uncapped.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The content view sits in a real window but carries no such id, so nothing caps it and
        // 1000 wide gives 500 high.
        FrameLayout content = new FrameLayout(activity);
        activity.setContentView(content);
        assertEquals(500, measured(attrs, content, 1000, 1000).getMeasuredHeight());
    }
}
