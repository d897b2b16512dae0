/*
 * Opens the screen named by stored parameter 6 and shows it in one of several fragment layouts.
 * onCreate reads that parameter, falling back to screen "1", and looks up the screen's name, page
 * count and saved display id. It then hands the screen id and page count to the fragment chosen by
 * that display id. The options menu switches layouts, saving the choice to the screen row first,
 * and also reaches the log, screen selection, drop, version and screen-loading flows. The content
 * resolver is also kept in a static field that other classes can read.
 */
package org.veltelix.imageanimator;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Display;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

public class MainActivity extends AppCompatActivity implements MainCallBack {
    private static final String TAG = "MainActivity";
    private final int REQUEST_PERMISSION_READ_EXTERNAL_STORAGE = 1;
    /**
     * Order matches the cursor reads in onCreate: name at 0, page count at 1, display id at 2.
     */
    private static final String[] SCREEN_PROJECTION = {
            "screenName",
            "noImages",
            "displayId",
    };
    private static final String[] IMAGE_PROJECTION = {"image"};
    /**
     * Static so getDisplayContentResolver can return it without an instance; it stays null until a
     * MainActivity has run onCreate, and then holds the resolver of the most recent one.
     */
    private static ContentResolver mCr;
    private FragmentManager mFragmentManager;
    /**
     * mScreenId is set in onCreate and used by updateScreens and replaceFragment; mDisplayId is
     * the layout id read from the screen row and stays null if no row was found.
     */
    private String mScreenId, mScreenName, mDisplayId;
    private int mNoPages, mWidth, mHeight;
    private float mDensity, mDensityDpi;
    private ScreenEnterDialog screenDialog;
    private DialogDisplayVersion versionDialog;
    private ContentResolver cr;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getScreenDimensions();
        setContentView(R.layout.mainactivity);

