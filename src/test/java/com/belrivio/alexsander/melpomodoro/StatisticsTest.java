/*
 * Seeds the pomodoro table with rows at dates relative to today, opens statistics from the drawer,
 * and checks three views: the summary list pmlist2 (Today, This week, This month, Total), the list
 * of logged rows pmlist, and the bar chart of rows per day. column() reads either kind of adapter,
 * cursor-backed or map-backed, as strings. Expected values are computed from the same dates, so
 * the test holds on whatever day it runs.
 */
package com.belrivio.alexsander.melpomodoro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;

import com.belrivio.alexsander.melpomodoro.db.PDBHelper;
import com.belrivio.alexsander.melpomodoro.db.PomodoroStat;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
public class StatisticsTest {

    private MainActivity activity;

    /**
     * The idle lets the statistics fragment commit and fill its views.
     */
    private void openStatistics() throws InterruptedException {
        activity = StartApp.launch();
        NavigationView nav = activity.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(R.id.nav_gallery, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> column(int listId, String key) {
        ListAdapter adapter = ((ListView) activity.findViewById(listId)).getAdapter();
        List<String> values = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // A cursor-backed adapter returns its cursor moved to row i; a map-backed adapter
            // returns that row's map. String.valueOf lets the numeric counts be compared as text.
            Object item = adapter.getItem(i);
            values.add(item instanceof Cursor
                    ? ((Cursor) item).getString(((Cursor) item).getColumnIndex(key))
                    : String.valueOf(((Map<?, ?>) item).get(key)));
        }
        return values;
    }

    /**
     * Adds one to an expected count when two seeded dates fall on the same day.
     */
    private static int ifTrue(boolean condition) {
        return condition ? 1 : 0;
    }

    @Test
    public void statisticsCountListAndChartThePomodoros() throws InterruptedException {
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        Calendar c = Calendar.getInstance();
        String today = day.format(c.getTime());
        // Gives the start of the week for the locale, which can lie in the previous month.
        c.set(Calendar.DAY_OF_WEEK, c.getFirstDayOfWeek());
        String weekStart = day.format(c.getTime());
        c = Calendar.getInstance();
        c.set(Calendar.DAY_OF_MONTH, 1);
        String monthStart = day.format(c.getTime());
        // Forty days before the 1st is always in an earlier month, and so outside both this week
        // and this month.
        c.add(Calendar.DAY_OF_MONTH, -40);
        String earlierMonth = day.format(c.getTime());
        // Two rows today, one at the start of the week, one at the start of the month, and one
        // outside both.
        String[] dates = {today + " 10:00", today + " 09:00", weekStart + " 08:00",
                monthStart + " 07:00", earlierMonth + " 06:00"};
        SQLiteDatabase db = new PDBHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        Map<String, Integer> perDay = new TreeMap<>();
        for (int i = 0; i < dates.length; i++) {
            ContentValues values = new ContentValues();
            values.put("name", "task " + i);
            values.put("pm_date", dates[i]);
            db.insert(PomodoroStat.TABLE, null, values);
            // Characters 5 to 10 are "MM-dd", the form of the chart's labels. The TreeMap sorts
            // labels and counts rows per label.
            perDay.merge(dates[i].substring(5, 10), 1, Integer::sum);
        }

        openStatistics();

        // Opening statistics selects the tab tagged tag3.
        assertEquals("tag3", ((TabHost) activity.findViewById(android.R.id.tabhost)).getCurrentTabTag());
        assertEquals(List.of("Today", "This week", "This month", "Total"), column(R.id.pmlist2, "text"));
        assertEquals(List.of(
                String.valueOf(2 + ifTrue(weekStart.equals(today)) + ifTrue(monthStart.equals(today))),
                String.valueOf(3 + ifTrue(monthStart.compareTo(weekStart) >= 0)),
                String.valueOf(3 + ifTrue(weekStart.compareTo(monthStart) >= 0)),
                "5"), column(R.id.pmlist2, "checked"));

        assertEquals(List.of("task 0", "task 1", "task 2", "task 3", "task 4"), column(R.id.pmlist, "name"));
        // The rows are listed in the order they were inserted.
        assertEquals(List.of(dates), column(R.id.pmlist, "pm_date"));

        BarData chart = ((BarChart) activity.findViewById(R.id.chart)).getData();
        // Each bar's height must equal the number of rows for its label; today's label gets at
        // least 2.
        assertEquals(new ArrayList<>(perDay.keySet()), chart.getXVals());
        List<BarEntry> bars = chart.getDataSets().get(0).getEntries();
        assertEquals(perDay.size(), bars.size());
        for (BarEntry bar : bars) {
            assertEquals((int) perDay.get(chart.getXVals().get(bar.getXIndex())), (int) bar.getVal());
        }
    }

    @Test
    public void emptyLogShowsZerosAndNoBars() throws InterruptedException {
        openStatistics();
        // With no rows, all four counts are zero. getData() is still non-null, with no labels and
        // no bars.
        assertEquals(List.of("0", "0", "0", "0"), column(R.id.pmlist2, "checked"));
        assertTrue(column(R.id.pmlist, "name").isEmpty());
        BarChart chart = activity.findViewById(R.id.chart);
        assertTrue(chart.getData().getXVals().isEmpty());
        assertTrue(chart.getData().getDataSets().get(0).getEntries().isEmpty());
    }
}
