package org.veltelix.imageanimator;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Shared set-up: the real provider and resources, real bitmaps, and layouts whose loops end with each test. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTest {
    private final ExecutorService background = Executors.newCachedThreadPool();
    private final List<ActivityController<?>> started = new ArrayList<>();
    protected ContentResolver cr;

    @Before
    public void setUpApp() {
        ShadowPausedAsyncTask.overrideExecutor(background);
        cr = RuntimeEnvironment.getApplication().getContentResolver();
    }

    @After
    public void endLayouts() {
        for (ActivityController<?> controller : started) controller.pause().stop().destroy();
        background.shutdownNow();
    }

    /** Builds an activity as Android starts it and ends it after the test. */
    protected <T extends Activity> T start(Class<T> cls, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        started.add(controller);
        idle();
        return controller.get();
    }

    /** MainActivity from the launcher intent that the manifest declares. */
    protected MainActivity launch() {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("org.veltelix.imageanimator");
        return start(MainActivity.class, intent);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the activity that the given one asked for last. */
    protected <T extends Activity> T next(Activity from, Class<T> cls) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertTrue(intent.getComponent().getClassName().equals(cls.getName()));
        return start(cls, intent);
    }

    protected String parameter(int id) {
        return first(DataContentProvider.PARAM_CONTENT_URI, "parameterValue", "parameterId = " + id);
    }

    protected String first(Uri uri, String column, String selection, String... args) {
        try (Cursor c = cr.query(uri, new String[] {column}, selection, args, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    protected int count(Uri uri, String selection, String... args) {
        try (Cursor c = cr.query(uri, null, selection, args, null)) {
            return c.getCount();
        }
    }

    protected void setParameter(int id, String value) {
        ContentValues cv = new ContentValues();
        cv.put("parameterValue", value);
        cr.update(DataContentProvider.PARAM_CONTENT_URI, cv, "parameterId = " + id, null);
    }

    /** Waits, in real time as the layout's background loop runs, for the first image it shows. */
    protected static Bitmap shownImage(Activity activity) throws InterruptedException {
        ViewGroup layout = activity.findViewById(R.id.imagelayout);
        for (int i = 0; i < 50; i++) {
            Thread.sleep(100);
            idle();
            for (int c = 0; c < layout.getChildCount(); c++) {
                View child = layout.getChildAt(c);
                if (child instanceof ImageView && ((ImageView) child).getDrawable() != null)
                    return ((BitmapDrawable) ((ImageView) child).getDrawable()).getBitmap();
            }
        }
        throw new AssertionError("no image shown");
    }

    /** True when the bitmap's centre has the colour of the given placeholder drawable. */
    protected static boolean showsColourOf(Bitmap shown, int drawable) {
        int expected = BitmapFactory.decodeResource(RuntimeEnvironment.getApplication()
                .getResources(), drawable).getPixel(0, 0);
        int actual = shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2);
        return Math.abs(Color.red(expected) - Color.red(actual)) < 10
                && Math.abs(Color.green(expected) - Color.green(actual)) < 10
                && Math.abs(Color.blue(expected) - Color.blue(actual)) < 10;
    }
}
