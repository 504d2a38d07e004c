/*
 * Cancels acoustic echo for one call by pairing each recorded block with the audio played at the
 * same time and running both through a processing back end. init picks the back end in this order:
 * a Mediaench object, the MizuSpeex native methods, or the pure Java adaptive filter in this
 * class. storePlay appends played PCM bytes to playBuffer as the echo reference, and
 * processRecordedAudio queues recorded blocks and consumes matching lengths from both buffers. The
 * two audio paths and release share playBuffer, playLen and initialized, so they all synchronize
 * on playBuffer. The expected order is construct, setup, start (run calls init under a shared
 * lock), then the audio calls, and finally release once finished is set. On the Java path each
 * sample goes through DC removal, an FIR stage, a gain, a step size from calculateGain, the stall
 * countdown, and then the normalized adaptive filter in cancelEcho.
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

/** acoustic echo cancelation */
public class AEC extends Thread
{
    /**
     * Supplies configuration, logging and the engine-wide AEC flags (aecFailed, aecState,
     * aecPauseUntil, aecErrorCount). When the constructor gets no context, it is taken from the
     * session.
     */
    PhoneEngine2 context = null;

    /**
     * May be null. When it is set, its aecStatus is raised to 1 after processing without an echo
     * reference and to 2 after processing with one.
     */
    CallSession session = null;

    /** echo: 0 no, 1 yes */
    public int echo = 0;

    /** denoise: 0 no */
    public int denoise = 0;

    /**
     * Passed unchanged to the Mediaench or native init. The Java path does not read it.
     */
    public int agc = 0;

    /**
     * Copied into silenceMode by init. A positive value lets an output length of 0 from the back
     * end mean silence, which flips talking.
     */
    public int silence = 0;

    /**
     * Passed only to the back end init calls.
     */
    public int playback = 0;

    /**
     * Passed as the float volume argument of the back end init. The Java path does not use it.
     */
    float volumeIn = 1.0F;

    /**
     * Set by setup when a positive value arrives, then forwarded to the back end init.
     */
    int frameSize = 320;

    /**
     * When non-null, this back end takes priority over javaMode and the native methods in init,
     * processRecordedAudio and release.
     */
    Mediaench mediaench = null;

    /**
     * Used in the thread name and log lines, and stored into context.aecInfo. A label of exactly
     * "play" does not overwrite aecInfo once it is set.
     */
    String label = " ";

    public static final double MAX_GAIN = 1.0;

    public static final double GAIN_071 = 0.71;

    public static final double HALF_GAIN = 0.5;

    public static final double GAIN_035 = 0.35;

    public static final double QUARTER_GAIN = 0.25;

    public static final double EIGHTH_GAIN = 0.125;

    public static final double GAIN_063 = 0.063;

    public static final double LEVEL_10362 = 10362.0;

    public static final double LEVEL_3277 = 3277.0;

    public static final double LEVEL_1843 = 1843.0;

    public static final double LEVEL_1026 = 1026.0;

    public static final double LEVEL_583 = 583.0;

    public static final double LEVEL_328 = 328.0;

    public static final double LEVEL_184 = 184.0;

    /**
     * updateDoubleTalk treats a far peak below this as no far-end activity and then always reports
     * that adaptation may proceed.
     */
    public static final double LEVEL_104 = 104.0;

    public static final double LEVEL_58 = 58.0;

    public static final double LEVEL_33 = 33.0;

    public static final double LEVEL_18 = 18.0;

    /**
     * Floor for the fast envelopes. Below it calculateGain returns a step gain of 0, and
     * updateStallState stops refreshing the hold.
     */
    public static final double LEVEL_10 = 10.0;

    public static final double LEVEL_6 = 6.0;

    public static final double LEVEL_3 = 3.0;

    public static final double LEVEL_2 = 2.0;

    public static final double LEVEL_1 = 1.0;

    /* the maximum element in a short pcm sample */
    public static final double MAX_SAMPLE_D = 32767.0;

    /**
     * Integer clamp bound for the processSample methods. Negative values clamp to -32767, not
     * -32768.
     */
    public static final int MAX_SAMPLE = 32767;

    /* echo filter length in samples */
    public int filterLength = 1920;

    /**
     * processRecordedAudio waits until this many record blocks are queued before processing the
     * oldest one. The same count also sizes recordCapacity.
     */
    int recordBufferCount = 3; // number of blocks to buffer before processing

    public static final double HOLD_58 = 58.0;

    public static final double UNIT_1 = 1.0;

    /* number of samples during which adaption is held */
    public static final int HOLD_FRAMES = 480;

    public static final double INITIAL_RATE = 2000.0;

    /**
     * Read by OnePoleLowPass at construction. preWhitenFilter and errorFilter are built during
     * field initialization, so they use this 8000 default even if setup later sets another rate.
     */
    public double sampleRate = 8000.0;

    public static final double UNIT_2 = 1.0;

    public static final double UNIT_3 = 1.0;

    /* for double talk, the ratio above which adaption stops */
    public static final double RATIO_MAX = 2.5;

    public static final double ZERO = 0.0;

    /**
     * Smoothing factor for the fast envelopes. Each sample moves them 1% toward the current
     * magnitude.
     */
    public static final double ALPHA = 0.01;

    /**
     * Smoothing factor for the slow envelopes, 200 times smaller than ALPHA, so they follow
     * long-term levels.
     */
    public static final double SLOW_ALPHA = 0.00005;

    public static final double DECAY = 0.9999;

    /**
     * updateDoubleTalk declares double talk when the near magnitude reaches this fraction of the
     * recent far peak.
     */
    public static final double HALF = 0.5;

    public static final double LEVEL_104B = 104.0;

    public static final double QUARTER_B = 0.25;

    /**
     * Counts consecutive record blocks that found less reference audio than a block. It is reset
     * to 0 when enough is available. storePlay grows the limit when this and overflowStreak both
     * exceed 1.
     */
    int underrunStreak = 0;

    /**
     * Counts overflows in storePlay that occur within 500 ms of an underrun. It stops rising at 3
     * and resets on an overflow that happens later.
     */
    int overflowStreak = 0;

    /**
     * Set by init on success and cleared first by release. Both audio paths check it again inside
     * the playBuffer lock before touching buffers.
     */
    public boolean initialized = false;

    /**
     * Handle passed to every back end call. init cycles it through 1..7 via
     * context.aecInstanceCounter.
     */
    int instanceId = 0;

    /**
     * Snapshot of silence taken in init. A later setup call does not change it.
     */
    int silenceMode = -1;

    /**
     * Selects the Java filter path when no Mediaench object exists. release also sets it so no
     * native destroy call can follow.
     */
    boolean javaMode = false;

    /**
     * Extra slots at the front of the history arrays. historyPos counts down through them before
     * the newest filterLength-1 samples are copied back, so the array shift happens once every 81
     * samples instead of every sample.
     */
    static final int HISTORY_PAD = 80;

    /**
     * Number of far samples whose peak is stored in one blockMaxima slot.
     */
    static final int PEAK_PERIOD = 16;

    /**
     * Removes DC from the microphone samples before the FIR stage.
     */
    DcFilter nearFilter = new DcFilter();

    /**
     * Removes DC from the speaker (reference) samples.
     */
    DcFilter farFilter = new DcFilter();

    /**
     * 17-tap filter applied to the DC-free near signal before cancellation.
     */
    FirFilter firFilter = new FirFilter();

    /**
     * Filters each far sample before it enters whitenedHistory. That history drives both the power
     * estimate and the coefficient update.
     */
    OnePoleLowPass preWhitenFilter = new OnePoleLowPass(2000.0);

    /**
     * Filters the residual before it sets the size of the coefficient update. The residual
     * returned to callers is not filtered.
     */
    OnePoleLowPass errorFilter = new OnePoleLowPass(2000.0);

    /**
     * Scales the near signal after the FIR stage. processSampleInt skips the multiply when it is
     * exactly 1.
     */
    double gain = 1.0;

    /**
     * Fast envelopes of near and far magnitude, used by calculateGain. Starting them at 6 keeps
     * the first ratios finite.
     */
    double fastNear = 6.0;

    double fastFar = 6.0;

    /**
     * Slow envelopes that normalize the fast ones in calculateGain. A value of 3 avoids a zero
     * divisor at startup.
     */
    double slowNear = 3.0;

    double slowFar = 3.0;

    /* maximum over the last 16 sample sets */
    double farPeak = 0.0;

    /**
     * Shared countdown. cancelEcho subtracts the echo estimate only while it is positive, and
     * updateStallState clears the coefficients when it runs out.
     */
    int holdCount = 0;

    /**
     * Ring of per-16-sample far peaks. With 1920 taps it has 120 slots and covers the whole filter
     * span.
     */
    double[] blockMaxima = new double[filterLength / PEAK_PERIOD];

    /**
     * Sample counter within the current 16-sample period.
     */
    int maxPeriod = 0;

    /**
     * Slot of blockMaxima that receives the current period's peak.
     */
    int maxSet = 0;

    /**
     * Raw far samples. The window starting at historyPos holds filterLength samples, newest first.
     */
    double[] farHistory = new double[filterLength + HISTORY_PAD];

    /**
     * Filtered far samples stored at the same positions as farHistory. Used for the power sum and
     * the update direction.
     */
    double[] whitenedHistory = new double[filterLength + HISTORY_PAD];

    /**
     * Adaptive echo-path estimate. It is reset to zeros by updateStallState after a long quiet far
     * end.
     */
    double[] coefficients = new double[filterLength];

    /**
     * Index where the next far sample is written. It moves down by one per sample and wraps back
     * to HISTORY_PAD.
     */
    int historyPos = HISTORY_PAD;

    /**
     * Running sum of squared filtered far samples over the window. It divides the update step,
     * which normalizes it.
     */
    double power = 0.0;

    /**
     * Last contribution added by updatePowerEstimate, kept so the next call can subtract it.
     */
    double powerTerm = 0.0;

    /**
     * Reference buffer limits in bytes, chosen in storePlay by sample rate. Below 9 kHz the limit
     * is 2000, or 3000 when the player has a secondary buffer.
     */
    int minBufferLen = 2000;

    int lowBufferLen = 3000;

    int midBufferLen = 4000;

    int highBufferLen = 8000;

    int maxBufferLen = 12000;

    /**
     * Holds the reference bytes and is also the lock shared by storePlay, processRecordedAudio and
     * release. Its size leaves room for twice the largest limit plus one extra frame.
     */
    byte[] playBuffer = new byte[maxBufferLen * 2 + 1024]; // 1024 is extra space for max frame size

    /**
     * Number of valid reference bytes, starting at index 0, with the oldest first.
     */
    int playLen = 0;

    /**
     * Length of the previous stored packet. storePlay uses it to guess the frame size and to
     * decide how much to keep on overflow.
     */
    int lastPlayLen = 0;

    long lastStamp = 0;

    /**
     * Pressure gauge for shrinking the reference buffer. storePlay adds 1 per packet while the
     * buffer is at least half full and 50 per overflow. An underrun sets it to -100, which delays
     * the next shrink.
     */
    int shrinkCounter = 0;

