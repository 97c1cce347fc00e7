/*
 * Wraps an input stream so that, when the security manager has the IO scope enabled, reads return
 * decrypted content. The mode is fixed at construction. In that mode the first call to any
 * overridden method drains the wrapped stream, closes it, decrypts the whole payload with the
 * manager's public cipher and serves every later call from an in-memory byte array. Otherwise each
 * call passes straight through to the wrapped stream.
 */
package fox.core.security.io;

import fox.core.security.ICipher;
import fox.core.security.SecurityScope;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class SecurityInputStream extends FilterInputStream {

  private ByteArrayInputStream stream;
  /**
   * Read once in the constructor; later changes to the manager's scopes do not affect an existing
   * stream.
   */
  private boolean securityMode = false;

  public SecurityInputStream(InputStream in){
    super(in);
    fox.core.security.SecurityManager securityManager = fox.core.security.SecurityManager.getInstance();
    securityMode = securityManager.contains(SecurityScope.IO);
  }

  /**
   * Lazily builds the decrypted buffer, and any failure while reading or decrypting is rethrown as
   * an IOException carrying the original cause. Even available, mark and markSupported trigger the
   * full read and decryption the first time.
   */
  private InputStream getStream() throws IOException{
    if(securityMode){
      if(stream == null){
        try{
          ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
          byte[] buffer = new byte[1024];
          int len;
          while((len  = in.read(buffer))!= -1){
            byteOut.write(buffer,0,len);
          }
          byte[] bytes = byteOut.toByteArray();
          fox.core.security.SecurityManager securityManager = fox.core.security.SecurityManager.getInstance();
          ICipher cipher = securityManager.getPublicCipher();
          byte[] decryptBytes = cipher.decrypt(bytes);
          stream = new ByteArrayInputStream(decryptBytes);
        }catch(Exception e){
          throw new IOException(e.getMessage(),e);
        }finally{
          // The source is closed whether decryption succeeds or not.
          in.close();
        }
      }
      return stream;
    }else{
      return in;
    }
  }

  @Override
  public int read() throws IOException {
    InputStream in = getStream();
    return in.read();
  }
  @Override
  public int read(byte[] b) throws IOException {
    return read(b,0,b.length);
  }
  @Override
  public int read(byte[] b, int off, int len) throws IOException{
    InputStream in = getStream();
    return in.read(b,off,len);
  }
  @Override
  public long skip(long n) throws IOException {
    InputStream in = getStream();
    return in.skip(n);
  }
  @Override
  public int available() throws IOException{
    InputStream in = getStream();
    return in.available();
  }
  @Override
  public void close() throws IOException {
    InputStream in = getStream();
    in.close();
  }
  @Override
  public synchronized void mark(int readlimit) {
    try{
      InputStream in = getStream();
      in.mark(readlimit);
    }catch(Exception e){

    }
  }
  @Override
  public synchronized void reset() throws IOException {
    InputStream in = getStream();
    in.reset();
  }
  @Override
  public boolean markSupported() {
    // In security mode the answer comes from the byte-array stream, so mark and reset work even
    // when the wrapped stream lacks them.
    try{
      InputStream in = getStream();
      return in.markSupported();
    }catch(Exception e){
      return false;
    }
  }
}
