/*
 * Tests the history screens over three stored records: one in an earlier month, and a caption with
 * its translation plus a reply on one day of a later month. The list opens on the first level that
 * has more than one entry, and clicks go down from months to days to the day's bubbles. Deleting a
 * period removes its records. A long press exports the period to a text file on external storage
 * and reports success or failure by toast.
 */
package com.branovik.hearbysee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.app.ActionBar;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.branovik.hearbysee.c.EventRecord;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

public class HistoryTest extends AppTest {
    private HistoryActivity history;
    private ListView list;

    private static long at(int month, int day, int hour) {
        // month - 1 because GregorianCalendar counts months from zero; minutes are 0, and the time
        // zone is the test's default.
        return new GregorianCalendar(2026, month - 1, day, hour, 0).getTimeInMillis();
    }

    @Before
    public void setUp() {
        // The three records differ in their boolean and note: the first has an empty note, the
        // second a translation, and the reply false and a null note.
        EventRecord.saveRecordWithAddressAndNote(at(11, 3, 9), true, "November caption", "");
        EventRecord.saveRecordWithAddressAndNote(at(12, 5, 9), true, "December caption", "its translation");
        EventRecord.saveRecordWithAddressAndNote(at(12, 5, 10), false, "December reply", null);
        history = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        list = history.findViewById(R.id.list_view);
    }

    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Builds each row through the adapter and reads its first text view.
            rows.add(((TextView) adapter.getView(i, null, list).findViewById(R.id.text1)).getText().toString());
        }
        return rows;
    }

    @Test
    public void yearsMonthsAndDaysLeadToTheDaysBubbles() {
        // One year only, so the list opens on its months.
        assertEquals(List.of("2026-12", "2026-11"), rows());
        assertTrue((history.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        // Position 0 is the later month, because rows are listed newest first.
        list.performItemClick(null, 0, 0);
        assertEquals(List.of("2026-12-05"), rows());
        list.performItemClick(null, 0, 0);
        // The day click starts the detail screen instead of listing further; its intent is then
        // used to build that activity.
        Intent detail = shadowOf(history).getNextStartedActivity();
        assertEquals(HistoryDetailActivity.class.getName(), detail.getComponent().getClassName());
        HistoryDetailActivity day = Robolectric.buildActivity(HistoryDetailActivity.class, detail).setup().get();
        ListView bubbles = day.findViewById(R.id.list_view);
        // Two bubbles: the caption and the reply of that day, without the other month's record.
        assertEquals(2, bubbles.getAdapter().getCount());
        assertTrue((day.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
    }

    @Test
    public void deleteRemovesOnePeriodAndExportWritesIt() throws Exception {
        // Row 1 is the earlier month; its delete button removes that month's one record and leaves
        // two.
        list.getAdapter().getView(1, null, list).findViewById(R.id.iv_delete).performClick();
        assertEquals(2, RealmManager.getRealm().where(EventRecord.class).findAll().size());
        // A single month left: the list shows its day.
        assertEquals(List.of("2026-12-05"), rows());

        // A long press on the only row, the remaining day, opens the export dialog.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(history.getString(R.string.export_done), ShadowToast.getTextOfLatestToast());
        // The file name writes the day without a leading zero, unlike the row label.
        String text = new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "HearBySee/2026-12-5.txt").toPath()));
        // Each record's address is written on its own line, followed by a non-empty note on its
        // own line; the reply's null note adds nothing.
        assertTrue(text, text.contains("December caption\nits translation\n") && text.contains("December reply\n"));
        assertTrue(!text.contains("November"));

        // Where the file can't be written, that is said.
        File target = new File(Environment.getExternalStorageDirectory(), "HearBySee/2026-12-5.txt");
        // Replaces the exported file with a directory of the same name, so the next export cannot
        // write there.
        assertTrue(target.delete() && target.mkdir());
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(history.getString(R.string.export_failed), ShadowToast.getTextOfLatestToast());
    }
}
