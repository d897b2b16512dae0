/*
 * Launches MainActivity on the real provider and checks which layout fragment it shows and which
 * placeholder colours its background loop draws. Tests change screen 1's row, its displayId or
 * noImages, before launch, switch layouts through onOptionsItemSelected with a menu that
 * optionsMenu fills, and read the shown images in real time through shownImages.
 */
package org.veltelix.imageanimator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.widget.PopupMenu;
import java.util.List;
import org.junit.Test;

public class MainActivityTest extends AppTest {

    @Test
    public void firstStartBuildsTablesAndShowsScreenOneInLayoutOne() throws Exception {
        MainActivity activity = launch();

        // A first start fills the tables: parameter 6 holds 1, parameter 11 the bar separator,
        // screen 1 gets 20 image rows, and the populateTables log row records 3 and 20.
        assertEquals("1", parameter(6));
        assertEquals("|", parameter(11));
        assertEquals(20, count(DataContentProvider.IMAGE_CONTENT_URI, "screenId = ?", "1"));
        // The title is the second field of the first screens entry; split takes a regular
        // expression, so the bar is escaped.
        String name = activity.getResources().getStringArray(R.array.screens)[0].split("\\|")[1];
        assertEquals(name, activity.getTitle().toString());
        assertEquals(activity.getString(R.string.message10, 3, 20), first(DataContentProvider.LOG_CONTENT_URI,
                "message", "process = ?", "populateTables"));
        assertTrue(shown(activity) instanceof MainFrag1);
        assertTrue(showsColourOf(shownImages(activity, 1).get(0), R.drawable.spa0001));
    }

    @Test
    public void layoutOneAddsImagesInTurnAndWrapsPages() throws Exception {
        setScreen("noImages", "2");

        // With two pages the third image wraps back to page 1, giving spa0001, spa0002, spa0001.
        List<Bitmap> images = shownImages(launch(), 3);

        assertTrue(showsColourOf(images.get(0), R.drawable.spa0001));
        assertTrue(showsColourOf(images.get(1), R.drawable.spa0002));
        assertTrue(showsColourOf(images.get(2), R.drawable.spa0001));
    }

    @Test
    public void layoutThreeShowsTheScreensImage() throws Exception {
        assertLayout("3", MainFrag3.class);
    }

    @Test
    public void layoutFourShowsTheScreensImage() throws Exception {
        assertLayout("4", MainFrag4.class);
    }

    @Test
    public void layoutFiveIsShownWhenTheScreenRowNamesIt() throws Exception {
        assertLayout("5", MainFrag5.class);
    }

    @Test
    public void chosenLayoutIsStoredSwappedCheckedAndRestored() {
        MainActivity activity = launch();
        Menu menu = optionsMenu(activity);

        // Choosing radio item 4 stores displayId 4 in screen 1's row, swaps in MainFrag4 and
        // checks that item alone; the second launch reads the row back and restores both the
        // layout and the check.
        activity.onOptionsItemSelected(menu.findItem(R.id.radioMenu4));
        idle();

        assertTrue(menu.findItem(R.id.radioMenu4).isChecked());
        assertFalse(menu.findItem(R.id.radioMenu1).isChecked());
        assertEquals("4", first(DataContentProvider.SCREEN_CONTENT_URI, "displayId", "screenId = ?", "1"));
        assertTrue(shown(activity) instanceof MainFrag4);

        MainActivity next = launch();
        assertTrue(shown(next) instanceof MainFrag4);
        assertTrue(optionsMenu(next).findItem(R.id.radioMenu4).isChecked());
    }

    @Test
    public void leavingALayoutWithinItsCycleStopsItsLoop() throws Exception {
        setScreen("displayId", "5");
        MainActivity activity = launch();
        shownImages(activity, 1);

        activity.onOptionsItemSelected(optionsMenu(activity).findItem(R.id.radioMenu3));
        idle();
        // Two seconds of real time leave layout 3's loop mid-cycle when layout 4 replaces it;
        // layout 4 must still begin on page 1.
        Thread.sleep(2000);
        activity.onOptionsItemSelected(optionsMenu(activity).findItem(R.id.radioMenu4));
        idle();

        assertTrue(shown(activity) instanceof MainFrag4);
        assertTrue(showsColourOf(shownImages(activity, 1).get(0), R.drawable.spa0001));
        // A new MainActivity during layout 4's cycle starts on page 1, and no old phase reaches it.
        MainActivity next = launch();
        assertTrue(showsColourOf(shownImages(next, 1).get(0), R.drawable.spa0001));
    }

    @Test
    public void backReturnsToThePreviousLayoutAndFromTheFirstLeaves() throws Exception {
        MainActivity activity = launch();
        activity.onOptionsItemSelected(optionsMenu(activity).findItem(R.id.radioMenu3));
        idle();
        shownImages(activity, 1);

        // The first back pops layout 3 and returns to layout 1 without finishing; the second, with
        // no layout left to pop, finishes the activity.
        activity.onBackPressed();
        idle();
        assertTrue(shown(activity) instanceof MainFrag1);
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aPageWithoutItsImageRunsAsAnEmptyViewInLayoutsFourAndFive() throws Exception {
        // Removes page 1 of screen 1; layouts 4 and 5 still draw that page as a view whose
        // drawable holds no bitmap, which shownImages returns as null.
        cr.delete(DataContentProvider.IMAGE_CONTENT_URI, "screenId = ? AND imageId = ?", new String[] {"1", "0001"});
        for (String displayId : new String[] {"4", "5"}) {
            setScreen("displayId", displayId);
            List<Bitmap> images = shownImages(launch(), 1);
            assertEquals(1, images.size());
            assertNull(images.get(0));
        }
    }

    private void assertLayout(String displayId, Class<? extends Fragment> layout) throws Exception {
        setScreen("displayId", displayId);

        MainActivity activity = launch();

        assertTrue(layout.isInstance(shown(activity)));
        assertTrue(showsColourOf(shownImages(activity, 1).get(0), R.drawable.spa0001));
    }

    private void setScreen(String column, String value) {
        ContentValues cv = new ContentValues();
        cv.put(column, value);
        cr.update(DataContentProvider.SCREEN_CONTENT_URI, cv, "screenId = ?", new String[] {"1"});
    }

    private static Fragment shown(MainActivity activity) {
        // The layout fragment currently held by frag_container.
        return activity.getSupportFragmentManager().findFragmentById(R.id.frag_container);
    }

    /** The options menu as the activity fills it. */
    private static Menu optionsMenu(MainActivity activity) {
        // A PopupMenu with no anchor supplies an empty Menu; onCreateOptionsMenu fills it so items
        // can be passed to onOptionsItemSelected and their checked state read.
        Menu menu = new PopupMenu(activity, null).getMenu();
        activity.onCreateOptionsMenu(menu);
        return menu;
    }
}
