package com.lorroria.easycontrol.main;

import android.content.Intent;
import android.os.Build;
import android.widget.TabHost;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Test helpers, set for every test and the start in robolectric.properties: where Robolectric's
 * own shadows differ from Android, these keep Android's behaviour for the app.
 */
public class AndroidShadows {

    /**
     * Android refuses an implicit service intent only from targetSdkVersion 21 on, Robolectric's
     * ContextImpl always; the app targets 19.
     */
    @Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
    public static class ServiceIntents extends ShadowContextImpl {
        @Override
        protected void validateServiceIntent(Intent service) {
            if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion
                    >= Build.VERSION_CODES.LOLLIPOP) {
                super.validateServiceIntent(service);
            }
        }
    }

    /**
     * Robolectric's TabHost selects no tab on the first addTab and finds no TabWidget outside an
     * activity's context; these let Android's TabHost and TabSpec run.
     */
    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}
