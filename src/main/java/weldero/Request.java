/*
 * Holds one parsed SOCKS request; handlers overwrite addressType, address and port in place, so
 * the same object is then sent back as the reply.
 */
package weldero;

public class Request
{
   byte command;
   byte addressType;
   byte[] address;
   int port;
   
   public String toString()
   {
      String buf = "[Request ";
      switch(command) {
         case SocksSocket.CMD_CONNECT:
            buf += "connect";
            break;
         case SocksSocket.CMD_BIND:
            buf += "bind";
            break;
         case SocksSocket.CMD_UDP_ASSOC:
            buf += "UDP associate";
            break;
         default:
            buf += command;
            break;
      }
      buf += ", ";
      
      switch(addressType) {
         case SocksSocket.ATYP_IPV4:
            // Needs at least four address bytes, as set for IPv4.
            buf += "IPv4: "+Util.unsigned(address[0])+"."+
               Util.unsigned(address[1])+"."+
               Util.unsigned(address[2])+"."+
               Util.unsigned(address[3]);
            break;
         case SocksSocket.ATYP_DOMAIN:
            // Domain bytes are decoded with the platform default charset.
            buf += "domain: "+new String(address);
            break;
         case SocksSocket.ATYP_IPV6:
            buf += "IPv6: "+address;
            break;
      }
      
      buf += ", "+port+"]";
      
      return buf;
   }
}
