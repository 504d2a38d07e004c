/*
 * Runs a background thread that takes queued send items from producers and writes each one to a
 * peer connection. Producers call enqueue, which appends to queue and notifies under queue's lock.
 * run waits on that lock, copies every pending item into batch, clears queue, and then sends the
 * batch outside the lock. While doing so it keeps oldestItemTime for getDelayLevel and moves the
 * engine between active, busy and idle states. requestStop sets a flag and wakes the thread, which
 * then leaves its loop.
 */
package quarivia;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

class SockSender extends Thread
{
   /**
    * Filled by enqueue; its monitor guards both the list and the wait/notify handshake with run.
    */
   public List queue = null;
   /**
    * Holds the items run took from queue in one pass, so they can be sent while producers keep
    * adding to queue without waiting on the lock.
    */
   public List batch = null;
   boolean running = false;
   boolean stopRequested = false;
   boolean finished = false;
   PeerEndpoint connection = null;
   PhoneEngine2 core = null;
   PhoneEngine phoneEngine = null;
   TunnelSession tunnelSession = null;
   long sendStartTime = 0;
   /**
    * Timestamp of the item currently being sent, or 0 while queue is empty; getDelayLevel measures
    * backlog age from it.
    */
   long oldestItemTime = 0;

   /**
    * Reads engine, phoneEngine and tunnelSession through the endpoint, so endpoint.engine must
    * already be set.
    */
   public SockSender( PeerEndpoint endpoint )
   {
      connection = endpoint;
      core = connection.engine;
      phoneEngine = core.phoneEngine;
      tunnelSession = core.tunnelSession;
      queue = Collections.synchronizedList( new LinkedList() );
      batch = Collections.synchronizedList( new LinkedList() );
   }

   public void requestStop()
   {
      try
      {
         stopRequested = true;
         // Waking the thread lets a wait of up to 2000 ms end early so the flag is seen at once.
         wakeUp();
      }
      catch ( Throwable e )
      {
      }
   }

   public void wakeUp()
   {
      try
      {
         if ( ( queue == null ) ) return;

         // notifyAll needs the caller to own queue's monitor; when it throws, the catch enqueues a
         // marker instead, which both notifies and makes the queue non-empty, so run's wait loop
         // can exit.
         queue.notifyAll();
      }
      catch ( Throwable e )
      {
         // fall back to queuing a marker item (type 98222), which wakes the sender thread
         try
         {
            enqueue( new SendItem( null, 98222, null, 0 ) );
         }
         catch ( Throwable g )
         {
         }
      }
   }

   boolean sendData( int packetType, byte[] sendBuff, int count )
   {
      // The send is timed so that slow socket writes can be logged and recorded in
      // core.lastDelayTime.
      sendStartTime = PhoneEngine2.currentTime();
      boolean dataSent = connection.sendPacket( connection.getSocket(), connection.getOutputStream(), sendBuff, 0, count, packetType );

      // Time is in milliseconds here, since the log divides by 1000 for seconds: a 1500 ms send
      // logs "1 sec" after integer division.
      if ( ( ( core.logLevel > 3 ) && ( ( PhoneEngine2.currentTime() - sendStartTime ) > 900 ) ) )
      {
         core.lastDelayTime = PhoneEngine2.currentTime();
         core.putToLog( 4, "WARNING, sock sender send took " + PhoneEngine2.longToString( ( PhoneEngine2.currentTime() - sendStartTime ) / 1000 ) + " sec for " + PhoneEngine2.intToString( sendBuff.length ) + " bytes");
      }

      sendStartTime = PhoneEngine2.currentTime();
      return dataSent;
   }

   public boolean enqueue( SendItem i )
   {
      if ( ( queue == null ) ) return false;

      // Adding and notifying under one lock means run cannot check isEmpty and then start waiting
      // between the two steps and miss the item.
      synchronized ( queue )
      {
         queue.add( i );
         queue.notifyAll();
      }

      return true;
   }

   /**
    * Drops every pending item in both lists; run calls this after an exception, so items not yet
    * sent are lost.
    */
   void reset()
   {
      try
      {
         oldestItemTime = 0;

         if ( ( !queue.isEmpty() ) )
         {
            core.putToLog( 5, "EVENT, socksender reset a" );

            synchronized ( queue )
            {
               queue.clear();
            }
         }

         if ( ( !batch.isEmpty() ) )
         {
            core.putToLog( 5, "EVENT, socksender reset b" );
            batch.clear();
         }

         oldestItemTime = 0;
      }
      catch ( Throwable e )
      {
         core.logException( 3, "SockSenderReset", e );
      }
   }

