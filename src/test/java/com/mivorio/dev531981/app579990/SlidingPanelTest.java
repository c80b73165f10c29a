/*
 * Checks SlidingPanel built with an animationDuration attribute: its animation listener keeps the
 * panel visible while an animation runs and sets it GONE when the animation ends. It also checks
 * that its visibility survives a save and restore through a real Parcel.
 */
package com.mivorio.dev531981.app579990;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SlidingPanelTest {

    private SlidingPanel panel() {
        // The attribute comes from a built attribute set; the tests' own fade sets its own
        // duration of 100.
        return new SlidingPanel(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet().addAttribute(R.attr.animationDuration, "120").build());
    }

    @Test
    public void panelStaysVisibleWhileItsAnimationRunsAndIsGoneWhenItEnds() {
        SlidingPanel panel = panel();
        Animation fade = new AlphaAnimation(1f, 0f);
        fade.setDuration(100);
        fade.setAnimationListener(panel.animationListener);
        // With a start time of 0, time 50 is halfway through the 100 ms fade and time 100 reaches
        // its end, which calls the listener's onAnimationEnd.
        fade.setStartTime(0);
        Transformation t = new Transformation();
        fade.getTransformation(50, t);
        assertEquals(View.VISIBLE, panel.getVisibility());
        fade.getTransformation(100, t);
        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test
    public void visibilitySurvivesSaveAndRestoreThroughAParcel() {
        SlidingPanel panel = panel();
        panel.setVisibility(View.GONE);
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(panel.onSaveInstanceState(), 0);
        parcel.setDataPosition(0);
        // Writing and reading through a Parcel with the class's loader checks that the saved state
        // is really parcelable, not just kept as the same object.
        Parcelable state = parcel.readParcelable(SlidingPanel.class.getClassLoader());
        parcel.recycle();

        SlidingPanel restored = panel();
        restored.onRestoreInstanceState(state);
        assertEquals(View.GONE, restored.getVisibility());
    }
}
