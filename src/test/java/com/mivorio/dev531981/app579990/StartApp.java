package com.mivorio.dev531981.app579990;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as its host would: the home screen, then the station tapped on it. Each screen is
 * saved as target/screen-*.png and its shown texts are printed. Not part of the test run; start it
 * with: mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        AppHost host = new AppHost();
        // The stations' streams, as this machine would serve them
        AppHost.playable(host.app.getResources().getStringArray(R.array.Radio165079_track_files));

        HomeActivity home = AppHost.open(HomeActivity.class, null).get();
        show(home, "home");

        // Row 0 of the home list is the station that the playable streams above belong to.
        shadowOf(home.getListView()).performItemClick(0);
        show(host.openStarted(home).get(), "station");
    }

    private static void show(Activity screen, String name) throws Exception {
        View decor = screen.getWindow().getDecorView();
        int width = screen.getResources().getDisplayMetrics().widthPixels;
        int height = screen.getResources().getDisplayMetrics().heightPixels;
        // The window's decor view is measured and laid out at the display's exact size; a view
        // that is never laid out has no size and draws nothing.
        decor.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, width, height);
        // ARGB_8888 keeps transparency, and PNG below stores it.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File file = new File("target", "screen-" + name + ".png");
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so Android ignores the quality of 100.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== " + screen.getTitle() + " (" + file + ")");
        for (String text : AppHost.shownTexts(decor)) {
            System.out.println(text);
        }
    }
}
