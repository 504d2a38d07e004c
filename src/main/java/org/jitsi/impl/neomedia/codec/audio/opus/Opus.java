package org.jitsi.impl.neomedia.codec.audio.opus;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import quarivia.PhoneEngine2;

/**
 * One instance is either an encoder or a decoder, chosen in Init. Init sets the parameters and
 * starts the thread. run loads the native library, creates the handle, then idles and rebuilds the
 * handle on repeated errors. state goes 1 (constructed), 2 (loading), 3 (loaded), 4 (ready) or -1
 * (failed), and 5 once destroyed.
 */
public class Opus extends Thread
{
    /**   Narrowband bandwidth (000)   */
	public static final int BANDWIDTH_NARROWBAND  =   1101; /**<  4 kHz passband  */
    /**   Medium bandwidth (001)   */
    public static final int BANDWIDTH_MEDIUMBAND  =   1102; /**<  6 kHz passband  */
    /**   Wideband bandwidth (010)   */
    public static final int BANDWIDTH_WIDEBAND    =   1103; /**<  8 kHz passband  */
    /**   Super-wideband bandwidth (011)   */
    public static final int BANDWIDTH_SUPERWIDEBAND=  1104; /**< 12 kHz passband  */
    /**   Fullband bandwidth (100)   */
    public static final int BANDWIDTH_FULLBAND    =   1105; /**< 20 kHz passband  */

    /*Error codes*/
    /**  No error   */
    public static final int OPUS_OK               =      0;

    /** Lets the encoder choose the value by itself. */
    public static final int OPUS_AUTO = -1000;
    /**  Corrupted packet   */
    public static final int INVALID_PACKET        =     -4;
    /**
     * Passed as maxBytes to the native encode, so encode output buffers need at least this many
     * bytes.
     */
    public static final int MAX_PACKET = 1276;

    private long decoderHandle = 0;
    /**
     * Both the encode and decode wrappers assume one channel when converting between bytes and
     * samples.
     */
    public int channels = 1;
    private long reservedLong; //reserved
    private boolean reservedFlag = false;
    private byte[] reservedBuffer = null;
    private int reservedCount = 0;
    private long encoderHandle = 0;
    private double frameDuration = 20.0;
    private int framesPerPacket = 1;
    private int targetBitrate;
    private boolean reservedOption;
    private boolean reservedMode;
    private int encoderBandwidth;
    
    /**
    *
    * =============================================================================================
    * Encoder
    * =============================================================================================
    */

    /**
         * Gets the size of an <code>OpusEncoder</code> structure.
    	* @param channels number of channels
    	*/
    public static native int encoder_get_size(int channels);

    /**
    	* Allocates and initializes an encoder state.
    	*
    	* @param Fs sample rate of input signal (Hz)
    	*           This must be one of 8000, 12000, 16000,
    	*           24000, or 48000.
    	* @param channels number of channels (1 or 2)
    	* @return the encoder handle, 0 on failure
    	*/
    public static native long encoder_create(int Fs, int channels);
    
    
    /**
    	* Frees an encoder allocated by encoder_create()
    	*/
    public static native void encoder_destroy(long encoder);
    
    /**
     * Sets the encoder's bitrate to a specified value. Only legal after encoder has been created.
     * <p>
       Bitrate configuration controls how much compression is performed. Higher bitrates reduce the 
       level of compression (and hence increase quality and file size).
     * 
     * @param encoder Audio Encoder
     * @param bitrate bits per second
     * @return Opus error code.
     */
    public static native int encoder_set_bitrate(long encoder, int bitrate);
    
    /**
     * Gets the encoder's configured bitrate parameter, in bits per second.
     * @param encoder
     * @return positive integer is bps, negative integer is Opus error code.
     */
    public static native int encoder_get_bitrate(long encoder);
    
    /**
     *  Sets the maximum audio bandwidth that will be used. If you can afford to lower the audio 
     *  bandwidth then you can generally lower the bit rate.
     *   The allowed defines are:
        BANDWIDTH_NARROWBAND = 4 kHz passband
        BANDWIDTH_MEDIUMBAND = 6 kHz passband
        BANDWIDTH_WIDEBAND = 8 kHz passband
        BANDWIDTH_SUPERWIDEBAND = 12 kHz passband
        BANDWIDTH_FULLBAND = 20 kHz passband
        OPUS_AUTO = let the encoder decide

     * @param encoder
     * @param bandwidth
     * @return errorcode 0 = ok
     */
    public static native int encoder_set_bandwidth(long encoder, int bandwidth);
    
    /**
     * Gets the encoder's configured bandwidth parameter. The number you get will be one of the 
     * documented top values.
     * @param encoder
     * @return positive integer is bandwidth, negative is Opus error code.
     */
    public static native int encoder_get_bandwidth(long encoder);
    
