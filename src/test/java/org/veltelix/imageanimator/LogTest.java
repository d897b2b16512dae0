/*
 * Fills the log table through the provider, opens MainLog and checks that its list shows every
 * row, newest first, with date, process and message each in its own view. Rows sharing a date must
 * come in reverse order of writing.
 */
package org.veltelix.imageanimator;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class LogTest extends AppTest {

    private void log(String date, String process, String message) {
        ContentValues row = new ContentValues();
        row.put("dateCreated", date);
        row.put("process", process);
        row.put("message", message);
        cr.insert(DataContentProvider.LOG_CONTENT_URI, row);
    }

    @Test
    public void showsEveryRowNewestFirstWithDateProcessAndMessage() {
        // Empties the log first so only the four rows written below are shown and the expected
        // count is exact.
        cr.delete(DataContentProvider.LOG_CONTENT_URI, null, null);
        log("2026-01-05 09:00", "handleInput", "oldest");
        log("2026-03-01 10:00", "inputImages", "newest");
        // These two rows share a date to the minute; the expected order puts the one written last
        // first, so ties fall back to insertion order, newest first.
        log("2026-02-01 10:00", "cycleScreens", "same minute, written first");
        log("2026-02-01 10:00", "cycleScreens", "same minute, written last");

        MainLog activity = start(MainLog.class, new Intent(RuntimeEnvironment.getApplication(), MainLog.class));
        RecyclerView list = activity.findViewById(R.id.my_recycler_view);

        String[][] expected = {
                {"2026-03-01 10:00", "inputImages", "newest"},
                {"2026-02-01 10:00", "cycleScreens", "same minute, written last"},
                {"2026-02-01 10:00", "cycleScreens", "same minute, written first"},
                {"2026-01-05 09:00", "handleInput", "oldest"}};
        // Every row is laid out as a child of the list, so the child count equals the row count.
        assertEquals(expected.length, list.getChildCount());
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i][0], text(list.getChildAt(i).findViewById(R.id.dateCreated)));
            assertEquals(expected[i][1], text(list.getChildAt(i).findViewById(R.id.process)));
            assertEquals(expected[i][2], text(list.getChildAt(i).findViewById(R.id.message)));
        }
    }

    private static String text(TextView view) {
        return view.getText().toString();
    }
}
