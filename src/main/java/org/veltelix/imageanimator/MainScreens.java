/*
 * Lists the stored screens from the content provider and lets the user pick one, load a new one,
 * or open other activities from the menu. onCreate reads every screen row into lv_screenList, and
 * the inner adapter renders that list. Tapping a name saves its screenId as parameter row 6 and
 * opens MainActivity. The load action checks the external-storage permission and then shows
 * ScreenEnterDialog. That dialog's result comes back through dialogScreenFinished, which hands the
 * entered name to the DataInput service, so each MainCallBack method needs the dialog field set by
 * the matching display method.
 */
package org.veltelix.imageanimator;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class MainScreens extends AppCompatActivity implements MainCallBack {
    private static final String TAG = MainScreens.class.getSimpleName();
    /**
     * Column order matters: getListData reads these by position 0, 1 and 2, so reordering this
     * array changes which value lands in rowId, screenId and name.
     */
    private static final String[] PROJECTION = {"_Id", "screenId", "screenName"};
    ContentResolver cr;
    /**
     * Filled once in onCreate by getListData and shared with MyAdapter, which both counts and
     * binds from it; it is not reloaded, so newly stored screens appear only when the activity is
     * created again.
     */
    List<myScreenEntry> lv_screenList;
    private DialogDisplayVersion versionDialog;
    /**
     * Display size in pixels, taken in onCreate; only the width is passed on, to size the two
     * dialogs.
     */
    private int mHeight;
    private int mWidth;
    private RecyclerView recyclerView;
    private RecyclerView.Adapter mAdapter;
    private RecyclerView.LayoutManager layoutManager;
    private ScreenEnterDialog screenDialog;



    private final int REQUEST_PERMISSION_READ_EXTERNAL_STORAGE = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Window features must be requested before content is added, so this comes before
        // setContentView.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        getScreenDimensions();

        super.onCreate(savedInstanceState);
        setContentView(R.layout.mainscreens);

        String title = getString(R.string.menu_select_screen);
        ((TextView) this.findViewById(R.id.header)).setText(title);
        cr = this.getContentResolver();

        // Must run after cr is set and before the adapter is built, because the adapter keeps a
        // reference to the list it is given.
        getListData();

        mAdapter = new MyAdapter(lv_screenList);
        recyclerView = findViewById(R.id.my_recycler_view);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(null);
        recyclerView.setAdapter(mAdapter);
    }

    private void getListData() {
        // Sorts ascending by screenId and turns every row into one entry; an empty result leaves
        // an empty list and an empty RecyclerView.
        Cursor cursor = cr.query(DataContentProvider.SCREEN_CONTENT_URI, PROJECTION,
                null, null, "screenId" + " ");
        lv_screenList = new ArrayList<myScreenEntry>();
        while (cursor.moveToNext()) {
            int rowId = cursor.getInt(0);
            String screenId = cursor.getString(1);
            String screenName = cursor.getString(2);
            myScreenEntry screenEntry = new myScreenEntry(rowId, screenId, screenName);
            lv_screenList.add(screenEntry);
        }
        cursor.close();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.menu_second, menu);
        MenuItem item = menu.findItem(R.id.action_select_screen);
        // The select-screen item from the shared menu is disabled on this activity; the other
        // items stay active.
        item.setEnabled(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item, matched or not, returns true, so no selection is passed on to the
        // superclass.
        switch (item.getItemId()) {
            case R.id.action_version:
                displayVersionDialog();
                break;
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
                // Loading a screen goes through the permission check first; displayScreenDialog is
                // reached from there.
                showReadExternalStoragePermission();
                break;
            case R.id.homeScreen:
                displayHomePage();
                break;
        }
        return true;
    }


    /**
     * Stores the chosen screenId as the value of the parameter row whose parameterId is 6, then
     * opens MainActivity; an entry with a null screenId does nothing.
     */
    private void callSelectDetails(myScreenEntry lv_screenEntry) {
        String screenId;
        ContentValues values;

        screenId = lv_screenEntry.getScreenId();

        if (screenId != null) {
            values = new ContentValues();
            values.put("parameterValue", screenId);
            cr.update(DataContentProvider.PARAM_CONTENT_URI, values, "parameterId = 6", null);
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
        }
    }

    private void displayHomePage() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
    }

    private void clearLog() {
        // Clears the log
        int noLogs = cr.delete(DataContentProvider.LOG_CONTENT_URI, null, null);
        // The null selection deletes every log row; the returned count fills the message11 format,
        // so 12 deleted rows give that message with 12.
        String message = String.format(
                this.getApplicationContext().getResources().getString(R.string.message11),
                noLogs);
        Toast.makeText(this.getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }

    /**
     * Runs before super.onCreate and stores the default display's size; for example, a 1080x1920
     * display sets mWidth to 1080 and mHeight to 1920.
     */
    private void getScreenDimensions() {
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        mWidth = size.x;
        mHeight = size.y;
    }

    private void displayLog() {
        Intent intent = new Intent(this, MainLog.class);
        startActivity(intent);
    }

    private void dropScreen() {
        Intent intent = new Intent(this, DropScreens.class);
        startActivity(intent);
    }

    private void displayVersionDialog() {

        // The committed transaction only adds a back-stack entry; show then commits its own
        // transaction that adds the dialog under the tag versionDialog.
        versionDialog = DialogDisplayVersion.newInstance(mWidth);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
        versionDialog.show(fragmentManager, "versionDialog");
    }

    @Override
    public void dialogVersionFinished() {
        // Relies on versionDialog having been set by displayVersionDialog.
        versionDialog.dismiss();
    }

    /**
     * Same sequence as displayVersionDialog, but keeps the dialog in screenDialog so
     * dialogScreenFinished can read the entered value.
     */
    private void displayScreenDialog() {

        screenDialog = ScreenEnterDialog.newInstance(mWidth);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
        screenDialog.show(fragmentManager, "screenDialog");
    }

    @Override
    public void dialogScreenFinished(int resultcode) {
        String screenValue;
        // Only the positive button starts DataInput, with the entered text as the name extra; any
        // other code just closes the dialog.
        if (resultcode == DialogInterface.BUTTON_POSITIVE) {
            screenValue = screenDialog.getScreenValue();
            Intent intent = new Intent(this, DataInput.class);
            intent.putExtra("name", screenValue);
            startService(intent);

        }
        screenDialog.dismiss();
    }

    /**
     * Looks up one row of the parameter table; for example, parameterId 6 builds the selection
     * parameterId = 6. If several rows match, the last one read wins; with no match or a null
     * cursor the result is null.
     */
    public String getParameter(int parameterId) {

        int paramId;
        String[] prjParam = {"parameterId", "parameterValue"};
        String paramValue = null;

        String selection = "parameterId" + " = " + parameterId;
        Cursor cursor = cr.query(DataContentProvider.PARAM_CONTENT_URI, prjParam, selection, null, null);
        // process cursor
        if (cursor != null) {
            while (cursor.moveToNext()) {
                paramId = cursor.getInt(0);
                paramValue = cursor.getString(1);
            }
            cursor.close();
        }
        return paramValue;
    }

    private void showReadExternalStoragePermission() {
        // Three outcomes: if the permission is already granted, the screen dialog opens at once;
        // if a rationale should be shown, an explanation dialog comes first; otherwise the system
        // request is made directly.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.READ_EXTERNAL_STORAGE)) {

                showExplanation("Permission Needed", "Rationale",
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        REQUEST_PERMISSION_READ_EXTERNAL_STORAGE);

            } else {
                requestPermission(
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        REQUEST_PERMISSION_READ_EXTERNAL_STORAGE);
            }
        } else {
            displayScreenDialog();
        }
    }

    /**
     * The request is made only when the user taps OK; closing the dialog any other way makes no
     * request.
     */
    private void showExplanation(String title,
                                 String message,
                                 final String permission,
                                 final int permissionRequestCode) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        requestPermission(permission, permissionRequestCode);
                    }
                });
        builder.create().show();
    }

    private void requestPermission(String permissionName, int permissionRequestCode) {
        // The screen dialog is opened from onRequestPermissionsResult, once the user has granted
        // the permission.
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


    protected Context getContext() {
        return this;
    }

    /**
     * One row of the screen table: rowId from _Id, plus screenId and the display name.
     */
    class myScreenEntry {

        private int rowId;
        private String screenId;
        private String name;

        private myScreenEntry(int id, String screenId, String name) {
            this.rowId = id;
            this.screenId = screenId;
            this.name = name;
        }

        protected int getId() {
            return rowId;
        }

        protected String getScreenId() {
            return screenId;
        }

        protected String getName() {
            return name;
        }
    }

    /**
     * values is the same list object as lv_screenList, so getItemCount and onBindViewHolder always
     * see the same entries.
     */
    class MyAdapter extends RecyclerView.Adapter<MyAdapter.ViewHolder> {
        private final String TAG = MyAdapter.class.getSimpleName();

        private List<myScreenEntry> values;
        private Context mContext;

        // Provide a suitable constructor (depends on the kind of dataset)
        public MyAdapter(List<myScreenEntry> myData) {
            values = myData;
            mContext = MainScreens.this.getContext();
        }

        // Provide a reference to the views for each data item
        public class ViewHolder extends RecyclerView.ViewHolder {
            // each data item is just a string in this case
            public TextView name;

            public ViewHolder(View v) {
                super(v);
                name = v.findViewById(R.id.screenName) ;
            }
        }

        // Create new views (invoked by the layout manager)
        @Override
        public MyAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.rowscreen, parent, false);
            ViewHolder vh = new ViewHolder(view);
            return vh;
        }

        // Replace the contents of a view (invoked by the layout manager)
        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {
            final myScreenEntry lv_screenEntry = MainScreens.this.lv_screenList.get(position);
            // Set entries of the list
            holder.name.setText(lv_screenEntry.getName());
            // A new listener is set on each bind, so a recycled row always opens the entry at its
            // current position.
            holder.name.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    callSelectDetails(lv_screenEntry);

                }
            });
        }

        // Return the size of your dataset (invoked by the layout manager)
        @Override
        public int getItemCount() {
            return values.size();
        }
    }
}