    /**
     * Enables/disables variable bitrate. The allowed values:
     *    0 :   disabled, Constant Bitrate
     *    1 :   enabled
     * @param encoder
     * @param vbr
     * @return 0 = ok
     */
    public static native int encoder_set_vbr(long encoder, int vbr);
    
    /**
     * Gets the encoder's configured vbr parameter.
     * @param encoder
     * @return the vbr setting or an Opus error code.
     */
    public static native int encoder_get_vbr(long encoder);
    
    /**
     * Enables/disables constrained VBR mode.
     *     The allowed values:
     *     0 :   unconstrained VBR.
     *     1 :   constrained VBR.
     * @param encoder
     * @param constraint
     * @return 0 = ok
     */
    public static native int encoder_set_vbr_constraint(long encoder, int constraint);
    
    /**
     * Possibility to query whether VBR constraint is enabled.
     * @param encoder
     * @return the constraint setting or an Opus error code.
     */
    public static native int encoder_get_vbr_constraint(long encoder);
    
    //Encoder/decoder Methods
    
    /**
     * Configures the encoder's computational complexity. The supported range is from 0 to 10 
     * inclusive, with 10 representing the highest complexity.
     * @param encoder
     * @param complexity a number from 0 .. 10.
     * @return Opus error code
     */
    public static native int encoder_set_complexity(long encoder, int complexity);
    
    
    /**
     * Configures the encoder's use of inband forward error correction (FEC).
     * @param encoder
     * @param fec
     *    0 :   disabled
     *    1 :   enabled
     * @return Opus error code
     */
    public static native int encoder_set_inband_fec(long encoder, int fec);
    
    /**
     * Configures the encoder's force mono/stereo mode.
     * @param encoder
     * @param channels
     *    1 :  forces the encoder to operate in mono.
     *    2 :  forces stereo.
     *   -1 :  not forced, the encoder can change the 
     *         number of channels it is using depending on the 
     *         input.
     * @return Opus error code
     */
    public static native int encoder_set_force_channels(long encoder, int channels);
    
    /**
     * Configures the encoder's use of discontinuous transmission (DTX).
     * @param encoder
     * @param dtx
     *    0 :   disabled
     *    1 :   enabled
     * @return Opus error code
     */
    public static native int encoder_set_dtx(long encoder, int dtx);
    
    /**
     * Gets the encoder's configured use of discontinuous transmission (DTX).
     * @param encoder
     * @return 1 is true, 0 is false, negative is Opus error code.
     */
    public static native int encoder_get_dtx(long encoder);
    
    /**
     * Configures the expected packet loss percentage of the encoder.
     * @param encoder
     * @param percentage expected packet loss in percent
     * @return Opus error code
     */
    public static native int encoder_set_packet_loss_perc(long encoder, int percentage);
    
    /**
     * Configures the maximum bandpass that the encoder will select automatically.
     * @param encoder
     * @param bandwidth one of the BANDWIDTH_* values
     * @return Opus error code
     */
    public static native int encoder_set_max_bandwidth(long encoder, int bandwidth);

    /**
     * Encodes an Opus frame
     * @param encoder
     * @param input Input PCM audio. The length must be
     *            <code>frameSize * channels * 2</code> bytes
     *            
     * @param inOffset offset to skip in input buffer
     * @param frameSize number of samples per channel in the
     *        input signal. This must be an Opus frame size for
     *        the encoder's sampling rate.
     *
     * @param output Output buffer in which the compressed
     *            packet is written.
     *            
     * @param maxBytes maximum packet size in bytes, should not exceed 1276 for 
     * 		  one-frame-per-packet packets.
     
     * @return Positive value is the length of the encoded data in bytes, or 
     * the negative Opus error code.
     */
    public static native int encode(long encoder, byte[] input, int inOffset, int frameSize, byte[] output, int maxBytes);
    
    
    
    /**
    *
    * =============================================================================================
    * Decoder
    * =============================================================================================
    */
    
    /**
         * Gets the size of an <code>OpusDecoder</code> structure.
    	* @param channels number of channels
    	*/
    public static native int decoder_get_size(int channels);
    
    /**
    	* Allocates and initializes a decoder state.
    	* @param Fs sample rate of input signal (Hz)
    	*           This must be one of 8000, 12000, 16000,
    	*           24000, or 48000.
    	* @param channels number of channels (1 or 2)
    	* @return the decoder handle, 0 on failure
    	*/
    public static native long decoder_create(int Fs, int channels);
        
    
    /**
     *  Frees a decoder, allocated by decoder_create
     */
    public static native void decoder_destroy(long decoder);
    
    
    /**
    	* Decode an Opus packet.
    	*
        * @param decoder
    	* @param data Input Opus packet
    	* @param dataOffset offset to skip in input buffer
    	* @param length number of bytes to read from input buffer (packet length)
    	* @param output Output signal (interleaved if 2 channels).
    	* @param frameSize Number of samples per channel of available
    	*  space in the output.
    	* @param decodeFec If non-zero, requests that the decoder 
                attempts to reconstruct the last packet decoded 
                by extracting the FEC data.
     * @return The return value (<code>n</code>) gives the 
     *         length (in samples) of the decoded data.
     *         A negative value is returned if an error occurred.
    	*/
    public static native int decode(long decoder, byte[] data, int dataOffset
    										, int length, byte[] output, int frameSize, int decodeFec);
    
