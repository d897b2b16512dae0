/*
 * Runs the DataInput service over a temporary folder of PNG files and checks the screen, image and
 * log rows it writes. Parameter 8 is pointed at the folder before each test, imageFiles fills it,
 * and the tests start the service either through the load-screen menu and its name dialog or by
 * calling it directly. Because storing finishes in the background, each test polls the log for the
 * closing message before it reads the tables.
 */
package org.veltelix.imageanimator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Loading a screen from the image files of the folder in parameter 8. */
public class DataInputTest extends AppTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void pointParameterEightAtTheFolder() {
        // Runs before each test, so every service run within it reads this temporary folder.
        setParameter(8, folder.getRoot().getAbsolutePath() + "/");
    }

    /** spa0001.png ... in the folder, copies of placeholders spa0003, spa0004, ... */
    private void imageFiles(int files) throws Exception {
        for (int i = 1; i <= files; i++) {
            // File i is named with a four-digit number but holds placeholder i + 2, so spa0001.png
            // carries spa0003's colour and a stored image can be told apart from the spa0002
            // copies insertScreen makes.
            try (FileOutputStream out = new FileOutputStream(new File(folder.getRoot(), String.format("spa%04d.png", i)))) {
                out.write(png(placeholder(i + 2)));
            }
        }
    }

    private static int placeholder(int number) throws Exception {
        // Looks the drawable id up by field name on R.drawable; a number with no such drawable
        // throws NoSuchFieldException.
        return R.drawable.class.getField(String.format("spa%04d", number)).getInt(null);
    }

    /** Runs the service as Android does and waits for its closing log row. */
    private void run(Intent intent, int stored) throws InterruptedException {
        // Flags 0 and start id 1 are what a first start hands to onStartCommand.
        Robolectric.buildService(DataInput.class, intent).create().startCommand(0, 1);
        awaitLoaded(stored, 1);
    }

    /** Waits for the closing log rows of `requests` requests that each stored `stored` images. */
    private void awaitLoaded(int stored, int requests) throws InterruptedException {
        // message15 formatted with the stored count is a request's closing log row; polling every
        // 100 ms for up to about 10 seconds lets the background work finish before the tables are
        // read.
        String done = RuntimeEnvironment.getApplication().getString(R.string.message15, stored);
        for (int i = 0; i < 100 && count(DataContentProvider.LOG_CONTENT_URI, "message = ?", done) < requests; i++)
            Thread.sleep(100);
        assertTrue(count(DataContentProvider.LOG_CONTENT_URI, "message = ?", done) >= requests);
    }

    @Test
    public void loadScreenStoresTheFolderImagesUnderANewScreen() throws Exception {
        imageFiles(2);
        // Granted first, so the load-screen menu goes straight to the name dialog instead of
        // asking for the permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        MainActivity main = launch();
        shadowOf(main).clickMenuItem(R.id.action_load_screen);
        DialogFragment enter = dialog(main, "screenDialog");
        views(enter.getDialog().getWindow().getDecorView(), EditText.class).get(0).setText("Harbour");
        press(enter, DialogInterface.BUTTON_POSITIVE);

        // The dialog's OK only records the service intent; run replays it so the typed name
        // reaches the service.
        run(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(), 2);

        // The new screen gets id 2, one above the screen present after launch, and noImages counts
        // the two files.
        assertEquals("Harbour", first(DataContentProvider.SCREEN_CONTENT_URI, "screenName", "screenId = ?", "2"));
        assertEquals("2", first(DataContentProvider.SCREEN_CONTENT_URI, "noImages", "screenId = ?", "2"));
        try (Cursor images = cr.query(DataContentProvider.IMAGE_CONTENT_URI, new String[] {"imageId", "image"},
                "screenId = ?", new String[] {"2"}, "imageId")) {
            assertEquals(2, images.getCount());
            // Ordered by imageId, page 1 comes from spa0001.png and must show placeholder 3, page
            // 2 placeholder 4.
            for (int page = 1; images.moveToNext(); page++) {
                assertEquals(String.format("%04d", page), images.getString(0));
                byte[] image = images.getBlob(1);
                assertTrue(showsColourOf(BitmapFactory.decodeByteArray(image, 0, image.length), placeholder(page + 2)));
            }
        }
    }

    @Test
    public void requestsInQuickSuccessionKeepTheirNamesAndARestartWithoutAnIntentLoadsNothing() throws Exception {
        imageFiles(1);
        DataInput service = Robolectric.buildService(DataInput.class).create().get();
        // A null intent, as a restarted service receives, must add no screen: the total of 3
        // asserted below is screen 1 plus the two named requests.
        service.onStartCommand(null, 0, 1);
        service.onStartCommand(new Intent().putExtra("name", "One"), 0, 2);
        service.onStartCommand(new Intent().putExtra("name", "Two"), 0, 3);

        // Both requests store the single file and log one closing row each; their screens take ids
        // 2 and 3 in start order and keep their own names.
        awaitLoaded(1, 2);
        assertEquals("One", first(DataContentProvider.SCREEN_CONTENT_URI, "screenName", "screenId = ?", "2"));
        assertEquals("Two", first(DataContentProvider.SCREEN_CONTENT_URI, "screenName", "screenId = ?", "3"));
        assertEquals(3, count(DataContentProvider.SCREEN_CONTENT_URI, null));
    }

    @Test
    public void oneImageIsKeptAndAFolderWithoutTheFirstImageLogsAndDropsTheNewScreen() throws Exception {
        imageFiles(1);
        run(new Intent().putExtra("name", "One"), 1);
        assertEquals("1", first(DataContentProvider.SCREEN_CONTENT_URI, "noImages", "screenName = ?", "One"));
        assertEquals(1, count(DataContentProvider.IMAGE_CONTENT_URI, "screenId = ?", "2"));

        // Without spa0001.png the run stores nothing, logs error26 naming that file, and leaves no
        // screen 3, so only screens 1 and 2 remain.
        new File(folder.getRoot(), "spa0001.png").delete();
        run(new Intent().putExtra("name", "None"), 0);

        String missing = RuntimeEnvironment.getApplication().getString(R.string.error26, "spa0001.png");
        assertNotNull(first(DataContentProvider.LOG_CONTENT_URI, "message", "message = ?", missing));
        assertEquals(0, count(DataContentProvider.SCREEN_CONTENT_URI, "screenId = ?", "3"));
        assertEquals(2, count(DataContentProvider.SCREEN_CONTENT_URI, null));
    }
}
