/*
 * Binds cursor rows of screens to rowscreen views for a CursorAdapter-based list. newView only
 * inflates the layout, while bindView fills the screenName text and tags the row view with its
 * screenId, so a click handler can read the id back from the tag.
 */
package org.veltelix.imageanimator;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

public class ScreenCursorAdapter extends CursorAdapter {
    private LayoutInflater cursorInflater;


    public ScreenCursorAdapter(Context context, Cursor c, int flags) {
        super(context, c, flags);
        cursorInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // Columns are looked up by name, so the cursor must include screenId and screenName; a
        // missing column gives index -1.
        final String screenId = cursor.getString(cursor.getColumnIndex("screenId"));
        final String screenName = cursor.getString(cursor.getColumnIndex("screenName"));

        view.setTag(screenId);

        TextView tv = view.findViewById(R.id.screenName);
        tv.setText(screenName);



    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return cursorInflater.inflate(R.layout.rowscreen, parent,false);
    }
}
