/*
 * Tests the two screen lists opened from MainActivity's menu: one stores the picked screen and
 * returns to MainActivity, the other deletes a screen after a confirmation dialog. Each test goes
 * through open, which seeds Harbour (id 2) and Forest (id 3) beside screen 1, so both lists start
 * with three rows. The AppTest helpers launch the activities, find views by their text, drive
 * dialogs and read the content provider and stored parameters back.
 */
package org.veltelix.imageanimator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.database.Cursor;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Selecting and dropping screens, each list opened from MainActivity's menu. */
public class ScreensTest extends AppTest {

    /**
     * Screens are inserted before launch so that the list opened from the menu already holds them.
     * Harbour gets 2 images and Forest 1, counts the drop tests depend on.
     */
    private <T extends AppCompatActivity> T open(int action, Class<T> cls) {
        insertScreen("2", "Harbour", 2);
        insertScreen("3", "Forest", 1);
        MainActivity main = launch();
        shadowOf(main).clickMenuItem(action);
        return next(main, cls);
    }

    private static void tap(AppCompatActivity activity, String name) {
        // Clicks the first view showing the name, then idles so the click's dialog, toast or
        // activity start has happened before the caller asserts.
        showing(activity.findViewById(R.id.my_recycler_view), name).get(0).performClick();
        idle();
    }

    /** The rows that the list shows, checked against its adapter. */
    private static int rows(AppCompatActivity activity) {
        RecyclerView list = activity.findViewById(R.id.my_recycler_view);
        // Equal counts mean every adapter item is laid out, so a name missing from the children is
        // missing from the list.
        assertEquals(list.getAdapter().getItemCount(), list.getChildCount());
        return list.getChildCount();
    }

    private static void assertHeader(AppCompatActivity activity, int title) {
        assertEquals(activity.getString(title), ((TextView) activity.findViewById(R.id.header)).getText().toString());
    }

    @Test
    public void selectStoresTheScreenAndOpensMainActivityOnIt() {
        MainScreens screens = open(R.id.action_select_screen, MainScreens.class);
        assertHeader(screens, R.string.menu_select_screen);
        assertEquals(3, rows(screens));

        tap(screens, "Harbour");

        // Parameter 6 holds the chosen screen's id as a string.
        assertEquals("2", parameter(6));
        assertEquals("Harbour", next(screens, MainActivity.class).getTitle().toString());
    }

    @Test
    public void dropOkDeletesImagesRowAndEntryAndResetsTheShownScreen() {
        // Forest is the shown screen, so dropping Harbour must leave parameter 6 at "3", while
        // dropping Forest later resets it to "1".
        setParameter(6, "3");
        DropScreens drop = open(R.id.action_drop_screen, DropScreens.class);
        assertHeader(drop, R.string.menu_drop_screen);
        assertEquals(3, rows(drop));

        tap(drop, "Harbour");
        DialogFragment ask = dialog(drop, "dropDialog");
        String question = drop.getString(R.string.drop_dialog_message, "Harbour");
        assertEquals(1, showing(ask.getDialog().getWindow().getDecorView(), question).size());
        press(ask, DialogInterface.BUTTON_POSITIVE);

        assertEquals(0, count(DataContentProvider.IMAGE_CONTENT_URI, "screenId = ?", "2"));
        assertEquals(0, count(DataContentProvider.SCREEN_CONTENT_URI, "screenId = ?", "2"));
        assertEquals("3", parameter(6));
        assertEquals(2, rows(drop));
        assertTrue(showing(drop.findViewById(R.id.my_recycler_view), "Harbour").isEmpty());
        // The toast is formatted with 2 and 1, and 2 is Harbour's image count from open.
        assertEquals(drop.getString(R.string.message12, 2, 1), ShadowToast.getTextOfLatestToast());

        tap(drop, "Forest");
        press(dialog(drop, "dropDialog"), DialogInterface.BUTTON_POSITIVE);

        assertEquals("1", parameter(6));
        assertEquals(1, rows(drop));
        // Seeded images total 20 + 2 + 1 = 23, and dropping Harbour (2) and Forest (1) leaves
        // screen 1's 20.
        assertEquals(20, count(DataContentProvider.IMAGE_CONTENT_URI, null));
    }

    @Test
    public void dropAfterScrollingRemovesTheTappedRow() {
        // Ids 4 to 30 add 27 image-less screens, 30 rows in all, so scrolling to the last position
        // recycles row views. The tapped row must still map to the screen whose name it shows.
        for (int id = 4; id <= 30; id++) insertScreen(String.valueOf(id), "Screen " + id, 0);
        DropScreens drop = open(R.id.action_drop_screen, DropScreens.class);
        RecyclerView list = drop.findViewById(R.id.my_recycler_view);
        list.scrollToPosition(29);
        idle();

        tap(drop, "Screen 26");
        press(dialog(drop, "dropDialog"), DialogInterface.BUTTON_POSITIVE);

        assertEquals(0, count(DataContentProvider.SCREEN_CONTENT_URI, "screenId = ?", "26"));
        // 30 rows less the dropped one; Screen 27 still showing once checks the rows after the
        // gap.
        assertEquals(29, list.getAdapter().getItemCount());
        assertTrue(showing(list, "Screen 26").isEmpty());
        assertEquals(1, showing(list, "Screen 27").size());
    }

    @Test
    public void dropCancelDeletesNothing() {
        DropScreens drop = open(R.id.action_drop_screen, DropScreens.class);

        tap(drop, "Harbour");
        press(dialog(drop, "dropDialog"), DialogInterface.BUTTON_NEGATIVE);

        assertEquals(2, count(DataContentProvider.IMAGE_CONTENT_URI, "screenId = ?", "2"));
        assertEquals(3, count(DataContentProvider.SCREEN_CONTENT_URI, null));
        assertEquals(3, rows(drop));
    }

    @Test
    public void dropRefusesScreenOne() {
        DropScreens drop = open(R.id.action_drop_screen, DropScreens.class);
        // Screen 1's name is the second '|'-separated field of the first screens array entry.
        String name = drop.getResources().getStringArray(R.array.screens)[0].split("\\|")[1];

        tap(drop, name);

        // The refusal happens before any dialog is created, and screen 1's 20 images stay in
        // place.
        assertNull(drop.getSupportFragmentManager().findFragmentByTag("dropDialog"));
        assertEquals(drop.getString(R.string.message14), ShadowToast.getTextOfLatestToast());
        assertEquals(20, count(DataContentProvider.IMAGE_CONTENT_URI, "screenId = ?", "1"));
    }

    @Test
    public void screenCursorAdapterShowsTheNameAndTagsTheScreenId() {
        MainActivity activity = launch();
        // The row is inserted after launch and queried directly, so the adapter is tested apart
        // from any list.
        insertScreen("2", "Harbour", 1);
        Cursor screens = cr.query(DataContentProvider.SCREEN_CONTENT_URI, null, "screenId = ?", new String[] {"2"}, null);
        ScreenCursorAdapter adapter = new ScreenCursorAdapter(activity, screens, 0);

        View row = adapter.getView(0, null, new FrameLayout(activity));

        // The row's tag carries the screen id string, which the lists can read back on a tap.
        assertEquals("2", row.getTag());
        assertEquals("Harbour", ((TextView) row.findViewById(R.id.screenName)).getText().toString());
    }
}
