/*
 * Plain mutable holder: a mode number, a padding flag and 32 long slots.
 */
package fox.core.security.sm;

public class SM4_Context {
  public int mode = 1;
  public boolean isPadding = true;
  public long[] sk = new long[32];


}
