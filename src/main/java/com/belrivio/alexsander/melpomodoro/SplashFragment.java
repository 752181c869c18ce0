package com.belrivio.alexsander.melpomodoro;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class SplashFragment extends Activity {

    // Время ожидания
    private static int SPLASH_TIME_OUT = 1000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_fragment);


        // Waits SPLASH_TIME_OUT ms off the main thread. The finally block opens MainActivity and
        // finishes the splash, so back does not return to it, even if the sleep is interrupted.
        Thread timerThread = new Thread() {
            public void run() {
                try {
                    sleep(SPLASH_TIME_OUT);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } finally {
                    Intent i = new Intent(SplashFragment.this, MainActivity.class);
                    startActivity(i);
                    finish();
                }
            }
        };
        timerThread.start();
    }

}