   /**
    * Sums length over batch and queue; sent items have length set to 0 in run, so only bytes still
    * waiting count. If a list changes during the walk, the exception is logged and the partial
    * total is returned.
    */
   int getCacheSize()
   {
      int totalCacheSize = 0;

      try
      {
         int i = 0;
         SendItem s = null;
         int size = 0;

         if ( ( batch != null ) )
         {
            if ( ( !batch.isEmpty() ) )
            {
               size = batch.size();
               i = 0;

               while ( i < size )
               {
                  s = (SendItem)batch.get( i );
                  totalCacheSize += s.length;
                  i += 1;
               }
            }
         }

         if ( ( queue != null ) )
         {
            if ( ( !queue.isEmpty() ) )
            {
               size = queue.size();
               i = 0;

               while ( i < size )
               {
                  s = (SendItem)queue.get( i );
                  totalCacheSize += s.length;
                  i += 1;
               }
            }
         }
      }
      catch ( Throwable e )
      {
         core.logException( 3, "SockSender.GetCacheSize", e );
      }

      return totalCacheSize;
   }

   /**
    * Counts every item in queue, markers included, but only batch items whose length is still
    * above 0, which are those not yet sent.
    */
   int getCacheCount()
   {
      int count = 0;

      try
      {
         SendItem item = null;
         int size = 0;
         int i = 0;

         if ( ( queue != null ) )
         {
            if ( ( !queue.isEmpty() ) )
            {
               count = queue.size();
            }
         }

         if ( ( batch != null ) )
         {
            if ( ( !batch.isEmpty() ) )
            {
               size = batch.size();

               i = 0;

               while ( i < size )
               {
                  item = (SendItem)batch.get( i );

                  if ( ( item.length > 0 ) )
                  {
                     count += 1;
                  }

                  i += 1;
               }
            }
         }
      }
      catch ( Throwable e )
      {
         core.logException( 3, "SockSender.GetCacheCount", e );
      }

      return count;
   }

   /**
    * Maps backlog age to a level. With oldestItemTime 1000 and current time 1700, the age is 700:
    * it is over 60 and over 600 but not over 6000, so the result is 2. A zero or future timestamp
    * gives 0.
    */
   int getDelayLevel()
   {
      if ( ( ( oldestItemTime == 0 ) || ( oldestItemTime > PhoneEngine2.currentTime() ) ) ) return 0;

      if ( ( ( PhoneEngine2.currentTime() - oldestItemTime ) > 60 ) )
      {
         if ( ( ( PhoneEngine2.currentTime() - oldestItemTime ) > 600 ) )
         {
            if ( ( ( PhoneEngine2.currentTime() - oldestItemTime ) > 6000 ) )
            {
               return 3;
            }
            else
            {
               return 2;
            }
         }
         else
         {
            return 1;
         }
      }
      else
      {
         return 0;
      }
   }

