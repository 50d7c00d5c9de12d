/*
 * Exercises the SOCKS proxy end to end over loopback sockets. Each test gets a client socket whose
 * accepted end is run by a ClientHandler, or by Server.main for the port 1080 test, and speaks raw
 * SOCKS4 or SOCKS5 bytes to it. Helpers build requests, read fixed-length replies and start
 * one-shot echo servers as targets, so a successful CONNECT is proved by sending bytes and reading
 * the same bytes back. BIND tests take the listening port from the first reply, connect a peer
 * there, then read the second reply. The logging test points Log's static host, port and socket at
 * a local datagram receiver.
 */
package weldero;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

/**
 * Tests the proxy's jobs through ClientHandler, as Server hands it a
 * client, against small servers of the test's own on loopback.
 */
public class ProxyTest
{
   /**
    * The IPv4 loopback address as raw bytes, used both as a listen address and as the address
    * written into requests.
    */
   static final byte[] LOOPBACK = {127, 0, 0, 1};
   
   /**
    * Hands one accepted loopback connection to a ClientHandler.
    * @return The client's end of the connection.
    */
   static Socket proxy() throws IOException
   {
      // Port 0 lets the system pick a free port, and a backlog of 1 is enough for the single
      // connection made here; closing the listener at the end of the try leaves the accepted
      // socket open.
      try(ServerSocket listener = new ServerSocket(0, 1,
            InetAddress.getByAddress(LOOPBACK))) {
         // The connection completes into the backlog before accept is called, so this line does
         // not block.
         Socket client = new Socket(listener.getInetAddress(),
            listener.getLocalPort());
         new ClientHandler(listener.accept()).start();
         // The five-second read timeout makes a silent proxy fail the test with an exception
         // instead of hanging it.
         client.setSoTimeout(5000);
         return client;
      }
   }
   
   /**
    * Starts a server that echoes the first connection made to it.
    * @param address The address to listen on.
    * @return The listening socket.
    */
   static ServerSocket echo(byte[] address) throws IOException
   {
      // The listener is returned still open so the caller can read its port; the thread accepts
      // only one connection, and transferTo copies bytes back until the client shuts its side.
      ServerSocket listener = new ServerSocket(0, 1,
         InetAddress.getByAddress(address));
      Thread t = new Thread(() -> {
         try(Socket s = listener.accept()) {
            s.getInputStream().transferTo(s.getOutputStream());
         }
         catch(IOException ignored) { }
      });
      // As a daemon, a thread still blocked in accept does not keep the JVM running after the
      // tests end.
      t.setDaemon(true);
      t.start();
      return listener;
   }
   
   /**
    * Returns a loopback port that nothing listens on.
    */
   static int closedPort() throws IOException
   {
      // The port is released when the try closes the socket, so a connect to it is refused unless
      // something else binds it in between.
      try(ServerSocket s = new ServerSocket(0, 1,
            InetAddress.getByAddress(LOOPBACK))) {
         return s.getLocalPort();
      }
   }
   
   static byte[] read(Socket s, int length) throws IOException
   {
      // readFully blocks until exactly length bytes arrive, throwing if the stream ends first or
      // the socket's read timeout passes.
      byte[] data = new byte[length];
      new DataInputStream(s.getInputStream()).readFully(data);
      return data;
   }
   
   /**
    * Sends a message one way and checks that it arrives at the other end.
    */
   static void relay(Socket from, Socket to, String message)
      throws IOException
   {
      from.getOutputStream().write(message.getBytes());
      // Comparing by message.length() works because the test messages are ASCII, one byte per
      // character.
      assertEquals(message, new String(read(to, message.length())));
   }
   
   /**
    * Sends a SOCKS5 greeting with no authentication and a request.
    * @param address The address; a domain name is sent with its length.
    * @return The reply to the request.
    */
   static byte[] socks5(Socket s, int command, int addressType,
      byte[] address, int port) throws IOException
   {
      // Greeting: version 5, one method offered, method 0 (no authentication); the proxy must
      // answer version 5 with method 0.
      s.getOutputStream().write(new byte[] {5, 1, 0});
      assertArrayEquals(new byte[] {5, 0}, read(s, 2));
      s.getOutputStream().write(new byte[] {5, (byte) command, 0,
         (byte) addressType});
      // Only a domain name is preceded by its length byte; IPv4 and IPv6 addresses have fixed
      // sizes of 4 and 16 bytes.
      if(addressType == SocksSocket.ATYP_DOMAIN)
         s.getOutputStream().write(address.length);
      s.getOutputStream().write(address);
      // The port goes high byte first, so 1080 is sent as 4, 56.
      s.getOutputStream().write(new byte[] {(byte) (port >> 8),
         (byte) port});
      return reply5(s);
   }
   
