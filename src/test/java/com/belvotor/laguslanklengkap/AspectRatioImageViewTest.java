/*
 * Builds each view from a Robolectric attribute set rather than a layout, gives it a drawable
 * whose intrinsic size is 600x400, then measures it with AT_MOST specs and compares the result as
 * a "WxH" string.
 */
package com.belvotor.laguslanklengkap;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** AspectRatioImageView sizes itself from a 600x400 picture by its attributes. */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void fitBothStaysInsideTheReferenceAncestorsScaledHeight() {
        // The reference carries R.id.recycler and sits one level above the view's parent, so the
        // view has to find it as an ancestor, not as its direct parent.
        FrameLayout reference = new FrameLayout(activity);
        reference.setId(R.id.recycler);
        reference.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        FrameLayout inner = new FrameLayout(activity);
        reference.addView(inner);
        // The ratio 0.5 of the reference's 400 gives a height cap of 200, and the 600:400 picture
        // then needs a width of 200 * 600 / 400 = 300, well inside the 1000x1000 room.
        AspectRatioImageView view = view("width|height", "0.5");
        inner.addView(view);
        assertSize(300, 200, view, 1000, 1000);
    }

    @Test
    public void fitWidthOrHeightKeepsThatSideAndTheOtherFollowsTheRatio() {
        // Fitting the width keeps the room's 300 and the height follows as 300 * 400 / 600 = 200;
        // fitting the height keeps 300 and the width becomes 300 * 600 / 400 = 450, which the
        // 1000-wide room allows.
        assertSize(300, 200, view("width", null), 300, 1000);
        assertSize(450, 300, view("height", null), 1000, 300);
    }

    /** A view around the 600x400 picture, capped by R.id.recycler's height times heightRatio when one is given. */
    private AspectRatioImageView view(String fit, String heightRatio) {
        Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.aspectFit, fit);
        if (heightRatio != null) {
            // The reference is named by id, as a layout would name it; the ratio applies only
            // together with it.
            attrs.addAttribute(R.attr.aspectReferenceView, "@id/recycler").addAttribute(R.attr.aspectHeightRatio, heightRatio);
        }
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs.build());
        GradientDrawable picture = new GradientDrawable();
        picture.setSize(600, 400);
        view.setImageDrawable(picture);
        return view;
    }

    /** Measured in a room of that width and height (AT_MOST), the view is width x height. */
    private static void assertSize(int width, int height, View view, int roomWidth, int roomHeight) {
        // AT_MOST lets the view pick any size up to the room, so the asserted size is the view's
        // own choice.
        view.measure(View.MeasureSpec.makeMeasureSpec(roomWidth, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(roomHeight, View.MeasureSpec.AT_MOST));
        // Comparing one string shows both dimensions in the failure message.
        assertEquals(width + "x" + height, view.getMeasuredWidth() + "x" + view.getMeasuredHeight());
    }
}
