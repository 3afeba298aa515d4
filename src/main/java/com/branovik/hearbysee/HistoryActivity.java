/*
 * Shows the stored EventRecord entries from Realm as a drill-down list: distinct years, then the
 * months of a chosen year, then the days of a chosen month, each newest first; tapping a day opens
 * HistoryDetailActivity with year, month and day extras. The inner adapter holds the current level
 * and selections, and it is also the tap, long-tap and delete-icon listener, reloading its rows
 * after each change. Back and the action-bar up button climb one level before the activity's
 * default handling runs. The delete icon removes every record of a row's period, and a long tap
 * exports that period to a text file on external storage.
 */
package com.branovik.hearbysee;

import android.support.v7.app.ActionBar;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.branovik.hearbysee.c.EventRecord;
import com.branovik.hearbysee.view.SideslipListView;

import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Sort;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class HistoryActivity extends AppCompatActivity {
    private HistoryAdapter adapter;
    private SideslipListView listView;

    @Override
    public void onBackPressed() {
        // Back first tries to climb a level; the activity's own back handling runs only when the
        // adapter reports it did not move.
        if (!adapter.navigateUp()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)  {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        listView = findViewById(R.id.list_view);
        adapter = new HistoryAdapter();
        listView.setAdapter(adapter);
        // One adapter object serves as data source and as both click listeners, so all navigation
        // state lives in one place.
        listView.setOnItemClickListener(adapter);
        listView.setOnItemLongClickListener(adapter);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Home consumes the event only when a shallower level was loaded; otherwise the
            // default handling runs.
            if (adapter.navigateUp()) {
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Drill-down state machine over EventRecord: level picks which column is made distinct and
     * which selections filter the query, and every change goes through loadRecords before
     * notifyDataSetChanged.
     */
    private class HistoryAdapter extends BaseAdapter implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, View.OnClickListener {
        /**
         * The chosen year, month and day of the drill-down; -1 means nothing chosen at that depth
         * yet.
         */
        int selectedYear = -1;
        int selectedMonth = -1;
        int selectedDay = -1;

        /**
         * Current rows: one record per distinct year, month or day for the current level, sorted
         * by timeMillis descending.
         */
        RealmResults<EventRecord> records;

        /**
         * 0 for year view
         * 1 for month view
         * 2 for day view
         */
        int level;

        HistoryAdapter() {
            this(0);
        }

        /**
         * When this runs the selections still hold their initial -1, so any positive initialLevel
         * resolves to 0, a negative one also gives 0, and loadRecords may then descend on its own.
         */
        HistoryAdapter(int initialLevel) {
            // Never start deeper than the levels whose selection is known
            if (selectedYear == -1 && initialLevel > 0) {
                level = 0;
            } else if (selectedMonth == -1 && initialLevel > 1) {
                level = 1;
            } else if (selectedDay == -1 && initialLevel > 2) {
                level = 2;
            } else if (initialLevel < 0) {
                level = 0;
            } else if (initialLevel <= 2) {
                level = initialLevel;
            } else {
                level = 2;
            }

            loadRecords(false);
        }

        /**
         * Loads the rows for the current level and may change the level itself. On the way down
         * (fromBack false) a lone year or month is entered at once; on the way up a lone month is
         * skipped upward, and an empty day or month list always falls back one level. Example with
         * records in only one month of one year, fromBack false: level 0 finds one year and
         * selects it, level 1 finds one month and selects it, and the list ends on level 2 showing
         * that month's days.
         */
        private void loadRecords(boolean fromBack) {
            Realm realm = RealmManager.getRealm();
            RealmQuery<EventRecord> query = realm.where(EventRecord.class);

            if (level == 2) {
                query.equalTo("year", Integer.valueOf(selectedYear));
                query.and();
                query.equalTo("month", Integer.valueOf(selectedMonth));
                // distinct keeps one record per day of the selected month; the sort then orders
                // those representatives newest first.
                query.distinct("day");
                records = query.findAll().sort("timeMillis", Sort.DESCENDING);
                // No days left, for instance after the last one was deleted: climb to months as if
                // going back, so a single remaining month is not re-entered.
                if (records.size() == 0) {
                    level = 1;
                    loadRecords(true);
                }
            } else if (level == 1) {
                query.equalTo("year", Integer.valueOf(selectedYear));
                query.distinct("month");
                records = query.findAll().sort("timeMillis", Sort.DESCENDING);
                if (records.size() == 0) {
                    level = 0;
                    loadRecords(true);
                } else if (records.size() == 1) {
                    // Going back, a lone month would only lead straight back down, so the climb
                    // continues to years; going forward it is opened directly.
                    if (fromBack) {
                        level = 0;
                    } else {
                        selectedMonth = records.get(0).getMonth();
                        level = 2;
                    }
                    loadRecords(fromBack);
                }
            } else if (level == 0) {
                query.distinct("year");
                records = query.findAll().sort("timeMillis", Sort.DESCENDING);
                // Only forward navigation auto-enters a single year; with fromBack true the year
                // list stays even with one entry, which also ends any chain of recursive calls.
                if (!fromBack && records.size() == 1) {
                    selectedYear = records.get(0).getYear();
                    level = 1;
                    loadRecords(fromBack);
                }
            }
        }

        /**
         * Row text depends on the level: level 2 prints year-month-day, level 1 year-month and
         * level 0 the year alone, with the default locale.
         */
        String formatTime(long timeMillis) {
            String pattern = "";
            if (level == 2) {
                pattern = "yyyy-MM-dd";
            } else if (level == 1) {
                pattern = "yyyy-MM";
            } else if (level == 0) {
                pattern = "yyyy";
            }
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());

            return format.format(new Date(timeMillis));
        }

        /**
         * Steps one level up and reloads with fromBack true, which may climb further, for example
         * from the days of the only month straight to the years. Returns true after refreshing the
         * list; at level 0 it returns false so the caller falls back to its own back or up
         * handling.
         */
        boolean navigateUp() {
            if (level > 0 && level <= 2) {
                int oldLevel = level;
                level--;
                loadRecords(true);
                if (oldLevel == level) {
                    return false;
                }
                notifyDataSetChanged();
                return true;
            } else {
                return false;
            }
        }

        @Override
        public int getCount() {
            return records.size();
        }

        @Override
        public Object getItem(int position) {
            return records.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are list positions, not record keys, so they change whenever rows are reloaded.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled, so every field of the row, including the delete icon's tag and
            // listener, is set again on each bind.
            if (convertView == null) {
                convertView = LayoutInflater.from(HistoryActivity.this).inflate(R.layout.item_history, parent, false);
            }

            TextView textView = convertView.findViewById(R.id.text1);
            ImageView iv = convertView.findViewById(R.id.iv_delete);

            String timeText = formatTime(records.get(position).getTimeMillis());
            textView.setText(timeText);

            iv.setOnClickListener(this);
            // The delete icon carries its row position so the shared onClick knows which period to
            // remove.
            iv.setTag(position);

            return convertView;
        }

        /**
         * Deletes every EventRecord in the period of the row whose icon was tapped: that day, that
         * whole month or that whole year depending on the level. The matching records are removed
         * in one write transaction, then the rows are reloaded, so an emptied level falls back to
         * the level above.
         */
        @Override
        public void onClick(View v) {
            // The tag was set from an int position, so it unboxes back to the row index.
            int pos = (int) v.getTag();
            EventRecord record = records.get(pos);


            Realm realm = RealmManager.getRealm();
            RealmQuery<EventRecord> query = realm.where(EventRecord.class);

            RealmResults<EventRecord> tmp = null;

            // The period is built from the tapped record's own fields, not from the selections, so
            // it matches exactly what that row shows.
            if (level == 2) {
                query.equalTo("year", Integer.valueOf(record.getYear()));
                query.and();
                query.equalTo("month", Integer.valueOf(record.getMonth()));
                query.and();
                query.equalTo("day", Integer.valueOf(record.getDay()));
                tmp = query.findAll();
            } else if (level == 1) {
                query.equalTo("year", Integer.valueOf(record.getYear()));
                query.and();
                query.equalTo("month", Integer.valueOf(record.getMonth()));
                tmp = query.findAll();
            } else if (level == 0) {
                query.equalTo("year", Integer.valueOf(record.getYear()));
                tmp = query.findAll();
            }

            // Realm only allows deleteAllFromRealm inside a write transaction, which is committed
            // before the list reloads.
            realm.beginTransaction();
            if (tmp != null) {
                tmp.deleteAllFromRealm();
            }
            realm.commitTransaction();

            loadRecords(false);
            notifyDataSetChanged();
            listView.closeMenu();
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (!listView.canClickItem()) {
                return;
            }
            listView.closeMenu();

            // A tap on a year or month stores it as the selection and goes one level deeper; a tap
            // on a day opens the detail screen and returns without reloading, so the list stays as
            // it is.
            if (level == 0) {
                selectedYear = records.get(position).getYear();
                level = 1;
            } else if (level == 1) {
                selectedMonth = records.get(position).getMonth();
                level = 2;
            } else if (level == 2) {
                EventRecord record = records.get(position);
                Intent intent = new Intent(HistoryActivity.this, HistoryDetailActivity.class);
                intent.putExtra("year", record.getYear());
                intent.putExtra("month", record.getMonth());
                intent.putExtra("day", record.getDay());
                startActivity(intent);
                return;
            } else {
                return;
            }

            // Forward reload: if the chosen period has only one child, loadRecords enters it as
            // well.
            loadRecords(false);
            notifyDataSetChanged();
        }

        /**
         * A long tap offers to export the tapped period as text. The file name follows the level
         * without zero padding, so month 3 and day 7 give a name of the form year-3-7.txt. Unused
         * filter parts are set to -1 so the export query adds only the columns that define the
         * period.
         */
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            if (!listView.canClickItem()) {
                return false;
            }
            listView.closeMenu();

            EventRecord record = records.get(position);
            String defaultFileName = null;
            final int year, month, day;

            if (level == 0) {
                defaultFileName = record.getYear() + ".txt";
                year = record.getYear();
                month = -1;
                day = -1;
            } else if (level == 1) {
                defaultFileName = record.getYear() + "-" + record.getMonth() + ".txt";
                year = record.getYear();
                month = record.getMonth();
                day = -1;
            } else if (level == 2) {
                defaultFileName = record.getYear() + "-" + record.getMonth() + "-" + record.getDay() + ".txt";
                year = record.getYear();
                month = record.getMonth();
                day = record.getDay();
            } else {
                year = -1;
                month = -1;
                day = -1;
            }


            AlertDialog.Builder builder = new AlertDialog.Builder(HistoryActivity.this);
            builder.setTitle(R.string.export_record);
            builder.setMessage("/HearBySee/" + defaultFileName);
            builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> {});
            // The path is fixed when the dialog is built; the file is written only if OK is
            // pressed.
            final String filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/HearBySee/" + defaultFileName;
            builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
                File file = new File(filePath);
                // The HearBySee folder is created first because FileOutputStream cannot open a
                // file in a missing directory.
                if (!file.getParentFile().exists()) {
                    file.getParentFile().mkdirs();
                }
                try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file)))) {
                    Realm realm = RealmManager.getRealm();
                    RealmQuery<EventRecord> query = realm.where(EventRecord.class);
                    // Each filter is added only when set, so a year export matches every month and
                    // day of that year and a month export every day of that month.
                    if (year != -1) {
                        query.equalTo("year", Integer.valueOf(year));
                    }
                    if (month != -1) {
                        query.and();
                        query.equalTo("month", Integer.valueOf(month));
                    }
                    if (day != -1) {
                        query.and();
                        query.equalTo("day", Integer.valueOf(day));
                    }
                    // The export is oldest first, unlike the list, which is newest first.
                    RealmResults<EventRecord> results = query.findAll().sort("timeMillis", Sort.ASCENDING);

                    // kk prints hours from 01 to 24, and dashes separate the time parts.
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd kk-mm-ss", Locale.getDefault());

                    // Each entry becomes a "# " timestamp line, the address line, an optional note
                    // line and a blank line, so entries are separated by one empty line.
                    for (EventRecord item : results) {
                        writer.write("# " + format.format(new Date(item.getTimeMillis())));
                        writer.newLine();
                        writer.write(item.getAddress());
                        String note = item.getNote();
                        if (!TextUtils.isEmpty(note)) {
                            writer.newLine();
                            writer.write(note);
                        }
                        writer.newLine();
                        writer.newLine();
                    }

                    writer.close();

                    Toast.makeText(HistoryActivity.this, R.string.export_done, Toast.LENGTH_LONG).show();
                } catch (IOException ex) {
                    ex.printStackTrace();
                    Toast.makeText(HistoryActivity.this, R.string.export_failed, Toast.LENGTH_LONG).show();
                }
            });
            builder.create().show();
            return true;
        }
    }
}
