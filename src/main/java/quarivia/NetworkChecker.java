/*
 * Runs a background thread that keeps testing internet reachability through the shared
 * PhoneEngine2. After a start delay it calls checkInternet whenever checks are enabled and recent
 * network activity does not already vouch for the link, then waits up to ten retry intervals
 * before the next round. Stopping is cooperative: waitFor polls stopRequested and
 * manager.terminating every 200 ms. The thread also consumes manager.wakeNetworkCheck and advances
 * manager.networkChangeState.
 */
package quarivia;

public class NetworkChecker extends Thread {

   PhoneEngine2 manager;
   boolean forceCheck;
   /**
    * Volatile so a requestStop call from another thread is seen by the polling loop.
    */
   volatile boolean stopRequested;
   /**
    * Starts at -1 until the first checkInternet result; value 2 lets checks be skipped while
    * network activity is recent.
    */
   int checkState;


   public NetworkChecker(PhoneEngine2 aManager) {
      this.manager = null;
      this.forceCheck = false;
      this.stopRequested = false;
      this.checkState = -1;
      this.manager = aManager;
   }

   public NetworkChecker(PhoneEngine2 aManager, boolean forceCheck) {
      this.manager = null;
      this.forceCheck = false;
      this.stopRequested = false;
      this.checkState = -1;
      this.manager = aManager;
      this.forceCheck = forceCheck;
   }

   public void requestStop() {
      try {
         this.stopRequested = true;
      } catch (Throwable ex) {
         ;
      }

   }

   // Sleeps in 200 ms steps; returns false when stopped, true when the time elapsed or a wake-up was requested.
   boolean waitFor(long waitTime) {
      try {
         if(!this.stopRequested && this.manager != null && !this.manager.terminating) {
            // Integer division, so 8000 ms gives 40 sleeps, and anything under 200 ms gives none
            // and returns true at once.
            long steps = waitTime / 200L;

            for(int i = 0; i < steps; ++i) {
               Thread.sleep(200L);
               if(this.manager.wakeNetworkCheck) {
                  this.manager.wakeNetworkCheck = false;
                  return true;
               }

               if(this.stopRequested || this.manager == null || this.manager.terminating) {
                  return false;
               }
            }

            return true;
         } else {
            return false;
         }
      } catch (Throwable ex) {
         return false;
      }
   }

   boolean canCheck() {
      // False when the state is 2 and activity happened within the last 8 s, when checks are
      // disabled, or while the manager sleeps; otherwise true unless a session is active with
      // state 2.
      return this.checkState == 2 && this.manager.lastNetworkActivityTime != 0L && PhoneEngine2.now() - this.manager.lastNetworkActivityTime < 8000L && PhoneEngine2.now() - this.manager.lastNetworkActivityTime >= 0L?false:(!this.manager.networkCheckEnabled?false:(this.manager.isSleeping()?false:!this.manager.hasActiveSession() || this.checkState != 2));
   }

   @Override
   public void run() {
      try {
         this.manager.registerThreadName("inetcheck");
         this.manager.logThreadEntry("inetcheck1");
         this.stopRequested = false;
         long retryTime = 8000L;
         if(this.manager.randomizeTimers) {
            // Randomized retry interval plus a random start delay spread out timing.
            retryTime = this.manager.randomBetween(5000, 17000);
            this.waitFor(this.manager.randomBetween(200, 10000));
         } else {
            this.waitFor(3000L);
         }

         int prevCheckState = -1;
         this.manager.checkNetworkChanged(true);
         boolean recheckNow = false;

         while(!this.stopRequested && !this.manager.terminating) {
            // Checks when a recheck is pending, the state is not 2, activity is missing, older
            // than 8 s or in the future, or the connection is unhealthy.
            if(this.manager.networkCheckEnabled && (recheckNow || this.checkState != 2 || this.manager.lastNetworkActivityTime == 0L || PhoneEngine2.now() - this.manager.lastNetworkActivityTime >= 8000L || PhoneEngine2.now() - this.manager.lastNetworkActivityTime < 0L || !this.manager.isConnectionHealthy())) {
               this.checkState = this.manager.checkInternet(false, this.forceCheck || recheckNow);
            }

            recheckNow = false;
            int i = 0;

            // A false waitFor means stop, ending the inner loop so the outer condition exits.
            // While sleeping, each round also waits ten times longer.
            while(i < 10 && this.waitFor(retryTime) && (!this.manager.isSleeping() || this.waitFor(retryTime * 10L))) {
               if(this.manager.networkChangeState > 0 && this.manager.networkChangeState < 3) {
                  // Moving states 1 and 2 to 3 handles each change once; unless the state is 1,
                  // the next round starts early.
                  this.manager.networkChangeState = 3;
                  if(this.checkState != 1) {
                     break;
                  }
               }

               // A detected network change forces the next checkInternet call.
               if(this.canCheck() && this.manager.checkNetworkChanged(false)) {
                  recheckNow = true;
                  break;
               }

               ++i;
            }
         }
      } catch (Throwable ex) {
         ;
      }

   }
}
