/*
 * Registers each dialog with DialogManager when it is shown and unregisters it before dismissing,
 * so the manager tracks the dialogs on screen.
 */
package com.melrolio.app;

import android.content.Context;

/**
 * A dialog that DialogManager tracks while it is shown.
 */
public class Dialog extends android.app.Dialog {

    public Dialog(Context context) {
        super(context);
    }

    @Override
    public void show() {
        super.show();
        DialogManager.add(this);
    }

    @Override
    public void dismiss() {
        DialogManager.remove(this);
        super.dismiss();
    }
}
