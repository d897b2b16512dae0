package org.veltelix.imageanimator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import org.junit.Test;

public class MainActivityTest extends AppTest {

    @Test
    public void firstStartBuildsTablesAndShowsScreenOneInLayoutOne() throws Exception {
        MainActivity activity = launch();

        assertEquals("1", parameter(6));
        assertEquals("|", parameter(11));
        assertEquals(20, count(DataContentProvider.IMAGE_CONTENT_URI, "screenId = ?", "1"));
        String name = activity.getResources().getStringArray(R.array.screens)[0].split("\\|")[1];
        assertEquals(name, activity.getTitle().toString());
        assertEquals(activity.getString(R.string.message10, 3, 20), first(DataContentProvider.LOG_CONTENT_URI,
                "message", "process = ?", "populateTables"));
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.frag_container);
        assertTrue(shown instanceof MainFrag1);
        assertTrue(showsColourOf(shownImage(activity), R.drawable.spa0001));
    }
}
