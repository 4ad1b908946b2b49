/*
 * Screen with no UI of its own: it starts the system uninstall of this app's package and finishes
 * straight away. If the lock-screen device admin is active it is removed first; if that step
 * throws, a hint toast appears and security settings open so the user can deactivate it by hand.
 */
package com.lorroria.easycontrol.main;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.lorroria.easycontrol.main.event.LockScreenAdmin;

public class UninstallActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DevicePolicyManager policyManager = (DevicePolicyManager) getApplicationContext().getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName here = new ComponentName(getApplicationContext(), LockScreenAdmin.class);
        if (policyManager.isAdminActive(here)) {
            try {
                // An active device admin package cannot be uninstalled, so admin rights are
                // dropped before the uninstall request.
                policyManager.removeActiveAdmin(new ComponentName(getApplicationContext(), LockScreenAdmin.class));
                Intent intent = getDeletePackageIntent(getApplicationContext().getPackageName());
                // NEW_TASK is set because the intent is started from a screen that finishes
                // immediately afterwards.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), getString(R.string.choose_device_manager), Toast.LENGTH_LONG).show();
                Intent intent0 = new Intent("android.settings.SECURITY_SETTINGS");
                intent0.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent0);
            }

        } else {
            Intent intent = getDeletePackageIntent(getApplicationContext().getPackageName());
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
        // Runs on every path, so this activity never stays on screen.
        finish();
    }

    /**
     * Example: "com.lorroria.easycontrol.main" gives the URI
     * "package:com.lorroria.easycontrol.main".
     */
    public static Intent getDeletePackageIntent(String packName) {
        // ACTION_DELETE with a "package:" URI asks the system installer to uninstall that package
        // after the user confirms.
        Intent deleteIntent = new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + packName));
        return deleteIntent;
    }
}
