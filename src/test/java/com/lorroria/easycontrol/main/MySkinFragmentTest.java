package com.lorroria.easycontrol.main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.lorroria.easycontrol.main.bean.Theme;
import com.lorroria.easycontrol.main.util.PreferenceUtil;
import com.lorroria.easycontrol.main.util.StringUtil;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The my-skins tab of FragmentTabs, with the touch service bound as the app binds it. */
@RunWith(RobolectricTestRunner.class)
public class MySkinFragmentTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final PreferenceUtil preference = PreferenceUtil.getInstance(app);

    @Before
    public void startStub() throws Exception {
        StubServer.start();
    }

    /** Saves a theme as the skin store does once it is downloaded. */
    private void download(String json) throws Exception {
        Theme theme = new Theme(new JSONObject(json));
        String ids = preference.getString("myskinIDs", null);
        preference.save("myskinIDs", ids == null ? theme.getId() : ids + "," + theme.getId());
        preference.save(theme.getId(), StringUtil.toString(theme));
    }

    private static GridView grid(FragmentTabs activity) {
        return (GridView) activity.getSupportFragmentManager().findFragmentByTag(FragmentTabs.TABS[1])
                .getView().findViewById(R.id.gridView);
    }

    @Test
    public void mySkinsListsTheDownloadedThemesAndChoosingOneAppliesIt() throws Exception {
        download("{\"_id\":\"t001\",\"theme_cname\":\"经典蓝\",\"background\":\"bg_blue.png\","
                + "\"touch_icon\":\"touch_blue.png\",\"touch_icon_transparent\":\"touch_blue_trans.png\","
                + "\"item_icon_color\":\"white\"}");
        preference.save("themeId", "t001");
        AssistiveTouchService service = FloatingWindows.start(AssistiveTouchService.ASSISTIVE_TOUCH_START_ACTION).get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AssistiveTouchService.class), service.onBind(null));
        FragmentTabs activity = Robolectric.buildActivity(FragmentTabs.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500)); // the application binds the service

        activity.setCurrentTab(FragmentTabs.TABS[1]);
        assertEquals(1, grid(activity).getAdapter().getCount());
        download("{\"_id\":\"t002\",\"background\":\"bg_yellow.png\",\"touch_icon\":\"touch_yellow.png\","
                + "\"item_icon_color\":\"yellow\"}");
        activity.setCurrentTab(FragmentTabs.TABS[0]);
        activity.setCurrentTab(FragmentTabs.TABS[1]);
        GridView grid = grid(activity);
        assertEquals(2, grid.getAdapter().getCount());

        View inUse = grid.getAdapter().getView(0, null, grid);
        assertEquals("经典蓝", ((TextView) inUse.findViewById(R.id.imageName)).getText().toString());
        assertEquals(app.getString(R.string.using_theme),
                ((Button) inUse.findViewById(R.id.use_theme)).getText().toString());
        View other = grid.getAdapter().getView(1, null, grid);
        assertEquals(app.getString(R.string.no_theme_name),
                ((TextView) other.findViewById(R.id.imageName)).getText().toString());
        Button use = (Button) other.findViewById(R.id.use_theme);
        assertEquals(app.getString(R.string.use_theme), use.getText().toString());

        use.performClick();
        assertEquals("t002", preference.getString("themeId", null));
        assertEquals("bg_yellow.png", preference.getString("skinBg", null));
        assertEquals(null, preference.getString("touchiconTransName", null));
        assertEquals("yellow", preference.getString("itemiconColor", null));
        assertEquals("touch_yellow.png", service.gTouchIconName);
        assertEquals("bg_yellow.png", service.gBgImageName);
        assertEquals(null, service.gTouchIconTransparentName);
        assertEquals(app.getString(R.string.using_theme), ((Button) grid.getAdapter().getView(1, null, grid)
                .findViewById(R.id.use_theme)).getText().toString());
    }
}
