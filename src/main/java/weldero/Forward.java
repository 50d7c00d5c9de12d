package weldero;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;

/**
 * Simple class to forward data from socket to socket.
 */
public class Forward extends Thread
{
   private Semaphore sem;
   InputStream _in;
   OutputStream _out;
   
   /**
    * Constructor
    * @param sem The semaphore released when forwarding ends.
    * @param in The input stream to forward.
    * @param out The output stream to forward to.
    */
   public Forward(Semaphore sem, InputStream in, OutputStream out)
   {
      _in = in;
      _out = out;
      this.sem = sem;
   }
   
   /**
    * Automatically called once the thread is started.
    */
   public void run()
   {
      int count;
      // Data moves in chunks of up to 4096 bytes, and each chunk is flushed at once so interactive
      // traffic is not held back.
      byte[] data = new byte[4096];
      
      try {
         while((count = _in.read(data)) != -1) {
            if(count == 0) {
               Log.err("Only read 0 bytes!");
            }
            _out.write(data, 0, count);
            _out.flush();
         }
         // Closing a socket's output stream closes the whole socket, so EOF on one side shuts the
         // other down as well.
         _out.close();
      }
      catch(SocketException ignored) { }
      catch(Exception ex) {
         Log.err(ex);
      }
      
      // Reached on EOF and on any error, so the waiting handler is always released.
      sem.v();
      
      Log.log("Forward exited");
   }
}
