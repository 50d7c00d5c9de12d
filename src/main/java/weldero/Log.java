/*
 * Writes each message, prefixed with the thread name and current milliseconds, to standard output
 * or error, and when a log host is configured also sends it as a UDP datagram.
 */
package weldero;

import java.io.IOException;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class Log
{
   static DatagramSocket sock;
   static InetAddress logHost;

   static {
      // Remote logging is set up once at class load; if the lookup or socket creation fails, sock
      // stays null and only console output happens.
      try {
         if(Config.logHost != null) {
            logHost = InetAddress.getByName(Config.logHost);
            sock = new DatagramSocket();
            System.out.println("Remote logging initialized");
         }
      }
      catch(IOException ex) {
         System.err.println(ex);
      }
   }      
   
   public static String getPrefix()
   {
      return Thread.currentThread().getName()+" ("+
         System.currentTimeMillis()+"): ";
   }
   
   public static void log(String message)
   {
      output(System.out, getPrefix()+message);
   }
   
   /**
    * obj must be non-null, since its toString is called directly.
    */
   public static void log(Object obj)
   {
      log(obj.toString());
   }
   
   public static void err(String message)
   {
      output(System.err, getPrefix()+message);
   }
   
   public static void err(Object obj)
   {
      err(obj.toString());
   }
   
   protected static void output(PrintStream str, String string)
   {
      if(str != null)
         str.println(string);
         
      if(sock != null) {
         // Each datagram holds one line with its newline, encoded with the platform default
         // charset; send failures are dropped so logging never throws.
         byte[] data = (string+"\n").getBytes();
         DatagramPacket pkt = new DatagramPacket(data, data.length,
            logHost, Config.logPort);
         try {
            sock.send(pkt);
         }
         catch(IOException ignored) { }
      }
   }
}