    /**
     * Times from PhoneEngine2.now(), where 0 means never. The throttling windows in storePlay and
     * processRecordedAudio compare against them.
     */
    long lastOverflowTime = 0;

    long lastShrinkTime = 0;

    long lastUnderrunTime = 0;

    long restartTime = 0;

    /**
     * Consecutive record blocks with enough reference. Above 450 the underrun episode count
     * recoverCount is cleared.
     */
    int quietCount = 0;

    /**
     * Number of underrun episodes while audio was playing. After more than 14, the reference
     * buffer is expanded once.
     */
    int recoverCount = 0;

    /**
     * True until an underrun episode is counted. It is set back to true on the next block with
     * enough reference, so each episode is counted once.
     */
    boolean noUnderrun = true;

    /**
     * Effective byte limit for the reference buffer. storePlay recomputes it on each call from the
     * rate, bufferExpanded and the streak counters.
     */
    int maxBufferLimit = minBufferLen;

    /**
     * Stays true until the first record block that finds enough reference. That block trims the
     * buffer to two blocks, and underrun handling is skipped until then.
     */
    boolean firstShrink = true;

    /**
     * Once set, storePlay doubles the rate-based limit for the rest of the call.
     */
    boolean bufferExpanded = false;

    long lastLogTime = 0;

    boolean firstPlayCall = true;

    long receiveCount = 0;

    long receiveTimeTotal = 0;

    long receiveStart = 0;

    long receiveDuration = 0;

    long processCount = 0;

    long processTimeTotal = 0;

    long processStart = 0;

    long processDuration = 0;

    /**
     * Record queue size in bytes. 3840 is the largest block accepted, so with 3 buffered blocks
     * the capacity is 3840*4+320 = 15680 bytes.
     */
    int recordCapacity = 3840 * (recordBufferCount + 1) + 320;

    /**
     * Queue of raw recorded bytes awaiting processing, with the oldest first.
     */
    byte[] recordBuffer = new byte[recordCapacity + 320];

    /**
     * Bytes currently queued in recordBuffer.
     */
    int recordFill = 0;

    int underflowWarnCount = 0;

    /**
     * Empty reference passed with length 0 when only denoise, AGC or silence processing is wanted.
     */
    byte[] dummyOut = new byte[32];

    /**
     * Set by the first valid record block. Before that, storePlay accepts oversized packets and
     * does not count errors.
     */
    boolean processed = false;

    /**
     * Scratch copies of the record and reference blocks handed to the back end. They grow on
     * demand to blockLen+32 bytes and are reused afterwards.
     */
    byte[] recBlock = null;

    byte[] playBlock = null;

    int blockCapacity = 0;

    boolean firstProcessCall = true;

    int recordCallCount = 0;

    int mismatchCount = 0;

    /**
     * Cleared when silence suppression reports silence and set again on talk or on any
     * pass-through. Read through isTalking.
     */
    boolean talking = true;

    /**
     * Polled by run every 500 ms. Setting it ends the thread, which then calls release.
     */
    public volatile boolean finished = false;

    /**
     * When set before start, run releases right after init instead of waiting.
     */
    public boolean autoTerminate = false;

    /* sizes the buffers again after the context's filter length and record block count are read */
    void sizeBuffers()
    {
        // Only the arrays are replaced. historyPos, maxSet and power keep their values, so this
        // suits only a freshly built instance, as in both constructors.
        this.blockMaxima = new double[filterLength / PEAK_PERIOD];
        this.farHistory = new double[filterLength + HISTORY_PAD];
        this.whitenedHistory = new double[filterLength + HISTORY_PAD];
        this.coefficients = new double[filterLength];
        this.recordCapacity = 3840 * (recordBufferCount + 1) + 320;
        this.recordBuffer = new byte[recordCapacity + 320];
    }

    /**
     * Resolves the context: an explicit argument wins, otherwise the session's. Without either,
     * the defaults of 1920 taps and 3 record blocks stay in place.
     */
    public AEC(CallSession session, PhoneEngine2 context)
    {
        this.setName("AEC");

        this.session = session;

        if (context != null)
        {
            this.context = context;
        }
        else if (this.session != null)
        {
            this.context = this.session.context;
        }

        if (this.context != null)
        {
            // Buffers sized by field initializers use the defaults, so they must be rebuilt once
            // the configured sizes are known.
            this.filterLength = this.context.aecFilterLength;
            this.recordBufferCount = this.context.aecRecBuffCount;
            sizeBuffers();
        }
    }

    /**
     * Same as the two-argument constructor, but the label is appended to the thread name and kept
     * for logs and aecInfo.
     */
    public AEC(CallSession session, PhoneEngine2 context, String label)
    {
        this.setName("AEC " + label);

        this.session = session;
        this.label = label;

        if (context != null)
        {
            this.context = context;
        }
        else if (this.session != null)
        {
            this.context = this.session.context;
        }

        if (this.context != null)
        {
            this.filterLength = this.context.aecFilterLength;
            this.recordBufferCount = this.context.aecRecBuffCount;
            sizeBuffers();
        }
    }

    /**
     * Native back end entry points. They can be used only after init has loaded the mediaench
     * library, and they are bypassed whenever mediaench is set or javaMode is true.
     */
    public native int MizuSpeexDestroy(int var0);

    public native int MizuSpeexProcess(int var0, byte[] var1, int var2, byte[] var3, int var4);

    public native int MizuSpeexInit(int var0, int var1, int var2, int var3, int var4, int var5, float var6, int var7,
            int var8);

    /**
     * Returns 1 when not initialized. Otherwise it returns the back end destroy result, or 0 on
     * the Java path. It sets finished in both cases and swallows every throwable.
     */
    int release()
    {
        int ret = 0;
        try
        {
            if (initialized)
            {
                // Cleared before destroy, so storePlay and processRecordedAudio, which recheck it
                // inside the playBuffer lock, stop using the back end.
                initialized = false;

                if (context != null && context.logLevel >= 5)
                    context.log(5, "EVENT,aec destory");

                // Logs average timing gathered by logReceiveTime and logProcessTime and then
                // resets those totals. The averages exist only at log level 5 or above.
                if (context != null && context.logLevel >= 5 && receiveCount > 0)
                {
                    context.log(5, "EVENT,aec SoreReceivedAudio avgtime: "
                            + PhoneEngine2.longToString(receiveTimeTotal / receiveCount));
                    receiveCount = 0;
                    receiveTimeTotal = 0;
                }

                if (context != null && context.logLevel >= 5 && processCount > 0)
                {
                    context.log(5, "EVENT,aec ProcessRecordedLocal avgtime: "
                            + PhoneEngine2.longToString(processTimeTotal / processCount));
                    processCount = 0;
                    processTimeTotal = 0;
                }

                try
                {
                    // Holding the playBuffer lock means destroy cannot run while a process call on
                    // another thread holds the same lock.
                    synchronized (playBuffer)
                    {
                        if (mediaench != null)
                        {
                            // javaMode is set before destroy, so any later process call takes the
                            // Java path instead of touching the released handle.
                            javaMode = true;
                            ret = mediaench.destroy(instanceId);
                            mediaench = null;
                        }
                        else if (!javaMode)
                        {
                            javaMode = true;
                            ret = MizuSpeexDestroy(instanceId);
                        }
                    }
                }
                catch (Throwable e1)
                {
                }
            }
            else
            {
                ret = 1;
            }

            finished = true;
        }
        catch (Throwable e1)
        {
        }

        return ret;
    }

    /* copies the native library from the jar to disk and loads it */
    private boolean loadFromResource(String fileName, String tempFile)
    {
        // p records the last step reached so the error log shows where loading stopped.
        int p = 0;
        String path = "";

        try
        {
            p = 1;
            if (fileName.indexOf("." + context.libExtension()) < 0)
            {
                fileName = fileName + "." + context.libExtension();
            }

            if (tempFile.indexOf("." + context.libExtension()) < 0)
            {
                tempFile = tempFile + "." + context.libExtension();
            }

            path = context.workDir;
            if (path.length() < 1)
                path = System.getProperty("java.io.tmpdir") + context.fileSeparator;

            p = 1112;
            if (path.length() < 1 && tempFile.length() > 0
                    && tempFile.charAt(0) != context.fileSeparator.charAt(0))
            {
                path = context.fileSeparator;
            }

            p = 2;
            // Looks for the resource first under the absolute package path, then relative to this
            // class.
            InputStream in2 = AEC.class.getResourceAsStream("/quarivia/" + fileName);
            if (in2 == null)
            {
                p = 222;
                in2 = AEC.class.getResourceAsStream(fileName);
            }

            p = 3;
            File file = new File(path + tempFile);

            p = 4;
            OutputStream out = new FileOutputStream(file);

            p = 5;
            byte[] buf = new byte[1024];
            int len;
            while ((len = in2.read(buf)) > 0)
            {
                out.write(buf, 0, len);
            }

            p = 6;
            in2.close();

            p = 66;
            out.close();

            p = 7;
            System.load(path + tempFile);

            p = 77;
            return true;
        }
        catch (Throwable e1)
        {
            if (context.logLevel > 3)
                context.logError(3, "loadlib9 from " + path + " (" + PhoneEngine2.intToString(p) + ")", e1);
            return false;
        }
    }

