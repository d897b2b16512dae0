/*
 * Drives DataContentProvider through the content resolver against its real tables, one test per
 * table group: screens with their image rows and the highest screen id, the log, the parameters,
 * and getType. Each test starts from the rows the provider already holds, so the counts asserted
 * after deletes include those rows as well as the ones the test adds.
 */
package org.veltelix.imageanimator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import org.junit.Test;

/** The provider's calls on each table, through the content resolver as other code makes them. */
public class DataContentProviderTest extends AppTest {

    @Test
    public void screensAndMaxScreensAndImages() {
        insertScreen("7", "Harbour", 2);
        ContentValues cv = new ContentValues();
        cv.put("displayId", "4");

        assertEquals(1, cr.update(DataContentProvider.SCREEN_CONTENT_URI, cv, "screenId = ?", new String[] {"7"}));
        assertEquals("4", first(DataContentProvider.SCREEN_CONTENT_URI, "displayId", "screenId = ?", "7"));
        // The max-screen URI yields one row whose first column is the highest screen id; 7 is
        // above the one screen already present, so 7 is returned.
        try (Cursor max = cr.query(DataContentProvider.MAX_SCREEN_CONTENT_URI, null, null, null, null)) {
            max.moveToFirst();
            assertEquals(7, max.getInt(0));
        }
        assertEquals(2, count(DataContentProvider.IMAGE_CONTENT_URI, "screenId = ?", "7"));
        // Each delete returns the number of rows it removed: both image rows of screen 7, then its
        // one screen row, leaving the single screen that was there before the test.
        assertEquals(2, cr.delete(DataContentProvider.IMAGE_CONTENT_URI, "screenId = ?", new String[] {"7"}));
        assertEquals(1, cr.delete(DataContentProvider.SCREEN_CONTENT_URI, "screenId = ?", new String[] {"7"}));
        assertEquals(1, count(DataContentProvider.SCREEN_CONTENT_URI, null));
    }

    @Test
    public void logRowsComeNewestFirstAndDeleteEmptiesTheLog() {
        ContentValues row = new ContentValues();
        row.put("dateCreated", "2000-01-01 00:00");
        row.put("message", "old");
        Uri inserted = cr.insert(DataContentProvider.LOG_CONTENT_URI, row);
        row.put("dateCreated", "2999-01-01 00:00");
        row.put("message", "new");
        cr.insert(DataContentProvider.LOG_CONTENT_URI, row);

        // The first row this test inserts gets id 2 and the delete below removes 3 rows, so the
        // log already holds one row; the later-dated row is read first because rows come newest
        // date first.
        assertEquals(ContentUris.withAppendedId(DataContentProvider.LOG_CONTENT_URI, 2), inserted);
        assertEquals("new", first(DataContentProvider.LOG_CONTENT_URI, "message", null));
        assertEquals(3, cr.delete(DataContentProvider.LOG_CONTENT_URI, null, null));
        assertEquals(0, count(DataContentProvider.LOG_CONTENT_URI, null));
    }

    @Test
    public void paramsAreReadUpdatedAndDeletedButNotInserted() {
        setParameter(6, "9");

        assertEquals("9", parameter(6));
        // The resolver reports the refused insert as a null URI, while delete still works and
        // removes the three parameter rows present.
        assertNull(cr.insert(DataContentProvider.PARAM_CONTENT_URI, new ContentValues()));
        assertEquals(3, cr.delete(DataContentProvider.PARAM_CONTENT_URI, null, null));
        assertEquals(0, count(DataContentProvider.PARAM_CONTENT_URI, null));
    }

    @Test
    public void getTypeNamesTheLogAndRefusesOtherTables() {
        assertEquals("vnd.android.cursor.dir/vnd.veltelix.basic", cr.getType(DataContentProvider.LOG_CONTENT_URI));
        for (Uri uri : new Uri[] {DataContentProvider.SCREEN_CONTENT_URI, DataContentProvider.IMAGE_CONTENT_URI,
                DataContentProvider.PARAM_CONTENT_URI, DataContentProvider.MAX_SCREEN_CONTENT_URI}) {
            // Every non-log URI must throw IllegalArgumentException from getType; the empty catch
            // lets the loop go on to the next URI, and fail runs only when nothing was thrown.
            try {
                cr.getType(uri);
                fail(uri.toString());
            } catch (IllegalArgumentException expected) {
            }
        }
    }
}
