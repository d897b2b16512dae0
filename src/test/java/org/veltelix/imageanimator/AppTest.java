package org.veltelix.imageanimator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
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
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Shared set-up: the real provider and resources, real bitmaps, and the layouts' background loops
 * on a serial executor, as AsyncTask runs them, that ends with each test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTest {
    private final ExecutorService background = Executors.newSingleThreadExecutor();
    private ActivityController<?> top;
    protected ContentResolver cr;

    @Before
    public void setUpApp() {
        ShadowPausedAsyncTask.overrideExecutor(background);
        cr = RuntimeEnvironment.getApplication().getContentResolver();
    }

    @After
    public void endLayouts() throws InterruptedException {
        if (top != null) top.pause().stop();
        background.shutdownNow();
        // The loops share static state: as on AsyncTask's serial executor, the next test's loop
        // may start only once this one has ended.
        background.awaitTermination(10, TimeUnit.SECONDS);
    }

    /** Starts an activity as Android does: the one below it is paused and stopped. */
    protected <T extends Activity> T start(Class<T> cls, Intent intent) {
        if (top != null) top.pause().stop();
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        top = controller;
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
        assertEquals(cls.getName(), intent.getComponent().getClassName());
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

    /** A screen row with the given number of image rows, each a copy of placeholder spa0002. */
    protected void insertScreen(String screenId, String name, int pages) {
        ContentValues screen = new ContentValues();
        screen.put("screenId", screenId);
        screen.put("screenName", name);
        screen.put("noImages", pages);
        screen.put("displayId", "1");
        cr.insert(DataContentProvider.SCREEN_CONTENT_URI, screen);
        for (int page = 1; page <= pages; page++) {
            ContentValues image = new ContentValues();
            image.put("screenId", screenId);
            image.put("imageId", String.format("%04d", page));
            image.put("image", png(R.drawable.spa0002));
            cr.insert(DataContentProvider.IMAGE_CONTENT_URI, image);
        }
    }

    /** A placeholder drawable as PNG bytes. */
    protected static byte[] png(int drawable) {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        BitmapFactory.decodeResource(RuntimeEnvironment.getApplication().getResources(), drawable)
                .compress(Bitmap.CompressFormat.PNG, 100, png);
        return png.toByteArray();
    }

    /** The views of a type below root, in drawing order. */
    protected static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup)
            for (int c = 0; c < ((ViewGroup) root).getChildCount(); c++)
                found.addAll(views(((ViewGroup) root).getChildAt(c), type));
        return found;
    }

    /** The text views below root that show the text. */
    protected static List<TextView> showing(View root, String text) {
        List<TextView> found = new ArrayList<>();
        for (TextView view : views(root, TextView.class))
            if (view.getText().toString().equals(text)) found.add(view);
        return found;
    }

    /** The dialog fragment shown under the tag, asserted to be showing. */
    protected static DialogFragment dialog(AppCompatActivity activity, String tag) {
        idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        assertTrue(tag + " shown", dialog != null && dialog.getDialog().isShowing());
        return dialog;
    }

    protected static void press(DialogFragment dialog, int button) {
        ((AlertDialog) dialog.getDialog()).getButton(button).performClick();
        idle();
    }

    /** Waits, in real time as the layout's background loop runs, for the first n images it shows. */
    protected static List<Bitmap> shownImages(Activity activity, int n) throws InterruptedException {
        ViewGroup layout = activity.findViewById(R.id.imagelayout);
        List<Bitmap> shown = new ArrayList<>();
        for (int i = 0; i < 100 * n && shown.size() < n; i++) {
            Thread.sleep(100);
            idle();
            shown.clear();
            for (ImageView image : views(layout, ImageView.class))
                if (image.getDrawable() != null) shown.add(((BitmapDrawable) image.getDrawable()).getBitmap());
        }
        assertTrue("images shown: " + shown.size(), shown.size() >= n);
        return shown;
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
