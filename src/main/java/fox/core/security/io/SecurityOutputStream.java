package fox.core.security.io;

import fox.core.security.ICipher;
import fox.core.security.SecurityScope;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Counterpart of SecurityInputStream: when the IO security scope is active, everything written is
 * kept in memory and written encrypted by the public cipher on close; otherwise calls go straight
 * to the wrapped stream.
 */
public class SecurityOutputStream extends FilterOutputStream {

  private ByteArrayOutputStream buffer;

  public SecurityOutputStream(OutputStream out){
    super(out);
    fox.core.security.SecurityManager securityManager = fox.core.security.SecurityManager.getInstance();
    // The scope is checked once, at construction. Later changes to the settings do not affect an
    // open stream.
    if(securityManager.contains(SecurityScope.IO)){
      buffer = new ByteArrayOutputStream();
    }
  }

  @Override
  public void write(int b) throws IOException {
    if(buffer != null){
      // Nothing reaches out before close, and the whole content is held in memory.
      buffer.write(b);
    }else{
      out.write(b);
    }
  }
  @Override
  public void write(byte[] b, int off, int len) throws IOException {
    if(buffer != null){
      buffer.write(b,off,len);
    }else{
      out.write(b,off,len);
    }
  }
  @Override
  public void flush() throws IOException {
    // Cipher text can only be written once all content is known, so flush waits for close.
    if(buffer == null){
      out.flush();
    }
  }
  @Override
  public void close() throws IOException {
    try{
      if(buffer != null){
        byte[] bytes = buffer.toByteArray();
        // Cleared before encrypting, so a second close writes nothing and only closes out.
        buffer = null;
        try{
          // The cipher is fetched at close time, so the key current at close is the one used.
          ICipher cipher = fox.core.security.SecurityManager.getInstance().getPublicCipher();
          out.write(cipher.encrypt(bytes));
        }catch(IOException e){
          throw e;
        }catch(Exception e){
          // Non-IO cipher failures are wrapped so close keeps the OutputStream signature.
          throw new IOException(e.getMessage(),e);
        }
        out.flush();
      }
    }finally{
      // out is closed even when encryption fails. In that case no cipher text is written.
      out.close();
    }
  }
}
