/*
 * Stand-in for the Crosswalk web engine (org.xwalk.core), which renders pages and is not rebuilt
 * here: only the members the app calls, with no rendering.
 */
package org.xwalk.core;

/** The answer to an HTTP authentication request. */
public interface XWalkHttpAuthHandler {
    void proceed(String username, String password);

    void cancel();
}
