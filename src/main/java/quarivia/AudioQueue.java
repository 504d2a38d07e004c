/*
 * A generic pipeline stage running on its own thread. queueType picks which player or recorder
 * call processPacket makes for each packet: decode, device write, preprocess, encode or send.
 * Producers call addPacket, which updates a running size average, drops old packets when the list
 * grows past engine.maxQueueSize, tracks a congestion score, then appends and notifies. run takes
 * packets oldest first through takePacket and processes them one at a time. clearAll and
 * requestDrop only set volatile flags that run acts on, and getPacketCount already reports the
 * count as it will be after such a pending request. Timings gathered at debugLevel 5 and above
 * feed reportStats, which stores each type's average in engine.queueProcessTimes.
 */
package quarivia;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class AudioQueue extends Thread {
	/**
	 * Types 0 to 4 also serve as indexes into engine.queueProcessTimes in reportStats.
	 */
	static public final int TYPE_PLAY_DECODE=0;
	static public final int TYPE_PLAY_IO=1;
	static public final int TYPE_REC_PREPROCESS=2;
	static public final int TYPE_REC_ENCODE=3;
	static public final int TYPE_REC_SEND=4;
	static public final int TYPE_UNKNOWN=5;

	public List packets=null;
	/**
	 * Written by shutdown on other threads and read by the run loop and takePacket, hence
	 * volatile.
	 */
	volatile boolean stopped=false;
	PhoneEngine2 engine=null;
	boolean running=false;
	AudioPlayer player=null;
	AudioRecorder recorder=null;
	/**
	 * Shared by all queues; each constructor increments it and takes the new value as its queueId
	 * for logs.
	 */
	static int instanceCount=0;
	int queueId=0;
	int queueType=0;
	public int warningLevel=0;
	int stateCounter=0;
	int unusedState=0;
	Thread worker=null;
	volatile boolean clearRequested=false;

	volatile boolean dropRequested=false;
	/**
	 * Time of the last clear or drop request or action; isRecentlyActive compares against it.
	 */
	long lastActivity=0;

	/**
	 * Accumulated in processPacket only at debugLevel 5 and above, for packets of 10 bytes or
	 * more; reportStats resets them.
	 */
	long statCount=0;
	long statLengthSum=0;
	long statTimeSum=0;

	long processStart=0;
	long processTime=0;
	int processStage=0;

	/**
	 * Running average of added packet lengths; 64 is used until the first non-empty packet
	 * arrives.
	 */
	int avgPacketSize=64;
	boolean avgInitialized=false;

	/**
	 * Last time takePacket found the list empty; the overflow logic uses the time since then to
	 * choose how much to drop.
	 */
	long idleSince=0;
	/**
	 * Number of recent overflows; a higher count raises the share dropped, and it decays after the
	 * queue has run empty.
	 */
	int overflowCount=0;

	/**
	 * Score raised while the list is above a third of maxQueueSize and lowered when it is smaller;
	 * above 200 it causes single drops.
	 */
	int congestion=0;

	boolean firstAdd=true;


	/**
	 * engine comes from the player when one is given, else from the recorder; the other reference
	 * stays null and decides which calls processPacket can make.
	 */
	public AudioQueue(AudioPlayer player_,AudioRecorder recorder_,int type_) {
		try{
			queueType=type_;

			if(player_!=null){
				player=player_;
				engine=player.engine;
			}else if(recorder_!=null){
				recorder=recorder_;
				engine=recorder.engine;
			}else{
				if (engine.debugLevel>=5) log(5,"WARNING, invalid AudioQueue ctor call");
			}

			packets=Collections.synchronizedList(new LinkedList());

			instanceCount++;
			queueId=instanceCount;
			if (engine.debugLevel>=5) log(5,"EVENT, create new audio queue "+PhoneEngine2.toStr(queueId));
		}catch (Throwable ex) {
			PhoneEngine2.handleErrorMessage("FATALCATCH: gh45ftttwff");
		}
	}

	public AudioQueue(PhoneEngine2 engine_, int type_) {
		try{
			queueType=type_;
			engine=engine_;

			packets=Collections.synchronizedList(new LinkedList());

			instanceCount++;
			queueId=instanceCount;
			if (engine.debugLevel>=5) log(5,"EVENT, create new audio queue "+PhoneEngine2.toStr(queueId));
		}catch (Throwable ex) {
			PhoneEngine2.handleErrorMessage("FATALCATCH: gh45ftttwff");
		}
	}


	/**
	 * Levels above 1 are skipped unless debugLevel reaches them. Levels 0 and 1 at debugLevel 5 or
	 * less go to engine.log unchanged; otherwise the text gets a suffix with type, count and size.
	 * Example: level 3 at debugLevel 4 takes the last branch.
	 */
	void log(int level,String text){
		if (engine==null) return;
		if (level>1 && level>engine.debugLevel) return;

		if (level<2 && engine.debugLevel<=5){
			engine.log(level,text);
		}else if (engine.debugLevel>=5){
			if (player!=null) player.log(level,text+" [audioqueue "+queueTypeName()+" packetcount: "+PhoneEngine2.toStr(getPacketCount())+" packetsize: "+PhoneEngine2.toStr(getPacketSize())+"]");
			else if (recorder!=null) recorder.log(level,text+" [audioqueue "+queueTypeName()+" packetcount: "+PhoneEngine2.toStr(getPacketCount())+" packetsize: "+PhoneEngine2.toStr(getPacketSize())+"]");
			else engine.log(level,text+" [audioqueue "+queueTypeName()+" packetcount: "+PhoneEngine2.toStr(getPacketCount())+" packetsize: "+PhoneEngine2.toStr(getPacketSize())+"]");
		}else{
			engine.log(level,text+" [audioqueue "+queueTypeName()+" packetcount: "+PhoneEngine2.toStr(getPacketCount())+" packetsize: "+PhoneEngine2.toStr(getPacketSize())+"]");
		}
	}

	public static String typeName(int type){
		switch(type){
		case TYPE_PLAY_DECODE:
			return "PlayDecode";
		case TYPE_PLAY_IO:
			return "PlayIO";
		case TYPE_REC_PREPROCESS:
			return "RecPreprocess";
		case TYPE_REC_ENCODE:
			return "RecEncode";
		case TYPE_REC_SEND:
			return "RecSend";
		case TYPE_UNKNOWN:
			return "Unknown";

		default:
			return "Unknown";
		}
	}

	String queueTypeName(){
		return typeName(queueType);
	}

	/**
	 * Runs only at debugLevel 5 and above with at least one counted packet. The array is created
	 * with -1 in every slot so types without data stay marked; e.g. statTimeSum 30 over statCount
	 * 10 stores 3 ms. The sums are then reset so the next report covers a fresh interval.
	 */
	public void reportStats(){
		try{
			if (engine.debugLevel>=5 && statCount>0){
				if (engine.queueProcessTimes==null){
					engine.queueProcessTimes=new int[5];
					for(int intI=0;intI<5;intI++){
						engine.queueProcessTimes[intI]=-1;
					}
				}

				engine.queueProcessTimes[queueType]=(int)(statTimeSum/statCount);

				if (engine.debugLevel>=5) log(5,"EVENT, audio queue stats avglength: "+PhoneEngine2.longToStr(statLengthSum/statCount)+" avgtime: "+PhoneEngine2.longToStr(statTimeSum/statCount)+" allpackets: "+PhoneEngine2.longToStr(statCount));

				statCount=0;
				statLengthSum=0;
				statTimeSum=0;
			}
		}catch(Throwable ex){
		}
	}


	public void shutdown(){
		try{
			// Stats are reported only on the first shutdown, since stopped is set right after.
			if (!stopped) reportStats();

			stopped = true;
			wakeWaiters();
		}catch(Throwable ex){
		}
	}


	/**
	 * Only flags the clear; run empties the list on its next pass, and getPacketCount reports 0
	 * until then. source appears only in the log.
	 */
	public void clearAll(int source){
		try{
			if (engine.debugLevel>=9) log(9,"EVENT, audio queue clear all a from: "+PhoneEngine2.toStr(source));
			clearRequested=true;

			lastActivity=PhoneEngine2.now();

			synchronized(packets){
				packets.notifyAll();
			}
		}catch(Throwable ex){
		}
	}

	/**
	 * run discards the next packet it takes and up to two more, as getPacketCount already
	 * anticipates.
	 */
	public void requestDrop(int source){
		if (engine.debugLevel>=9) log(9,"EVENT, audio queue dropp a from: "+PhoneEngine2.toStr(source));

		dropRequested=true;
		lastActivity=PhoneEngine2.now();
	}

	/**
	 * Removes the oldest packets under the list lock so at most num remain; e.g. 10 packets with
	 * num 3 removes 7, while num at or above the size removes nothing.
	 */
	public void dropAllButLast(int num){
		try{
			if (engine.debugLevel>=9) log(9,"EVENT, audio queue dropp keep: "+PhoneEngine2.toStr(num));

			lastActivity=PhoneEngine2.now();

			synchronized(packets){
				int numdrop=packets.size()-num;

				if (numdrop<1) return;
				for(int intI=0;intI<numdrop;intI++){
					packets.remove(0);
				}
			}

			lastActivity=PhoneEngine2.now();

		}catch(Throwable ex){
		}
	}

	/**
	 * True only within 100 ms after the last clear or drop; a negative difference, as when the
	 * clock goes back, counts as inactive.
	 */
	public boolean isRecentlyActive(){
		if (lastActivity==0) return false;

		if (PhoneEngine2.now()-lastActivity<100 && PhoneEngine2.now()-lastActivity>=0) return true;
		else return false;
	}


	/**
	 * With a drop pending this subtracts what run will remove: the taken packet, the head, and a
	 * middle packet when more than 3 remain. Example: 6 becomes 5, then 4, then 3, matching run; 2
	 * becomes 0.
	 */
	public int getPacketCount(){
		try{
			if (clearRequested) return 0;
			int len=packets.size();

			if(dropRequested && len>0){
				if(--len>0) len--;
				if(len>3) len--;
			}

			return len;
		}catch(Throwable ex){
			return 1; //Reports at least one queued packet so that callers keep going.
		}
	}

	/**
	 * An estimate only: the adjusted count times the blended average size.
	 */
	public int estimateBufferedBytes(){
		return getPacketCount()*getPacketSize();
	}

	/**
	 * Blends the processed-length average with the running add average; e.g. 160 and 320 give 240.
	 * Falls back to avgPacketSize, then to 64, when the result is below 1.
	 */
	public int getPacketSize(){
		try{
			int ret=0;
			if(statCount>0){
				ret=(int)((statLengthSum/statCount)+avgPacketSize)/2;
			}

			if(ret<1){
				ret=avgPacketSize;
				if(ret<1) ret=64;
			}

			return ret;
		}catch(Throwable ex){
			return avgPacketSize;
		}
	}

	public void wakeWaiters(){
		try{
			if (packets==null) return;
			synchronized(packets){
				packets.notifyAll();
			}
		}catch(Throwable ex){
			try{
				//If the waiters can't be woken directly, add a dummy packet so that one of them can continue.
				AudioPacket p=new AudioPacket();
				p.timestamp=98222; //marks the packet as a dummy
				// takePacket recognises this packet by its timestamp and null data and returns
				// null in its place.
				addPacket(p);
			}catch(Throwable ex2){

			}
		}
	}


	//Process a new data packet. Returns true if successful, or false if not.
	boolean processPacket(AudioPacket p){
		try{
			if (stopped) return false;

			// processStart and processTime are fields so a long call can be logged with its
			// duration after it returns.
			processStart=PhoneEngine2.now();

			boolean ret=true;

			if (engine.debugLevel>=5 && (processStage<1 || engine.debugLevel>=11)) log(5,"EVENT, AudioQueue process "+p.describe());
			// processStage limits the per-packet logs to the first packet (stage 1) and the first
			// timing (stage 2) unless debugLevel is 11 or more.
			if(processStage<1) processStage=1;

			// Only the decode branch takes its result from the callee; the other branches keep ret
			// true. A missing player or recorder for the type returns false without processing.
			switch(queueType){
			case TYPE_PLAY_DECODE:
				if (player==null) return false;
				ret=player.playData(p.data,p.length,p.lost,p.ec,p.marker,p.timestamp);
				break;
			case TYPE_PLAY_IO:
				if (player==null) return false;
				player.writeData(p.data, p.length, p.timestamp);
				break;
			case TYPE_REC_PREPROCESS:
				if (recorder==null) return false;
				recorder.preprocess(p.data,p.length);
				break;
			case TYPE_REC_ENCODE:
				if (recorder==null) return false;
				recorder.encode(p.data,p.length);
				break;
			case TYPE_REC_SEND:
				if (recorder==null) return false;
				recorder.send(p.data,p.length);
				break;
			default:
				log(3,"WARNING, invalid audioqueue type "+PhoneEngine2.toStr(queueType));
			}


			// Timing and statistics are kept only at debugLevel 5 and above, so reportStats has
			// nothing to report below that.
			if (engine.debugLevel>=5){
				processTime=(PhoneEngine2.now()-processStart);

				if (engine.debugLevel>=3 && processTime>800){
					log(3,"WARNING, AudioQueue process took "+PhoneEngine2.longToStr(processTime)+" msec for "+p.describe());
				}
				else if (engine.debugLevel>=5 && (processStage<2 || (processTime>10 && engine.debugLevel>=11))) log(3,"EVENT, AudioQueue process took "+PhoneEngine2.longToStr(processTime)+" msec for "+p.describe());
				if(processStage<2) processStage=2;

				// Packets shorter than 10 bytes are left out of the averages.
				if(p.length>=10){
					statLengthSum+=p.length;
					statCount++;
					statTimeSum+=processTime;
				}
			}

			return ret;
		}catch (Throwable e) {
			engine.logException(3,"AudioQueueProcess",e);
		}

		return false;
	}

	//Add a new data packet to the internal queue. Returns true if the packet was actually added, or false if not.
	public boolean addPacket(AudioPacket packet){
		boolean added=false;

		try{
			if (packets==null) return false;

			if (packet==null) return false;

			if (engine.debugLevel>=5 && (firstAdd || engine.debugLevel>=11)) log(5,"EVENT, AudioQueue add "+packet.describe());
			firstAdd=false;

			//Running average of the packet length.
			if(packet.length>0){
				if(avgInitialized == false){
					avgPacketSize = packet.length;
					avgInitialized = true;
				}
				else{
					// Weights the old average four fifths and the new length one fifth; e.g.
					// average 160 with a 320 byte packet gives (640+320)/5 = 192.
					avgPacketSize = (avgPacketSize * 4 + packet.length) / 5;
				}
			}

			synchronized(packets){

				int queuesize=packets.size();

				// Three thresholds against maxQueueSize: above a third adds 1 to congestion, above
				// half adds 3 in all, above the full size drops packets. Example with maxQueueSize
				// 30: 11 packets adds 1, 16 adds 3, 31 overflows.
				if (queuesize*3>engine.maxQueueSize && !stopped && !engine.shuttingDown){

					congestion++;

					if (queuesize*2>engine.maxQueueSize){
						congestion+=2;
						if(queuesize>engine.maxQueueSize){
							//We have too many packets in the queue.
							try{

								// overflowCount decays by the time since the list last ran empty:
								// under 10 s it resets to 0, under 30 s it is capped at 3 and
								// lowered by one, under 60 s lowered by one, otherwise kept.
								if(overflowCount>0 && idleSince!=0){

									if ((PhoneEngine2.now() - idleSince)<10000){
										//reset the drop progression
										overflowCount=0;
									}else if ((PhoneEngine2.now() - idleSince)<30000){
										//decrease the drop progression
										if(overflowCount>3) overflowCount=3;
										overflowCount--;
									}else if ((PhoneEngine2.now() - idleSince)<60000){
										//decrease the drop progression with small steps
										overflowCount--;
									}else{
									}
								}

								overflowCount++;
								congestion=150;

								int drop=0;

								// While the call state is below 12 only the newest 4 are kept, and
								// the same holds for recording queues with keepQueue set.
								// Otherwise a third is dropped, a half after the second overflow
								// and two thirds after the third, each only when the list has not
								// run empty within 20 s or 40 s. Example: 31 packets, first
								// overflow, drops 10.
								if(recorder!=null && recorder.call!=null && recorder.call.state<12
										|| player!=null && player.call!=null && player.call.state<12){
									drop=queuesize-4;
								}else if (queueType==TYPE_REC_PREPROCESS
										|| queueType==TYPE_REC_ENCODE
										|| queueType==TYPE_REC_SEND){

									if(recorder!=null && recorder.call!=null && recorder.call.settings!=null && recorder.call.settings.keepQueue){
										drop=queuesize-4;
									}else{
										if(overflowCount > 2 && ((idleSince==0) || ((PhoneEngine2.now() - idleSince)>40000))){
											drop=queuesize*2/3;
										}else if (overflowCount > 1 && ((idleSince==0) || ((PhoneEngine2.now() - idleSince)>20000)) ){
											drop=queuesize/2;
										}else{
											drop=queuesize/3;
										}
									}
								}else{

									if(overflowCount > 2 && ((idleSince==0) || ((PhoneEngine2.now() - idleSince)>40000))){
										drop=queuesize*2/3;
									}else if (overflowCount > 1 && ((idleSince==0) || ((PhoneEngine2.now() - idleSince)>20000)) ){
										drop=queuesize/2;
									}else{
										drop=queuesize/3;
									}
								}

								if (engine.debugLevel>=3) log(3,"WARNING,"+queueTypeName()+" queue size overflow "+PhoneEngine2.toStr(packets.size())+" ("+PhoneEngine2.toStr(getPacketSize())+"). dropp "+PhoneEngine2.toStr(drop)+" packets");

								// If removal left more than intended, the whole list is cleared.
								int countnow=packets.size();
								int countwanted=countnow-drop;

								for(int intI=0;intI<drop;intI++){
									packets.remove(0);
								}

								countnow=packets.size();

								if (countnow>countwanted){
									if (engine.debugLevel>=3) log(3,"WARNING,"+queueTypeName()+" queue remove failed ("+PhoneEngine2.toStr(packets.size())+"/"+PhoneEngine2.toStr(countwanted)+")");
									packets.clear();
								}
							}catch(Throwable ex2){
								engine.logException(3,"AudioQueueAddDataOverflow",ex2);
								// Any failure during dropping also ends in a full clear.
								try{
									//best effort only
									packets.clear();
								}catch(Throwable ex3){

								}
							}
						}
					}


					//early congestion state
					if (congestion>200 && ((idleSince==0) || ((PhoneEngine2.now() - idleSince)>20000) )  ){
						if (engine.debugLevel>=5) log(5,"EVENT,"+queueTypeName()+" queue size is "+PhoneEngine2.toStr(packets.size())+" ("+PhoneEngine2.toStr(getPacketSize())+"). dropp one packet on subshigh "+PhoneEngine2.toStr(congestion));
						// Reached once congestion passes 200, e.g. 17 further adds at +3 from 150
						// while the list stays above half; the oldest packet is dropped and the
						// score returns to 150.
						congestion=150;
						try{packets.remove(0);}catch(Throwable ex){}
					}
				}else if(congestion>0){
					if(queuesize<1) congestion=0;
					else if(queuesize<4){
						if(congestion>100) congestion=100;
						congestion=congestion/2;
					} else if( queuesize< engine.maxQueueSize/5){
						if(congestion>160) congestion=160;
						congestion--;
					}
				}

				// The new packet is appended after any dropping, so an add only fails through an
				// exception or a missing list or packet.
				packets.add(packet);
				added=true;

				packets.notifyAll();
			}

			// audioQueueStarted is reported once per queue, the first time a call in state 11 to
			// 14 is seen; run raising warningLevel to 4 also ends these checks.
			if (warningLevel<3 && !stopped && !engine.shuttingDown){
				if (player!=null && player.call!=null && player.call.state>=11 && player.call.state<15) {
					warningLevel=3;
					engine.audioQueueStarted(this,"audioqueue02 "+queueTypeName());
				}else if (recorder!=null && recorder.call!=null && recorder.call.state>=11 && recorder.call.state<15){
					warningLevel=3;
					engine.audioQueueStarted(this,"audioqueue03 "+queueTypeName());
				}
			}
		}catch(Throwable ex) {
			engine.logException(3,"AudioQueueAddData",ex);
		}

		return added;
	}


	//Remove a data packet from the internal queue and return the data in it. Returns null if we have no packets or if an error occurs.
	public AudioPacket takePacket(){
		try{
			if (packets==null) return null;

			AudioPacket p=null;

			synchronized(packets){
				// Waits in 100 ms slices, 10 ms while shutting down, so stopped is seen even
				// without a notify; each empty pass records idleSince and zeroes congestion.
				while (packets!=null && packets.isEmpty() && !stopped) {
					idleSince=PhoneEngine2.now();
					congestion=0;

					if (engine.shuttingDown) packets.wait(10);
					else packets.wait(100);
				}

				if (packets!=null && !packets.isEmpty()){
					p=(AudioPacket)packets.remove(0);

					//dummy packets are not returned
					if(p!=null && p.timestamp==98222 && p.data==null) p=null;
				}

			}

			return p;
		}catch (Throwable e) {
			if (!engine.shuttingDown) engine.logException(3,"AudioQueueGetData",e);
		}

		return null;
	}

	/**
	 * Loop order per pass: honour a clear, take a packet, honour a drop, report audio start once,
	 * then process; a failure logs the stage and pauses 20 ms.
	 */
	public void run() {
		try{
			engine.registerThread("AudioQueue_"+queueTypeName());

			if (engine.debugLevel>=5) log(5,"EVENT, start audio queue");

			warningLevel=0;
			running=true;


			while (!stopped) {
				int stage=2;
				try{
					stage=17;
					// When the list is already empty, the clear turns into a drop request so the
					// next packet taken is discarded.
					if(clearRequested){
						clearRequested=false;
						if (engine.debugLevel>=9) log(9,"EVENT, audio queue clear all b");

						stage=101;
						if (!packets.isEmpty()){
							stage=102;
							synchronized(packets){
								packets.clear();
							}
						}
						else dropRequested=true;

						lastActivity=PhoneEngine2.now();

						if (stopped) break;
					}

					AudioPacket p=takePacket();
					stage=18;

					// The taken packet is discarded, then the head, then a middle packet when more
					// than 3 remain; e.g. 5 left after the take end as 3, with numdrop 3. numdrop
					// starts at 1 for the taken packet.
					if(dropRequested || clearRequested){
						lastActivity=PhoneEngine2.now();

						int numdrop=1;
						p=null;

						if (!packets.isEmpty()){
							stage=102;
							synchronized(packets){
								if(packets.size()>0){
									packets.remove(0);
									numdrop++;
									if(packets.size()>3){ //drop additional to make room
										packets.remove(packets.size()/2);
										numdrop++;
									}
								}
							}
						}

						dropRequested=false;

						lastActivity=PhoneEngine2.now();

						if (engine.debugLevel>=9) log(9,"EVENT, audio queue dropp b "+PhoneEngine2.toStr(numdrop));
					}


					if (p != null){

						if (stopped) break;

						// audioStarted is reported once per queue when the call state is 11 to 14;
						// warningLevel 4 blocks repeats here and in addPacket.
						if (warningLevel<4){
							if (player!=null && player.call!=null && player.call.state>=11 && player.call.state<15) {
								warningLevel=4;
								stage=104;
								engine.audioStarted("audioqueue2 "+queueTypeName());
							}else if (recorder!=null  && recorder.call!=null && recorder.call.state>=11 && recorder.call.state<15){
								warningLevel=4;
								stage=104;
								engine.audioStarted("audioqueue3 "+queueTypeName());
							}
						}

						stage=19;

						processPacket(p);
					}

					stage=20;

				}catch (Throwable e) {
					engine.logException(3,"AudioQueuethread "+PhoneEngine2.toStr(stage),e);

					if (!stopped) PhoneEngine2.pause(20);
				}
			}

			if (!engine.shuttingDown) if (engine.debugLevel>=5) log(5,"EVENT, stop audio queue "+PhoneEngine2.toStr(queueId));
			// Sets stopped and wakes any waiter once the loop has exited.
			shutdown();
		}catch(Throwable ex){
			PhoneEngine2.handleErrorMessage("FATALCATCH: gh45fff");
		}

		running=false;
	}

}
