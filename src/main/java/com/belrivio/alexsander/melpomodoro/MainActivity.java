/*
 * Runs a work/rest interval timer on the main screen and logs each finished work interval to the
 * local pomodorostat table. The start button and nextStep drive a two-phase state held in
 * pomodoro, pomRun and syclePomDone. timerRunnable reposts itself on timerHandler and calls
 * nextStep when a phase's time is up. getDataFromPref loads durations, sound choices and today's
 * logged count. It runs at creation and again when the drawer's main item is picked, and it must
 * run before any timer start because it creates the media players. The navigation drawer swaps a
 * plain fragment and a preference fragment over the main frame, and it can open the store page.
 */
package com.belrivio.alexsander.melpomodoro;

import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.belrivio.alexsander.melpomodoro.db.PDBHelper;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import layout.FragmentThree;
import layout.FragmentTwo;

public class MainActivity extends AppCompatActivity implements FragmentTwo.OnFragmentInteractionListener, FragmentThree.OnFragmentInteractionListener, NavigationView.OnNavigationItemSelectedListener {


    Fragment f2 = null;
    FragmentManager fm = getSupportFragmentManager();
    PreferenceFragment pf = null;

    public Button b, bstep;
    AudioManager am;
    MediaPlayer mMediaPlayer, mMediaPlayerEnd;
    ProgressBar progressBar;
    public TextView textView1, textView2, textView4, textView7;
    /**
     * Length in seconds of the phase now counting down. It is set to totalTime for work or
     * totalRest for rest before each startTimer call, and it is used as the progress bar's
     * maximum.
     */
    int totalPlay = 0;
    /**
     * Work and rest lengths in seconds. These initial values are replaced in getDataFromPref,
     * which multiplies the stored minutes by 60.
     */
    int totalTime = 2 * 60;
    int totalRest = 5 * 60;
    /**
     * totalPom is the number of work intervals logged today, seeded from the database and shown as
     * totalPom/pref_ammount. syclePomDone counts work intervals since the last start or full stop
     * and is compared with pref_quant.
     */
    int totalPom = 0;
    int syclePomDone = 0;
    public EditText editText;
    Boolean play_auto = false;
    Boolean play_sound = true;
    Boolean play_sounde = true;
    Boolean my_starts = true;
    Boolean my_ends = true;

    PDBHelper helper;
    SQLiteDatabase db;
    ContentValues values;

    SharedPreferences SP;

    long startTime = 0;
    Handler timerHandler = new Handler();

    String pref_worktime, pref_resttime, pref_ammount, pref_quant;

