/*
 * Listens on TCP port 1080 and hands each accepted connection to a new ClientHandler thread,
 * looping forever.
 */
package weldero;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

public class Server
{
   public static void main(String[] args)
   {
      ServerSocket sock = null;
      Socket client;
      ClientHandler cli;
      int port = 1080;
      
      Log.log("Java SOCKS server");
      try {
         sock = new ServerSocket(port);
      }
      catch(IOException ex) {
         Log.err("Could not listen on port "+port+".");
         Log.err(ex);
         // Without a listening socket there is nothing to serve, so the process exits with status
         // 1.
         System.exit(1);
      }
      
      while(true) {
         client = null;
         
         Log.log("Waiting for client connection...");
         try {
            client = sock.accept();
         }
         catch(IOException ex) {
            System.err.println("Accept failed.");
            System.err.println(ex);
            // A failed accept is reported and the loop waits for the next client.
            continue;
         }
         
         Log.log("Connect from "+client);
         try {
            cli = new ClientHandler(client);
            cli.start();
         }
         catch(IOException ex) {
            Log.err(ex);
         }
      }
   }
}
