/*
 * Shows uninstall instructions and hides the second explanation when started with "from_setting".
 * The OK button closes the screen, first locking the device when the intent carries "lock_now" and
 * this app's admin receiver is active.
 */
package com.lorroria.easycontrol.main;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.lorroria.easycontrol.main.event.LockScreenAdmin;

public class HowToUninstallActivity extends Activity implements View.OnClickListener {
    @Override
    public void onClick(View view) {
        if (getIntent().getBooleanExtra("lock_now", false)) {

            DevicePolicyManager policyManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
            ComponentName here = new ComponentName(getPackageName(), LockScreenAdmin.class.getName());
            // lockNow throws SecurityException unless the caller is an active device admin, so the
            // call is guarded by this check.
            if (policyManager.isAdminActive(here)) {
                policyManager.lockNow();
            }
        }
        // Finishes whether or not the screen was locked.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_how_to_uninstall);
        findViewById(R.id.btn_ok).setOnClickListener(this);
        if(getIntent().getBooleanExtra("from_setting",false)){
            findViewById(R.id.v_exp_2).setVisibility(View.GONE);
        }
    }
}
