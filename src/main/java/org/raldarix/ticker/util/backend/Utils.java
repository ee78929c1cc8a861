package org.raldarix.ticker.util.backend;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/** 
 * QTicker Backend utils class
 *
 * <p>
 * Contains utils routines for {@link Backend} class
 *
 */
public final class Utils {

    /**
     * Creates a matching arrays of full classes of current arguments 
     *
     * @param args
     *        Objects whose class, interfaces and super-classes are fetched
     * @return Class array for each argument
     */
    public static Class<?>[][] fetchAllTypes(Object[] args) {
        Class<?>[][] types = new Class<?>[args.length][];
        List<Class<?>> tmp = new LinkedList<>();

        for (int i = 0; i < args.length; i++) {
            // A null argument throws here.
            Class<?> cls = args[i].getClass();
            tmp.add(cls);
            // Only interfaces declared directly on cls are listed. For an ArrayList the row is
            // ArrayList, List, RandomAccess, Cloneable, Serializable, AbstractList,
            // AbstractCollection, Object.
            tmp.addAll(Arrays.asList(cls.getInterfaces()));
            tmp.addAll(fetchSuperclasses(cls));

            types[i] = tmp.toArray(new Class<?>[0]);
            // The buffer is reused, so it must be emptied between arguments.
            tmp.clear();
        }

        return types;
    }

    /**
     * Convenient method to replace all primitive types of specified
     * class array.
     *
     * We use those 'Object' wrappers in case TargetObject may already
     * have declared some type-functions of that Object wrappers unintentionally,
     * so this approach helps to prevent from unwanted invocations
     *
     * @param classes {@link Class} array to replace
     * @return Object classes replaced from 'classes' argument
     */
    public static Class<?>[] replacePrimitives(Class<?>... classes) {
        // The passed array is changed in place and returned. void is left as it is.
        for (int i = 0; i < classes.length; i++) {
            Class<?> cls = classes[i];

            if (cls.equals(int.class)) {
                classes[i] = Integer.class;

            } else if (cls.equals(long.class)) {
                classes[i] = Long.class;

            } else if (cls.equals(double.class)) {
                classes[i] = Double.class;

            } else if (cls.equals(boolean.class)) {
                classes[i] = Boolean.class;

            } else if (cls.equals(short.class)) {
                classes[i] = Short.class;

            } else if (cls.equals(float.class)) {
                classes[i] = Float.class;

            } else if (cls.equals(byte.class)) {
                classes[i] = Byte.class;

            } else if (cls.equals(char.class)) {
                classes[i] = Character.class;
            }

        }

        return classes;
    }

    /**
     * Pulls up {@link Class#getSuperclass} chain from current
     * {@link Class}
     *
     * @param from
     *        {@link Class} to fetch super-classes chain of
     *
     * @return Ordered {@link List} of {@link Class#getSuperclass} chain
     *          starting from lowest hierarchical
     */
    public static List<Class<?>> fetchSuperclasses(Class<?> from) {
        List<Class<?>> supers = new LinkedList<>();
        Class<?> s = from.getSuperclass(), prev = null;

        // Object, interfaces and primitives have no superclass and yield an empty list.
        while (s != null && !s.equals(prev)) {
            prev = s;
            supers.add(s);
            s = s.getSuperclass();
        }

        return supers;
    }

    /**
     * Checks if any of comparable objects has matched
     * in current object collection
     * @param cmp
     *          Object to look for
     * @param cmpTo
     *          Objects that should be compared to at least one-of
     *
     * @return true if match is found, false otherwise
     */
    public static boolean matchAny(Object cmp, Object... cmpTo) {
        boolean match = false;

        for (Object o : cmpTo) {
            // equals is called on each candidate, so a null in cmpTo throws, while a null cmp just
            // never matches. An empty cmpTo returns false.
            if (o.equals(cmp)) {
                match = true;
                break;
            }
        }

        return match;
    }
}
