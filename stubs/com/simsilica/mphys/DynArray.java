/* Stand-in for the unserved com.simsilica.mphys library: a small working dynamic array written from its callers. */
package com.simsilica.mphys;

import java.lang.reflect.Array;
import java.util.Arrays;

/**
 *  A growable list of T that hands out its contents as a typed array
 *  of exactly size() elements.  The array is replaced on every change,
 *  so an array obtained from getArray() can be iterated safely while
 *  elements are added or removed.
 */
public class DynArray<T> {

    private final Class<T> type;
    private T[] array;

    @SuppressWarnings("unchecked")
    public DynArray( Class<T> type ) {
        this.type = type;
        this.array = (T[])Array.newInstance(type, 0);
    }

    public int size() {
        return array.length;
    }

    public void add( T item ) {
        T[] result = Arrays.copyOf(array, array.length + 1);
        result[array.length] = item;
        array = result;
    }

    /**
     *  Removes the first occurrence of the item and returns true if it
     *  was found.
     */
    @SuppressWarnings("unchecked")
    public boolean remove( T item ) {
        for( int i = 0; i < array.length; i++ ) {
            if( array[i] == item || (item != null && item.equals(array[i])) ) {
                T[] result = (T[])Array.newInstance(type, array.length - 1);
                System.arraycopy(array, 0, result, 0, i);
                System.arraycopy(array, i + 1, result, i, array.length - i - 1);
                array = result;
                return true;
            }
        }
        return false;
    }

    /**
     *  Returns the current elements; the caller must not modify the array.
     */
    public T[] getArray() {
        return array;
    }

    @Override
    public String toString() {
        return "DynArray[" + type.getSimpleName() + ", size=" + array.length + "]";
    }
}
