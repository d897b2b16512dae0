/*
 * Checks the menu actions shared by MainActivity, MainScreens, DropScreens and MainLog: clear log,
 * version, home and load screen. open launches MainActivity and, for indexes 1 to 3, clicks the
 * matching menu item and starts the activity it asked for, so each loop runs one action on all
 * four activities, or on the three that can go home. Application-wide state such as permissions
 * and recorded service starts carries over between loop passes, so each pass resets or consumes
 * it.
 */
package org.veltelix.imageanimator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** The menu actions that every activity offers, each activity reached from MainActivity's menu. */
public class MenuTest extends AppTest {

    /**
     * Indexed together with ACTIVITIES: entry i is the menu item that opens activity i from
     * MainActivity; entry 0 is never clicked, because MainActivity is launched directly.
     */
    private static final int[] ACTIONS = {0, R.id.action_select_screen, R.id.action_drop_screen, R.id.action_display_log};
    private static final List<Class<? extends AppCompatActivity>> ACTIVITIES =
            Arrays.asList(MainActivity.class, MainScreens.class, DropScreens.class, MainLog.class);

    /** MainActivity (0), or the activity that its menu opens (1 to 3), on top. */
    private AppCompatActivity open(int which) {
        MainActivity main = launch();
        if (which == 0) return main;
        // Each open launches MainActivity afresh, which pauses and stops the activity left from
        // the previous pass.
        shadowOf(main).clickMenuItem(ACTIONS[which]);
        return next(main, ACTIVITIES.get(which));
    }

    @Test
    public void clearLogDeletesEveryRowAndToastsTheCount() {
        for (int which = 0; which < 4; which++) {
            AppCompatActivity activity = open(which);
            ContentValues row = new ContentValues();
            // Adds a row so there is always something to clear; rows counts every row, including
            // any the activities wrote themselves.
            row.put("process", "test");
            cr.insert(DataContentProvider.LOG_CONTENT_URI, row);
            int rows = count(DataContentProvider.LOG_CONTENT_URI, null);

            shadowOf(activity).clickMenuItem(R.id.action_clear_log);

            assertEquals(0, count(DataContentProvider.LOG_CONTENT_URI, null));
            // The toast reports the number of rows removed, formatted into message11.
            assertEquals(activity.getString(R.string.message11, rows), ShadowToast.getTextOfLatestToast());
            idle();
            // After idle, MainLog's list must be empty too, so clearing also refreshes the list on
            // screen.
            if (activity instanceof MainLog)
                assertEquals(0, ((RecyclerView) activity.findViewById(R.id.my_recycler_view)).getChildCount());
        }
    }

    @Test
    public void versionShowsItsLayoutAndReturnCloses() {
        for (int which = 0; which < 4; which++) {
            AppCompatActivity activity = open(which);
            shadowOf(activity).clickMenuItem(R.id.action_version);
            DialogFragment version = dialog(activity, "versionDialog");
            String text = activity.getString(R.string.version_text);
            // version_text must appear in exactly one text view of the dialog's window.
            assertEquals(1, showing(version.getDialog().getWindow().getDecorView(), text).size());

            press(version, DialogInterface.BUTTON_NEGATIVE);

            // The negative button closes the dialog and removes its fragment from the manager.
            assertFalse(version.getDialog() != null && version.getDialog().isShowing());
            assertNull(activity.getSupportFragmentManager().findFragmentByTag("versionDialog"));
        }
    }

    @Test
    public void homeOpensMainActivity() {
        // Starts at 1, leaving MainActivity itself out.
        for (int which = 1; which < 4; which++) {
            AppCompatActivity activity = open(which);
            shadowOf(activity).clickMenuItem(R.id.homeScreen);
            Intent home = shadowOf(activity).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        }
    }

    @Test
    public void loadScreenChecksPermissionThenOkStartsDataInputWithTheNameAndCancelNothing() {
        for (int which = 0; which < 4; which++) {
            // Denied again on each pass, because the previous pass ended with the permission
            // granted.
            shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
            AppCompatActivity activity = open(which);
            shadowOf(activity).clickMenuItem(R.id.action_load_screen);
            ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
            assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
            // A denied result must not open the name dialog.
            activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                    new int[] {PackageManager.PERMISSION_DENIED});
            idle();
            assertNull(activity.getSupportFragmentManager().findFragmentByTag("screenDialog"));

            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
            // Granting and delivering the result opens screenDialog; pressing Cancel there must
            // start no service.
            activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                    new int[] {PackageManager.PERMISSION_GRANTED});
            press(dialog(activity, "screenDialog"), DialogInterface.BUTTON_NEGATIVE);
            assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

            // The permission is now held, so this click shows the dialog without a new request.
            shadowOf(activity).clickMenuItem(R.id.action_load_screen);
            DialogFragment enter = dialog(activity, "screenDialog");
            views(enter.getDialog().getWindow().getDecorView(), EditText.class).get(0).setText("Harbour");
            press(enter, DialogInterface.BUTTON_POSITIVE);

            // OK starts DataInput with the typed name in the name extra and closes the dialog;
            // getNextStartedService takes the intent off the queue, so the next pass begins with
            // none recorded.
            Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            assertEquals(DataInput.class.getName(), service.getComponent().getClassName());
            assertEquals("Harbour", service.getStringExtra("name"));
            assertNull(activity.getSupportFragmentManager().findFragmentByTag("screenDialog"));
        }
    }
}
