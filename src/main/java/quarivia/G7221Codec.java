/*
 * Wraps one handle of a shared native G.722.1 codec for encoding or decoding audio. The owner's
 * G7221 instance is created once under owner.g7221Lock, and its static init result gates every
 * codec. Each codec then claims a free slot from 1 to 9 in the static held table and passes it as
 * the handle to the native init, encode, decode and destroy calls. state moves from 0 to 2 while
 * init runs and to 1 once the native init succeeds. encode and decode work only in state 1, and
 * destroy returns the slot to the table.
 */
package quarivia;

public class G7221Codec
{
    int mode=-1; /** isEncoder value given to init, -1 until initialized */
    PhoneEngine2 owner=null;
    public G7221Codec(PhoneEngine2 owner)
    {
	this.owner=owner;
    }
    static int sequence=0;
    // the handles that live codecs hold
    static boolean[] held=new boolean[10];
    int handle=0;
    int state=0;
    /**
     * Returns true only when the global instance is ready, a free handle was claimed and the
     * native init for that handle returned a positive value. On any failure it returns false and
     * any exception is logged. isEncoder is kept in mode and later decides whether encode or
     * decode is allowed.
     */
    public synchronized boolean init(int isEncoder,int bitrate,int sampleRate)
    {
	try
	{
	    // state 2 marks init in progress; encode, decode and destroy all refuse any state other
	    // than 1.
	    state=2;
	    synchronized(owner.g7221Lock)
	    {
	        // owner.g7221 is set even when its init fails, so later codecs never retry the global
	        // setup and are stopped by the ginitok check below.
	        if(owner.g7221==null)
	        {
	            if(owner.logLevel>=5) owner.log(5,"EVENT,G7221Codec create global instance");
	            owner.g7221=new G7221(owner);
	            if(owner.g7221.init())
	            {
	                if(owner.logLevel>=5) owner.log(5,"EVENT,G7221Codec global instance initialized "+PhoneEngine2.intToStr(G7221.ginitok));
	            }
	            else if(owner.logLevel>=5) owner.log(5,"EVENT,G7221Codec global instance initialization failed "+PhoneEngine2.intToStr(G7221.ginitok));
	        }
            }
            // ginitok is static, so one failed global init makes every codec's init return false.
            if(G7221.ginitok!=1)
            {
                if(owner.logLevel>=5) owner.log(5,"EVENT,G7221Codec global instance init failed "+PhoneEngine2.intToStr(G7221.ginitok));
                return false;
            }
	    // Handles cycle through 1..9: after 9, sequence reaches 10 and resets to 1. A handle that
	    // a live codec holds is passed over; with all nine held init fails.
	    synchronized(G7221Codec.class)
	    {
		// tries caps the search at nine probes, one per slot. The check after the loop catches the
		// ninth probe landing on a held slot.
		int tries=0;
		do
		{
		    sequence++;
		    if(sequence>=10) sequence=1;
		}
		while(held[sequence] && ++tries<9);
		if(held[sequence]) return false;
		held[sequence]=true;
		handle=sequence;
	    }
	    if(owner.logLevel>=5) owner.log(5,"EVENT,G7221Codec init: isencoder: "+PhoneEngine2.intToStr(isEncoder)+", bitrate: "+PhoneEngine2.intToStr(bitrate)+", samplerate: "+PhoneEngine2.intToStr(sampleRate));
	    if(G7221.G7221Init(handle,isEncoder,bitrate,sampleRate)>0)
	    {
		if(owner.logLevel>=3) owner.log(3,"EVENT,G7221Codec initialized ok."+" isencoder: "+PhoneEngine2.intToStr(isEncoder)+", bitrate: "+PhoneEngine2.intToStr(bitrate)+", samplerate: "+PhoneEngine2.intToStr(sampleRate));
		mode=isEncoder;
		state=1;
		return true;
	    }
	    // A failed native init gives the slot back so a later init can claim it.
	    synchronized(G7221Codec.class) { held[handle]=false; }
	    owner.log(2,"ERROR,G7221Codec init failed");
	}
	catch(Throwable tw)
	{
	    owner.logException(3,"G7221Codec",tw);
	}
	return false;
    }
    
