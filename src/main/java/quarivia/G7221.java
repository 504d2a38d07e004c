/*
 * Gets a native library into the JVM and drives the process-wide setup and teardown of the native
 * functions declared below: global init and destroy, a version query, and handle-based encode and
 * decode calls. init() checks the platform, calls LoadLib, then GInit and GetVersion, and records
 * the outcome in the static ginitok, which every instance and IsUsable share. LoadLib tries
 * several sources in an order that depends on whether the engine has a web URL: System.loadLibrary
 * by name, exact file paths, or a download cached in the temp or work directory. destroy() puts
 * ginitok back to 0 so that a later init runs the whole sequence again.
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

public class G7221
{

    /**
     * Supplies log levels, platform checks, path helpers and URLs to every method here; log() does
     * nothing while it is null.
     */
    PhoneEngine2 engine = null;

    /**
     * Called once by init after the library has loaded, with the engine's log level at that
     * moment; a negative result counts as failure and stores 5 in ginitok.
     */
    public static native int GInit(int loglevel);
    /**
     * Called by destroy; a result of zero or less makes destroy return false.
     */
    public static native int GDestroy();
    /**
     * Read only once, after a successful GInit, to put the version code in the success log line.
     */
    public static native int GetVersion();

    /**
     * The int returned here is the handle that the next three calls take; none of these four are
     * called in this class.
     */
    public static native int G7221Init(int SampleRate, int BitRate, int AMode, int FrameSize);
    public static native int G7221Destroy(int Handle);
    public static native int G7221Encode(int Handle, byte[] Buffer, int Offset, byte[] OutBuffer);
    public static native int G7221Decode(int Handle, byte[] Buffer, int BufLen, byte[] OutBuffer);

    /**
     * Values of 2 or more make init return false at once, and destroy only resets state 1, so a
     * failure stays for the life of the process: 3 is an unsupported platform, 4 a failed library
     * load, 5 a failed GInit.
     */
    public static int ginitok = 0; //0 not tried or destroyed, 1 ok, 3-5 failed

    public G7221(PhoneEngine2 phone)
    {
        engine = phone;
    }
    /**
     * Levels 0 and 1 always pass the first check; higher levels pass only up to engine.logLevel,
     * so level 5 with logLevel 4 is dropped.
     */
    private void log(int level, String msg)
    {
        if (engine == null || level > 1 && level > engine.logLevel) return;
        // The tag is left off only for levels below 2 while logLevel is 5 or less; for example,
        // level 5 with logLevel 6 is logged with " [G7221]" appended.
        if (level < 2 && engine.logLevel <= 5) engine.log(level, msg);
            else engine.log(level,msg+" [G7221]");
    }
    public synchronized boolean init()
    {
        try
        {
            // A stored failure ends the call before any loading, so a failed load is never
            // retried.
            if (ginitok >= 2) return false; //failed before
            // Only state 0 does the work; state 1 skips straight to returning true.
            if (ginitok < 1)
            {
                if (!engine.isSupportedPlatform())
                {
                    ginitok = 3;
                    engine.log(2,"ERROR,G7221 init failed because not supported on this platform");
                    return false;
                }
                int lo = LoadLib();
                if (lo < 1)
                {
                    ginitok = 4;
                    engine.log(2,"ERROR,G7221 load failed a "+PhoneEngine2.codeToString(lo));
                    return false;
                }
                if (GInit(engine.logLevel) < 0)
                {
                    ginitok = 5;
                    engine.log(2,"ERROR,G7221 init failed b");
                    return false;
                }
                int gver = GetVersion();
                engine.log(3,"EVENT,G7221 init ok v."+ PhoneEngine2.codeToString(gver));
                // Set only after the platform check, the load and GInit have all passed.
                ginitok = 1;
            }
            if (ginitok != 1) return false;
            return true;
        }
        catch (Throwable t)
        {
            // An exception leaves ginitok at whatever it held, so if it was still 0 the next init
            // runs the full sequence again.
            engine.logException(3,"G7221",t);
        }
        return false;
    }
    public synchronized boolean destroy()
    {
        try
        {
            if (ginitok != 1) return false;
            // The state is cleared before GDestroy runs, so it is 0 even when GDestroy returns
            // zero or less or throws.
            ginitok = 0; //future init permission
            if (GDestroy() <= 0) return false;
            return true;
        }
        catch (Throwable t)
        {
        }
        return false;
    }

    /**
     * True only in state 1, which init sets after a successful load and GInit.
     */
    static boolean IsUsable()
    {
        if(ginitok == 1) return true;
        return false;
    }
    /**
     * System.loadLibrary resolves the bare name through java.library.path with the platform's file
     * naming; a failure is logged only when logLevel is above 3.
     */
    boolean loadLibFromLocal(String sourcename)
    {
        try
        {
               System.loadLibrary(sourcename);
                return true;
        }
        catch (Throwable loadlibt)
        {
            if (engine.logLevel > 3) engine.logError(3,"loadlib g7221 from local m",loadlibt);
        }
        return false;
    }
    /**
     * Tries absolute candidates in this order: the code base directory, its native subdirectory,
     * the install directory, user.dir, and finally the bare file name. The first System.load that
     * succeeds returns true.
     */
    boolean loadLibFromLocalPath(String sourcename)
    {
        try
        {
            //exact path handling
            String codebaseurl = engine.getCodeBaseUrl();
            String exactpath = "";
            if (codebaseurl.length()>1)
            {
                if (codebaseurl.indexOf("file:") == 0)
                {
                    exactpath = codebaseurl.substring(6);
                    int posk = 0;
                    while (posk < 6 && exactpath.length() > 0 && (exactpath.charAt(0) == '/' || exactpath.charAt(0) == '\\'))
                    {
                        exactpath = exactpath.substring(1);
                        posk++;
                    }
                }
                else if (codebaseurl.indexOf("http") == 0)
                {
                    //keep empty
                }
                else
                {
                    // A drive-letter path such as "C:\app\" is used as it is; any other value is
                    // used only when the platform is not supported.
                    if (codebaseurl.charAt(1) == ':') exactpath = codebaseurl;
                    else if (engine.isSupportedPlatform()) exactpath = "";
                        else exactpath = codebaseurl;
                }
            }
            if (exactpath.length() > 0)
            {
                exactpath = engine.normalizePath(exactpath, "/", engine.fileSeparator,true);
                if (engine.verboseLevel >= 5) log(5, "EVENT,checking exact file path " + exactpath);
                // The file name is the library name, a dot and engine.getExtension(), appended
                // directly to the directory, so exactpath must already end with a separator.
                String libPath = exactpath + sourcename + "." + engine.getExtension();
                // Only a file that passes engine.checkFile is handed to System.load, and a load
                // error falls through to the next candidate.
                if (engine.checkFile(libPath,50000))
                {
                    try
                    {
                        System.load(libPath);
                        if (engine.verboseLevel >= 5) log(5, "EVENT,G7221 loaded from file b5 " + sourcename);
                        return true;
                    }
                    catch (Throwable locerr)
                    {
                    }
                }
                // Second candidate: the same file inside a "native" subdirectory of the code base
                // directory.
                libPath = exactpath + "native" + engine.fileSeparator + sourcename + "." + engine.getExtension();
                if (engine.checkFile(libPath,50000))
                {
                    try
                    {
                        System.load(libPath);
                        if (engine.verboseLevel >= 5) log(5, "EVENT,G7221 loaded from file b6 " + sourcename);
                        return true;
                    }
                    catch (Throwable locerr)
                    {
                    }
                }
            }

            exactpath = engine.getInstallDir();
            if (exactpath.length()>0)
            {
                // toDirectory may produce an empty string, so the length is checked again before
                // the file is used.
                exactpath = engine.toDirectory(exactpath);
                String libPath = exactpath + sourcename + "." + engine.getExtension();
                if (exactpath.length() > 0 && engine.checkFile(libPath,50000))
                {
                    if (engine.verboseLevel >= 6) log(6, "EVENT,checking exact file path bb " + libPath);
                    try
                    {
                        System.load(libPath);
                        if (engine.verboseLevel >= 5) log(5, "EVENT,G7221 loaded from file b7b " + libPath);
                        return true;
                    }
                    catch (Throwable locerr)
                    {
                    }
                }
            }

            // Working directory of the JVM process, tried after the install directory.
            exactpath = PhoneEngine2.getSystemProperty("user.dir");
            if (exactpath.length()>0)
            {
                exactpath = engine.toDirectory(exactpath);
                String libPath = exactpath + sourcename + "." + engine.getExtension();
                if (exactpath.length() > 0 && engine.checkFile(libPath,50000))
                {
                    if (engine.verboseLevel >= 6) log(6, "EVENT,checking exact file path b " + libPath);
                    try
                    {
                        System.load(libPath);
                        if (engine.verboseLevel >= 5) log(5, "EVENT,G7221 loaded from file b7 " + libPath);
                        return true;
                    }
                    catch (Throwable locerr)
                    {
                    }
                }
            }
            
            if (engine.verboseLevel >= 6) log(6, "EVENT,checking exact system file path b");
            try
            {
                // Last attempt passes the file name with no directory to System.load; a failure
                // here ends the method with false.
                System.load(sourcename + "." + engine.getExtension());
                if (engine.verboseLevel >= 5) log(5, "EVENT,G7221 loaded from file b8 " + sourcename);
                return true;
            }
            catch (Throwable locerr)
            {
            }
        }
        catch (Throwable loadlibt)
        {
            if (engine.logLevel > 3) engine.logError(3,"loadlib g7221 from local exact path m",loadlibt);
        }
        return false;
    }
    /**
     * Positive results name the source that worked: 10 loadLibrary after the web failed, 11 web,
     * 12 web after both local routes failed, 13 exact path, 14 loadLibrary first. Negative results
     * are failures: -1 on the web-first route, -2 on the local-first route, -6 on an exception.
     * init treats anything below 1 as a failure.
     */
    public int LoadLib()
    {
        int ret = 0;
        // Progress marker that exists only so the exception log shows how far the method got.
        int ok = 0;
        try
        {
            ok = 1;
            // Stamped on every call, whatever the result.
            lastloadtrytick = PhoneEngine2.currentTick();
            ok = 3;
            String libname = "g7221";
            // On a 64-bit JVM the x64 library name is used for every source below.
            if (engine.is64Bit()) libname = "g7221x64";
            // With a web URL the download is tried first and loadLibrary second; without one,
            // loadLibrary, exact paths and then the download are tried in that order.
            if (engine.hasWebUrl(engine.webUrl))
            {
                ok = 4;
                if (engine.verboseLevel >= 5) log(5,"EVENT,G7221 load from web " + engine.webUrl);
                if (!loadFromWeb(libname))
                {
                    if (engine.verboseLevel >= 5) log(5,"EVENT,G7221 load from web failed. load from local...");
                    if (!loadLibFromLocal(libname))
                    {
                        if (engine.verboseLevel >= 5) log(5,"EVENT,G7221 load from local failed");
                        ret = -1;
                    }
                    else ret = 10;
                }
                else ret = 11;
            }
            else
            {
                ok = 5;
                if (engine.verboseLevel >= 5) log(5,"EVENT,G7221 load from system "+libname);
                if (!loadLibFromLocal(libname))
                {
                    if (engine.verboseLevel >= 5) log(5,"EVENT,G7221 load from system failed. load from local path...");
                    if (!loadLibFromLocalPath(libname))
                    {
                        if (engine.verboseLevel >= 5) log(5,"EVENT,G7221 load from local failed. load from web...");
                        if (!loadFromWeb(libname))
                        {
                            if (engine.verboseLevel >= 5) log(5,"EVENT,G7221 load from web failed");
                            ret = -2;
                        }
                        else
                        {
                            ret = 12;
                            if (engine.verboseLevel >= 5) log(5,"EVENT,G7221 load from web finished");
                        }
                    }
                    else
                    {
                        ret = 13;
                        if (engine.verboseLevel >= 5) log(5,"EVENT,G7221 load from localpath finished");
                    }
                }
                else
                {
                    ret = 14;
                    if (engine.verboseLevel >= 5) log(5,"EVENT,G7221 load from system finished");
                }
            }
            ok = 6;
            if (ret > 0)
            {
                return ret;
            }
            // A result still at 0 becomes -5, so the caller never sees 0.
            if (ret >= 0) ret = -5;
        }
        catch (Throwable loadlibt)
        {
            engine.logException(3,"G7221.loadlib "+PhoneEngine2.codeToString(ok),loadlibt);
            ret = -6;
        }
        return ret;
    }

    static long lastloadtrytick = 0;
    private boolean loadFromWeb(String libname)
    {
        int ok = 0;
        String loadpath = "";
        String baseURL = "";
        try
        {
            if (engine.verboseLevel >= 5) log(5, "EVENT,G7221 load from web starting...");

            ok = 1;
            // This same name is used for the cache file and for the last segment of the download
            // URL.
            String libfullname = libname + "." + engine.getExtension();
            // The cache lives in tempDir, or in workDir when tempDir is empty.
            loadpath = engine.tempDir;
            if (loadpath.length() < 1) loadpath = engine.workDir;
            loadpath = engine.toDirectory(loadpath);

            if (engine.verboseLevel >= 5) log(5, "EVENT,G7221 load from web checking file cache1 " + loadpath + libfullname);
            // A cached copy that passes checkFile and has not expired is loaded without any
            // network access.
            if (engine.checkFile(loadpath + libfullname,50000) && !engine.isCacheExpired(loadpath + libfullname))
            {
                try
                {
                    log(5, "EVENT,G7221 load from web load from file cache1 " + loadpath + libfullname);
                    System.load(loadpath + libfullname);
                    log(5, "EVENT,G7221 loaded1 from " + loadpath + libfullname);
                    return true;
                }
                catch (Throwable loadlibt)
                {
                    engine.logError(3, "loadlib0 from " + loadpath + libfullname, loadlibt);
                }
            }


            if (engine.verboseLevel >= 5) log(5, "EVENT,G7221 load from web checking file cache2 " + loadpath + libfullname);
            if (engine.checkFile(loadpath + libfullname,50000) && !engine.isCacheExpired(loadpath + libfullname))
            {
                try
                {
                    if (engine.verboseLevel >= 5) log(5, "EVENT,G7221 load from web load file cache3 " + loadpath + libfullname);
                    System.load(loadpath + libfullname);
                    if (engine.verboseLevel >= 5) log(5, "EVENT,G7221 loaded3 from " + loadpath + libfullname);
                    return true;
                }
                catch (Throwable loadlibt)
                {
                    engine.logError(3, "loadlib2 from " + loadpath + libfullname, loadlibt);
                }
            }

            ok = 2;
            if (engine.verboseLevel >= 5) log(5, "EVENT,G7221 load from web 3");


            ok = 510;
            baseURL = engine.getCodeBaseUrl();
            if (engine.verboseLevel >= 5) log(5, "EVENT,G7221 load from web4  " + baseURL + " ("+libfullname+")");
            // The code base cannot be downloaded from when it is shorter than 3 characters, a
            // file: URL, or a drive-letter path, so engine.baseUrl plus "/" is used instead; the
            // length test also makes charAt(1) safe.
            if (baseURL.length()<3 || baseURL.indexOf("file") == 0 || baseURL.charAt(1) == ':')
            {
                baseURL = engine.baseUrl;
                baseURL += "/";
            }
            if (baseURL.length()>0 && baseURL.charAt(baseURL.length() - 1) != '/')
            {
                if (baseURL.indexOf('/') < 0 && baseURL.indexOf('\\') > 0) baseURL += "\\";
                else baseURL += "/";
            }
            baseURL += libfullname;

            ok = 511;
            // Only all-lowercase or all-uppercase "https" prefixes turn SSL on.
            if (baseURL.indexOf("https") == 0 || baseURL.indexOf("HTTPS") == 0) engine.enableSsl();

            URL url = engine.toUrl(baseURL);
            URLConnection urlc = null;
            InputStream is = null;
            if (url != null)
            {
                urlc = url.openConnection();
                ok = 512;
            }
            if (urlc != null)
            {
                urlc.setAllowUserInteraction(false);
                // Timeouts are in milliseconds: 6 seconds to connect and 14 seconds to read.
                urlc.setConnectTimeout(6000);
                urlc.setReadTimeout(14000);

                ok = 513;
                if (engine.verboseLevel >= 5) log(5, "EVENT,G7221 load from web5 " + baseURL);
                try
                {
                    ok = 514;
                    is = urlc.getInputStream();
                }
                catch (Throwable t)
                {
                    // The failure is only logged, so is stays null and the fallback below can
                    // still run.
                    engine.logError(3, "loadlib g7221 from d " + baseURL, t);
                }
            }
            ok = 515;
            //fall back to the base url if the code base download failed
            if (is == null && engine.downloadFallback > 0 && !baseURL.contains(engine.baseUrl))
            {
                if (engine.verboseLevel >= 5) log(5, "EVENT,G7221 load from web61");
                ok = 516;
                baseURL = null;
                urlc = null;
                is = null;
                baseURL = engine.baseUrl;
                baseURL += "/"+libfullname;
                if (baseURL.indexOf("https") == 0 || baseURL.indexOf("HTTPS") == 0) engine.enableSsl();
                URL url2 = new URL(baseURL);
                ok = 517;
                urlc = url2.openConnection();
                urlc.setConnectTimeout(6000);
                urlc.setReadTimeout(14000);
                ok = 518;
                is = urlc.getInputStream();
            }
            ok = 519;
            if (is == null)
            {
                if (engine.verboseLevel >= 3) log(3, "WARNING,cannot download " + baseURL);
                return false;
            }
            if (engine.verboseLevel >= 5) log(5, "EVENT,G7221 download from " + baseURL);
            ok = 520;
            DataInputStream disIn = new DataInputStream(new BufferedInputStream(is));
            if (engine.verboseLevel >= 5) log(5, "EVENT,G7221 load from web62");
            ok = 3;
            // The download overwrites the cache path checked above, so a later call can load it
            // from the cache until it expires.
            File tempFile = new File(loadpath + libfullname);
            ok = 4;
            OutputStream fout = new FileOutputStream(tempFile);
            ok = 5;
            byte[] buf = new byte[1024];
            int len = 0;
            // The try-with-resources closes both streams; the loop copies 1024-byte chunks until
            // read returns -1 at end of stream.
            try (disIn; fout)
            {
                while ((len = disIn.read(buf)) > 0)
                {
                    fout.write(buf, 0, len);
                }
            }
            try
            {
                ok = 6;
                disIn.close();
                is.close();
                ok = 66;
                fout.close();
            }
            catch (Throwable tt)
            {
            }

            ok = 7;
            try
            {
                if (engine.verboseLevel >= 5) log(5, "EVENT,G7221 load from web9 " + loadpath + libfullname);
                // The library is loaded from the file just written; a load error is logged and the
                // method returns false.
                System.load(loadpath + libfullname);
                if (engine.verboseLevel >= 5) log(5, "EVENT,G7221 loaded6 from " + loadpath + libfullname);
                return true;
            }
            catch (Throwable loadlibt)
            {
                engine.logError(3, "loadlib6 g7221 from " + loadpath + libfullname, loadlibt);
            }
            ok = 77;
            if (engine.verboseLevel >= 5) log(5, "EVENT,G7221 load from web ready");
        }
        catch (Throwable loadlibt)
        {
            // The ok code in this message shows the last step reached; for example, 517 means the
            // fallback URL was built but opening its connection threw.
            if (engine.logLevel > 3) engine.logWithDetail(3,"loadlib g7221 from e "+loadpath+" ("+PhoneEngine2.codeToString(ok)+") "+baseURL,loadlibt);
        }
        return false;
    }

}
