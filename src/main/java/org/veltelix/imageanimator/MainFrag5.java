/*
 * Shows the images stored for one screen one after another, each with a fixed animation sequence.
 * A background task runs a timed loop and sends phase codes in `arg1` to a Handler created on the
 * main thread. For each image the phases run in order: build the view, scale it in, rotate it,
 * scale it out, remove it. The loop position, page count, run flag, resolver and handler are
 * static fields shared by the fragment and the static task. `onResume` starts the loop, and
 * `onPause` or `onStop` clears the flag; `onPause` also cancels the task, which interrupts its
 * sleep.
 */
package org.veltelix.imageanimator;

import android.animation.ObjectAnimator;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class MainFrag5 extends Fragment {

    private static final String TAG = "MainFrag5";
    private static final String[] IMAGE_PROJECTION = {"image"};
    /**
     * One-based page of the current image. The task advances it and `setScreenImage` formats it
     * into the image id.
     */
    private static int mImageCount;
    private static int mNoPages;
    /**
     * The loop checks this flag at the top of each cycle. `onPause` also interrupts a running
     * cycle, which then sends no further phase messages.
     */
    private static boolean mContinue;
    private static ContentResolver mCr;
    private ImageView mImage;
    private Bitmap bmp_image;
    private RelativeLayout layout1;
    String mScreenId;
    private float mDensity;
    cycleScreens mTask1;
    /**
     * Built in `onResume` with the no-argument constructor, so it binds to the main thread's
     * Looper and all view work in `handleMessage` runs there. It is static so the static task can
     * post to it.
     */
    static Handler mHandler;
    /**
     * Phase codes carried in `Message.arg1`, listed in the order one cycle sends them.
     */
    private static final int START_CYCLE = 100;
    private static final int SCALE_UP_CYCLE = 101;
    private static final int FLIP_ROUND_CYCLE = 102;
    private static final int SCALE_DOWN_CYCLE = 103;
    private static final int END_CYCLE = 104;

    /**
     * Puts the screen id and page count in the argument bundle, which `onCreate` reads back.
     */
    static MainFrag5 newInstance(String screenId, int noPages) {
        MainFrag5 mf = new MainFrag5();
        Bundle args = new Bundle();
        args.putString("screenid",screenId);
        args.putInt("maxpageno",noPages);
        mf.setArguments(args);
        return mf;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCr = MainActivity.getDisplayContentResolver();
        mScreenId = getArguments().getString("screenid");
        // Uses one page when there is no argument bundle.
        mNoPages = (getArguments() != null ? getArguments().getInt("maxpageno") : 1);
        // Used by `getDatabaseImage` to enlarge images for screens other than "1".
        mDensity = getResources().getDisplayMetrics().density;
    }

    @Override
    public void onPause(){
        super.onPause();
        // Stops the loop once the fragment leaves the foreground: a sleeping cycle is interrupted
        // and a task that has not started yet never runs.
        mContinue = false;
        mTask1.cancel(true);
    }

    @Override
    public void onStop(){
        super.onStop();
        mContinue = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume starts again from the first image.
        mImageCount = 1;
        mHandler = new Handler() {
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.arg1) {
                    case START_CYCLE: {
                        setScreenImage();
                    }
                    break;
                    case SCALE_UP_CYCLE: {
                        scaleUp();
                    }
                    break;
                    case FLIP_ROUND_CYCLE: {
                        flipRound();
                    }
                    break;
                    case SCALE_DOWN_CYCLE: {
                        scaleDown();
                    }
                    break;
                    case END_CYCLE: {
                        removeViews();
                    }
                    break;
                }
            }
        };

        // A fresh task is created on each resume because an AsyncTask instance can be executed
        // only once.
        mTask1 = new cycleScreens();
        mTask1.execute();
    }

    private static class cycleScreens extends AsyncTask<String,Void,String> {
        String inputKey = "cycleScreens";

        @Override
        protected void onPreExecute() {
        }

        protected String doInBackground(String... strings) {

            mContinue = true;

            // One cycle: START and SCALE_UP are sent back to back, so the view exists before it is
            // added and scaled in. After 6 s comes the flip, after 4 s more the scale-out, and
            // after 4 s more END. That is about 14 s per image.
            while(mContinue) {
                try {
                    Message msg = new Message();
                    msg.arg1 = START_CYCLE;
                    mHandler.sendMessage(msg);

                    msg = new Message();
                    msg.arg1 = SCALE_UP_CYCLE;
                    mHandler.sendMessage(msg);

                    Thread.sleep(6000);

                    msg = new Message();
                    msg.arg1 = FLIP_ROUND_CYCLE;
                    mHandler.sendMessage(msg);

                    Thread.sleep(4000);

                    msg = new Message();
                    msg.arg1 = SCALE_DOWN_CYCLE;
                    mHandler.sendMessage(msg);

                    Thread.sleep(4000);

                    msg = new Message();
                    msg.arg1 = END_CYCLE;
                    mHandler.sendMessage(msg);

                    // With `mNoPages` 3 the images shown run 0001, 0002, 0003, 0001 and so on.
                    mImageCount++;

                    if (mImageCount > mNoPages) {
                        mImageCount = 1;
                    }

                } catch (InterruptedException ex) {
                    // An interrupted sleep is written to the log table and the loop checks the flag.
                    String msgText = ex.getMessage();
                    outputLogEntry(inputKey,msgText);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater
            ,ViewGroup container
            ,Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.mainfrag1, container, false);

        // Container that holds the animated image.
        layout1 = view.findViewById(R.id.imagelayout);

        return view;
    }

    private void scaleUp() {
        // The pivot sits on the left edge at half height, so the image grows from there to full
        // size over 4 s.
        float pivotY = bmp_image != null ? (float) bmp_image.getHeight() / 2 : 0f;
        ScaleAnimation scaleUpAnimation = new ScaleAnimation(0f, 1f, 0f, 1f, 0f, pivotY);
        scaleUpAnimation.setDuration(4000);
        if (mImage != null) {
            mImage.startAnimation(scaleUpAnimation);
            // The animation is set before the view is attached and runs once the view is drawn.
            layout1.addView(mImage);
        }
    }

    private void flipRound() {
        // Turns the image to -45° about its vertical axis over 4 s, which matches the 4 s sleep
        // before the scale-out message.
        ObjectAnimator oa1 = ObjectAnimator.ofFloat(mImage, "rotationY", 0f, -45f);
        oa1.setDuration(4000);
        oa1.start();
    }

    private void scaleDown() {
        // The pivot is on the right edge, so the image shrinks toward the right.
        float pivotX = bmp_image != null ? bmp_image.getWidth() : 0f;
        float pivotY = bmp_image != null ? (float) bmp_image.getHeight() / 2 : 0f;
        ScaleAnimation scaleDownAnimation = new ScaleAnimation(1f, 0f, 1f, 0f, pivotX, pivotY);
        scaleDownAnimation.setDuration(4000);

        if (mImage != null) {
            mImage.startAnimation(scaleDownAnimation);
        }
    }

    private void setScreenImage() {
        // Zero-pads the page to four digits, for example 7 becomes "0007", to match `imageId` in
        // the table.
        bmp_image = getDatabaseImage(String.format("%04d", mImageCount));
        mImage = new ImageView(getActivity());
        mImage.setImageBitmap(bmp_image);
        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT
                ,RelativeLayout.LayoutParams.WRAP_CONTENT);
        p.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        mImage.setLayoutParams(p);
    }

    private void removeViews() {
        // Takes out the current view so the next cycle's new view is not stacked on it.
        layout1.removeView(mImage);
    }

    /**
     * Reads the first row that matches this screen and page and decodes its blob. Returns null
     * when no row matches.
     */
    private Bitmap getDatabaseImage(String pagenumber) {
        Bitmap bitmapImage;

        String selection = "screenId = ? AND imageId = ? ";
        String[] selectionArgs = {mScreenId, pagenumber};
        Cursor cursor = mCr.query(DataContentProvider.IMAGE_CONTENT_URI
                ,IMAGE_PROJECTION
                ,selection
                ,selectionArgs
                ,null);
        if ((cursor != null) && (cursor.moveToFirst())) {
            byte[] imageByte = cursor.getBlob(cursor.getColumnIndex("image"));
            bitmapImage = BitmapFactory.decodeByteArray(imageByte, 0, imageByte.length);
            // Scale images of screens other than "1" by device density
            if (!mScreenId.equals("1")) {
                // Density is rounded to a whole factor first. Density 2.625 gives 3, so a 100×50
                // image becomes 300×150. Density 1.5 gives 2.
                bitmapImage = Bitmap.createScaledBitmap(bitmapImage
                        , bitmapImage.getWidth() * Math.round(mDensity)
                        , bitmapImage.getHeight() * Math.round(mDensity)
                        , false);
            }
        } else {
            bitmapImage = null;
        }
        if (cursor != null) {
            cursor.close();
        }
        return bitmapImage;
    }

    /**
     * Adds a row to the log table holding the process name, the message and a timestamp to the
     * minute; `MainLog` lists these rows. It is static so the task can call it, and it uses `mCr`
     * as set in `onCreate`.
     */
    protected static void outputLogEntry(String input, String msg) {
        Calendar c = Calendar.getInstance();
        SimpleDateFormat simpleDate = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        String strDate = simpleDate.format(c.getTime());

        ContentValues values = new ContentValues();
        values.put("process", input);
        values.put("message", msg);
        values.put("dateCreated", strDate);

        mCr.insert(DataContentProvider.LOG_CONTENT_URI, values);
        values.clear();
    }
}
