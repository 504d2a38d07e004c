/*
 * Runs one background job per thread for the phone engine: each instance carries a task code plus
 * string, int and object arguments, and run() dispatches on the code to license, geo, HTTP and
 * contact requests, DNS lookups, SIP stack shutdown, audio close, ringtone, file writes, and the
 * launch, output logging and shutdown of external ffmpeg and ffplay video processes. Most
 * constructors store their arguments and start the thread at once, while the one-argument
 * constructor only prepares the object so further fields can be filled before start(). Results go
 * back through shared engine fields and messages passed to sendToApi, not return values. Every
 * path through run() ends in finish(), which sets cancelled and wakes anything waiting on the
 * instance's lock.
 */
package quarivia;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;

public class WorkerThread extends Thread{
    /**
     * Shared engine that almost every task reads and writes. The stop and exit tasks set it to
     * null once their call returns, which makes run() skip both its closing summary log and its
     * error report, since each is guarded by an engine null check.
     */
    PhoneEngine2 engine = null;
    /**
     * Set by cancel() or finish() from any thread; volatile so the polling loops in waitMillis,
     * waitWithWarning and the output reader tasks see the change. Nothing ever clears it again, so
     * an instance serves a single task.
     */
    volatile boolean cancelled = false;
    /**
     * True from the first statement of run() until finish() clears it.
     */
    boolean running=false;

    /**
     * Task codes chosen by run() and named by taskNameOf. Numbering starts at 1 and taskNameOf
     * treats any negative argument as a request for this instance's own code, so codes must stay
     * non-negative. TASK_TLS_CERT_DOWNLOAD is also reused as the event code that
     * handleContactListAnswer hands to the engine's event listener.
     */
    public static final int TASK_NONE=1;
    public static final int TASK_CHECK_LICENSE=2;
    public static final int TASK_CHECK_GEO=3;
    public static final int TASK_HTTP_REQUEST=4;
    public static final int TASK_API_REQUEST=5;
    public static final int TASK_USER_LICENSE_KEY_INPUT=6;
    public static final int TASK_DNS_LOOKUP_SRV=7;
    public static final int TASK_DNS_LOOKUP_A=8;
    public static final int TASK_COMMON_INIT2=9;
    public static final int TASK_API_STOP=10;
    public static final int TASK_API_FULL_STOP=11;
    public static final int TASK_API_EXIT=12;
    public static final int TASK_API_EXIT_EX=13;
    public static final int TASK_LOCAL_IP_FROM_GOOGLE=14;
    public static final int TASK_AUDIO_CLOSE_PLAYER = 15;
    public static final int TASK_AUDIO_CLOSE_RECORDER = 16;
    public static final int TASK_START_MEDIA = 17;
    public static final int TASK_PLAY_RINGTONE = 18;
    public static final int TASK_GET_AUDIO_CONFIG = 19;
    public static final int TASK_REFRESH_MIXERS = 20;
    public static final int TASK_LCC_ERR_DISPLAY = 21;
    public static final int TASK_WPAPI_TCP_SERVER=22;
    public static final int TASK_WPAPI_TLS_SERVER=23;
    public static final int TASK_WPAPI_TCP_CLIENT=24;
    public static final int TASK_WPAPI_TCP_UDP=25;
    public static final int TASK_WPAPI_SRV_TCP_CLIENT=26;
    public static final int TASK_TLS_CERT_DOWNLOAD=27;
    public static final int TASK_ASK_FOR_WHITELIST=28;
    public static final int TASK_WRITE_TEXT_FILE=29;
    public static final int TASK_WRITE_BINARY_FILE=30;

    /**
     * Video process codes: the START pair launch ffmpeg or ffplay, the STOP pair send quit input
     * and clean up, each STOP task starts its matching STOP...2 task as a delayed second cleanup
     * pass, and the STDOUT/STDERR codes copy a running process's output into the log.
     */
    public static final int TASK_START_FFMPEG=31;
    public static final int TASK_START_FFPLAY=32;
    public static final int TASK_STOP_FFMPEG=33;
    public static final int TASK_STOP_FFMPEG2=34;
    public static final int TASK_STOP_FFPLAY=35;
    public static final int TASK_STOP_FFPLAY2=36;
    public static final int TASK_FFMPEG_STDOUT=37;
    public static final int TASK_FFMPEG_STDERR=38;
    public static final int TASK_FFPLAY_STDOUT=39;
    public static final int TASK_FFPLAY_STDERR=40;
    public static final int TASK_GET_VIDEO_DEVICES=41;
    public static final int TASK_CHECK_FFMPEG_BIN=42;

    /**
     * Defaults to TASK_NONE, which run() passes to the switch's default branch, so an instance
     * started without a code only registers, logs and finishes.
     */
    int taskType=TASK_NONE;
    /**
     * Written only by TASK_START_MEDIA and TASK_GET_AUDIO_CONFIG; for every other task it stays 0
     * and is printed as such in the finish log line.
     */
    int result = 0;
    /**
     * No constructor takes this flag, so it is false unless assigned on an instance built with the
     * one-argument constructor before start(). It is handed to player and recorder close, to
     * writeTextFile, and decides whether the ringtone task starts or stops the ring.
     */
    boolean ringOn=false;
    /**
     * Meaning depends on the task: passed to the DNS lookups, to startMedia and writeBinaryFile,
     * switches ffplay to local camera preview when 2, selects the path flag in
     * TASK_CHECK_FFMPEG_BIN when above 1, and is echoed in VIDEO,STOP events.
     */
    int mode=0;
    /**
     * Both start as empty strings so run() can call length() and equals() on them for tasks whose
     * constructor never sets them; a constructor given null stores null instead.
     */
    String target = "";
    String extra = "";
    PhoneApi sipStack = null;
    /**
     * These references, like socket and payload below, have no constructor parameter. A task that
     * needs one (player or recorder close, start media, server TCP client, binary file write) must
     * be created with the one-argument constructor, have the field assigned, and only then be
     * started, because the other constructors start the thread before the caller can assign
     * anything.
     */
    AudioPlayer player = null;
    AudioRecorder recorder = null;
    CallSession mediaStream = null;
    /**
     * Created fresh by setup or setupAndStart; waitWithWarning waits on it in 100 ms slices and
     * finish() calls notifyAll on it so those waits end early.
     */
    Object lock = null;
    Socket socket = null;
    byte[] payload = null;
    /**
     * Static, so shared by every worker rather than per instance: -1 when no ringtone start is in
     * progress, 1 while a start is running, and 0 once a later ringtone task has asked for
     * silence. The ringtone case reads it after its start call returns to catch that overlap.
     */
    static int ringState = -1;

    /**
     * Passing -1 makes taskNameOf fall back to this instance's own taskType.
     */
    String getTaskName()
    {
        return taskNameOf(-1);
    }

    /**
     * Returns the log name for a task code; for example taskNameOf(4) gives "MATASK_HTTPREQ", and
     * taskNameOf(-1) looks up the current taskType. The names feed the thread registration calls
     * and every start, finish and warning log line.
     */
    String taskNameOf(int type)
    {
        if (type<0){
            type = taskType;
        }

        switch (type) {
            case TASK_NONE:
                return "MATASK_NONE";
            case TASK_CHECK_LICENSE:
                return "MATASK_CHECKLICENSE";
            case TASK_CHECK_GEO:
                return "MATASK_CHECKGEO";
            case TASK_HTTP_REQUEST:
                return "MATASK_HTTPREQ";
            case TASK_API_REQUEST:
                return "MATASK_APIREQ";
            case TASK_USER_LICENSE_KEY_INPUT:
                return "MATASK_USERLICENSEKEYINPUT";
            case TASK_DNS_LOOKUP_SRV:
                return "MATASK_DNSLOOKUP_SRV";
            case TASK_DNS_LOOKUP_A:
                return "MATASK_DNSLOOKUP_A";
            case TASK_COMMON_INIT2:
                return "MATASK_COMMONINIT2";
            case TASK_API_STOP:
                return "MATASK_API_Stop";
            case TASK_API_FULL_STOP:
                return "MATASK_API_FullStop";
            case TASK_API_EXIT:
                return "MATASK_API_Exit";
            case TASK_API_EXIT_EX:
                return "MATASK_API_ExitEx";
            case TASK_LOCAL_IP_FROM_GOOGLE:
                return "MATASK_LOCALIPFROMGOO";
            case TASK_AUDIO_CLOSE_PLAYER:
                return "MATASK_AUDICLOSE_PLAYER";
            case TASK_AUDIO_CLOSE_RECORDER:
                return "MATASK_AUDICLOSE_RECORDER";
            case TASK_START_MEDIA:
                return "MATASK_STARTMEDIA";
            case TASK_PLAY_RINGTONE:
                return "MATASK_PLAYRINGTONE";
            case TASK_GET_AUDIO_CONFIG:
                return "MATASK_GETAUDIOCFG";
            case TASK_REFRESH_MIXERS:
                return "MATASK_REFRESHMIXERS";
            case TASK_LCC_ERR_DISPLAY:
                return "MATASK_LCCERRDISPLAY";
            case TASK_WPAPI_TCP_SERVER:
                return "MATASK_WPAPI_TCPSERVER";
            case TASK_WPAPI_TLS_SERVER:
                return "MATASK_WPAPI_TLSSERVER";
            case TASK_WPAPI_TCP_CLIENT:
                return "MATASK_WPAPI_TCPCLIENT";
            case TASK_WPAPI_TCP_UDP:
                return "MATASK_WPAPI_TCPUDP";
            case TASK_WPAPI_SRV_TCP_CLIENT:
                return "MATASK_WPAPI_SRVTCPCLIENT";
            case TASK_TLS_CERT_DOWNLOAD:
                return "MATASK_TLSCERTDOWNLOAD";
            case TASK_ASK_FOR_WHITELIST:
                return "MATASK_ASKFORWHITELIST";
                case TASK_WRITE_TEXT_FILE:
                return "MATASK_WRITETEXTFILE";
            case TASK_WRITE_BINARY_FILE:
                return "MATASK_WRITEBINARYFILE";
            case TASK_START_FFMPEG:
                return "MATASK_START_FFMPEG";
            case TASK_START_FFPLAY:
                return "MATASK_START_FFPLAY";
            case TASK_STOP_FFMPEG:
                return "MATASK_STOP_FFMPEG";
            case TASK_STOP_FFMPEG2:
                return "MATASK_STOP_FFMPEG2";
            case TASK_STOP_FFPLAY:
                return "MATASK_STOP_FFPLAY";
            case TASK_STOP_FFPLAY2:
                return "MATASK_STOP_FFPLAY2";
            case TASK_FFMPEG_STDOUT:
                return "MATASK_FFMPEG_STDOUT";
            case TASK_FFMPEG_STDERR:
                return "MATASK_FFMPEG_STDERR";
            case TASK_FFPLAY_STDOUT:
                return "MATASK_FFPLAY_STDOUT";
            case TASK_FFPLAY_STDERR:
                return "MATASK_FFPLAY_STDERR";
            case TASK_GET_VIDEO_DEVICES:
                return "MATASK_GETVIDEODEVICES";
            case TASK_CHECK_FFMPEG_BIN:
                return "MATASK_CHCECKFFMPEGBIN";
        }
        // Codes with no case, such as 99, get "MATASK_UNKNOWN_" followed by the engine's intToStr
        // of the number instead of failing.
        return "MATASK_UNKNOWN_"+PhoneEngine2.intToStr(type);
    }