    public synchronized boolean destroy()
    {
	try
	{
	    // Only a ready codec is torn down, so a second destroy or one before init returns false
	    // without touching native state.
	    if(state!=1) return false;
	    // Clearing state first makes encode and decode refuse this codec from here on.
	    state=0;
	    if(G7221.ginitok!=1) return false;
	    int destroyed=G7221.G7221Destroy(handle);
	    // The handle is free for another codec only once its native state is gone.
	    synchronized(G7221Codec.class) { held[handle]=false; }
	    if(destroyed>0) return true;
	}
	catch(Throwable tw) { }
	return false;
    }
    
    /**
     * Returns the encoded byte count, or 0 for every refusal, bad length or exception. Input of
     * 320 to 9000 PCM bytes is accepted, and native output outside 32 to 9000 is treated as
     * failure.
     */
    public int encode(byte[] pcm,int pcmLen,byte[] g7221)
    {
	try
	{
	    if(state!=1)
	    {
	        if(owner.logLevel>=3) owner.log(3,"ERROR,G7221 using unitialized codec on encode");
	        return 0;
	    }
	    // Encoding needs an isEncoder of 1 or more.
	    if(mode<1)
	    {
	        if(owner.logLevel>=3) owner.log(3,"ERROR,G7221 using encoder on decoder codec");
	        return 0;
	    }
	    if(pcmLen<320 || pcmLen>9000)
	    {
	        if(owner.logLevel>=3) owner.log(3,"ERROR,invalid pcm to G7221 packet length "+PhoneEngine2.intToStr(pcmLen));
	        return 0;
	    }
	    int l=G7221.G7221Encode(handle,pcm,pcmLen,g7221);
	    if(l<32 || l>9000)
	    {
	        if(g7221!=null) { if(owner.logLevel>=3) owner.log(3,"ERROR,invalid pcm to G7221 packet length2 "+PhoneEngine2.intToStr(l)+" "+PhoneEngine2.intToStr(g7221.length)); }
	        else if(owner.logLevel>=3) owner.log(3,"ERROR,invalid pcm to G7221 packet length2 "+PhoneEngine2.intToStr(l));
	        return 0;
	    }
	    return l;
	}
	catch(Throwable tw)
	{
	    owner.logException(3,"g7221encode",tw);
	}
	return 0;
    }
    
    public int decode(byte[] g7221,int g7221Len,byte[] pcm)
    {
	try
	{
	    if(state!=1)
	    {
	        if(owner.logLevel>=3) owner.log(3,"ERROR,G7221 using unitialized codec on decode");
	        return 0;
	    }
	    // Decoding is refused only when isEncoder was exactly 1.
	    if(mode==1)
	    {
	        if(owner.logLevel>=3) owner.log(3,"ERROR,G7221 using decoder on encoder codec");
	        return 0;
	    }
	    // Accepts 32 to 3000 encoded bytes and treats native PCM output outside 320 to 9000 as
	    // failure, returning 0.
	    if(g7221Len<32 || g7221Len>3000)
	    {
	        if(owner.logLevel>=3) owner.log(3,"ERROR,invalid G7221 to pcm packet length "+PhoneEngine2.intToStr(g7221Len));
	        return 0;
	    }
	    int l=G7221.G7221Decode(handle,g7221,g7221Len,pcm);
	    if(l<320 || l>9000)
	    {
	        if(pcm!=null) { if(owner.logLevel>=3) owner.log(3,"ERROR,invalid G7221 to pcm packet length 2 "+PhoneEngine2.intToStr(l)+" "+PhoneEngine2.intToStr(pcm.length)); }
	        else if(owner.logLevel>=3) owner.log(3,"ERROR,invalid G7221 to pcm packet length 2 "+PhoneEngine2.intToStr(l));
	        return 0;
	    }
	    return l;
	}
	catch(Throwable tw)
	{
	    owner.logException(3,"g7221decode",tw);
	}
	return 0;
    }
}
