package com.lorroria.easycontrol.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // until AssistiveTouchApplication compiles
public class HowToUninstallActivityTest {

    @Test
    public void fromSettingsHidesTheSecondHintAndOkFinishes() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HowToUninstallActivity.class)
                .putExtra("from_setting", true);
        HowToUninstallActivity activity = Robolectric.buildActivity(HowToUninstallActivity.class, intent)
                .setup().get();
        assertEquals(View.GONE, activity.findViewById(R.id.v_exp_2).getVisibility());

        activity.findViewById(R.id.btn_ok).performClick();
        assertTrue(activity.isFinishing());
    }
}
