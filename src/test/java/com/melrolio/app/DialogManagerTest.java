/*
 * Robolectric tests of DialogManager through Dialog's show and dismiss hooks. They cover
 * dismissing every dialog of a class, of one activity or all of them, and finding the activity
 * behind a dialog's context. Two GameActivity instances supply separate contexts, and a Dialog
 * subclass lets class filtering be told apart from plain dialogs.
 */
package com.melrolio.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import com.melrolio.example.GameActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DialogManagerTest {

    static class RewardDialog extends Dialog {
        RewardDialog(Context context) {
            super(context);
        }
    }

    /**
     * Shows the dialog and returns it, so each test line both creates and registers a dialog.
     */
    private static Dialog shown(Dialog dialog) {
        dialog.show();
        return dialog;
    }

    @Test
    public void dismissesDialogsByActivityAndClass() {
        Activity first = Robolectric.setupActivity(GameActivity.class);
        Activity second = Robolectric.setupActivity(GameActivity.class);
        Dialog plain1 = shown(new Dialog(first));
        Dialog reward1 = shown(new RewardDialog(first));
        Dialog plain2 = shown(new Dialog(second));
        Dialog reward2 = shown(new RewardDialog(second));
        // Shown and then dismissed, so Dialog.dismiss has already removed it from the manager
        // before the dismissAll calls.
        Dialog closed = shown(new Dialog(second));
        closed.dismiss();

        // Only the subclass instances go; plain dialogs of both activities stay shown.
        DialogManager.dismissAll(RewardDialog.class);
        assertFalse(reward1.isShowing() || reward2.isShowing());
        assertTrue(plain1.isShowing() && plain2.isShowing());

        // By activity: the first activity's plain dialog goes, and the second's stays.
        DialogManager.dismissAll(first);
        assertFalse(plain1.isShowing());
        assertTrue(plain2.isShowing());

        DialogManager.dismissAll();
        assertFalse(plain2.isShowing() || closed.isShowing());

        Dialog one = shown(new Dialog(second));
        DialogManager.dismiss(one);
        assertFalse(one.isShowing());
    }

    @Test
    public void findsTheActivityOfADialog() {
        Activity activity = Robolectric.setupActivity(GameActivity.class);
        // A ContextWrapper around the activity still resolves to it, while the application context
        // resolves to null.
        assertSame(activity, DialogManager.getActivity(new Dialog(new ContextWrapper(activity))));
        assertNull(DialogManager.getActivity(new Dialog(activity.getApplication())));
    }
}
