package weldero;

/**
 * A counting semaphore with the classic P and V operations.
 */
public class Semaphore extends java.util.concurrent.Semaphore
{
   /**
    * Constructor
    * @param permits The number of permits free at the start.
    */
   public Semaphore(int permits)
   {
      super(permits);
   }
   
   /**
    * Waits until a permit is free and takes it.
    */
   public void p()
   {
      // The wait ignores interrupts; a pending interrupt stays set on the thread after the permit
      // is taken.
      acquireUninterruptibly();
   }
   
   /**
    * Gives a permit back.
    */
   public void v()
   {
      release();
   }
}
