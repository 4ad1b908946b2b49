/*
 * Opens FragmentTabs with the theme server stub and tests the store tab (tab 0). It covers the
 * listing and its thumbnails, the fallback to the list saved in preferences when there is no
 * network, and buying free and paid themes. It also covers the buttons for themes already
 * downloaded or in use. open waits until the grid has items or a toast appears, and buy waits
 * until the theme's id key is written to preferences. Each test therefore waits on app state
 * instead of fixed delays.
 */
package com.lorroria.easycontrol.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.lorroria.easycontrol.main.fragment.SkinStoreFragment;
import com.lorroria.easycontrol.main.util.PreferenceUtil;

import net.youmi.android.offers.OffersManager;
import net.youmi.android.offers.PointsManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The skin store tab of FragmentTabs against the theme server stub. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SkinStoreFragmentTest {

    /**
     * A saved list of two free themes, the second without theme_cname, read back when the network
     * is reported absent.
     */
    private static final String THEMES = "{\"status\":\"ok\",\"data\":{\"all_themes\":["
            + "{\"_id\":\"t001\",\"theme_cname\":\"经典蓝\",\"background\":\"bg_blue.png\",\"price\":0},"
            + "{\"_id\":\"t002\",\"background\":\"bg_yellow.png\",\"price\":0}]}}";

    private final Context context = RuntimeEnvironment.getApplication();
    private FragmentTabs activity;
    private GridView grid;

    @Before
    public void startStub() throws Exception {
        StubServer.start();
    }

    /** Opens the app and waits for the store's list to load, or for the toast that it failed. */
    private ListAdapter open() throws InterruptedException {
        activity = Robolectric.buildActivity(FragmentTabs.class).setup().get();
        SkinStoreFragment store = (SkinStoreFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(FragmentTabs.TABS[0]);
        grid = (GridView) store.getView().findViewById(R.id.gridView);
        // Either condition ends the wait, because a failed load shows a toast and may leave the
        // grid empty.
        StubServer.idleUntil(() -> grid.getAdapter().getCount() > 0 || ShadowToast.getLatestToast() != null);
        return grid.getAdapter();
    }

    private View item(int position) {
        return grid.getAdapter().getView(position, null, grid);
    }

    private static String text(View item, int id) {
        return ((TextView) item.findViewById(id)).getText().toString();
    }

    @Test
    public void theStoreListsTheServersThemesWithThumbnailNameAndPrice() throws Exception {
        // The server's four themes, and the answer was saved under lastAllthemes.
        assertEquals(4, open().getCount());
        assertNotNull(PreferenceUtil.getInstance(context).getString("lastAllthemes", null));

        View free = item(0);
        assertEquals("经典蓝", text(free, R.id.imageName));
        // A price of 0 shows the theme_0_price text.
        assertEquals(activity.getString(R.string.theme_0_price), text(free, R.id.price));
        assertEquals(activity.getString(R.string.buy_now), text(free, R.id.buy_now));
        View unnamed = item(2);
        assertEquals(activity.getString(R.string.no_theme_name), text(unnamed, R.id.imageName));
        // A theme without a name shows no_theme_name; item 2 costs 30, formatted through
        // theme_price.
        assertEquals(activity.getString(R.string.theme_price, 30), text(unnamed, R.id.price));

        final ImageView thumb = (ImageView) free.findViewById(R.id.thumbImage);
        // Thumbnails load asynchronously, so the test waits until the centre pixel has the
        // expected colour.
        StubServer.idleUntil(() -> centre(thumb) == 0xFF1E88E5);
        assertEquals(0xFF1E88E5, centre(thumb)); // bg_blue.png
    }

    private static int centre(ImageView image) {
        Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // Samples the pixel at half the bitmap's width and height.
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    @Test
    public void withoutTheServerTheToastShowsAndTheListSavedLastTime() throws Exception {
        PreferenceUtil.getInstance(context).save("lastAllthemes", THEMES);
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the store reports the error without contacting the server and
        // lists the two themes of THEMES instead.
        shadowOf(cm).setActiveNetworkInfo(null);

        assertEquals(2, open().getCount());
        assertEquals("网络连接错误，请检查网络设置！", ShadowToast.getTextOfLatestToast());
        assertEquals(activity.getString(R.string.no_theme_name), text(item(1), R.id.imageName));
        // The waiting indicator is hidden once loading has failed.
        assertEquals(View.GONE, activity.findViewById(R.id.waiting).getVisibility());
    }

    /** Presses the theme's buy button and waits until the theme is saved as downloaded. */
    private void buy(int position, final String id) throws InterruptedException {
        item(position).findViewById(R.id.buy_now).performClick();
        final PreferenceUtil preference = PreferenceUtil.getInstance(context);
        // The theme's id key being written is what marks the download as finished.
        StubServer.idleUntil(() -> preference.getString(id, null) != null);
    }

    @Test
    public void buyingAFreeThemeDownloadsItAndOpensMySkins() throws Exception {
        open();
        // Item 1 is the free theme t002; buying it also applies it, adds it to myskinIDs, switches
        // to tab 1 and caches its touch icon in the fetcher.
        buy(1, "t002");
        PreferenceUtil preference = PreferenceUtil.getInstance(context);
        assertEquals("bg_yellow.png", preference.getString("skinBg", null));
        assertEquals("touch_yellow.png", preference.getString("touchiconName", null));
        assertNull(preference.getString("touchiconTransName", null));
        assertEquals("yellow", preference.getString("itemiconColor", null));
        assertEquals("t002", preference.getString("myskinIDs", null));
        assertEquals(FragmentTabs.TABS[1], FragmentTabs.tabHost.getCurrentTabTag());
        assertNotNull(activity.getImageFetcher().getBitmap(
                com.lorroria.easycontrol.main.http.DataProcessor.get_image + "touch_yellow.png"));
    }

    @Test
    public void aPaidThemeNeedsEnoughPoints() throws Exception {
        open();
        // Item 3 is paid; with no points, the dialog's second button shows the offers wall text
        // and nothing is downloaded.
        item(3).findViewById(R.id.buy_now).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ViewGroup buttons = (ViewGroup) dialog.findViewById(R.id.dialog_base_btn_layout);
        buttons.getChildAt(1).performClick();
        assertEquals(OffersManager.OFFERS_WALL_TEXT, ShadowToast.getTextOfLatestToast());
        assertNull(PreferenceUtil.getInstance(context).getString("myskinIDs", null));

        // 120 points are awarded, and the theme costs 100, as the toast reports, which leaves 20.
        PointsManager.getInstance(context).awardPoints(120);
        buy(3, "t004");
        assertEquals("已消费100积分", ShadowToast.getTextOfLatestToast());
        assertEquals(20, PointsManager.getInstance(context).queryPoints());
        assertEquals("t004", PreferenceUtil.getInstance(context).getString("myskinIDs", null));
    }

    @Test
    public void aDownloadedThemeIsUsedFromMySkinsAndTheThemeInUseDoesNothing() throws Exception {
        PreferenceUtil preference = PreferenceUtil.getInstance(context);
        preference.save("myskinIDs", "t001,t002");
        preference.save("themeId", "t001");
        open();
        // Toasts from loading are cleared so the next check sees only what the click does.
        ShadowToast.reset();

        Button inUse = (Button) item(0).findViewById(R.id.buy_now);
        assertEquals(activity.getString(R.string.using_theme), inUse.getText().toString());
        inUse.performClick();
        // Pressing the button of the theme in use shows no toast.
        assertNull(ShadowToast.getLatestToast());

        Button downloaded = (Button) item(1).findViewById(R.id.buy_now);
        assertEquals(activity.getString(R.string.use_theme), downloaded.getText().toString());
        // A theme that is downloaded but not in use shows the toast checked below when pressed in
        // the store.
        downloaded.performClick();
        assertEquals("皮肤已下载，您可以在“我的皮肤”中使用", ShadowToast.getTextOfLatestToast());
    }
}
