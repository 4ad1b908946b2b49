/*
 * Robolectric tests of the FragmentTabs activity. They cover its sliding layout, with a left menu
 * beside a two-tab host for the skin store and the user's skins, the first-run hint dialog, the
 * menu and back keys, clearing the image cache, and the observers that refresh the touch service's
 * recent contacts. StubServer is started before each test so requests reach the stub. The activity
 * is launched through an ActivityController kept in a field, so a test can later recreate or
 * destroy it. tabHost is static on FragmentTabs and is read from the class, not the instance.
 */
package com.lorroria.easycontrol.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.CallLog;
import android.support.v4.app.Fragment;
import android.provider.ContactsContract;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorroria.easycontrol.main.fragment.MySkinFragment;
import com.lorroria.easycontrol.main.fragment.SkinStoreFragment;
import com.lorroria.easycontrol.main.http.DataProcessor;
import com.lorroria.easycontrol.main.image.ImageCache;

import java.io.File;

import net.youmi.android.offers.OffersManager;
import net.youmi.android.offers.PointsManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FragmentTabsTest {

    private ActivityController<FragmentTabs> controller;

    @Before
    public void setUp() throws Exception {
        StubServer.start();
    }

    private FragmentTabs launch() {
        // setup() runs the activity through create, start, resume and becoming visible, so its
        // views and fragments exist when the test reads them.
        controller = Robolectric.buildActivity(FragmentTabs.class).setup();
        return controller.get();
    }

    private static void click(View root, int id) {
        root.findViewById(id).performClick();
        // Running the looper after the click lets posted work and fragment transactions finish
        // before any check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void press(FragmentTabs activity, int keyCode) {
        // A press is sent as a down event followed by an up event, as a real key gives both.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    @Test
    public void showsTheLeftPanelBesideTheTabsOfTheStoreAndMySkins() {
        FragmentTabs activity = launch();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The sliding view is the content's first child; its first child holds the left menu and
        // its second is the tab host.
        assertSame(activity.mSlidingView, content.getChildAt(0));
        assertSame(FragmentTabs.tabHost, activity.mSlidingView.getChildAt(1));
        assertEquals(R.id.menu_skin_store,
                ((ViewGroup) activity.mSlidingView.getChildAt(0)).getChildAt(0).getId());
        // getNowState is 1 at launch and after the menu key, and 0 once a menu entry or the back
        // key has closed the left panel.
        assertEquals(1, activity.mSlidingView.getNowState());
        assertEquals(2, FragmentTabs.tabHost.getTabWidget().getTabCount());
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag(FragmentTabs.TABS[0])
                instanceof SkinStoreFragment);
        assertSame(activity.getImageFetcher(), ((AssistiveTouchApplication) activity.getApplication()).gImageFectcher);

        // The store fragment must still be attached and shown in the rebuilt activity.
        controller.recreate(); // as on rotation
        Fragment store = controller.get().getSupportFragmentManager().findFragmentByTag(FragmentTabs.TABS[0]);
        assertTrue(store.isAdded() && store.getView().isShown());
    }

    @Test
    public void leftPanelEntriesSwitchTabsShowCoinsAndOpenTheirScreens() {
        FragmentTabs activity = launch();
        View left = activity.mSlidingView.getChildAt(0);
        click(left, R.id.menu_my_skin);
        assertEquals(FragmentTabs.TABS[1], FragmentTabs.tabHost.getCurrentTabTag());
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag(FragmentTabs.TABS[1])
                instanceof MySkinFragment);
        assertEquals(0, activity.mSlidingView.getNowState());
        // Choosing an entry closed the panel, so it is reopened before the next entry is chosen.
        activity.mSlidingView.showLeftOrMain();
        click(left, R.id.menu_skin_store);
        assertEquals(FragmentTabs.TABS[0], FragmentTabs.tabHost.getCurrentTabTag());
        assertEquals(0, activity.mSlidingView.getNowState());

        TextView coins = left.findViewById(R.id.current_coins);
        assertEquals("0", coins.getText().toString());
        // The coin text follows the points balance without another click: awarding 30 turns "0"
        // into "30".
        PointsManager.getInstance(activity).awardPoints(30);
        assertEquals("30", coins.getText().toString());

        click(left, R.id.get_coins);
        assertEquals(OffersManager.OFFERS_WALL_TEXT, ShadowToast.getTextOfLatestToast());
        click(left, R.id.socialize);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
        click(left, R.id.uninstall);
        // The uninstall entry opens the how-to screen and marks that it came from the settings.
        Intent uninstall = shadowOf(activity).getNextStartedActivity();
        assertEquals(HowToUninstallActivity.class.getName(), uninstall.getComponent().getClassName());
        assertTrue(uninstall.getBooleanExtra("from_setting", false));
    }

    @Test
    public void firstRunShowsTheHintOnceAndItsButtonDismissesIt() {
        FragmentTabs activity = launch();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.hidden_2notification),
                ((TextView) dialog.findViewById(R.id.content)).getText().toString());
        ((ViewGroup) dialog.findViewById(R.id.dialog_base_btn_layout)).getChildAt(0).performClick();
        assertFalse(dialog.isShowing());

        controller.pause().stop().destroy();
        // Resetting drops the record of the earlier dialog, so the null below means the second
        // launch showed none. The hint's shown state therefore outlives the activity.
        ShadowDialog.reset();
        launch();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void onXiaomiTheFirstRunShowsTheXiaomiHint() {
        // With this brand set, the first-run dialog shows the brand's own hint text instead of the
        // general one.
        ShadowBuild.setBrand("Xiaomi");
        FragmentTabs activity = launch();
        assertEquals(activity.getString(R.string.xiaomi_hint), ((TextView) ShadowDialog.getLatestDialog()
                .findViewById(R.id.content)).getText().toString());
    }

    @Test
    public void menuOpensTheLeftPanelAndBackClosesItBeforeLeaving() {
        FragmentTabs activity = launch();
        // Back with the left panel open closes the panel, not the activity. After the menu key
        // reopens it, the first back closes it again and only the second back finishes the
        // activity.
        press(activity, KeyEvent.KEYCODE_BACK);
        assertEquals(0, activity.mSlidingView.getNowState());
        assertFalse(activity.isFinishing());
        press(activity, KeyEvent.KEYCODE_MENU);
        assertEquals(1, activity.mSlidingView.getNowState());
        press(activity, KeyEvent.KEYCODE_BACK);
        press(activity, KeyEvent.KEYCODE_BACK);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void clearCacheMenuItemEmptiesTheImageCaches() throws Exception {
        FragmentTabs activity = launch();
        // The one-element array lets the callback set a flag that the test thread reads.
        final boolean[] done = new boolean[1];
        String url = DataProcessor.get_image + "logo.png";
        activity.getImageFetcher().downloadImage(url, () -> done[0] = true);
        StubServer.idleUntil(() -> done[0]);
        File thumbs = new ImageCache.ImageCacheParams(activity, FragmentTabs.IMAGE_CACHE_DIR).diskCacheDir;
        // The cache directory must hold a file first, so the check after clearing shows that
        // something was removed.
        assertTrue(thumbs.list().length > 0);

        shadowOf(activity).clickMenuItem(R.id.clear_cache);
        assertNull(activity.getImageFetcher().getBitmap(url));
        assertEquals(activity.getString(R.string.clear_cache_complete_toast), ShadowToast.getTextOfLatestToast());
    }

    /** The contacts panel, opened from the dot through the main panel, and its back to the dot. */
    private static boolean contactsPanelShows(AssistiveTouchService service, String name) {
        // The dot is tapped and the key titled with the show_weather string is clicked to open the
        // panel being checked.
        FloatingWindows.tap(FloatingWindows.window(service));
        FloatingWindows.clickKey(FloatingWindows.window(service),
                RuntimeEnvironment.getApplication().getString(R.string.show_weather));
        View panel = FloatingWindows.window(service);
        boolean shows = FloatingWindows.find(panel, name) != null;
        // The check runs before going back, because find matches only views that are shown.
        FloatingWindows.touch(panel, MotionEvent.ACTION_DOWN, 2, 2);
        return shows;
    }

    @Test
    public void callLogOrContactsChangeRereadsRecentContacts() {
        // The fake providers are installed before launch so that the activity's first read sees
        // them.
        FakeContacts.install();
        FakeContacts.contact("n1", 101, "Ann", 0);
        FragmentTabs activity = launch();
        AssistiveTouchService service = FloatingWindows.start(AssistiveTouchService.ASSISTIVE_TOUCH_START_ACTION).get();
        // Ann is a contact but not yet in the call log, so she is not listed.
        assertFalse(contactsPanelShows(service, "Ann"));

        FakeContacts.calls.add("n1");
        // The notification reaches the observer the activity registered; running the looper lets
        // it re-read the call log and contacts.
        activity.getContentResolver().notifyChange(CallLog.Calls.CONTENT_URI, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(contactsPanelShows(service, "Ann"));

        // Re-adding the number with a new name replaces the row, and the contacts notification
        // must bring the new name to the panel.
        FakeContacts.contact("n1", 101, "Anna", 0);
        activity.getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(contactsPanelShows(service, "Anna"));

        // Destroying the activity must unregister both observers.
        controller.pause().stop().destroy();
        assertTrue(shadowOf(activity.getContentResolver()).getContentObservers(CallLog.Calls.CONTENT_URI).isEmpty());
        assertTrue(shadowOf(activity.getContentResolver()).getContentObservers(ContactsContract.Contacts.CONTENT_URI).isEmpty());
    }
}