    /**
     * Gets the number of samples of the given packet.
     * @param decoder
     * @param data
     * @param dataOffset
     * @param length
     * @return the number of samples or an Opus error code
     */
    public static native int decoder_get_nb_samples(long decoder, byte[] data
    											, int dataOffset, int length);
    
    
    /**
    *
    * =============================================================================================
    * OPUS Packet helpers
    * =============================================================================================
    */

    /**
     * Get the number of channels from an Opus packet
     * @param data Opus packet
     * @param packetOffset offset to skip in data
     * @return number of channels or an Opus error code
     */
    public static native int packet_get_nb_channels(byte[] data, int packetOffset);
    
    /**
     * Gets the number of frames in a packet
     * @param packet Opus packet
     * @param offset offset to skip in data
     * @param len length of packet
     * @return Number of frames in the packet on success; otherwise an Opus error
     */
    public static native int packet_get_nb_frames(byte[] packet, int offset, int len);

    /**
     * Gets the audio bandwidth of an Opus packet
     * @param data Opus packet
     * @param packetOffset offset to skip in data
     * @return Opus bandwidth or INVALID_PACKET
     */
    public static native int packet_get_bandwidth(byte[] data, int packetOffset);


    /**
     * Gets the version of this wrapper library
     */
    public static native int get_version();

    
      PhoneEngine2 common = null;
    int complexity = 10;
    int FEC = 0;      //inband forward errorcorrection
    
    boolean terminated = false;
      public boolean autoterminate = false;
    private int state = 0;
    public boolean isencoder = false;
    public int sampleRate = 48000;
    /**
     * Either a 0..4 index or a BANDWIDTH_* constant. -1 and any other value mean OPUS_AUTO.
     */
    public int bandwidth = -1;
    /**
     * Usually in kbit/s. InitInner converts values under 1000 to bit/s.
     */
    public int bitrate = 32;
    public int DTX = 0;
    /**
     * -1 means do not set VBR on the encoder.
     */
    public int VBR = -1;
    public int packetloss = 0;
    boolean needreinit = false;
    int reinitcount = 0;
    int subserrors = 0;
    
    public Opus()
    {
        state = 1;
    }
    
    private boolean initialize()
    {
        try
        {
            try
            {
                state = 2;
                common.log(5, "EVENT,opus thread started");
                // opusFailed is never cleared here. Once set, all later initializations end in
                // failure at once.
                if (common.opusFailed)
                {
                  common.log(5, "WARNING,skip opus because init failed before");
                }
                else
                {
                    if (common.libLoadStarted == 0) common.libLoadStarted = common.now();
                    // Serializes library loading and handle creation across all instances that
                    // share this lock.
                    synchronized(common.libLoadLock)
                    {
                        boolean loaded = Load();
                        if (loaded)
                        {
                            state = 3;
                            
                            common.opusLoadState = 2;
                            boolean initialized = InitInner();
                            if (initialized)
                            {
                                state = 4;
                            }
                            else
                            {
                                state = -1;
                            }
                        }
                        else
                        {
                            state = -1;
                         }
                    }
                    
                    // Clears the start timestamp after loading, but a value of 1 is left as is.
                    if ((common.libLoadStarted != 0) && (common.libLoadStarted != 1)) common.libLoadStarted = 0;
                }
                // Any state other than 4 sets opusFailed on the shared object, so every later
                // instance skips loading.
                if (state != 4)
                {
                    common.log(5, "WARNING,opus init failed");
                    common.opusFailed = true;
                }
                common.log(5, "EVENT,opus thread init finished");
                if (state != 4) return false;
                return true;
                 }
            catch (Throwable e) 
            {
                common.opusFailed = true;
                common.logException(3, "opus.run", e);
              return false;
            }
        }
        catch (Throwable e2) 
        {
            common.logFatal("FATALCATCH: ggcr");
                return false;
        }
    }
    
    /**
     * At most 10 rebuilds per instance. After that it returns at once, and run has already cleared
     * needreinit. Note that each rebuild runs the whole load and create sequence again.
     */
    private void reinitialize()
    {
        reinitcount++;
        if (reinitcount > 10) return;
        initialize();
        subserrors = 0;
        needreinit = false;
    }
    