    /* loads the native library from the file cache or downloads it first */
    private boolean loadFromWeb(String libName)
    {
        int p = 0;
        String idir = "";
        String urls = "";

        try
        {
            context.log(5, "EVENT,mediaench load from web starting...");
            p = 1;

            String basename = libName;
            String fileName;
            // An override extension changes only the URL file name. Local file names still use
            // context.libExtension().
            if (context.libExtensionOverride.length() > 0)
            {
                fileName = libName + "." + context.libExtensionOverride;
            }
            else
            {
                fileName = libName + "." + context.libExtension();
            }

            String downloadBase = basename;
            // Names with no "64" after the first character get an x32 suffix. "mediaench.ext"
            // becomes the download name "mediaenchx32.ext", while "mediaenchx64.ext" keeps its
            // name.
            if (fileName.indexOf("64") < 1)
            {
                downloadBase = downloadBase + "x32";
            }
            String downloadName = downloadBase + "." + context.libExtension();

            idir = context.workDir;
            if (idir.length() < 1)
                idir = System.getProperty("java.io.tmpdir") + context.fileSeparator;

            idir = context.normalizeDir(idir);

            // Seeds the shared counter from randomInt(0, 7) the first time, then advances it so it
            // stays within 1..9.
            if (PhoneEngine2.libCounter == 0)
                PhoneEngine2.libCounter = context.randomInt(0, 7);

            if (++PhoneEngine2.libCounter >= 10)
                PhoneEngine2.libCounter = 1;

            String cacheBase = basename;
            if (fileName.indexOf("64") < 1)
            {
                // For 32-bit names the cache name also embeds libVersion. With libVersion 5 the
                // cache file would be "mediaench5x32.ext", kept apart from the raw download name.
                cacheBase = cacheBase + PhoneEngine2.intToString(context.libVersion) + "x32";
            }
            String cacheName = cacheBase + "." + context.libExtension();

            context.log(5, "EVENT,mediaench load from web checking file cache1 " + idir + cacheName);

            // First cache: a copy already saved under the versioned name. It is used only when the
            // context reports it present and not outdated.
            if (context.fileExists(idir + cacheName, 50000) && !context.isFileOutdated(idir + cacheName))
            {
                try
                {
                    context.log(5, "EVENT,mediaench load from web load from file cache1 " + idir + cacheName);
                    System.load(idir + cacheName);

                    context.log(5, "EVENT,mediaench loaded1 from " + idir + cacheName);
                    return true;
                }
                catch (Throwable e1)
                {
                    context.logWarning(3, "loadlib0 from " + idir + cacheName, e1);
                }
            }

            context.log(5, "EVENT,mediaench load from web checking file cache2 " + idir + downloadName);
            // Second cache: an earlier download. It is copied to the cache name and loaded from
            // there, and the download file is loaded directly if the copy or that load fails.
            if (context.fileExists(idir + downloadName, 50000) && !context.isFileOutdated(idir + downloadName))
            {
                context.log(5, "EVENT,mediaench load from web copy file cache2 " + idir + downloadName);
                if (context.copyFile(idir + downloadName, idir + cacheName))
                {
                    try
                    {
                        context.log(5, "EVENT,mediaench load from web load file cache2 " + idir + downloadName);
                        System.load(idir + cacheName);

                        context.log(5, "EVENT,mediaench loaded2 from " + idir + cacheName);
                        return true;
                    }
                    catch (Throwable e1)
                    {
                        context.logWarning(3, "loadlib1 from " + idir + cacheName, e1);
                    }
                }

                try
                {
                    context.log(5, "EVENT,mediaench load from web load file cache3 " + idir + downloadName);
                    System.load(idir + downloadName);

                    context.log(5, "EVENT,mediaench loaded3 from " + idir + downloadName);
                    return true;
                }
                catch (Throwable e1)
                {
                    context.logWarning(3, "loadlib2 from " + idir + downloadName, e1);
                }
            }

            p = 2;
            context.log(5, "EVENT,mediaench load from web 3");

            p = 510;
            urls = context.getBaseUrl();

            context.log(5, "EVENT,mediaench load from web4  " + urls + " (" + fileName + ")");

            // An empty base URL or a file: URL cannot host the library, so the configured download
            // location is used instead.
            if (urls.length() < 1 || urls.startsWith("file"))
            {
                urls = context.downloadUrl + "/";
            }

            // Adds a trailing separator. A backslash is used when the base has backslashes but no
            // slashes, so "C:\lib" becomes "C:\lib\".
            if (urls.length() > 0 && urls.charAt(urls.length() - 1) != '/')
            {
                if (urls.indexOf('/') < 0 && urls.indexOf('\\') > 0)
                {
                    urls += "\\";
                }
                else
                {
                    urls += "/";
                }
            }

            urls += fileName;

            p = 511;

            // HTTPS support is prepared by the context before any https connection is opened.
            if (urls.startsWith("https") || urls.startsWith("HTTPS"))
                context.setupHttps();

            URLConnection urlc = context.toUrl(urls).openConnection();

            p = 512;
            // Limits the wait to 6 s to connect and 14 s per read, because init gives up on the
            // library when loading takes over 10 s in total.
            urlc.setConnectTimeout(6000);
            urlc.setReadTimeout(14000);
            urlc.setAllowUserInteraction(false);

            p = 513;
            context.log(5, "EVENT,mediaench load from web5 " + urls);

            InputStream ins = null;
            try
            {
                p = 514;
                ins = urlc.getInputStream();
            }
            catch (Throwable e1)
            {
                context.logNotice(3, "loadlib from a " + urls, e1);
            }

            p = 515;
            // retry from the fallback download location
            if (ins == null && context.downloadFallback > 0 && !urls.contains(context.downloadUrl))
            {
                context.log(5, "EVENT,mediaench load from web611");
                p = 516;

                urls = context.downloadUrl;
                urls += "/" + fileName;
                URL url = context.toUrl(urls);

                p = 517;
                if (urls.startsWith("https") || urls.startsWith("HTTPS"))
                    context.setupHttps();

                URLConnection urlc1 = url.openConnection();
                urlc1.setConnectTimeout(6000);
                urlc1.setReadTimeout(14000);

                p = 518;
                ins = urlc1.getInputStream();
            }

            p = 519;
            if (ins == null)
            {
                context.log(3, "WARNING,cannot download " + urls);
                return false;
            }

            context.log(5, "EVENT,mediaench download from " + urls);

            p = 520;
            DataInputStream is = new DataInputStream(new BufferedInputStream(ins));

            context.log(5, "EVENT,mediaench load from web622");

            p = 3;
            // The download is written under the raw download name, so the second cache check finds
            // it next time.
            File file5 = new File(idir + downloadName);

            p = 4;
            OutputStream out5 = new FileOutputStream(file5);

            p = 5;
            byte[] buf = new byte[1024];
            int len;
            try
            {
                while ((len = is.read(buf)) > 0)
                {
                    out5.write(buf, 0, len);
                }
            }
            finally
            {
                // Streams are closed in finally, so a read error still releases the connection and
                // the file handle before the outer catch runs.
                try
                {
                    is.close();
                    ins.close();
                }
                catch (Throwable e1)
                {
                }

                try
                {
                    out5.close();
                }
                catch (Throwable e1)
                {
                }
            }

            p = 7;
            context.log(5, "EVENT,mediaench load from web7 from " + idir + downloadName + " to " + idir
                    + cacheName);

            // Same order as the cache path: load the versioned copy first, then the downloaded
            // file itself.
            if (context.copyFile(idir + downloadName, idir + cacheName))
            {
                try
                {
                    context.log(5, "EVENT,mediaench load from web8");
                    System.load(idir + cacheName);
                    context.log(5, "EVENT,mediaench loaded5 from " + idir + cacheName);
                    return true;
                }
                catch (Throwable e1)
                {
                    context.logWarning(3, "loadlib5 from " + idir + cacheName, e1);
                }
            }

            try
            {
                context.log(5, "EVENT,mediaench load from web9");
                System.load(idir + downloadName);

                context.log(5, "EVENT,mediaench loaded6 from " + idir + downloadName);
                return true;
            }
            catch (Throwable e1)
            {
                context.logWarning(3, "loadlib6 from " + idir + downloadName, e1);
                context.log(5, "EVENT,mediaench load from web ready");
                p = 77;
                return false;
            }
        }
        catch (Throwable e1)
        {
            if (context.logLevel > 3)
                context.logError(3, "loadlib from b " + idir + " (" + PhoneEngine2.intToString(p) + ") " + urls, e1);
            return false;
        }
    }

    /**
     * Stores the processing options for init. rate and frameSize replace the current values only
     * when positive. It returns 0 once the engine has marked AEC as failed and 1 otherwise; no
     * library is loaded here.
     */
    int setup(int playback, int denoise, int agc, int echo, int silence, float volume, int rate, int frameSize)
    {
        this.echo = echo;
        this.denoise = denoise;
        this.agc = agc;
        this.silence = silence;
        this.playback = playback;
        if (rate > 0)
            this.sampleRate = rate;

        this.volumeIn = volume;
        if (frameSize > 0)
            this.frameSize = frameSize;

        if (context.aecFailed)
            return 0;

        if (context.logLevel >= 5)
        {
            if (session != null)
            {
                context.log(5, "EVENT,new aec " + label + " for playback: " + PhoneEngine2.intToString(playback)
                        + ", denoise: " + PhoneEngine2.intToString(denoise) + ", agc: " + PhoneEngine2.intToString(agc)
                        + ", echo: " + PhoneEngine2.intToString(echo) + ", silence: " + PhoneEngine2.intToString(silence)
                        + ", denoise: " + PhoneEngine2.intToString(denoise) + ", volumein: "
                        + PhoneEngine2.floatToString(volume) + ", rate: " + PhoneEngine2.intToString(rate)
                        + ", framesize: " + PhoneEngine2.intToString(frameSize) + ", ep: "
                        + PhoneEngine2.intToString(session.endpointId) + " " + session.endpointName);
            }
            else
            {
                context.log(5, "EVENT,new aec " + label + " for playback: " + PhoneEngine2.intToString(playback)
                        + ", denoise: " + PhoneEngine2.intToString(denoise) + ", agc: " + PhoneEngine2.intToString(agc)
                        + ", echo: " + PhoneEngine2.intToString(echo) + ", silence: " + PhoneEngine2.intToString(silence)
                        + ", denoise: " + PhoneEngine2.intToString(denoise) + ", volumein: "
                        + PhoneEngine2.floatToString(volume) + ", rate: " + PhoneEngine2.intToString(rate)
                        + ", framesize: " + PhoneEngine2.intToString(frameSize) + ", ep: null");
            }
        }

        return 1;
    }

