/*
 * Shows every EventRecord of one day, picked by the year, month and day int extras, oldest first,
 * adding each record's address, note and flag to a TerminalScreenView as one message. The title
 * gets the day appended; if any extra is missing (read as -1) the screen stays empty and untitled.
 * On every resume it scrolls to the last entry, and the home button simply finishes the activity.
 */
package com.branovik.hearbysee;

import android.support.v7.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.branovik.hearbysee.c.EventRecord;
import com.branovik.hearbysee.view.TerminalScreenView;

import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Sort;

public class HistoryDetailActivity extends AppCompatActivity {
    TerminalScreenView detailView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history_detail);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        detailView = findViewById(R.id.list_view);

        Intent intent = getIntent();
        if (intent != null) {
            int year = intent.getIntExtra("year", -1);
            int month = intent.getIntExtra("month", -1);
            int day = intent.getIntExtra("day", -1);
            if (year == -1 || month == -1 || day == -1) return;
            // Month and day are appended without zero padding, so month 3 and day 7 show as -3-7
            // after the year.
            setTitle(getTitle() + " " + year + "-" + month + "-" + day);

            Realm realm = RealmManager.getRealm();
            RealmQuery<EventRecord> query = realm.where(EventRecord.class);
            query.equalTo("year", Integer.valueOf(year));
            query.and();
            query.equalTo("month", Integer.valueOf(month));
            query.and();
            query.equalTo("day", Integer.valueOf(day));
            // Same three-column filter as the list's day rows, so this shows exactly the records
            // counted under the tapped day.
            RealmResults<EventRecord> records = query.findAll().sort("timeMillis", Sort.ASCENDING);
            for (EventRecord record : records) {
                detailView.addMessageWithSubtext(record.getAddress(), record.getNote(), record.isFlagged());
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume runs after onCreate has filled the view, so opening the screen lands on the
        // newest record.
        int count = detailView.getAdapter().getCount();
        if (count > 0) {
            detailView.smoothScrollToPosition(count - 1);
        }
    }
}