        mCr = getContentResolver();
        // mCr has to be set first because getParameter queries through it. A missing parameter
        // falls back to screen "1", the screen DropScreens refuses to delete.
        mScreenId = getParameter(DataContentProvider.P_SCREEN_NO);
        if (mScreenId == null) mScreenId = "1";
        String selection = "screenId = ? ";
        String[] screenId_Args = {mScreenId};
        cr = getContentResolver();
        Cursor cursor = cr.query(DataContentProvider.SCREEN_CONTENT_URI,
                SCREEN_PROJECTION, selection, screenId_Args, null);
        // With no matching row the fields keep their defaults: title null, page count 0 and
        // display id null, which the lines below turn into layout "1".
        if (cursor != null && cursor.moveToFirst()) {
            mScreenName = cursor.getString(0);
            mNoPages = cursor.getInt(1);
            mDisplayId = cursor.getString(2);
        }
        if (cursor != null) cursor.close();
        setTitle(mScreenName);
        if (mDisplayId != null)
            replaceFragment(mDisplayId);
        else
            replaceFragment("1");
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_main, menu);
        // A null display id is treated as "1"; any id other than "3" or "4", "5" included, checks
        // radioMenu1.
        switch (mDisplayId != null ? mDisplayId : "1") {
            case "1":
                menu.findItem(R.id.radioMenu1).setChecked(true);
                break;
            case "3":
                menu.findItem(R.id.radioMenu3).setChecked(true);
                break;
            case "4":
                menu.findItem(R.id.radioMenu4).setChecked(true);
                break;
            default:
                menu.findItem(R.id.radioMenu1).setChecked(true);
                break;
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_clear_log:
                clearLog();
                break;
            case R.id.action_display_log:
                displayLog();
                break;
            case R.id.action_drop_screen:
                dropScreen();
                break;
            case R.id.action_load_screen:
                showReadExternalStoragePermission();
                break;
            case R.id.action_select_screen:
                selectScreen();
                break;
            case R.id.action_version:
                displayVersionDialog();
                break;
            // Each layout choice is written to the screen row before the fragment is swapped, so
            // onCreate restores the same layout on the next launch.
            case R.id.radioMenu1:
                item.setChecked(true);
                updateScreens("1");
                replaceFragment("1");
                break;
            case R.id.radioMenu3:
                item.setChecked(true);
                updateScreens("3");
                replaceFragment("3");
                break;
            case R.id.radioMenu4:
                item.setChecked(true);
                updateScreens("4");
                replaceFragment("4");
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Stores the chosen display id on the current screen's row; relies on cr and mScreenId having
     * been set in onCreate.
     */
    private void updateScreens(String displayId) {
        String selection = "screenId = ? ";
        String[] screenId_Args = {mScreenId};
        ContentValues cv = new ContentValues();
        cv.put("displayId", displayId);
        cr.update(DataContentProvider.SCREEN_CONTENT_URI, cv, selection, screenId_Args);
    }

    /**
     * Puts the fragment for the given display id into frag_container, passing it the screen id and
     * page count. An id outside "1", "3", "4" and "5" leaves the container unchanged but still
     * commits. Every call but the first is added to the back stack, so Back returns to the previous
     * layout, and from the first one leaves the activity.
     */
    private void replaceFragment(String displayId) {
        mFragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = mFragmentManager.beginTransaction();
        switch (displayId) {
            case "1":
                transaction.replace(R.id.frag_container, MainFrag1.newInstance(mScreenId, mNoPages));
                break;
            case "3":
                transaction.replace(R.id.frag_container, MainFrag3.newInstance(mScreenId, mNoPages));
                break;
            case "4":
                transaction.replace(R.id.frag_container, MainFrag4.newInstance(mScreenId, mNoPages));
                break;
            case "5":
                transaction.replace(R.id.frag_container, MainFrag5.newInstance(mScreenId, mNoPages));
                break;
        }
        if (mFragmentManager.findFragmentById(R.id.frag_container) != null)
            transaction.addToBackStack(null);
        transaction.commit();
    }

    private void displayLog() {
        Intent i = new Intent(this, MainLog.class);
        startActivity(i);
    }

    private void selectScreen() {
        Intent i = new Intent(this, MainScreens.class);
        startActivity(i);
    }

    private void dropScreen() {
        Intent i = new Intent(this, DropScreens.class);
        startActivity(i);
    }

    private void clearLog() {
        // A null selection removes every log row; the count fills the message11 toast.
        int noLogs = getContentResolver().delete(DataContentProvider.LOG_CONTENT_URI, null, null);
        CharSequence c1 = String.format(getApplicationContext().getResources().getString(R.string.message11), noLogs);
        int duration = Toast.LENGTH_LONG;
        Toast toast = Toast.makeText(getApplicationContext(), c1, duration);
        toast.show();
    }

    private void displayVersionDialog() {
        versionDialog = DialogDisplayVersion.newInstance(mWidth);
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
        versionDialog.show(fm, "versionDialog");
    }

    @Override
    public void dialogVersionFinished() {
        versionDialog.dismiss();
    }

    /**
     * Opens the screen-name entry dialog sized to the display width; its result returns through
     * dialogScreenFinished.
     */
    private void displayScreenDialog() {
        screenDialog = ScreenEnterDialog.newInstance(mWidth);
        // Show DialogFragment
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
        screenDialog.show(fm, "screenDialog");
    }

    @Override
    public void dialogScreenFinished(int finish) {
        // OK starts the DataInput service with the typed name as the "name" extra; any other
        // result only dismisses the dialog.
        if (finish == OK_BUTTON) {
            // get name.
            String name = screenDialog.getScreenValue();
            Intent i = new Intent(this, DataInput.class);
            i.putExtra("name", name);
            this.startService(i);
        }
        screenDialog.dismiss();
    }

    /**
     * Width goes to the dialogs; the density values are read along with the size.
     */
    private void getScreenDimensions() {
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        mWidth = size.x;
        mHeight = size.y;
        mDensity = getResources().getDisplayMetrics().density;
        mDensityDpi = getResources().getDisplayMetrics().densityDpi;
    }

    /**
     * Same lookup as in DropScreens but through the static mCr: null when nothing matches, and the
     * last matching row wins otherwise.
     */
    private String getParameter(int parameterId) {
        String selection, parameterValue = null;
        String[] displayProjection = new String[]{
                "parameterId",
                "parameterValue",
        };
        selection = "parameterId = " + parameterId;
        Cursor cursor = mCr.query(DataContentProvider.PARAM_CONTENT_URI,
                displayProjection, selection, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                cursor.getInt(0);
                parameterValue = cursor.getString(1);
            }
            cursor.close();
        }
        return parameterValue;
    }

    /**
     * Returns null when called before any MainActivity's onCreate has run.
     */
    public static ContentResolver getDisplayContentResolver() {
        return mCr;
    }

    /**
     * Opens the entry dialog directly when read access is granted; otherwise it shows a rationale
     * first or requests the permission straight away.
     */
    private void showReadExternalStoragePermission() {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                showExplanation("Permission Needed", "Rationale", Manifest.permission.READ_EXTERNAL_STORAGE, REQUEST_PERMISSION_READ_EXTERNAL_STORAGE);
            } else {
                requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE,
                        REQUEST_PERMISSION_READ_EXTERNAL_STORAGE);
            }
        } else {
            displayScreenDialog();
        }
    }

    /**
     * Only the alert's OK button goes on to request the permission.
     */
    private void showExplanation(String title, String message, final String permission, final int permissionRequestCode) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        requestPermission(permission, permissionRequestCode);
                    }
                });
        builder.create().show();
    }

    /**
     * The request returns immediately; the entry dialog appears in onRequestPermissionsResult once
     * the user has granted read access.
     */
    private void requestPermission(String permissionName, int permissionRequestCode) {
        ActivityCompat.requestPermissions(this,
                new String[]{permissionName}, permissionRequestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_PERMISSION_READ_EXTERNAL_STORAGE && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            displayScreenDialog();
        }
    }
}