    /**
     * Idempotent once initialized. It returns a positive value when a back end is ready and 0 on
     * failure. A failure to load the library, a load taking over 10 s, or an unexpected throwable
     * sets context.aecFailed, which makes later init and setup calls return 0 at once.
     */
    int init()
    {
        int p = 0;
        try
        {
            if (initialized)
                return 1;

            if (context.logLevel >= 5)
            {
                context.log(5, "EVENT,mediaench and aec instance initx");
            }

            if (context.aecFailed)
            {
                return 0;
            }

            // On an unsupported OS it returns 0 without setting aecFailed, so a later call may try
            // again.
            if (context.platformType < 3 && !context.isSupportedOs())
            {
                if (context.logLevel >= 5)
                {
                    context.log(5, "WARNING,skip aec init on non supported OS");
                }

                return 0;
            }

            p = 1;
            // Instance handles cycle through 1..7. After 7, the next instance gets 1 again.
            context.aecInstanceCounter++;
            if (context.aecInstanceCounter >= 8)
                context.aecInstanceCounter = 1;

            instanceId = context.aecInstanceCounter;

            // Clears any pause, so both audio paths start processing right away.
            context.aecPauseUntil = 0;

            silenceMode = silence;

            javaMode = false;

            int ret = 0;
            try
            {
                // This Windows branch ends by returning. It returns the Mediaench init result when
                // that is positive; otherwise it drops the object and continues in Java mode with
                // a return value of 1.
                if (PhoneEngine2.isWindows() && Mediaench.isUsable())
                {
                    if (Mediaench.isUsable())
                    {
                        try
                        {
                            if (context.logLevel >= 5)
                                context.log(5, "EVENT,loading new mediaench for aec");

                            mediaench = new Mediaench(context, instanceId, false);

                            if (mediaench.loadLibrary() > 0)
                            {
                                ret = mediaench.init(instanceId, playback, denoise, agc, echo, silence, volumeIn,
                                        (int) sampleRate, frameSize);

                                p = 5;

                                if (context.logLevel >= 5)
                                {
                                    context.log(5, "EVENT,mediaench and aec instance "
                                            + PhoneEngine2.intToString(instanceId)
                                            + " type winaudio "
                                            + (ret > 0 ? "loaded successfully" : "failed to load") + " (code "
                                            + PhoneEngine2.intToString(ret) + ")");
                                }

                                if (ret > 0)
                                {
                                    context.aecState = 2;
                                    initialized = true;
                                    return ret;
                                }

                                // fail back to java AEC
                                if (context.logLevel >= 5)
                                    context.log(5, "EVENT,mench init failed");
                                mediaench = null;
                            }
                            else
                            {
                                if (context.logLevel >= 5)
                                    context.log(5, "EVENT,lib not loaded");

                                mediaench = null;
                            }
                        }
                        catch (Throwable e1)
                        {
                            mediaench = null;
                            context.logWarning(3, "aec.winaudiosetup (" + PhoneEngine2.intToString(p) + ")", e1);
                        }
                    }
                    else if (context.logLevel >= 5)
                    {
                        context.log(5, "EVENT,mediaench not usable for aec");
                    }

                    mediaench = null;
                    javaMode = true;
                    context.aecState = 2;
                    initialized = true;

                    if (context.logLevel >= 5)
                        context.log(5, "EVENT,failback to java aec a");

                    return 1;
                }

                // On Android, or when aecNative is positive, javaMode stays false so MizuSpeexInit
                // is used. Elsewhere Java mode is chosen, but the native library is still loaded
                // below.
                if (PhoneEngine2.isAndroid() || context.aecNative > 0)
                {
                    if (context.logLevel >= 5)
                        context.log(5, "EVENT,use android mediaench for aec " + PhoneEngine2.intToString(Mediaench.mode));
                }
                else
                {
                    javaMode = true;

                    if (context.logLevel >= 5)
                        context.log(5, "EVENT,use crossplatform mediaench for aec "
                                + PhoneEngine2.intToString(Mediaench.mode));
                }

                p = 2;

                long wTime = PhoneEngine2.now();
                String mVers = PhoneEngine2.getProperty("sun.arch.data.model");

                if (mVers.length() < 1)
                    mVers = PhoneEngine2.getProperty("os.arch");

                String libName = "mediaench";
                if (!PhoneEngine2.is32Bit())
                    libName = "mediaenchx64";

                // With aecLoadFromWeb the order is web, then system library. Otherwise it is
                // system, then local, then web. If every source fails, AEC is disabled
                // engine-wide.
                if (context.isTrue(context.aecLoadFromWeb))
                {
                    if (context.logLevel >= 5)
                        context.log(5, "EVENT,mediaench and aec load from web " + context.aecLoadFromWeb);

                    if (!loadFromWeb(libName) && !context.loadSystemLibrary(libName))
                    {
                        if (context.logLevel >= 5)
                            context.log(5, "EVENT,mediaench and aec load from web failed a");

                        context.aecFailed = true;
                        return 0;
                    }
                }
                else
                {
                    if (context.logLevel >= 5)
                        context.log(5, "EVENT,mediaench and aec load from system");

                    if (!context.loadSystemLibrary(libName) && !context.loadLocalLibrary(libName)
                            && !loadFromWeb(libName))
                    {
                        if (context.logLevel >= 5)
                            context.log(5, "EVENT,mediaench and aec load from web failed b");

                        context.aecFailed = true;
                        return 0;
                    }

                    if (context.logLevel >= 5)
                        context.log(5, "EVENT,mediaench and aec load from system finished");
                }

                // A load that took over 10 s, such as a slow download, counts as a failure, and
                // aecFailed disables later attempts.
                if (PhoneEngine2.now() - wTime > 10000)
                {
                    p = 3456;

                    if (context.logLevel >= 5)
                        context.log(5, "WARNING,aec download took too much time to complete "
                                + PhoneEngine2.longToString(PhoneEngine2.now() - wTime));

                    context.aecFailed = true;
                    return 0;
                }

                p = 3;

                if (context.logLevel >= 5)
                    context.log(5, "EVENT,mediaench and aec initex");

                // Uses the same priority as the process calls: Mediaench object, then Java mode
                // (no native state to create), then the native init.
                if (mediaench != null)
                {
                    p = 301;
                    ret = mediaench.init(instanceId, playback, denoise, agc, echo, silence, volumeIn,
                            (int) sampleRate, frameSize);
                }
                else if (javaMode)
                {
                    ret = 1;
                }
                else
                {
                    p = 302;
                    ret = MizuSpeexInit(instanceId, playback, denoise, agc, echo, silence, volumeIn,
                            (int) sampleRate, frameSize);
                }
            }
            catch (Throwable e1)
            {
                mediaench = null;
                if (context.logLevel > 3)
                    context.logError(3, "mediaench and aec InitInner " + PhoneEngine2.intToString(p), e1);
            }

            p = 4;

            // After the engine has run for more than 2700 s, a failed back end init falls back to
            // Java mode with a return value of 1. For example, a return of 0 at 3000 s of runtime
            // still initializes.
            if (ret <= 0 && context.getRunSeconds() > 2700)
            {
                ret = 1;
                mediaench = null;
                javaMode = true;

                if (context.logLevel >= 5)
                    context.log(5, "EVENT,failback to java aec b");
            }

            p = 5;

            if (context.logLevel >= 5)
            {
                context.log(5, "EVENT,mediaench and aec instance "
                        + PhoneEngine2.intToString(instanceId)
                        + " type "
                        + (mediaench != null ? "winaudio" : (javaMode ? "java" : "android"))
                        + " "
                        + (ret > 0 ? "loaded successfully" : "failed to load")
                        + " (code "
                        + PhoneEngine2.intToString(ret) + ")");
            }

            // aecState 2 is published on success. A non-positive result leaves initialized false,
            // so both audio paths pass audio through.
            if (ret > 0)
            {
                context.aecState = 2;
                initialized = true;
            }

            return ret;
        }
        catch (Throwable e1)
        {
            // Any throwable outside the inner try disables AEC for the engine, not just this
            // instance.
            context.aecFailed = true;
            if (context.logLevel > 3)
                context.logError(3, "mediaench and aec Init " + PhoneEngine2.intToString(p), e1);
            return 0;
        }
    }

    /**
     * Pairwise sum unrolled into two accumulators. callers pass filterLength, so len must be even
     * for the last pair to stay inside the window.
     */
    public static double dotProduct(double x[], int offset1, double y[], int offset2, int len)
    {
        double p0 = 0.0;
        double p1 = 0.0;
        for (int i = 0; i < len; i += 2)
        {
            p0 += x[i + offset1] * y[i + offset2];
            p1 += x[i + offset1 + 1] * y[i + offset2 + 1];
        }
        return p0 + p1;
    }

    /**
     * Replaces the previous contribution with (filterLength-1)*amp^2 instead of accumulating. With
     * 1920 taps and amp 100, power changes by 19,190,000 minus the prior term.
     */
    void updatePowerEstimate(double amp)
    {
        power -= powerTerm;
        powerTerm = (filterLength - 1) * amp * amp;
        power += powerTerm;
    }

    void setGain(double gain)
    {
        this.gain = gain;
    }

    /* the actual cancellation takes place here, returns the reconstructed near end signal */
    public double cancelEcho(double near, double far, double gain)
    {
        // The new far sample goes at historyPos. The window historyPos..historyPos+filterLength-1
        // then runs from newest to oldest, matching coefficient index 0 to the newest sample.
        farHistory[historyPos] = far;
        whitenedHistory[historyPos] = preWhitenFilter.process(far);

        double x = near;
        // The echo estimate is subtracted only while holdCount is positive. After the coefficients
        // are reset on a quiet far end, the near sample passes through unchanged.
        if (holdCount > 0)
        {
            x -= dotProduct(coefficients, 0, farHistory, historyPos, filterLength);
        }

        double error = errorFilter.process(x);

        // add the newest and remove the oldest sample from the power estimate
        power += whitenedHistory[historyPos] * whitenedHistory[historyPos]
                - whitenedHistory[historyPos + filterLength - 1] * whitenedHistory[historyPos + filterLength - 1];

        if (gain > 0.0)
        {
            // Normalized step: with gain 1, a filtered error of 50 and power 2.5e6, each tap moves
            // by 2e-5 times its filtered far sample. A zero gain from calculateGain skips
            // adaptation.
            double step = gain * error / power;
            for (int j = 0; j < filterLength; j += 2)
            {
                coefficients[j] += step * whitenedHistory[j + historyPos];
                coefficients[j + 1] += step * whitenedHistory[j + historyPos + 1];
            }
        }

        // When historyPos drops below 0, it resets to 80 and the newest filterLength-1 samples are
        // copied from index 0 to 81. With 1920 taps that fills indices 81..2000 of the 2000-entry
        // arrays.
        if (--historyPos < 0)
        {
            // run circular buffer
            historyPos = HISTORY_PAD;
            System.arraycopy(farHistory, 0, farHistory, historyPos + 1, filterLength - 1);
            System.arraycopy(whitenedHistory, 0, whitenedHistory, historyPos + 1, filterLength - 1);
        }

        /* return sample with limiter */
        if (x > MAX_SAMPLE_D)
        {
            return MAX_SAMPLE_D;
        }
        if (x < -MAX_SAMPLE_D)
        {
            return -MAX_SAMPLE_D;
        }
        return x;
    }

    /**
     * Tracks the far peak over the filter span, which is filterLength/16 slots of 16 samples each.
     * It returns true when the far end is quiet (peak below 104) or while the hold set by strong
     * near speech is still counting.
     */
    public boolean updateDoubleTalk(double near, double far)
    {
        double locFar = Math.abs(far);
        if (locFar > blockMaxima[maxSet])
        {
            blockMaxima[maxSet] = locFar;
            if (locFar > farPeak)
            {
                farPeak = locFar;
            }
        }

        // Every 16 samples the peak is rebuilt from all slots, which drops values older than the
        // span. The next slot is then cleared for the coming period.
        if (++maxPeriod >= PEAK_PERIOD)
        {
            maxPeriod = 0;
            farPeak = 0.0;
            for (int i = 0; i < filterLength / PEAK_PERIOD; i++)
            {
                if (blockMaxima[i] > farPeak)
                {
                    farPeak = blockMaxima[i];
                }
            }
            if (++maxSet >= filterLength / PEAK_PERIOD)
            {
                maxSet = 0;
            }
            blockMaxima[maxSet] = 0.0;
        }

        // Near speech at half the far peak or more counts as double talk and restarts the
        // 480-sample hold.
        if (Math.abs(near) >= HALF * farPeak)
        {
            holdCount = HOLD_FRAMES;
        }
        if (holdCount > 0)
        {
            holdCount--;
        }
        if (farPeak < LEVEL_104)
        {
            return true;
        }
        return holdCount > 0;
    }