    public void run()
    {
        try
        {
            try
            {
                initialize();
                try
                {
                            setPriority(Thread.MIN_PRIORITY);
                }
                catch (Throwable e) {}
                // With autoterminate the thread loads and initializes once, then destroys the
                // handles at once and never enters the idle loop.
                if (autoterminate)
                {
                    common.log(5, "EVENT,opus thread autoterminated");
                    Destroy();
                    terminated = true;
                }
                while (!terminated)
                {
                    if (needreinit)
                    {
                        needreinit = false;
                        try
                        {
                                    // Normal priority only while rebuilding, then back to minimum
                                    // for idling.
                                    setPriority(Thread.NORM_PRIORITY);
                        }
                        catch (Throwable e) {}
                        reinitialize();
                        try
                        {
                           setPriority(Thread.MIN_PRIORITY);
                        }
                        catch (Throwable e) {}
                    }
                    // The loop picks up a reinit request within about 200 ms, and the loop ends
                    // once Destroy sets terminated.
                    common.sleepMs(200);
                }
            } catch (Throwable e) 
            {
                common.opusFailed = true;
                common.logException(3, "opus.run", e);
            }
            try
            {
                common.log(5, "EVENT,opus thread terminated");
                // Destroy zeroes the handles, so calling it after an earlier Destroy frees nothing
                // twice.
                Destroy();
                terminated = true;
            }
            catch (Throwable e3) {}
        }
        catch (Throwable e2)
        {
            common.logFatal("FATALCATCH: ggcr");
                    
        }
    }
    
