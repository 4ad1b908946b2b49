/*
 * Tests the contact helpers against the FakeContacts provider. The recent-contacted list is built
 * from the call log, and a contact photo is looked up by its id. FakeContacts.install runs before
 * each test, and each test then fills its static contacts, calls and photos.
 */
package com.lorroria.easycontrol.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.graphics.Bitmap;

import com.lorroria.easycontrol.main.event.CustomContactInfo;
import com.lorroria.easycontrol.main.util.CommonUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CommonUtilTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        FakeContacts.install();
    }

    @Test
    public void recentContactedTakesEachContactOnceNewestFirstAndSkipsStrangers() {
        // Calls are taken in list order. 200 gives Bob; 999 and the empty number match no contact
        // and are skipped; 101 gives Ann. The later 200 and 100 repeat contacts already taken, so
        // two remain: Bob with photo 7 first, then Ann with id 1.
        FakeContacts.contact("100", 1, "Ann", 0);
        FakeContacts.contact("101", 1, "Ann", 0); // Ann's second number
        FakeContacts.contact("200", 2, "Bob", 7);
        FakeContacts.calls.add("200");
        FakeContacts.calls.add("999"); // no contact
        FakeContacts.calls.add("");
        FakeContacts.calls.add("101");
        FakeContacts.calls.add("200");
        FakeContacts.calls.add("100");
        List<CustomContactInfo> recent = CommonUtil.getRecentContacted(app);
        assertEquals(2, recent.size());
        assertEquals("Bob", recent.get(0).getName());
        assertEquals(7, recent.get(0).getPhotoId());
        assertEquals(1, recent.get(1).getContactId());
    }

    @Test
    public void recentContactedStopsAtTwoPages() {
        // Twenty distinct contacts are each called once. The list stops at MAX_RECENT_CONTACTS,
        // and c15 at index 15 shows the call order is kept.
        for (int i = 0; i < 20; i++) {
            FakeContacts.contact("n" + i, i, "c" + i, 0);
            FakeContacts.calls.add("n" + i);
        }
        List<CustomContactInfo> recent = CommonUtil.getRecentContacted(app);
        assertEquals(CommonUtil.MAX_RECENT_CONTACTS, recent.size());
        assertEquals("c15", recent.get(15).getName());
    }

    @Test
    public void photoIsTheStoredImageOrNull() {
        // A 4x3 bitmap is stored as a PNG under photo id 7. Id 8 has no photo and gives null.
        Bitmap red = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        red.compress(Bitmap.CompressFormat.PNG, 100, png);
        FakeContacts.photos.put(7L, png.toByteArray());
        assertEquals(4, CommonUtil.getPhoto(app, 7).getWidth());
        assertNull(CommonUtil.getPhoto(app, 8));
    }
}