    /**
     * Updates the four envelopes and compares near/far activity against their long-term balance. A
     * ratio up to 1 gives full step 1, a ratio at or above 2.5 gives 0, and between them the step
     * falls linearly. A ratio of 1.75 gives -0.667*0.75+1 = 0.5.
     */
    double calculateGain(double near, double far)
    {
        fastNear += ALPHA * (Math.abs(near) - fastNear);
        fastFar += ALPHA * (Math.abs(far) - fastFar);
        slowNear += SLOW_ALPHA * (Math.abs(near) - slowNear);
        slowFar += SLOW_ALPHA * (Math.abs(far) - slowFar);

        // With either fast envelope under 10, there is too little signal to adapt on, so the step
        // is 0.
        if (fastFar < LEVEL_10)
        {
            return 0.0;
        }
        if (fastNear < LEVEL_10)
        {
            return 0.0;
        }

        double ratio = fastNear * slowFar / (slowNear * fastFar);
        double result;
        if (ratio < 1.0)
        {
            result = 1.0;
        }
        else if (ratio > RATIO_MAX)
        {
            result = 0.0;
        }
        else
        {
            result = -0.6666666666666666 * (ratio - 1.0) + 1.0;
        }
        return result;
    }

    /**
     * Far activity keeps the hold at 480. Once the far end goes quiet, the hold counts down by one
     * per sample, and on the last step the coefficients are replaced with zeros, so the filter
     * starts fresh when far audio returns.
     */
    void updateStallState()
    {
        if (fastFar >= LEVEL_10)
        {
            holdCount = HOLD_FRAMES;
        }
        else if (holdCount > 1)
        {
            holdCount--;
        }
        else if (1 == holdCount)
        {
            holdCount--;
            coefficients = new double[filterLength];
        }
    }

    /**
     * Java path for one sample pair: DC removal on both, FIR plus gain on near, then step size,
     * stall update and cancellation. The result is clamped to ±32767 and truncated toward zero.
     */
    public int processSampleInt(int mic, int spk)
    {
        double near = nearFilter.filter(mic);
        double far = farFilter.filter(spk);
        double filtered = firFilter.filter(near);
        if (gain != 1.0)
        {
            filtered *= gain;
        }
        double stepGain = calculateGain(filtered, far);
        updateStallState();
        double out = cancelEcho(filtered, far, stepGain);
        if (out > MAX_SAMPLE_D)
        {
            return MAX_SAMPLE;
        }
        if (out < -MAX_SAMPLE_D)
        {
            return -MAX_SAMPLE;
        }
        return (int) out;
    }

    /**
     * Same chain as processSampleInt, but it always multiplies by gain and returns a short.
     * processBytes and the Java back end use this variant.
     */
    public short processSampleShort(short mic, short spk)
    {
        double near = nearFilter.filter(mic);
        double far = farFilter.filter(spk);
        double filtered = firFilter.filter(near) * gain;
        double stepGain = calculateGain(filtered, far);
        updateStallState();
        double out = cancelEcho(filtered, far, stepGain);
        if (out > MAX_SAMPLE_D)
        {
            return MAX_SAMPLE;
        }
        if (out < -MAX_SAMPLE_D)
        {
            return -MAX_SAMPLE;
        }
        return (short) out;
    }

    /**
     * Clamps both inputs to ±32767 first and rounds the result instead of truncating it.
     */
    public short processSampleClamped(int mic, int spk)
    {
        if (mic > MAX_SAMPLE)
        {
            mic = MAX_SAMPLE;
        }
        else if (mic < -MAX_SAMPLE)
        {
            mic = -MAX_SAMPLE;
        }
        if (spk > MAX_SAMPLE)
        {
            spk = MAX_SAMPLE;
        }
        else if (spk < -MAX_SAMPLE)
        {
            spk = -MAX_SAMPLE;
        }
        double near = nearFilter.filter(mic);
        double far = farFilter.filter(spk);
        double filtered = firFilter.filter(near) * gain;
        double stepGain = calculateGain(filtered, far);
        updateStallState();
        double out = cancelEcho(filtered, far, stepGain);
        if (out > MAX_SAMPLE_D)
        {
            return MAX_SAMPLE;
        }
        if (out < -MAX_SAMPLE_D)
        {
            return -MAX_SAMPLE;
        }
        return (short) Math.round(out);
    }

    /**
     * Returns a zeroed array as long as play. rec is not read.
     */
    public byte[] allocateOutput(byte[] rec, byte[] play)
    {
        return new byte[play.length];
    }

    /**
     * Processes len/2 samples in place in rec, reading rec and play with the same byte order flag.
     * An odd trailing byte is left untouched.
     */
    public void processBytes(byte[] rec, byte[] play, int len)
    {
        for (int i = 0; i < len / 2; i++)
        {
            ByteUtil.putShort(processSampleShort(ByteUtil.getShort(rec, i * 2, false), ByteUtil.getShort(play, i * 2, false)),
                    rec, i * 2, false);
        }
    }

    /**
     * Like processBytes, but it writes into a new array of len+4 bytes and leaves rec unchanged.
     * The last four bytes stay zero.
     */
    public byte[] processBytesCopy(byte[] rec, byte[] play, int len)
    {
        byte[] out = new byte[len + 4];
        for (int i = 0; i < len / 2; i++)
        {
            ByteUtil.putShort(processSampleShort(ByteUtil.getShort(rec, i * 2, false), ByteUtil.getShort(play, i * 2, false)),
                    out, i * 2, false);
        }
        return out;
    }

    /**
     * In-place variant that returns len. processRecordedAudio uses this as the Java back end, so
     * its result is taken as the output length.
     */
    public int processBytesInt(byte[] rec, int len, byte[] play)
    {
        for (int i = 0; i < len / 2; i++)
        {
            ByteUtil.putShort(processSampleShort(ByteUtil.getShort(rec, i * 2, false), ByteUtil.getShort(play, i * 2, false)),
                    rec, i * 2, false);
        }
        return len;
    }

    /**
     * Measures from receiveStart set by storePlay. It warns above 400 ms and accumulates the
     * average that release logs. Nothing is measured below log level 5.
     */
    void logReceiveTime()
    {
        if (context.logLevel >= 5)
        {
            receiveDuration = PhoneEngine2.now() - receiveStart;
            if (receiveDuration > 400)
                context.log(3, "WARNING, aec SoreReceivedAudio took " + PhoneEngine2.longToString(receiveDuration)
                        + " msec");

            receiveCount++;
            receiveTimeTotal += receiveDuration;
        }
    }

    /**
     * Same as logReceiveTime, but for processRecordedAudio, timed from processStart.
     */
    void logProcessTime()
    {
        if (context.logLevel >= 5)
        {
            processDuration = PhoneEngine2.now() - processStart;
            if (processDuration > 400)
                context.log(3, "WARNING, aec ProcessRecordedLocal took " + PhoneEngine2.longToString(processDuration)
                        + " msec");

            processCount++;
            processTimeTotal += processDuration;
        }
    }

