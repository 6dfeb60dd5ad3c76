/*
 * Member-less marker, here on Engine.flush, which the engine thread runs periodically.
 */
package annotation;

public @interface WorkerThread {
}
