/*
 * Uploads a local file to an HTTP or HTTPS endpoint as a multipart/form-data POST, with each
 * upload running on its own thread once it is started. A constructor stores the file, the target
 * and any call details, stamps session.lastHttpUploadTime, and, when session.uploadQueueMode is
 * above zero and the object is not a re-run of a queued item, appends a "name,path," pair to
 * session.pendingUploads. run() expands placeholder tokens in the target URL and the file name,
 * opens the connection with escalating retries, streams the file and reads the response code. On
 * success it removes the pending pair and records the TLS protocol that worked in static fields
 * shared by every uploader. Afterwards it deletes the local file, re-queues it or keeps it,
 * depending on configMode and the queue settings.
 */
package quarivia;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Each instance carries one upload and is meant to be started once. Per-upload state lives in
 * instance fields, while the TLS choice lives in the two static fields and so carries over between
 * uploads.
 */
public class HttpUploader  extends Thread {

    /**
     * Engine that supplies URLs, settings, helpers, logging and the shared pending-upload list;
     * nearly every step of run() calls into it.
     */
    PhoneEngine2 session = null;
    String filePath = "";
    String fileName = "";
     /**
      * Only the two constructors taking localConfigMode set this. The value 2, together with
      * localSource, is what lets run() delete the local file afterwards.
      */
     int configMode = 3;
    /**
     * Set true only by the two constructors taking localConfigMode. Only then does run() fall back
     * to session.httpUploadUrl and then altHttpUploadUrl when url is empty, and only then can the
     * file be deleted.
     */
    boolean localSource = false;
    /**
     * Marks a re-run of an entry already on session.pendingUploads, so the constructor does not
     * append it again and a failure does not re-queue it. Only the first constructor sets it; the
     * others leave it false.
     */
    boolean queued = false;
    /**
     * Target URL template, set only by the third constructor and empty otherwise. Failure status
     * reports carry this raw value, escaped, while logs show the expanded targetUrl.
     */
    String url = "";
    /**
     * Call details from the second constructor. Each non-empty one replaces its token in the URL
     * and the file name, and every one is sent as an X- header whether empty or not.
     */
    String callId = "";
    String userName = "";
    String callerId = "";
    String calledId = "";
    /**
     * Last TLS protocol with which an upload succeeded, shared by all instances. Once it is set,
     * run() starts with it and skips the TLS-switch retry stage.
     */
    static String lastTlsProtocol = "";
    /**
     * Protocol most recently written to the https.protocols system property; shared by all
     * instances and flipped by retries.
     */
    static String tlsVersion = "";

    /**
     * Upload of a local file whose target comes from the session's configured URLs; wasQueued true
     * means the file is being re-sent from session.pendingUploads.
     */
    public HttpUploader(String uploadFilePath, String uploadFileName, PhoneEngine2 calledFromSession, int localConfigMode, boolean wasQueued) {
        super();
        try {
            session = calledFromSession;
            setName("HTTPUp");

            localSource = true;
            queued = wasQueued;                 
            filePath = uploadFilePath;
            fileName = uploadFileName;
            configMode = localConfigMode;
            session.lastHttpUploadTime = PhoneEngine2.now();

            // With queueing on, the pair is recorded before the upload starts, so it stays listed
            // until run() removes it after a successful upload; asynccfgsave is stamped so the
            // changed list gets saved.
            if (session.uploadQueueMode > 0 && queued == false) {
                session.pendingUploads += fileName + "," + filePath + ",";
                session.settings.asynccfgsave = PhoneEngine2.now();
            }
        } catch (Throwable e) {
            session.logError(2, "HTTPFileUpload ctor", e);
        }
    }

    /**
     * Same as the first constructor, but it also carries call details for tokens and headers.
     * Because queued stays false here, the pair is appended whenever queueing is on.
     */
    public HttpUploader(String uploadFilePath, String uploadFileName, PhoneEngine2 calledFromSession, int localConfigMode, String localCallId, String localUserName, String localCallerId, String localCalledId) {
        super();
        try {
            session = calledFromSession;
            setName("HTTPU4p");

            localSource = true;
            filePath = uploadFilePath;
            fileName = uploadFileName;
            configMode = localConfigMode;
            callId = localCallId;
            userName = localUserName;
            callerId = localCallerId;
            calledId = localCalledId;
            session.lastHttpUploadTime = PhoneEngine2.now();

            if (session.uploadQueueMode > 0 && queued == false) {
                session.pendingUploads += fileName + "," + filePath + ",";
                session.settings.asynccfgsave = PhoneEngine2.now();
            }
        } catch (Throwable e) {
            session.logError(2, "HTTPFileUpload ctor", e);
        }
    }
    
