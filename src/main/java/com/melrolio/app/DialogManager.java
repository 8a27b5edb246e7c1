/*
 * Tracks dialogs by the Activity that owns them so they can be dismissed together: by activity, by
 * dialog class, or all at once. add and remove find the owner by unwrapping the dialog's context,
 * and every access to the shared map synchronizes on the map itself. Each bulk dismissal first
 * detaches its dialogs while holding the lock, then dismisses them after releasing it.
 */
package com.melrolio.app;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import com.melrolio.util.WeakHashSet;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.WeakHashMap;

/**
 * dialog manager
 * keeps track of the dialogs of each activity so they can be dismissed together.
 */
public class DialogManager {
    
    /**
     * Keys are Activity objects, and WeakHashMap holds them weakly, so an activity's entry can
     * vanish once that activity is garbage-collected.
     */
    private static WeakHashMap<Object, WeakHashSet<Dialog>> dialogs =
        new WeakHashMap<Object, WeakHashSet<Dialog>>();
    
    /**
     * Walks down the ContextWrapper chain until it reaches an Activity; if the chain ends at a
     * context that is neither a wrapper nor an Activity, returns null.
     */
    public static Activity getActivity(Dialog dialog) {
        if (dialog == null) throw new NullPointerException();
        
        Context context = dialog.getContext();
        while ((context instanceof ContextWrapper) && !(context instanceof Activity)) {
            context = ((ContextWrapper)context).getBaseContext();
        }
        
        if (context instanceof Activity) {
            return (Activity)context;
        } else {
            return null;
        }
    }
    
    static void add(Dialog dialog) {
        Object owner = getActivity(dialog);
        // Dialogs whose context resolves to no Activity are never stored, so no dismissAll variant
        // will reach them.
        if (owner==null) return;
        
        synchronized (dialogs) {
            WeakHashSet<Dialog> ones = dialogs.get(owner);
            // The set for an activity is created on its first tracked dialog.
            if (ones==null) dialogs.put(owner, ones = new WeakHashSet<Dialog>());
            ones.add(dialog);
        }
    }
    
    static void remove(Dialog dialog) {
        Object owner = getActivity(dialog);
        if (owner==null) return;

        synchronized (dialogs) {
            WeakHashSet<Dialog> ones = dialogs.get(owner);
            if (ones!=null) ones.remove(dialog);
        }
    }
    
    /**
     * Only dismisses a showing dialog, and any exception from dismiss is swallowed so one bad
     * dialog does not abort a bulk loop.
     */
    public static void dismiss(Dialog dialog) {
        if (dialog==null) return;
        if (dialog.isShowing()) {
            try {
                dialog.dismiss();
            } catch (Exception e) {}
        }
    }

    public static void dismissAll(Iterable<Dialog> ones) {
        if (ones==null) return;
        for (Iterator<Dialog> i = ones.iterator(); i.hasNext();) {
            dismiss(i.next());
            // Each dialog is removed after dismissal, so the iterable ends empty and must support
            // Iterator.remove.
            i.remove();
        }
    }
    
    public static void dismissAll(Activity context) {
        if (context==null) throw new NullPointerException();
        WeakHashSet<Dialog> ones = null;
        
        synchronized (dialogs) {
            // Detaching the whole set under the lock lets the dismiss calls run outside the
            // synchronized block.
            ones = dialogs.remove(context);
        }
        
        dismissAll(ones);
    }
    
    public static void dismissAll() {
        ArrayList<WeakHashSet<Dialog>> lists = null;
        synchronized (dialogs) {
            // Snapshot the sets and clear the map in one locked step, so dialogs added afterwards
            // start a fresh map.
            lists = new ArrayList<WeakHashSet<Dialog>>(dialogs.values());
            dialogs.clear();
        }
        
        for (WeakHashSet<Dialog> ones : lists) {
            dismissAll(ones);
        }        
        
        lists.clear();
    }
    
    /**
     * Matches with isInstance, so subclasses of dialogClass are included; matches are pulled from
     * their sets under the lock, and emptied sets stay in the map.
     */
    public static void dismissAll(Class<? extends Dialog> dialogClass) {
        
        ArrayList<Dialog> ones = new ArrayList<Dialog>();
        synchronized (dialogs) {
            for (WeakHashSet<Dialog> set : dialogs.values()) {
                for (Iterator<Dialog> i = set.iterator(); i.hasNext();) {
                    Dialog dlg = i.next();
                    if (dialogClass.isInstance(dlg)) {
                        ones.add(dlg);
                        i.remove();
                    }
                }
            }
        }
        
        dismissAll(ones);
    }
    
}
