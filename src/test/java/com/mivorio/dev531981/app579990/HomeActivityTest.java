/*
 * Checks that HomeActivity is the launcher activity, that its list shows the station title first,
 * and that tapping that row starts the Radio165079 activity.
 */
package com.mivorio.dev531981.app579990;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @Test
    public void listsTheStationsAndOpensTheOneTapped() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The launch intent of the package must name HomeActivity.
        assertEquals(HomeActivity.class.getName(),
                home.getPackageManager().getLaunchIntentForPackage(home.getPackageName()).getComponent().getClassName());

        ListView list = home.getListView();
        assertEquals(home.getString(R.string.Radio165079_activity_title), list.getAdapter().getItem(0));

        // Tapping the first row starts the station named by its title.
        shadowOf(list).performItemClick(0);
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals("com.mivorio.dev531981.app579990.Radio165079", started.getComponent().getClassName());
    }
}