   /**
    * Reads one SOCKS5 reply, whatever its address type.
    */
   static byte[] reply5(Socket s) throws IOException
   {
      byte[] head = read(s, 4);
      // An IPv4 reply is 4+4+2 = 10 bytes. For a domain reply the length byte is read but left out
      // of the returned array, so the port is always its last two bytes.
      int length = head[3] == SocksSocket.ATYP_IPV4 ? 4 :
         head[3] == SocksSocket.ATYP_IPV6 ? 16 : read(s, 1)[0];
      byte[] rest = read(s, length+2);
      byte[] reply = new byte[4+length+2];
      System.arraycopy(head, 0, reply, 0, 4);
      System.arraycopy(rest, 0, reply, 4, rest.length);
      return reply;
   }
   
   static int port(byte[] reply)
   {
      // Combines the last two bytes high byte first: 4 and 56 give 4*256+56 = 1080.
      return Util.unsigned(reply[reply.length-2])*256+
         Util.unsigned(reply[reply.length-1]);
   }
   
   /**
    * Makes a SOCKS5 CONNECT to an echo server of its own and checks that
    * it succeeds and relays both ways.
    * @param listen The address the echo server listens on.
    * @param address The address sent in the request.
    */
   static void connectToEcho(byte[] listen, int addressType, byte[] address)
      throws IOException
   {
      ServerSocket target = echo(listen);
      Socket s = proxy();
      byte[] reply = socks5(s, SocksSocket.CMD_CONNECT, addressType,
         address, target.getLocalPort());
      // Only the version and reply code are checked; relay then writes into the proxy and reads
      // the echo back through it.
      assertArrayEquals(new byte[] {5, 0}, new byte[] {reply[0], reply[1]});
      relay(s, s, "echo");
   }
   
   /**
    * Sends a SOCKS4 request to the loopback address.
    * @return The reply to the request.
    */
   static byte[] socks4(Socket s, int command, int port) throws IOException
   {
      s.getOutputStream().write(new byte[] {4, (byte) command,
         (byte) (port >> 8), (byte) port, 127, 0, 0, 1, 'u', 0});
      return read(s, 8);
   }
   
   @Test
   public void serverMainServesConnectOnPort1080() throws Exception
   {
      // Server.main runs on a daemon thread so it does not keep the JVM alive after the test.
      Thread main = new Thread(() -> Server.main(new String[0]));
      main.setDaemon(true);
      main.start();
      ServerSocket target = echo(LOOPBACK);
      Socket s = null;
      // Retries up to 51 times, 100 ms apart, about five seconds in all, while the server starts
      // listening on 1080; the last refusal is rethrown.
      for(int i = 0; s == null; i++) {
         try {
            s = new Socket("127.0.0.1", 1080);
         }
         catch(ConnectException ex) {
            if(i == 50)
               throw ex;
            Thread.sleep(100);
         }
      }
      s.setSoTimeout(5000);
      byte[] reply = socks5(s, SocksSocket.CMD_CONNECT,
         SocksSocket.ATYP_IPV4, LOOPBACK, target.getLocalPort());
      assertEquals(0, reply[1]);
      relay(s, s, "through 1080");
   }
   
   @Test
   public void socks5ConnectByAddressAndByName() throws Exception
   {
      connectToEcho(LOOPBACK, SocksSocket.ATYP_IPV4, LOOPBACK);
      connectToEcho(LOOPBACK, SocksSocket.ATYP_DOMAIN,
         "localhost".getBytes());
   }
   
   @Test
   public void socks5ConnectByIpv6Address() throws Exception
   {
      byte[] ipv6Loopback = InetAddress.getByName("::1").getAddress();
      connectToEcho(ipv6Loopback, SocksSocket.ATYP_IPV6, ipv6Loopback);
   }
   
