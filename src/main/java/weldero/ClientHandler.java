/*
 * Runs one SOCKS session on its own thread: method negotiation, the request, a connect or bind
 * handler, the reply, then relaying until the handler returns. Errors carrying a reply code become
 * an error reply, others end the session with no reply, and the finally block closes the client
 * socket.
 */
package weldero;

import java.io.IOException;
import java.net.Socket;

public class ClientHandler extends Thread
{
   protected SocksSocket sock;
   
   public ClientHandler(Socket s) throws IOException
   {
      sock = new SocksSocket(s);
   }
   
   public void run()
   {
      Request request;
      Thread connman = null;
      byte reply = SocksSocket.REPLY_SUCCESS;
      // Zero-filled, so only METHOD_NOAUTH (0) can be accepted.
      byte[] methods = new byte[1];
      
      try {
         sock.getMethod(methods);
         
         request = sock.getRequest();
         Log.log(request);
         try {
         switch(request.command) {
            case SocksSocket.CMD_CONNECT:
               connman = new ConnectHandler(sock, request);
               break;
            case SocksSocket.CMD_BIND:
               connman = new BindHandler(sock, request);
               // This first reply carries the new listening address; the reply sent below names
               // the peer that connected.
               sock.sendReply(request, reply);
               ((BindHandler) connman).accept(request);
               break;
            default:
               throw new SocksException(SocksSocket.REPLY_CMD_UNSUP);
         }
         }
         catch(SocksException ex) {
            if(ex.reply == -1)
               throw ex;
            Log.err(ex);
            reply = (byte) ex.reply;
         }
         
         sock.sendReply(request, reply);
         // run() is called directly, so relaying blocks this thread until the handler returns, and
         // only then does the finally block close the socket.
         if(connman != null)
            connman.run();
      }
      catch(Exception ex) {
         if(ex instanceof IOException || ex instanceof SocksException)
            Log.err(ex);
         else
            ex.printStackTrace();
      }
      finally {
         if(sock != null) try {
            sock.close();
         }
         catch(IOException ignored) { }
      }
   }
}
