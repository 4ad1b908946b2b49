/*
 * Checks that a Theme built from JSON keeps its defaults for absent keys, and that a saved theme
 * list that cannot be used yields no themes.
 */
package com.lorroria.easycontrol.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lorroria.easycontrol.main.bean.Theme;
import com.lorroria.easycontrol.main.http.GetAllThemesRequest;

import org.json.JSONObject;
import org.junit.Test;

public class ThemeTest {

    @Test
    public void missingKeysLeaveTheirDefaults() throws Exception {
        // Only id, touch_icon and price are given, so the string getters stay null and status
        // stays 0.
        Theme theme = new Theme(new JSONObject("{\"_id\":\"t9\",\"touch_icon\":\"i.png\",\"price\":30}"));
        assertEquals("t9", theme.getId());
        assertEquals("i.png", theme.getTouchIconName());
        assertEquals(30, theme.getPrice());
        assertNull(theme.getThemeChineseName());
        assertNull(theme.getTouchIconTransparentName());
        assertEquals(0, theme.getStatus());
    }

    @Test
    public void aSavedListThatIsNotOkGivesNoThemes() {
        assertTrue(new GetAllThemesRequest("{\"status\":\"error\",\"msg\":{}}").allThemes.isEmpty());
        // Text that is not JSON gives an empty list too, not an exception.
        assertTrue(new GetAllThemesRequest("not json").allThemes.isEmpty());
    }
}