   @Test
   public void socks5BindRepliesTwiceAndRelays() throws Exception
   {
      Socket s = proxy();
      // The first BIND reply carries the port the proxy listens on for the peer.
      byte[] first = socks5(s, SocksSocket.CMD_BIND, SocksSocket.ATYP_IPV4,
         LOOPBACK, 0);
      assertEquals(0, first[1]);
      Socket peer = new Socket("127.0.0.1", port(first));
      peer.setSoTimeout(5000);
      // The second reply comes only after the peer connects and must name the peer's own address
      // and port.
      byte[] second = reply5(s);
      assertEquals(0, second[1]);
      assertEquals(SocksSocket.ATYP_IPV4, second[3]);
      assertArrayEquals(LOOPBACK, new byte[] {second[4], second[5],
         second[6], second[7]});
      assertEquals(peer.getLocalPort(), port(second));
      relay(peer, s, "from peer");
      relay(s, peer, "from client");
      // Once the peer has been accepted the proxy must have closed its listening socket, so a new
      // connect is refused.
      try {
         new Socket("127.0.0.1", port(first)).close();
         fail("the listening socket is still open");
      }
      catch(ConnectException expected) { }
   }
   
   @Test
   public void socks5ConnectFailuresAnswerTheirReplyCodes() throws Exception
   {
      byte[] reply = socks5(proxy(), SocksSocket.CMD_CONNECT,
         SocksSocket.ATYP_IPV4, LOOPBACK, closedPort());
      assertEquals(SocksSocket.REPLY_REFUSED, reply[1]);
      
      reply = socks5(proxy(), SocksSocket.CMD_CONNECT,
         SocksSocket.ATYP_DOMAIN, "no.such.host.invalid".getBytes(), 80);
      assertEquals(SocksSocket.REPLY_HOST_UNR, reply[1]);
   }
   
   @Test
   public void socks4ConnectRelaysOrIsRejected() throws Exception
   {
      ServerSocket target = echo(LOOPBACK);
      Socket s = proxy();
      byte[] reply = socks4(s, SocksSocket.CMD_CONNECT,
         target.getLocalPort());
      // A SOCKS4 reply starts with version byte 0, then 90 for granted or 91 for rejected.
      assertArrayEquals(new byte[] {0, 90}, new byte[] {reply[0], reply[1]});
      relay(s, s, "socks4");
      
      reply = socks4(proxy(), SocksSocket.CMD_CONNECT, closedPort());
      assertArrayEquals(new byte[] {0, 91}, new byte[] {reply[0], reply[1]});
   }
   
   @Test
   public void socks4BindRepliesTwiceAndRelays() throws Exception
   {
      Socket s = proxy();
      byte[] first = socks4(s, SocksSocket.CMD_BIND, 0);
      assertArrayEquals(new byte[] {0, 90}, new byte[] {first[0], first[1]});
      // Bytes 2 and 3 of a SOCKS4 reply hold the port; wrapping them lets port read them as its
      // last two bytes.
      Socket peer = new Socket("127.0.0.1", port(new byte[] {first[2],
         first[3]}));
      peer.setSoTimeout(5000);
      byte[] second = read(s, 8);
      assertArrayEquals(new byte[] {0, 90}, new byte[] {second[0],
         second[1]});
      assertEquals(peer.getLocalPort(), port(new byte[] {second[2],
         second[3]}));
      relay(peer, s, "from peer");
      relay(s, peer, "from client");
   }
   
   @Test
   public void rejectedGreetingClosesTheClient() throws Exception
   {
      Socket s = proxy();
      // The client offers only user and password authentication; the proxy must send its two-byte
      // answer and then close, so the next read returns -1.
      s.getOutputStream().write(new byte[] {5, 1,
         SocksSocket.METHOD_USERPASS});
      assertArrayEquals(new byte[] {5, SocksSocket.METHOD_NONE}, read(s, 2));
      assertEquals(-1, s.getInputStream().read());
   }
   
   @Test
   public void remoteLoggingSendsEachLineAsADatagram() throws Exception
   {
      try(DatagramSocket receiver = new DatagramSocket(0,
            InetAddress.getByAddress(LOOPBACK))) {
         receiver.setSoTimeout(5000);
         // These are static fields, so they are set before logging; the finally block closes and
         // clears the socket so it is not left set for later tests in the same JVM.
         Log.logHost = receiver.getLocalAddress();
         Config.logPort = receiver.getLocalPort();
         Log.sock = new DatagramSocket();
         Log.log("remote line");
         DatagramPacket pkt = new DatagramPacket(new byte[512], 512);
         receiver.receive(pkt);
         String line = new String(pkt.getData(), 0, pkt.getLength());
         // Only the suffix is checked, because the test does not fix the text the log puts before
         // the message.
         assertTrue(line, line.endsWith(": remote line\n"));
      }
      finally {
         Log.sock.close();
         Log.sock = null;
      }
   }
}
