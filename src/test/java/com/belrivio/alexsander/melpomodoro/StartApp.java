package com.belrivio.alexsander.melpomodoro;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Starts the program as Android would, with Robolectric as the host: the launcher activity, its
 * wait, then the activity that it sends. Run by the README's start command, it prints the timer
 * screen; the tests start the program through launch().
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    /** Stands for the device's audio: Robolectric's media player knows no sound until told. */
    static void registerSounds() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    static MainActivity launch() throws InterruptedException {
        registerSounds();
        SplashFragment splash = Robolectric.buildActivity(SplashFragment.class).setup().get();
        Intent next = null;
        long end = System.currentTimeMillis() + 10000;
        while (next == null && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            next = shadowOf(splash).getNextStartedActivity();
        }
        return Robolectric.buildActivity(MainActivity.class, next).setup().get();
    }

    static void print(View view) {
        if (view instanceof TextView && view.isShown()) {
            System.out.println(view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    @Test
    public void start() throws InterruptedException {
        print(launch().getWindow().getDecorView());
    }
}
