/*
 * Checks that calling finish() on an ImageLoader while its worker thread is in the middle of a
 * request leaves that thread with no uncaught exception. The test thread holds the loader's
 * request-map lock and polls until the worker stops inside LoaderThread code. It then calls
 * finish(), releases the lock, joins the worker and expects the crash list to be empty.
 */
package com.vellavik.girl.support;

import android.content.Context;
import android.widget.ImageView;

import com.vellavik.girl.AlbumInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ImageLoaderTest {

    @Test
    public void finishWhileAThumbnailDecodesEndsTheWorkerWithoutACrash() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AlbumInfo album = new AlbumInfo();
        album.packageName = context.getPackageName();
        album.imageNamePrefix = "pic0_";
        ImageLoader loader = new ImageLoader(context, context.getResources(), album, "ImageLoader-Test");
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        // Installed before any request so that every throwable escaping the worker is recorded.
        // The copy-on-write list is written by the worker and read by the test thread.
        loader.mLoaderThread.setUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        // Waits for the worker to set mLoaderThreadHandler before any request is made.
        while (loader.mLoaderThreadHandler == null) {
            Thread.sleep(1);
        }

        // Holding the request map keeps the worker at the start of the request while the gallery
        // finishes the loader; the worker then decodes the thumbnail after finish().
        synchronized (loader.mRunningRequestMap) {
            loader.requestLoading(0, new ImageView(context));
            StackTraceElement[] worker;
            // getStackTrace returns an empty array while the thread is not alive, so the loop
            // keeps polling until the worker's innermost frame belongs to LoaderThread.
            do {
                Thread.sleep(1);
                worker = loader.mLoaderThread.getStackTrace();
            } while (worker.length == 0 || !worker[0].getClassName().equals(ImageLoader.LoaderThread.class.getName()));
            loader.finish();
        }
        // Waits at most 10 seconds for the worker to end after the lock is released.
        loader.mLoaderThread.join(10000);
        // Comparing against an empty list makes a failure message show every recorded throwable.
        assertEquals(new ArrayList<Throwable>(), crashes);
    }
}
