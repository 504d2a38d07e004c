/*
 * Enumerates webcams once on a separate thread and then ends. It loads the native webcamenum
 * library, either through the system library path or from a local cache or web download. It then
 * calls the native getdevices and stores the device names in the engine's webcamNames list.
 * Loading and enumeration run under the engine's webcamLock. Any failure, or any run that does not
 * reach state 4, sets webcamInitFailed, and later runs skip the webcam while it is set.
 */
package quarivia;

import java.util.LinkedList;

public class webcamlister extends Thread 
{
	PhoneEngine2 phone = null;
	/**
	 * 1 after construction, 2 while running, 3 once the library is loaded, 4 once the list is
	 * built, -1 if loading failed, 5 after shutdown; only 4 counts as success.
	 */
	private int state = 0;
	
	public webcamlister(PhoneEngine2 common)
	{
		phone = common;
		state = 1;
	}
	
	
	/**
	 * Fills the buffer with line-separated device names; the result is used as the count of valid
	 * bytes, with 0 meaning no device.
	 */
	public static native int getdevices(byte[] bytbuffer);
	
	
	@Override
	public void run()
	{
		try
		{
			try
			{
				boolean ok = false;
				
				try
				{
					state = 2;
					phone.registerThread( "webcamlister" );
					
					phone.log( 5, "EVENT,webcam thread started" );
					
					if (phone.webcamInitFailed == true)
					{
						phone.log( 5, "WARNING,skip webcam because init failed before" );
					}
					else
					{
						// Stamped only when not already set, and reset at the end of the attempt
						// unless it holds 1.
						if (phone.webcamStartTime == 0)
						{
							phone.webcamStartTime = phone.currentTime();
						}
						
						synchronized(phone.webcamLock)
						{
							ok = initWebcam();
							if (ok)
							{
								state = 3;
								phone.webcamStatus = 2;
								
								byte[] buffer = new byte[4500];
								int n = getdevices(buffer);
								
								phone.log( 5, "EVENT,webcam count found " + phone.intToString(n) );
								// An empty result still leaves one placeholder entry, so the list
								// is never empty after a run that found no device.
								if (n == 0)
								{
									if (phone.webcamNames == null) phone.webcamNames = new LinkedList<String>();
									phone.webcamNames.clear();
									phone.webcamNames.add( "NoWebcamFound" );
								}
								else if (n > 0)
								{
									if (phone.webcamNames == null) phone.webcamNames = new LinkedList<String>();
									phone.webcamNames.clear();
									
									// For example "Cam A\r\nCam B\n" yields "Cam A" and "Cam B";
									// the empty piece between '\r' and '\n' is skipped by the
									// length check. A negative n falls through both branches and
									// leaves the list unchanged.
									String names = PhoneEngine2.bytesToString(buffer, 0, n);
									
									// device names are separated by line breaks
									String name = "";
									//for each character
									for (int i=0; i<names.length(); i++)
									{
										//new entry message ?
										if (
												(names.charAt(i)=='\r') ||
												(names.charAt(i)=='\n') 
											) 
										{
											if (name.length() > 0)
											{
												name = name.trim();
												phone.log( 5, "EVENT,webcam name " + name );
												phone.webcamNames.add( name );
												
												//reset test string
												name = "";
											}
										}
										else
										{
											name += names.charAt(i);
										}
									}
								}
								
								state = 4;
							}
							else
							{
								state = -1;
							}
						}
						
						if ((phone.webcamStartTime != 0) && (phone.webcamStartTime != 1))
						{
							phone.webcamStartTime = 0;
						}
					}
				}
				catch (Throwable t)
				{
					phone.webcamInitFailed = true;
					phone.logException( 3, "webcam.runinner", t );
				}
				
				// Also catches failures without an exception, such as state -1 after a failed
				// load, or state 2 when init was skipped.
				if (state !=  4)
				{
					phone.webcamInitFailed = true;
				}
				
				phone.log( 5, "EVENT,webcam thread init finished" );
				
				try
				{
					this.setPriority(MIN_PRIORITY);
				}
				catch (Throwable tx)
				{
				}
				
				phone.log( 5, "EVENT,webcam thread autoterminated" );
				shutdown();
				stopped = true;
				while (stopped==false)
				{
					PhoneEngine2.sleepMillis(1000L);
				}
				
			}
			catch (Throwable t)
			{
				phone.webcamInitFailed = true;
				phone.logException( 3, "webcam.run", t );
			}
			
			// Reached on both the normal path and the error path, so the terminated event is
			// always logged.
			try 
			{
				phone.log( 5, "EVENT,webcam thread terminated" );
				shutdown();
				stopped = true;
			} 
			catch (Throwable tx) 
			{
			}
		}
		catch (Throwable t)
		{
			PhoneEngine2.logFatal( "FATALCATCH: h5vg3e4rcwrfq" );
		}
	}
	
	public boolean stopped = false;
	