    /* stores received (played) audio as the echo reference */
    public void storePlay(byte[] data, int len, AudioPlayer player)
    {
        // p records the last step reached for the error log in the catch.
        int p = 0;
        try
        {
            p = 1;
            if (!initialized)
            {
                if (context.logLevel > 4)
                    context.log(5, "WARNING,aec not initialised on SoreReceivedAudio "
                            + PhoneEngine2.intToString(len));
                return;
            }

            // Skips storing when platformType is 0. It also skips while a pause is still running
            // with exactly one active call, mirroring the pass-through in processRecordedAudio.
            if (context.platformType != 0
                    && (context.aecPauseUntil == 0 || context.aecPauseUntil <= PhoneEngine2.now()
                            || context.activeCalls != 1))
            {
                receiveStart = PhoneEngine2.now();

                int bufferLimit = 2000;

                p = 2;
                // Byte limits by rate band: below 9 kHz 2000 bytes (3000 with a secondary player
                // buffer), below 17 kHz 4000, below 33 kHz 8000, otherwise 12000.
                if (sampleRate < 9000)
                {
                    if (player.secondaryBuffer == null)
                    {
                        bufferLimit = minBufferLen;
                    }
                    else
                    {
                        bufferLimit = lowBufferLen;
                    }
                }
                else if (sampleRate < 17000)
                {
                    bufferLimit = midBufferLen;
                }
                else if (sampleRate < 33000)
                {
                    bufferLimit = highBufferLen;
                }
                else
                {
                    bufferLimit = maxBufferLen;
                }

                p = 3;
                if (bufferExpanded)
                    bufferLimit *= 2;

                // Recomputed on each call, so the growth applied in processRecordedAudio lasts
                // only through bufferExpanded, which doubles the base here.
                if (maxBufferLimit != bufferLimit)
                    maxBufferLimit = bufferLimit;

                // When underruns and overflows alternate, the limit grows 30% for this packet; for
                // example, 2000 becomes 2600.
                if (underrunStreak > 1 && overflowStreak > 1 && maxBufferLimit < maxBufferLen)
                {
                    maxBufferLimit = maxBufferLimit * 130 / 100;
                }

                p = 22222;
                int dataOffset = 0;

                // After processing has started, an oversized packet keeps only its newest
                // maxBufferLimit bytes. A 2600-byte packet with a limit of 2000 is copied from
                // offset 600.
                if (len > maxBufferLimit && processed)
                {
                    p = 3333;
                    context.log(5, "EVENT,(" + label
                            + ") aec buffer too big play packet received "
                            + PhoneEngine2.intToString(playLen) + " " + PhoneEngine2.intToString(len)
                            + " " + PhoneEngine2.intToString(maxBufferLimit));

                    dataOffset = len - maxBufferLimit;
                    len = maxBufferLimit;

                    context.aecErrorCount++;
                }

                if (firstPlayCall)
                {
                    firstPlayCall = false;

                    if (context.logLevel >= 5)
                        context.log(5, "EVENT,aec SoreReceivedAudio call with "
                                + PhoneEngine2.intToString(len)
                                + ". playback buffer length is " + PhoneEngine2.intToString(playLen));
                }

                // frame size used when shrinking the buffer
                int frameLen = lastPlayLen;
                if (frameLen < 160)
                {
                    frameLen = len;
                }
                else if (frameLen > 1920)
                {
                    frameLen = len;
                }

                if (sampleRate > 7000 && sampleRate < 9000 && frameLen >= 480 && frameLen % 480 == 0)
                {
                    frameLen = 480;
                }
                else if (sampleRate > 7000 && sampleRate < 9000 && frameLen >= 320 && frameLen % 320 == 0)
                {
                    frameLen = 320;
                }
                else if (sampleRate > 7000 && sampleRate < 9000 && frameLen >= 160 && frameLen % 160 == 0)
                {
                    frameLen = 160;
                }
                else if (sampleRate > 15000 && sampleRate < 17000 && frameLen >= 640 && frameLen % 640 == 0)
                {
                    frameLen = 640;
                }
                else if (sampleRate > 15000 && sampleRate < 17000 && frameLen >= 640 && frameLen % 320 == 0)
                {
                    frameLen = 320;
                }
                else if (sampleRate > 31000 && sampleRate < 33000 && frameLen >= 1280 && frameLen % 1280 == 0)
                {
                    frameLen = 1280;
                }
                else if (sampleRate > 33000 && sampleRate < 70000 && frameLen >= 1920 && frameLen % 1920 == 0)
                {
                    frameLen = 1920;
                }

                if (frameLen < 80)
                    frameLen = 80;
                else if (frameLen > 1920)
                    frameLen = 1920;

                p = 5;
                synchronized (playBuffer)
                {
                    // Rechecked under the lock because release may have run between the first
                    // check and acquiring it.
                    if (!initialized)
                    {
                        return; // did it stop?
                    }

                    p = 6;
                    // The normal path covers packets under both limits. Before the first record
                    // block every packet is accepted, however large.
                    if (len < maxBufferLimit && len <= maxBufferLen || !processed)
                    {
                        if (playLen + len < maxBufferLimit && playLen + len < maxBufferLen)
                        {
                            // A nearly empty buffer with no overflow in the last 3 s resets the
                            // shrink pressure.
                            if (playLen <= frameLen && (lastOverflowTime == 0 || PhoneEngine2.now() - lastOverflowTime > 3000))
                            {
                                p = 16;
                                shrinkCounter = 0;
                            }
                            else if (playLen + len >= maxBufferLimit / 2)
                            {
                                p = 17;
                                if (shrinkCounter < 400)
                                    shrinkCounter++;

                                if (shrinkCounter > 300 && PhoneEngine2.now() - lastUnderrunTime > 7000
                                        && (lastShrinkTime == 0 || PhoneEngine2.now() - lastShrinkTime > 4000)
                                        && (player.lastDropTime == 0 || PhoneEngine2.now() - player.lastDropTime > 4000)
                                        && (player.lastResizeTime == 0
                                                || PhoneEngine2.now() - player.lastResizeTime > 4000))
                                {
                                    p = 18;
                                    if (context.logLevel > 4 && processed && !context.aecFailed)
                                        context.log(5, "EVENT,aec buffer shrink " + PhoneEngine2.intToString(playLen) + " "
                                                + PhoneEngine2.intToString(len) + " " + PhoneEngine2.intToString(frameLen)
                                                + " " + PhoneEngine2.intToString(maxBufferLimit) + " "
                                                + PhoneEngine2.intToString(recordCallCount));

                                    System.arraycopy(playBuffer, playLen - frameLen, playBuffer, 0, frameLen);
                                    playLen = frameLen;
                                    lastShrinkTime = PhoneEngine2.now();
                                    shrinkCounter /= 2;
                                }
                            }
                        }
                        else
                        {
                            // The packet does not fit. overflowStreak counts this as part of an
                            // underrun/overflow cycle only when an underrun happened within the
                            // last 500 ms.
                            p = 8;
                            if (overflowStreak < 3)
                            {
                                if (lastUnderrunTime != 0 && PhoneEngine2.now() - lastUnderrunTime <= 500)
                                    overflowStreak++;
                                else
                                    overflowStreak = 0;
                            }

                            // Under long-term high pressure the buffer is cut hard. If packets are
                            // steady and small, the newest frame is kept; otherwise everything is
                            // dropped and counted as an error.
                            if (shrinkCounter > 200 && PhoneEngine2.now() - lastUnderrunTime > 5000
                                    && (player.lastDropTime == 0 || PhoneEngine2.now() - player.lastDropTime > 4000)
                                    && (player.lastResizeTime == 0
                                            || PhoneEngine2.now() - player.lastResizeTime > 4000))
                            {
                                p = 9;
                                if (lastPlayLen < maxBufferLimit / 2 && lastPlayLen == len)
                                {
                                    p = 10;
                                    if (context.logLevel > 4 && processed && !context.aecFailed)
                                        context.log(5, "EVENT,aec buffer overflow on avg high (keep only last) "
                                                + PhoneEngine2.intToString(playLen) + " " + PhoneEngine2.intToString(len)
                                                + " " + PhoneEngine2.intToString(frameLen) + " "
                                                + PhoneEngine2.intToString(maxBufferLimit) + " "
                                                + PhoneEngine2.intToString(recordCallCount));

                                    System.arraycopy(playBuffer, playLen - frameLen, playBuffer, 0, frameLen);
                                    playLen = frameLen;
                                    lastOverflowTime = PhoneEngine2.now();
                                }
                                else
                                {
                                    p = 11;
                                    if (context.logLevel > 4 && processed && !context.aecFailed)
                                        context.log(5, "WARNING,aec buffer overflow on avg high (del all) "
                                                + PhoneEngine2.intToString(playLen) + " " + PhoneEngine2.intToString(len)
                                                + " " + PhoneEngine2.intToString(frameLen) + " "
                                                + PhoneEngine2.intToString(maxBufferLimit) + " "
                                                + PhoneEngine2.intToString(recordCallCount) + " "
                                                + PhoneEngine2.intToString(lastPlayLen));

                                    playLen = 0;
                                    lastOverflowTime = PhoneEngine2.now();
                                    if (processed)
                                        context.aecErrorCount++;
                                }
                            }
                            else if (playLen >= frameLen)
                            {
                                int dropLen = frameLen;
                                if (dropLen < len && len < 1920 && playLen >= len)
                                    dropLen = len;

                                p = 12;
                                if (context.logLevel > 4 && processed && !context.aecFailed)
                                    context.log(5, "EVENT,aec buffer overflow. dropp last. "
                                            + PhoneEngine2.intToString(playLen) + " " + PhoneEngine2.intToString(len)
                                            + " " + PhoneEngine2.intToString(dropLen) + " "
                                            + PhoneEngine2.intToString(frameLen) + " "
                                            + PhoneEngine2.intToString(maxBufferLimit) + " "
                                            + PhoneEngine2.intToString(recordCallCount));

                                System.arraycopy(playBuffer, dropLen, playBuffer, 0, playLen - dropLen);
                                playLen -= dropLen;
                                lastOverflowTime = PhoneEngine2.now();
                            }
                            else if (lastPlayLen < maxBufferLimit / 2 && lastPlayLen == len)
                            {
                                p = 13;
                                if (context.logLevel > 4 && processed && !context.aecFailed)
                                    context.log(5, "EVENT,aec buffer overflow (keep last 2) "
                                            + PhoneEngine2.intToString(playLen) + " " + PhoneEngine2.intToString(len)
                                            + " " + PhoneEngine2.intToString(frameLen) + " "
                                            + PhoneEngine2.intToString(maxBufferLimit) + " "
                                            + PhoneEngine2.intToString(recordCallCount));

                                System.arraycopy(playBuffer, playLen - lastPlayLen, playBuffer, 0, lastPlayLen);
                                playLen = lastPlayLen;
                                lastOverflowTime = PhoneEngine2.now();
                            }
                            else
                            {
                                p = 14;
                                if (context.logLevel > 4 && processed && !context.aecFailed)
                                    context.log(5, "WARNING,aec buffer overflow (del all 2) "
                                            + PhoneEngine2.intToString(playLen) + " " + PhoneEngine2.intToString(len)
                                            + " " + PhoneEngine2.intToString(frameLen) + " "
                                            + PhoneEngine2.intToString(maxBufferLimit) + " "
                                            + PhoneEngine2.intToString(recordCallCount));

                                playLen = 0;
                                lastOverflowTime = PhoneEngine2.now();
                                if (processed)
                                    context.aecErrorCount++;
                            }

                            // Each overflow adds 50 to the shrink pressure, and additions stop
                            // once it reaches 500.
                            if (shrinkCounter < 500)
                                shrinkCounter += 50;

                            p = 15;
                        }
                    }
                    else
                    {
                        p = 7;
                        context.log(5, "WARNING,aec buffer big play packet received "
                                + PhoneEngine2.intToString(playLen)
                                + " " + PhoneEngine2.intToString(len) + " "
                                + PhoneEngine2.intToString(maxBufferLimit));

                        playLen = 0;
                    }

                    p = 19;
                    // Last guard before the copy: if the data still does not fit, the stored
                    // reference is discarded, so the packet is written at offset 0.
                    if (playLen + len > maxBufferLimit || playLen + len >= maxBufferLen)
                    {
                        p = 7;
                        context.log(5, "EVENT,aec buffer overflow c " + PhoneEngine2.intToString(playLen)
                                + " " + PhoneEngine2.intToString(len)
                                + " " + PhoneEngine2.intToString(maxBufferLimit));

                        playLen = 0;
                    }

                    /* append the data to the existing buffer */
                    System.arraycopy(data, dataOffset, playBuffer, playLen, len);
                    playLen += len;

                    // Records the length actually stored, after any trimming of oversized packets.
                    lastPlayLen = len;

                    p = 21;
                }

                logReceiveTime();
                return;
            }
            return;
        }
        catch (Throwable e1)
        {
            if (context.logLevel > 4)
                context.logError(3, "aec StoreReceivedAudio (" + PhoneEngine2.intToString(p) + ")", e1);
            return;
        }
    }