    /**
     * Upload to an explicit URL. Because localSource is false, there is no fallback to the session
     * URLs and no deletion of the local file afterwards, and configMode keeps its default of 3.
     */
    public HttpUploader(String uploadUrl, String uploadFilePath, String uploadFileName, PhoneEngine2 calledFromSession) {
        super();
        try {
            session = calledFromSession;
            setName("HTTPUp2");

            localSource = false;
            url = uploadUrl;
            filePath = uploadFilePath;
            fileName = uploadFileName;
            session.lastHttpUploadTime = PhoneEngine2.now();

            if (session.uploadQueueMode > 0 && queued == false) {
                session.pendingUploads += fileName + "," + filePath + ",";
                session.settings.asynccfgsave = PhoneEngine2.now();
            }
        } catch (Throwable e) {
            session.logError(2, "HTTPUpload ctor2", e);
        }
    }

    /**
     * Uses the engine singleton instead of a passed session. No URL is stored and localSource is
     * false, as in the third constructor.
     */
    public HttpUploader(String uploadFilePath, String uploadFileName) {
        super();
        try {
            session = PhoneEngine2.getInstance();
            setName("HTTPUp2");

            localSource = false;
            filePath = uploadFilePath;
            fileName = uploadFileName;
            session.lastHttpUploadTime = PhoneEngine2.now();

            if (session.uploadQueueMode > 0 && queued == false) {
                session.pendingUploads += fileName + "," + filePath + ",";
                session.settings.asynccfgsave = PhoneEngine2.now();
            }
        } catch (Throwable e) {
            // If getInstance returns null, the first use of session above throws, and this check
            // stops the handler from throwing a second time.
            if (session != null) {
                session.logError(2, "HTTPUpload ctor3", e);
            }
        }
    }

