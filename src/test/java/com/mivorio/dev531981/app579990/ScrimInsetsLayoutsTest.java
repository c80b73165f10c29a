/*
 * Checks the frame, linear and relative scrim-inset layouts against the same case: a 100 by 200
 * layout with one child and system insets of left 10, top 20, right 30 and bottom 40, drawn into a
 * bitmap. With insetForeground set to opaque red, the bands along each edge must be red and the
 * inner area clear. With no attributes, nothing is drawn. In both cases the child's insets
 * listener must never fire.
 */
package com.mivorio.dev531981.app579990;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * NATIVE graphics mode makes drawing into the bitmap produce real pixels that can be read back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScrimInsetsLayoutsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private ViewGroup[] layouts(AttributeSet attrs) {
        return new ViewGroup[]{new ScrimInsetsFrameLayout(context, attrs),
                new ScrimInsetsLinearLayout(context, attrs), new ScrimInsetsRelativeLayout(context, attrs)};
    }

    /** Lays the layout out at 100x200, gives it insets of 10, 20, 30, 40 and draws it. */
    private Bitmap drawWithInsets(ViewGroup layout, boolean[] childGotInsets) {
        View child = new View(context);
        // The flag lives in an array because the lambda cannot assign to a local variable.
        child.setOnApplyWindowInsetsListener((v, insets) -> {
            childGotInsets[0] = true;
            return insets;
        });
        layout.addView(child);
        layout.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        layout.layout(0, 0, 100, 200);
        // Insets.of takes left, top, right and bottom, which gives red bands at x<10, x>=70, y<20
        // and y>=160.
        layout.dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setSystemWindowInsets(Insets.of(10, 20, 30, 40)).build());
        Bitmap bitmap = Bitmap.createBitmap(100, 200, Bitmap.Config.ARGB_8888);
        layout.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void scrimCoversTheInsetBandsOnlyAndTheInsetsStopAtTheLayout() {
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.insetForeground, "#ffff0000").build();
        for (ViewGroup layout : layouts(attrs)) {
            boolean[] childGotInsets = {false};
            Bitmap bitmap = drawWithInsets(layout, childGotInsets);
            String name = layout.getClass().getSimpleName();
            // top, bottom, left and right bands, then the inner area
            assertEquals(name, Color.RED, bitmap.getPixel(50, 19));
            assertEquals(name, Color.RED, bitmap.getPixel(50, 160));
            assertEquals(name, Color.RED, bitmap.getPixel(9, 100));
            assertEquals(name, Color.RED, bitmap.getPixel(70, 100));
            // (10,20) and (69,159) are the first and last pixels of the inner area, so each band
            // must end exactly on its inset.
            assertEquals(name, 0, bitmap.getPixel(10, 20));
            assertEquals(name, 0, bitmap.getPixel(69, 159));
            // A false flag means the layout consumed the insets instead of passing them on to its
            // child.
            assertFalse(name, childGotInsets[0]);
        }
    }

    @Test
    public void withoutAScrimNothingIsDrawnButTheInsetsAreStillConsumed() {
        for (ViewGroup layout : layouts(null)) {
            boolean[] childGotInsets = {false};
            Bitmap bitmap = drawWithInsets(layout, childGotInsets);
            String name = layout.getClass().getSimpleName();
            // (50,5) lies inside the top band, which stays transparent when there is no scrim.
            assertEquals(name, 0, bitmap.getPixel(50, 5));
            assertFalse(name, childGotInsets[0]);
        }
    }
}