	/**
	 * Only sets the flags; it releases nothing in the native library.
	 */
	public void shutdown()
	{
		try 
		{
			phone.log( 5, "EVENT,webcam destroy" );
			state = 5;
			stopped = true;
		}
		catch (Throwable t)
		{
			phone.logException( 5, "webcam.Destroy", t );
		}
	}
	
	
	
	/**
	 * Tries each source in turn and returns true at the first successful System.load. It tries the
	 * numbered copy, then the cached file (copied to the numbered copy first, loaded directly if
	 * that fails), then a fresh download into the cache. Any error is logged with pos and gives
	 * false.
	 */
	boolean loadLibraryFromWeb(String libname)
	{
		int pos=0;
		String dir = "";
		
		try
		{
			phone.log( 5, "EVENT,webcam load from web starting..." );
			
			pos = 1;
			
			String downloadName = libname + "." + phone.getDownloadLibExtension();
			String cacheName = libname + "." + phone.getLibExtension();
			
			dir = phone.cacheDirectory;
			if (dir.length()<1)
			{
				dir = phone.workDir;
			}
			dir = phone.normalizePath(dir);
			
			// Cycles 1..8: from 8 the counter goes to 9 and wraps to 1, giving copy name
			// "webcamenum1." plus the library extension.
			phone.libCopyCounter = phone.libCopyCounter+1;
			if (phone.libCopyCounter > 8)
			{
				phone.libCopyCounter = 1;
			}
			// numbered copy of the cached library
			String copyName = libname + phone.intToString(phone.libCopyCounter) + "." + phone.getLibExtension();
			
			phone.log( 5, "EVENT,webcam load from web checking file cache1 " + dir + copyName );
			if (phone.checkFile(dir + copyName, 50000) == true)
			{
				if (phone.shouldSkipFile(dir + copyName) == false)
				{
					try
					{
						phone.log( 5, "EVENT,webcam load from web load from file cache1 " + dir + copyName );
						System.load(dir + copyName);
						phone.log( 5, "EVENT,webcam loaded1 from " + dir + copyName );
						return true;
					}
					catch (Throwable tx)
					{
						phone.reportException( 3,  "webcamloadlib0 from " + dir + copyName, tx );
					}
				}
			}
				
			phone.log( 5, "EVENT,webcam load from web checking file cache2 " + dir + cacheName );
			if (phone.checkFile(dir + cacheName, 50000))
			{
				if (phone.shouldSkipFile(dir + cacheName) == false)
				{
					phone.log( 5, "EVENT,webcam load from web copy file cache2 " + dir + cacheName );
					if (phone.copyFile(dir + cacheName, dir + copyName) == true)
					{
						try
						{
							phone.log( 5, "EVENT,webcam load from web load file cache2 " + dir + cacheName );
							System.load(dir + copyName);
							phone.log( 5, "EVENT,webcam loaded2 from " + dir + copyName );
							return true;
						}
						catch (Throwable tx)
						{
							phone.reportException( 3,  "loadlib1 from " + dir + copyName, tx );
						}
					}
					
					try
					{
						phone.log( 5, "EVENT,webcam load from web load file cache3 " + dir + cacheName );
						System.load(dir + cacheName);
						phone.log( 5, "EVENT,webcam loaded3 from " + dir + cacheName );
						return true;
					}
					catch (Throwable tx)
					{
						phone.reportException( 3,  "loadlib2 from " + dir + cacheName, tx );
					}
				}
			}
			
			
			
			pos = 2;
			phone.log( 5, "EVENT,webcam load from web 3" );
			
			
			String urlString;
			pos = 510;
			urlString = phone.getBaseUrl();
			phone.log( 5, "EVENT,webcam load from web4  " + urlString );
			// The default base URL replaces one shorter than 3 characters, one starting with
			// "file", or a drive path such as "C:/…", detected by ':' at index 1. A trailing '/'
			// is then ensured.
			if ((urlString.length() < 3) || (urlString.indexOf("file")==0) || (urlString.charAt(1 )==':') )
			{
				urlString = phone.defaultBaseUrl + "/";
			}
			if (urlString.length() > 0)
			{
				if (urlString.charAt(urlString.length()-1 ) != '/')
				{
					urlString = urlString + "/";
				}
			}
			
			
			
			urlString = urlString + downloadName; 
			pos = 511;
			java.net.URL url = phone.createUrl(urlString);
			java.net.URLConnection uc = url.openConnection();
			pos = 512;
			// Connect timeout 6 s, read timeout 14 s.
			uc.setConnectTimeout(6000);
			uc.setReadTimeout(14000);
			
			pos = 513;
			
			phone.log( 5, "EVENT,webcam load from web5" );
			
			java.io.InputStream in = null;
			// A connection failure is only traced here; in stays null, which triggers the fallback
			// below.
			try 
			{
				pos = 514;
				in = uc.getInputStream();
			} 
			catch (Throwable tx) 
			{
				phone.traceException( 3,  "loadlib from " + urlString, tx );
			}
			
			pos = 515;
			// fall back to the default download location
			if ((in == null) && (urlString.indexOf("phonevendor.example") < 1))
			{
				phone.log( 5, "EVENT,webcam load from web6" );
				
				pos = 516;
				java.net.URLConnection uc2 = null;
				java.net.URL url2 = null;
				
				urlString = phone.defaultBaseUrl + "/" + downloadName;
				
				url2 = phone.createUrl(urlString);
				
				pos = 517;
				
				// Errors from the fallback connection are not caught here; they reach the outer
				// catch and give false.
				uc2 = url2.openConnection();
				uc2.setConnectTimeout(6000);
				uc2.setReadTimeout(14000);
				pos = 518;
				in = uc2.getInputStream(); 
			}
			
			
			pos = 519;
			if (in == null)
			{
				phone.log( 3,  "WARNING,webcam cannot download " + urlString );
				return false;
			}
			else
			{
				phone.log( 5, "EVENT,webcam download from " + urlString );
			}
			
			pos = 520;
			java.io.DataInputStream dis = new java.io.DataInputStream(new java.io.BufferedInputStream(in));
			
			phone.log( 5, "EVENT,webcam load from web6" );
			
			pos = 3;
			// The download overwrites the cache file, which is then copied to the numbered name
			// and loaded, with a direct load of the cache as the last try.
			java.io.File outFile = new java.io.File((dir + cacheName));
			pos = 4;
			java.io.OutputStream out = new java.io.FileOutputStream((outFile));
			pos = 5;
			byte[] buf = new byte[1024];
			int len = 0;
			try
			{
				// The copy loop stops when read returns 0 or -1.
				while((len = dis.read(buf)) > 0)
			    {
					out.write(buf, 0, len);
			    }
			}
			finally
			{
				try
				{
					dis.close();
					in.close();
				}
				catch (Throwable tx2)
				{
				}
				try
				{
					out.close();
				}
				catch (Throwable tx2)
				{
				}
			}
			
			pos = 7;
			phone.log( 5, "EVENT,webcam load from web7 from " + dir + cacheName + " to " + dir + copyName );
			
			if (phone.copyFile(dir + cacheName, dir + copyName) == true)
			{
				try
				{
					phone.log( 5, "EVENT,webcam load from web8" );
					
					System.load(dir + copyName);
					phone.log( 5, "EVENT,webcam loaded5 from " + dir + copyName );
					return true;
				}
				catch (Throwable tx)
				{
					phone.traceException( 3,  "loadlib5 from " + dir + copyName, tx );
				}
			}
			
			try
			{
				phone.log( 5, "EVENT,webcam load from web9" );
				
				System.load(dir + cacheName);
				phone.log( 5, "EVENT,webcam loaded6 from " + dir + cacheName );
				return true;
			}
			catch (Throwable tx)
			{
				phone.traceException( 3,  "webcamloadlib6 from " + dir + cacheName, tx );
			}
			
			phone.log( 5, "EVENT,webcam load from web ready" );
			
			pos = 77;
			
			return false;
		}
		catch (Throwable t)
		{
			// Logged only when logLevel is above 3; pos tells which step failed.
			if (phone.logLevel > 3) phone.logException( 3, "loadlib from " + dir + " (" + phone.intToString(pos) + ")", t );
			return false;
		}
	}
	
