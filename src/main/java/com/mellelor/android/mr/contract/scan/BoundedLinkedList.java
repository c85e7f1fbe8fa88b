/*
 * A LinkedList that trims itself after each addFirst or addLast so its size stays at most maxSize,
 * dropping elements from the end opposite the insertion.
 */
package com.mellelor.android.mr.contract.scan;

import java.util.LinkedList;

/**
 * Bounded {@link LinkedList}.
 *
 * @hide
 */
final class BoundedLinkedList<E> extends LinkedList<E> {
    private int maxSize;

    public BoundedLinkedList(int maxSize) {
        this.maxSize = maxSize;
    }

    @Override
    public void addFirst(E e) {
        super.addFirst(e);
        while (size() > maxSize) {
            super.removeLast();
        }
    }

    @Override
    public void addLast(E e) {
        super.addLast(e);
        while (size() > maxSize) {
            super.removeFirst();
        }
    }

    public boolean addLastAndCheckFull(E e) {
        addLast(e);
        // Reports whether this add left the list holding exactly maxSize elements.
        return size() == maxSize;
    }
}