    /**
     * Runs the whole upload on this thread: token expansion, connection with retries, multipart
     * body, response check, and then the delete-or-requeue decision, which runs even after a
     * failure. The early return for an empty path skips that decision entirely.
     */
    @Override
    public void run() {
        // Becomes true only when the response code is below 400 or at 700 and above and at least
        // one file byte was sent. It drives removal from the pending list and the local-file
        // decision.
        boolean uploadOk = false;
        // this upload's "name,path," pair on the pending list, as the constructor put it there
        String pendingEntry = fileName + "," + filePath + ",";

        try {
            try {
                session.onThreadStart("HTTPFileUpload");
                
                // Falls back to the name when no path is given. When both are empty, run returns
                // here, before the delete-or-requeue block, so nothing is deleted or re-queued.
                if (filePath.length() < 1) {
                    filePath = fileName;
                }
                if (filePath.length() < 1) {
                    return;
                }
                
                session.checkpoint("http9");                

                // Protocol precedence: the last one that succeeded, then the session setting, then
                // whatever tlsVersion already holds, and TLSv1.2 only when all three are empty.
                if (HttpUploader.lastTlsProtocol.length() > 0) {
                    HttpUploader.tlsVersion = HttpUploader.lastTlsProtocol;
                } else if (session.tlsProtocolSetting.length() > 0) {
                    HttpUploader.tlsVersion = session.tlsProtocolSetting;
                } else if (HttpUploader.tlsVersion.length() < 1) {
                    HttpUploader.tlsVersion = "TLSv1.2";
                }
                // https.protocols is a JVM-wide system property read by HttpsURLConnection, so the
                // value applies to HTTPS connections across the process, not just this upload.
                PhoneEngine2.setSystemProperty("https.protocols", HttpUploader.tlsVersion);
                                
                URLConnection connection = null;
                OutputStream out = null;
                PrintWriter writer = null;
                BufferedInputStream in = null;
                String charset = "UTF-8";
                // Text sent as the body of the first form part, which is named "param".
                String param = "filename";
                // The boundary is the millisecond clock in hex; for example, 1700000000000 ms
                // gives "18bcfe56800".
                String boundary = Long.toHexString(System.currentTimeMillis());
                String crlf = "\r\n";

                int uploadBytesCount = 0;
                // Progress marker included in error logs; each step overwrites it, so the logged
                // value shows the last step reached.
                int mark = 2;
                // Starts at 200, but it is always overwritten before it is tested, because a
                // failure to read the code throws instead.
                int responseCode = 200;
                String targetUrl = "";

                try {
                    mark++;
                    targetUrl = url;

                    // Only local-source uploads fall back, first to the main session URL and then
                    // to the alternate one.
                    if (targetUrl.length() < 1 && localSource) {
                        targetUrl = session.httpUploadUrl;
                    }
                    if (targetUrl.length() < 1 && localSource) {
                        targetUrl = session.altHttpUploadUrl;
                    }
                    // The name is reduced with session.getFileName, taken from the path when no
                    // name was given. If that yields nothing, session.getShortName of the path is
                    // used.
                    if (fileName.length() < 1) {
                        fileName = session.getFileName(filePath);
                    } else {
                        fileName = session.getFileName(fileName);
                    }
                    if (fileName.length() < 1) {
                        fileName = session.getShortName(filePath);
                    }

                    {
                        mark++;
                        int pos = targetUrl.indexOf("FILENAME");
                        int placeholderLen = 8;
                        if (pos < 0) {
                            pos = targetUrl.indexOf("THEFILE");
                            placeholderLen = 7;
                        }
                        if (pos >= 0) {
                            mark++;
                            targetUrl = targetUrl.substring(0, pos) + fileName + targetUrl.substring(pos + placeholderLen);
                        }

                        // Longer tokens go first. If DATE ran before DATETIME, "DATETIME" would
                        // become the date followed by "TIME", which the TIME pass would then fill
                        // with the time.
                        if (targetUrl.indexOf("DATETIME") >= 0) {
                            targetUrl = session.replaceString(targetUrl, "DATETIME", PhoneEngine2.dateTimeString());
                        }
                        if (targetUrl.indexOf("DATE_TIME") >= 0) {
                            targetUrl = session.replaceString(targetUrl, "DATE_TIME", PhoneEngine2.dateTimeString());
                        }
                        if (targetUrl.indexOf("DATE") >= 0) {
                            targetUrl = session.replaceString(targetUrl, "DATE", PhoneEngine2.dateString());
                        }
                        if (targetUrl.indexOf("TIME") >= 0) {
                            targetUrl = session.replaceString(targetUrl, "TIME", PhoneEngine2.timeString());
                        }
                        if (targetUrl.indexOf("SERVER") >= 0) {
                            targetUrl = session.replaceString(targetUrl, "SERVER", session.formatServer(session.getSetting(5343)));
                        }
                        if (targetUrl.indexOf("DATE") >= 0) {
                            targetUrl = session.replaceString(targetUrl, "DATE", PhoneEngine2.dateTimeString());
                        }
                        // Call tokens are replaced only when a value is present, so an empty value
                        // leaves its token text in the URL.
                        if (callId.length() > 0 && targetUrl.indexOf("CALLID") >= 0) {
                            targetUrl = session.replaceString(targetUrl, "CALLID", callId);
                        }
                        if (userName.length() > 0 && targetUrl.indexOf("USER") >= 0) {
                            targetUrl = session.replaceString(targetUrl, "USER", userName);
                        }
                        if (callerId.length() > 0 && targetUrl.indexOf("CALLER") >= 0) {
                            targetUrl = session.replaceString(targetUrl, "CALLER", callerId);
                        }
                        if (calledId.length() > 0 && targetUrl.indexOf("CALLED") >= 0) {
                            targetUrl = session.replaceString(targetUrl, "CALLED", calledId);
                        }

                        
                        // The static counter rises once for every upload that reaches this point,
                        // whether or not its name uses COUNTER.
                        PhoneEngine2.uploadCounter++;
                        if (fileName.indexOf("COUNTER") >= 0) {
                            fileName = session.replaceString(fileName, "COUNTER", PhoneEngine2.intToStr(PhoneEngine2.uploadCounter));
                        }
                        // The same token passes as for the URL run here, in the same order, on the
                        // upload name. Date and time are read again, so they can differ from the
                        // values already placed in the URL.
                        if (fileName.indexOf("DATETIME") >= 0) {
                            fileName = session.replaceString(fileName, "DATETIME", PhoneEngine2.dateTimeString());
                        }
                        if (fileName.indexOf("DATE_TIME") >= 0) {
                            fileName = session.replaceString(fileName, "DATE_TIME", PhoneEngine2.dateTimeString());
                        }
                        if (fileName.indexOf("DATE") >= 0) {
                            fileName = session.replaceString(fileName, "DATE", PhoneEngine2.dateString());
                        }
                        if (fileName.indexOf("TIME") >= 0) {
                            fileName = session.replaceString(fileName, "TIME", PhoneEngine2.timeString());
                        }
                        if (fileName.indexOf("SERVER") >= 0) {
                            fileName = session.replaceString(fileName, "SERVER", session.formatServer(session.getSetting(5343)));
                        }
                        if (fileName.indexOf("DATE") >= 0) {
                            fileName = session.replaceString(fileName, "DATE", PhoneEngine2.dateTimeString());
                        }
                        if (callId.length() > 0 && fileName.indexOf("CALLID") >= 0) {
                            fileName = session.replaceString(fileName, "CALLID", callId);
                        }
                        if (userName.length() > 0 && fileName.indexOf("USER") >= 0) {
                            fileName = session.replaceString(fileName, "USER", userName);
                        }
                        if (callerId.length() > 0 && fileName.indexOf("CALLER") >= 0) {
                            fileName = session.replaceString(fileName, "CALLER", callerId);
                        }
                        if (calledId.length() > 0 && fileName.indexOf("CALLED") >= 0) {
                            fileName = session.replaceString(fileName, "CALLED", calledId);
                        }
                    }

                    // Backslashes become slashes and quote characters become underscores before
                    // the URL is logged and opened.
                    if (targetUrl.contains("\\")) {
                        targetUrl = session.replaceString(targetUrl, "\\", "/");
                    }
                    if (targetUrl.contains("'")) {
                        targetUrl = session.replaceString(targetUrl, "'", "_");
                    }
                    if (targetUrl.contains("\"")) {
                        targetUrl = session.replaceString(targetUrl, "\"", "_");
                    }                    
                    
                    // Logs the fully expanded URL together with the source path and the final
                    // upload name.
                    session.log(session.eventLogLevel, "EVENT, http upload to: " + targetUrl + " from file: " + filePath + " (" + fileName + ")");
                    mark = 6;

                    // Only an all-lowercase or all-uppercase scheme at index 0 counts; a
                    // mixed-case scheme such as "Https" skips initHttps.
                    if (targetUrl.indexOf("https") == 0 || targetUrl.indexOf("HTTPS") == 0) {
                        session.initHttps(); //init secure settings
                    }
                    // retry stages: 0 = other TLS version, 2 = plain http, 3 = cleaned-up url path
                    int retryStage = 0;
                    // Set when stage 2 rewrites the scheme, so that stage 3 can put "https" back.
                    boolean tryToggleUrl = false;
                    // Set when stage 0 changed the protocol, so that stage 3 can switch it back.
                    boolean tlsChanged = false;
                    mark = 64310;
                    // Only opening the connection and its output stream is retried; a failure
                    // later, while sending the body or reading the response, goes once to the
                    // outer catch. Each retry advances retryStage by at least one, and a failure
                    // rethrows once either counter reaches 4, so at most four attempts are made.
                    for (int retries = 0; retries <= 4; retries++) {
                        try {
                            {
                                mark = 64311;
                                // Discards the stream and connection left by a failed attempt
                                // before the next attempt starts.
                                if (out != null) {
                                    try {
                                        out.close();
                                    } catch (Throwable ignored) {
                                    }
                                    out = null;
                                }
                                if (connection != null) {
                                    connection = null;
                                }
                            }
                            mark = 64000;
                            if (retries > 0) {

                                // Stage 0 runs only while no protocol has been proven to work. It
                                // flips between TLSv1.2 and the generic "TLS"; for example,
                                // TLSv1.2 becomes TLS, and an empty value or TLSv1.0 becomes
                                // TLSv1.2. If the property cannot be set, or a protocol is already
                                // known, the stage is skipped and later stages run in this same
                                // attempt.
                                if (retryStage == 0) {
                                    if (HttpUploader.lastTlsProtocol.length() < 1) {
                                        mark = 64001;
                                        String oldTls = HttpUploader.tlsVersion;
                                        if (HttpUploader.tlsVersion.length() < 1 || HttpUploader.tlsVersion.equalsIgnoreCase("TLS") || HttpUploader.tlsVersion.equalsIgnoreCase("TLSv1.1") || HttpUploader.tlsVersion.equalsIgnoreCase("TLSv1.0")) {
                                            HttpUploader.tlsVersion = "TLSv1.2";
                                        } else {
                                            HttpUploader.tlsVersion = "TLS";
                                        }
                                        if (PhoneEngine2.setSystemProperty("https.protocols", HttpUploader.tlsVersion)) {
                                            session.log(5, "EVENT, retry with TLS version: " + HttpUploader.tlsVersion + " (old was: " + oldTls + ")");
                                            tlsChanged = true;
                                        } else {
                                            retryStage++;
                                        }
                                    } else {
                                        retryStage++;
                                    }
                                }
                                // Stage 1 has no action of its own and passes straight on to stage
                                // 2.
                                if (retryStage == 1) {
                                    retryStage++;
                                }

                                // When its test matches, stage 2 keeps everything after the first
                                // five characters, puts "http" in front and flags the change.
                                // Otherwise it falls through to stage 3 in the same attempt.
                                if (retryStage == 2) {
                                    mark = 64002;
                                    if (targetUrl.indexOf("https") == 1) {
                                        mark = 64003;
                                        tryToggleUrl = true;
                                        targetUrl = "http" + targetUrl.substring(5);
                                        session.log(5, "EVENT, retry with http instead of https: " + targetUrl);
                                    } else {
                                        retryStage++;
                                    }
                                }
                                // Stage 3 acts only when the URL still has a query, one of the
                                // listed special characters, or a media extension at the end. It
                                // first undoes the scheme and TLS changes of the earlier stages,
                                // then cuts the URL at "?" and replaces each listed character with
                                // an underscore.
                                if (retryStage == 3) {
                                    mark = 64004;
                                    if (targetUrl.contains("?") || targetUrl.contains("|") || targetUrl.contains("{") || targetUrl.contains("}") || targetUrl.contains("<") || targetUrl.contains(">") || targetUrl.contains("^") || targetUrl.contains("'") || targetUrl.contains("\"") || targetUrl.contains("\\") || targetUrl.contains("[") || targetUrl.contains("]") || targetUrl.endsWith(".wav") || targetUrl.endsWith(".mp3") || targetUrl.endsWith(".gsm") || targetUrl.endsWith(".ogg")) {
                                        mark = 64005;
                                        if (tryToggleUrl) {
                                            targetUrl = "https" + targetUrl.substring(4);
                                        }
                                        
                                        if (tlsChanged == true) {
                                            if (HttpUploader.tlsVersion.length() < 1 || HttpUploader.tlsVersion.equalsIgnoreCase("TLS") || HttpUploader.tlsVersion.equalsIgnoreCase("TLSv1.1") || HttpUploader.tlsVersion.equalsIgnoreCase("TLSv1.0")) {
                                                HttpUploader.tlsVersion = "TLSv1.2";
                                            } else {
                                                HttpUploader.tlsVersion = "TLS";
                                            }
                                            PhoneEngine2.setSystemProperty("https.protocols", HttpUploader.tlsVersion);
                                        }
                                        
                                        if (targetUrl.contains("?")) {
                                            targetUrl = session.truncateAt(targetUrl, "?", true);
                                        }
                                        if (targetUrl.contains("\\")) {
                                            targetUrl = session.replaceString(targetUrl, "\\", "/");
                                        }
                                        if (targetUrl.contains("[")) {
                                            targetUrl = session.replaceString(targetUrl, "[", "_");
                                        }
                                        if (targetUrl.contains("]")) {
                                            targetUrl = session.replaceString(targetUrl, "]", "_");
                                        }
                                        if (targetUrl.contains("|")) {
                                            targetUrl = session.replaceString(targetUrl, "|", "_");
                                        }
                                        if (targetUrl.contains("{")) {
                                            targetUrl = session.replaceString(targetUrl, "{", "_");
                                        }
                                        if (targetUrl.contains("}")) {
                                            targetUrl = session.replaceString(targetUrl, "}", "_");
                                        }
                                        if (targetUrl.contains("<")) {
                                            targetUrl = session.replaceString(targetUrl, "<", "_");
                                        }
                                        if (targetUrl.contains(">")) {
                                            targetUrl = session.replaceString(targetUrl, ">", "_");
                                        }
                                        if (targetUrl.contains("'")) {
                                            targetUrl = session.replaceString(targetUrl, "'", "_");
                                        }
                                        if (targetUrl.contains("\"")) {
                                            targetUrl = session.replaceString(targetUrl, "\"", "_");
                                        }
                                        if (targetUrl.contains("^")) {
                                            targetUrl = session.replaceString(targetUrl, "^", "_");
                                        }
                                        if (targetUrl.endsWith(".wav") || targetUrl.endsWith(".mp3") || targetUrl.endsWith(".gsm") || targetUrl.endsWith(".ogg")) {
                                            int pos = targetUrl.lastIndexOf("/");
                                            if (pos > 9) {
                                                targetUrl = targetUrl.substring(0, pos);
                                            }
                                        }
                                        session.log(5, "EVENT, retry with changed http path: " + targetUrl);
                                    }
                                }
                                // This increment runs on every retry, which is what bounds the
                                // loop.
                                retryStage++;
                                mark = 64006;
                            }

                            mark = 65000;
                            // A new connection is opened on each attempt from the current,
                            // possibly rewritten, targetUrl.
                            connection = new URL(targetUrl).openConnection();

                            mark = 65001;
                            connection.setDoOutput(true); // Triggers POST.
                            mark = 65002;

                            // Allows 10 s to connect and 20 s per read; a timeout surfaces as an
                            // exception in the catch below.
                            connection.setConnectTimeout(10000);
                            connection.setAllowUserInteraction(false);
                            connection.setReadTimeout(20000);

                            // Metadata headers repeat the upload name, the call details and the
                            // formatted server; call details that are not set are sent as empty
                            // values.
                            connection.setRequestProperty("X-type", "fileupload");
                            connection.setRequestProperty("X-filename", fileName);
                            connection.setRequestProperty("X-user", userName);
                            connection.setRequestProperty("X-caller", callerId);
                            connection.setRequestProperty("X-called", calledId);
                            connection.setRequestProperty("X-callid", callId);
                            connection.setRequestProperty("X-server", session.formatServer(session.getSetting(5343)));

                            // This boundary must match the one written before each part and in the
                            // closing line of the body.
                            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                            mark = 65003;
                            // Getting the output stream connects, so reaching the break ends the
                            // retry loop.
                            out = connection.getOutputStream();
                            break;
                        } catch (Throwable e) {
                            // The log carries mark and the try count, so the step and the attempt
                            // that failed can be told apart.
                            session.logException(5, "upload error cannot open url oop: " + PhoneEngine2.intToStr(mark) + " at trycount: " + PhoneEngine2.intToStr(retries) + " url: " + targetUrl + " short: " + fileName, e);
                            // Retries also stop when the engine is terminating or a stop was
                            // requested. The last failure is rethrown to the catch that sends the
                            // failure status.
                            if (retries < 4 && retryStage < 4 && PhoneEngine2.terminating == false && session.stopRequested == false) {
                                continue;
                            }
                            throw e;
                        }
                    }

                    mark = 6003;
                    // The writer and the raw stream share out. Text is flushed through the writer
                    // before file bytes are written directly to out, which keeps the parts in
                    // order on the wire.
                    writer = new PrintWriter(new OutputStreamWriter(out, charset), true); // true = autoFlush
                    mark = 6004;
                    // Send param
                    writer.append("--" + boundary).append(crlf);
                    writer.append("Content-Disposition: form-data; name=\"param\"").append(crlf);
                    writer.append("Content-Type: text/plain; charset=" + charset).append(crlf);
                    writer.append(crlf).append(param).append(crlf).flush();

                    mark = 6005;
                    // Used only for its name, as the input to the content-type guess.
                    File binaryFile = new File(filePath);
                    mark = 6006;
                    // Send binary file
                    writer.append("--" + boundary).append(crlf);
                    writer.append("Content-Disposition: form-data; name=\"file\"; filename=\"" + fileName + "\"").append(crlf);

                    String contentType = "";
                    // Each check matches the extension anywhere after the first character, so
                    // "x.wav.bak" counts as wav. Other names go to guessContentTypeFromName, then
                    // to application/octet-stream if that returns null or empty.
                    if (fileName.indexOf(".wav") > 0) {
                        contentType = "audio/x-wav";
                    } else if (fileName.indexOf(".mp3") > 0) {
                        contentType = "audio/mpeg";
                    } else if (fileName.indexOf(".gsm") > 0) {
                        contentType = "audio/x-gsm";
                    } else if (fileName.indexOf(".ogg") > 0) {
                        contentType = "audio/ogg";
                    }
                    if (contentType.length() < 1) {
                        try {
                            contentType = URLConnection.guessContentTypeFromName(binaryFile.getName());
                        } catch (Throwable ignored) {
                        }                        
                    }
                    if (contentType == null || contentType.length() < 1) {
                        contentType = "application/octet-stream";
                    }

                    writer.append("Content-Type: " + contentType).append(crlf);
                    writer.append("Content-Transfer-Encoding: binary").append(crlf);
                    // The blank line ends the part headers, and the flush pushes them out before
                    // the raw file bytes follow.
                    writer.append(crlf).flush();
                    mark = 6007;
                    try {                        
                        // Modes 1 and 2 set a fixed length only in mode 2 or above 5 MB (5,242,880
                        // bytes), and only for sizes that fit an int. Mode 3 streams in 1 MiB
                        // chunks only at 5 MB and above, and mode 4 always does; other modes
                        // change nothing. Failures in this block are only logged, and the upload
                        // goes on.
                        if (session.httpUploadMode != 0 && session.httpUploadMode < 3) {
                            long fileLength = session.getFileSize(filePath);
                            // Non-positive sizes, and sizes too large for the int cast below, are
                            // only logged.
                            if (fileLength <= 0 || fileLength >= 2147483646) {
                                session.log(5, "EVENT, http (warn) content length was not preset " + PhoneEngine2.longToStr(fileLength));
                            } else {
                                if (session.httpUploadMode == 2  || fileLength > (5 * 1024 * 1024)) {
                                    session.log(5, "EVENT, http set precalculated content length " + PhoneEngine2.longToStr(fileLength));
                                    ((HttpURLConnection) connection).setFixedLengthStreamingMode((int) fileLength);
                                }
                            }                            
                        } else if (session.httpUploadMode == 3 || session.httpUploadMode == 4) {   
                            boolean chunked = true;                            
                            // -2 is only a value for the log line in mode 4, which never measures
                            // the file.
                            long knownLen = -2;                            
                            if (session.httpUploadMode == 3) {                                
                                knownLen = session.getFileSize(filePath);
                                if (knownLen < (5 * 1024 * 1024)) {
                                    chunked = false;                                
                                }
                            }
                            
                            if (chunked == true) {
                                session.log(5, "EVENT, http set chuned streaming " + PhoneEngine2.longToStr(knownLen));
                                ((HttpURLConnection) connection).setChunkedStreamingMode((1024 * 1024));
                            } else {
                                session.log(5, "EVENT, http (warn) not set chuned streaming " + PhoneEngine2.longToStr(knownLen));
                            }
                        }
                    } catch (Throwable e) {
                            session.logException(5, "http apply httpuploadmode", e);
                    }
                    // session.waitForFile is called with 40000L before the file is opened for
                    // reading.
                    session.waitForFile(filePath, 40000L);
                    
                    in = new BufferedInputStream(new FileInputStream(filePath));
                    mark = 6008;
                    mark = 11;
                    // Copies in 2 KB blocks; only the file's bytes are counted, not the multipart
                    // text.
                    byte buffer[] = new byte[2048];
                    int bytesRead = -1;
                    while ((bytesRead = in.read(buffer)) != -1) {
                        out.write(buffer, 0, bytesRead);
                        uploadBytesCount += bytesRead;
                    }
                    mark = 6009;
                    try {
                        out.flush();
                    } catch (Throwable e) {
                        session.logException(5, "http upload flush a", e);
                    }
                    
                    // The CRLF ends the file part, then the boundary with its trailing "--" closes
                    // the whole body.
                    writer.append(crlf).flush();
                    writer.append("--" + boundary + "--").append(crlf);
                    writer.flush();
                    mark = 6010;

                    try {
                        writer.flush();
                    } catch (Throwable e) {
                        session.logException(5, "http upload flush b", e);
                    }

                    try {
                        out.flush();
                    } catch (Throwable e) {
                        session.logException(5, "http upload flush c", e);
                    }

                    try {
                        // Reading the response code is what sends the request; if it fails, the
                        // upload has failed and is reported so below.
                        responseCode = ((HttpURLConnection) connection).getResponseCode();
                        session.log(5, "EVENT, http response: " + PhoneEngine2.intToStr(responseCode));

                    } catch (Throwable e) {
                        session.logException(4, "http upload cannot obtain response code", e);
                        // Rethrown so the outer catch sends the failure status; no retry is made
                        // at this point.
                        throw e;
                    }

                    mark = 6011;
                    // Codes 400 through 699 are failures. Any other code counts as success only if
                    // file bytes were sent, so an empty file is reported as a failure even with a
                    // 2xx reply.
                    if (responseCode >= 400 && responseCode < 700) {                        
                        session.notifyStatus("VREC,-1,4,3," + targetUrl + ",server response code " + PhoneEngine2.intToStr(responseCode) + ",AUTO");
                        session.log(session.eventLogLevel, "WARNING, http upload server response code is " + PhoneEngine2.intToStr(responseCode) + " with data uploaded " + PhoneEngine2.intToStr(uploadBytesCount) + " bytes for http upload to: " + targetUrl + " from file: " + filePath + " (" + fileName + ")");
                    } else {
                        if (uploadBytesCount > 0) {
                            uploadOk = true;

                            if (HttpUploader.tlsVersion.length() > 0) {
                                // Remembering the working protocol makes later uploads start with
                                // it and skip the TLS retry stage.
                                HttpUploader.lastTlsProtocol = HttpUploader.tlsVersion;
                            }
                            // The pending list holds "name,path," pairs; this upload's pair is
                            // taken out whole and a settings save is scheduled.
                            if (session.uploadQueueMode > 0 && session.pendingUploads.length() > 0) {
                                // The leading comma anchors the match at a pair boundary. Example:
                                // ",a.wav,/r/a.wav,b.wav,/r/b.wav," with ",a.wav,/r/a.wav,"
                                // replaced by "," gives ",b.wav,/r/b.wav,", and substring(1)
                                // leaves "b.wav,/r/b.wav,".
                                session.pendingUploads = ("," + session.pendingUploads).replace("," + pendingEntry, ",").substring(1);
                                session.settings.asynccfgsave = PhoneEngine2.now();
                            }
                            
                            session.notifyStatus("VREC,-1,3,3," + targetUrl + ",uploaded " + PhoneEngine2.intToStr(uploadBytesCount) + " bytes,AUTO");
                            session.log(session.eventLogLevel, "EVENT, http upload finished successfully " + PhoneEngine2.intToStr(uploadBytesCount) + " bytes for http upload to: " + targetUrl + " from file: " + filePath + " (" + fileName + ")");
                        } else {
                            session.notifyStatus("VREC,-1,4,3," + targetUrl + ",no upload data,AUTO");
                            session.log(session.eventLogLevel, "WARNING, http no data uploaded " + PhoneEngine2.intToStr(uploadBytesCount) + " bytes for http upload to: " + targetUrl + " from file: " + filePath + " (" + fileName + ") to " + targetUrl);
                        }
                    }
                } catch (Throwable e) {                    
                    if (e != null) {
                        // Failure reports carry the escaped url field, which is empty for uploads
                        // whose URL was not passed in by the caller.
                        session.notifyStatus("VREC,-1,4,3," + session.escape(url) + "," + session.escape("upload error7 " + e.getMessage()) + ",AUTO");
                    } else {
                        session.notifyStatus("VREC,-1,4,3," + session.escape(url) + ",upload error6,AUTO");
                    }
                    // The log names the expanded URL, the upload name and mark, which locate the
                    // failing step.
                    session.logError(2, "http upload error1 to " + targetUrl + " (" + fileName + " " + PhoneEngine2.intToStr(mark) + ")", e);
                }

                // Runs after success or after any caught failure. Each close has its own catch, so
                // one failing close does not skip the others.
                try {
                    if (in != null) {
                        try {
                            in.close();
                        } catch (Throwable ignored) {
                        }                        
                    }
                    if (out != null) {
                        try {
                            out.close();
                        } catch (Throwable ignored) {
                        }                        
                    }
                    if (writer != null) {
                        try {
                            writer.close();
                        } catch (Throwable ignored) {
                        }                        
                    }

                    if (in != null) {                        
                        in = null;
                    }
                    if (out != null) {                        
                        out = null;
                    }
                    if (writer != null) {                        
                        writer = null;
                    }
                    if (connection != null) {                        
                        connection = null;
                    } 
                } catch (Throwable e) {
                    // Close failures are only logged and do not change the outcome already
                    // reported.
                    session.logException(5, "http upload close err " + fileName, e);                    
                }
            } catch (Throwable e) {
                if (e != null) {
                    session.notifyStatus("VREC,-1,4,3," + session.escape(url) + "," + session.escape("upload error x " + e.getMessage()) + ",AUTO");
                } else {
                    session.notifyStatus("VREC,-1,4,3," + session.escape(url) + ",upload error x,AUTO");
                }

                session.logError(2, "http upload error4 " + fileName, e);
            }

            try {
                // Deletes only for local-source uploads with configMode 2, and then only when the
                // upload worked, when queueing is off, or when this was a queued re-run and the
                // queue mode is below 2. The file and its siblings with the .wav, .mp3, .ogg and
                // .gsm extensions are removed, and pendingRecordPath is cleared.
                if (localSource == true && configMode == 2 && (uploadOk == true || session.uploadQueueMode < 1 || (queued == true && session.uploadQueueMode < 2))) {
                    session.log(5, "EVENT, removing local file " + filePath);
                    session.deleteFile(filePath);
                    session.deleteFile(session.changeExtension(filePath, "wav"));
                    session.deleteFile(session.changeExtension(filePath, "mp3"));
                    session.deleteFile(session.changeExtension(filePath, "ogg"));
                    session.deleteFile(session.changeExtension(filePath, "gsm"));
                    session.pendingRecordPath = "";
                } else if (uploadOk == false && session.uploadQueueMode > 0 && queued == false) {
                    session.log(5, "EVENT, not removing local file h on fail and later retry: " + filePath);
                    if (("," + session.pendingUploads).contains("," + pendingEntry) == false) {
                        session.pendingUploads += pendingEntry;
                        session.settings.asynccfgsave = PhoneEngine2.now();
                    }
                } else {
                    // Every other case keeps the file, for example a non-local upload, a
                    // configMode other than 2, or a queued re-run that failed with queue mode 2 or
                    // higher.
                    session.log(5, "EVENT, not removing local file i on cfg keep (" + PhoneEngine2.intToStr(configMode) + " / " + PhoneEngine2.intToStr(session.uploadKeepMode) + ") " + filePath);                    
                }
            } catch (Throwable e) {
                session.logError(2, "http upload error5 " + fileName, e);
            }
        } catch (Throwable e) {
            // Last-resort catch, so that a throwable raised inside the handlers above does not
            // escape run.
            PhoneEngine2.logFatal("FATALCATCH: hv564ddsdhhh");            
        }
    }
}
