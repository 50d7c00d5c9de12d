package weldero;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * This class handles incoming bind requests.
 */
public class BindHandler extends Thread
{
   /**
    * Accepts exactly one inbound connection; accept() closes it afterwards.
    */
   protected ServerSocket listener;
   protected Socket client, server;
   
   /**
    * Constructs a BindHandler and binds to a listening socket.
    * @param client The client socket.  This is used to forward incoming 
    * connections.
    * @param request The request for a listening socket.  Its address and
    * port are replaced with those of the new listening socket.
    * @throws SocksException Thrown if a listening socket cannot be formed.
    */
   public BindHandler(Socket client, Request request) throws SocksException
   {
      this.client = client;
      Log.log("new BindHandler("+client+", "+request+")");

      try {
         // Port 0 lets the system pick a free port, which goes back to the client in the first
         // reply.
         listener = new ServerSocket(0);
      }
      catch(IOException ex) {
         throw new SocksException(SocksSocket.REPLY_FAIL);
      }
      // The request object is reused as the reply: its address and port now name the listening
      // socket, always typed as IPv4.
      request.addressType = SocksSocket.ATYP_IPV4;
      request.address = getOutsideAddress().getAddress();
      request.port = getOutsidePort();
   }
   
   /**
    * Accepts the first incoming connection to the listening socket.
    * @throws SocksException Thrown if the attempt to accept the connection
    * fails.
    */
   public void accept(Request request) throws SocksException
   {
      try {
         server = listener.accept();
      }
      catch(IOException ex) {
         throw new SocksException(SocksSocket.REPLY_FAIL);
      }
      finally {
         try {
            // Closed whether or not accept succeeded, so no second connection can arrive on this
            // port.
            listener.close();
         }
         catch(IOException ex) { }
      }
      // Rewritten again for the second reply, which names the peer that connected.
      request.addressType = SocksSocket.ATYP_IPV4;
      request.address = server.getInetAddress().getAddress();
      request.port = server.getPort();
   }
   
   /**
    * Determines the local address for the listening socket.
    * @return AN InetAddress object representing the outside address used
    * in this transaction.
    */
   public InetAddress getOutsideAddress()
   {
      try {
         return InetAddress.getLocalHost();
      }
      catch(UnknownHostException ex) {
         Log.err("What the FUCK!");
      }
      // The fallback is the listener's bound address, which is the wildcard address for a socket
      // made with ServerSocket(0).
      return listener.getInetAddress();
   }
   
   /**
    * Determines the local port for the listening socket.
    * @return An int representing the local port used for the listening
    * socket.
    */
   public int getOutsidePort()
   {
      return listener.getLocalPort();
   }
   
   /**
    * Handles the data forwarding from the client to the server and vice-
    * versa.
    */
   public void run()
   {
      Thread in, out;
      Semaphore sem;
      
      in = out = null;
      sem = new Semaphore(0);
      
      try {
         in = new Forward(sem, server.getInputStream(),
            client.getOutputStream());
         out = new Forward(sem, client.getInputStream(),
            server.getOutputStream());
      }
      catch(IOException ex) {
         try {
            client.close();
            server.close();
         }
         catch(Exception ex2) { }
         Log.err(ex);
         return;
      }
      
      Log.log("Starting Forward threads...");
      in.start();
      out.start();
      Log.log("Started Forward threads.");
      
      // Each Forward signals sem when its direction ends, so the first side to finish ends the
      // whole session.
      sem.p();
      Log.log("Got semaphore.");
      
      // Closing both sockets makes the other Forward's blocked read throw, so it exits too.
      try {
         client.close();
      }
      catch(IOException ex) { }
      try {
         server.close();
      }
      catch(IOException ex) { }
   }
}