    /**
     * Prepares the instance without starting it; the thread name, engine and a new lock must all
     * be in place before run() is entered.
     */
    void setup(PhoneEngine2 eng)
    {
        this.setName("MAsyncTask");
        this.engine = eng;
        this.lock = new Object();
    }

    /**
     * Same preparation as setup but also stores the task code and starts the thread. Fields a
     * constructor assigns before calling this are visible inside run(), because starting a thread
     * happens-before everything that thread does.
     */
    void setupAndStart(PhoneEngine2 eng,int type)
    {
        this.setName("MAsyncTask");
        this.engine = eng;
        taskType = type;
        this.lock = new Object();
        this.start();
    }

    /**
     * The only constructor that does not start the thread: the caller sets task code and object
     * fields, then calls start() itself.
     */
    public WorkerThread(PhoneEngine2 eng)
    {
        setup(eng);
    }

    /**
     * Starts the task at once with only its code; suitable for tasks that read everything they
     * need from the engine.
     */
    public WorkerThread(PhoneEngine2 eng,int type)
    {
        setupAndStart(eng,type);
    }
    /**
     * Stores the SIP stack wrapper used by apiStop, fullStop, apiExit and apiExitEx before
     * starting, since those methods dereference it without a null check.
     */
    public WorkerThread(PhoneEngine2 eng,int type,PhoneApi api)
    {
        sipStack = api;
        setupAndStart(eng,type);
    }

    /**
     * Stores target before starting; for example the license check passes the license text here
     * and the DNS tasks pass the host name.
     */
    public WorkerThread(PhoneEngine2 eng,int type,String target)
    {
        this.target = target;
        setupAndStart(eng,type);
    }

    /**
     * Also stores extra, which the DNS tasks compare with "forced", the HTTP request passes on,
     * and the ringtone task compares with "outgoingcall".
     */
    public WorkerThread(PhoneEngine2 eng,int type,String target,String extra)
    {
        this.target = target;
        this.extra = extra;
        setupAndStart(eng,type);
    }

    /**
     * Full argument form; every field is set before setupAndStart so run() sees all three values.
     */
    public WorkerThread(PhoneEngine2 eng,int type,String target,String extra,int mode)
    {
        this.target = target;
        this.extra = extra;
        this.mode = mode;
        setupAndStart(eng,type);
    }

    /**
     * Code plus mode only, as used by the ffmpeg path check and the video start and stop tasks.
     */
    public WorkerThread(PhoneEngine2 eng,int type,int mode)
    {
        this.mode = mode;
        setupAndStart(eng,type);
    }

    /**
     * Only raises the flag: loops that poll cancelled stop at their next check, but nothing
     * waiting on lock is woken, so a waitWithWarning caller notices within its current 100 ms
     * slice.
     */
    public void cancel ()
    {
        try{
            cancelled=true;
        }
        catch (Throwable t){}
    }

    /**
     * Marks the task over and wakes every thread waiting on lock; run() calls it on each exit
     * path, including the early returns, and it may also be called from another thread to end
     * waits early.
     */
    public void finish ()
    {
        try{
            cancelled=true;
            synchronized ( lock )
            {
                lock.notifyAll();
            }
            running=false;
        }
        catch (Throwable t){}
    }

    /**
     * Sleeps in 100 ms slices, so a timeout of 4000 gives 40 slices and a timeout below 100 gives
     * 0 slices and no wait at all. It stops early when the task is cancelled, the engine is
     * exiting, or this thread is no longer alive; because it uses Thread.sleep rather than
     * lock.wait, finish() shortens it only through the cancelled check after the current slice.
     */
    private void waitMillis ( long timeout )
    {
        try
        {
            int slices = (int)timeout / 100;
            long curTime = PhoneEngine2.nowMillis();
            for ( long i = 0; i < slices
                    && cancelled == false && engine.exiting == false && this.isAlive(); i++ )
            {
                // Guards against slices taking longer than planned: once the wall-clock time
                // already exceeds the whole timeout, the loop ends even if slices remain.
                if ((PhoneEngine2.nowMillis()-curTime)>timeout) // for safety cancel (max loop)
                    break;

                Thread.sleep( 100 );
                if ( cancelled )
                {
                    break;
                }
            }
        }
        catch ( Throwable t )
        {
            if (engine!=null)
                engine.logException(3,"MAsyncTask Wait" , t);
        }
    }

    /**
     * Default wait of 10000 ms, which waitWithWarning splits into 100 slices.
     */
    void waitTimeout (  )
    {
        waitWithWarning(10000);
    }

    /**
     * Lets another thread wait for this task: it returns as soon as the worker thread has ended,
     * the task is cancelled, or the engine is exiting, and otherwise waits on lock in 100 ms steps
     * so finish() wakes it at once. A 10000 ms timeout therefore gives at most 100 steps.
     */
    void waitWithWarning ( long timeout )
    {
        try
        {
            int slices = (int)timeout / 100;
            long curTime = PhoneEngine2.nowMillis();
            long slice = 0;
            for ( slice = 0; slice < slices; ++slice )
            {
                if (cancelled == true || engine.exiting == true || this.isAlive() == false)
                    return;
                if ((PhoneEngine2.nowMillis()-curTime)>timeout) // for safety cancel (max loop)
                    break;
                synchronized ( lock )
                {
                    lock.wait( 100 );
                }
            }
            // The timeout warning is logged only at log level 3 or higher, only when the loop
            // really ran out of slices or time, and only if the task is still alive and neither
            // cancelled nor stopped by engine exit; an early return never reaches this point.
            if ( engine!=null)
                if (engine.logLevel>=3)
                    if (slice>=slices || (PhoneEngine2.nowMillis()-curTime)>timeout)
                        if (cancelled==false && engine.exiting==false && this.isAlive())
                            engine.log(3,"EVENT,warn task thread terminated with timeout "+taskNameOf(-1)) ;
        }
        catch ( Throwable t ){
            if ( engine!=null)
                engine.logException(3,"MAsyncTask abrupt termination "+taskNameOf(-1),t) ;
        }
    }

    /**
     * Sorts each contact of engine.contactList into existingContacts or missingContacts, based on
     * whether the server answer mentions it as "name:". Both lists are kept as comma-wrapped
     * strings like ",alice,bob," so a contact can be checked with a ",name," substring test.
     */
    void handleContactListAnswer (String answer)
    {
        try{
            // Wrapping both lists in commas lets the first and last entries match the same ",name"
            // patterns as the middle ones.
            String answerList = ","+answer+",";
            String rest = ","+engine.contactList+",";
            // Walks the contact list one comma piece at a time, at most 5000 pieces; the walk also
            // ends once fewer than two characters remain, which is what is left after the last
            // piece.
            for ( int i = 0; i < 5000; ++i )
            {
                String contact = engine.substringBefore(rest,",",false);
                rest = engine.substringAfter(rest,",",false);
                if ( contact.length()>0)
                {
                    // For example with contactList "alice,bob" and answer "alice:1", answerList
                    // becomes ",alice:1," so alice matches ",alice:" and is added to
                    // existingContacts as ",alice,", while bob has no match and is added to
                    // missingContacts as ",bob,". A "noneexists" answer matches nobody, so every
                    // contact lands in missingContacts.
                    if (answerList.contains(","+contact+":"))
                    {
                        if ( engine.existingContacts.contains(","+contact+",") == false )
                        {
                            // An empty list first gets the leading comma so the ",name," lookup
                            // also works for its first entry.
                            if ( engine.existingContacts.length()<1)
                                engine.existingContacts = ",";
                            engine.existingContacts += contact + ",";
                        }
                    }
                    else
                    {
                        if ( engine.missingContacts.contains(","+contact+",") == false )
                        {
                            if ( engine.missingContacts.length()<1)
                                engine.missingContacts = ",";
                            engine.missingContacts += contact + ",";
                        }
                    }
                }
                if ( rest.length()<2 )
                    break;
            }

        }
        catch ( Throwable t  )
        {
            engine.logException(3,"HandleContactlistExistAnswera" , t);
        }

        // Kept in its own try so an error while sorting contacts does not stop this notification.
        // The listener is only called when contact checking is on, an API server of more than one
        // character is set, and a listener exists.
        try{
            if ( engine.contactCheck )
                if ( engine.apiServer.length()>1)
                    if ( engine.eventListener != null )
                        engine.eventListener.onEvent(WorkerThread.TASK_TLS_CERT_DOWNLOAD, null,-1, "","");
        }
        catch ( Throwable t  )
        {
            engine.logException(3,"HandleContactlistExistAnswerb", t);
        }
    }