    /* process recorded raw audio, removing the echo of the played audio */
    public int processRecordedAudio(byte[] blkBuf, int blockLen)
    {
        // Returns how many bytes of blkBuf the caller should send. That is the processed length, 0
        // to hold back output while blocks queue up or during silence, or blockLen to send blkBuf
        // unprocessed.
        int p = 0;
        try
        {
            if (!initialized)
            {
                if (context.logLevel > 4)
                    context.log(5, "WARNING,aec not initialised on ProcessRecordedLocal "
                            + PhoneEngine2.intToString(blockLen));
                if (!talking)
                    talking = true;
                return blockLen;
            }

            p = 1;

            // During an active pause with at most one call, audio passes through untouched.
            if (context.aecPauseUntil != 0 && context.aecPauseUntil > PhoneEngine2.now() && context.activeCalls <= 1)
            {
                if (!talking)
                    talking = true;

                if (context.logLevel >= 9)
                    context.log(9, "EVENT,aec ret a");

                return blockLen;
            }

            processStart = PhoneEngine2.now();

            // The shared error counter never goes below zero.
            if (context.aecErrorCount < 0)
                context.aecErrorCount = 0;

            // Only blocks of 80..3840 bytes are processed. Other sizes pass through and count as
            // errors once processing has started.
            if (blkBuf == null || blockLen < 80 || blockLen > 3840)
            {
                if (context.logLevel > 4)
                {
                    if (blkBuf == null)
                        context.log(5, "WARNING,aec wrong buffer on ProcessRecordedLocal "
                                + PhoneEngine2.intToString(blockLen));
                    else if (blockLen < 80)
                        context.log(5, "WARNING,aec wrong length on ProcessRecordedLocal "
                                + PhoneEngine2.intToString(blockLen));
                    else
                        context.log(5, "EVENT,aec wrong length on ProcessRecordedLocal "
                                + PhoneEngine2.intToString(blockLen)
                                + " (maybe because recent prebuffering)");
                }

                if (processed)
                    context.aecErrorCount++;

                if (!talking)
                    talking = true;

                return blockLen;
            }

            processed = true;

            p = 2;

            recordCallCount++;

            // Skips echo cancellation when echo is off, or when less reference than a block is
            // stored and nothing played in the last second (or ever). This is checked as echo < 1
            // OR (short buffer AND no recent playback).
            if (echo < 1 || playLen < blockLen && (context.lastPlayTime == 0 || PhoneEngine2.now() - context.lastPlayTime > 1000))
            {
                // no echo cancellation, only the other processing
                p = 3;

                if (context.logLevel > 7)
                    context.log(7, "EVENT,aec ProcessRecordedLocal ret " + PhoneEngine2.intToString(blockLen));

                // Scratch blocks only grow, so a later smaller block reuses the larger arrays.
                if (blockCapacity < blockLen)
                {
                    recBlock = null;
                    playBlock = null;

                    recBlock = new byte[blockLen + 32];
                    playBlock = new byte[blockLen + 32];

                    blockCapacity = blockLen;
                }

                System.arraycopy(blkBuf, 0, recBlock, 0, blockLen);

                int outlen = -12;
                if (blockLen > 3840)
                {
                    context.log(5, "WARNING,AEC length " + PhoneEngine2.intToString(blockLen));
                    return blockLen;
                }

                synchronized (playBuffer)
                {
                    // The back end gets a zero-length reference, so only denoise, AGC or silence
                    // detection run. Java mode leaves the block unchanged.
                    if (mediaench != null)
                    {
                        outlen = mediaench.process(instanceId, recBlock, blockLen, dummyOut, 0);
                    }
                    else if (javaMode)
                    {
                        outlen = blockLen;
                    }
                    else
                    {
                        outlen = MizuSpeexProcess(instanceId, recBlock, blockLen, dummyOut, 0);
                    }
                }

                // With silence suppression on, an output length of 0 means silence, and the caller
                // is told to send nothing.
                if (outlen == 0 && silenceMode > 0)
                {
                    if (talking)
                    {
                        context.log(5, "EVENT,AEC silence supression detect Silence");
                        talking = false;
                    }

                    if (context.logLevel >= 9)
                        context.log(9, "EVENT,aec ret b");

                    logProcessTime();
                    return 0;
                }

                if (outlen > 0 && silenceMode > 0 && !talking)
                {
                    context.log(5, "EVENT,AEC silence supression detect Talk");
                    talking = true;
                }

                if (outlen <= 0 && silenceMode <= 0)
                {
                    context.aecErrorCount++;
                    if (context.logLevel > 5 || (context.logLevel >= 5 && context.aecErrorCount < 5))
                        context.log(5, "WARNING,AEC ret a " + PhoneEngine2.intToString(outlen) + " for "
                                + PhoneEngine2.intToString(blockLen));
                }

                if (session != null && session.aecStatus < 1 && outlen > 0)
                    session.aecStatus = 1;

                // Mismatches are logged up to 19 times. On recovery the count is capped at 10, so
                // a new run of mismatches logs again.
                if (context.logLevel >= 6)
                {
                    if (outlen != blockLen)
                    {
                        mismatchCount++;
                        if (mismatchCount < 20)
                        {
                            context.log(7, "EVENT,aec input was " + PhoneEngine2.intToString(blockLen)
                                    + " output is " + PhoneEngine2.intToString(outlen));
                        }
                    }
                    else if (mismatchCount > 10)
                    {
                        mismatchCount = 10;

                        context.log(7, "EVENT,aec input is back to normal. was "
                                + PhoneEngine2.intToString(blockLen) + " output is "
                                + PhoneEngine2.intToString(outlen));
                    }
                }

                // Output is accepted when positive and either under four times blockLen or at most
                // 1280 bytes, and is then copied back into blkBuf. Otherwise blkBuf goes out
                // unprocessed.
                if (outlen > 0 && (outlen < blockLen * 4 || outlen <= 1280))
                {
                    System.arraycopy(recBlock, 0, blkBuf, 0, outlen);

                    logProcessTime();
                    return outlen;
                }

                if (context.logLevel >= 9)
                    context.log(9, "EVENT,aec ret d");

                logProcessTime();
                return blockLen;
            }
            else
            {
                if (firstProcessCall)
                {
                    firstProcessCall = false;
                    if (context.logLevel > 5)
                        context.log(5, "EVENT,aec ProcessRecordedLocal call with "
                                + PhoneEngine2.intToString(blockLen));
                }

                p = 4;
                // The record queue is dropped when the new block would exceed capacity or the fill
                // already exceeds recordBufferCount+1 blocks. With 3 blocks of 320 bytes, a fill
                // above 1280 triggers it.
                if (blockLen + recordFill > recordCapacity || recordFill > (recordBufferCount + 1) * blockLen)
                {
                    if (context.logLevel > 4)
                        context.log(5, "WARNING,(" + label
                                + ")  aec buffer rec overflow "
                                + PhoneEngine2.intToString(blockLen) + " "
                                + PhoneEngine2.intToString(recordFill) + " "
                                + PhoneEngine2.intToString(recordCapacity) + " "
                                + PhoneEngine2.intToString(recordBufferCount));

                    context.aecErrorCount++;
                    recordFill = 0;
                }

                p = 5;
                // append the data to the existing buffer
                System.arraycopy(blkBuf, 0, recordBuffer, recordFill, blockLen);

                recordFill += blockLen;

                p = 6;
                // Output lags by recordBufferCount-1 blocks. With 3 blocks of 320 bytes, the first
                // two calls return 0 (fill 320, 640), and the third processes the oldest block and
                // leaves 640 queued. The warning fires once, when the counter reaches exactly
                // twice the block count.
                if (recordFill < recordBufferCount * blockLen)
                {
                    if (context.logLevel > 4 && ++underflowWarnCount == recordBufferCount * 2)
                    {
                        context.log(5, "WARNING,(" + label + ") not aec buffer rec underflow");
                        context.aecErrorCount++;
                    }

                    if (context.logLevel >= 9)
                        context.log(9, "EVENT,aec ret e");

                    logProcessTime();
                    return 0;
                }

                int outlen = -84;
                p = 7;
                synchronized (playBuffer)
                {
                    p = 8;
                    if (!initialized)
                    {
                        if (context.logLevel >= 9)
                            context.log(9, "EVENT,aec ret f");

                        logProcessTime();
                        return blockLen;
                    }

                    // Underrun: too little reference for a block. Nothing is processed, outlen
                    // stays -84, and the oldest record block is still consumed below, so the
                    // caller gets its current blkBuf back unprocessed.
                    if (playLen < blockLen)
                    {
                        p = 9;

                        underrunStreak++;
                        // Logged only while playback is recent (within 350 ms), at most once every
                        // 2 s. The streak restarts at 1 when the last episode began over 7 s ago.
                        if (!firstShrink && context.lastPlayTime != 0
                                && PhoneEngine2.now() - context.lastPlayTime < 350)
                        {
                            if (restartTime == 0 || PhoneEngine2.now() - restartTime > 7000)
                            {
                                underrunStreak = 1;
                            }

                            context.aecErrorCount++;

                            if (restartTime == 0 || PhoneEngine2.now() - restartTime > 2000)
                            {
                                restartTime = PhoneEngine2.now();

                                if (context.logLevel > 4)
                                {
                                    if (underrunStreak > 1)
                                    {
                                        context.log(5, "WARNING,not enough aec buffer "
                                                + PhoneEngine2.intToString(playLen) + " "
                                                + PhoneEngine2.intToString(blockLen) + " "
                                                + PhoneEngine2.intToString(recoverCount));
                                    }
                                    else
                                    {
                                        context.log(5, "EVENT,not enough aec buffer "
                                                + PhoneEngine2.intToString(playLen) + " "
                                                + PhoneEngine2.intToString(blockLen) + " "
                                                + PhoneEngine2.intToString(recoverCount));
                                    }
                                }
                            }
                        }

                        // Underrun tracking starts after the first alignment shrink. Before it, a
                        // short buffer is expected while playback starts.
                        if (!firstShrink)
                        {
                            p = 10;

                            if (shrinkCounter > -500)
                                shrinkCounter = -100;

                            lastUnderrunTime = PhoneEngine2.now();

                            // noUnderrun makes a run of underrun blocks count as one episode, and
                            // only when playback happened within 400 ms.
                            if (noUnderrun && context.lastPlayTime != 0
                                    && PhoneEngine2.now() - context.lastPlayTime < 400)
                            {
                                recoverCount++;
                                noUnderrun = false;
                            }

                            quietCount = 0;
                            // After more than 14 episodes while playing, the limit grows once by
                            // half, for example from 2000 to 3000. From then on, storePlay doubles
                            // its base limit.
                            if (recoverCount > 14 && !bufferExpanded
                                    && maxBufferLimit < maxBufferLen && context.lastPlayTime != 0
                                    && PhoneEngine2.now() - context.lastPlayTime < 300)
                            {
                                // too many underruns, expand the buffer size
                                p = 11;
                                bufferExpanded = true;

                                maxBufferLimit = maxBufferLimit + maxBufferLimit / 2;

                                if (context.logLevel > 4)
                                    context.log(5, "EVENT,(warn) aec maxbufflen was increased to "
                                            + PhoneEngine2.intToString(maxBufferLimit));
                            }
                        }
                    }
                    else
                    {
                        underrunStreak = 0;

                        if (restartTime != 0)
                        {
                            if (context.logLevel >= 5)
                                context.log(5, "EVENT, aec processing restart after "
                                        + PhoneEngine2.longToString(PhoneEngine2.now() - restartTime)
                                        + " msec");
                            restartTime = 0;
                        }

                        p = 12;
                        noUnderrun = true;

                        // first buffer shrink
                        if (firstShrink && playLen > blockLen * 2 && blockLen > 70 && blockLen < 1290)
                        {
                            p = 13;
                            firstShrink = false;

                            if (context.logLevel >= 5)
                                context.log(5, "EVENT,aec buffer first shrink at first rec to "
                                        + PhoneEngine2.intToString(playLen));

                            System.arraycopy(playBuffer, playLen - blockLen * 2, playBuffer, 0, blockLen * 2);
                            playLen = blockLen * 2;

                            lastOverflowTime = PhoneEngine2.now();

                            context.aecErrorCount++;
                        }

                        p = 14;
                        quietCount++;
                        if (quietCount > 450)
                        {
                            recoverCount = 0;
                        }

                        if (context.logLevel > 4 && (PhoneEngine2.now() - lastLogTime > 3000 || lastLogTime == 0))
                        {
                            lastLogTime = PhoneEngine2.now();
                            context.log(5, "EVENT, aec processing recordings for "
                                    + PhoneEngine2.intToString(blockLen)
                                    + " bytes. playback buffer length is "
                                    + PhoneEngine2.intToString(playLen));
                        }

                        p = 15;

                        if (blockCapacity < blockLen)
                        {
                            recBlock = null;
                            playBlock = null;

                            recBlock = new byte[blockLen + 32];
                            playBlock = new byte[blockLen + 32];

                            blockCapacity = blockLen;
                        }

                        // The oldest queued record block is paired with the oldest stored
                        // reference bytes of the same length.
                        System.arraycopy(recordBuffer, 0, recBlock, 0, blockLen);
                        System.arraycopy(playBuffer, 0, playBlock, 0, blockLen);

                        p = 153;
                        if (blockLen >= 3841 || !initialized)
                        {
                            context.log(5, "WARNING,AEC length b " + PhoneEngine2.intToString(blockLen));
                            logProcessTime();
                            return blockLen;
                        }

                        // Same back end priority as init. The Java path filters recBlock in place
                        // and returns blockLen.
                        if (mediaench != null)
                        {
                            outlen = mediaench.process(instanceId, recBlock, blockLen, playBlock, blockLen);
                        }
                        else if (javaMode)
                        {
                            outlen = processBytesInt(recBlock, blockLen, playBlock);
                        }
                        else
                        {
                            outlen = MizuSpeexProcess(instanceId, recBlock, blockLen, playBlock, blockLen);
                        }

                        p = 16;

                        // A negative or implausibly large result is invalid. A large positive
                        // result is turned into -5 so it is neither copied nor reported as
                        // success.
                        if (outlen < 0 || outlen > blockLen * 4)
                        {
                            if (silenceMode > 0 && outlen < 0)
                            {
                                if (context.logLevel > 5)
                                    context.log(6, "EVENT, aec ret b " + PhoneEngine2.intToString(outlen) + " for "
                                            + PhoneEngine2.intToString(blockLen));
                            }
                            else if (context.logLevel > 5)
                            {
                                context.log(6, "WARNING, aec ret b " + PhoneEngine2.intToString(outlen) + " for "
                                        + PhoneEngine2.intToString(blockLen));
                            }

                            if (outlen > 0)
                                outlen = -5;
                        }

                        // remove the processed play data
                        if (playLen - blockLen > 0)
                        {
                            p = 17;
                            System.arraycopy(playBuffer, blockLen, playBuffer, 0, playLen - blockLen);
                            playLen -= blockLen;
                        }
                        else
                        {
                            p = 18;
                            playLen = 0;
                        }
                    }
                }

                p = 19;

                /* copy data to out buffer */
                if (recordFill >= outlen && outlen > 0)
                {
                    p = 20;
                    System.arraycopy(recBlock, 0, blkBuf, 0, outlen);
                }

                p = 21;
                // remove processed data from the record buffer
                if (recordFill - blockLen > 0)
                {
                    p = 21;
                    System.arraycopy(recordBuffer, blockLen, recordBuffer, 0, recordFill - blockLen);

                    recordFill -= blockLen;
                }
                else
                {
                    recordFill = 0;
                }

                p = 22;

                if (silenceMode > 0)
                {
                    if (outlen == 0)
                    {
                        if (talking)
                        {
                            context.log(5, "EVENT,AEC silence supression detect Silence");
                            talking = false;
                        }

                        if (context.logLevel >= 9)
                            context.log(9, "EVENT,aec ret g");

                        logProcessTime();
                        return 0;
                    }

                    if (outlen > 0 && !talking)
                    {
                        context.log(5, "EVENT,AEC silence supression detect Talk");
                        talking = true;
                    }
                }

                if (outlen > 0)
                {
                    if (session != null && session.aecStatus < 2)
                        session.aecStatus = 2;

                    logProcessTime();
                    return outlen;
                }

                // -84 marks an underrun, which was already counted above, so it is neither logged
                // nor counted again here.
                if (outlen <= 0 && silenceMode <= 0)
                {
                    if (outlen != -84
                            && (context.logLevel > 5 || (context.logLevel >= 5 && context.aecErrorCount < 4)))
                        context.log(5, "WARNING,AEC ret c " + PhoneEngine2.intToString(outlen)
                                + " for " + PhoneEngine2.intToString(blockLen));

                    if (outlen != -84)
                        context.aecErrorCount++;
                }

                if (context.logLevel >= 9)
                    context.log(9, "EVENT,aec ret i");

                logProcessTime();
                return blockLen;
            }
        }
        catch (Throwable e1)
        {
            // Any throwable disables AEC for the engine and lets the audio pass through
            // unprocessed.
            context.aecFailed = true;
            if (context.logLevel > 4)
                context.logError(3, "aec ProcessRecordedLocal (" + PhoneEngine2.intToString(p) + ")", e1);

            if (!talking)
                talking = true;

            return blockLen; // for error cases, process without delay
        }
    }

