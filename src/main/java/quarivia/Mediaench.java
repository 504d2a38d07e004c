/*
 * Loads a native media library and exposes its audio, UPnP and processing functions to a
 * PhoneEngine2 owner. A Mediaench thread calls loadLib once. loadLib looks for the library in the
 * system path, in exact file paths or as a web download, then initializes it and moves state
 * through 1 to 5. Most wrappers forward to a native call only after state reaches 4 and the
 * reported version is high enough; otherwise they return a sentinel value. Errors go to
 * owner.handleError. Static fields (maxState, timestamps, upnpState, headsetState) are shared by
 * every instance in the JVM.
 */
package quarivia;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * The thread body runs loadLib once and then sleeps until shutdown sets stopped. It is started
 * from the constructor only when no instance has yet begun loading.
 */
public class Mediaench extends Thread
{
/**
 * Receives every error and log line, and supplies the settings and the recFailCount and
 * playFailCount counters that these wrappers update.
 */
PhoneEngine2 owner=null;
/**
 * Set by shutdown on another thread and polled by run's sleep loop and by loadLibFromWeb. It is
 * volatile so that both see the change.
 */
volatile boolean stopped=false;

/**
 * Native entry points, each taking an instance id first. Library-wide calls such as GInit,
 * GetVersion and GDestroy are passed 0 by the code below.
 */
public static native int    GInit               (int id,int debug);
public static native int    GDestroy            (int id);
public static native int    GetVersion          (int id);
public static native int    GDisableCommDevice  (int id);
public static native int    GUPNP               (int id,int maxport,int disable);
public static native int    GSetLoglevel        (int id,int level);
public static native int    GSetJittersize      (int id,int size);
public static native int    GSetSpeedup         (int id,int valul);
public static native int    GGetUPNPExtIp       (int id, byte[] buf);
public static native int    GMizuSpeexInit      (int id,int samplerate,int bitrate,int vbr,int complexity,int vad, float noiseSuppress, int enableWindow, int enableAdaptade);
public static native int    GMizuSpeexDestroy   (int id);
public static native int    GMizuSpeexProcess   (int id,byte [] in,int insize,byte [] out,int outsize);
public static native int    GAudioCheckVolume   (int id);
public static native int    GAudioRecInit       (int id, byte[] devname, int devnamelength, int samplerate,int bwait);
public static native int    GAudioRecOpen       (int id);
public static native int    GAudioRecClose      (int id);
public static native int    GAudioRecRead       (int id, byte[] audio, int offset, int length);
public static native int    GAudioRecDevList    (int id, byte[] str, int maxlen);
public static native int    GAudioPlayInit      (int id, byte[] devname, int devnamelength, int samplerate,int bwait);
public static native int    GAudioPlayOpen      (int id);
public static native int    GAudioPlayClose     (int id);
public static native int    GAudioPlayWrite     (int id, byte[] audio, int length);
public static native int    GAudioPlayGetQueue  (int id);
public static native int    GAudioPlayGetSpeedup(int id);
public static native int    GAudioPlayDevList   (int id, byte[] str, int maxlen);
public static native int    GDefDevIsHeadset    (int id);
public static native int    GGetIfIdle          (int id,int iface);
public static native int    GUTFTest            (int id,byte buf[]);

/**
 * Skipped, returning 0, until the library is initialized (state 4) and reports version 5 or later;
 * any other value comes from the native call.
 */
public int disableCommDevice(int id)
{try{
    if(state<4 || version<5) return 0;
    if(state<4) return 0;
    return GDisableCommDevice(id);
}catch(Throwable e){owner.handleError(3,"mediaench.DisableCommDevice",e);}
return 0;
}

/**
 * Forwards owner.logLevel to the library. loadLib calls this right after reaching state 4 when the
 * version is 8 or more.
 */
public void setLogLevel()
{try{
    if(state<4 || version<8) return;
    GSetLoglevel(0, owner.logLevel);
}catch(Throwable e){owner.handleError(4,"mediaench.SetLoglevel",e);}
}

/**
 * A silent no-op below version 24 or before initialization.
 */
public void setJitterSize(int size)
{try{
    if(state<4 || version<24) return;
    GSetJittersize(0,size);
}catch(Throwable e){owner.handleError(4,"mediaench.SetJittersize",e);}
}

/**
 * A silent no-op below version 26 or before initialization.
 */
public void setSpeedup(int val)
{try{
    if(state<4 || version<26) return;
    GSetSpeedup(0,val);
}catch(Throwable e){owner.handleError(4,"mediaench.SetSpeedup",e);}
}

/**
 * Runs its mapping at most once per JVM. upnpState starts at -1 and is set to 0 before mapping, so
 * every later call returns -1 at the first check. The result is 1 when the base port was mapped, 0
 * when mapping was tried and failed, and -1 when skipped.
 */
public int checkUpnp()
{try{
    if(upnpState>=0 || PhoneEngine2.useUpnp<1) return -1;
    if(state<4 || version<5) return -1;
    int basePort=owner.getBasePort();
    if(basePort<7) return -1;
    upnpState=0;
    // For example, base port 5060 maps 5060 and, only if that succeeds, 5062, 5064 and 5066. The
    // results of the three extra mappings are not checked.
    int mappedPort=mapUpnpPort(0,basePort,0);
    if(mappedPort>0)
    {
        upnpState=1;
        if(owner.logLevel>=4) owner.log(4,"EVENT,upnp port assigment succeed "+PhoneEngine2.intToStr(mappedPort));
        mapUpnpPort(0,basePort+2,0);
        mapUpnpPort(0,basePort+4,0);
        mapUpnpPort(0,basePort+6,0);
    }
    else
    {
        if(owner.logLevel>=4) owner.log(4,"EVENT,upnp port assigment failed "+PhoneEngine2.intToStr(mappedPort));
    }
    // The external address is queried whether or not the mapping succeeded.
    String h=getUpnpExtIp(0);
    // Rejects an address shorter than 4 characters, one starting with '0', loopback, all-zeros or
    // one failing owner.isValidIp; nothing is registered then.
    if(h==null || h.length()<4 || h.charAt(0)=='0' || h.equals("127.0.0.1") || h.equals("0.0.0.0") || !owner.isValidIp(h)) return upnpState;
    // owner.externalIp is only overwritten for an address the owner does not already know, but the
    // address is registered either way.
    if(!owner.isIpKnown(h)) owner.externalIp=h;
    owner.registerExternalIp(h);
    return upnpState;
}catch(Throwable e){owner.handleError(3,"mediaench.CheckUPNP",e);}
return upnpState;
}

/**
 * Returns the native result, which checkUpnp treats as success when positive. Returns 0 when
 * skipped or when the call throws.
 */
public int mapUpnpPort(int id,int maxport,int disable)
{try{
    if(state<4 || version<5) return 0;
    if(state<4) return 0;
    return GUPNP(id,maxport,disable);
}catch(Throwable e){owner.handleError(3,"mediaench.GUPNP",e);}
return 0;
}

/**
 * The native call fills at most the 90-byte buffer and returns the byte count. Non-positive
 * counts, skipped calls and errors all yield an empty string.
 */
public String getUpnpExtIp(int id)
{try{
    if(state<4 || version<5) return "";
    byte [] buf=new byte[90];
    if(state<4) return "";
    int len=GGetUPNPExtIp(id,buf);
    if(len<=0) return "";
    String h=PhoneEngine2.bytesToString(buf,0,len);
    if(h==null) return "";
    return h;
}catch(Throwable e){owner.handleError(3,"mediaench.GetUPNPExtIp",e);}
return "";
}

/**
 * Needs only state 3 (library loaded), not 4. It can therefore run even when GetVersion reported
 * below 2 and the audio wrappers stay disabled.
 */
public int speexInit(int id, int samplerate,int bitrate,int vbr,int complexity,int vad, float noiseSuppress,int enableWindow, int enableAdaptade)
{try{
    if(state<3) return 0;
    if(state<3) return 0;
    return GMizuSpeexInit(id, samplerate, bitrate, vbr, complexity, vad, noiseSuppress, enableWindow, enableAdaptade);
}catch(Throwable e){owner.handleError(3,"mediaench.SpeexInit",e);}
return 0;
}

/**
 * No try/catch here: any Throwable from the native call reaches the caller.
 */
public int speexDestroy(int id)
{
    if(state<3) return 0;
    if(state<3) return 0;
    return GMizuSpeexDestroy(id);
}

/**
 * Like speexDestroy, a native failure propagates to the caller instead of going to handleError.
 */
public int speexProcess(int id, byte []in,int insize,byte []out,int outsize)
{
    if(state<3) return 0;
    if(state<3) return 0;
    return GMizuSpeexProcess(id,in,insize,out,outsize);
}

/**
 * Returns -7 before initialization. A null device name is sent as an empty byte array.
 */
public int audioRecInit(int id, String devname, int samplerate,int bwait)
{try{
    if(state<4) return -7;
    if(devname==null) devname="";
    byte [] b=PhoneEngine2.stringToBytes(devname);
    int nameLen=b.length;
    if(nameLen<0 || nameLen>5000) nameLen=0;
    if(state<4) return -7;
    // recordStartTime is stamped before the native call and zeroed after it. It is static, so
    // overlapping calls from other instances keep the earliest stamp.
    if(recordStartTime==0) recordStartTime=PhoneEngine2.now();
    int ret=GAudioRecInit(id,b,b.length,samplerate,bwait);
    // When the owner disallows the communication device, a successful init is followed by a direct
    // native disable, which needs version 5.
    if(!owner.isCommDeviceAllowed() && ret>0 && version>=5 && state>=4) GDisableCommDevice(id);
    recordStartTime=0;
    // A failed init raises recFailCount by 100 while it is below 500. From -3 that gives 97, well
    // above the 30 at which isUsable rejects native audio.
    if(ret<=0)
    {
        if(owner.recFailCount<500) owner.recFailCount+=100;
    }
    return ret;
}
catch(Throwable e){
    owner.handleError(3,"mediaench.AudioRec_Init",e);}
return 0;
}

/**
 * Returns -391 before initialization and -392 if anything throws. A native result of 2 means the
 * device opened using its fallback, which only changes the log line.
 */
public int audioRecOpen(int id)
{
try{
    if(state<4) return -391;
    if(owner.logLevel>=5) log(5,"EVENT, mediaench open record "+PhoneEngine2.intToStr(id));
    if(state<4) return 0;
    if(recordStartTime==0) recordStartTime=PhoneEngine2.now();
    int ret=GAudioRecOpen(id);
    recordStartTime=0;
    if(owner.logLevel>=5) log(5,"EVENT, mediaench open record done "+PhoneEngine2.intToStr(id));
    if(ret<=0)
    {
        // Same +100 penalty as a failed init.
        if(owner.recFailCount<500) owner.recFailCount+=100;
        if(owner.logLevel>=5) owner.log(5,"WARNING,audiorec open error: "+PhoneEngine2.intToStr(ret));
    }
    else{
        if(ret==2){
            if(owner.logLevel>=5) owner.log(5,"EVENT,audiorec opened with failback");
        }
    }
    return ret;
}
catch(Throwable e){
    owner.handleError(3,"mediaench.AudioRec_Open",e);}
return -392;
}

public int audioRecClose(int id)
{try{
    if(state<4) return 0;
    if(state<4) return 0;
    if(recordStartTime==0) recordStartTime=PhoneEngine2.now();
    int ret=GAudioRecClose(id);
    recordStartTime=0;
    // Clears the owner's recorder reference only when it points at this instance and the same id,
    // so closing another stream leaves it set.
    if(owner.recorder==this && id==owner.recorderId) owner.recorder=null;
    return ret;
}
catch(Throwable e){
    owner.handleError(3,"mediaench.AudioRec_Close",e);}
return 0;
}

/**
 * Error codes: -301 not initialized, -302 null buffer, -304 on a Throwable. Any other value is the
 * native byte count or error.
 */
public int audioRecRead(int id, byte []buffer, int offset, int maxlength)
{
try{
    if(state<4) return -301;
    if(buffer==null) return -302;
    if(state<4) return -303;
    if(recordStartTime==0) recordStartTime=PhoneEngine2.now();
    int rtv=GAudioRecRead(id,buffer,offset,maxlength);
    if(rtv>0)
    {
        // Successes drive the counter down: the first success resets anything above -3 to -3, and
        // each further one subtracts 6 (-3, -9, -15...).
        if(owner.recFailCount>-3) owner.recFailCount=-3;else owner.recFailCount-=6;
    }
    else
    {
        // A failure resets a negative streak to -3, then counts up by 1. From -3 it takes 34
        // consecutive failures to pass isUsable's limit of 30.
        if(owner.recFailCount<-3) owner.recFailCount=-3;else owner.recFailCount++;
        // now minus recordStartTime here gives how long the failed native read took, since the
        // stamp is cleared only afterwards.
        if(owner.logLevel>8) owner.log(9,"WARNING, winaudio read failed "+PhoneEngine2.intToStr(rtv)+" "+PhoneEngine2.intToStr(offset)+" "+PhoneEngine2.intToStr(maxlength)+" "+PhoneEngine2.longToStr(PhoneEngine2.now()-recordStartTime));
    }
    recordStartTime=0;
    return rtv;
    }
    catch(Throwable e){
        owner.handleError(3,"mediaench.AudioRec_Read",e);
        return -304;
}
}

/**
 * The buffer has 9000 bytes but the library is told 8192, so the result is at most 8192 bytes
 * decoded by owner.decodeString.
 */
public String audioRecDevList(int id)
{try{
    if(state<4 || version<5) return "";
    byte [] buf=new byte[9000];
    if(state<4) return "";
    int len=GAudioRecDevList(id,buf,8192);
    if(len<=0) return "";
    String h=owner.decodeString(buf,0,len);
    if(h==null) return "";
    return h;
}catch(Throwable e){owner.handleError(3,"mediaench.AudioRecDevList",e);} 
return "";
}

/**
 * Builds a fixed 10-character string, 'x' followed by nine non-ASCII Latin characters, without
 * touching the native library. The zero entries from index 10 on are outside the copied range.
 */
public String getLabel()
{
    char arr[]= new char[128];
    arr[0]='x';arr[1]='\u00e1' ;arr[2]='\u00f3' ;arr[3]='\u00e9';arr[4]='\u00ed' ;arr[5]='\u00f3' ;arr[6]='\u00fa';arr[7]='\u00d1' ;arr[8]='\u00bf' ;arr[9]='\u00ba' ;arr[10]=0 ;arr[11]=0 ;arr[12]=0 ;    
    String h=new String(arr,0,10);
    if(h!=null) return h;
    return "";
} 

/**
 * Reads up to 128 bytes from the native test and decodes them as ISO-8859-1, one character per
 * byte.
 */
public String utfTest()
{
    try{
    if(state<4 || version<5) return "";
    byte [] buf=new byte[128];
    if(state<4) return "";
    int len=GUTFTest(0,buf);
    String h;
    if(len<=0) return "";
    h=new String(buf,0,len,"ISO_8859_1");
    if(h==null) return "";
    return h;
}catch(Throwable e)
{owner.handleError(3,"mediaench.UTFTest",e);}
return "";
}


/**
 * Unlike audioRecInit, returns 0 rather than a negative code before initialization.
 */
public int audioPlayInit(int id, String devname, int samplerate,int bwait)
{try{
    if(state<4) return 0;
    if(devname==null) devname="";
    byte [] b=PhoneEngine2.stringToBytes(devname);
    int nameLen=b.length;
    if(nameLen<0 || nameLen>5000) nameLen=0;
    if(state<4) return 0;
    if(playStartTime==0) playStartTime=PhoneEngine2.now();
    int ret=GAudioPlayInit(id,b,b.length,samplerate,bwait);
    playStartTime=0;
    if(ret<=0)
    {
        // Playback failures add 100 to playFailCount, and isUsable rejects it above 5, so one
        // failed init disables native audio.
        if(owner.playFailCount<500) owner.playFailCount+=100;
    }
    return ret;
}
catch(Throwable e){owner.handleError(3,"mediaench.AudioPlay_Init",e);}
return 0;
}

/**
 * Returns -813 before initialization and -814 if anything throws.
 */
public int audioPlayOpen(int id)
{try{
    if(state<4) return -813;
    if(owner.logLevel>=5) log(5,"EVENT, mediaench open playback "+PhoneEngine2.intToStr(id));
    if(state<4) return 0;
    if(playStartTime==0) playStartTime=PhoneEngine2.now();
    int ret=GAudioPlayOpen(id);
    playStartTime=0;
    if(owner.logLevel>=5) log(5,"EVENT, mediaench open playback done "+PhoneEngine2.intToStr(id));
    if(ret<=0)
    {
        if(owner.playFailCount<500) owner.playFailCount+=100;
    }
    return ret;
    }
    catch(Throwable e){owner.handleError(3,"mediaench.AudioPlay_Open",e);}
    return -814;
}

public int audioPlayClose(int id)
{try{
    if(state<4) return 0;
    if(state<4) return 0;
    if(playStartTime==0) playStartTime=PhoneEngine2.now();
    int ret=GAudioPlayClose(id);
    playStartTime=0;
    // Drops the owner's player reference only when it is this instance with the same id.
    if(owner.player==this && id==owner.playerId)
    {
        owner.player=null;
    }
    return ret;
    }
    catch(Throwable e){
        owner.handleError(3,"mediaench.AudioPlay_Close",e);
    }
    return 0;
}

public int audioPlayWrite(int id, byte []buffer, int maxlength)
{
try{
    if(state<4) return 0;
    // Accepts 1 to 3840 bytes, but below version 10 only up to 2999. For example, 3200 bytes are
    // written on version 10 and rejected with 0 on version 9.
    if(maxlength<1 || maxlength>3840 || (maxlength>=3000 && version<10))
    {
        if(owner.logLevel>=5) log(5,"ERROR, audio write buffer size is "+PhoneEngine2.intToStr(maxlength));
        return 0;
    }
    if(state<4) return 0;
    if(playStartTime==0) playStartTime=PhoneEngine2.now();
    int rtv=GAudioPlayWrite(id,buffer,maxlength);
    playStartTime=0;
    if(rtv==-105)
    {//out full, reported once until a write succeeds
        // outputFull true means the next full-buffer result may be logged. Logging clears it and a
        // successful write sets it again, so a run of full results logs only once.
        if(outputFull==true)
        {
            outputFull=false;
            if(owner.logLevel>=5) owner.log(5,"EVENT,(warn) audio out is full");
        }
    }
    else{
        if(rtv>0)
        {
            outputFull=true;
            // The counter stops decreasing once it is at or below -500 (for example -497 becomes
            // -503, then stays there).
            if(owner.playFailCount>-3) owner.playFailCount=-3;else if(owner.playFailCount>-500) owner.playFailCount-=6;
        }
        else
        {
            // From -3, nine consecutive failures reach 6, which makes isUsable reject native audio
            // (limit 5). The counter is capped near 500.
            if(owner.playFailCount<-3) owner.playFailCount=-3;else if(owner.playFailCount<500) owner.playFailCount++;
            if(owner.logLevel>8) owner.log(9,"WARNING, winaudio write failed "+PhoneEngine2.intToStr(rtv));
        }
    }
    return rtv;
}
catch(Throwable e){
        owner.handleError(3,"mediaench.AudioPlay_Write",e);
    }
return 0;
}

/**
 * Returns -1 both before initialization and on error, so callers cannot tell these apart from a
 * native -1.
 */
public int audioPlayGetQueue(int id)
{
try{
    if(state<4) return -1;
    if(state<4) return -1;
    return GAudioPlayGetQueue(id);
}
catch(Throwable e){owner.handleError(3,"mediaench.AudioPlay_GetQueue",e);}
return -1;
}

/**
 * Returns -3 before initialization, -2 below version 27, -4 on error, else the native value.
 * speedupName maps these codes.
 */
public int audioPlayGetSpeedup(int id)
{
try{
    if(state<4) return -3;
    if(version<27) return -2;
    if(state<4) return -3;
    return GAudioPlayGetSpeedup(id);
}
catch(Throwable e){owner.handleError(3,"mediaench.AudioPlayGetSpeedup",e);}
return -4;
}

/**
 * Native 0, 1 and -1 plus the three local error codes get names. Any other value becomes "unknown"
 * followed by the number, for example 5 becomes "unknown5".
 */
public String speedupName(int id)
{
    int speedup=audioPlayGetSpeedup(id);
    String x="unknown";
    switch(speedup)
    {
        case 0: x="normal";   break;
        case 1: x="fast";   break;
        case -1: x="notsupported";   break;
        case -2: x="novers";   break;
        case -3: x="noinit";   break;
        case -4: x="err";   break;
        default: x+=PhoneEngine2.intToStr(speedup); break;    
    }
    return x;
}

/**
 * Same buffer limits and decoding as audioRecDevList.
 */
public String audioPlayDevList(int id)
{try{
    if(state<4 || version<5) return "";
    byte [] buf=new byte[9000];
    if(state<4) return "";
    int len=GAudioPlayDevList(id,buf,8192);
    if(len<=0) return "";
    String h=owner.decodeString(buf,0,len);
    if(h==null) return "";
    return h;
}catch(Throwable e){owner.handleError(3,"mediaench.AudioPlayDevList",e);} 
return "";
}

/**
 * Passes a message when its level is 1 or lower, or within owner.debugLevel. The instance UID tag
 * is added for levels 2 and up, or for all levels when debugLevel exceeds 5. For example, level 1
 * with debugLevel 3 is logged untagged.
 */
private void log(int lev,String s)
{
    if(owner!=null && (lev<=1 || lev<=owner.debugLevel))
    {
        if(lev>=2 || owner.debugLevel>5) owner.log(lev,s+" ["+"mediaench "+PhoneEngine2.intToStr(UID)+"]"); else owner.log(lev,s);
    }
}

/**
 * A negative id is stored as 0. Because maxState is static, only the first instance constructed
 * before any load begins starts a thread.
 */
public Mediaench(PhoneEngine2 owner,int id,boolean startThread)
{try{
    this.owner=owner;UID=id;if(UID<0) UID=0;
    lock=new Object();
    if(maxState<1 && startThread) start();
}catch(Throwable e){this.owner.handleError(3,"mediaench.ctor",e);}
}

/**
 * maxState keeps the highest state any instance reached. Lowering state, as shutdown does, never
 * lowers maxState.
 */
void updateState(int newState)
{
    state=newState;
    if(state>maxState) maxState=state;
}

/**
 * True once a library is loaded, false after a failed attempt. It is also false once an attempt
 * has stayed in state 1 for over 10 seconds; it is true while nothing has been tried.
 */
static boolean mayLoadLib()
{
    if(maxState>=3) return true;
    if(maxState==2) return false;
    if(maxState==1) if(initTime!=0 && PhoneEngine2.now()-initTime>10000) return false;
    return true;
    
}

/**
 * Owner settings and fail counters are checked first, then the platform. nativeAudio above 1
 * bypasses load state. State 3 counts as unusable because the library loaded but did not report
 * version 2 or higher.
 */
static boolean isUsable(PhoneEngine2 owner)
{
    
    if(owner.nativeAudioBlock>0 || owner.nativeAudio<1 || owner.recFailCount>30 || owner.playFailCount>5)
    {
        return false;
    }
    if(!PhoneEngine2.isWindows()) return false;
    if(owner.nativeAudio>1) return true;
    if(maxState>=4) return true;
    if(maxState==2) return false;
    if(maxState==3) return false;
    if(maxState==1) if(initTime!=0 && PhoneEngine2.now()-initTime>10000) return false;
    return true;
}

public static int maxState=0;//1 initializing, 2 library not loaded, 3 library loaded, 4 initialized, 5 init finished
/**
 * Appears in log tags and in the per-instance cache file name used by loadLibFromWeb.
 */
int UID=0;
/**
 * Set when loadLib starts. The 10-second limits in mayLoadLib and isUsable measure from it.
 */
static long initTime=0;
int state=0;
/**
 * Filled from GetVersion and compared against the minimum version of each feature.
 */
public int version=0;
public static int lastVersion=0;
public Object lock=null;
/**
 * Zero means no recording native call is in progress. audioRecRead uses it to report how long a
 * failed read took.
 */
public static long recordStartTime=0;
public static long playStartTime=0;
/**
 * -1 not yet tried, 0 tried without a mapped port, 1 base port mapped.
 */
public static int upnpState=-1;
boolean outputFull=true;
long lastTick=0;

/**
 * Searches the JVM's library path by name. Any Throwable, including a missing library, yields
 * false.
 */
boolean loadLibFromLocal(String libName)
{try{
    System.loadLibrary(libName);
    return true;
    
}catch(Throwable e)
{
    if(owner.debugLevel>3) owner.logError(3,"loadlib from local m",e);
}
return false;
}

/**
 * Tries, in order: the code base directory and its "native" subfolder, owner.getLibPath(), the
 * working directory, then the bare file name. The first successful System.load wins.
 */
boolean loadLibFromExactPath(String libName)
{try{
    String basepath="";
    String codeBase=owner.getCodeBase();
    if(codeBase.length()>1)
    {
        if(codeBase.indexOf("file:")==0)
        {
            codeBase=codeBase.substring(6);
            for(int i=0;i<6;i++)
            {
                if(codeBase.length()>0 && (codeBase.charAt(0)=='/' || codeBase.charAt(0)=='\\'))
                {
                    codeBase=codeBase.substring(1);
                }
                else
                {
                    break;
                }
            }
            basepath=codeBase;
        }
        else
        {
            if(codeBase.indexOf("http")==0)
            {
            }
            else
            {
                // An http code base gives no base path. Another code base is used as-is if it
                // starts with a drive letter like "C:", or on any platform other than Windows.
                if(codeBase.charAt(1)==':' || !PhoneEngine2.isWindows())
                {
                    basepath=codeBase;
                }
            }
        }
    }
    if(basepath.length()>0)
    {
        basepath=owner.replace(basepath,"/",owner.fileSeparator,true);
        if(owner.logLevel>=5) log(5,"EVENT,checking exact file path "+basepath);
        if(owner.fileExists(basepath+libName+"."+owner.getLibExtension(),50000))
        {//file exists
            try{
                System.load(basepath+libName+"."+owner.getLibExtension());
                if(owner.logLevel>=5) log(5,"EVENT,mediaench loaded from file b5 "+libName);
                return true;
            }catch(Throwable e){}
        }
        if(owner.fileExists(basepath+"native"+owner.fileSeparator+libName+"."+owner.getLibExtension(),50000))
        {//file exists
            try{
                System.load(basepath+"native"+owner.fileSeparator+libName+"."+owner.getLibExtension());
                if(owner.logLevel>=5) log(5,"EVENT,mediaench loaded from file b6 "+libName);
                return true;
            }catch(Throwable e){}
        }
    }
    
    // Load failures in each block below are swallowed so the next location is tried.
    basepath=owner.getLibPath();
    if(basepath.length()>0)
    {
        basepath=owner.normalizeDir(basepath);
        String libFile=basepath+""+libName+"."+owner.getLibExtension();
        if(basepath.length()>0 && owner.fileExists(libFile,50000))
        {//file exists
            if(owner.logLevel>=6) log(6,"EVENT,checking exact file path bb "+libFile);
            try{
                System.load(libFile);
                if(owner.logLevel>=5) log(5,"EVENT,mediaench loaded from file b7b "+libFile);
                return true;
            }catch(Throwable e){}
        }
    }
    
    basepath=PhoneEngine2.getProperty("user.dir");//pwd
    if(basepath.length()>0)
    {
        basepath=owner.normalizeDir(basepath);
        String libFile=basepath+""+libName+"."+owner.getLibExtension();
        if(basepath.length()>0 && owner.fileExists(libFile,50000))
        {//file exists
            if(owner.logLevel>=6) log(6,"EVENT,checking exact file path b "+libFile);
            try{
                System.load(libFile);
                if(owner.logLevel>=5) log(5,"EVENT,mediaench loaded from file b7 "+libFile);
                return true;
            }catch(Throwable e){}
        }
    }
    if(owner.logLevel>=6) log(6,"EVENT,checking exact system file path b");
    try{
        System.load(libName+"."+owner.getLibExtension());
        if(owner.logLevel>=5) log(5,"EVENT,mediaench loaded from file b8 "+libName);
        return true;
    }catch(Throwable e){}
    return false;
}catch(Throwable e)
{if(owner.debugLevel>3) owner.logError(3,"loadlib from local exact path m",e);}
return false;
}