    /**
     * Registers the thread with the engine, logs its start, runs the one case chosen by taskType,
     * logs the elapsed time and result, and ends in finish(). Any Throwable from a case is caught
     * here and reported at level 2, so a failing task never propagates out of the thread.
     */
    @Override
    public void run() {
        boolean forced=false;
        try
        {
            this.running = true;
            if ( engine != null )
            {
                engine.registerTask("MAsyncTask_"+taskNameOf(-1));
                // Every task is registered by name. The listed network-style tasks (license, geo,
                // HTTP, API, key input, TLS download, text write, output readers and the ffmpeg
                // path check) are also registered as network tasks; of the rest, only the server,
                // client and video stop tasks are registered as service tasks, and the remaining
                // codes get no second registration.
                if (taskType!=TASK_CHECK_LICENSE && taskType!=TASK_CHECK_GEO && taskType!=TASK_HTTP_REQUEST && taskType!=TASK_API_REQUEST && taskType!=TASK_USER_LICENSE_KEY_INPUT
                        && taskType!=TASK_TLS_CERT_DOWNLOAD && taskType!=TASK_WRITE_TEXT_FILE && taskType!=TASK_FFMPEG_STDOUT && taskType!=TASK_FFMPEG_STDERR && taskType!=TASK_FFPLAY_STDOUT
                        && taskType!=TASK_FFPLAY_STDERR && taskType != TASK_CHECK_FFMPEG_BIN)
                {
                    if (taskType==TASK_WPAPI_TCP_SERVER || taskType==TASK_WPAPI_TLS_SERVER || taskType==TASK_WPAPI_TCP_CLIENT || taskType==TASK_WPAPI_TCP_UDP  || taskType==TASK_STOP_FFMPEG || taskType==TASK_STOP_FFPLAY|| taskType==TASK_STOP_FFMPEG2|| taskType==TASK_STOP_FFPLAY2)
                    {
                        engine.registerServiceTask("MAsyncTask_"+taskNameOf(-1));
                    }
                }
                else
                    engine.registerNetworkTask("MAsyncTask_"+taskNameOf(-1));
                // For text file writes the start line leaves out target, so that value is never
                // written to the log; the finish line below follows the same rule.
                if ( engine.logLevel>=5)
                    if (taskType==TASK_WRITE_TEXT_FILE)
                        engine.log(5,"EVENT,async task start "+taskNameOf(-1)+" ("+PhoneEngine2.boolToStr(ringOn)+"/"+PhoneEngine2.intToStr(mode)+"/"+extra+")");
                    else
                        engine.log(5,"EVENT,async task start "+taskNameOf(-1)+" ("+PhoneEngine2.boolToStr(ringOn)+"/"+PhoneEngine2.intToStr(mode)+"/"+target+"/"+extra+")");
            }

            // Taken after registration and the start log so the finish log measures only the task
            // body.
            final long startMsecs = PhoneEngine2.nowMillis() ;

            // A task cancelled before it got this far finishes at once, without running its case
            // or writing the finish log.
            if ( cancelled )
            {
                finish();
                return;
            }

            switch ( taskType )
            {
                case TASK_CHECK_LICENSE:
                    engine.checkLicense(target); // target contains the actual license for check
                    break;

                case TASK_CHECK_GEO:
                    engine.checkGeo(false);
                    break;

                case TASK_HTTP_REQUEST:
                {
                    // The answer is sent to the API wrapped as
                    // "ANSWER,RESULT:...,REQUEST:...,EOFANSWER"; an empty answer is replaced by
                    // "ERROR: no answers" so the receiver always sees a RESULT field with text.
                    String answer = engine.httpRequest( target, extra );
                    if ( answer.length() < 1 )
                        answer = "ERROR: no answers";
                    engine.sendToApi("ANSWER,RESULT:"+answer+", REQUEST:"+target+",EOFANSWER" );

                    engine.log(5, "EVENT,http async api req answer is " + answer);
                    break;
                }

                case TASK_API_REQUEST:
                {
                    // An empty server answer becomes "noneexists", which is both sent on and
                    // handed to handleContactListAnswer, where it marks every contact as missing.
                    String userContacts = engine.requestServerContacts(target);
                    if (userContacts.length()<1)
                        userContacts="noneexists";
                    engine.sendToApi("SERVERCONTACTS:"+userContacts);
                    // Only the log line is cut to 100 characters; the whole answer is parsed.
                    String logged = userContacts;
                    if ( userContacts.length()>100)
                        logged=userContacts.substring(0,100);
                    engine.log(5, "EVENT,api req answer is " + logged);
                    handleContactListAnswer(userContacts);

                    break;
                }

                case TASK_USER_LICENSE_KEY_INPUT:
                    engine.handleLicenseKeyInput(target);
                    break;

                case TASK_DNS_LOOKUP_SRV:
                    if ( target == null || target.length()<1)
                        engine.log(5, "EVENT,async task no dns lookup parameter a");
                    else
                    {
                        // pendingSrvLookups counts SRV lookups still running and is lowered again
                        // after the lookup returns.
                        engine.pendingSrvLookups++;
                        String key="";
                        if ( extra.equals("forced") )
                            forced=true;
                        // The key records type, thread id and host, e.g. thread 42 looking up
                        // "sip.example" gives "s+42+sip.example;", so parallel lookups of the same
                        // host by different threads stay distinct. It is appended to
                        // runningLookups only if not already present and removed again after the
                        // lookup.
                        key = "s+"+PhoneEngine2.longToStr(Thread.currentThread().getId())+"+" +target +";";
                        if (engine.runningLookups.contains(";"+key)==false)
                            engine.runningLookups += key;
                        String answer = engine.lookupSrv( target , forced , mode );
                        // An empty or null lookup result is stored as "-", so readers of
                        // lastSrvResult can tell a finished lookup with no answer from one that
                        // never ran.
                        if ( answer == null || answer.length()<1 )
                            answer = "-";
                        // At log levels 5 and 6 the result for the literal host named here is not
                        // logged; from level 7 every host is logged.
                        if ( engine.logLevel>=5)
                            if ( engine.logLevel>=7 || target.equalsIgnoreCase("monitor.service.example")==false )
                                engine.log(5, "EVENT,async task dns srv finished for " + target + ": " + answer );
                        // The counter is only decremented while positive, so it never goes below
                        // zero.
                        if ( engine.pendingSrvLookups>0)
                            --engine.pendingSrvLookups;
                        // Results go into one shared slot (host, result and done flag), so when
                        // several SRV lookups finish, the slot holds whichever finished last.
                        engine.lastSrvHost = target;
                        engine.lastSrvResult = answer;
                        engine.srvLookupDone = 1;
                        engine.runningLookups = engine.replaceStr(engine.runningLookups,key,"");
                    }
                    break;

                case TASK_DNS_LOOKUP_A:
                    if ( target == null || target.length()<1)
                        engine.log(5, "EVENT,async task no dns lookup parameter a");
                    else
                    {
                        engine.pendingALookups++;
                        String key="";
                        // extra equal to "forced" turns on the forced flag passed to the resolver;
                        // any other value, including empty, leaves it false.
                        if ( extra.equals("forced") )
                            forced=true;
                        key = "a+"+PhoneEngine2.longToStr(Thread.currentThread().getId())+"+" +target +";";
                        if (engine.runningLookups.contains(";"+key)==false)
                            engine.runningLookups += key;
                        String answer;
                        // dnsResolverMode selects the resolver: any non-zero value uses
                        // resolveHostAlt, zero uses resolveHost; both get the same host, forced
                        // flag and mode.
                        if ( engine.dnsResolverMode != 0 )
                            answer = engine.resolveHostAlt( target , forced ,mode );
                        else
                            answer = engine.resolveHost( target , forced ,mode );
                        if ( answer == null || answer.length()<1 )
                            answer = "-";
                        if ( engine.logLevel>=5)
                            if ( engine.logLevel>=7 || target.equalsIgnoreCase("monitor.service.example")==false )
                                engine.log(5, "EVENT,async task dns a finished for " + target + ": " + answer );
                        if ( engine.pendingALookups>0)
                            --engine.pendingALookups;
                        // Like the SRV case, the result lands in a single shared slot, with "-"
                        // standing for an empty answer.
                        engine.lastAHost = target;
                        engine.lastAResult = answer;
                        engine.aLookupDone = 1;
                        engine.runningLookups = engine.replaceStr(engine.runningLookups,key,"");
                    }
                    break;

                case TASK_COMMON_INIT2:
                    if ( engine != null )
                        engine.commonInit2();
                    break;

                case TASK_API_STOP:
                    apiStop();
                    // The engine reference is dropped after the stop, so the summary log and any
                    // error report at the end of run() are skipped for these shutdown tasks.
                    engine = null;
                    break;

                case TASK_API_FULL_STOP:
                    fullStop();
                    engine = null;
                    break;

                case TASK_API_EXIT:
                    apiExit();
                    engine = null;
                    break;

                case TASK_API_EXIT_EX:
                    apiExitEx();
                    engine = null;
                    break;

                case TASK_LOCAL_IP_FROM_GOOGLE:
                    // pendingLocalIpQueries counts queries in progress; the answer is stored in
                    // localIpFromGoogle, with "-" when nothing came back.
                    engine.pendingLocalIpQueries++;
                    String address = engine.getLocalIpFromGoogle();
                    if ( address == null || address.length()<1 )
                        address = "-";
                    engine.log(6,"EVENT,async task local addr from google: "+address );
                    engine.localIpFromGoogle = address;
                    --engine.pendingLocalIpQueries;
                    break;

                case TASK_AUDIO_CLOSE_PLAYER:
                    // Does nothing when no player was assigned before start; ringOn is passed on
                    // as the close flag.
                    if ( player != null)
                        player.close(ringOn);
                    break;

                case TASK_AUDIO_CLOSE_RECORDER:
                    if ( recorder != null )
                        recorder.close(ringOn);
                    break;

                case TASK_START_MEDIA:
                    // Without an assigned mediaStream the task does nothing and result stays 0;
                    // otherwise result is whatever startMedia returns for the given mode and
                    // target.
                    if ( mediaStream != null)
                    {
                        engine.traceEvent("startmedia");
                        result = mediaStream.startMedia(mode,target);
                    }
                    break;

                case TASK_PLAY_RINGTONE:
                    // ringState lets a stop request that arrives while the ring starts be detected
                    if ( ringOn && engine.ringMuted )
                        ringOn = false;
                    if ( ringOn )
                        ringState = 1;
                    else
                        ringState = 0;
                    boolean isOutCall = false;
                    // Only the exact text "outgoingcall", in any letter case, marks the ring as an
                    // outgoing call; any other extra counts as incoming.
                    if ( extra.length() > 0 )
                        if ( extra.equalsIgnoreCase("outgoingcall") )
                            isOutCall = true;
                    if ( engine.phone != null )
                    {
                        engine.phone.PlayRingToneInner( ringOn , mode , isOutCall );
                        // A start call may take a while; if another ringtone task set ringState to
                        // 0 during it, the ring is stopped again here. Only a starting task resets
                        // ringState to -1, so a stop task leaves its 0 for the running start to
                        // find.
                        if ( ringOn )
                        {
                            if ( ringState == 0 )
                            {
                                if ( engine.logLevel>=5)
                                    engine.log(5,"EVENT,ring stopped while start finished. Stopping again" );
                                engine.phone.PlayRingToneInner(false,mode,isOutCall);
                            }
                            ringState = -1;
                        }
                    }
                    break;

                case TASK_GET_AUDIO_CONFIG:
                    result = engine.getAudioConfig();
                    break;

                case TASK_REFRESH_MIXERS:
                    engine.refreshMixers();
                    break;

                case TASK_LCC_ERR_DISPLAY:
                    engine.displayLccError();
                    break;

                case TASK_WPAPI_TCP_SERVER:
                    // Both server tasks call the same method and differ only in the argument, 2
                    // for the TCP server and 4 for the TLS server.
                    engine.phone.wpapi.runTcpServer(2);
                    break;

                case TASK_WPAPI_TLS_SERVER:
                    engine.phone.wpapi.runTcpServer(4);
                    break;

                case TASK_WPAPI_TCP_CLIENT:
                    engine.phone.wpapi.runTcpClient();
                    break;

                case TASK_WPAPI_TCP_UDP:
                    engine.phone.wpapi.runUdp();
                    break;

                case TASK_WPAPI_SRV_TCP_CLIENT:
                    // Passes this worker, mode and the socket assigned before start to the client
                    // handler, which can use the worker's wait and cancel methods.
                    engine.phone.wpapi.handleTcpClient( this, mode , socket );
                    break;

                case TASK_TLS_CERT_DOWNLOAD:
                    engine.downloadTlsCert( false  );
                    break;

                case TASK_WRITE_TEXT_FILE:
                    // activeFileTask points at this worker only while the write runs. Text writes
                    // key the pending list by extra, binary writes by target, and the ",key,"
                    // entry is removed from pendingFileWrites after the write returns.
                    engine.activeFileTask = this;
                    engine.writeTextFile(target,extra,ringOn);
                    // The removal is done while holding the monitor of the current
                    // pendingFileWrites string, so callers that change the list under the same
                    // monitor do not interleave with it.
                    synchronized ( engine.pendingFileWrites )
                    {
                        engine.pendingFileWrites = engine.replaceStr(engine.pendingFileWrites,","+extra+",","");
                    }
                    engine.activeFileTask = null;
                    break;

                case TASK_WRITE_BINARY_FILE:
                    engine.activeFileTask = this;
                    engine.writeBinaryFile(payload,mode,target);
                    synchronized ( engine.pendingFileWrites )
                    {
                        engine.pendingFileWrites = engine.replaceStr(engine.pendingFileWrites,","+target+",","");
                    }
                    engine.activeFileTask = null;
                    break;

                case TASK_START_FFMPEG:
                {
                    // Any leftover readers and process from an earlier start are closed and
                    // destroyed first, ignoring errors, so only one ffmpeg process is tracked by
                    // the engine at a time.
                    if ( engine.ffmpegStdout != null )
                    {
                        try{
                            engine.ffmpegStdout.close();
                        }
                        catch ( Throwable t ){}
                        engine.ffmpegStdout = null;
                    }
                    if ( engine.ffmpegStderr != null )
                    {
                        try{
                            engine.ffmpegStderr.close();
                        }
                        catch ( Throwable t ){}
                        engine.ffmpegStderr = null;
                    }
                    if ( engine.ffmpegProcess != null )
                    {
                        try{
                            engine.ffmpegProcess.destroy();
                        }
                        catch ( Throwable t ){}
                        engine.ffmpegProcess = null;
                    }

                    // Payload type and internal codec id both come from the chosen send codec; the
                    // codec id picks the encoder below and the payload type goes into the RTP URL
                    // and the event.
                    int payloadType = engine.getPayloadType(engine.sendVideoCodec);
                    int codecId = engine.getCodecId(engine.sendVideoCodec);
                    // A port below 6 counts as unset: the configured port is tried, then the
                    // default, and last a random port from 15020 to 16000 that is made even, so a
                    // draw of 15021 becomes 15022.
                    if ( engine.videoTargetPort<6)
                        engine.videoTargetPort=engine.videoPortConfig;
                    if ( engine.videoTargetPort<6)
                        engine.videoTargetPort=engine.videoPortDefault;
                    if ( engine.videoTargetPort<6) {
                        engine.videoTargetPort = engine.randomInRange(15020, 16000);
                        if ( engine.videoTargetPort%2!=0)
                            ++engine.videoTargetPort;
                    }
                    if ( engine.videoEndpoint == null  )
                        if ( engine.logLevel>3)
                            engine.log(3,"WARNING,video ep is null on recording");
                    // Default command template of upper-case placeholders; a non-empty custom
                    // camera command (send type 3) or screen command (send type 4) replaces it and
                    // goes through the same placeholder substitution.
                    String ffmpegCmd = "FFMPEGPATH VGENERAL VDEVICEALL -c:v VCODEC VCODECPARAMS VPROCESSING VSDP VRTP";
                    if ( engine.videoSendType == 3 && engine.ffmpegCameraCmd.length()>0 )
                        ffmpegCmd = engine.ffmpegCameraCmd;
                    else if ( engine.videoSendType == 4 && engine.ffmpegScreenCmd.length()>0 )
                        ffmpegCmd = engine.ffmpegScreenCmd;

                    // Fixed low-latency input options; LOGLEVEL inside is filled in by the final
                    // replacement, and -an drops audio so only video is sent.
                    final String ffmpegGeneralP = "-loglevel LOGLEVEL -fflags nobuffer -flags low_delay -fflags discardcorrupt -flags2 fast -rtbufsize 1000k -max_delay 60 -avioflags direct -y -re -an";
                    final String ffmpegDeviceAllP = "-f VDEVICETYPE VDEVICEINPUT";
                    // VFPS, VWIDTH and VHEIGHSTR are filled later; the scale filter caps the width
                    // at the source width, and the default height value -2 lets ffmpeg derive the
                    // height from the aspect ratio.
                    final String ffmpegProcessingP = "-framerate VFPS -r VFPS -vf \"scale='min(VWIDTH,iw)':VHEIGHSTR\" -preset ultrafast -max_muxing_queue_size 0 -bufsize 0 -tcp_nodelay 1 -deadline realtime";
                    String ffmpegSdpP = "-f rtp";
                    String ffmpegRtpP = "-payload_type VPAYLOAD rtp://VTARGETIP:VTARGETPORT";
                    String codecStr = "h264";
                    String paramsStr = "";
                    String profileStr = "main";
                    String pixfmtStr = "yuv420p";
                    String levelStr = "4.1";
                    String levelStrExtra = "";
                    String ffmpegResizeFilterStr = "-2";
                    int width=1280;
                    int height=720;
                    String targetIP = engine.videoTargetIp;
                    int targetPort = engine.videoTargetPort;
                    String ffmpegLogLevel = "warning";
                    String fpsStr = "25";
                    int crf = 23;
                    int qscale=10;
                    String deviceType = "dshow";
                    String deviceInput = "-i video=\"VDEVICENAME\"";
                    String deviceName = engine.videoDeviceName;
                    int bitrate = 1000;
                    String fmtp = "";
                    // When the external module handles video and no relay is used, the target
                    // comes from the endpoint's send address, keeping the previously chosen port
                    // if the address holds none.
                    if ( engine.videoHandler == 3  && engine.videoRelay==0 && engine.videoEndpoint != null )
                    {
                        String sendAddress = engine.videoEndpoint.getSendAddress();
                        targetIP = engine.hostOf(sendAddress);
                        targetPort = engine.portOf( sendAddress , targetPort );
                    }
                    if ( engine.videoEndpoint != null )
                    {
                        fmtp = engine.videoEndpoint.sdp.getAttributes(payloadType);
                    }

                    String sdpFile = "";
                    sdpFile = engine.workDir+engine.pathSeparator+"video_rec.sdp";
                    // The SDP output file is written only in test mode or above log level 5.
                    if ( engine.videoTestMode>0 || engine.logLevel>5 )
                        ffmpegSdpP += " -sdp_file \""+sdpFile+"\"";
                    String ffmpegDeviceAll = ffmpegDeviceAllP;
                    // Test mode replaces the whole device part with a local movie file input, and
                    // the default-device lookup below is then skipped.
                    if ( engine.videoTestMode>0 )
                        ffmpegDeviceAll = "-i movie.mkv";

                    // Maps the internal codec id to an ffmpeg encoder and its parameter template:
                    // -1020 gives h264, -1029 libx265, -1025 vp8, -1028 vp9, -1022 h263, -1023
                    // h261, -1024 theora, -1021 libxvid and -1027 mpeg2video; any other id keeps
                    // h264 with no extra parameters.
                    if ( codecId==-1020)
                    {
                        codecStr = "h264";
                        paramsStr = "-x264-params keyint=60 -profile:v H264_PROFILE -pix_fmt H264_PIXELFORMAT -level:v H264_LEVELH264_EXTRA -crf VCRF -maxrate VBANDWIDTHk -bufsize VBUFFSIZEk -tune zerolatency";
                        int packetizationMode = engine.getPacketizationMode(engine.videoEndpoint,payloadType);
                        // When the negotiated packetization mode has bit 0 clear, e.g. mode 0, the
                        // RTP muxer is told to use h264 mode 0; mode 1 leaves the RTP options
                        // unchanged.
                        if ( PhoneEngine2.bitAnd(packetizationMode,1)==0 )
                            ffmpegRtpP = "-rtpflags h264_mode0 "+ffmpegRtpP;
                    }
                    else if ( codecId==-1029)
                    {
                        codecStr = "libx265";
                        paramsStr = "-x265-params keyint=60 -profile:v main -crf VCRF -maxrate VBANDWIDTHk -bufsize VBUFFSIZEk -tune zerolatency";
                    }
                    else if ( codecId==-1025)
                    {
                        codecStr = "vp8";
                        paramsStr = "-crf VCRF -b:v VBANDWIDTHk";
                    }
                    else if ( codecId==-1028)
                    {
                        codecStr = "vp9";
                        paramsStr = "-crf VCRF -b:v VBANDWIDTHk";
                    }
                    else if ( codecId==-1022)
                    {
                        codecStr = "h263";
                        paramsStr = "";
                    }
                    else if ( codecId==-1023)
                    {
                        codecStr = "h261";
                        paramsStr = "";
                    }
                    else if ( codecId==-1024)
                    {
                        codecStr = "theora";
                        paramsStr = "";
                    }
                    else if ( codecId==-1021)
                    {
                        codecStr = "libxvid";
                        paramsStr = "-qscale:v VQSCALE";
                    }
                    else if ( codecId==-1027)
                    {
                        codecStr = "mpeg2video";
                        paramsStr = "-qscale:v VQSCALE";
                    }

                    // Picks size, frame rate, level and quality from the negotiated video profile:
                    // below 1 and 7, 8, 9 give 1280x720 at 24 fps and 2000 kbit/s; 1-2 give
                    // 176x144; 3-4 give 320x240; 5-6 give 640x480; 10 gives 1600x1200; 11-12 give
                    // 1920x1080; 13-17 give 2560x1440; anything higher gives 3840x2160 at 11000
                    // kbit/s.
                    int profile = engine.getVideoProfile(engine.videoEndpoint,payloadType);
                    if (profile<1 || profile==7 || profile==8 || profile==9)
                    {
                        width = 1280;
                        height = 720;
                        fpsStr = "24";
                        profileStr = "high";
                        // The h264ProfileSetting choice of baseline or main only applies in this
                        // first branch; the other branches fix the profile name themselves.
                        if (engine.h264ProfileSetting==7)
                            profileStr = "baseline";
                        else if (engine.h264ProfileSetting==8)
                            profileStr = "main";
                        levelStr = "4.1";
                        crf = 28;
                        qscale=14;
                        bitrate = 2000;
                    }
                    else if (profile<=2)
                    {
                        width = 176;
                        height = 144;
                        fpsStr = "5";
                        profileStr = "baseline";
                        levelStr = "1.1";
                        crf = 40;
                        qscale=20;
                        bitrate = 192;
                    }
                    else if (profile<=4)
                    {
                        width = 320;
                        height = 240;
                        fpsStr = "10";
                        profileStr = "baseline";
                        levelStr = "1.2";
                        crf = 38;
                        qscale=18;
                        bitrate = 192;
                    }
                    else if (profile<=8)
                    {
                        width = 640;
                        height = 480;
                        fpsStr = "18";
                        profileStr = "baseline";
                        levelStr = "2.2";
                        crf = 35;
                        qscale=16;
                        bitrate = 800;
                    }
                    else if (profile<=10)
                    {
                        width = 1600;
                        height = 1200;
                        fpsStr = "25";
                        profileStr = "high";
                        levelStr = "4.2";
                        crf = 24;
                        qscale=10;
                        bitrate = 3000;
                    }
                    else if (profile<=12)
                    {
                        width = 1920;
                        height = 1080;
                        fpsStr = "30";
                        profileStr = "high";
                        levelStr = "4.2";
                        crf = 22;
                        qscale=8;
                        bitrate = 5000;
                    }
                    else if (profile<=17)
                    {
                        width = 2560;
                        height = 1440;
                        fpsStr = "30";
                        profileStr = "high";
                        levelStr = "5.1";
                        crf = 20;
                        qscale=6;
                        bitrate = 8000;
                    }
                    else
                    {
                        width = 3840;
                        height = 2160;
                        fpsStr = "30";
                        profileStr = "high";
                        levelStr = "6.2";
                        crf = 18;
                        qscale=4;
                        bitrate = 11000;
                    }

                    // The peer's maximum bitrate caps the profile value only when positive and
                    // lower, e.g. 2000 with a maximum of 1500 becomes 1500, while a maximum of 0
                    // leaves 2000.
                    int maxBitrate = engine.getMaxBitrate(engine.videoEndpoint,payloadType);
                    if ( maxBitrate>0 && maxBitrate < bitrate )
                        bitrate = maxBitrate;

                    // Maximum frame rates below 3 are ignored; otherwise a lower maximum replaces
                    // the rate, e.g. 24 with a maximum of 15 becomes "15".
                    int maxFps = engine.getMaxFps(engine.videoEndpoint,payloadType);
                    if ( maxFps>=3 && maxFps < Integer.parseInt(fpsStr))
                        fpsStr = PhoneEngine2.intToStr(maxFps);

                    // For h264 the profile, pixel format and level come first from the peer's
                    // sprop parameters when parseSps accepts them, and then from the engine's own
                    // settings, so a non-empty setting always overrides the negotiated value.
                    if ( codecId==-1020)
                    {
                        String sprop = engine.getSpropParams(engine.videoEndpoint,payloadType,false);
                        if ( engine.parseSps(sprop) )
                        {
                            profileStr = engine.spsProfile;
                            pixfmtStr = engine.spsPixelFormat;
                            levelStr = engine.spsLevel;
                            levelStrExtra = engine.spsLevelExtra;
                        }
                        if ( engine.h264Profile.length()>0)
                            profileStr = engine.h264Profile;
                        if ( engine.pixelFormat.length()>0)
                            pixfmtStr = engine.pixelFormat;
                        if ( engine.h264Level.length()>0)
                            levelStr = engine.h264Level;
                    }

                    // Configured sizes override the profile sizes; a configured height also swaps
                    // the -2 aspect-ratio height for a filter that caps at the source height, so a
                    // 480 setting on a 720 source scales to 480 but never enlarges a smaller
                    // source.
                    if ( engine.videoWidth > 0)
                        width = engine.videoWidth;
                    if ( engine.videoHeight > 0)
                    {
                        height = engine.videoHeight;
                        ffmpegResizeFilterStr = "'min(VHEIGH,ih)'";
                    }

                    // Maps the engine log level to ffmpeg's: above 10 debug, 9-10 verbose, 6-8
                    // info, exactly 5 info only in test mode, 4-5 warning, 2-3 error, and 0-1
                    // quiet.
                    if ( engine.logLevel >10)
                        ffmpegLogLevel = "debug";
                    else if ( engine.logLevel >8)
                        ffmpegLogLevel = "verbose";
                    else if ( engine.logLevel >5)
                        ffmpegLogLevel = "info";
                    else if ( engine.logLevel >=5 && engine.videoTestMode> 0)
                        ffmpegLogLevel = "info";
                    else if ( engine.logLevel >3)
                        ffmpegLogLevel = "warning";
                    else if ( engine.logLevel >1)
                        ffmpegLogLevel = "error";
                    else
                        ffmpegLogLevel = "quiet";

                    // dshow stays the input type unless the platform is macOS (avfoundation) or
                    // Linux (v4l2).
                    if ( engine.isMac() )
                        deviceType="avfoundation";
                    else if ( PhoneEngine2.isLinux() )
                        deviceType="v4l2";
                    // Screen sending uses a fixed capture device per platform; on anything that is
                    // neither Windows nor macOS it also switches the input type to x11grab with a
                    // fixed display and offset.
                    if ( engine.videoSendType==4 )
                    {
                        if (PhoneEngine2.isWindows()) // windows
                            deviceName = "screen-capture-recorder";
                        else if (engine.isMac()) // macos
                            deviceName = "0";
                        else
                        {
                            deviceType="x11grab";
                            deviceName = ":0.0+100,200";
                        }
                    }
                    else
                    {
                        String device;
                        // An empty or "default" camera name is resolved only outside test mode: on
                        // Windows the first line of the device list is used, and when that is
                        // empty too the whole device part becomes a vfwcap input 0; macOS keeps
                        // "default", and other systems read /dev/video0.
                        if ( ( deviceName.length()<1 || deviceName.equalsIgnoreCase("default") ) && engine.videoTestMode<1 )
                        {
                            if (PhoneEngine2.isWindows())
                            {
                                device = engine.listVideoDevices(1,false);
                                device = engine.substringBefore(device,"\r\n", false).trim();
                                if ( device.length()>0 )
                                    deviceName = device;
                                if ( deviceName.length()<1 || deviceName.equalsIgnoreCase("default") )
                                    ffmpegDeviceAll = "-f vfwcap -i 0";
                            }
                            else if ( engine.isMac() )
                                deviceName = "default";
                            else
                                deviceInput = "-i /dev/video0";
                        }
                    }
                    // Replacement order matters because some values contain further placeholders
                    // and some names are prefixes of others: VDEVICEALL brings in VDEVICETYPE and
                    // VDEVICEINPUT, which brings in VDEVICENAME; VCODECPARAMS is filled before
                    // VCODEC so the shorter name cannot cut into it; H264_LEVEL is replaced before
                    // H264_EXTRA; VHEIGHSTR before VHEIGH, whose value may itself contain VHEIGH.
                    // With 2000 kbit/s the result holds "-maxrate 2000k -bufsize 4000k".
                    String ffmpegPath =engine.getFfmpegPath(true);
                    String command = ffmpegCmd.replace("FFMPEGPATH", ffmpegPath).replace("VGENERAL", ffmpegGeneralP).replace("VDEVICEALL", ffmpegDeviceAll)
                            .replace("VCODECPARAMS", paramsStr).replace("VPROCESSING", ffmpegProcessingP)
                            .replace("VSDP", ffmpegSdpP).replace("VRTP", ffmpegRtpP).replace("VDEVICETYPE", deviceType)
                            .replace("VDEVICEINPUT",deviceInput).replace("VDEVICENAME",deviceName)
                            .replace("VCODECPARAMS", paramsStr).replace("VTARGETIP", targetIP).replace("VTARGETPORT", PhoneEngine2.intToStr(targetPort))
                            .replace("VCODEC",codecStr).replace("VPAYLOAD",PhoneEngine2.intToStr(payloadType))
                            .replace("H264_PROFILE",profileStr).replace("H264_PIXELFORMAT",pixfmtStr).replace("H264_LEVEL",levelStr).replace("H264_EXTRA",levelStrExtra)
                            .replace("VFPS",fpsStr).replace("VCRF", PhoneEngine2.intToStr(crf)).replace("VQSCALE", PhoneEngine2.intToStr(qscale))
                            .replace("VBANDWIDTH",PhoneEngine2.intToStr(bitrate)).replace("VBUFFSIZE",PhoneEngine2.intToStr(bitrate*2))
                            .replace("VWIDTH",PhoneEngine2.intToStr(width)).replace("VHEIGHSTR",ffmpegResizeFilterStr).replace("VHEIGH",PhoneEngine2.intToStr(height))
                            .replace("LOGLEVEL",ffmpegLogLevel);
                    engine.log(5,"EVENT,ffmpgeg video cmd: "+command);
                    int epType = -1;
                    if (engine.videoEndpoint != null)
                    {
                        epType = engine.videoEndpoint.type;
                        engine.log(5, "EVENT,video endpoint is " + PhoneEngine2.intToStr(epType) + " " + engine.videoEndpoint.description);
                    }
                    else
                        engine.log(5,"EVENT,video endpoint is null");
                    // The VIDEO,START event lists, comma-separated: send type (3 or 4, anything
                    // else reported as 3), endpoint type (-1 without endpoint), call id, target
                    // address and port, codec name, payload type, profile, bitrate and maximum
                    // bitrate, frame rate and maximum, width, height, sprop, profile, pixel
                    // format, level, packetization mode, fmtp, peer fields, device name and the
                    // SDP attributes; every field ends in a comma.
                    String event = "VIDEO,START,";
                    int sendType = engine.videoSendType;
                    if ( sendType != 3 && sendType != 4 )
                        sendType = 3;
                    event += PhoneEngine2.intToStr(sendType) + ",";
                    event += PhoneEngine2.intToStr(epType) + ",";
                    event += engine.videoCallId + ",";
                    event += targetIP+ ",";
                    event += PhoneEngine2.intToStr(targetPort) + ",";
                    event += engine.codecName(codecId) + ",";
                    event += PhoneEngine2.intToStr(payloadType) + ",";
                    event += PhoneEngine2.intToStr(profile)+ ",";
                    event += PhoneEngine2.intToStr(bitrate)+ ",";
                    event += PhoneEngine2.intToStr(engine.getMaxBitrate(engine.videoEndpoint,payloadType)) + ",";
                    event += PhoneEngine2.intToStr(Integer.parseInt(fpsStr))+ ",";
                    event += PhoneEngine2.intToStr(engine.getMaxFps(engine.videoEndpoint,payloadType)) + ",";
                    event += PhoneEngine2.intToStr(width)+ ",";
                    event += PhoneEngine2.intToStr(height)+ ",";
                    event += engine.getSpropParams(engine.videoEndpoint,payloadType,false) + ",";
                    event += profileStr+ ",";
                    event += pixfmtStr+ ",";
                    event += levelStr+ ",";
                    event += engine.getPacketizationMode(engine.videoEndpoint,payloadType) + ",";
                    String fmtpp = engine.getFmtp( engine.videoEndpoint , payloadType );
                    // An fmtp of exactly "in-band-parameter-sets=1" is reported as empty; any
                    // other value is sent as it is.
                    if ( fmtpp.equals("in-band-parameter-sets=1") )
                        fmtpp = "";
                    event += fmtpp + ",";
                    // Peer id, label and media line are only reported for a direct endpoint; with
                    // a relay or no endpoint three empty fields keep the columns in place.
                    if ( engine.videoEndpoint != null && engine.videoRelay < 1 )
                    {
                        event += engine.videoEndpoint.peerId + ",";
                        event += engine.videoEndpoint.peerLabel + ",";
                        event += engine.videoEndpoint.sdp.mediaLine + ",";
                    }
                    else
                        event += ",,,";
                    event += deviceName + ",";
                    event += fmtp + ",";
                    engine.sendToApi( event );
                    // With the external module in charge, the event sent above is all that
                    // happens: ffmpeg is marked active but no process is launched.
                    if ( engine.videoHandler == 3)
                    {
                        engine.ffmpegActive = true;
                        engine.log(5,"EVENT,suppressing ffmpgeg recording. handled from external module");
                        break;
                    }
                    // The command string is split into an argument array, so quoted device names
                    // and filter expressions have to survive splitCommand rather than a shell.
                    String[] ffmpegCmdArr=engine.splitCommand(command);
                    engine.ffmpegProcess = Runtime.getRuntime().exec(ffmpegCmdArr);
                    if ( engine.ffmpegProcess != null )
                    {
                        engine.ffmpegActive = true;
                        // Output reader tasks are only started at log level 5 or higher; they also
                        // check that level themselves.
                        if ( engine.logLevel>=5)
                        {
                            engine.log(5,"EVENT,ffmpgeg video recording started");
                            new WorkerThread(engine,TASK_FFMPEG_STDOUT);
                            new WorkerThread(engine,TASK_FFMPEG_STDERR);
                        }
                    }
                    else
                    {
                        if ( engine.logLevel>=2)
                            engine.log(2,"WARNING,ffmpgeg failed to start video record");
                    }
                    break;
                }

                case TASK_START_FFPLAY:
                {
                    // Mirrors the ffmpeg start: leftover ffplay readers and process are closed or
                    // destroyed first so only one playback process is tracked.
                    if ( engine.ffplayStdout != null )
                    {
                        try{
                            engine.ffplayStdout.close();
                        }
                        catch ( Throwable t ){}
                        engine.ffplayStdout = null;
                    }
                    if ( engine.ffplayStderr != null )
                    {
                        try{
                            engine.ffplayStderr.close();
                        }
                        catch ( Throwable t ){}
                        engine.ffplayStderr = null;
                    }
                    if ( engine.ffplayProcess != null )
                    {
                        try{
                            engine.ffplayProcess.destroy();
                        }
                        catch ( Throwable t ){}
                        engine.ffplayProcess = null;
                    }

                    if ( engine.videoEndpoint == null  )
                        if ( engine.logLevel>3)
                            engine.log(3,"WARNING,video ep is null on playback");

                    String sdpFile="";
                    String targetIP = engine.videoTargetIp;
                    int targetPort = engine.videoLocalPort;
                    sdpFile = engine.workDir+engine.pathSeparator+engine.playSdpFile;
                    // For direct external handling of a remote stream (not preview mode 2), the
                    // reported address becomes the endpoint's receive address and the endpoint's
                    // own receiver is stopped and dropped, ignoring errors.
                    if ( engine.videoHandler == 3  && engine.videoRelay==0 && engine.videoEndpoint != null && mode!=2 )
                    {
                        String receiveAddress = engine.videoEndpoint.getReceiveAddress();
                        targetIP = engine.hostOf(receiveAddress);
                        targetPort = engine.portOf( receiveAddress , targetPort );
                        if ( engine.videoEndpoint.receiver != null )
                        {
                            try{
                                engine.videoEndpoint.stopReceiving();
                                engine.videoEndpoint.receiver.stop();
                                engine.videoEndpoint.receiver = null;
                            }
                            catch (Throwable t){}
                        }
                    }
                    String ffplayGeneralP = "";
                    String deviceType = "dshow";
                    String deviceInput = "-i video=\"VDEVICENAME\"";
                    String deviceName = engine.videoDeviceName;
                    // Mode 2 plays the local camera directly as a preview, resolving an empty or
                    // "default" device name the same way as the ffmpeg start, but without the
                    // test-mode exception.
                    if ( mode == 2 )
                    {
                        ffplayGeneralP = "-f VDEVICETYPE VDEVICEINPUT";
                        deviceType = "dshow";
                        deviceInput = "-i video=\"VDEVICENAME\"";
                        if ( deviceName.length()<1 || deviceName.equalsIgnoreCase("default") )
                        {
                            if (PhoneEngine2.isWindows()) // windows
                            {
                                String device = engine.listVideoDevices(1,false);
                                device = engine.substringBefore(device,"\r\n", false).trim();
                                if ( device.length()>0 )
                                    deviceName = device;
                                if ( deviceName.length()<1 || deviceName.equalsIgnoreCase("default") )
                                    ffplayGeneralP = "-f vfwcap -i 0";
                            }
                            else if ( engine.isMac() )
                                deviceName = "default";
                            else
                                deviceInput = "-i /dev/video0";
                        }

                        // A non-empty custom camera command replaces this template; the device
                        // placeholders are then filled, with VDEVICEALL first because its value
                        // carries the other placeholders.
                        final String ffplayGeneral = "FFPLAYPATH VDEVICEALL -deadline realtime -fflags nobuffer -flags low_delay -flags2 fast -rtbufsize 1000k -max_delay 60 -bufsize 0 -framedrop -fflags discardcorrupt -avioflags direct -probesize 32 -sync ext -analyzeduration 0 -noinfbuf -hide_banner -window_title VideoPhone -an -preset ultrafast -tune zerolatency";
                        String template = ffplayGeneral;
                        if ( engine.ffplayCameraCmd.length()>0 )
                            template = engine.ffplayCameraCmd;
                        ffplayGeneralP = template.replace("VDEVICEALL", ffplayGeneralP).replace("VDEVICETYPE", deviceType)
                                .replace("VDEVICEINPUT",deviceInput).replace("VDEVICENAME",deviceName);
                    }
                    else
                    {
                        deviceName = "rtp";
                        sdpFile = engine.workDir+engine.pathSeparator+engine.playSdpFile;
                        // If the SDP file is missing, one is requested through handleVideoRequest.
                        // If it is still missing, the task finishes early, skipping the summary log.
                        if (sdpFile.length()<2 || engine.fileExists(sdpFile)==false)
                        {
                            engine.handleVideoRequest(null,2,"","play_selfcamera");
                            sdpFile = engine.workDir+engine.pathSeparator+engine.playSdpFile;
                            if (sdpFile.length()<2 || engine.fileExists(sdpFile)==false)
                            {
                                engine.log(5,"WARNING,ffplay failed because no sdp found");
                                finish();
                                return;
                            }
                        }

                        // A non-empty custom SDP command replaces this template; only SDPFILE and
                        // later FFPLAYPATH are substituted in it.
                        final String ffplayGeneral = "FFPLAYPATH -deadline realtime -fflags nobuffer -flags low_delay -flags2 fast -rtbufsize 1000k -max_delay 60 -bufsize 0 -framedrop -fflags discardcorrupt -avioflags direct -probesize 32 -sync ext -analyzeduration 0 -noinfbuf -hide_banner -window_title VideoPhone -an -preset ultrafast -tune zerolatency -reorder_queue_size 0 -protocol_whitelist file,rtp,udp -i SDPFILE";
                        String template = ffplayGeneral;
                        if ( engine.ffplaySdpCmd.length()>0 )
                            template = engine.ffplaySdpCmd;
                        ffplayGeneralP = template.replace("SDPFILE", sdpFile) ;
                    }

                    // getFfmpegPath(false) supplies the ffplay executable path, while the ffmpeg
                    // start passes true.
                    String command = ffplayGeneralP.replace("FFPLAYPATH",engine.getFfmpegPath(false));
                    engine.log(5,"EVENT,ffplay video cmd: "+command);
                    // These values serve only the event below; for h264 they follow the same
                    // sprop-then-setting precedence as the ffmpeg start.
                    int payloadType = engine.getPayloadType(engine.receiveVideoCodec);
                    int codecId = engine.getCodecId(engine.receiveVideoCodec);
                    int profile = engine.getVideoProfile(engine.videoEndpoint,payloadType);
                    String profileStr = "main";
                    String pixfmtStr = "yuv420p";
                    String levelStr = "4.1";
                    if ( codecId==-1020)
                    {
                        String sprop = engine.getSpropParams(engine.videoEndpoint,payloadType,false);
                        if ( engine.parseSps(sprop) )
                        {
                            profileStr = engine.spsProfile;
                            pixfmtStr = engine.spsPixelFormat;
                            levelStr = engine.spsLevel;
                        }
                        if ( engine.h264Profile.length()>0)
                            profileStr = engine.h264Profile;
                        if ( engine.pixelFormat.length()>0)
                            pixfmtStr = engine.pixelFormat;
                        if ( engine.h264Level.length()>0)
                            levelStr = engine.h264Level;
                    }
                    String fmtp = "";
                    if ( engine.videoEndpoint != null )
                    {
                        fmtp = engine.videoEndpoint.sdp.getAttributes(payloadType);
                    }
                    int epType = -1;
                    if ( engine.videoEndpoint != null )
                        epType = engine.videoEndpoint.type;
                    String event = "VIDEO,START,";
                    // Play type 2 means SDP playback and 5 the mode 2 preview; the stop task
                    // reports the same two values.
                    int playType = 2;
                    if ( mode == 2 )
                        playType = 5;
                    event += PhoneEngine2.intToStr(playType) + ",";
                    event += PhoneEngine2.intToStr(epType) + ",";
                    event += engine.videoCallId + ",";
                    event += targetIP+ ",";
                    event += PhoneEngine2.intToStr(targetPort) + ",";
                    event += engine.codecName(codecId) + ",";
                    event += PhoneEngine2.intToStr(payloadType) + ",";
                    event += PhoneEngine2.intToStr(profile)+ ",";
                    event += PhoneEngine2.intToStr(engine.getMaxBitrate(engine.videoEndpoint,payloadType)) + ",";
                    // Bitrate and frame-rate columns are left empty so the playback event keeps
                    // the same column layout as the ffmpeg start event.
                    event += ",";
                    event += PhoneEngine2.intToStr(engine.getMaxFps(engine.videoEndpoint,payloadType)) + ",";
                    event += ",";
                    // Width and height are the configured values as they stand and may be 0 when
                    // none are set.
                    event += PhoneEngine2.intToStr(engine.videoWidth) + ",";
                    event += PhoneEngine2.intToStr(engine.videoHeight) + ",";
                    event += engine.getSpropParams(engine.videoEndpoint,payloadType,false) + ",";
                    event += profileStr+ ",";
                    event += pixfmtStr+ ",";
                    event += levelStr+ ",";
                    event += engine.getPacketizationMode(engine.videoEndpoint,payloadType) + ",";
                    String fmtpp = engine.getFmtp( engine.videoEndpoint , payloadType );
                    if ( fmtpp.equals("in-band-parameter-sets=1") )
                        fmtpp = "";
                    event += fmtpp + ",";
                    if ( engine.videoEndpoint != null && engine.videoRelay < 1 )
                    {
                        event += engine.videoEndpoint.peerId + ",";
                        event += engine.videoEndpoint.peerLabel + ",";
                        event += engine.videoEndpoint.sdp.mediaLine + ",";
                    }
                    else
                        event += ",,,";
                    event += deviceName + ",";
                    event += fmtp + ",";
                    // A mode 2 preview sends no VIDEO,START event.
                    if ( mode != 2 )
                        engine.sendToApi( event );
                    if ( engine.videoHandler == 3)
                    {
                        engine.ffplayActive = true;
                        engine.log(5,"EVENT,suppressing ffplay playback. handled from external module");
                        break;
                    }
                    String[] ffplayCmdArr=engine.splitCommand(command);
                    engine.ffplayProcess = Runtime.getRuntime().exec( ffplayCmdArr );
                    if ( engine.ffplayProcess != null )
                    {
                        engine.ffplayActive = true;
                        if ( engine.logLevel>=5)
                        {
                            engine.log(5,"EVENT,ffplay video playback started");
                            new WorkerThread(engine,TASK_FFPLAY_STDOUT);
                            new WorkerThread(engine,TASK_FFPLAY_STDERR);
                        }
                    }
                    else
                    {
                        if ( engine.logLevel>=2)
                            engine.log(2,"WARNING,ffplay failed to start video record");
                    }
                    break;
                }

                case TASK_FFMPEG_STDOUT:
                    // Runs only while a process exists and the log level is 5 or more; the reader
                    // is stored on the engine so the stop tasks can close it from their own
                    // thread.
                    if ( engine.ffmpegProcess != null  && engine.logLevel >= 5 )
                    {
                        engine.log(5,"EVENT,ffmpgeg video start reading stdout");
                        engine.ffmpegStdout = new BufferedReader(new InputStreamReader(engine.ffmpegProcess.getInputStream()));
                        // Reads line by line until the stream ends or the field, the process,
                        // cancellation or engine termination says to stop; each line is logged at
                        // level 5.
                        while (engine.ffmpegStdout != null && engine.ffmpegProcess != null && cancelled ==false && engine.terminating ==false && this.isAlive() )
                        {
                            String s = engine.ffmpegStdout.readLine();
                            if ( s == null )
                                break;
                            engine.log(5,"EVENT,ffmpeg: "+s);
                        }
                        // The field is cleared after closing so the stop tasks find nothing left
                        // to close.
                        if ( engine.ffmpegStdout != null )
                        {
                            engine.ffmpegStdout.close();
                            engine.ffmpegStdout = null;
                        }
                    }
                    break;

                case TASK_FFPLAY_STDOUT:
                    if ( engine.ffplayProcess != null  && engine.logLevel >= 5 )
                    {
                        engine.log(5,"EVENT,ffplay video start reading stdout");
                        engine.ffplayStdout = new BufferedReader(new InputStreamReader(engine.ffplayProcess.getInputStream()));
                        while (engine.ffplayStdout != null && engine.ffplayProcess != null && cancelled ==false && engine.terminating ==false && this.isAlive() )
                        {
                            String s = engine.ffplayStdout.readLine();
                            if ( s == null )
                                break;
                            engine.log(5,"EVENT,ffplay: "+s);
                        }
                        if ( engine.ffplayStdout != null )
                        {
                            engine.ffplayStdout.close();
                            engine.ffplayStdout = null;
                        }
                    }
                    break;

                case TASK_FFMPEG_STDERR:
                    if ( engine.ffmpegProcess != null  && engine.logLevel >= 5 )
                    {
                        engine.log(5,"EVENT,ffmpgeg video start reading stde");
                        engine.ffmpegStderr = new BufferedReader(new InputStreamReader(engine.ffmpegProcess.getErrorStream()));
                        while (engine.ffmpegStderr != null && engine.ffmpegProcess != null && cancelled ==false && engine.terminating ==false && this.isAlive() )
                        {
                            String s = engine.ffmpegStderr.readLine();
                            if ( s == null )
                                break;
                            engine.log(5,"EVENT,ffmpeg: "+s);
                        }
                        if ( engine.ffmpegStderr != null )
                        {
                            engine.ffmpegStderr.close();
                            engine.ffmpegStderr = null;
                        }
                    }
                    break;

                case TASK_FFPLAY_STDERR:
                    if ( engine.ffplayProcess != null  && engine.logLevel >= 5 )
                    {
                        engine.log(5,"EVENT,ffplay video start reading stde");
                        engine.ffplayStderr = new BufferedReader(new InputStreamReader(engine.ffplayProcess.getErrorStream()));
                        while (engine.ffplayStderr != null && engine.ffplayProcess != null && cancelled ==false && engine.terminating ==false && this.isAlive() )
                        {
                            String s = engine.ffplayStderr.readLine();
                            if ( s == null )
                                break;
                            engine.log(5,"EVENT,ffplay: "+s);
                        }
                        if ( engine.ffplayStderr != null )
                        {
                            engine.ffplayStderr.close();
                            engine.ffplayStderr = null;
                        }
                    }
                    break;

                case TASK_STOP_FFMPEG:
                case TASK_STOP_FFPLAY:
                    // Both stop codes share this case and split on taskType; the ffmpeg half
                    // reports the stop, asks the process to quit and releases the engine fields.
                    if (taskType==TASK_STOP_FFMPEG)
                    {
                        // The quit flag is reset first so the companion task only makes its extra
                        // wait when this run actually wrote the quit input.
                        engine.ffmpegQuitSent=false;
                        engine.ffmpegActive = false;
                        String event = "VIDEO,STOP,";
                        // Send types other than 3 and 4 are reported as 3, matching the start
                        // event.
                        int sendType = engine.videoSendType;
                        if ( sendType != 3 && sendType != 4 )
                            sendType = 3;
                        event += PhoneEngine2.intToStr(sendType) + ",";
                        event += PhoneEngine2.intToStr(mode) + ",";
                        event += engine.videoCallId + ",";
                        engine.sendToApi( event );
                        // With the external module in charge only the stop event is sent; no
                        // process or reader is touched.
                        if ( engine.videoHandler == 3)
                        {
                            if ( engine.logLevel>=5)
                                engine.log(5,"EVENT,video recording stop" );
                            break;
                        }
                        if ( engine.logLevel >=5 && engine.ffmpegProcess != null )
                            engine.log(5,"EVENT,ffmpgeg video recording stop" );
                        // The companion second-pass task is started before the quit input is
                        // written, so it runs its delayed cleanup in parallel with the waits here.
                        new WorkerThread(engine,TASK_STOP_FFMPEG2);
                        Process process = engine.ffmpegProcess ;
                        if ( process != null )
                            try{
                                // Writes "q" to the process input, then the character codes 27 and
                                // 3, each followed by a flush, and closes the writer; any failure
                                // is ignored.
                                BufferedWriter wr = new BufferedWriter(new OutputStreamWriter(process.getOutputStream()));
                                if ( wr != null )
                                {
                                    wr.write("q");
                                    // Set straight after "q" is written, so a failed write leaves
                                    // the flag false and the process is destroyed below without
                                    // waiting.
                                    engine.ffmpegQuitSent=true;
                                    wr.flush();
                                    wr.write(27);
                                    wr.flush();
                                    wr.write(3);
                                    wr.flush();
                                    wr.close();
                                    wr = null;
                                }
                            }
                            catch ( Throwable t ){}
                        // Each reader is taken into a local and its engine field cleared before
                        // closing, so a reader task loop sees null and ends.
                        BufferedReader stdoutReader = engine.ffmpegStdout;
                        engine.ffmpegStdout = null;
                        if ( stdoutReader != null )
                        {
                            try{
                                stdoutReader.close();
                            }
                            catch ( Throwable t ){}
                            stdoutReader = null;
                        }
                        BufferedReader stderrReader = engine.ffmpegStderr;
                        engine.ffmpegStderr = null;
                        if ( stderrReader != null )
                        {
                            try{
                                stderrReader.close();
                            }
                            catch ( Throwable t ){}
                            stderrReader = null;
                        }
                        // The process field is cleared before the wait, so a new start during the
                        // wait can store its own process without it being destroyed here.
                        engine.ffmpegProcess = null;
                        if ( process != null )
                            try{
                                // After a successful quit the process gets up to 4000 ms (40
                                // slices of 100 ms) before destroy; cancellation or engine exit
                                // shortens this wait.
                                if (engine.ffmpegQuitSent)
                                    waitMillis(4000);
                                process.destroy();
                            }
                            catch ( Throwable t ){}
                    }
                    else
                    {
                        engine.ffplayQuitSent=false;
                        engine.ffplayActive = false;
                        String event = "VIDEO,STOP,";
                        // Play types other than 2 and 5 are reported as 2, matching the playback
                        // start event.
                        int playType = engine.videoPlayType;
                        if ( playType != 2 && playType != 5 )
                            playType = 2;
                        event += PhoneEngine2.intToStr(playType) + ",";
                        event += PhoneEngine2.intToStr(mode) + ",";
                        event += engine.videoCallId + ",";
                        engine.sendToApi( event );
                        if ( engine.videoHandler == 3)
                        {
                            if ( engine.logLevel>=5)
                                engine.log(5,"EVENT,video play stop" );
                            break;
                        }
                        if ( engine.logLevel >=5 && engine.ffplayProcess != null )
                            engine.log(5,"EVENT,ffplay video play stop" );
                        new WorkerThread(engine,TASK_STOP_FFPLAY2);
                        Process process = engine.ffplayProcess ;
                        if ( process != null )
                            try{
                                BufferedWriter wr = new BufferedWriter(new OutputStreamWriter(process.getOutputStream()));
                                if ( wr != null )
                                {
                                    wr.write("q");
                                    engine.ffplayQuitSent = true;
                                    wr.flush();
                                    wr.write(27);
                                    wr.flush();
                                    wr.write(3);
                                    wr.flush();
                                    wr.close();
                                    wr = null;
                                }
                            }
                            catch ( Throwable t ){}
                        BufferedReader stdoutReader = engine.ffplayStdout ;
                        engine.ffplayStdout  = null;
                        if ( stdoutReader != null )
                        {
                            try{
                                stdoutReader.close();
                            }
                            catch ( Throwable t ){}
                            stdoutReader = null;
                        }
                        BufferedReader stderrReader  = engine.ffplayStderr ;
                        engine.ffplayStderr  = null;
                        if ( stderrReader != null )
                        {
                            try{
                                stderrReader.close();
                            }
                            catch ( Throwable t ){}
                            stderrReader = null;
                        }
                        engine.ffplayProcess = null;
                        if ( process != null )
                            try{
                                if (engine.ffplayQuitSent)
                                    waitMillis(4000);
                                process.destroy();
                            }
                            catch ( Throwable t ){}
                    }

                    break;

                case TASK_STOP_FFMPEG2:
                case TASK_STOP_FFPLAY2:
                    // Second cleanup pass started by the stop task: it waits, then releases
                    // whatever process and readers are stored on the engine at that moment.
                    if (taskType==TASK_STOP_FFMPEG2)
                    {
                        if ( engine.logLevel >= 5 && engine.ffmpegProcess != null )
                            engine.log(5,"EVENT,ffmpgeg video recording stop2" );
                        // Waits 1000 ms, plus 2000 ms more when the quit input went out, so up to
                        // 3000 ms before reading the engine fields.
                        waitMillis(1000);
                        if ( engine.ffmpegQuitSent ) waitMillis(2000);
                        // All fields are read and cleared together before any close, so closing
                        // one cannot race with another thread storing a new value in the same
                        // field mid-step.
                        Process process = engine.ffmpegProcess ;
                        BufferedReader stdoutReader = engine.ffmpegStdout;
                        engine.ffmpegStdout = null;
                        BufferedReader stderrReader = engine.ffmpegStderr;
                        engine.ffmpegStderr = null;
                        engine.ffmpegProcess  = null;
                        if ( stdoutReader != null )
                        {
                            try{
                                stdoutReader.close();
                            }
                            catch ( Throwable t ){}
                            stdoutReader = null;
                        }
                        if ( stderrReader != null )
                        {
                            try{
                                stderrReader.close();
                            }
                            catch ( Throwable t ){}
                            stderrReader = null;
                        }
                        if ( process != null )
                            try{
                                // A process still stored here after a quit gets up to another 2000
                                // ms before destroy.
                                if (engine.ffmpegQuitSent)
                                    waitMillis(2000);
                                process.destroy();
                            }
                            catch ( Throwable t ){}
                        try{
                            // On Windows it also runs taskkill for every process with the
                            // ffmpeg.exe image name, regardless of which process this engine
                            // started; failures are ignored.
                            if ( PhoneEngine2.isWindows() )
                                Runtime.getRuntime().exec("taskkill /F /IM ffmpeg.exe");
                        }
                        catch ( Throwable t ){}
                    }
                    else
                    {
                        if ( engine.logLevel >= 5 && engine.ffplayProcess != null )
                            engine.log(5,"EVENT,ffplay video play stop2" );
                        waitMillis(1000);
                        if ( engine.ffplayQuitSent ) waitMillis(2000);

                        Process process  = engine.ffplayProcess ;
                        BufferedReader stdoutReader  = engine.ffplayStdout ;
                        BufferedReader stderrReader  = engine.ffplayStderr ;
                        engine.ffplayProcess = null;
                        engine.ffplayStdout  = null;
                        engine.ffplayStderr  = null;
                        if ( stdoutReader != null )
                        {
                            try{
                                stdoutReader.close();
                            }
                            catch ( Throwable t ){}
                            stdoutReader = null;
                        }
                        if ( stderrReader != null )
                        {
                            try{
                                stderrReader.close();
                            }
                            catch ( Throwable t ){}
                            stderrReader = null;
                        }
                        if ( process != null )
                            try{
                                if (engine.ffplayQuitSent)
                                    waitMillis(2000);
                                process.destroy();
                            }
                            catch ( Throwable t ){}
                        try{
                            // Same as the ffmpeg branch, but for every ffplay.exe process.
                            if ( PhoneEngine2.isWindows() )
                                Runtime.getRuntime().exec("taskkill /F /IM ffplay.exe");
                        }
                        catch ( Throwable t ){}
                    }
                    break;

                case TASK_GET_VIDEO_DEVICES:
                    engine.getVideoDevices();
                    break;

                case TASK_CHECK_FFMPEG_BIN:
                    // A mode above 1 resolves the path with false (as the ffplay start does), any
                    // other mode with true (as the ffmpeg start does).
                    if (this.mode>1)
                        engine.getFfmpegPath(false);
                    else
                        engine.getFfmpegPath(true);
                    break;

                // Unknown codes and TASK_NONE do nothing and fall through to the finish log.
                default:
                    break;
            } // switch ( taskType )

            // The finish log is skipped when engine was cleared by a shutdown task, and for text
            // file writes it leaves out target like the start line.
            if ( engine != null )
                if ( engine.logLevel>=5)
                    if (taskType!=TASK_WRITE_TEXT_FILE)
                        engine.log(5,"EVENT,async task "+taskNameOf(-1)+" finished in "  + PhoneEngine2.longToStr(PhoneEngine2.nowMillis() - startMsecs)+" msec with "+PhoneEngine2.intToStr(result)+" ("+PhoneEngine2.boolToStr(ringOn)+"/"+PhoneEngine2.intToStr(mode)+"/"+target+"/"+extra+")" );
                    else
                        engine.log(5,"EVENT,async task "+taskNameOf(-1)+" finished in "  + PhoneEngine2.longToStr(PhoneEngine2.nowMillis() - startMsecs)+" msec with "+PhoneEngine2.intToStr(result)+" ("+PhoneEngine2.boolToStr(ringOn)+"/"+PhoneEngine2.intToStr(mode)+"/"+extra+")" );
        }
        catch ( Throwable t )
        {
            // Failures are reported through the engine only while it is still set; finish() below
            // still runs either way.
            if (engine!=null)
                engine.reportError(2,"MAsyncTask",t);
        }
        // Single normal exit point; the early returns call finish() themselves so waiters are
        // always released.
        this.finish();
    }