    /**
     * Phase flag: 1 while a work interval runs, 0 while a rest runs; nextStep reads it to decide
     * which phase just ended. pomRun is true from a start press until the session stops.
     */
    int pomodoro = 0;
    Boolean pomRun = false;
    String ms = null;
    /**
     * Elapsed time is measured from startTime on the wall clock, so the 500 ms repost delay can
     * vary without the countdown drifting. Remaining time is shown as (totalPlay/60 - 1 -
     * minutes):(59 - seconds). With totalPlay 1500, at 1498 s elapsed minutes is 24 and seconds
     * 58, showing 00:01. At 1499 s seconds is 59 and 25 - 24 - 1 is 0, so the loop stops and
     * nextStep takes over.
     */
    Runnable timerRunnable = new Runnable() {

        @Override
        public void run() {

            long millis = System.currentTimeMillis() - startTime;
            int seconds = (int) (millis / 1000);
            // Same elapsed seconds without the modulo; it feeds the progress bar, whose maximum is
            // totalPlay.
            int seconds_total = (int) ((System.currentTimeMillis() - startTime) / 1000);
            int minutes = seconds / 60;

            seconds = seconds % 60;
            if (((59 - seconds) == 0) & ((((totalPlay / 60) - minutes) - 1) <= 0)) {
                // This branch does not repost, and removing any queued copy leaves startTimer
                // inside nextStep as the only way the loop resumes.
                timerHandler.removeCallbacks(timerRunnable);
                nextStep();
            } else {
                timerHandler.postDelayed(this, 500);
                textView1.setText(String.format("%02d", (totalPlay / 60) - 1 - minutes));
                textView2.setText(String.format("%02d", 59 - seconds));
                progressBar.setProgress(seconds_total);
            }

        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        textView1 = findViewById(R.id.textView);
        textView2 = findViewById(R.id.textView2);
        textView4 = findViewById(R.id.textView4);
        textView7 = findViewById(R.id.textView7);

        editText = findViewById(R.id.editText);
        SP = PreferenceManager.getDefaultSharedPreferences(this);

        progressBar = findViewById(R.id.progressBar);

        am = (AudioManager) getSystemService(AUDIO_SERVICE);


        //"EditText change background color programmatically"
        editText.getBackground()
                .setColorFilter(getResources().getColor(android.R.color.white), PorterDuff.Mode.SRC_ATOP);
        editText.setHintTextColor(getResources().getColor(android.R.color.white));

        helper = new PDBHelper(this);
        // The writable database is opened before getDataFromPref, which queries it for today's
        // count.
        db = helper.getWritableDatabase();
        values = new ContentValues();

        getDataFromPref(); //Установка параметров


        b = findViewById(R.id.imageButton);
        bstep = findViewById(R.id.button);
        // Toggles a session. Stopping cancels the loop and resets the display to the full work
        // length. Starting always begins with a work interval (pomodoro = 1), clears the cycle
        // count and plays the start sound if enabled.
        b.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                pomodoro = 1;
                textView2.setVisibility(View.VISIBLE);

                if (pomRun) {

                    progressBar.setProgress(0);
                    progressBar.setMax(totalPlay);
                    textView1.setText(String.valueOf(totalTime / 60));
                    textView2.setText("00");
                    timerHandler.removeCallbacks(timerRunnable);
                    pomRun = false;
                    b.setText(R.string.but_b1_start);
                    textView7.setVisibility(View.INVISIBLE);
                    bstep.setVisibility(View.INVISIBLE);


                } else {


                    pomRun = true;
                    b.setText(R.string.but_b1_stop);
                    textView7.setText(R.string.pom_status);
                    textView7.setVisibility(View.VISIBLE);
                    bstep.setVisibility(View.VISIBLE);


                    if (editText.getVisibility() != View.VISIBLE) {
                        editText.setVisibility(View.VISIBLE);
                    }

                    syclePomDone = 0;
                    totalPlay = totalTime;
                    if (play_sound) {
                        mMediaPlayer.start();
                    }
                    startTimer();

                }

            }

        });

        // Skips the current phase: the pending tick is cancelled and nextStep runs at once.
        // Skipping a work interval therefore still plays the end sound and logs a row, just as a
        // finished one does.
        bstep.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                timerHandler.removeCallbacks(timerRunnable);
                nextStep();

            }

        });


    }

    /**
     * Counts today's rows by comparing the date part of pm_date with today's yyyy-MM-dd string. If
     * the query fails or returns nothing, the count falls back to 0.
     */
    private void getDataFromPref() {


        SimpleDateFormat dateFormatForMonth = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        Date date = new Date();
        String dt = dateFormatForMonth.format(date);
        String ms = null;
        try {
            // strftime reads the yyyy-MM-dd HH:mm value written by nextStep, so rows match on
            // their day whatever their time part.
            Cursor c = db.rawQuery("SELECT COUNT(*) as coll FROM pomodorostat WHERE strftime('%Y-%m-%d',pm_date)=\"" + dt + "\"", null);
            c.moveToFirst();
            ms = c.getString(c.getColumnIndex("coll"));
            c.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (ms == null || ms.length() == 0) {
            totalPom = 0;
            ms = "0";
        }

        // Numeric settings are stored as strings and parsed below with Integer.parseInt, so a
        // value that is not a whole number throws NumberFormatException there.
        pref_worktime = SP.getString("pref_worktime", "25"); //Время работы
        pref_resttime = SP.getString("pref_resttime", "5"); // Время отдыха
        pref_ammount = SP.getString("pref_ammount", "8"); // Количества помидор
        pref_quant = SP.getString("pref_quant", "4"); // Количество продолжающихся помидоров Дефолтное значени 4.
        play_auto = SP.getBoolean("nextauto", true);
        play_sound = SP.getBoolean("notif", true);
        play_sounde = SP.getBoolean("notend", true);
        my_starts = SP.getBoolean("pref_my_start_sound", false);
        my_ends = SP.getBoolean("pref_my_end_sound", false);



        totalTime = Integer.parseInt(pref_worktime) * 60;
        totalRest = Integer.parseInt(pref_resttime) * 60;
        totalPom = Integer.parseInt(ms);
        textView4.setText(ms + "/" + pref_ammount);
        // While a session runs, the countdown display is left alone. New durations take effect
        // only from the next phase, because totalPlay is not changed here.
        if (!pomRun) {
            textView1.setText(String.valueOf(totalTime / 60));
        }

        // Custom sounds come from stored ringtone URIs; otherwise the bundled bell is used. The
        // players made by the previous call are released first.
        if (mMediaPlayer != null) mMediaPlayer.release();
        if (mMediaPlayerEnd != null) mMediaPlayerEnd.release();
        if (my_starts) {
            mMediaPlayer = new MediaPlayer();
            try {
                mMediaPlayer.setDataSource(this, Uri.parse(SP.getString("pref_start_ring_tone", "DEFAULT_SOUND")));
                mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mMediaPlayer.prepare();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else mMediaPlayer = MediaPlayer.create(this, R.raw.bell);
        if (my_ends) {
            mMediaPlayerEnd = new MediaPlayer();
            try {
                mMediaPlayerEnd.setDataSource(this, Uri.parse(SP.getString("pref_end_ring_tone", "DEFAULT_SOUND")));
                mMediaPlayerEnd.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mMediaPlayerEnd.prepare();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else mMediaPlayerEnd = MediaPlayer.create(this, R.raw.bell);
    }


    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // Stops the self-reposting runnable so it no longer updates views of a destroyed activity.
        timerHandler.removeCallbacks(timerRunnable);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.main, menu);

        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        return super.onOptionsItemSelected(item);
    }

    /**
     * Items map to four actions: the main screen (remove any shown fragments and reload settings),
     * FragmentTwo, FragmentThree, and the store page.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        if (id == R.id.nav_camera) {
            if (f2 != null) {
                fm.beginTransaction().
                        remove(f2)
                        .commit();
            }
            // pf is a platform PreferenceFragment, so it lives in the framework fragment manager
            // rather than the support manager held in fm.
            if (pf != null) {
                getFragmentManager().beginTransaction()
                        .remove(pf)
                        .commit();

            }
            // Reloading here applies settings changed in FragmentThree to the next phase and
            // refreshes today's count.
            getDataFromPref();
        } else if (id == R.id.nav_gallery) {

            f2 = new FragmentTwo();
            fm.beginTransaction()
                    .replace(R.id.mainFrame, f2)
                    .commit();


        } else if (id == R.id.nav_slideshow) {

            pf = new FragmentThree();
            getFragmentManager().beginTransaction()
                    .replace(R.id.mainFrame, pf)
                    .commit();

        } else if (id == R.id.nav_manage) {
            btnRateAppOnClick();
        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public void onFragmentInteraction(Uri uri) {

    }


    /**
     * Resets the clock and sets the progress bar's maximum to totalPlay, then posts the first tick
     * immediately. Callers set totalPlay first.
     */
    public void startTimer() {
        startTime = System.currentTimeMillis(); //fetch starting time
        progressBar.setProgress(0);
        progressBar.setMax(totalPlay);
        timerHandler.postDelayed(timerRunnable, 0);
    }

    /**
     * Ends the current phase. After a rest (pomodoro 0) it prepares a work interval and either
     * starts it or stops, depending on play_auto. After a work interval it logs a row, then starts
     * a rest only when auto-continue is on and fewer than pref_quant work intervals have run this
     * cycle. With pref_quant 4, the fourth one makes syclePomDone 4, so the session stops and the
     * count resets to 0.
     */
    public void nextStep() {
        if (pomodoro == 0) {
            totalPlay = totalTime;
            pomodoro = 1;

            if (play_auto) {
                textView7.setText(R.string.pom_status);
                editText.setText("");
                editText.setVisibility(View.VISIBLE);
                if (play_sound) {
                    mMediaPlayer.start();
                }
                startTimer();
            } else {
                textView7.setVisibility(View.INVISIBLE);
                bstep.setVisibility(View.INVISIBLE);
                editText.setText("");
                editText.setVisibility(View.VISIBLE);
                b.setText(R.string.but_b1_start);
                progressBar.setMax(totalTime);
                progressBar.setProgress(0);
                textView1.setText(String.valueOf(totalTime / 60));
                textView2.setText("00");

                pomRun = false;
            }
        } else {
            if (play_sounde) {
                mMediaPlayerEnd.start();
            }
            totalPom += 1;
            textView4.setText(String.valueOf(totalPom) + "/" + pref_ammount);
            syclePomDone = syclePomDone + 1;
            String s = editText.getText().toString();
            // An empty task name is replaced by the pomodoro label followed by count/target, such
            // as the label plus 3/8.
            if (editText.getText().toString().equals("")) {
                s = getString(R.string.pomodoro) + String.valueOf(totalPom) + "/" + pref_ammount;
            }
            // The shared ContentValues is cleared so no key from an earlier insert carries over.
            values.clear();
            values.put("name", s);
            SimpleDateFormat dateFormatForMonth = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
            Date date = new Date();
            String dt = dateFormatForMonth.format(date);
            values.put("pm_date", dt);
            // With CONFLICT_IGNORE, a row that breaks a table constraint is skipped instead of
            // throwing.
            db.insertWithOnConflict("pomodorostat", null, values, SQLiteDatabase.CONFLICT_IGNORE);

            editText.setText("");
            editText.setVisibility(View.INVISIBLE);
            if ((play_auto) && (syclePomDone < Integer.parseInt(pref_quant))) {
                textView7.setText(R.string.pom_status_rest);
                pomodoro = 0;
                totalPlay = totalRest;
                startTimer();
            } else {
                textView7.setVisibility(View.INVISIBLE);
                bstep.setVisibility(View.INVISIBLE);
                editText.setText("");
                editText.setVisibility(View.VISIBLE);
                b.setText(R.string.but_b1_start);
                progressBar.setMax(totalTime);
                progressBar.setProgress(0);
                textView1.setText(String.valueOf(totalTime / 60));
                textView2.setText("00");
                pomRun = false;
                syclePomDone = 0;

            }

        }
    }

    /**
     * Returns false instead of throwing when no installed app can handle the intent, which lets
     * the caller try a fallback.
     */
    private boolean MyStartActivity(Intent aIntent) {
        try {
            startActivity(aIntent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    /**
     * Tries the market: scheme first, then the web store page, and shows a toast only when neither
     * opens.
     */
    public void btnRateAppOnClick() {
        String appname = "com.belrivio.alexsander.melpomodoro";
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=" + appname));

        if (!MyStartActivity(intent)) {
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + appname));
            if (!MyStartActivity(intent)) {
                Toast.makeText(this, "Could not open Android market, please install the market app.", Toast.LENGTH_SHORT).show();
            }
        }
    }


}
