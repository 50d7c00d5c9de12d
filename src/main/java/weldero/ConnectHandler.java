package weldero;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.NoRouteToHostException;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;

/**
 * Handles incoming connection requests from the client.
 */
public class ConnectHandler extends Thread
{
   /**
    * The client is the SocksSocket from ClientHandler, whose stream getters return the wrapped
    * socket's streams.
    */
   protected Socket client, server;
   
   /**
    * Constructs the ConnectHandler and connects to the remote host.
    * @param c The client connection.
    * @param request The request for the connection, parsed from the client
    * socket.
    * @throws SocksException Thrown if any remote errors happen.  Some local
    * errors may also cause this exception.
    */
   public ConnectHandler(Socket c, Request request) throws SocksException
   {
      client = c;
      Log.log("new ConnectHandler("+client+", "+request+")");
      
      // ConnectException and NoRouteToHostException extend SocketException, which extends
      // IOException, so the catches must stay in this order.
      try {
         server = new Socket(Util.resolve(request.addressType,
            request.address), request.port);
      }
      catch(UnknownHostException ex) {
         throw new SocksException(SocksSocket.REPLY_HOST_UNR);
      }
      catch(ConnectException ex) {
         throw new SocksException(SocksSocket.REPLY_REFUSED);
      }
      catch(NoRouteToHostException ex) {
         throw new SocksException(SocksSocket.REPLY_HOST_UNR);
      }
      catch(SocketException ex) {
         throw new SocksException(SocksSocket.REPLY_FAIL);
      }
      catch(IOException ex) {
         throw new SocksException(SocksSocket.REPLY_FAIL);
      }
      Log.log("connected to "+server);
      
      // The reply address is this host's own, with the local port of the outgoing connection,
      // always typed as IPv4.
      request.addressType = SocksSocket.ATYP_IPV4;
      request.address = getOutsideAddress().getAddress();
      request.port = getOutsidePort();
   }
   
   /**
    * Determines the local address for the connection.
    * @return AN InetAddress object representing the outside address used
    * in this transaction.
    */
   public InetAddress getOutsideAddress()
   {
      try {
         return InetAddress.getLocalHost();
      }
      catch(UnknownHostException ignored) {
         Log.err("What the FUCK!");
      }
      // The fallback is the local address the outgoing socket is bound to.
      return server.getLocalAddress();
   }
   
   /**
    * Determines the local port for the connection.
    * @return An int representing the local port used for the connection.
    */
   public int getOutsidePort()
   {
      return server.getLocalPort();
   }
   
   /**
    * Handles the data forwarding from the client to the server and vice-
    * versa.
    */
   public void run()
   {
      Thread in, out;
      Semaphore sem;
      
      Log.log("Starting connection manager. client="+client+
         ", server="+server);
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
      // session.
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