    /**
     * False only after silence suppression reported silence. Pass-through paths set it back to
     * true.
     */
    boolean isTalking()
    {
        return talking;
    }

    @Override
    public void run()
    {
        try
        {
            int p = 0;
            try
            {
                context.registerThread("aec");
                context.threadStep("aec1");

                if (context.logLevel >= 5)
                    context.log(5, "EVENT,aec thread started " + label);

                // aecInitTime is set when zero and cleared again after init. The value 1 is left
                // in place.
                if (context.aecInitTime == 0)
                    context.aecInitTime = PhoneEngine2.now();

                synchronized (context.aecInitLock)
                {
                    init();
                }

                if (context.aecInitTime != 0 && context.aecInitTime != 1)
                    context.aecInitTime = 0;

                // A "play" instance writes aecInfo only when it is empty, so another instance's
                // summary takes precedence.
                if (context.aecInfo.length() < 1 || !label.equals("play"))
                    context.aecInfo = label + " aec: " + PhoneEngine2.intToString(echo) + ", denoise: "
                            + PhoneEngine2.intToString(denoise) + ", agc: " + PhoneEngine2.intToString(agc)
                            + ", silencesupress: " + PhoneEngine2.intToString(silence);

                if (context.logLevel >= 5)
                    context.log(5, "EVENT,aec thread initialised " + context.aecInfo);

                p = 1;
                if (autoTerminate)
                {
                    if (context.logLevel >= 5)
                        context.log(5, "EVENT,aec thread autoterminated " + label);

                    release();
                    finished = true;
                }
                else
                {
                    context.threadReady("aec2");
                }

                while (!finished)
                {
                    sleep(500);
                }
            }
            catch (Throwable e1)
            {
                // Only failures before the autoTerminate check are logged. An interrupt during the
                // sleep loop ends the wait silently and still reaches release.
                if (p == 0 && context != null)
                    context.logError(3, "aec.run", e1);
            }

            try
            {
                if (context.logLevel >= 5)
                    context.log(5, "EVENT,aec thread terminated");
                release();
                finished = true;
            }
            catch (Throwable e1)
            {
            }
        }
        catch (Throwable e1)
        {
            // Logs a fixed marker string if even the cleanup block throws.
            PhoneEngine2.logFatal("FATALCATCH: j6g5yft34rc");
        }
    }

    /**
     * 17 symmetric taps, with an 18th zero tap so the pairwise loop stays even. The taps sum to
     * about 0.05, so the filter passes very little DC or low-frequency content.
     */
    class FirFilter
    {
        final double[] coefs = {-0.034870606, -0.039650206, -0.044063766, -0.04800318,
                -0.051370874, -0.054082647, -0.056070227, -0.057283327, 0.8214126, -0.057283327,
                -0.056070227, -0.054082647, -0.051370874, -0.04800318, -0.044063766,
                -0.039650206, -0.034870606, 0.0};

        double[] history = new double[18];

        double filter(double in)
        {
            // Shifts the history up by one each call, so index 0 holds the newest input and index
            // 17 is dropped.
            System.arraycopy(history, 0, history, 1, 17);
            history[0] = in;
            double x0 = 0.0;
            double x1 = 0.0;
            for (int i = 0; i < 18; i += 2)
            {
                x0 += coefs[i] * history[i];
                x1 += coefs[i + 1] * history[i + 1];
            }
            return x0 + x1;
        }
    }

    /**
     * Second-order section with feedforward taps summing to zero, so a constant input decays to
     * zero output.
     */
    class IirFilter
    {
        final double[] feedforward_values = {0.29289323, -0.58578646, 0.29289323};

        final double[] feedback_values = {1.3007072e-16, 0.17157288};

        double[] ffh = new double[2]; // feedforward history

        double[] fbh = new double[2]; // feedback history

        // computes the next sample of the filter
        double filter(double in)
        {
            double out = feedforward_values[0] * in + feedforward_values[1] * ffh[0] + feedforward_values[2] * ffh[1]
                    - feedback_values[0] * fbh[0] - feedback_values[1] * fbh[1];
            // shift feedforward history
            ffh[1] = ffh[0];
            ffh[0] = in;
            // shift feedback history
            fbh[1] = fbh[0];
            fbh[0] = out;
            return out;
        }
    }

    /**
     * Computes out = hp_a1*(x - previous x) + a*(previous out), because hp_a2 equals -hp_a1. A
     * constant input therefore decays to zero, which makes this a first-order high-pass.
     */
    class OnePoleLowPass
    {
        double hp_a1;

        double hp_a2;

        double a;

        double hp_m1;

        double hp_m2;

        OnePoleLowPass(double fc)
        {
            // For fc 2000 at 8000 Hz, exp is about 0.208 and hp_a1 about 0.604. The rate is read
            // once, when the instance is built.
            double exp = Math.exp(-2.0 * Math.PI * fc / AEC.this.sampleRate);
            hp_a1 = (1.0 + exp) / 2.0;
            hp_a2 = -(1.0 + exp) / 2.0;
            a = exp;
            hp_m1 = 0.0;
            hp_m2 = 0.0;
        }

        double process(double x)
        {
            double out = hp_a1 * x + hp_a2 * hp_m1 + a * hp_m2;
            hp_m1 = x;
            hp_m2 = out;
            return out;
        }
    }

    /**
     * Twelve chained stages (n_poles*2) over arrays of 13 entries, slot 0 being the input.
     */
    class CascadeFilter
    {
        static final int n_poles = 6;

        static final double ALPHA_1 = 0.075;

        static final double ALPHA_2 = 0.15;

        static final double CASCADE_GAIN = 1.45;

        double[] data = new double[n_poles + 7];

        double[] delay = new double[n_poles + 7];

        CascadeFilter()
        {
            for (int i = 0; i < n_poles + 7; i++)
            {
                data[i] = 0.0;
                delay[i] = 0.0;
            }
        }

        /**
         * Each stage subtracts its own running average (ALPHA_1) from its input and passes the
         * difference on. Twelve such high-pass steps are chained, and the result is scaled by
         * 1.45.
         */
        public double filterForward(double value)
        {
            delay[0] = value;
            for (int i = 0; i < n_poles * 2; i++)
            {
                data[i + 1] += ALPHA_1 * (delay[i] - data[i + 1]);
                delay[i + 1] = delay[i] - data[i + 1];
            }
            return CASCADE_GAIN * delay[n_poles * 2];
        }

        /**
         * Twelve cascaded one-pole smoothers with factor 0.15, each following the previous stage.
         * It returns the last stage.
         */
        public double filterBackward(double value)
        {
            data[0] = value;
            for (int i = 0; i < n_poles * 2; i++)
            {
                data[i + 1] += ALPHA_2 * (data[i] - data[i + 1]);
            }
            return data[n_poles * 2];
        }
    }

    /* removes the dc offset from a signal */
    public class DcFilter
    {
        double average = 0.0;

        static final double ALPHA = 0.01;

        DcFilter()
        {
        }

        double filter(double in)
        {
            // Exponential average with factor 0.01, subtracted from the input. A constant input of
            // 1000 first yields 990, and the output then decays toward 0 over a few hundred
            // samples.
            average += ALPHA * (in - average);
            return in - average;
        }
    }
}
