/*
 * Drives MivorioActivity under Robolectric through a small Station subclass whose two static
 * switches decide whether it has parent screens and whether it inflates its controls stub in
 * onCreate. start sets those switches before building the activity, because the overrides read
 * them during setup. The tests check the up button against the parent list. They also check what
 * sits at music_controls, and what swatch colour arrives, at the moment onToolbarSwatchReady runs.
 */
package com.mivorio.dev531981.app579990;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.View;
import android.view.ViewStub;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class MivorioActivityTest {

    /** A station's use of the base: its parents, and its controls inflated from the ViewStub in onCreate. */
    public static class Station extends MivorioActivity {
        /**
         * Static so start can set it before Robolectric constructs the activity, since
         * getParentClassNamesArray reads it during setup; the value stays until start sets it
         * again.
         */
        static boolean hasParent;
        static boolean inflatesControls;
        /**
         * Captured right after super.onCreate; the test expects the still-uninflated ViewStub
         * here, which shows the base set the layout inside onCreate.
         */
        View controlsAfterSuperOnCreate;
        int swatchColor;
        /**
         * Records the view at music_controls when the swatch callback fires; a LinearLayout here
         * means the callback came after the stub was inflated.
         */
        View controlsAtSwatch;

        @Override public String[] getParentClassNamesArray() {
            // An empty array, not null, stands for no parent; the test without a parent then
            // expects the up flag cleared and home presses left unhandled.
            return hasParent ? getResources().getStringArray(R.array.activity_000_classes) : new String[0];
        }
        @Override protected String getActivityTypeForAnalytics() { return "Radio"; }
        @Override protected String getActivityTitleForAnalytics() { return "Station"; }
        @Override protected boolean isToolbarEnabled() { return true; }
        @Override protected boolean isDetailActivity() { return false; }
        @Override protected boolean getHandleCustomWindowColor() { return false; }
        @Override protected boolean isParentReachable() { return new ParentChecker().isReachable(this, "material"); }

        @Override protected void setContentView() {
            setContentView(R.layout.audio_main);
        }

        @Override public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            controlsAfterSuperOnCreate = findViewById(R.id.music_controls);
            if (inflatesControls) {
                ViewStub stub = (ViewStub) controlsAfterSuperOnCreate;
                stub.setLayoutResource(R.layout.radio_controls);
                // With NO_ID the inflated root keeps the id from its own layout instead of taking
                // the stub's, and onToolbarSwatchReady looks it up with
                // findViewById(R.id.music_controls).
                stub.setInflatedId(View.NO_ID);
                stub.inflate();
            }
        }

        @Override protected void onToolbarSwatchReady(int swatchColor, int textColor) {
            this.swatchColor = swatchColor;
            controlsAtSwatch = findViewById(R.id.music_controls);
        }
    }

    private static Station start(boolean hasParent, boolean inflatesControls) {
        Station.hasParent = hasParent;
        Station.inflatesControls = inflatesControls;
        // setup() runs the lifecycle through create, start and resume to a visible activity, so
        // onCreate and the swatch callback have already run when get() returns.
        return Robolectric.buildActivity(Station.class).setup().get();
    }

    @Test
    public void upOpensTheParentScreenWhenItIsReachable() {
        Station station = start(true, true);
        assertTrue((station.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

        assertTrue(station.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertEquals(HomeActivity.class.getName(), shadowOf(station).getNextStartedActivity().getComponent().getClassName());
        assertTrue(station.isFinishing());
    }

    @Test
    public void upDoesNothingWithoutAParent() {
        Station station = start(false, true);
        assertEquals(0, station.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);

        assertFalse(station.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertNull(shadowOf(station).getNextStartedActivity());
        assertFalse(station.isFinishing());
    }

    @Test
    public void theLayoutIsSetInOnCreateAndTheSwatchWaitsForTheControls() {
        Station station = start(true, true);
        assertTrue(station.controlsAfterSuperOnCreate instanceof ViewStub);
        assertEquals(station.getColor(R.color.primary), station.swatchColor);
        assertTrue(station.controlsAtSwatch instanceof LinearLayout);

        // The field starts at 0, so -1 here means onToolbarSwatchReady was still called, with -1
        // as the colour, when the controls were never inflated.
        assertEquals(-1, start(true, false).swatchColor);
    }
}
