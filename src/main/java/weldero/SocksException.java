package weldero;

public class SocksException extends Exception
{
   /**
    * -1 means no SOCKS reply code; the byte constructor stores 0 to 255.
    */
   public int reply = -1;
   public SocksException(String s)
   {
      super(s);
   }
   
   public SocksException(byte reply)
   {
      this("reply: "+reply);
      this.reply = Util.unsigned(reply);
   }
}
