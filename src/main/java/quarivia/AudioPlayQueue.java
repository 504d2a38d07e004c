/*
 * A playback worker thread: producers call addPacket, which appends to a shared synchronized list
 * and notifies its monitor, while run takes packets oldest first through takePacket and hands each
 * to player.playData. takePacket waits with no timeout, so the loop sleeps until a packet arrives
 * or shutdown sets stopped and wakes it. flush and skipNextPacket only set flags, which the run
 * loop reads on its next pass. A packet taken while either flag is set is discarded rather than
 * played.
 */
package quarivia;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class AudioPlayQueue extends Thread {
	/**
	 * Shared between producer threads and the run thread; the list itself is the monitor for every
	 * wait and notifyAll.
	 */
	public List packets=null;
	boolean stopped=false;
	PhoneEngine2 engine=null;
	boolean started=false;
	AudioPlayer player=null;

	int queueId=0;

	/**
	 * Set by flush from any thread; run clears the list at the top of its next pass.
	 */
	boolean flushRequested=false;
	boolean skipNext=false;


	public AudioPlayQueue(AudioPlayer player_) {
		player=player_;
		engine=player.engine;
		packets=Collections.synchronizedList(new LinkedList());

		queueId++;
		engine.log(5,"EVENT, create new audio queue "+PhoneEngine2.toStr(queueId));
	}

	public void shutdown(){
		try{
			stopped = true;
			wakeWaiters();
		}catch(Throwable ex){}
	}


	/**
	 * Packets are not cleared here, only flagged; notifyAll wakes a waiting takePacket, which
	 * still waits on if the list is empty.
	 */
	public void flush(){
		try{
			flushRequested=true;

			synchronized(packets){
				packets.notifyAll();
			}
		}catch(Throwable ex){}
	}

	public void skipNextPacket(){
		skipNext=true;
	}

	public int getPacketCount(){
		try{
			return packets.size();
		}catch(Throwable ex){
			return 1; //Reports at least one queued packet so that callers keep going.
		}
	}

	public void wakeWaiters(){
		try{
			if (packets==null) return;
			synchronized(packets){
				packets.notifyAll();
			}
		}catch(Throwable ex){}
	}

	/**
	 * Returns false without playing when there is no player or the queue is stopped; any exception
	 * is logged and also gives false.
	 */
	boolean playPacket(AudioPacket p){
		try{

			if (player==null) return false;
			if (stopped) return false;


			long playTime=PhoneEngine2.now();

			boolean ret = player.playData(p.data,p.length,p.lost,p.ec,p.marker,p.timestamp);

			// The timing warning is only checked at debugLevel above 3, for a single playData call
			// longer than 800 ms.
			if (engine.debugLevel>3 && (PhoneEngine2.now()-playTime)>800) engine.log(4,"WARNING, AudioPlayQueue send took "+PhoneEngine2.longToStr(PhoneEngine2.now()-playTime)+" msec for "+PhoneEngine2.toStr(p.length)+" bytes");

			return ret;
		}catch (Throwable e) {
			engine.logException(3,"AudioPlayQueuePlay",e);
		}

		return false;
	}

	/**
	 * Returns false only when the list is missing; the notifyAll releases a run thread blocked in
	 * takePacket.
	 */
	public boolean addPacket(AudioPacket a){
		if (packets==null) return false;
		synchronized(packets){

			packets.add(a);

			packets.notifyAll();
		}

		return true;
	}

	//Remove a data packet from the internal queue and return the data in it. Returns null if we have no packets or if an error occurs.
	public AudioPacket takePacket(){
		try{
			if (packets==null) return null;

			AudioPacket p=null;

			synchronized(packets){
				// The condition is rechecked after every wake-up because notifyAll wakes all
				// waiters; with stopped set and an empty list it returns null.
				while (packets!=null && packets.isEmpty() && !stopped) {
					packets.wait();
				}
				if (packets!=null && !packets.isEmpty()) p=(AudioPacket)packets.remove(0);
			}

			return p;
		}catch (Throwable e) {
			if (!engine.shuttingDown) {
				engine.logException(3,"AudioPlayQueueGetData",e);
			}

		}

		return null;
	}

	public void run(){
		try{
			engine.registerThread("AudioPlayQueue");

			engine.log(5,"EVENT, start audio playback queue");
			AudioDevice.prepare();


			int warnLevel=0;

			engine.audioThreadStarted("playerqueue1");

			started=true;



			while (!stopped) {
				// stage records how far the pass got, so the exception log names the step, e.g. 19
				// for a failure inside playPacket.
				int stage=2;
				try{
					stage=17;
					if(flushRequested){
						flushRequested=false;

						stage=101;
						if (!packets.isEmpty()){
							stage=102;
							synchronized(packets){
								packets.clear();
							}
						}


						if (stopped) break;
					}



					AudioPacket p=takePacket();
					stage=18;


					// The packet just taken is dropped when a skip or a new flush is pending;
					// skipNext is reset here, so it discards one packet per request.
					if(skipNext || flushRequested){
						skipNext=false;
						p=null;
					}

					if (p!=null){
						if (stopped) break;

						// audioStarted is reported once, the first time a packet plays while the
						// call state is 12 to 14; warnLevel 3 blocks repeats.
						if (warnLevel!=3 && player!=null && player.call!=null && player.call.state>=12 && player.call.state<15){
							warnLevel=3;
							stage=104;
							engine.audioStarted("playerqueue2");
						}

						stage=19;
						playPacket(p);
					}

					stage=20;

				}catch (Throwable e) {

					engine.logException(3,"AudioPlayQueuethread "+PhoneEngine2.toStr(stage),e);
					if (!stopped){
						// The short pause keeps a repeating failure from spinning the loop.
						PhoneEngine2.pause(20);
					}
				}

			}
			if (!engine.shuttingDown) engine.log(5,"EVENT, stop audio playback queue "+PhoneEngine2.toStr(queueId));
			// Sets stopped and wakes any remaining waiter once the loop has exited.
			shutdown();
		}catch(Throwable ex){
			PhoneEngine2.handleErrorMessage("FATALCATCH: gh45fff");
		}

		started=false;
	}

}
