/*
 * Set backed by a WeakHashMap view, whose entries vanish once their member is garbage collected.
 * Size and iteration can therefore change between calls without any remove. Membership uses equals
 * and hashCode, as in a HashSet.
 */
package com.melrolio.util;

import java.util.AbstractSet;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * A set whose members are held weakly: a member that nothing else references drops out.
 */
public class WeakHashSet<E> extends AbstractSet<E> {

    private final Set<E> members = Collections.newSetFromMap(new WeakHashMap<E, Boolean>());

    @Override
    public boolean add(E e) {
        return members.add(e);
    }

    @Override
    public boolean remove(Object o) {
        return members.remove(o);
    }

    @Override
    public Iterator<E> iterator() {
        return members.iterator();
    }

    @Override
    public int size() {
        return members.size();
    }
}
