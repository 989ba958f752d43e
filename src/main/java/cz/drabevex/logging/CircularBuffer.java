/*
 * Fixed-capacity list that keeps the newest elements: a list prefilled with nulls holds the slots,
 * head marks the oldest element, size counts live ones, and logical index i maps to slot (head +
 * i) % capacity.
 */
package cz.drabevex.logging;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.RandomAccess;

/**
 * Simple circular buffer implementation.
 *
 */
public class CircularBuffer<E> extends AbstractList<E> implements RandomAccess {

    private final int capacity;

    private final List<E> buf;

    private int head = 0;

    private int size = 0;

    public CircularBuffer(int capacity) {
        this.capacity = capacity;
        // Prefilled because ArrayList.set only accepts indexes below the list's current size.
        buf = new ArrayList<E>(Collections.nCopies(capacity, (E) null));
    }

    private int wrapIndex(int i) {
        return i % capacity;
    }

    public E get(int i) {        
        if (i < 0 || i >= size()) {
            throw new IndexOutOfBoundsException();
        }
                
        return buf.get(wrapIndex(head + i));
    }

    public int size() {
        return size;
    }

    /**
     * When full, the new item overwrites the oldest: with capacity 3, head 0 and size 3, it goes
     * to slot 0 and head becomes 1.
     */
    public boolean add(E item) {
        buf.set(wrapIndex(head + size), item);
        if (size < capacity) {
            size++;
        } else {
            head = wrapIndex(head + 1);
        }
        return true;
    }

    public E remove() {
        E item = null;
        if (size() != 0) {
            item = buf.get(head);
            head = wrapIndex(head + 1);            
            size--;
        }
        return item;
    }
}
