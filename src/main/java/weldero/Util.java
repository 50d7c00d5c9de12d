/*
 * Byte helpers for SOCKS fields: unsigned conversion, and turning an address type plus bytes into
 * an InetAddress.
 */
package weldero;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class Util
{
   public static int unsigned(byte b)
   {
      // Bytes -128..-1 map to 128..255, e.g. -56 becomes 200.
      if(b >= 0)
         return b;
      else
         return 256+b;
   }
   
   public static InetAddress resolve(byte atyp, byte[] address)
      throws UnknownHostException
   {
      InetAddress addr = null;
      
      switch(atyp) {
         case SocksSocket.ATYP_IPV4:
            String str = Util.unsigned(address[0])+"."+
               Util.unsigned(address[1])+"."+
               Util.unsigned(address[2])+"."+
               Util.unsigned(address[3]);
            addr = InetAddress.getByName(str);
            break;
         case SocksSocket.ATYP_DOMAIN:
            addr = InetAddress.getByName(new String(address));
            break;
         case SocksSocket.ATYP_IPV6:
            // getByAddress needs exactly 16 bytes here.
            addr = InetAddress.getByAddress(address);
            break;
      }
      
      // Any other address type leaves addr null.
      return addr;
   }
}
