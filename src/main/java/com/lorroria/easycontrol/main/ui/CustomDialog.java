/*
 * Shows a message dialog with one button on a translucent theme without a title bar; the button
 * closes it.
 */
package com.lorroria.easycontrol.main.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.lorroria.easycontrol.main.R;

public class CustomDialog {
    /**
     * A title id of zero or less puts the message in the title field instead. A button id of zero
     * or less uses the platform OK label.
     */
    public static void showCustomMessageOK(final Context context, int titleStringId,
            int msgStringId, int btnLabelStringId)
    {
        // The dialog is final so that the button's listener can dismiss it.
        final Dialog lDialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar);

        lDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        lDialog.setContentView(R.layout.okdialogview);

        String msg = context.getResources().getString(msgStringId);

        //取消或打开动画
        lDialog.getWindow().setWindowAnimations(R.style.dialogWindowAnim);
        // With a title, the message goes into the content view, which is then made visible.
        if(titleStringId > 0)
        {
            ((TextView)lDialog.findViewById(R.id.dialog_title))
                    .setText(context.getResources().getString(titleStringId));
            TextView content = (TextView)lDialog.findViewById(R.id.content);
            content.setText(msg);
            content.setVisibility(View.VISIBLE);
        }
        else
        {
            ((TextView)lDialog.findViewById(R.id.dialog_title)).setText(msg);
        }
        // Only a positive id picks a custom label; otherwise the platform's OK string is used.
        if(btnLabelStringId > 0)
        {
            ((Button)lDialog.findViewById(R.id.ok))
                    .setText(context.getResources().getString(btnLabelStringId));
        }
        else
        {
            ((Button)lDialog.findViewById(R.id.ok))
                    .setText(context.getResources().getString(android.R.string.ok));
        }
        ((Button)lDialog.findViewById(R.id.ok)).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v) {
                    lDialog.dismiss();
                }
            }
        );
        lDialog.show();
    }

}
