/*
 * Lists the application's log rows, newest first, in a RecyclerView, and offers a menu to clear
 * the log, show the version, open other screens or load a screen. `onCreate` measures the display,
 * reads every log row once into `lv_logList`, and binds the adapter to it. Loading a screen checks
 * the storage permission (showing a rationale or requesting it as needed), then, once it is
 * granted, opens the screen-name dialog. The dialog's positive answer starts the `DataInput`
 * service with that name.
 * The two dialogs report back through the `MainCallBack` methods `dialogVersionFinished` and
 * `dialogScreenFinished`.
 */
package org.veltelix.imageanimator;

import android.content.ContentResolver;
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
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class MainLog extends AppCompatActivity implements MainCallBack {

    private static final String TAG = "MainLog";
    private RecyclerView recyclerView;
    private RecyclerView.Adapter mAdapter;
    List<myLogEntry> lv_logList;
    private RecyclerView.LayoutManager layoutManager;
    /**
     * Request code passed with the storage permission request.
     */
    private final int REQUEST_PERMISSION_READ_EXTERNAL_STORAGE = 1;
    private ScreenEnterDialog screenDialog;
    private DialogDisplayVersion versionDialog;
    /**
     * Display size in pixels; the width is passed to each dialog's `newInstance`.
     */
    private int mWidth,mHeight;

    ContentResolver cr;
    /**
     * The column order matters, because `getListData` reads columns by index 0 to 3.
     */
    private static final String[] PROJECTION = {"_id"
            ,"process"
            ,"message"
            ,"dateCreated"
    };


    /**
     * One log row as read from the provider; its fields are set only by the constructor.
     */
    class myLogEntry {
        private int logId;
        private String process;
        private String message;
        private String dateCreated;

        private myLogEntry(int inputId, String inputProcess, String inputMessage, String inputDate) {
            logId = inputId;
            process = inputProcess;
            message = inputMessage;
            dateCreated = inputDate;
        }

        protected int getLogId() { return logId; }

        protected String getProcess() {
            return process;
        }

        protected String getMessage() {
            return message;
        }

        protected String getDateCreated() {
            return dateCreated;
        }
    }

    /**
     * `getItemCount` uses `values` while `onBindViewHolder` reads `lv_logList`. They agree only
     * because `onCreate` passes `lv_logList` in, so keep them the same list if either is replaced.
     */
    class MyAdapter extends RecyclerView.Adapter<MyAdapter.ViewHolder> {
        private static final String TAG = "MyAdapter";
        private List<myLogEntry> values;
        private Context mContext;

        public MyAdapter(List<myLogEntry> myDataset) {
            values = myDataset;
            // Resolves to the outer activity's `getContext`, which returns the activity itself.
            mContext = getContext();
        }

        @Override
        public MyAdapter.ViewHolder onCreateViewHolder(ViewGroup parent
                ,int viewType) {
            // Inflates against the parent for layout params but does not attach, since
            // RecyclerView adds the row itself.
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.rowlog, parent, false);
            ViewHolder vh = new ViewHolder(v);
            return vh;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            myLogEntry logEntry = lv_logList.get(position);
            holder.process.setText(logEntry.getProcess());
            holder.message.setText(logEntry.getMessage());
            holder.dateCreated.setText(logEntry.getDateCreated());
        }

        @Override
        public int getItemCount() {
            return values.size();
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            public TextView dateCreated;
            public TextView process;
            public TextView message;

            public ViewHolder(View layout) {
                super(layout);
                dateCreated = layout.findViewById(R.id.dateCreated);
                process = layout.findViewById(R.id.process);
                message = layout.findViewById(R.id.message);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // A window feature must be requested before content is set, so this comes first.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);

        getScreenDimensions();

        super.onCreate(savedInstanceState);

        // Get content resolver.
        cr = getContentResolver();

        // Load the layout and all log entries.
        setContentView(R.layout.mainlog);

        // Takes a one-time snapshot of the log; later inserts do not change the list shown, and
        // clearing the log empties it.
        getListData();

        mAdapter = new MyAdapter(lv_logList);
        recyclerView = findViewById(R.id.my_recycler_view);
        // Item changes never resize the RecyclerView itself, which lets it skip relayout.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // No item animator, so rows change without animation.
        recyclerView.setItemAnimator(null);
        recyclerView.setAdapter(mAdapter);
    }

    private void getListData() {
        Cursor cursor = cr.query(DataContentProvider.LOG_CONTENT_URI
                ,PROJECTION,null,null,"dateCreated DESC, _id DESC ");
        lv_logList = new ArrayList<myLogEntry>();
        while(cursor.moveToNext()) {
            int id = cursor.getInt(0);
            String process = cursor.getString(1);
            String msg = cursor.getString(2);
            String dateCreated = cursor.getString(3);
            myLogEntry logEntry = new myLogEntry(id,process,msg,dateCreated);
            lv_logList.add(logEntry);
        }
        cursor.close();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu_second, menu);
        MenuItem mi = menu.findItem(R.id.action_display_log);
        // Disables the log item because this screen is the log.
        mi.setEnabled(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case R.id.action_version:
                displayVersionDialog();
                break;
            case R.id.action_drop_screen:
                dropScreen();
                break;
            case R.id.action_load_screen:
                showReadExternalStoragePermission();
                break;
            case R.id.action_clear_log:
                clearLog();
                break;
            case R.id.action_select_screen:
                selectScreen();
                break;
            case R.id.homeScreen:
                displayHomePage();
                break;
        }
        // Reports every item as handled, including ids not listed above.
        return true;
    }

    private void displayHomePage() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
    }

    private void selectScreen() {
        Intent intent = new Intent(this, MainScreens.class);
        startActivity(intent);
    }

    private void dropScreen() {
        Intent intent = new Intent(this, DropScreens.class);
        startActivity(intent);
    }

    private void clearLog() {
        ContentResolver dr = getContentResolver();
        // A null selection deletes every log row; the count returned fills the toast.
        int rows_deleted = dr.delete(DataContentProvider.LOG_CONTENT_URI, null, null);
        lv_logList.clear();
        mAdapter.notifyDataSetChanged();

        String screenMsg = String.format(getApplicationContext()
                .getResources()
                .getString(R.string.message11), rows_deleted
        );
        Context context = getApplicationContext();
        int duration = Toast.LENGTH_LONG;
        Toast.makeText(context,screenMsg,duration).show();
    }

    private void getScreenDimensions() {
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        mWidth = size.x;
        mHeight = size.y;
    }

    private void displayVersionDialog() {
        // The dialog is sized from the screen width measured in `onCreate`.
        versionDialog = DialogDisplayVersion.newInstance(mWidth);
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.addToBackStack(null);
        ft.commit();
        versionDialog.show(fm, "versionDialog");
    }

    /**
     * Called by the version dialog when it closes.
     */
    public void dialogVersionFinished() {
        versionDialog.dismiss();
    }

    private void displayScreenDialog() {
        screenDialog = ScreenEnterDialog.newInstance(mWidth);
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.addToBackStack(null);
        ft.commit();
        screenDialog.show(fm, "screenDialog");
    }

    /**
     * On OK the entered name goes to the `DataInput` service as the extra "name". Any other button
     * only closes the dialog.
     */
    public void dialogScreenFinished(int dialogAction) {
        // Check the type of close function called
        if (dialogAction == DialogInterface.BUTTON_POSITIVE) {
            // Get user output from supplied dialog
            String returnItem = screenDialog.getScreenValue();
            // Call data input intentService.
            Intent intent = new Intent(this, DataInput.class);
            intent.putExtra("name", returnItem);
            startService(intent);
        }
        screenDialog.dismiss();
    }

    /**
     * There are three paths. If the permission is already granted, the dialog opens at once. If a
     * rationale is due, the explanation is shown first. Otherwise the permission is requested
     * directly.
     */
    private void showReadExternalStoragePermission() {
        // Check if permission has already been granted.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.READ_EXTERNAL_STORAGE)) {
                showExplanation("Permission Needed", "Rationale", android.Manifest.permission.READ_EXTERNAL_STORAGE,
                        REQUEST_PERMISSION_READ_EXTERNAL_STORAGE);
            } else {
                requestPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE, REQUEST_PERMISSION_READ_EXTERNAL_STORAGE);
            }
        } else {
            displayScreenDialog();
        }
    }

    private void showExplanation(String title
            ,String message
            ,final String permission
            ,final int permissionRequestCode) {
        // Requests the permission only after the user taps OK in the explanation.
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
        ActivityCompat.requestPermissions(this,new String[]{permissionName}, permissionRequestCode);
        // `requestPermissions` returns at once; the screen dialog opens from
        // `onRequestPermissionsResult` once the user has granted the permission.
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
     * Gives the adapter the activity as its Context.
     */
    protected Context getContext(){
        return this;
    }
}