    /**
     * Raises the static full-stop flag before checking the stack, so the request is recorded even
     * when no stack exists; the stop itself uses the engine's static immediate setting.
     */
    public void fullStop()
    {
        try
        {
            PhoneEngine2.fullStopRequested = true;
            if(sipStack.stack == null)
                return;
            sipStack.stack.API_Stop(PhoneEngine2.apiStopImmediate);
        }
        catch (Throwable e)
        {
            engine.reportError(2, "SIPStack FullStop", e);
        }
    }

    /**
     * Same stop call as fullStop but without raising the full-stop flag; errors are reported
     * through the engine.
     */
    public void apiStop()
    {
        try
        {
            if(sipStack.stack == null)
                return;
            sipStack.stack.API_Stop(PhoneEngine2.apiStopImmediate);
        }
        catch (Throwable e)
        {
            engine.reportError(2, "SIPStack Stop", e);
        }
    }

    /**
     * Unlike the stop methods it has no catch of its own, so a failure reaches the catch in run(),
     * which still has the engine because it is only cleared after this call returns.
     */
    public void apiExit()
    {
        if(sipStack.stack == null)
            return;
        sipStack.stack.API_Exit();
        // The core reference is cleared only after API_Exit returned normally.
        sipStack.core = null;
    }

    public void apiExitEx()
    {
        if(sipStack.stack == null)
            return;
        // Same as apiExit but calls API_ExitEx; the core is cleared the same way.
        sipStack.stack.API_ExitEx();
        sipStack.core = null;
    }
}
