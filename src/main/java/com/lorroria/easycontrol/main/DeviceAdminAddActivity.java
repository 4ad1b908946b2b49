/*
 * Activity that asks the user to make LockScreenAdmin a device administrator, then locks the
 * screen if admin rights are active and closes itself. onCreate opens the system add-admin screen
 * with an explanation from resources. onActivityResult ignores the result code and checks
 * isAdminActive directly, so after a refusal the activity just finishes without locking.
 */
package com.lorroria.easycontrol.main;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.lorroria.easycontrol.main.event.LockScreenAdmin;

public class DeviceAdminAddActivity extends Activity{

    static final int RESULT_ENABLE = 1;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        DevicePolicyManager dpm = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName deviceAdmin = new ComponentName(getPackageName(),
                LockScreenAdmin.class.getName());
        if (dpm.isAdminActive(deviceAdmin)) {
            // lockNow turns the screen off and locks it at once. It needs active admin rights,
            // which the check above confirms.
            dpm.lockNow();
        }
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ComponentName mDeviceAdminSample = new ComponentName(this, LockScreenAdmin.class);

        // Launch the activity to have the user enable our admin.
        Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
        intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, mDeviceAdminSample);
        String description = getString(R.string.device_admin_hint);
        intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION,
                description);
        startActivityForResult(intent, RESULT_ENABLE);

    }
}
