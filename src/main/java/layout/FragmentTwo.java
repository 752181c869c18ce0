/*
 * Shows pomodoro statistics in three tabs: a bar chart of records counted per month-day, a list of
 * all records newest first, and a summary of counts for today, this week, this month and all time.
 * When the view is ready, onViewCreated builds the tabs, finds the views, and then calls updateUI,
 * setgraph and serdata in that order. Each of those methods assigns a new PDBHelper to the shared
 * helper field and queries the table named in PomodoroStat. The host activity must implement
 * OnFragmentInteractionListener, which onAttach checks and onButtonPressed calls.
 */
package layout;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.SimpleCursorAdapter;
import android.widget.TabHost;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.belrivio.alexsander.melpomodoro.R;
import com.belrivio.alexsander.melpomodoro.db.PDBHelper;
import com.belrivio.alexsander.melpomodoro.db.PomodoroStat;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class FragmentTwo extends Fragment {
    Date date;
    SimpleDateFormat dateFormat;
    PDBHelper helper;
    SQLiteDatabase db;
    ListView listView;
    ListView listViewd;
    private SimpleCursorAdapter listAdapter;
    /**
     * Holds the latest count string across the four summary queries; if a query throws, the value
     * from the previous query stays and is shown, and only a null or empty value is reset to "0".
     */
    String ms=null;
    BarChart chart;
    /**
     * Bundle keys written by newInstance and read back in onCreate.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private String mParam1;
    private String mParam2;
    private OnFragmentInteractionListener mListener;
    public FragmentTwo() {
    }
    /**
     * Passes the parameters through the arguments bundle rather than the constructor, so they are
     * still present when the system recreates the fragment.
     */
    public static FragmentTwo newInstance(String param1, String param2) {
        FragmentTwo fragment = new FragmentTwo();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The layout must contain a TabHost with the platform id, and setup() must run before any
        // addTab call because the host is not inside a TabActivity.
        TabHost tabHost = view.findViewById(android.R.id.tabhost);
        tabHost.setup();
        TabHost.TabSpec tabSpec;
        tabSpec = tabHost.newTabSpec("tag1");
        tabSpec.setIndicator(getContext().getString(R.string.stat_tab_graph));
        tabSpec.setContent(R.id.tvTab1);
        tabHost.addTab(tabSpec);
        tabSpec = tabHost.newTabSpec("tag2");
        tabSpec.setIndicator(getContext().getString(R.string.stat_tab_list));
        tabSpec.setContent(R.id.pmlist);
        tabHost.addTab(tabSpec);
        tabSpec = tabHost.newTabSpec("tag3");
        tabSpec.setIndicator(getContext().getString(R.string.stat_tab_data));
        tabSpec.setContent(R.id.pmlist2);
        tabHost.addTab(tabSpec);
        // Opens on the summary tab rather than the chart.
        tabHost.setCurrentTabByTag("tag3");
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener()
         {
             @Override
             public void onTabChanged(String tabId) {
             }
         });

            // Both lists must be found before updateUI and serdata run, because those methods set
            // adapters on them.
            listView = view.findViewById(R.id.pmlist);
            listViewd = view.findViewById(R.id.pmlist2);
            // Removes the separators between summary rows.
            listViewd.setDivider(null);
            updateUI();

        // Assigned before setgraph, which writes its data into this chart.
        chart = view.findViewById(R.id.chart);

        setgraph();
        serdata();
        }
    /**
     * Builds four rows, each a map whose "text" and "checked" values are bound through from and to
     * onto the two TextViews in data_view.
     */
    private void serdata() {
        ArrayList<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
        String[] from = { "text", "checked" };
        int[] to = { R.id.taskTextView11, R.id.taskTextView22 };

        Calendar c = Calendar.getInstance();
        Map<String, Object> m;
        helper = new PDBHelper(getContext());
        db = helper.getWritableDatabase();
        // The yyyy-MM-dd pattern matches strftime('%Y-%m-%d'), and because both are zero-padded,
        // string comparison in SQL gives chronological order.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        Date date = new Date();
        String dt = dateFormat.format(date);

        // Pomodoros finished today
            try {
                // Compares only the day part of pm_date with today's string, so the time of day is
                // ignored; COUNT(*) is aliased to coll so the column can be read by name.
                Cursor cursor = db.rawQuery("SELECT COUNT(*) as coll FROM " + PomodoroStat.TABLE +
                        " WHERE strftime('%Y-%m-%d'," + PomodoroStat.Columns.PMDATE + ")" +
                        "=\"" + dt + "\"", null);
                cursor.moveToFirst();
                ms = cursor.getString(cursor.getColumnIndex("coll"));
                cursor.close();

            } catch(Exception ex) {
                ex.printStackTrace();
            }
          // Falls back to "0" so the row never shows an empty count.
          if (ms==null || ms.length()==0) {
            ms = "0";
          }
        m = new HashMap<String, Object>();
        m.put("text", getContext().getString(R.string.stat_t3_today));
        m.put("checked", ms);
        data.add(m);
        // Since the start of the current week
        c = Calendar.getInstance();
        // Truncates to midnight before moving the day, so the formatted date is the start of that
        // day.
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.clear(Calendar.MINUTE);
        c.clear(Calendar.SECOND);
        c.clear(Calendar.MILLISECOND);
        // Moves back to the locale's first day of the week; for example, with Monday as the first
        // day and today a Thursday, the date moves back three days.
        c.set(Calendar.DAY_OF_WEEK, c.getFirstDayOfWeek());
        date = c.getTime();
        dt = dateFormat.format(date);
        try {
            Cursor cursor = db.rawQuery("SELECT COUNT(*) as coll FROM " + PomodoroStat.TABLE +
                    " WHERE strftime('%Y-%m-%d'," + PomodoroStat.Columns.PMDATE + ")>=\"" + dt + "\"", null);
            cursor.moveToFirst();
            ms = cursor.getString(cursor.getColumnIndex("coll"));
            cursor.close();
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        if (ms==null || ms.length()==0) {
            ms = "0";
        }
        m = new HashMap<String, Object>();
        m.put("text", getContext().getString(R.string.stat_t3_week));
        m.put("checked", ms);
        data.add(m);
        // Since the start of the current month
        c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.clear(Calendar.MINUTE);
        c.clear(Calendar.SECOND);
        c.clear(Calendar.MILLISECOND);
        // Day 1 of the current month is the lower bound for the month count.
        c.set(Calendar.DAY_OF_MONTH,1);
        date = c.getTime();
        dt = dateFormat.format(date);
        try {
            Cursor cursor = db.rawQuery("SELECT COUNT(*) as coll FROM " + PomodoroStat.TABLE +
                    " WHERE strftime('%Y-%m-%d'," + PomodoroStat.Columns.PMDATE + ")>=\"" + dt + "\"", null);
            cursor.moveToFirst();
            ms = cursor.getString(cursor.getColumnIndex("coll"));
            cursor.close();
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        if (ms==null || ms.length()==0) {
            ms = "0";
        }
        m = new HashMap<String, Object>();
        m.put("text", getContext().getString(R.string.stat_t3_mon));
        m.put("checked", ms);
        data.add(m);
        // All time
        m = new HashMap<String, Object>();
        m.put("text", getContext().getString(R.string.stat_t3_total));
        try {
            // No WHERE clause, so every row in the table is counted.
            Cursor cursor = db.rawQuery("SELECT COUNT(*) as coll FROM " + PomodoroStat.TABLE, null);
            cursor.moveToFirst();
            ms = cursor.getString(cursor.getColumnIndex("coll"));
            cursor.close();
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        if (ms==null || ms.length()==0) {
            ms = "0";
        }
        m.put("checked", ms);
        data.add(m);
        // Closes the helper after the last query; the adapter below reads the in-memory list of
        // maps, not the database.
        helper.close();
        SimpleAdapter adapter = new SimpleAdapter(getContext(), data, R.layout.data_view,
                from, to);
        listViewd.setAdapter(adapter);

    }

    /**
     * Fills the bar chart with one bar per distinct month-day, so records with the same month and
     * day in different years fall into the same bar.
     */
    private void setgraph() {
        ArrayList<BarEntry> valueSet1;
        valueSet1 = new ArrayList<>();
        ArrayList<String> xAxis = new ArrayList<>();
        int icnt = 0;
        helper = new PDBHelper(getContext());
        Cursor cursor = helper.getReadableDatabase().rawQuery(
                "select count(*) as p_cnt,  strftime('%m-%d',pm_date) as pm_date1 from " + PomodoroStat.TABLE +
                        " group by strftime('%m-%d',pm_date)", null);
                if (cursor != null) {
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        int p_col = cursor.getInt(cursor.getColumnIndex("p_cnt"));
                        // The running index icnt is the bar's x position and matches the xAxis
                        // label added at the same position.
                        BarEntry v1 = new BarEntry(p_col, icnt);
                        valueSet1.add(v1);
                        xAxis.add(cursor.getString(cursor.getColumnIndex("pm_date1")));
                        icnt++;
                        cursor.moveToNext();
                    }
                }
        cursor.close();
        helper.close();
        // A single data set in the main dark color; its label comes from a string resource.
        BarDataSet barDataSet1 = new BarDataSet(valueSet1, getContext().getString(R.string.stat_pom_total));
                barDataSet1.setColor(getResources().getColor(R.color.mainPomDark));

        ArrayList<BarDataSet> dataSets = new ArrayList<>();
        dataSets.add(barDataSet1);
        // Pairs the month-day labels with the bar entries by index.
        BarData data = new BarData(xAxis, dataSets);
                chart.setData(data);
                chart.setDescription("");
                // Animates both axes over 2000 milliseconds.
                chart.animateXY(2000, 2000);
                // Draws each value inside its bar instead of above it.
                chart.setDrawValueAboveBar(false);
                // Forces a redraw so the new data is shown.
                chart.invalidate(); // refresh
            }
    /**
     * Lists every record newest first. The cursor stays open because SimpleCursorAdapter reads
     * rows from it while the list scrolls.
     */
    private void updateUI() {
        dateFormat = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss", Locale.getDefault());
        date = new Date();
        helper = new PDBHelper(getContext());
        SQLiteDatabase sqlDB = helper.getReadableDatabase();
        Cursor cursor = sqlDB.query(PomodoroStat.TABLE,
                new String[]{PomodoroStat.Columns._ID, PomodoroStat.Columns.NAME, PomodoroStat.Columns.PMDATE}, null,
                null, null, null, PomodoroStat.Columns.PMDATE + " DESC");
        listAdapter = new SimpleCursorAdapter(
                getContext(),
                R.layout.stat_view,
                cursor,
                new String[]{PomodoroStat.Columns.NAME, PomodoroStat.Columns.PMDATE},
                new int[]{R.id.taskTextView, R.id.taskTextView2},
                0);
        listView.setAdapter(listAdapter);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views inside this layout are looked up only later, in onViewCreated.
        return inflater.inflate(R.layout.fragment_fragment_two, container, false);
    }
    /**
     * Forwards the uri to the host; it does nothing once the fragment is detached and mListener is
     * null.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Rejects any host that does not implement the listener by throwing a RuntimeException
        // when the fragment is attached.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }
    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the host reference so the fragment does not keep the detached activity.
        mListener = null;
    }
    /**
     * Callback the host activity must implement to receive uris from onButtonPressed.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
