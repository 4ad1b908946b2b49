/*
 * Registers an activity that inherits all of its social-login callback handling.
 */
package com.lorroria.easycontrol.main.wxapi;

import com.umeng.socialize.view.WXCallbackActivity;

public class WXEntryActivity extends WXCallbackActivity {
}
