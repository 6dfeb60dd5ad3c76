/*
 * Marks fields and parameters that may hold null; member-less and not visible at run time.
 */
package annotation;

public @interface Nullable {
}
