/*
 * Checks CustomDialog.showCustomMessageOK, which takes a title, a message and a button label as
 * string resource ids and shows the dialog at once; ShadowDialog finds the latest dialog shown. A
 * zero id means that none is given: without a title the message goes into the title view, and
 * without a label the button uses the platform's OK string.
 */
package com.lorroria.easycontrol.main.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.widget.Button;
import android.widget.TextView;

import com.lorroria.easycontrol.main.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CustomDialogTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void titleAndLabelGivenAreShownAndTheButtonDismisses() {
        CustomDialog.showCustomMessageOK(app, R.string.key_lockscreen, R.string.device_admin_hint,
                R.string.activity_how_to_uninstall_ok);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Each id ends up as the text of its own view: title, content and button.
        assertEquals(app.getString(R.string.key_lockscreen),
                ((TextView) dialog.findViewById(R.id.dialog_title)).getText().toString());
        assertEquals(app.getString(R.string.device_admin_hint),
                ((TextView) dialog.findViewById(R.id.content)).getText().toString());
        Button ok = (Button) dialog.findViewById(R.id.ok);
        assertEquals(app.getString(R.string.activity_how_to_uninstall_ok), ok.getText().toString());

        // One click on the button closes the dialog.
        ok.performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void withoutTitleTheMessageIsTheTitleAndTheButtonSaysOk() {
        // Zero for both the title and the label; the content view is not checked in this case.
        CustomDialog.showCustomMessageOK(app, 0, R.string.device_admin_hint, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.device_admin_hint),
                ((TextView) dialog.findViewById(R.id.dialog_title)).getText().toString());
        assertEquals(app.getString(android.R.string.ok),
                ((Button) dialog.findViewById(R.id.ok)).getText().toString());
    }
}
