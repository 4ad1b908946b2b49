/*
 * Tests the device-admin flows driven by the app's activities. They cover the admin receiver's
 * force-lock policy, asking for admin rights and locking once granted, and uninstalling with the
 * admin removed first. They also cover the how-to-uninstall screen. Admin state is set through
 * Robolectric's DevicePolicyManager shadow, and a lock is seen as the keyguard being locked.
 */
package com.lorroria.easycontrol.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.admin.DeviceAdminInfo;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.View;

import com.lorroria.easycontrol.main.event.LockScreenAdmin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDevicePolicyManager;
import org.robolectric.shadows.ShadowToast;

/** Device admin, lock screen and uninstall, as the activities drive them. */
@RunWith(RobolectricTestRunner.class)
public class DeviceAdminActivitiesTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The LockScreenAdmin receiver, the admin the activities request and remove.
     */
    private final ComponentName admin = new ComponentName(app, LockScreenAdmin.class);

    /**
     * Makes that receiver active without going through the system's add-admin screen.
     */
    private void activateAdmin() {
        shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE))
                .setActiveAdmin(admin);
    }

    private boolean screenLocked() {
        return ((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked();
    }

    @Test
    public void lockScreenAdminIsADeviceAdminAllowedToForceLock() throws Exception {
        // DeviceAdminInfo parses the receiver's metadata for its declared policies, which must
        // include force lock.
        ResolveInfo receiver = new ResolveInfo();
        receiver.activityInfo = app.getPackageManager().getReceiverInfo(admin, PackageManager.GET_META_DATA);
        assertTrue(new DeviceAdminInfo(app, receiver).usesPolicy(DeviceAdminInfo.USES_POLICY_FORCE_LOCK));
    }

    @Test
    public void addActivityAsksForAdminAndLocksOnceGranted() {
        // The activity asks for admin rights as soon as it is created. The request names this
        // admin and carries the device_admin_hint text as its explanation.
        DeviceAdminAddActivity activity = Robolectric.setupActivity(DeviceAdminAddActivity.class);
        Intent asked = shadowOf(activity).getNextStartedActivity();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, asked.getAction());
        assertEquals(admin, asked.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
        assertEquals(app.getString(R.string.device_admin_hint),
                asked.getStringExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION));

        // The admin is made active before the OK result arrives. After the result the screen is
        // locked and the activity finishes.
        activateAdmin();
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, null);
        assertTrue(screenLocked());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void addActivityRefusedLeavesTheScreenUnlocked() {
        DeviceAdminAddActivity activity = Robolectric.setupActivity(DeviceAdminAddActivity.class);
        // A canceled result finishes the activity without locking.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(),
                Activity.RESULT_CANCELED, null);
        assertFalse(screenLocked());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void uninstallRemovesAdminFirstThenOpensTheSystemUninstall() {
        // With the admin active, the activity first removes it, then starts ACTION_DELETE for this
        // app's package URI and finishes.
        activateAdmin();
        UninstallActivity activity = Robolectric.setupActivity(UninstallActivity.class);
        assertFalse(((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE))
                .isAdminActive(admin));
        Intent delete = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, delete.getAction());
        assertEquals("package:" + app.getPackageName(), delete.getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void uninstallWithoutAdminOpensTheSystemUninstallAtOnce() {
        Robolectric.setupActivity(UninstallActivity.class);
        assertEquals(Intent.ACTION_DELETE, shadowOf(app).getNextStartedActivity().getAction());
    }

    /** A device policy manager whose admin can't be removed. */
    @Implements(DevicePolicyManager.class)
    public static class StuckAdminShadow extends ShadowDevicePolicyManager {
        /**
         * Throws from removeActiveAdmin, so the uninstall path meets a SecurityException while the
         * admin stays active.
         */
        @Implementation
        @Override
        protected void removeActiveAdmin(ComponentName admin) {
            throw new SecurityException("admin can't be removed");
        }
    }

    @Test
    @Config(shadows = StuckAdminShadow.class)
    public void uninstallWhenAdminCantBeRemovedSendsToSecuritySettings() {
        // When removal fails, the choose_device_manager toast shows and security settings open
        // instead of the system uninstall.
        activateAdmin();
        Robolectric.setupActivity(UninstallActivity.class);
        assertEquals(app.getString(R.string.choose_device_manager), ShadowToast.getTextOfLatestToast());
        assertEquals("android.settings.SECURITY_SETTINGS", shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void howToUninstallFromSettingsHidesTheSecondHintAndOkFinishes() {
        // from_setting hides the second hint, and OK only finishes the activity without locking.
        Intent intent = new Intent(app, HowToUninstallActivity.class).putExtra("from_setting", true);
        HowToUninstallActivity activity = Robolectric.buildActivity(HowToUninstallActivity.class, intent)
                .setup().get();
        assertEquals(View.GONE, activity.findViewById(R.id.v_exp_2).getVisibility());
        activity.findViewById(R.id.btn_ok).performClick();
        assertTrue(activity.isFinishing());
        assertFalse(screenLocked());
    }

    @Test
    public void howToUninstallOkWithLockNowLocksOnlyWithAdmin() {
        // lock_now keeps the second hint visible. OK locks only with an active admin: the first
        // press leaves the screen unlocked, and a new activity after activateAdmin locks it and
        // finishes.
        Intent intent = new Intent(app, HowToUninstallActivity.class).putExtra("lock_now", true);
        HowToUninstallActivity activity = Robolectric.buildActivity(HowToUninstallActivity.class, intent)
                .setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.v_exp_2).getVisibility());
        activity.findViewById(R.id.btn_ok).performClick();
        assertFalse(screenLocked());

        activateAdmin();
        activity = Robolectric.buildActivity(HowToUninstallActivity.class, intent).setup().get();
        activity.findViewById(R.id.btn_ok).performClick();
        assertTrue(screenLocked());
        assertTrue(activity.isFinishing());
    }
}