    boolean loadLibFromWeb(String baseName)
    {
         int step = 0;
        String dir = "";
        try
        {
            common.log(5, "EVENT,opus load from web starting...");
            String libFileName = baseName;
            step = 1;
            // The download name may use a custom extension, but the cached file always uses the
            // platform extension.
            if (common.customLibExtension.length() > 0) libFileName += "." + common.customLibExtension;
                     else  libFileName += "." + common.getLibExtension();
            String cacheName = baseName + "." + common.getLibExtension();
          
                dir = common.tempDir;
                // tempDir is preferred and workDir is the fallback. A separator is added only when
                // missing. If both are empty, all paths below are relative.
                if (dir.length() < 1) dir = common.workDir;
                if ((dir.length() > 0) && (dir.charAt(dir.length() - 1) != common.fileSeparator.charAt(0))) dir += common.fileSeparator;
            
                // Cycles 1..8, so successive attempts copy to and load from different file names
                // instead of reusing one.
                common.libCopyCounter++;
                if (common.libCopyCounter > 8) common.libCopyCounter = 1;
                
                //TRY TO LOAD FROM TMP
                String copyName = baseName + common.toStr(common.libCopyCounter) + "."+  common.getLibExtension();
                 common.log(5, "EVENT,opus load from web checking file cache1 " + dir + copyName);
                if (common.fileExists(dir +copyName, 50000))
                {
                   if (!common.isFileInvalid(dir +copyName))
                   {
                       try
                       {
                           common.log(5, "EVENT,opus load from web load from file cache1 " + dir + copyName);
                           System.load(dir +copyName);
                           common.log(5, "EVENT,opus loaded1 from " + dir +copyName);
                           return true;
                       }
                      catch (Throwable e)
                      {
                           common.logError(3, "opusloadlib0 from " + dir + copyName, e);
                      }
                   }
                }
                common.log(5, "EVENT,opus load from web checking file cache2 " + dir + cacheName);
                // The order is the numbered copy first, then a fresh numbered copy of the cached
                // file, then the cached file itself, and only then a download.
                if (common.fileExists(dir + cacheName, 50000))
                {
                    if (!common.isFileInvalid(dir + cacheName))
                    {
                        common.log(5, "EVENT,opus load from web copy file cache2 " + dir + cacheName);
                        boolean copied = common.copyFile(dir + cacheName, dir + copyName);
                        if (copied)
                        {
                            try
                            {
                                common.log(5, "EVENT,opus load from web load file cache2 " + dir + cacheName);
                                System.load(dir+copyName);
                                common.log(5, "EVENT,opus loaded2 from " + dir +copyName);
                                return true;
                            }
                            catch (Throwable e)
                            {
                               common.logError(3, "loadlib1 from " + dir + copyName, e);
                            }
                        }
                        try
                        {
                               common.log(5, "EVENT,opus load from web load file cache3 " + dir + cacheName);
                               System.load(dir+cacheName);
                               common.log(5, "EVENT,opus loaded3 from " + dir +cacheName);
                               return true;
                        }
                        catch (Throwable e)
                        {
                               common.logError(3, "loadlib2 from " + dir + cacheName, e);
                        }
                    }
                }
            
            step = 2;
                    common.log(5, "EVENT,opus load from web 3");       
                       step = 510;       
                         String baseUrl = common.getCodeBase();
                common.log(5, "EVENT,opus load from web4  " + baseUrl);       
          
            
                // A missing codebase or a file codebase switches to downloadUrl. The trailing
                // separator is a backslash only when the base has backslashes and no forward
                // slash.
                if ((baseUrl.length() < 1) || (baseUrl.indexOf("file") == 0)) 
                        baseUrl = common.downloadUrl + "/";
                if ((baseUrl.length() > 0) && (baseUrl.charAt(baseUrl.length() - 1) != '/'))
                {
                    if ((baseUrl.indexOf("/") < 0) && (baseUrl.indexOf("\\") > 0))                
                               baseUrl += "\\";
                    else
                            baseUrl += "/";
                }
                String libUrl = baseUrl + libFileName;
                //TRY THE LOCAL LOCATION FIRST
                step = 511;
                java.net.URL fileUrl = common.toUrl(libUrl);
                java.net.URLConnection fileUrlConn = fileUrl.openConnection();
                step = 512;
                fileUrlConn.setAllowUserInteraction(false);
                // Connect may take up to 6 s and each read up to 14 s.
                fileUrlConn.setConnectTimeout(6000);
                fileUrlConn.setReadTimeout(14000);
                step = 513;
               common.log(5, "EVENT,opus load from web5");       
                InputStream fin = null;
                try
                {
                    step = 514;
                    fin = fileUrlConn.getInputStream();
                }
                catch  (Throwable e)
                {
                    // A failed open is only logged. fin stays null and triggers the fallback
                    // below.
                    common.logError(3, "loadlib from " + libUrl, e);
                }
                step = 515;
                //LOCAL NOT AVAILABLE
                if ((fin == null) && (libUrl.indexOf("downloads.example") < 1))
                {
                    common.log(5, "EVENT,opus load from web6");       
                    step = 516;
                    fin = null;
                    fileUrl = null;
                    baseUrl = common.downloadUrl;
                    libUrl = baseUrl + "/" + libFileName;
                    fileUrl = common.toUrl(libUrl);
                    step = 517;
                    fileUrlConn = fileUrl.openConnection();
                    fileUrlConn.setConnectTimeout(6000);
                    fileUrlConn.setReadTimeout(14000);
                    step = 518;
                    fin = fileUrlConn.getInputStream();
                }
                step = 519;
                if (fin == null)
                {
                    common.log(3, "WARNING,opus cannot download " + libUrl);
                    return false;
                }
                common.log(5, "EVENT,opus download from " + libUrl);
                step = 520;
                DataInputStream dis = new  DataInputStream(new BufferedInputStream(fin));
                common.log(5, "EVENT,opus load from web6");       
                step = 3;
                // The download overwrites any existing cached file of the same name.
                File file = new File(dir + cacheName);
                step = 4;
                OutputStream os = new FileOutputStream(file);
                step = 5;
                byte[] buffer = new byte[1024];
                int bytesRead = 0;
                // Copies until read returns -1. Both streams are closed when the block ends, even
                // on error.
                try (dis; os)
                {
                    while ((bytesRead = dis.read(buffer)) > 0)
                    {
                        os.write(buffer, 0, bytesRead);
                    }
                }
                try
                {
                    step = 6;
                    dis.close();
                    fin.close();
                    step = 66;
                    os.close();
                }
                catch (Throwable e) {}
                step = 7;
             common.log(5, "EVENT,opus load from web7 from " + dir + cacheName + " to " + dir + copyName);
             // As with the cache path, a numbered copy is tried first and the cached file itself
             // is the last resort.
             if (common.copyFile(dir + cacheName, dir + copyName))
                   {
                       try
                       {
                                    common.log(5, "EVENT,opus load from web8");
                        System.load(dir+copyName);
                               common.log(5, "EVENT,opus loaded5 from " + dir +copyName);
                               return true;
                       }
                       catch (Throwable e)
                       {
                           common.logError(3, "loadlib5 from " + dir + copyName, e);
                      }
                  }
                   try
                   {
                                        common.log(5, "EVENT,opus load from web9");
                    System.load(dir+cacheName);
                    common.log(5, "EVENT,opus loaded6 from " + dir +cacheName);
                    return true;
                      }
                   catch (Throwable e)
                   {
                       common.logError(3, "opusloadlib6 from " + dir + cacheName, e);
                      }
                  common.log(5, "EVENT,opus load from web ready");
                  step = 77;
            
        }
        catch (Throwable e)
        {
                  // step shows how far loading got, but it is logged only above log level 3.
                  if (common.logLevel > 3) 
            {
                    common.logError(3, "loadlib from " + dir + " (" + common.toStr(step)  +")", e);
            }
            return false;
        }
         return false;
    }

