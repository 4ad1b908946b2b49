/*
 * Checks the contacts panel opened from the main panel. Nine recent contacts are split over two
 * pager pages. The contact with a photo id shows its stored photo and the rest show the noname
 * drawable. A tap on a contact opens it and closes the panel. It also checks that emptying the
 * second page's list clears that page on screen while the first page stays.
 */
package com.lorroria.easycontrol.main;

import static com.lorroria.easycontrol.main.FloatingWindows.clickKey;
import static com.lorroria.easycontrol.main.FloatingWindows.find;
import static com.lorroria.easycontrol.main.FloatingWindows.start;
import static com.lorroria.easycontrol.main.FloatingWindows.tap;
import static com.lorroria.easycontrol.main.FloatingWindows.window;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import com.lorroria.easycontrol.main.event.CustomContactInfo;
import com.lorroria.easycontrol.main.ui.ContactsPanelView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ContactsPanelViewTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * find locates the name view. Its parent is the key item, whose icon view holds the contact's
     * picture.
     */
    private static ImageView iconOf(View page, String name) {
        return (ImageView) ((View) find(page, name).getParent()).findViewById(R.id.key_item_icon_img);
    }

    @Test
    public void recentContactsShowOnTwoPagesWithPhotosAndATapOpensTheContact() {
        FakeContacts.install();
        for (int i = 0; i < 9; i++) {
            // Contacts c0 to c8 get ids 100 to 108. Only c0 has a photo id, 5, which is given a
            // 6x6 PNG.
            FakeContacts.contact("n" + i, 100 + i, "c" + i, i == 0 ? 5 : 0);
            FakeContacts.calls.add("n" + i);
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(6, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        FakeContacts.photos.put(5L, png.toByteArray());

        AssistiveTouchService service = start(AssistiveTouchService.ASSISTIVE_TOUCH_START_ACTION).get();
        tap(window(service));
        clickKey(window(service), app.getString(R.string.show_weather));
        ViewPager pager = (ViewPager) window(service).findViewById(R.id.awesomepager);
        View first = pager.getChildAt(0);
        View second = pager.getChildAt(1);
        // c7 on the first page and c8 on the second show that eight contacts fit on one page.
        assertNotNull(find(first, "c7"));
        assertNull(find(first, "c8"));
        assertNotNull(find(second, "c8"));
        assertEquals(6, ((BitmapDrawable) iconOf(first, "c0").getDrawable()).getBitmap().getWidth());
        assertEquals(R.drawable.noname, shadowOf(iconOf(first, "c1").getDrawable()).getCreatedFromResId());
        ContactsPanelView panel = (ContactsPanelView) window(service);
        // After the second page's list is replaced with an empty one and idle() runs, c8 is gone
        // from the pager and c7 remains.
        panel.showDevicePanel(); // its pages, as they show
        panel.setSecondPanelList(new ArrayList<CustomContactInfo>()); // a new second page shows at once
        FloatingWindows.idle();
        assertNull(find(pager, "c8"));
        assertNotNull(find(pager, "c7"));

        // c2 has contact id 102, so the view intent opens the contacts URI ending in 102 and the
        // panel closes to the dot.
        clickKey(pager, "c2");
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("content://com.android.contacts/contacts/102", open.getDataString());
        assertTrue(window(service) instanceof ImageView);
    }
}
