/*
 * Stand-in for the Android support library's ArraySet, which no registry here serves. The app
 * uses it only as a Set, so a hash set does the work.
 */
package android.support.v4.util;

import java.util.HashSet;

public class ArraySet<E> extends HashSet<E> {
}
