/*
 * Wraps an accepted client socket and speaks the server side of SOCKS 4 and 5: it learns the
 * version from the first byte, negotiates a method, parses the request and writes replies. Callers
 * must use getMethod, then getRequest, then sendReply, because getMethod fixes the version and,
 * for SOCKS4, already reads the whole request. Reply bytes go through a buffer that is flushed
 * before the raw stream is handed out for relaying.
 */
package weldero;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class SocksSocket extends java.net.Socket
{
   /**
    * Method codes a SOCKS5 client can offer; METHOD_NONE is sent back when none of the server's
    * methods match.
    */
   public static final byte METHOD_NOAUTH  = 0;
   public static final byte METHOD_GSSAPI  = 1;
   public static final byte METHOD_USERPASS= 2;
   public static final byte METHOD_USER    = -128;
   public static final byte METHOD_NONE    = (byte) 0xFF;
   
   public static final byte CMD_CONNECT   = 1;
   public static final byte CMD_BIND      = 2;
   public static final byte CMD_UDP_ASSOC = 3;
   
   public static final byte ATYP_IPV4   = 1;
   public static final byte ATYP_DOMAIN = 3;
   public static final byte ATYP_IPV6   = 4;
   
   /**
    * Reply codes for SOCKS5; SOCKS4 replies collapse them into granted (90) or rejected (91).
    */
   public static final byte REPLY_SUCCESS = 0;
   public static final byte REPLY_FAIL    = 1;
   public static final byte REPLY_DISALLOWED = 2;
   public static final byte REPLY_NET_UNR = 3;
   public static final byte REPLY_HOST_UNR = 4;
   public static final byte REPLY_REFUSED = 5;
   public static final byte REPLY_TTL_EXP = 6;
   public static final byte REPLY_CMD_UNSUP = 7;
   public static final byte REPLY_ATYP_UNSUP = 8;
   
   public static final byte preferredVersion = 5;
   
   /**
    * 0 until the first version byte is read, then 4 or 5 for the life of the socket.
    */
   private byte version;
   private Socket sock;
   private InputStream in;
   private OutputStream out;
   private BufferedOutputStream bout;
   private Request v4Request;
   private String v4User;
   
   public InputStream getInputStream() throws IOException
   {
      return in;
   }
   
   public OutputStream getOutputStream() throws IOException
   {
      // Flushing here makes buffered handshake bytes reach the client before any data written
      // straight to the raw stream.
      bout.flush();
      return out;
   }
   
   public SocksSocket(Socket sock) throws IOException
   {
      this.sock = sock;
      in = sock.getInputStream();
      out = sock.getOutputStream();
      bout = new BufferedOutputStream(out);
   }
   
   public void close() throws IOException
   {
      sock.close();
   }
   
   private void checkVersion() throws SocksException, IOException
   {
      int ver = in.read();
      if(ver == -1)
         throw new SocksException("Premature EOF");
      // The first call fixes the version; later calls only check that the next byte matches, such
      // as the VER byte that opens a SOCKS5 request.
      if(version == 0) {
         if(ver < 4 || ver > 5)
            throw new SocksException("Unsupported version: "+ver);
         version = (byte) ver;
         return;
      }
      if(version != ver) {
         throw new SocksException("Using version "+version+
            " but got version "+ver);
      }
   }
   
   private void setVersion()
   {
      // Only -1 is replaced by preferredVersion; a version of 4 or 5 read from the client is left
      // as it is.
      if(version == -1)
         version = preferredVersion;
   }
   
   /**
    * Reads in the methods requested by the client.  This method also selects
    * the method to use.
    * @param methods The allowed methods.
    * @return The method value determined by
    * negotiating with the client.
    */
   public byte getMethod(byte[] methods) throws SocksException, IOException
   {
      byte[] ret = null;
     
      checkVersion();
      
      /* Special code for SOCKS4: there is no method negotiation, so the
       * request that follows is read here and kept for getRequest().
       */
      if(version == 4) {
         // SOCKS4 has no method list, so no-auth and user-id are offered as pseudo-methods to let
         // the matching loop below accept the client.
         ret = new byte[2];
         ret[0] = METHOD_NOAUTH;
         ret[1] = METHOD_USER;
         
         v4Request = new Request();
         int read = in.read();
         if(read == -1)
            throw new IOException("Premature EOF");
         v4Request.command = (byte) read;
         // Port is big-endian; an EOF of -1 makes this negative, and bytes 4 and 56 give 4*256+56
         // = 1080.
         v4Request.port = in.read()*256;
         if(v4Request.port < 0)
            throw new IOException("Premature EOF");
         read = in.read();
         v4Request.port += read;
         if(read < 0)
            throw new IOException("Premature EOF");
         
         v4Request.addressType = ATYP_IPV4;
         v4Request.address = new byte[4];
         read(v4Request.address);
         
         v4User = "";
         // User ID bytes run up to a 0 terminator; -1 means the stream ended first.
         while((read = in.read()) > 0)
            v4User += (char) read;
         if(read < 0)
            throw new IOException("Premature EOF");
      }
      else if(version == 5) {
         int nmethods = in.read();
         // Rejects both zero methods and EOF (-1).
         if(nmethods < 1) {
            throw new IOException("Read invalid nmethods from "+in+
               ": "+nmethods);
         }
         ret = new byte[nmethods];
         read(ret);
      }
      
      // Invariant:  version is set
      
      for (int mi = 0; mi < methods.length; mi++) {
         // The outer loop walks the server's list, so the server's order of preference wins over
         // the client's.
         for (int ri = 0; ri < ret.length; ri++) {
            if (ret[ri] == methods[mi]) {
               // SOCKS4 expects no method reply, so only SOCKS5 gets the two-byte selection.
               if (version == 5) {
                  bout.write(version);
                  bout.write(ret[ri]);
                  bout.flush();
               }
               return ret[ri];
            }
         }
      }
      
      // Tells a SOCKS5 client that no method is acceptable before failing.
      if (version == 5) {
         bout.write(version);
         bout.write(METHOD_NONE);
         bout.flush();
      }
      throw new SocksException("No supported method found.");
   }
   
   /**
    * Reads in the request from the client.
    * @return A Request object representing the request from the client.
    * @throws IOException Thrown if anything goes wrong with IO.
    * @throws SocksException Thrown if anything goes wrong, Sock specific.
    */
   public Request getRequest() throws IOException, SocksException
   {
      // The SOCKS4 request was read during getMethod, so only SOCKS5 has a fresh VER byte to check
      // here.
      if(version != 4)
         checkVersion();
      Request r = new Request();
      
      /* Special code for SOCKS4. */
      if(version == 4)
         return v4Request;

      if(version == 5) {
         int read = in.read();
         r.command = (byte) read;
         // The int is checked, not the byte, because -1 cast to byte can't be told apart from a
         // real 0xFF.
         if(read == -1)
            throw new SocksException("Premature EOF");
         if(r.command != CMD_CONNECT && r.command != CMD_BIND &&
               r.command != CMD_UDP_ASSOC) {
            throw new IOException("Read invalid command from "+in+
               ": "+r.command);
         }
         
         read = in.read();
         byte rsv = (byte) read;
         if(read == -1)
            throw new SocksException("Premature EOF");
         if(rsv != 0)
            throw new IOException("Reserved byte not set to 0 from "+in);
            
         read = in.read();
         r.addressType = (byte) read;
         if(read == -1)
            throw new SocksException("Premature EOF");
         
         switch(r.addressType) {
            case ATYP_IPV4:
               r.address = new byte[4];
               read(r.address);
               break;
            case ATYP_DOMAIN:
               // Domain names carry a one-byte length prefix; a length of 0 or EOF is rejected.
               int len = in.read();
               if(len < 1)
                  throw new IOException("Read invalid domain length from "+
                     in+": "+len);
               r.address = new byte[len];
               read(r.address);
               break;
            case ATYP_IPV6:
               r.address = new byte[16];
               read(r.address);
               break;
            default:
               // This exception has no reply code, so ClientHandler ends the session without
               // replying.
               throw new SocksException("Unknown address type : "+
                  r.addressType);
         }
         
         r.port = in.read()*256;
         if(r.port < 0)
            throw new IOException("Premature EOF");
         read = in.read();
         r.port += read;
         if(read < 0)
            throw new IOException("Premature EOF");
      }
      
      return r;
   }
   
   /**
    * Sends the reply back to the client.
    * @param request The original request from the client.
    * @param status The status byte for the reply from the SocksSocket class.
    * @throws IOException Thrown if an I/O exception occurs.
    */
   public void sendReply(Request request, byte status)
      throws IOException, SocksException
   {
      setVersion();
   
      Log.log("sendReply("+request+", "+status+")");
      
      // Special code for SOCKS4
      if(version == 4) {
         // SOCKS4 reply: VN 0, then 90 for granted or 91 for any failure, then port and IPv4
         // address.
         bout.write(0);
         
         if(status == REPLY_SUCCESS)
            bout.write(90);
         else
            bout.write(91);
         // write(int) keeps the low eight bits, so port 1080 goes out as 4 then 56.
         bout.write(request.port >> 8);
         bout.write(request.port & 0xFF);
         // SOCKS4 replies can carry only an IPv4 address.
         if(request.addressType != ATYP_IPV4) {
            throw new SocksException("Invalid address type for SOCKS4");
         }
         bout.write(request.address);
         bout.flush();
         
         return;
      }
   
      if(version == 5) {
         bout.write(version);
         bout.write(status);
         bout.write(0);
         bout.write(request.addressType);
         // Only domain addresses need a length byte; IPv4 and IPv6 lengths follow from the type.
         if(request.addressType == ATYP_DOMAIN)
            bout.write(request.address.length);
         bout.write(request.address);
         bout.write(request.port >> 8);
         bout.write(request.port & 0xFF);
         bout.flush();
      }
   }

   /**
    * Reads until the whole array is filled.
    */      
   protected void read(byte[] data) throws IOException, SocksException
   {
      int read;
      int offset;
      offset = 0;
      
      while(offset < data.length) {
         // read may return fewer bytes than asked, so it loops; an empty array returns at once.
         read = in.read(data, offset, data.length-offset);
         if(read == -1)
            throw new SocksException("Premature EOF");
         offset += read;
      }
   }
}
