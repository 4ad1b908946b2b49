/*
 * Base for the app's dialogs. A subclass gets a ready inflater and Builder when it is constructed,
 * and implements build(). The Builder inflates dialog_base once, fills its title, content
 * container and button row through its setters, and create() puts that single view into a dialog
 * without a title bar. All content goes into the Builder's view, so the setters are called before
 * create() in build().
 */
package com.lorroria.easycontrol.main.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorroria.easycontrol.main.R;

/**
 * Base of the app's dialogs: a subclass's build() gives mBuilder a title, a content view (inflated
 * with mInflater) and buttons, and returns mBuilder.create().
 */
public abstract class DialogBuilder {

    protected LayoutInflater mInflater;
    protected Builder mBuilder;

    public DialogBuilder(Context context) {
        mInflater = LayoutInflater.from(context);
        mBuilder = new Builder(context);
    }

    public abstract Dialog build();

    /**
     * Puts a dialog together in the layout dialog_base: the title, the content, then a row of
     * buttons.
     */
    public static class Builder {
        private final Context mContext;
        private final View mView;

        public Builder(Context context) {
            mContext = context;
            // Inflated with no parent; the dialog's window lays it out once create() sets it as
            // the content.
            mView = LayoutInflater.from(context).inflate(R.layout.dialog_base, null);
        }

        public void setTitle(String title) {
            ((TextView) mView.findViewById(R.id.dialog_base_title)).setText(title);
        }

        /**
         * Each call appends, so several content views stack in the order they were added.
         */
        public void setContentView(View view) {
            ((ViewGroup) mView.findViewById(R.id.dialog_base_content_view)).addView(view);
        }

        /**
         * The listener is all the button does: it dismisses the dialog only if the listener does.
         */
        public void addButton(String text, View.OnClickListener listener) {
            // Width 0 with weight 1 splits the row evenly, so two buttons each take half.
            Button button = new Button(mContext);
            button.setText(text);
            button.setOnClickListener(listener);
            ((ViewGroup) mView.findViewById(R.id.dialog_base_btn_layout)).addView(button,
                    new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }

        public Dialog create() {
            Dialog dialog = new Dialog(mContext);
            // requestWindowFeature has to come before setContentView; the platform throws when it
            // comes after.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(mView);
            return dialog;
        }
    }
}
