/*
 * Runs one download on its own thread over a Java URL connection, logged as FTP, and either writes
 * the bytes to a local file or appends them as text to the engine's downloadedText. run first
 * fills in a missing remote name, local name and URL from each other and from engine settings. It
 * then puts the remote name into the URL, streams the data and logs the outcome. A failed attempt
 * is reported through the engine. The engine's memoryDownload flag selects memory or file output
 * and is reset to 0 after every attempt, so callers must set it again before each in-memory
 * download.
 */
package quarivia;

public class FileDownloader extends Thread
{
	
	/**
	 * Each string starts empty, not null; run tests their lengths to decide which values still
	 * need deriving.
	 */
	PhoneEngine2 phone = null;
	String url = "";
	String remoteName = "";
	String localName = "";
	int mode = 0;
	
	public static final int MODE_MEMORY = 0;
	public static final int MODE_FILE = 1;
	
	public FileDownloader( PhoneEngine2 phone, String url, String remoteName, String localName, int mode )
	{
		this.phone = phone;
		this.url = url;
		this.remoteName = remoteName;
		this.localName = localName;
		this.mode = mode;
	}
	
	/**
	 * Leaves url empty and mode at MODE_MEMORY, so run takes the URL from the engine settings and
	 * never hands the result to processDownloadedFile.
	 */
	public FileDownloader( String remotename, String localname )
	{
		this.phone = PhoneEngine2.getInstance();
		this.remoteName = remotename;
		this.localName = localname;
	}
	
	@Override
	public void run()
	{
		// Records how far run got; it is appended to each logged exception message to locate where
		// the failure happened.
		int stage = 0;
		try
		{
			int downloaded = 0;
			
			try
			{
				stage = 1;
				this.phone.registerThread( "FTPDownload" );
				
				this.phone.setCheckpoint("ftp8");
				
				stage = 2;
				// Missing names are taken from the last path segment: with separator "/", url
				// "files/pkg/a.txt" gives remoteName "a.txt", and localName is then derived from
				// remoteName the same way.
				if (this.remoteName.length()<1)
				{
					if (
							(this.url.length() > 0)
							&& (this.url.lastIndexOf(phone.fileSeparator)>= 0)
						)
					{
						this.remoteName = this.url.substring( this.url.lastIndexOf(phone.fileSeparator) + 1 );
					}
					else
					{
						this.remoteName = this.url;
					}
				}
				if (this.localName.length()<1)
				{
					if (
							(this.remoteName.length() > 0)
							&& (this.remoteName.lastIndexOf(phone.fileSeparator)>= 0)
						)
					{
						this.localName = this.remoteName.substring( this.remoteName.lastIndexOf(phone.fileSeparator) + 1 );
					}
					else
					{
						this.localName = this.remoteName;
					}
				}
				
				if (this.url.length() < 1)
				{
					this.url = phone.ftpDownloadUrl;
				}
				
				// Last fallback, only when no URL was configured and serviceLevel is at least 2;
				// the built URL uses the server address, port 27 and a FILENAME placeholder.
				if (
						(this.url.length() < 1)
						&& (phone.serviceLevel >= 2)
					)
				{
					String userInfo = phone.decodeString( "encrypted__3__FiIQWVgCExRoAw8MVFYA" );
					
					this.url = phone.decodeString( "encrypted__6__AS0RAkEeJwNFGg46WQA9Sw==" ) + userInfo + "@" + phone.serverAddress + ":27/FILENAME";
				}
				
				int p = this.url.indexOf("FILENAME");
				if (p>0)
				{
					stage = 5;
					this.url = this.url.substring(0, p) + this.remoteName + this.url.substring(p + 8);
				}
				else 
				{
					if (this.url.length() > 0) 
					{
						this.url += "/" + this.remoteName;
					}
					else 
					{
						this.url = this.remoteName;
					}
				}
				
				// Adds the FTP URL typecode for binary transfer unless "type=" already appears
				// after the first character.
				if (this.url.indexOf("type=")<1)
				{
					this.url += ";type=i";
				}
				
				// hide the user info of the url in the log
				String logUrl = this.url.replaceFirst("://[^/@]*@", "://***@");
				
				phone.log( phone.eventLogLevel, "EVENT, ftp download from: " + logUrl + " to file: " + this.localName );
				
				stage = 6;
				java.io.BufferedInputStream in = null;
				java.io.FileOutputStream out = null;
				try 
				{
					stage = 7;
					java.net.URL url2 = new java.net.URL(this.url);
					stage = 8;
					java.net.URLConnection connection = url2.openConnection();
					
					stage = 9;
					connection.setConnectTimeout(10000);
					connection.setReadTimeout(10000);
					connection.setAllowUserInteraction(false);
					
					stage = 10;
					in = new java.io.BufferedInputStream(connection.getInputStream());
					
					stage = 11;
					// The output file is opened only in file mode; in memory mode the bytes
					// collect in the buffer below instead.
					if (phone.memoryDownload == 0)
					{
						out = new java.io.FileOutputStream(this.localName);
					}
					
					stage = 12;
					byte[] buf = new byte[1024];
					java.io.ByteArrayOutputStream memory = new java.io.ByteArrayOutputStream();
					int bytesRead = 0;
					// read returns -1 at end of stream. downloaded counts bytes for both memory
					// and file output.
					while ((bytesRead = in.read(buf)) >= 0) 
					{
						if (phone.memoryDownload != 0)
						{
							memory.write(buf, 0, bytesRead);
						}
						else if (out != null)
						{
							out.write(buf, 0, bytesRead);
						}
						
						downloaded += bytesRead;
					}
					// decoded once, so that no character is split between two reads
					phone.downloadedText = phone.downloadedText + PhoneEngine2.bytesToString( memory.toByteArray(), 0, memory.size() );
					stage = 13;
			      } 
					catch (Throwable t) 
					{
						// Any failure counts as a failed download, even if some bytes were already
						// written to the file.
						phone.logException( 2, "ftp dowload error A (" + PhoneEngine2.intToString(stage) + ")", t );
						downloaded = 0;
					}
					
					try 
					{
						if (out!=null) 
						{
							out.close();
						}
						if (in!=null)
						{
							in.close();
						}
					} 
					catch (Throwable tx) 
					{
					}
					
					// Cleared so that the next download defaults to file output.
					phone.memoryDownload = 0;
					
					if (downloaded > 0)
					{
						phone.log( phone.eventLogLevel, "EVENT, ftp download finished successfully " + PhoneEngine2.intToString(downloaded) + " bytes from " + logUrl + " to file: " + this.localName );
					}
					else
					{
						phone.log( 2, "WARNING, ftp download failed from " + logUrl + " to file: " + this.localName );
					}
					
					if (
							(downloaded > 0) 
							&& (this.mode == FileDownloader.MODE_FILE)
						)
					{
						phone.processDownloadedFile( false, this.localName );
					}
			}
			catch (Throwable t)
			{
				phone.logException( 2, "ftp dowload error B (" + PhoneEngine2.intToString(stage) + ")", t );
			}
			
			// downloaded is declared outside the inner try, so a failure caught as error B still
			// reaches this report.
			try
			{
				phone.memoryDownload = 0;
				if (downloaded<1)
				{
					phone.reportDownloadError( "ERROR: download failed", this.localName );
				}
			}
			catch (Throwable t)
			{
				phone.logException( 2, "ftp dowload error BB (" + PhoneEngine2.intToString(stage) + ")", t );
			}
		}
		catch( Throwable evt )
		{
			PhoneEngine2.logFatal( "FATALCATCH: hv99955aadsd" );
		}
	}
}
