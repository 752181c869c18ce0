/*
 * Drives the timer screen through Robolectric. Each test starts the program with StartApp.launch
 * (the splash, then MainActivity), clicks b to start or stop and bstep to end the current phase
 * early, then checks the text views, the two media players and the rows in the pomodoro table.
 * Settings are changed in two ways: in the default shared preferences before launch, or through
 * the settings screen opened from the drawer and then left. Each test relies on starting with an
 * empty table and default settings.
 */
package com.belrivio.alexsander.melpomodoro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belrivio.alexsander.melpomodoro.db.PDBHelper;
import com.belrivio.alexsander.melpomodoro.db.PomodoroStat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;

import layout.FragmentThree;
import layout.FragmentTwo;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Set by launch(). The view helpers below dereference it, so every test calls launch() before
     * using them.
     */
    private MainActivity activity;

    private void launch() throws InterruptedException {
        // StartApp.launch builds the splash and polls, in real time for up to 10 seconds, for the
        // intent the splash starts. It then builds MainActivity with that intent.
        activity = StartApp.launch();
    }

    private String text(int id) {
        // The id must name a TextView or a subclass of it; imageButton is read this way too, so it
        // has to be one.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void idle() {
        // Runs the main looper's tasks that are due now, without moving its clock. The tests use
        // this to let the first timer tick reach the views.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void drawer(int itemId) {
        NavigationView nav = activity.findViewById(R.id.nav_view);
        // Fires the menu item's handler as a tap on the drawer entry would.
        nav.getMenu().performIdentifierAction(itemId, 0);
        settle();
    }

    /** Lets the drawer's animation run: Robolectric draws no frames by itself. */
    private void settle() {
        // The 1x1 canvas only gives draw() a target. Ten 100 ms steps move the looper one second,
        // which the tests expect to be long enough for the drawer to finish moving.
        Canvas canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        for (int frame = 0; frame < 10; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            activity.getWindow().getDecorView().draw(canvas);
        }
    }

    private static SharedPreferences prefs() {
        // This is the store a PreferenceFragment writes to. Writing here before launch() sets what
        // the activity starts with.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private static SQLiteDatabase db() {
        // Each call opens a new helper. On first open, PDBHelper.onCreate creates the table.
        return new PDBHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
    }

    private static String[] loggedNames() {
        // With AUTOINCREMENT ids, ORDER BY _id gives the rows in the order they were written. The
        // array is sized from getCount(), so it holds exactly one name per row.
        Cursor c = db().rawQuery("SELECT name FROM " + PomodoroStat.TABLE + " ORDER BY _id", null);
        String[] names = new String[c.getCount()];
        // A new cursor sits before the first row, so the first moveToNext lands on row 0 while i
        // is 0.
        for (int i = 0; c.moveToNext(); i++) {
            names[i] = c.getString(0);
        }
        c.close();
        return names;
    }

    /**
     * This is the idle state the tests expect after a stop, after the cycle ends, or after a phase
     * ends with auto-advance off.
     */
    private void assertShowsStart(String minutes) {
        assertEquals(minutes, text(R.id.textView));
        assertEquals("00", text(R.id.textView2));
        assertEquals("Start", text(R.id.imageButton));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.textView7).getVisibility());
        assertEquals(View.INVISIBLE, activity.bstep.getVisibility());
    }

    @Test
    public void launchShowsTimerScreen() throws InterruptedException {
        launch();
        // With empty settings, the work length is 25 minutes and the target is 8.
        assertShowsStart("25");
        assertEquals("0/8", text(R.id.textView4));
    }

    @Test
    public void splashFinishesWhenTimerOpens() throws InterruptedException {
        SplashFragment splash = Robolectric.buildActivity(SplashFragment.class).setup().get();
        // Polls in real time because nothing idles the looper here. The assertion after the loop
        // fails if the splash has not finished within 10 seconds.
        for (long end = System.currentTimeMillis() + 10000; !splash.isFinishing() && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
        }
        assertTrue(splash.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void startRunsWorkPhaseWithBell() throws InterruptedException {
        launch();
        activity.b.performClick();
        assertEquals("Stop", text(R.id.imageButton));
        assertEquals("Work", text(R.id.textView7));
        assertEquals(View.VISIBLE, activity.bstep.getVisibility());
        // mMediaPlayer rings at start. It can play only because registerSounds gave every source a
        // length.
        assertTrue(activity.mMediaPlayer.isPlaying());
        idle();
        // The first tick turns 25:00 into 24:59.
        assertEquals("24", text(R.id.textView));
        assertEquals("59", text(R.id.textView2));

        // The sleep lets real time pass before the looper is run; the leaving test below
        // instruments the app's classes to get a looper-driven clock instead. 1500 is 25 minutes
        // in seconds. Within the first minute the seconds field is 59 minus the progress, so a
        // progress of 2 must show "57".
        Thread.sleep(1100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        ProgressBar progress = activity.findViewById(R.id.progressBar);
        assertEquals(1500, progress.getMax());
        assertTrue(progress.getProgress() >= 1);
        assertEquals(String.format("%02d", 59 - progress.getProgress()), text(R.id.textView2));
    }

    @Test
    public void stopDropsPhaseUnlogged() throws InterruptedException {
        launch();
        activity.b.performClick();
        idle();
        // A second click on b stops the phase.
        activity.b.performClick();
        assertShowsStart("25");
        // A stopped phase writes no row.
        assertEquals(0, loggedNames().length);
    }

    @Test
    public void workPhaseEndLogsTaskAndStartsRest() throws InterruptedException {
        launch();
        activity.editText.setText("Write report");
        activity.b.performClick();
        // bstep ends the phase as if its time had run out: the row is written, the count rises and
        // the end bell plays.
        activity.bstep.performClick();
        assertEquals(1, loggedNames().length);
        assertEquals("Write report", loggedNames()[0]);
        assertEquals("1/8", text(R.id.textView4));
        assertEquals("Rest", text(R.id.textView7));
        assertTrue(activity.mMediaPlayerEnd.isPlaying());
        idle();
        // Rest defaults to 5 minutes, so its first tick shows "04".
        assertEquals("04", text(R.id.textView));
    }

    @Test
    public void emptyTaskNameIsLoggedAsCount() throws InterruptedException {
        launch();
        activity.b.performClick();
        activity.bstep.performClick();
        // With no task name, the row is named "Pomodoro " followed by the count after this phase,
        // here 1/8.
        assertEquals("Pomodoro 1/8", loggedNames()[0]);
    }

    @Test
    public void restEndStartsNextWorkPhase() throws InterruptedException {
        launch();
        activity.b.performClick();
        activity.bstep.performClick();
        // Ending the rest writes no row. The next work phase starts by itself because auto-advance
        // defaults to on.
        activity.bstep.performClick();
        assertEquals("Work", text(R.id.textView7));
        assertEquals("Stop", text(R.id.imageButton));
        idle();
        assertEquals("24", text(R.id.textView));
        assertEquals(1, loggedNames().length);
    }

    @Test
    public void cycleEndsAfterQuantWorkPhases() throws InterruptedException {
        launch();
        activity.b.performClick();
        // The seven skips run W1→R1, W2→R2, W3→R3, W4, then end W4. No rest follows the fourth
        // work phase and the timer returns to start, which is why the check expects four rows and
        // 4/8.
        for (int skip = 0; skip < 7; skip++) {
            activity.bstep.performClick();
        }
        assertShowsStart("25");
        assertEquals("4/8", text(R.id.textView4));
        assertEquals(4, loggedNames().length);
    }

    @Test
    public void autoAdvanceAndSoundsOffReturnToStart() throws InterruptedException {
        // Turns off auto-advance and both bells. commit() writes synchronously, so launch() reads
        // the new values.
        prefs().edit().putBoolean("nextauto", false).putBoolean("notif", false).putBoolean("notend", false).commit();
        launch();
        activity.b.performClick();
        assertFalse(activity.mMediaPlayer.isPlaying());
        activity.bstep.performClick();
        assertFalse(activity.mMediaPlayerEnd.isPlaying());
        assertShowsStart("25");
        // Even without advancing, the finished work phase is still counted and logged.
        assertEquals("1/8", text(R.id.textView4));
    }

    /** The app's own classes are instrumented here so that its clock follows the looper's. */
    @Test
    @Config(instrumentedPackages = "com.belrivio.alexsander.melpomodoro")
    public void leavingDuringPhaseStopsItsTimer() {
        // This test builds MainActivity without the splash, so it registers the sounds itself.
        StartApp.registerSounds();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.get().b.performClick();
        // 26 minutes of looper time passes the 25-minute phase. An empty table shows that no tick
        // ended the phase after the activity was destroyed.
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(26));
        assertEquals(0, loggedNames().length);
    }

    @Test
    public void launchCountsOnlyTodaysRows() throws InterruptedException {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
        long now = System.currentTimeMillis();
        // Two rows are timed now and one 24 hours earlier. Only today's two count, giving 2/8.
        for (long time : new long[] {now, now, now - 24 * 3600 * 1000L}) {
            ContentValues values = new ContentValues();
            values.put("name", "earlier");
            values.put("pm_date", format.format(new Date(time)));
            db().insert(PomodoroStat.TABLE, null, values);
        }
        launch();
        assertEquals("2/8", text(R.id.textView4));
    }

    // Settings

    private PreferenceFragment openSettings() {
        // nav_slideshow opens the settings. FragmentThree is a framework PreferenceFragment, so it
        // is found through getFragmentManager and not through the support manager.
        drawer(R.id.nav_slideshow);
        Fragment shown = activity.getFragmentManager().findFragmentById(R.id.mainFrame);
        assertTrue(shown instanceof FragmentThree);
        return (PreferenceFragment) shown;
    }

    @Test
    public void settingsApplyWhenTimerReturns() throws InterruptedException {
        launch();
        PreferenceFragment settings = openSettings();
        ((EditTextPreference) settings.findPreference("pref_worktime")).setText("1");
        ((EditTextPreference) settings.findPreference("pref_ammount")).setText("3");
        ((CheckBoxPreference) settings.findPreference("nextauto")).setChecked(false);
        drawer(R.id.nav_camera);
        // Going back to the timer removes the settings from mainFrame, and the new values show at
        // once: a 1-minute work phase reads "1" and a target of 3 reads "0/3".
        assertNull(activity.getFragmentManager().findFragmentById(R.id.mainFrame));
        assertEquals("1", text(R.id.textView));
        assertEquals("0/3", text(R.id.textView4));

        activity.b.performClick();
        idle();
        // A 1-minute phase first ticks to 00:59.
        assertEquals("00", text(R.id.textView));
        assertEquals("59", text(R.id.textView2));
        activity.bstep.performClick();
        // With auto-advance off, the end of a work phase goes back to start instead of into a
        // rest.
        assertShowsStart("1");
        assertEquals("1/3", text(R.id.textView4));
    }

    @Test
    public void ownSoundsPlayTheirRingtones() throws InterruptedException {
        // Any content URIs will do; registerSounds makes every source playable.
        Uri start = Uri.parse("content://media/internal/audio/media/1");
        Uri end = Uri.parse("content://media/internal/audio/media/2");
        prefs().edit().putString("pref_start_ring_tone", start.toString())
                .putString("pref_end_ring_tone", end.toString()).commit();
        launch();
        PreferenceFragment settings = openSettings();
        ((CheckBoxPreference) settings.findPreference("pref_my_start_sound")).setChecked(true);
        ((CheckBoxPreference) settings.findPreference("pref_my_end_sound")).setChecked(true);
        drawer(R.id.nav_camera);

        activity.b.performClick();
        assertTrue(activity.mMediaPlayer.isPlaying());
        // The shadow records the source it was given, so this compares it with a DataSource built
        // from the same Uri.
        assertEquals(DataSource.toDataSource(activity, start), shadowOf(activity.mMediaPlayer).getDataSource());
        activity.bstep.performClick();
        assertTrue(activity.mMediaPlayerEnd.isPlaying());
        assertEquals(DataSource.toDataSource(activity, end), shadowOf(activity.mMediaPlayerEnd).getDataSource());
    }

    @Test
    public void restEndWaitsWhenAutoAdvanceTurnedOff() throws InterruptedException {
        launch();
        activity.b.performClick();
        activity.bstep.performClick();
        ((CheckBoxPreference) openSettings().findPreference("nextauto")).setChecked(false);
        drawer(R.id.nav_camera);
        // The rest ends without advancing. Rests write no row, so the table still holds one.
        activity.bstep.performClick();
        assertShowsStart("25");
        assertEquals(1, loggedNames().length);
    }

    // Drawer, back and rate

    @Test
    public void drawerEntriesSwitchScreensAndClose() throws InterruptedException {
        launch();
        DrawerLayout drawerLayout = activity.findViewById(R.id.drawer_layout);
        // Opening without animation means the test begins with the drawer fully open.
        drawerLayout.openDrawer(GravityCompat.START, false);
        drawer(R.id.nav_gallery);
        // nav_gallery puts FragmentTwo in the support manager, and the drawer closes afterwards.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.mainFrame) instanceof FragmentTwo);
        assertFalse(drawerLayout.isDrawerOpen(GravityCompat.START));
        drawer(R.id.nav_camera);
        // nav_camera clears mainFrame in both the support manager and the framework manager.
        assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.mainFrame));
        openSettings();
        drawer(R.id.nav_camera);
        assertNull(activity.getFragmentManager().findFragmentById(R.id.mainFrame));
        assertEquals("25", text(R.id.textView));
    }

    @Test
    public void backClosesDrawerThenLeaves() throws InterruptedException {
        launch();
        DrawerLayout drawerLayout = activity.findViewById(R.id.drawer_layout);
        drawerLayout.openDrawer(GravityCompat.START, false);
        // The first back press only closes the drawer. settle lets the closing slide finish before
        // isDrawerOpen is checked.
        activity.onBackPressed();
        settle();
        assertFalse(drawerLayout.isDrawerOpen(GravityCompat.START));
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        // With the drawer closed, back finishes the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void rateFallsBackFromMarketToWebToToast() throws InterruptedException {
        launch();
        // With checkActivities on, starting an intent that nothing resolves throws. With no
        // handlers registered, both links fail and a toast is shown.
        shadowOf(activity.getApplication()).checkActivities(true);
        drawer(R.id.nav_manage);
        assertEquals("Could not open Android market, please install the market app.", ShadowToast.getTextOfLatestToast());

        Uri web = Uri.parse("https://play.google.com/store/apps/details?id=com.belrivio.alexsander.melpomodoro");
        // With only the web page resolvable, the market attempt fails and the browser intent is
        // started.
        handle(web);
        drawer(R.id.nav_manage);
        assertEquals(web, shadowOf(activity).getNextStartedActivity().getData());

        Uri market = Uri.parse("market://details?id=com.belrivio.alexsander.melpomodoro");
        // With both resolvable, the market link is tried first and opens. The toast count of one
        // shows that only the first attempt fell through to the toast.
        handle(market);
        drawer(R.id.nav_manage);
        assertEquals(market, shadowOf(activity).getNextStartedActivity().getData());
        assertEquals(1, ShadowToast.shownToastCount());
    }

    private void handle(Uri uri) {
        // Robolectric needs only some package and activity name for the intent to count as
        // resolvable.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "store";
        info.activityInfo.name = "store.View";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, uri), info);
    }
}
