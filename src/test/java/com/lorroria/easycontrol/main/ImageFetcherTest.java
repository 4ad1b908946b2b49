package com.lorroria.easycontrol.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.widget.ImageView;

import com.lorroria.easycontrol.main.image.ImageCache;
import com.lorroria.easycontrol.main.image.ImageFetcher;
import com.lorroria.easycontrol.main.image.ImageNotification;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // until AssistiveTouchApplication compiles
public class ImageFetcherTest {

    private HttpServer server;
    private final AtomicInteger hits = new AtomicInteger();
    private String base;
    private FragmentActivity activity;
    private ImageFetcher fetcher;
    private ImageCache.ImageCacheParams params;
    private Bitmap loading;

    @Before
    public void setUp() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB), "png", png);
        final byte[] image = png.toByteArray();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            hits.incrementAndGet();
            boolean found = exchange.getRequestURI().getPath().endsWith(".png");
            exchange.sendResponseHeaders(found ? 200 : 404, found ? image.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                if (found) {
                    out.write(image);
                }
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/images/";

        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        params = new ImageCache.ImageCacheParams(activity, "thumbs");
        params.setMemCacheSizePercent(0.25f);
        fetcher = new ImageFetcher(activity, 100);
        fetcher.setLoadingImage(R.drawable.empty_photo);
        fetcher.addImageCache(activity.getSupportFragmentManager(), params);
        ImageView probe = new ImageView(activity);
        fetcher.loadImage(base + "missing", probe);
        loading = shown(probe);
        waitFor(() -> hits.get() == 1);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private static Bitmap shown(ImageView view) {
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    private ImageView loaded(String url) throws InterruptedException {
        final ImageView view = new ImageView(activity);
        fetcher.loadImage(url, view);
        waitFor(() -> shown(view) != loading);
        return view;
    }

    @Test
    public void loadShowsTheLoadingImageThenTheScaledImageAndCachesIt() throws Exception {
        assertEquals(48, loading.getWidth());
        ImageView view = loaded(base + "a.png");
        assertEquals(100, shown(view).getWidth());
        assertEquals(2, hits.get());
        assertEquals(1, params.diskCacheDir.list((dir, name) -> name.endsWith(".0")).length);
        assertTrue(params.diskCacheDir.getPath().endsWith("/thumbs"));

        ImageView again = new ImageView(activity);
        fetcher.loadImage(base + "a.png", again);
        assertSame(shown(view), shown(again));
        assertEquals(2, hits.get());
    }

    @Test
    public void clearCacheEmptiesMemoryAndDisk() throws Exception {
        loaded(base + "a.png");
        fetcher.clearCache();
        File[] left = params.diskCacheDir.listFiles();
        assertTrue(left == null || left.length == 0);

        ImageView view = new ImageView(activity);
        fetcher.loadImage(base + "a.png", view);
        assertSame(loading, shown(view));
        waitFor(() -> shown(view) != loading);
        assertEquals(3, hits.get());
    }

    @Test
    public void downloadStoresTheImageAndTellsOnlyOnSuccess() throws Exception {
        final AtomicInteger told = new AtomicInteger();
        ImageNotification notification = told::incrementAndGet;
        fetcher.downloadImage(base + "bg.png", notification);
        fetcher.downloadImage(base + "gone", notification);
        waitFor(() -> hits.get() == 3);
        waitFor(() -> told.get() == 1);
        fetcher.flushCache();
        fetcher.closeCache();

        assertEquals(200, fetcher.getBitmap(base + "bg.png").getWidth());
        assertNull(fetcher.getBitmap(base + "gone"));
        fetcher.downloadImage(base + "bg.png", notification);
        waitFor(() -> told.get() == 2);
        assertEquals(3, hits.get());
    }

    @Test
    public void pausedLoadsWaitAndLoadsExitingEarlyShowNothing() throws Exception {
        fetcher.setPauseWork(true);
        ImageView view = new ImageView(activity);
        fetcher.loadImage(base + "a.png", view);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, hits.get());
        fetcher.setPauseWork(false);
        waitFor(() -> shown(view) != loading);

        fetcher.setExitTasksEarly(true);
        ImageView other = new ImageView(activity);
        fetcher.loadImage(base + "b.png", other);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(loading, shown(other));
        assertEquals(2, hits.get());
        assertNotNull(shown(view));
    }
}