    boolean Load()
    {
        int step = 0;
        try
        {                    
            common.log(5, "EVENT,opus instance initx");
            step = 1;
            if (common.opusFailed) return false;
            String libName = "op";
            if (common.verbose)
            {
                boolean mac = common.isMac();
                if (mac) common.log(5, "EVENT,ismac: yes");
                else  common.log(5, "EVENT,ismac: no");
                if (common.use32BitJniLib) common.log(5, "EVENT,use32bitjnlib: yes");
                else common.log(5, "EVENT,use32bitjnlib: no");
            }
            // The 32-bit library is used on a 32-bit JVM, or on a Mac when use32BitJniLib is set.
            // Otherwise the x64 build is used.
            if (common.is32BitJvm() || ((common.isMac()) && (common.use32BitJniLib))) libName = libName + "x32";
            else libName = libName + "x64";
            step = 2;
            long loadStart =  common.now();
            //DOWNLOAD OR FROM CACHE
            if (common.isTrue(common.webLoadSetting))
            {
                common.log(5, "EVENT,opus load from web " + common.webLoadSetting);
                // With web loading on, the order is web, then system, then fallback. Loading stops
                // at the first that succeeds.
                if ((!loadLibFromWeb(libName)) && (!common.loadLibrary(libName)) && (!common.loadLibraryFallback(libName)))
                {
                    common.log(5, "EVENT,opus  load from web failed");
                    return false;
                }
            }
            else
            {
                common.log(5, "EVENT,opus load from system " + libName);
				if (!common.loadLibrary(libName))
                         {
                                //FAILED LOADING OF LIB
                              boolean fallbackLoaded = (PhoneEngine2.minimalMode || PhoneEngine2.basicMode) && common.loadLibraryFallback(libName);
                            
                            if (!fallbackLoaded && (!loadLibFromWeb(libName)) && (!common.loadLibraryFallback(libName)))
                            {
                                common.log(5, "EVENT,opus load from system failed");
                                return false;
                            }
                       }
            }
            // A load that took over 10 s counts as failed even if the library is now loaded. The
            // caller then sets opusFailed.
            if ((common.now() - loadStart) > 10000)
            {
                 step  = 3456;
                         common.log(5, "WARNING,opus download took too much time to complete " + common.formatDuration(common.now() - loadStart));
                        return false;
            }
               step = 3;
            common.log(5, "EVENT,opus load ready");
            return true;
        
        }
        catch (Throwable e)
        {
             if (common.logLevel > 3) common.logException(3, "opus Load " + common.toStr(step), e);
             return false;
        }
    }

    /*
     * Init audiocodec by codec code:
     * -1013: 48 kHz fullband
     * -1012: 24 kHz superwideband
     * -109: 8 kHz narrowband
     * anything else: 16 kHz wideband
     */
    public void Init(PhoneEngine2 common_, boolean isencoder_, int codeccode)
    {
        try
        {
            common = common_;
            isencoder = isencoder_;
            
            if (isencoder) common.log(5, "EVENT,opus encoder preinit " + common.toStr(codeccode));
            else common.log(5, "EVENT,opus decorder preinit " + common.toStr(codeccode));
            switch (codeccode)
            {
                case (-1013):
                    sampleRate = 48000;
                    complexity = 10;
                    bitrate = 40;
                    bandwidth = BANDWIDTH_FULLBAND;
                    FEC = 1;
                    break;
                case (-1012):
                    sampleRate = 24000;
                    complexity = 10;
                    bitrate = 20;
                    bandwidth = BANDWIDTH_SUPERWIDEBAND;
                    FEC = 1;
                    break;
                case (-109):
                    sampleRate = 8000;
                    complexity = 6;
                    bitrate = 10;
                    bandwidth = BANDWIDTH_NARROWBAND;
                    FEC = 0;
                    break;
                default:
                    sampleRate = 16000;
                    complexity = 8;
                    bitrate = 20;
                    bandwidth = BANDWIDTH_WIDEBAND;
                    FEC = 1;
                    break;
            }
            // Slow CPUs get 2 less complexity, for example 10 becomes 8 and 6 becomes 4. An
            // explicit opusComplexity below still replaces this value.
            if (common.getCpuSpeed() < 4000) complexity = complexity - 2;
            if (common.opusAutoMode > 0)
            {
                // An explicit opusBandwidth below still replaces OPUS_AUTO, because it is applied
                // later.
                bandwidth = OPUS_AUTO;
            }
            // In each override, a negative setting means keep the codec default chosen above.
            if (common.opusFec >= 0) FEC = common.opusFec;
            if (common.opusDtx >= 0) DTX = common.opusDtx;
            // DTX is forced on when silence suppression is active unless opusDtx is exactly 0. The
            // unset value -1 counts as nonzero here, so only an explicit 0 keeps DTX off.
            if ((common.opusDtx != 0) && (common.silenceSupress > 0)) DTX = 1;
            if (common.opusVbr >= 0) VBR = common.opusVbr;
            if (common.opusSampleRate >= 0) sampleRate = common.opusSampleRate;
            if (common.opusBitrate >= 0) bitrate = common.opusBitrate;
            if (common.opusBandwidth >= 0) bandwidth = common.opusBandwidth;
            if (common.opusPacketLoss >= 0) packetloss = common.opusPacketLoss;
            if (common.opusComplexity >= 0) complexity = common.opusComplexity;
          
            // start() comes last so the new thread sees every field set above, since Thread.start
            // orders these writes before run.
            start();
         
        }
        catch (Throwable e)
        {
             common.opusFailed = true;
             common.logException(3, "opus.init", e);
        }
    }
    
