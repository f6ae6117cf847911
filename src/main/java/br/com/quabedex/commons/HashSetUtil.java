package br.com.quabedex.commons;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Utilidades da classe HashSet
 */
public class HashSetUtil {

    // get from HashSet return T
    public static <T> T getFromSet(T source, Set<T> set) {
        // Throws ClassCastException for any Set that is not a HashSet, such as a TreeSet.
        return getFromSet(source, (HashSet<T>) set);
    }

    // get from HashSet return T
    public static <T> T getFromSet(T source, HashSet<T> set) {
        // Returns the stored instance equal to source, which may differ from it in fields that
        // equals ignores.
        if (set.contains(source)) {
            for (T obj : set) {
                if (obj.equals(source)) {
                    return obj;
                }
            }
        }
        return null;
    }

    // Obtem n posições do Set
    public static <T> Set<T> subSet(Set<T> set, int count) {
        final Iterator<T> iterator = set.iterator();
        final Set<T> sublist = new HashSet<>();
        int pos = 0;
        // Order follows the set's iterator; a count of zero or less yields an empty set.
        while (iterator.hasNext() && pos++ < count) {
            sublist.add(iterator.next());
        }
        return sublist;
    }
}