    /**
     * Synchronized with shutdown. Returns 1 if already loaded, -1 if a load is running or has
     * failed on this instance (state 1 or 2 is never retried), -2 if the owner forbids native
     * code, -3 on failure, and 2 when loaded now. step records progress for error messages.
     */
    public synchronized int loadLib()
    {int step=0;
    try{
        step=1;
        if(state>=3) return 1;
        if(state>=1) return -1;//wait start load
        initTime=PhoneEngine2.now();
        updateState(1);
        if(!owner.canLoadNative())
        {
            step=2;
            updateState(2);
            if(owner.failReason==0) owner.failReason=5;
            owner.nativeAudio=0;
            return -2;
        }
        step=3;
        String libBase="mediaench";
        // A non-32-bit JVM loads the library under the name "mediaench2x64" instead.
        String libName=libBase;if(!PhoneEngine2.is32Bit()) libName="mediaench2x64";
        {
            int libLoadState=0;
            // With web loading enabled, the web comes first and the library path second. Otherwise
            // the order is library path, exact file paths, then web. The libLoadState codes 10 to
            // 14 record the source; only whether it is positive is checked.
            if(owner.isTrue(owner.webLoadSetting))
            {
                step=4;
                if(owner.logLevel>=5) log(5,"EVENT,mediaench and aec load from web "+owner.webLoadSetting);
                if(!loadLibFromWeb(libName))
                {
                    if(owner.logLevel>=5) log(5,"EVENT,mediaench and aec load from web failed. load from local...");
                    if(!loadLibFromLocal(libName))
                    {
                        if(owner.logLevel>=5) log(5,"EVENT,mediaench and aec load from local failed");
                        updateState(2);
                    }
                    else
                    {
                        libLoadState=10;
                    }
                }
                else
                {
                    libLoadState=11;
                }
            }
            else
            {
                step=5;
                if(owner.logLevel>=5) log(5,"EVENT,mediaench and aec load from system "+libName);
                if(!loadLibFromLocal(libName))
                {
                    if(owner.logLevel>=5) log(5,"EVENT,mediaench and aec load from system failed. load from local path...");
                    if(!loadLibFromExactPath(libName))
                    {
                        if(owner.logLevel>=5) log(5,"EVENT,mediaench and aec load from local failed. load from web...");
                        if(!loadLibFromWeb(libName))
                        {
                            if(owner.logLevel>=5) log(5,"EVENT,mediaench and aec load from web failed");
                            updateState(2);
                        }
                        else
                        {
                            libLoadState=12;
                        }
                    }
                    else
                    {
                        libLoadState=13;//from file
                    }
                }
                else
                {
                    libLoadState=14;//load from system
                    if(owner.logLevel>=5) log(5,"EVENT,mediaench and aec load from system finished");
                }
            }
            step=6;
            if(libLoadState>0)
            {
                try{
                    step=7;
                    // State reaches 3 after GInit, 4 only when the version is 2 or more, and 5
                    // only from version 5. If GInit throws, state stays 1: the call returns -3 and
                    // isUsable rejects once 10 seconds have passed.
                    GInit(0,owner.debugLevel);
                    updateState(3);
                    step=8;
                    version=GetVersion(0);
                    lastVersion=version;
                    if(version>=2)
                    {
                        step=9;
                        updateState(4);
                        if(owner.logLevel>=5) log(5,"EVENT,mediaench vx found "+PhoneEngine2.intToStr(version));
                        if(version>=8) { step=999; setLogLevel();}
                        step=97;
                        if(!owner.isCommDeviceAllowed())
                        {
                            step=98;
                            disableCommDevice(0);
                        }
                        if(version>=5)
                        {
                            step=99;
                            checkUpnp();
                            updateState(5);
                        }
                    }
                }catch(Throwable e){owner.logErrorDetailed(3,"mediaench.initlib "+PhoneEngine2.intToStr(step),e);}
            }
            else
            {
                if(owner.failReason==0) owner.failReason=6;
                owner.nativeAudio=0;
            }
        }
        // State 3 or higher returns 2 even when the version stayed below 2.
        if(state<=2) return -3;
        return 2;
    }catch(Throwable e)
    {owner.handleError(3,"mediaench.loadlib "+PhoneEngine2.intToStr(step),e);
        // Any unexpected Throwable marks the load as failed and turns native audio off for the
        // owner.
        updateState(2);
        if(owner.failReason==0) owner.failReason=7;
        owner.nativeAudio=0;
    return -3;
    }
}

/**
 * Tries this instance's cache copy, then a previously downloaded file (copied to the cache name,
 * else loaded directly), and only then downloads. For example, with extension "dll", localPort
 * 5060 and UID 0, "mediaench" gives download "mediaenchx32.dll" and cache "mediaenchx3250600.dll".
 */
private boolean loadLibFromWeb(String libName)
{int step=0;String dir="";String url="";try{
if(owner.logLevel>=5) log(5,"EVENT,mediaench load from web starting...");
step=1;
String webName;
if(owner.webLibExtension.length()>0) webName=libName+"."+owner.webLibExtension; else webName=libName+"."+owner.getLibExtension();
String downloadName=libName;
// The "x32" suffix is added when webName has no "64", or has it only at index 0.
if(webName.indexOf("64")<1) downloadName+="x32";
downloadName+="."+owner.getLibExtension();  
dir=owner.cacheDir;
if(dir.length()<1) dir=owner.workDir;
dir=owner.normalizeDir(dir);
//per-instance cache file name
String cacheName=libName;
if(webName.indexOf("64")<1) cacheName+="x32";
cacheName+=PhoneEngine2.intToStr(owner.localPort);
cacheName+=PhoneEngine2.intToStr(UID);
cacheName+=".";cacheName+=owner.getLibExtension();

if(owner.logLevel>=5) log(5,"EVENT,mediaench load from web checking file cache1 "+dir+cacheName);
if(owner.fileExists(dir+cacheName,50000) && !owner.isFileLocked(dir+cacheName))
{
    try{log(5,"EVENT,mediaench load from web load from file cache1 "+dir+cacheName);
    System.load(dir+cacheName);
    log(5,"EVENT,mediaench loaded1 from "+dir+cacheName);
    return true;
    }
    catch(Throwable e2){owner.logError(3,"loadlib0 from "+dir+cacheName,e2);}
}
if(owner.logLevel>=5) log(5,"EVENT,mediaench load from web checking file cache2 "+dir+downloadName);
if(owner.fileExists(dir+downloadName,50000) && !owner.isFileLocked(dir+downloadName))
{
    if(owner.logLevel>=5) log(5,"EVENT,mediaench load from web copy file cache2 "+dir+downloadName);
    if(owner.copyFile(dir+downloadName,dir+cacheName))
    {
        try{if(owner.logLevel>=5) log(5,"EVENT,mediaench load from web load file cache2 "+dir+downloadName);
        System.load(dir+cacheName);
        if(owner.logLevel>=5) log(5,"EVENT,mediaench loaded2 from "+dir+cacheName);
        return true;
        }
        catch(Throwable e2){owner.logError(3,"loadlib1 from "+dir+cacheName,e2);}
    }
    try{if(owner.logLevel>=5) log(5,"EVENT,mediaench load from web load file cache3 "+dir+downloadName);
    System.load(dir+downloadName);
    if(owner.logLevel>=5) log(5,"EVENT,mediaench loaded3 from "+dir+downloadName);
    return true;
    }
    catch(Throwable e2){owner.logError(3,"loadlib2 from "+dir+downloadName,e2);}
}
// A shutdown before this point prevents any network access.
if(stopped!=false) return false;
step=2;
if(owner.logLevel>=5) log(5,"EVENT,mediaench load from web 3");
step=510;url=owner.getCodeBase();
if(owner.logLevel>=5) log(5,"EVENT,mediaench load from web4  "+url+" ("+webName+")");
// A very short code base, a file URL or a drive path is replaced by owner.serverUrl. A separator
// is appended, using a backslash only when the URL has backslashes but no forward slash.
if(url.length()<3 || url.indexOf("file")==0 || url.charAt(1)==':') url=owner.serverUrl+"/";
if(url.length()>0 && url.charAt(url.length()-1)!='/')
{
    if(url.indexOf('/')<0 && url.indexOf('\\')>0) 
    {
        url+="\\";
    }
    else
    {
        url+="/";
    }
}
url+=webName;
step=511;
if(url.indexOf("https")==0 || url.indexOf("HTTPS")==0) owner.initHttps();
URLConnection uc=null;
URL u=null;
InputStream ins=null;
if((u=owner.toUrl(url))!=null)
{
    uc=u.openConnection();
    step=512;
}
if(uc!=null)
{
    uc.setAllowUserInteraction(false);
    // 6 seconds to connect and 14 seconds to read; a timeout leaves ins null or throws into the
    // outer catch.
    uc.setConnectTimeout(6000);
    uc.setReadTimeout(14000);
step=513;
    if(owner.logLevel>=5) log(5,"EVENT,mediaench load from web5 "+url);
    try{
    step=514;ins=uc.getInputStream();
    }
    catch(Throwable eee){owner.logError(3,"loadlib from d "+url,eee);}
}
step=515;
// One retry directly against serverUrl, only when the first URL was elsewhere. Exceptions here are
// not caught locally, so they end in the outer catch and return false.
if(ins==null && owner.webLoadRetry>0 && stopped==false && url.contains(owner.serverUrl)==false)
{
if(owner.logLevel>=5) log(5,"EVENT,mediaench load from web61");
step=516;
u=null;uc=null;ins=null;
url=owner.serverUrl;
url+=("/"+webName);
if(url.indexOf("https")==0 || url.indexOf("HTTPS")==0) owner.initHttps();
u=new URL(url);
step=517;uc=u.openConnection();
    uc.setConnectTimeout(6000);uc.setReadTimeout(14000);
step=518;ins=uc.getInputStream();

}
step=519;
if(ins==null)
{
    if(owner.logLevel>=3) log(3,"WARNING,cannot download "+url);
    return false;
}
else
{
    if(owner.logLevel>=5) log(5,"EVENT,mediaench download from "+url);
}
step=520;
DataInputStream in=new DataInputStream(new BufferedInputStream(ins));
if(owner.logLevel>=5) log(5,"EVENT,mediaench load from web62");
step=3;
// The download overwrites the shared download file. It is then copied to the per-instance cache
// name, and the download itself is loaded if copying or loading the copy fails.
File file=new File(dir+downloadName);//create cache in the cache folder
step=4;
OutputStream out=new FileOutputStream(file);
byte[] buf=new byte[1024]; int len=0;
step=5;
// The loop stops when read returns -1, and the finally block closes both streams even if writing
// fails.
try{while((len=in.read(buf))>0){out.write(buf,0,len);}}
finally{try{in.close();ins.close();}catch(Throwable e2){} try{out.close();}catch(Throwable e2){}}
step=7;
if(owner.logLevel>=5) log(5,"EVENT,mediaench load from web7 from "+dir+downloadName+" to "+dir+cacheName);
if(owner.copyFile(dir+downloadName,dir+cacheName))
{
    try{if(owner.logLevel>=5) log(5,"EVENT,mediaench load from web8");
    System.load(dir+cacheName);
    if(owner.logLevel>=5) log(5,"EVENT,mediaench loaded5 from "+dir+cacheName);
    return true;
    }
    catch(Throwable e2){owner.logError(3,"loadlib5 from "+dir+cacheName,e2);}
}
try{if(owner.logLevel>=5) log(5,"EVENT,mediaench load from web9");
System.load(dir+downloadName);
if(owner.logLevel>=5) log(5,"EVENT,mediaench loaded6 from "+dir+downloadName);
return true;
}
catch(Throwable e2){owner.logError(3,"loadlib6 from "+dir+downloadName,e2);}
if(owner.logLevel>=5) log(5,"EVENT,mediaench load from web ready");
step=77;
return false;
}catch(Throwable e)
{if(owner.debugLevel>3) owner.logErrorDetailed(3,"loadlib from e "+dir+" ("+PhoneEngine2.intToStr(step)+") "+url,e);}
return false;
}
    /**
     * Shared by all instances. With checkVolumeMode below 2 the native check is attempted only on
     * the first call; mode 2 or more checks on every call.
     */
    static boolean volumeChecked=false;

public void checkVolume()
{
    try{
        if(volumeChecked && PhoneEngine2.checkVolumeMode<2) return;
        volumeChecked=true;
        if(state<4) return;
        if(PhoneEngine2.checkVolumeMode<1) return;
        GAudioCheckVolume(0);
    }catch(Throwable e){}
}

/**
 * -2 means not yet queried. The first successful query is cached for every instance; if the native
 * call throws, -2 stays and is returned.
 */
static int headsetState=-2;

public int isHeadsetDevice()
{
    try{
        if(version<7) return -1;
        if(state<4) return -1;
        if(headsetState>-2) return headsetState;
        headsetState=GDefDevIsHeadset(0);
    }catch(Throwable e0){}
    return headsetState;
}

/**
 * Returns -1 below version 7, before initialization, or when the native call throws.
 */
public int getIfIdle(int ifid)
{
    try{
        if(version<7) return -1;
        if(state<4) return -1;
        return GGetIfIdle(0,ifid);
    }catch(Throwable e0){return -1;}
}

@Override
public void run()
{try{
    int rc=-1;
    try{
        owner.registerThread("mediaench");
        owner.markThread("mediaench1");
        if(owner.logLevel>=5) log(5,"EVENT,mediaench thread start");
        rc=loadLib();
        if(rc>0)
        {
            if(owner.logLevel>=5) log(5,"EVENT,mediaench thread stop with succ "+PhoneEngine2.intToStr(version));
        }
        else
        {
            if(owner.logLevel>=5) log(5,"EVENT,mediaench thread stop with fail "+PhoneEngine2.intToStr(rc));
        }
    }catch(Throwable e0){owner.handleError(3,"mediaench.run",e0);}
    // Keeps the thread alive after loading, polling stopped every 100 ms.
    try{owner.threadIdle("mediaench122");while(stopped==false)sleep(100);}catch(Throwable e){
    }
    }catch(Throwable e9){PhoneEngine2.fatalLog("FATALCATCH: gf45t44");}}

/**
 * Drops state to 1, so wrappers afterwards return their not-initialized results and loadLib
 * returns -1. GDestroy runs whenever any instance ever loaded the library.
 */
public synchronized void shutdown()
{
    try{
        stopped=true;
        updateState(1);
        if(maxState>=3) GDestroy(0);
    }catch(Throwable e){}
}

// AEC calls the Speex processing and the library loading under these names.
static int mode=0;
/**
 * Arguments pass through by position, so init's playback becomes speexInit's samplerate, denoise
 * becomes bitrate, and so on.
 */
int init(int id,int playback,int denoise,int agc,int echo,int silence,float volume,int rate,int frameSize) { return speexInit(id,playback,denoise,agc,echo,silence,volume,rate,frameSize); }
int process(int id,byte[] in,int insize,byte[] out,int outsize) { return speexProcess(id,in,insize,out,outsize); }
int destroy(int id) { return speexDestroy(id); }
int loadLibrary() { return loadLib(); }
/**
 * Unlike isUsable(owner), this checks no owner settings or fail counters, only the platform and
 * mayLoadLib.
 */
static boolean isUsable() { return PhoneEngine2.isWindows() && mayLoadLib(); }
}