    boolean InitInner()
    {
        
        try
        {
            common.log(5, "EVENT, opus initialising");    
            if (isencoder)
            {
                encoderHandle   = encoder_create(sampleRate, channels);
                // A 0 handle means creation failed, for example because of an unsupported
                // sampleRate. This leaves state at -1.
                if (encoderHandle == 0) return false;
                encoderBandwidth = OPUS_AUTO;
                String bandwidthName = "auto";
                       
                // Accepts either a 0..4 index or a BANDWIDTH_* constant. Any other value,
                // including the default -1, leaves encoderBandwidth at OPUS_AUTO.
                switch (bandwidth) 
                {
                    case 0: case BANDWIDTH_NARROWBAND: encoderBandwidth = BANDWIDTH_NARROWBAND;
                        bandwidthName = "NARROWBAND";
                        break;
                    case 1: case BANDWIDTH_MEDIUMBAND: encoderBandwidth = BANDWIDTH_MEDIUMBAND;
                        bandwidthName = "MEDIUMBAND";
                        break;
                    case 2: case BANDWIDTH_WIDEBAND: encoderBandwidth = BANDWIDTH_WIDEBAND;
                        bandwidthName = "WIDEBAND";
                        break;
                    case 3: case BANDWIDTH_SUPERWIDEBAND: encoderBandwidth = BANDWIDTH_SUPERWIDEBAND;
                        bandwidthName = "SUPERWIDEBAND";
                        break;
                    case 4: case BANDWIDTH_FULLBAND: encoderBandwidth = BANDWIDTH_FULLBAND;
                        bandwidthName = "FULLBAND";
                        break;
                }
                    encoder_set_bandwidth (encoderHandle,encoderBandwidth);
                           
                // kbit/s values are converted to bit/s
                int bps = bitrate;
                // Values under 1000 are taken as kbit/s and scaled, so 40 becomes 40000. The
                // result is clamped to 500..512000. For example, 0 becomes 500, and 600 becomes
                // 600000, which is cut to 512000. Values of 1000 or more are used as bit/s
                // unchanged.
                if (bps < 1000) bps *= 1000;
                if (bps < 500) bps = 500;
                if (bps > 512000) bps = 512000;
                targetBitrate = bps;
                // With auto mode 2 or higher and no explicit bitrate, the encoder keeps its own
                // bitrate. bps is then -9 and appears only in the log.
                if ((common.opusAutoMode >= 2) && (common.opusBitrate <= 0))
                {
                    bps = -9;
                }
                else
                {
                     encoder_set_bitrate (encoderHandle,targetBitrate);
                }
                // The return codes of these setters are not checked, so a rejected value leaves
                // the encoder default in place without any log.
                encoder_set_complexity (encoderHandle, complexity);
                encoder_set_inband_fec(encoderHandle, FEC);
                encoder_set_packet_loss_perc(encoderHandle, packetloss);
                encoder_set_dtx (encoderHandle,DTX);
                // A negative VBR, the default -1, leaves the encoder's own VBR setting untouched.
                if (VBR >= 0) encoder_set_vbr (encoderHandle,VBR);
                
                int actualBandwidth = encoder_get_bandwidth (  encoderHandle   );
                String actualBandwidthName = "AUTO";
                switch (actualBandwidth) 
                {
                    case BANDWIDTH_FULLBAND:  actualBandwidthName = "FULLBAND";
                                   break;
                    case BANDWIDTH_SUPERWIDEBAND:  actualBandwidthName = "SUPERWIDEBAND";
                                   break;
                    case BANDWIDTH_MEDIUMBAND: actualBandwidthName = "MEDIUMBAND";
                                   break;
                    case BANDWIDTH_WIDEBAND:  actualBandwidthName = "WIDEBAND";
                                   break;
                    case BANDWIDTH_NARROWBAND:  actualBandwidthName = "NARROWBAND";
                                   break;
                }
                           
                 String details = "";
                if (common.verbose)
                {
                           details = ", VBR: " + common.toStr(VBR) + ", DTX: " + common.toStr(DTX) + ", FEC: " + common.toStr(FEC) + ", packetloss: " + common.toStr(packetloss) + ", complexity: " + common.toStr(complexity) + ", bitrate: " + common.toStr(bps);
                }
                           common.log(5, "EVENT, opus encoder init with samplerate: " + common.toStr(sampleRate) + ",bandwidth: " + bandwidthName + " " + actualBandwidthName + ", kbits: " + common.toStr(bitrate) + details);
            }
            else
            {
                decoderHandle  = decoder_create(sampleRate,  channels);
                if (decoderHandle == 0) return false;
                common.log(5, "EVENT, opus decoder init with samplerate: " + common.toStr(sampleRate) + ", channels: " + common.toStr(channels));
            }
            return true;
        
        }
        catch (Throwable e)
        {
            common.logException(3, "opus.InitInner", e);
            return false;
        }
    }
    