   @Override
   public void run()
   {
      try
      {
         // stage marks the step in progress, so the exception log names where a failure happened.
         int stage = 1;
         PhoneEngine2.registerThread( "socksender" );
         setName( "socksender" );

         running = true;
         // Holds the state last reported, where 1 is active, 3 is busy and 2 is idle. core is told
         // only when its state differs from this, so each change is reported once.
         int activityState = 0;

         long lockStartTime = 0;

         oldestItemTime = 0;

         while ( !finished )
         {
            try
            {
               // After a stop, the loop either breaks here when queue is empty or reaches the
               // stopRequested check below and breaks there, so items left in queue are not sent.
               if ( ( stopRequested ) )
               {
                  finished = true;

                  if ( ( queue.isEmpty() ) ) break;
               }

               stage = 2;

               if ( ( ( ( activityState != 1 ) && ( core.isActive() ) ) && ( !core.isBusy() ) ) )
               {
                  activityState = 1;
                  core.setActiveState( "tss1" );
               }
               else
               {
                  if ( ( ( ( activityState != 3 ) && ( core.isBusy() ) ) ) )
                  {
                     activityState = 3;
                     core.setBusyState( "tss2" );
                  }
                  else
                  {
                     if ( ( ( ( activityState != 2 ) && ( !core.isActive() ) ) && ( !core.isBusy() ) ) )
                     {
                        activityState = 2;
                        core.setIdleState( "tss3" );
                     }
                  }
               }

               if ( ( !stopRequested ) )
               {
                  lockStartTime = PhoneEngine2.currentTime();

                  synchronized ( queue )
                  {
                     stage = 6;

                     // The loop only leaves once queue holds an item, which covers spurious
                     // wakeups. The wait shortens to 400 ms on stop or when core.quickPoll is set.
                     while ( queue.isEmpty() )
                     {
                        oldestItemTime = 0;

                        if ( ( ( !stopRequested ) && ( ( ( core != null ) && ( !core.quickPoll ) ) ) ) )
                        {
                           queue.wait( 2000L );
                        }
                        else
                        {
                           queue.wait( 400L );
                        }
                     }

                     if ( ( !queue.isEmpty() ) )
                     {
                        stage = 2501;
                        lockStartTime = PhoneEngine2.currentTime();
                        batch.clear();

                        SendItem b = null;

                        int i = 0;

                        // Copying and clearing under the lock hands every pending item to this
                        // pass, while producers wait only for the copy and not for the sends.
                        while ( i < queue.size() )
                        {
                           b = (SendItem)queue.get( i );
                           batch.add( b );
                           i += 1;
                        }

                        stage = 2502;
                        queue.clear();
                     }
                     else
                     {
                        PhoneEngine2.sleep( 10L );
                        continue;
                     }
                  }

                  // Times the copy from the moment the lock was held; more than 400 ms is recorded
                  // as a delay.
                  if ( ( ( PhoneEngine2.currentTime() - lockStartTime ) > 400 ) )
                  {
                     core.lastDelayTime = PhoneEngine2.currentTime();

                     if ( ( core.logLevel >= 5 ) )
                     {
                        core.putToLog( 5, "WARNING,delayed oop socksender synchronized list get2 " + PhoneEngine2.longToString( PhoneEngine2.currentTime() - lockStartTime ) );
                     }
                  }

                  int itemCount = 0;
                  SendItem item = null;

                  boolean droppedOldItems = false;

                  itemCount = batch.size();

                  stage = 2503;

                  for ( int x = 0; x < itemCount ; x++ )
                  {
                     stage = 8;
                     item = (SendItem)batch.get( x );
                     stage = 8001;

                     // items of type 98222 are only wake-up markers
                     if ( ( ( item != null ) && ( item.type != 98222 ) ) )
                     {
                        stage = 8002;

                        // In a batch of more than 15 items, the first item older than 2000 ms
                        // turns on dropping for the rest of the batch. With 20 items where the
                        // third is 2500 ms old, type 5 items from the third onward are skipped and
                        // other types are still sent.
                        if ( ( ( ( !droppedOldItems ) && ( itemCount > 15 ) ) && ( ( PhoneEngine2.currentTime() - item.timestamp ) > 2000 ) ) )
                        {
                           stage = 8019;
                           core.lastDelayTime = PhoneEngine2.currentTime();
                           droppedOldItems = true;

                           if ( ( core.logLevel >= 5 ) )
                           {
                              core.putToLog( 5, "WARNING,delayed oop for socksender buff item r " + PhoneEngine2.longToString( PhoneEngine2.currentTime() - item.timestamp ) + " " + PhoneEngine2.intToString( itemCount ) + ". drop all rtp" );
                           }
                        }

                        oldestItemTime = item.timestamp;

                        // once the backlog is too old, items of type 5 are skipped
                        if ( ( ( !droppedOldItems ) || ( item.type != 5 ) ) )
                        {
                           sendData( item.type, item.data, item.length );
                        }

                        // Zeroing length marks the item as handled, whether it was sent or
                        // skipped, so getCacheSize and getCacheCount stop counting it.
                        item.length = 0;

                        // An item that waited more than 900 ms in total, counting its own send, is
                        // recorded as a delay.
                        if ( ( ( PhoneEngine2.currentTime() - item.timestamp ) > 900 ) )
                        {
                           stage = 8011;
                           core.lastDelayTime = PhoneEngine2.currentTime();

                           if ( ( core.logLevel >= 5 ) )
                           {
                              core.putToLog( 5, "WARNING,delayed oop for socksender buff item a " + PhoneEngine2.longToString( PhoneEngine2.currentTime() - item.timestamp ) + " " + PhoneEngine2.intToString( itemCount ) );
                           }
                        }
                     }
                     else
                     {
                        // Null items and wake-up markers both end up here, so a marker logs this
                        // warning when logLevel is 4 or more.
                        stage = 9;

                        if ( ( core.logLevel >= 4 ) )
                        {
                           core.putToLog( 4, "WARNING, socksender buff null" );
                        }
                     }
                  }

                  stage = 8018;
                  batch.clear();
                  stage = 16;
               }
               else
               {
                  break;
               }
            }
            catch ( Throwable e )
            {
               core.logException( 3, "tsocksenderthread " + PhoneEngine2.intToString( stage ), e );

               if ( ( !stopRequested ) )
               {
                  // The pause keeps a repeating failure from spinning the loop; it is skipped on
                  // stop so shutdown is not slowed.
                  PhoneEngine2.sleep( 20L );
               }

               reset();

               try
               {
                  batch.clear();
               }
               catch ( Throwable f )
               {
               }
            }
         }

         // Sets stopRequested on every exit path, so a loop ended by finished alone still leaves
         // the stop flag set.
         requestStop();
      }
      catch ( Throwable fe )
      {
         PhoneEngine2.printLog( "FATALCATCH: jhf5fdssd56gf" );
      }

      // running is cleared even after the outer catch, so callers can see that the thread has
      // ended.
      running = false;
   }
}
