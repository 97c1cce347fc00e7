/*
 * Stand-in for the Crosswalk web engine (org.xwalk.core), which renders pages and is not rebuilt
 * here: only the members the app calls, with no rendering.
 */
package org.xwalk.core;

/** The answer to a script dialog. */
public interface XWalkJavascriptResult {
    void confirm();

    void confirmWithResult(String promptResult);

    void cancel();
}
