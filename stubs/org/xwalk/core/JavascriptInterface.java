/*
 * Stand-in for the Crosswalk web engine (org.xwalk.core), which renders pages and is not rebuilt
 * here: only the members the app calls, with no rendering.
 */
package org.xwalk.core;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks the methods that script may call on an added interface. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface JavascriptInterface {
}
