/*
 * Member-less marker annotation; default retention hides it from run-time reflection.
 */
package annotation;

public @interface Keep {
}