    /**
     * Encodes an Opus frame from 16-bit PCM input
     * @param input Input PCM data, interleaved if 2 channels.
     * @param length  Number of bytes in <code>input</code>.
     * @param output  The payload encoded
     * @return  Returns the number of encoded bytes, or 0 on error
     */
    public int encode(byte[] input, int length, byte[] output) 
    {
        try
        {
          // Only state 4 means a live handle. Every other state returns 0.
          if (state != 4) return 0;
          if (length < 1)
          {
             common.log(3, "ERROR,invalid opus packet length on encode " + common.toStr(length));
             return 0;
          }
          if (encoderHandle == 0) return 0;
         // frameSize is length/2 because each 16-bit sample takes two bytes and channels is 1
         // here. For example, 20 ms at 48 kHz is 960 samples, which is 1920 bytes. The result must
         // be a valid Opus frame size for sampleRate. MAX_PACKET is passed as maxBytes, so output
         // must hold at least 1276 bytes.
         int i = encode(encoderHandle, input, 0, length/2, output, MAX_PACKET);
         if (i <  1) 
             {
             	subserrors++;
             	// More than 10 failed encodes in a row ask the run loop to rebuild the encoder. A
             	// successful encode resets the count to 0.
             	if (subserrors > 10) needreinit = true;
             	common.log(5, "ERROR, opus encode error " + common.toStr(i) + " for " + common.toStr(length) + " bytes");
             	return 0;
             }
            subserrors = 0;
            return i;
        }
        catch (Throwable e)
        {
            common.logException(3, "opusencode" , e);
        }
        subserrors++;
        if (subserrors > 10) needreinit = true;
        return 0;
    }
    
    /**
     * Decode function, called for each packet to be decoded
     * @param input  Input payload.
     * @param length  Number of bytes to read (size of payload).
     * @param output  Output signal, with interleaved samples.
     * @param decode_fec  If non-zero, the FEC data of the packet is decoded.
     * @return the number of decoded bytes, or 0 on error
     */
    public int decode(byte[] input, int length, byte[] output, int decode_fec)
    {
         try
         {
            if (state != 4) return 0;
        
        	if (length < 1)
        	{
             	common.log(3, "ERROR,invalid opus packet length on decode " + common.toStr(length));
             	return 0;
        	}
        	if (decoderHandle == 0) return 0;
             // The capacity passed is twice the packet's own sample count. If
             // decoder_get_nb_samples returns a negative error code, frameSize is negative too,
             // and the decode below fails and counts as an error.
             int frameSize = decoder_get_nb_samples (decoderHandle, input, 0, length)*2;
             int i = decode(decoderHandle, input, 0, length, output, frameSize, decode_fec);
             if ( i > 0)
             {
                     // Counts only successful FEC decodes.
                     if (decode_fec > 0) common.fecDecodeCount++; //count FEC decodes
                     subserrors = 0;
        	         // i is in samples, and with one channel of 16-bit audio that is 2*i bytes.
        	         // For example, 960 samples become 1920 bytes, so output must have room for
        	         // that many bytes.
        	         return i*2; //16-bit samples to bytes
             }
             else subserrors++;
             // Decoder errors returned by the native call need more than 15 in a row before a
             // reinit is requested, while thrown exceptions below need more than 10. Any
             // successful decode resets the count.
             if (subserrors > 15) needreinit = true;
             return 0;
         }
         catch (Throwable e4)
         {
             common.logException(3, "opusdecode", e4);
         }
         subserrors++;
         if (subserrors > 10) needreinit = true;
        return 0;
    }
    
    public void Destroy()
    {
        try
        {
             common.log(5, "EVENT,opus destroy");
             // State 5 makes encode and decode return 0 from now on.
             state = 5;
            if (decoderHandle != 0)
            {
            		long xdecoderHandle = decoderHandle;
            		// The field is zeroed before the native free, so a concurrent encode or decode
            		// sees 0 and returns instead of using a freed handle.
            		decoderHandle = 0;
                decoder_destroy (xdecoderHandle);
            }
            if (encoderHandle != 0)
            {
            		long xencoderHandle = encoderHandle;
            		encoderHandle = 0;
                encoder_destroy (xencoderHandle);
            }
            common.log(5, "EVENT,opus destroy finished");
            terminated = true;
        }
        catch (Throwable e2)
        {
                 common.logException(5, "opus.Destroy", e2);
        }
     }
}
