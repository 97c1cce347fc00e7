/*
 * A marker annotation kept at runtime so reflection can read it.
 */
package fox.ninetales.engine;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention( RetentionPolicy.RUNTIME )
public @interface JavascriptInterface {
}
