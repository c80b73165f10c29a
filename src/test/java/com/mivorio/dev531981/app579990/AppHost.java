package com.mivorio.dev531981.app579990;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Hosts the app under Robolectric as Android would: opens the activities the app starts, binds
 * AudioService to whoever asks, and runs the services the app starts (AudioService's commands, the
 * IntentServices' intents) with the main looper until all is quiet.
 */
class AppHost {

    final Application app = RuntimeEnvironment.getApplication();
    final ShadowApplication shadowApp = shadowOf(app);
    final ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
    private int startId;

    AppHost() {
        // Clears the static current playlist, so a test does not start with one left by an earlier
        // test.
        Radio165079_PlaylistManager.setCurrentPlaylist(null);
        // Every bind to AudioService gets this one service's binder, so the app and the test share
        // the same instance.
        shadowApp.setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.get().onBind(null));
    }

    /** Lets MediaPlayer play these URLs: a shadow player knows only the sources it is given. */
    static void playable(String... urls) {
        for (String url : urls) {
            // Each source lasts 60000 ms and prepares with no delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
    }

    static <T extends Activity> ActivityController<T> open(Class<T> type, Intent intent) {
        // setup takes the activity through create, start and resume, and makes it visible.
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** Opens the screen that the given one started last, with the intent it passed. */
    @SuppressWarnings("unchecked")
    <T extends Activity> ActivityController<T> openStarted(Activity from) throws ClassNotFoundException {
        // Takes the started intent off the queue. When no activity was started it is null and this
        // fails.
        Intent intent = shadowOf(from).getNextStartedActivity();
        ActivityController<T> screen = open((Class<T>) Class.forName(intent.getComponent().getClassName()), intent);
        settle();
        return screen;
    }

    /** Runs what the app started and what it posted, until nothing is left. */
    void settle() {
        // The cap of 100 rounds makes services that keep starting each other fail the test instead
        // of hanging it.
        for (int round = 0; round < 100; round++) {
            // 10 ms of looper time per round. Work posted further ahead is left for idleFor.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Intent intent = shadowApp.getNextStartedService();
            // Quiet means the looper ran and no service was started in that round.
            if (intent == null) {
                return;
            }
            run(intent);
        }
        throw new AssertionError("the app keeps starting services");
    }

    /** Lets the time pass, running what falls due and what it starts. */
    void idleFor(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
        settle();
    }

    private void run(Intent intent) {
        String name = intent.getComponent().getClassName();
        if (name.equals(AudioService.class.getName())) {
            // startId grows with each command, as under Android. Flags are 0.
            audio.withIntent(intent).startCommand(0, ++startId);
            return;
        }
        try {
            Class<? extends IntentService> type = Class.forName(name).asSubclass(IntentService.class);
            // A fresh service for each intent, created but never destroyed. onHandleIntent then
            // runs on the test thread rather than a worker thread.
            IntentService service = Robolectric.buildService(type, intent).create().get();
            // getDeclaredMethod finds the method only when the class itself declares
            // onHandleIntent, not when it inherits it.
            Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            handle.invoke(service, intent);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The texts of the TextViews shown on the screen, in the order they are laid out. */
    static List<String> shownTexts(View view) {
        List<String> texts = new ArrayList<String>();
        // An invisible or gone view adds nothing, and its children are skipped with it.
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        // Empty texts are skipped. Buttons are TextViews, so their labels count.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            // Children are read depth first, in child order.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(shownTexts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
