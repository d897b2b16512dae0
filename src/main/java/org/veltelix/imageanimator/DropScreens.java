/*
 * Lists every stored screen in a RecyclerView and lets the user delete one, together with its
 * images. onCreate loads the screen table into lv_screenList, which the adapter reads directly.
 * Tapping a row records the screen id and position in mDropScreenId and mPosition and opens a
 * confirmation dialog. dialogDropFinished later uses those two fields to delete rows through the
 * content resolver and update the list. The options menu also clears the log, opens other
 * activities, shows the version dialog, and starts loading a new screen once read access to
 * external storage has been checked.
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

public class DropScreens extends AppCompatActivity implements DropCallBack, MainCallBack {
    private static final String TAG = "DropScreens";
    /**
     * Column order matters: getListData reads index 0 as the row id, 1 as the screen id and 2 as
     * the name.
     */
    private static final String[] PROJECTION = {"_Id",
            "screenId",
            "screenName",
    };
    private final int REQUEST_PERMISSION_READ_EXTERNAL_STORAGE = 1;
    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private RecyclerView.Adapter mAdapter;
    private ScreenEnterDialog screenDialog;
    private DialogDisplayVersion versionDialog;
    private DropDialog dropDialog;
    /**
     * Set in onCreate and used by every query, update and delete below, so none of them may run
     * before onCreate.
     */
    ContentResolver cr;
    /**
     * Shared by getListData, the adapter and dialogDropFinished; the adapter holds this same list
     * object, so a removal here is what the RecyclerView shows after a notify call.
     */
    List<myScreenEntry> lv_screenList;
    /**
     * Set by callDropDetails when a row is tapped and read back in dialogDropFinished once the
     * confirmation dialog closes.
     */
    private String mDropScreenId;
    /**
     * mWidth holds the display width in pixels and is passed to every dialog's newInstance;
     * mPosition is the adapter position of the row awaiting deletion.
     */
    private int mPosition, mHeight, mWidth;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // requestFeature has to run before setContentView; getScreenDimensions runs this early so
        // mWidth is ready before any dialog can be opened.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        getScreenDimensions();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dropscreens);
        String head = getString(R.string.menu_drop_screen);
        TextView headerText = findViewById(R.id.header);
        headerText.setText(head);

        cr = getContentResolver();
        // lv_screenList must be filled before the adapter is built from it on the next line.
        getListData();

        mAdapter = new MyAdapter(lv_screenList);
        recyclerView = findViewById(R.id.my_recycler_view);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(null);
        recyclerView.setAdapter(mAdapter);
    }

    /**
     * Reads every screen row, ordered by the screenId column, into a fresh lv_screenList; an empty
     * table gives an empty list and an empty RecyclerView.
     */
    private void getListData() {
        Cursor cursor = cr.query(DataContentProvider.SCREEN_CONTENT_URI,
                PROJECTION, null, null, "screenId ");
        lv_screenList = new ArrayList<>();
        while (cursor.moveToNext()) {
            int id = cursor.getInt(0);
            String screenId = cursor.getString(1);
            String name = cursor.getString(2);
            myScreenEntry screenEntry = new myScreenEntry(id, screenId, name);
            lv_screenList.add(screenEntry);
        }
        cursor.close();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_second, menu);
        MenuItem item = menu.findItem(R.id.action_drop_screen);
        // The drop action is disabled because this activity is already the drop screen.
        item.setEnabled(false);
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
            case R.id.action_load_screen:
                // Loading a screen goes through the read-storage permission check first; the entry
                // dialog is opened from there.
                showReadExternalStoragePermission();
                break;
            case R.id.action_select_screen:
                selectScreen();
                break;
            case R.id.action_version:
                displayVersionDialog();
                break;
            case R.id.homeScreen:
                displayHomePage();
                break;
        }
        return true;
    }

    /**
     * Remembers the tapped row's screen id and position for dialogDropFinished. Screen "1" is
     * refused with the message14 toast and never reaches the dialog, and a null screen id does
     * nothing at all. Screen "1" is also the value dialogDropFinished falls back to, so it has to
     * survive.
     */
    private void callDropDetails(myScreenEntry listScreenEntry, int position) {
        mDropScreenId = listScreenEntry.getScreenId();
        String name = listScreenEntry.getName();
        mPosition = position;
        if (mDropScreenId != null) {
            if (mDropScreenId.equals("1")) {
                CharSequence c1 = String.format(getApplicationContext().getResources().getString(R.string.message14));
                int duration = Toast.LENGTH_LONG;
                Toast toast = Toast.makeText(getApplicationContext(), c1, duration);
                toast.show();
            } else {
                dropDetailsDialog(mDropScreenId, name);
            }
        }
    }

    /**
     * Shows the confirmation dialog, sized by the display width and showing the screen name; the
     * user's answer arrives in dialogDropFinished.
     */
    private void dropDetailsDialog(String dropScreenId, String name) {
        dropDialog = DropDialog.newInstance(mWidth, name);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
        dropDialog.show(fragmentManager, "dropDialog");
    }

    @Override
    public void dialogDropFinished(int finish) {
        // Only the OK button deletes anything; any other value just closes the dialog at the end.
        if (finish == OK_BUTTON) {
            // Parameter 6 holds the id of the screen MainActivity opens. If that is the screen
            // being dropped, it is reset to "1" so MainActivity does not look up a deleted row;
            // for example, dropping "3" while parameter 6 is "3" leaves parameter 6 at "1". A null
            // parameter fails equals and is left alone.
            String screenId = getParameter(DataContentProvider.P_SCREEN_NO);
            if (mDropScreenId.equals(screenId)) {
                ContentValues cv = new ContentValues();
                cv.put("parameterValue", "1");
                cr.update(DataContentProvider.PARAM_CONTENT_URI, cv,
                        "parameterId = " + DataContentProvider.P_SCREEN_NO, null);
            }
            String whereClause = "screenId = ? ";
            String[] screenId_Args = {mDropScreenId};
            // Image rows for the screen are deleted before the screen row itself; both counts feed
            // the message12 toast.
            int noImages = cr.delete(DataContentProvider.IMAGE_CONTENT_URI, whereClause, screenId_Args);
            int noScreens = cr.delete(DataContentProvider.SCREEN_CONTENT_URI, whereClause, screenId_Args);
            // The entry is removed from the list before the notify calls, so getItemCount already
            // reports the smaller size. notifyItemRangeChanged makes the rows from mPosition
            // onward rebind, so their click listeners capture their new positions. For example,
            // with four rows and row 1 dropped, the rows that were 2 and 3 rebind as 1 and 2.
            lv_screenList.remove(mPosition);
            mAdapter.notifyItemRemoved(mPosition);
            mAdapter.notifyItemRangeChanged(mPosition, lv_screenList.size());
            CharSequence c1 = String.format(getApplicationContext().getResources().getString(R.string.message12), noImages, noScreens);
            int duration = Toast.LENGTH_LONG;
            Toast toast = Toast.makeText(getApplicationContext(), c1, duration);
            toast.show();
        }
        // Dismissed on every path, whether or not anything was deleted.
        dropDialog.dismiss();
    }

    private void displayHomePage() {
        Intent i = new Intent(this, MainActivity.class);
        startActivity(i);
    }

    private void clearLog() {
        // A null selection deletes every log row; the returned count fills the message11 toast.
        int noLogs = cr.delete(DataContentProvider.LOG_CONTENT_URI, null, null);
        CharSequence c1 = String.format(getApplicationContext().getResources().getString(R.string.message11), noLogs);
        int duration = Toast.LENGTH_LONG;
        Toast toast = Toast.makeText(getApplicationContext(), c1, duration);
        toast.show();
    }

    /**
     * Display size in pixels; only the width is handed on, to the dialogs.
     */
    private void getScreenDimensions() {
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        mWidth = size.x;
        mHeight = size.y;
    }

    private void displayLog() {
        Intent i = new Intent(this, MainLog.class);
        startActivity(i);
    }

    private void selectScreen() {
        Intent i = new Intent(this, MainScreens.class);
        startActivity(i);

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
     * Opens the dialog for entering a new screen name; its result comes back through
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
        // On OK the entered name is sent as the "name" extra to the DataInput service, which is
        // started rather than bound; cancel only closes the dialog.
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
     * Returns the value of the parameter row with the given id, or null when the cursor is null or
     * no row matches; if several rows match, the last one read wins. Because the id is an int,
     * concatenation yields a selection such as "parameterId = 6".
     */
    private String getParameter(int parameterId) {
        String selection, parameterValue = null;
        String[] displayProjection = new String[]{
                "parameterId",
                "parameterValue",
        };
        selection = "parameterId = " + parameterId;
        Cursor cursor = cr.query(DataContentProvider.PARAM_CONTENT_URI,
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
     * If read access is already granted, the entry dialog opens at once; otherwise a rationale
     * dialog or the system request comes first.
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
     * Builds an alert whose OK button issues the permission request; closing it any other way
     * issues nothing.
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
     * requestPermissions returns without waiting for the user's answer; the entry dialog is shown
     * from onRequestPermissionsResult once read access is granted.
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

    /**
     * Returns the activity itself so the inner adapter can take it as its context.
     */
    protected Context getContext() {
        return DropScreens.this;
    }

    /**
     * Binds each lv_screenList entry to a rowscreen view showing its name; tapping the name hands
     * that entry and its position to callDropDetails.
     */
    class MyAdapter extends RecyclerView.Adapter<MyAdapter.ViewHolder> {
        private List<myScreenEntry> values;
        private Context mContext;
        private static final String TAG = "MyAdapter";

        public MyAdapter(List<myScreenEntry> values) {
            this.values = values;
            mContext = getContext();
        }

        @Override
        public MyAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                       int viewType) {
            // Inflate the custom layout
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View rowView = inflater.inflate(R.layout.rowscreen, parent, false);
            // Return a new holder instance
            ViewHolder viewHolder = new ViewHolder(rowView);
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, final int position) {
            // values and lv_screenList are the same list object, so reading either one gives the
            // same entry.
            myScreenEntry listScreenEntry = lv_screenList.get(position);
            holder.name.setText(listScreenEntry.getName());
            holder.name.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // position is fixed when the row is bound, which is why dialogDropFinished
                    // re-notifies the range after a removal.
                    callDropDetails(listScreenEntry,position);
                }
            });
        }

        @Override
        public int getItemCount() {
            return values.size();
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            public TextView name;

            public ViewHolder(View itemView) {
                super(itemView);
                name = itemView.findViewById(R.id.screenName);
            }

        }
    }


    /**
     * One row of the screen table: rowId from the _Id column, the screenId used in every delete,
     * and the name shown in the list.
     */
    class myScreenEntry {
        private String screenId, name;
        private int rowId;

        private myScreenEntry(int id, String screenId, String name) {
            this.rowId = id;
            this.screenId = screenId;
            this.name = name;
        }

        protected int getId() {
            return this.rowId;
        }

        protected String getScreenId() {
            return this.screenId;
        }

        protected String getName() {
            return this.name;
        }

    }

}