	/**
	 * Returns false immediately once an earlier init has failed. Otherwise it loads the library
	 * from the web when loadFromWeb is true, else through System.loadLibrary, where a missing
	 * library throws and gives false. A load taking over 10000 ms also counts as failure: 12000 ms
	 * gives false, so run sets state -1 and webcamInitFailed.
	 */
	boolean initWebcam()
	{
		int pos = 0;
		
		try
		{
			phone.log( 5, "EVENT,webcam instance initx" );
			
			pos = 1;
			if (phone.webcamInitFailed == true) return false;
			
			String libname = "webcamenum";
			
			pos = 2;
			long start = phone.currentTime();
			if (phone.isTrue(phone.loadFromWeb) == true)
			{
				
				phone.log( 5, "EVENT,webcam load from web " + phone.loadFromWeb );
				if (loadLibraryFromWeb(libname) == false)
				{
					phone.log( 5, "EVENT,webcam  load from web failed" );
					return false;
				}
			}
			else
			{
				phone.log( 5, "EVENT,webcam load from system " + libname );
				System.loadLibrary(libname);
				
				phone.log( 5, "EVENT,webcam load from system finished" );
			}
			
			long stop = phone.currentTime();
			if ((stop - start) > 10000)
			{
				pos = 3456;
				phone.log( 5,"WARNING,webcam download took too much time to complete " + phone.longToString(stop - start) ); 
				return false;
			}
			
			pos = 3;
			phone.log( 5, "EVENT,webcam load ready" );
			return true;
		}
		catch (Throwable t)
		{
			if (phone.logLevel > 3) phone.logException( 3, "webcam Load " + phone.intToString(pos), t );
			return false;
		}
	}
}
