/*
 * Ordering matters here: the activity is driven to its visible state, background decoding gets
 * time to finish, and the main looper is drained before anything is read. Only then are the row
 * titles printed and the window drawn to a file.
 */
package com.vellavik.girl;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.oblenia.a0007.R;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as Android would: the launcher AlbumListActivity. Prints the album titles the
 * list shows and saves the screen to target/album_list.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        // setup() runs the activity through create, start and resume and makes it visible, so the
        // list is attached and laid out before it is read.
        AlbumListActivity activity = Robolectric.buildActivity(AlbumListActivity.class).setup().get();
        // Lets the covers, decoded in the background, arrive.
        Thread.sleep(500);
        // Runs the messages that background threads posted to the main looper during the sleep;
        // without this, their results are never applied to the views.
        shadowOf(Looper.getMainLooper()).idle();

        ListView list = (ListView)activity.findViewById(R.id.album_list);
        // getChildCount counts only the rows currently laid out, not every adapter item, so titles
        // of rows off screen are not printed.
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println(((TextView)list.getChildAt(i).findViewById(R.id.album_title)).getText());
        }

        View screen = activity.getWindow().getDecorView();
        // The size comes from the laid-out decor view; createBitmap throws if either side is zero.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target directory must already
        // exist or the stream cannot be opened.
        try (FileOutputStream out = new FileOutputStream("target/album_list.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
