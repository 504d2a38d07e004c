/*
 * Runs the phone's one-time startup. It gathers parameters from the command line, two ini files
 * and the page URL, then copies several hundred configuration keys into fields of the PhoneEngine2
 * settings object and its static fields. From these it resolves server, account, transport,
 * encryption, audio processing and codec limits, then shapes the Swing GUI and starts a 100 ms
 * tick timer. start2 is the only public entry, and it calls seven private phases in a fixed order,
 * each in its own try/catch, so a failure in one is logged under its own tag and the next phase
 * still runs. The phases share state only through the phone and settings references and the static
 * fields they touch. Later phases read values that earlier ones set, such as logLevel, transport,
 * the phone's username and server fields, and modulestatus, so reordering the phases changes the
 * result.
 */
package quarivia;
import java.awt.Color;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.Timer;
import javax.swing.UIManager;

// Account configurator: merges config (ini/commandline/doc params) into PhoneEngine2
 
public class AccountConfigurator
{
    
// -----------------------------------------------------------------------
// Fields
// -----------------------------------------------------------------------
    QuariVia phone = null;
    /**
     * Settings engine shared with the phone. It may be null at construction;
     * applyStartupParameters then creates one, stores it in phone.common and replaces this
     * reference, so every later phase works on that new object.
     */
    PhoneEngine2 settings = null;

	/**
	 * Set once the static instance counter has been increased, so one configurator adds at most
	 * one to PhoneEngine2.instanceCount.
	 */
	boolean initDone = false;
	
    /**
     * Re-entry guard for start2. It is set at the very start of the first call, before any phase
     * runs, so a second call returns at once even when the first one failed part way; startup is
     * not retried by calling start2 again.
     */
    boolean ready = false;
    
    /**
     * Only stores the two references; nothing is read until start2 runs. settings may be null
     * here, and applyStartupParameters creates the engine in that case.
     */
    public AccountConfigurator(QuariVia phone, PhoneEngine2 settings){
        this.phone = phone;
        this.settings = settings;
    }
    
    // start2 reads parameters and config files, then runs the remaining startup steps once
	public void start2()
	{
        // The guard and the startupDone reset sit in their own try, apart from the phases, so a
        // throw here is logged under its own tag and the phases below still run.
        try
        {
            if (ready)
            {
                return;
            }
            // ready is set before any work is done, which is what makes a later call return at the
            // check above instead of repeating the phases.
            ready = true;
            if (settings != null)
            {
                // startupDone is held false while the phases run and is set to true only in the
                // final block after applyStartupState, so while configuration is half applied the
                // flag reads false.
                settings.startupDone = false;
            }
        }
        
        catch (Throwable e)
        {
            settings.logException(5,"phone.OnInitInnn000",e);
        }

        // Each phase has its own try/catch with a distinct tag, OnInitInnn1 to OnInitInnn7, so an
        // exception in, say, loadSettings is logged and applyServerAndAccount still runs on
        // whatever values were set before the throw.
        try
        {
            // Must come first: it may create the settings object and it applies the command line,
            // ini files and page parameters before any later phase reads configuration keys back.
            applyStartupParameters();
        }
        
        catch (Throwable e)
        {
            settings.logException(5,"phone.OnInitInnn1",e);
        }
        
        try
        {      
            applyPlatformAndLogSettings();
        }
        
        catch (Throwable e)
        {
            settings.logException(5,"phone.OnInitInnn2",e);
        }

        try
        {
            loadSettings();
        }
        
        catch (Throwable e)
        {
            settings.logException(5,"phone.OnInitInnn3",e);
        }

        try
        {
            applyServerAndAccount();
        }
        
        catch (Throwable e)
        {
            settings.logException(5,"phone.OnInitInnn4",e);
        }
        
        try
        {
            applyConnectionAndVideo();
        }
        
        catch (Throwable e)
        {
            settings.logException(5,"phone.OnInitInnn5",e);
        }

        try
        {
            applySettings();
        }
        
        catch (Throwable e)
        {
			 settings.logException(5,"phone.OnInitInnn6",e);
        }
		
        try
        {
            applyStartupState();
        }
        catch (Throwable e)
        {
			 settings.logException(5,"phone.OnInitInnn7",e);
        }
        
		try
		{
		// Clears the static command line. The command-line loop already removes each line as it
		// reads it, so this only matters when that loop stopped at its 2000-line cap or the whole
		// parameter load was skipped because modulestatus was already set; either way no line is
		// read again on a later start.
		QuariVia.commandline = "";
		// Marks the engine as configured even when some phases threw; failures show up only in the
		// logged exceptions and fields such as initError.
		settings.startupDone = true;
		
		// instanceCount is static, so it counts configurators that finished startup in the same
		// classloader. The first one logs the count at level 5; from the second on it is logged at
		// level 2, so concurrent instances appear even in a quiet log. Example: a second
		// configurator in the same classloader logs 2 at level 2.
		if (!initDone)
		{
			initDone = true;
			
			PhoneEngine2.instanceCount++;
			if(PhoneEngine2.instanceCount > 1){
				if (settings.activeLogLevel >= 2) settings.logDebug(2,"EVENNT, conncurrent instances in the same classloader: "+PhoneEngine2.intToStr(PhoneEngine2.instanceCount));
			}
			else{
		  		if (settings.activeLogLevel >= 5) settings.logDebug(5,"EVENT, conncurrent instances in the same classloader: "+PhoneEngine2.intToStr(PhoneEngine2.instanceCount));
			}
		}
		}
		catch (Throwable e)
		{
			 settings.logException(5,"phone.OnInitInnn888",e);
		}
	}
    
    // read initial settings from command line, config files and/or web page
	private void applyStartupParameters()
	{
        // modulestatus works as a stage marker: this method sets it to 1 and applyStartupState
        // sets it to 2 when startup finishes. Any value from 1 to 9 therefore skips the whole
        // parameter load, and the load only runs when modulestatus is below 1 or 10 and above.
        if (phone.modulestatus >= 1 && phone.modulestatus < 10)
		{
			  // already initializing or initialized
		}
		else
		{
            // The stage is claimed before any work, so a nested or repeated call already sees 1
            // and skips.
            phone.modulestatus = 1;
			  
			  try
			  {
                // Creates the engine when the constructor was given null; phone.common is assigned
                // before init(phone) is called. A failure is reported through the static logger,
                // since the instance logger cannot be used when creation failed.
                if (settings == null)
                {
                    settings = new PhoneEngine2();
					phone.common = settings;
                    settings.init(phone);
                    phone.PutToDebugLog(4,"EVENT,common initialized1");
                }
			  }
			  catch (Throwable e)
			  {
					  PhoneEngine2.logStaticError("ERROR: err424",e);
			  }
            
            settings.markStage("wmaininit");

			phone.PutToDebugLog(5,"EVENT,on init");

			// remember the default locale, then switch to English unless a flag keeps it
			try
			{
				// The platform default is saved only once, before it may be overwritten below, so
				// phone.deflocale keeps the original locale even across a second initialization.
				if (phone.deflocale == null)
				{
					phone.deflocale = Locale.getDefault();
				}
                
                // Locale.setDefault changes the default for the whole JVM, so every later
                // locale-sensitive call that relies on the default is affected, not only this
                // phone. Any one of the three flags leaves the default as it is; the empty branch
                // does exactly that.
                if (PhoneEngine2.systemLocaleMode || PhoneEngine2.localRunMode || PhoneEngine2.keepDefaultLocale)
                {
                }
                else
                {
                    Locale.setDefault(Locale.ENGLISH);
                }
			}
			catch (Throwable e)
			{
				 settings.logException(5,"phone.setlocaledef",e);
			}
         
			try
			{
					phone.blinkiglines = new int[5+1];
					int i;
					for (i = 1; i <= 4; i++)
					{
						phone.blinkiglines[i] = 0;
					}
			}
			  
			catch (Throwable e)
			{
			}

			try
			{
				// Pre-pass over the command line for settings that must be active before anything
				// else logs. The command line is a list of name=value lines separated by CRLF.
				// Each marker includes the leading CRLF, so a key is found here only when another
				// line precedes it; a key on the very first line is still applied by the main
				// command-line loop below, just not this early.
				if (QuariVia.commandline.length() > 0)
				{
					// first handle log level and handleexceptions
					if (QuariVia.commandline.indexOf("\r"+"\n"+"loglevel=") >= 0 )
					{
					// extractBetween takes the text between the marker and the next CRLF, and
					// parseInt keeps the current level when that text is not a number. Example: a
					// line loglevel=5 between two CRLFs gives logLevel 5, and applyLogLevel makes
					// it effective for the ini parsing that follows.
					settings.logLevel = PhoneEngine2.parseInt(settings.extractBetween(QuariVia.commandline,"\r"+"\n"+"loglevel=","\r"+"\n",false).trim(),
							settings.logLevel);
					settings.applyLogLevel();
					}
            
					if (QuariVia.commandline.indexOf("\r"+"\n"+"handleexceptions=") >= 0 )
					{
						// Same extraction for the static exception-handling mode; an unparsable
						// value keeps the previous mode.
						PhoneEngine2.handleExceptions = PhoneEngine2.parseInt(settings.extractBetween(QuariVia.commandline,"\r"+"\n"+"handleexceptions=","\r"+"\n",false).trim(),
								PhoneEngine2.handleExceptions);
					}
					
					// Only the exact line resetsettings=true, lower case and framed by CRLF on
					// both sides, triggers the reset; resetsettings=1 or TRUE do not. The four
					// settings maps are cleared after resetSettings, so no stored, session, merged
					// or profile value survives.
					if( QuariVia.commandline.indexOf("\r\nresetsettings=true\r\n")>=0){
                         settings.resetSettings(true,true);
                        
						 if(settings.storedSettings!=null) settings.storedSettings.clear();
						 if(settings.sessionSettings!=null) settings.sessionSettings.clear();
						 if(settings.mergedSettings!=null) settings.mergedSettings.clear();
						 if(settings.profileSettings!=null) settings.profileSettings.clear();
                        
						// After the wipe, every cfgSettings entry with a non-empty key and value
						// is copied back into mergedSettings, so values from that layer survive a
						// reset while the stored, session and profile maps stay empty.
						if (settings.cfgSettings!=null && settings.cfgSettings.size()>0){
								phone.PutToDebugLog(5,"EVENT,merge cfg settings c");
								
								// mergedSettings may be null here because the clear above skipped
								// null maps, so it is created before the copy.
								if (settings.mergedSettings == null) settings.mergedSettings = new Hashtable();
								Iterator it = settings.cfgSettings.entrySet().iterator();
								while (it.hasNext()){
									Map.Entry pair = (Map.Entry)it.next();
									String key = (String)pair.getKey();
									String value = (String)pair.getValue();
									if (key!=null && key.length()>=1 && value.length()>=1){
										settings.mergedSettings.put(key, value);
									}
								}
						}
					}
				}
			}
			
			catch (Throwable e)
			{
			  settings.logException(5,"phone preparse command line",e);
			}

			// Settings, read ini file
			try
			{
				// Searches for the main ini file in a fixed order and takes the first hit: the
				// bare file name, then appDir, then workDir, then configDir when it differs from
				// workDir, then altConfigDir when it differs from configDir. The directory fields
				// are joined directly to the file name. When no candidate exists, iniPath stays
				// empty and the file step is skipped.
				String iniPath = "";
				String inidata = "";
				
				if (settings.fileExists(PhoneEngine2.iniFileName))
				{
					  iniPath = PhoneEngine2.iniFileName;
				}
				else if (settings.fileExists(settings.appDir+PhoneEngine2.iniFileName))
				{
					  iniPath = settings.appDir+PhoneEngine2.iniFileName;
				}
				else if (settings.workDir.length() > 0 && settings.fileExists(settings.workDir+PhoneEngine2.iniFileName))
				{
					  iniPath = settings.workDir+PhoneEngine2.iniFileName;
				}
				else if (settings.configDir.length() > 0 && settings.workDir.equals(settings.configDir)==false &&
						 settings.fileExists(settings.configDir+PhoneEngine2.iniFileName))
				{
					  iniPath = settings.configDir+PhoneEngine2.iniFileName;
				}
				else if (settings.altConfigDir.length() > 0 && settings.altConfigDir.equals(settings.configDir)==false &&
						 settings.fileExists(settings.altConfigDir+PhoneEngine2.iniFileName))
				{
					  iniPath = settings.altConfigDir+PhoneEngine2.iniFileName;
                }

				// Nothing is read and nothing is applied when no ini file was found; the second
				// ini file and the command line are still processed.
				if (iniPath.length() > 0)
				{
					  phone.PutToDebugLog(5,"EVENT,read config wpcfgini from "+iniPath);

					  // readFile returns the whole file; replaceAll turns every LF, with or
					  // without a preceding CR, into CRLF, so the loop below can split on CRLF
					  // alone. Example: a=1 LF b=2 becomes a=1 CRLF b=2.
					  inidata = settings.readFile(iniPath).replaceAll("\r?\n", "\r\n");

							String field;
							String rest;
							
							// Lines end in LF or CRLF (made CRLF above); the trailing CRLF ends the
							// last line too. At most 2000 lines are read; any further lines are ignored.
							rest = inidata + "\r"+"\n";
							int m;
							// Each pass removes one line from the front of rest. The loop ends
							// when rest is empty or after 2000 passes, whichever comes first;
							// blank and skipped lines also use up a pass, so a file with more than
							// 2000 lines loses its tail.
							for (m = 0; m < 2000; m++)
							{
								if (rest.length() < 1)
								{
									break;
								}
								// Splits the first line off; substringAfter moves rest past that
								// line's CRLF, which is what drives the loop toward its empty-rest
								// exit.
								field = settings.substringBefore(rest,"\r\n",false);
								rest = settings.substringAfter(rest,"\r\n",false);
								String pn = "";
								String pv = "";
								
								// Lines shorter than three characters cannot hold a name, a
								// separator and a value, so they are skipped; a=1 is the shortest
								// line that gets through.
								if (field.length() < 3)
								{
									continue;
								}
								else
								{
									// The name ends at the first '=' when one appears after
									// position 0, otherwise at the first ':'. Examples: a=b:c
									// gives name a and value b:c; a:b gives a and b. A line with
									// neither separator, or one starting with it, leaves pn empty
									// and is dropped by the check below.
									if (field.indexOf("=") > 0)
									{
										pn = settings.substringBefore(field,"=",false);
										pv = settings.substringAfter(field,"=",false);
									}
									else if (field.indexOf(":") > 0)
									{
										pn = settings.substringBefore(field,":",false);
										pv = settings.substringAfter(field,":",false);
									}
									// Both parts are trimmed before the checks, so spaces around
									// the separator do not end up in names or values.
									pn = pn.trim();
									pv = pv.trim();
									// Skips empty names or values and comment lines whose name
									// starts with #, / or -. Example: #loglevel=5 and //loglevel=5
									// are ignored, while loglevel = 5 is read as loglevel and 5.
									if (pn.length() < 1 || pv.length() < 1 || pn.charAt(0) == '#' || pn.charAt(0) == '/' || pn.charAt(0) == '-')
									{
									}
									else
									{
										// A value already set through the API takes precedence:
										// when getApiParameter returns a non-empty value the file
										// value is neither stored nor applied, and the skip is
										// logged only above log level 5.
										String apiValue = settings.getApiParameter(pn);
										if (apiValue.length() > 0)
										{
											if (settings.logLevel > 5) phone.PutToDebugLog(6, "EVENT,keep parameter for "+pn+" set by API ("+apiValue+") instead of from ini file ("+pv+")");
										}
										else
										{
									  	  // strip surrounding quotes
									  	  if (pv.length() > 1 && pv.charAt(0) == '\"' && pv.charAt(pv.length()-1) == '\"')
									  	  {
											// Removes one pair of enclosing double quotes and
											// trims again. The length check stops a lone quote
											// from counting as both ends. Example: a value written
											// as a quoted space-padded abc becomes abc.
											pv = pv.substring(1,pv.length()-1).trim();
									  	  }

									  	  // Names may be quoted too. The API lookup above has
									  	  // already used the name as written, quotes included.
									  	  if (pn.length() > 1 && pn.charAt(0) == '\"' && pn.charAt(pn.length()-1) == '\"')
									  	  {
											pn = pn.substring(1,pn.length()-1).trim();
									  	  }

										  // decodeIniValue is the ini decoder; the command line
										  // uses decodeCmdlineValue instead. The value is recorded
										  // with storeIniParameter and then applied. The fourth
										  // argument of applyParameter differs by source: 1 here,
										  // 111 for the second ini file and 777 for the command
										  // line.
										  pv = settings.decodeIniValue(pv);
										  settings.storeIniParameter(pn, pv);
									  	  settings.applyParameter(pn, pv, false, 1, false);
										}
									}
								}
								
							}
			  }
			}
			
			catch (Throwable e)
			{
				  settings.logException(5,"phone.fileparams",e);
			}
         
			// Settings, read sf file
			try
			{
				// Second ini file, searched in this order: bare name, appDir, configDir when set,
				// then altConfigDir when set and different from configDir. Unlike the main file,
				// workDir is not searched. Its lines follow the same rules as the main file and
				// are applied after it.
				String iniPath = "";
				String inidata = "";
				
				if (settings.fileExists(PhoneEngine2.sfIniFileName))
				{
					  iniPath = PhoneEngine2.sfIniFileName;
				}
				else if (settings.fileExists(settings.appDir+PhoneEngine2.sfIniFileName))
				{
					  iniPath = settings.appDir+PhoneEngine2.sfIniFileName;
				}
				else if (settings.configDir.length() > 0 && 
						 settings.fileExists(settings.configDir+PhoneEngine2.sfIniFileName))
				{
					  iniPath = settings.configDir+PhoneEngine2.sfIniFileName;
				}
				else if (settings.altConfigDir.length() > 0 && settings.altConfigDir.equals(settings.configDir)==false &&
						 settings.fileExists(settings.altConfigDir+PhoneEngine2.sfIniFileName))
				{
					  iniPath = settings.altConfigDir+PhoneEngine2.sfIniFileName;
				}
				else if (settings.fileExists(PhoneEngine2.sfIniFileName))
				{
					  iniPath = PhoneEngine2.sfIniFileName;
				}

				if (iniPath.length() > 0)
				{
					  phone.PutToDebugLog(5,"EVENT,read config wpcfginisf from "+iniPath);

					  // Same LF-to-CRLF normalization, 2000-line cap and line rules as the main
					  // ini file; only the log text and the applyParameter source code differ.
					  inidata = settings.readFile(iniPath).replaceAll("\r?\n", "\r\n");

							String field;
							String rest;
							
							rest = inidata + "\r"+"\n";
							int m;
							for (m = 0; m < 2000; m++)
							{
								if (rest.length() < 1)
								{
									break;
								}
                                
								field = settings.substringBefore(rest,"\r\n",false);
								rest = settings.substringAfter(rest,"\r\n",false);
								String pn = "";
								String pv = "";
								
								// Short lines are skipped as in the main file.
								if (field.length() < 3)
								{
									continue;
								}
								else
								{
									if (field.indexOf("=") > 0)
									{
										pn = settings.substringBefore(field,"=",false);
										pv = settings.substringAfter(field,"=",false);
									}
									else if (field.indexOf(":") > 0)
									{
										pn = settings.substringBefore(field,":",false);
										pv = settings.substringAfter(field,":",false);
									}
									pn = pn.trim();
									pv = pv.trim();
									if (pn.length() < 1 || pv.length() < 1 || pn.charAt(0) == '#' || pn.charAt(0) == '/' || pn.charAt(0) == '-')
									{
									}
									else
									{
										// API values win here too; the log names ini file2 as the
										// skipped source.
										String apiValue = settings.getApiParameter(pn);
										if (apiValue.length() > 0)
										{
											if (settings.logLevel > 5) phone.PutToDebugLog(6, "EVENT,keep parameter for "+pn+" set by API ("+apiValue+") instead of from ini file2 ("+pv+")");
										}
										else
										{
									  	  // strip surrounding quotes
									  	  if (pv.length() > 1 && pv.charAt(0) == '\"' && pv.charAt(pv.length()-1) == '\"')
									  	  {
											pv = pv.substring(1,pv.length()-1).trim();
									  	  }

									  	  if (pn.length() > 1 && pn.charAt(0) == '\"' && pn.charAt(pn.length()-1) == '\"')
									  	  {
											pn = pn.substring(1,pn.length()-1).trim();
                                            }
                                            
											  pv = settings.decodeIniValue(pv);
                                            settings.storeIniParameter(pn, pv);
									  	  // Source code 111 marks values from this file. Because
									  	  // this file is processed after the main one, a name
									  	  // present in both is applied twice, with this file's
									  	  // value last.
									  	  settings.applyParameter(pn, pv, false, 111, false);
										}
									}
								}
							}
			  }
			}
			
			catch (Throwable e)
			{
				  settings.logException(5,"phone.fileparams",e);
			}

			// Settings, read command line
			try
			{
				// Main pass over the command line. Unlike the ini loops it consumes the static
				// string itself: each pass cuts one line off commandline, so after the loop the
				// string is empty unless the 2000-line cap stopped it.
				if (QuariVia.commandline.length() > 0)
				{
					String field;
					
					int m=0;
					
					if (settings.activeLogLevel >= 5) settings.logDebug(5,"EVENT,read commandline parameters");

					for (m = 0; m < 2000; m++)
					{
						if (QuariVia.commandline.length() < 1)
						{
							break;
						}
						// The line is removed before any checks, so the continue statements
						// further down still move on to the next line.
						field = settings.substringBefore(QuariVia.commandline,"\r\n",false);
						QuariVia.commandline = settings.substringAfter(QuariVia.commandline,"\r\n",false);
                        
						String pn = "";
						String pv = "";
								
						// Same short-line rule as the ini files.
						if (field.length() < 3)
						{
							continue;
						}
						else
						{
							// Same separator rule: '=' past position 0 first, then ':'.
							if (field.indexOf("=") > 0)
							{
								pn = settings.substringBefore(field,"=",false);
								pv = settings.substringAfter(field,"=",false);
							}
							else if (field.indexOf(":") > 0)
							{
								pn = settings.substringBefore(field,":",false);
								pv = settings.substringAfter(field,":",false);
							}
							pn = pn.trim();
							pv = pv.trim();
							
							// Empty names or values and names starting with #, / or - are ignored
							// here as well.
							if (pn.length() < 1 || pv.length() < 1 || pn.charAt(0) == '#' || pn.charAt(0) == '/' || pn.charAt(0) == '-')
							{
							}
							else
							{
                                // API values also outrank the command line.
                                String apiValue = settings.getApiParameter(pn);
                                if (apiValue.length() > 0)
                                {
                                    if (settings.logLevel > 5) phone.PutToDebugLog(6, "EVENT,keep parameter for "+pn+" set by API ("+apiValue+") instead of cmdline ("+pv+")");
                                }
								else
                                {
								  // strip surrounding quotes
								  if (pv.length() > 1 && pv.charAt(0) == '\"' && pv.charAt(pv.length()-1) == '\"')
								  {
									  pv = pv.substring(1,pv.length()-1).trim();
								  }

								  if (pn.length() > 1 && pn.charAt(0) == '\"' && pn.charAt(pn.length()-1) == '\"')
								  {
									  pn = pn.substring(1,pn.length()-1).trim();
								  }

								  // Command-line values get their own decoder, distinct from the
								  // ini decoder.
								  pv = settings.decodeCmdlineValue(pv);

                                    // bReset is the last argument of applyParameter and is true
                                    // only for the DEF and NULL values handled next.
                                    boolean bReset = false;

                                    // DEF restores the default value, NULL clears it, undefined is ignored
                                    if (pv.length()==3 && pv.equals("DEF"))
                                    {
                                        // DEF looks the name up in defaultValues. When there is no
                                        // default, getDefaultValue returns null and the parameter
                                        // is skipped entirely, neither stored nor applied.
                                        // Example: codec=DEF with a known default stores that
                                        // default with bReset true.
                                        pv = settings.getDefaultValue(settings.defaultValues, pn);
                                        if (pv == null)
                                        {
                                            continue;
                                        }

                                        bReset = true;
                                    }
                                    else if (pv.length()==4 && pv.equals("NULL"))
                                    {
                                        // NULL stores and applies an empty value, again with
                                        // bReset true.
                                        pv = "";
                                        bReset = true;
                                    }
                                    else if (pv.length()==9 && pv.equals("undefined"))
                                    {
                                        // The literal undefined is dropped, so a parameter passed
                                        // with that text changes nothing.
                                        continue;
                                    }

                                    // The value is recorded as a command-line parameter before it
                                    // is applied with source code 777.
                                    settings.storeCmdlineParameter(pn, pv);
									
                                    settings.applyParameter(pn, pv, false, 777, bReset);
								  
                                }
							}
						}
						
					}
				}
			}
			
			catch (Throwable e)
			{
				  settings.logException(5,"phone.commandlineparams",e);
			}
		
			// Read document parameters from the query part of the page URL
			if (PhoneEngine2.skipDocParams == false)
			{		
				// Document parameters come last. The engine's own document URL is tried first;
				// when it has none, the phone's getDocumentBase is tried, and a throw from that
				// call is swallowed so a run without a page simply has no URL.
				try
				{
						URL u = settings.getDocumentUrl();
						if (u == null)
						{
							  try
							  {
							     u = phone.getDocumentBase();
							  }
							  catch (Throwable ex)
							  {		
							  }
						}

						if (u != null)
						{
							 String url = u.toString();
							 // Everything after the first '?' is handed to parseDOCParams; a URL
							 // without '?' adds nothing. Example: page?a=1&b=2 passes a=1&b=2.
							 if (url != null && url.indexOf("?") > -1)
							 {
								  settings.logDebug(5,"EVENT,read doc parameters");
								  phone.parseDOCParams(url.substring(url.indexOf("?")+1));
							 }
						}
				}
				
				catch (Throwable e)
				{
					  // Errors while reading the URL are logged unless quietDocErrors or
					  // localRunMode is set.
					  if (PhoneEngine2.quietDocErrors || PhoneEngine2.localRunMode)
					  {
						
					  }
					  else
					  {
						settings.logException(5,"phone.loadurlparams",e);
					  }
				}
			}
			
			// Set once all four sources have been tried, whether or not any of them failed or
			// found nothing.
			settings.startupParamsLoaded = true;
            
		}
        
	}



 /**
  * Second phase. It reads platform, storage, logging and provisioning keys, picks the local API
  * ports for the platform, loads the saved configuration through phone.LoadSettings and may reset
  * or default it by version. It ends by building the GUI with phone.jbInit.
  */
 private void applyPlatformAndLogSettings() {
  
      // handleexceptions is read again from the loaded parameters, so an ini or URL value can
      // replace the one taken in the command-line pre-pass.
      PhoneEngine2.handleExceptions = settings.getInt("handleexceptions", PhoneEngine2.handleExceptions);



      settings.singleInstance = settings.getFlag("singleinstance", settings.singleInstance);
      
      settings.autoCfgSave = settings.getInt("autocfgsave", settings.autoCfgSave);
      
      // Decides whether to reset the saved configuration. resetsettings read as true forces it;
      // otherwise a change of configversion to a positive number does. prevconfigversion is
      // written back, so the reset happens once per version change. Example: prev 3 and
      // configversion 4 give a reset and store 4; the next start sees 4 and 4 and does not reset.
      // A change to 0 updates prev without a reset.
      String resetSettings = settings.getString("resetsettings", "");
      boolean reset = settings.parseBool(resetSettings, false);
      PhoneEngine2.configVersion = settings.getInt("configversion", PhoneEngine2.configVersion);
      PhoneEngine2.prevConfigVersion = settings.getInt("prevconfigversion", PhoneEngine2.prevConfigVersion);
      if (PhoneEngine2.prevConfigVersion != PhoneEngine2.configVersion) {
        if (PhoneEngine2.configVersion > 0) reset = true;
        settings.setInt("prevconfigversion", PhoneEngine2.configVersion);
      }
      // The reset is only carried out, by saving, when autoCfgSave is positive; with autoCfgSave 0
      // the flag has no effect here.
      if (reset && settings.autoCfgSave > 0) {
        settings.saveConfig(true, true);
      }


      // configfilename switches the config file name after cleaning it. The companion ex name
      // comes from configfilenameex when set, else deriveExFileName builds it from the new name;
      // an empty configfilename keeps both names.
      String x = settings.cleanPath(settings.getString("configfilename", ""));

      if (x.length() > 0) {
        settings.configFileName = x;
        settings.configFileNameEx = settings.cleanPath(settings.getString("configfilenameex",
            settings.deriveExFileName(x)));
      }
      String passPhrase = settings.getString("passPhrase", PhoneEngine2.passPhrase);
      PhoneEngine2.passPhrase = passPhrase;
      // A non-empty user directory replaces both the current and the default one; an empty result
      // keeps both. The short variant below is assigned even when empty.
      String userDirectory = settings.cleanPath(settings.resolvePath(settings.getString("userdirectory",
          settings.userDirectory)));
      if (userDirectory.length() > 0) {
        settings.userDirectory = userDirectory;
        settings.defaultUserDirectory = userDirectory;
      }

      String shortUserDirectory = settings.cleanPath(settings.resolvePath(settings.getString("shortuserdirectory",
          settings.shortUserDirectory)));
      settings.shortUserDirectory = shortUserDirectory;

      // Storage and log directories are registered with addDirectory only when non-empty.
      settings.storageDir = settings.cleanPath(settings.resolvePath(settings.getString("storagedir",
          settings.storageDir)));
      if (settings.storageDir.length() > 0) {
        settings.addDirectory(settings.storageDir);
      }

      String logPath = settings.cleanPath(settings.resolvePath(settings.getString("logpath",
          settings.logPath)));
      settings.logPath = logPath;
      if(settings.logPath.length() > 0) {
        settings.addDirectory(logPath);
      }

      // Log limits and level are read first and initLogging runs once all are set, so the new
      // level, thread mode, polling and capture apply to the rest of startup. A throw anywhere in
      // this block, including in the GUI work at its end, skips the rest of the block and is
      // logged as phone.wp.logframe.
      try {
        x = settings.getString("canopenlogview", "");
        PhoneEngine2.canOpenLogView = settings.parseBool(x, PhoneEngine2.canOpenLogView);
        PhoneEngine2.maxLogLevel = settings.getInt("maxloglevel", PhoneEngine2.maxLogLevel);
        PhoneEngine2.minLogLevel = settings.getInt("minloglevel", PhoneEngine2.minLogLevel);
        settings.logLevel = settings.getInt("loglevel", settings.logLevel);
        PhoneEngine2.useLoggerThread = settings.getInt("useloggerthread", PhoneEngine2.useLoggerThread);
        settings.logPolling = settings.getInt("logpolling", settings.logPolling);
        settings.logCapture = settings.getInt("logcapture", settings.logCapture);
        settings.initLogging();
        PhoneEngine2.extClockDiff = settings.getByte("extclockdiff", PhoneEngine2.extClockDiff);
        PhoneEngine2.fromExe = settings.getFlag("fromexe", PhoneEngine2.fromExe);
        // A non-empty platform key calls clearPlatform and then sets the flags from the name: web
        // selects the web platform, the desktop and service or sdk names select desktop.
        // winservice, the four Linux or mac service names and winsdk also set serviceMode; the
        // service names add linService and winsdk adds winSdk. An unknown non-empty name is stored
        // but sets none of these flags.
        String platform = settings.getString("platform", "").toLowerCase(PhoneEngine2.locale).trim();
        if (platform.length() > 0) {
          settings.clearPlatform();
          PhoneEngine2.platform = platform;
          if (platform.equals("web")) {
            PhoneEngine2.webPlatform = true;
            PhoneEngine2.desktopPlatform = false;
          } else if (platform.equals("desktop") || 
                     platform.equals("windesktop") || 
                     platform.equals("winservice") ||
                     platform.equals("winsdk") ||
                     platform.equals("linmacservice") ||
                     platform.equals("macservice") ||
                     platform.equals("linservice") ||
                     platform.equals("linwinservice")) {
            PhoneEngine2.webPlatform = false;
            PhoneEngine2.desktopPlatform = true;
          }
          if (platform.equals("winservice")) {
            PhoneEngine2.serviceMode = true;
          }
          if (platform.equals("linmacservice") ||
              platform.equals("macservice") ||
              platform.equals("linservice") ||
              platform.equals("linwinservice")) {
            PhoneEngine2.serviceMode = true;
            PhoneEngine2.linService = true;
          } 
          if (platform.equals("winsdk")) {
            PhoneEngine2.serviceMode = true;
            PhoneEngine2.winSdk = true;
          }
        }
        // Picks the local API ports; the first matching branch wins. Linux service mode calls
        // setServicePorts; debug mode uses 0 and 19422 with connect port 19421; winSdk uses 18622
        // and 18621 and drops connect retries; other service modes use 18522 and 18521. A desktop
        // platform still holding web-style ports (A 19422, or B 0 or 19422) moves to 18422 and
        // 18421, and a web platform holding A 18422 moves to 19422, 0 and 19421. With no match the
        // ports stay as they were.
        if (PhoneEngine2.linService) {
          PhoneEngine2.serviceMode = true;
          settings.setServicePorts();
          phone.PutToDebugLog(5, "EVENT, wpapiconnectport set to i1 " + PhoneEngine2.describe(settings.wpApiConnectPort));
        } else if (PhoneEngine2.debugMode) {
          settings.wpApiPortA = 0;
          settings.wpApiPortB = 19422;
          settings.wpApiConnectPort = 19421;
          // The listed service names other than winlinservice already set linService above and
          // were taken by the first branch, so only winlinservice can reach this inner branch.
          if (platform.equals("linmacservice") ||
              platform.equals("macservice") ||
              platform.equals("linservice") ||
              platform.equals("winlinservice") ||
              platform.equals("linwinservice")) {
            PhoneEngine2.serviceMode = true;
            PhoneEngine2.linService = true;
            settings.setServicePorts();
            phone.PutToDebugLog(5, "EVENT, wpapiconnectport set to m2 " + PhoneEngine2.describe(settings.wpApiConnectPort));
          } else {
            phone.PutToDebugLog(5, "EVENT, wpapiconnectport set to m1 " + PhoneEngine2.describe(settings.wpApiConnectPort));
          }
        } else if (PhoneEngine2.winSdk) {
          settings.wpApiPortA = 18622;
          settings.wpApiPortB = 18622;
          settings.wpApiConnectPort = 18621;
          settings.connectRetries = 0;
          phone.PutToDebugLog(5, "EVENT, wpapiconnectport set to na " + PhoneEngine2.describe(settings.wpApiConnectPort));
        } else if (PhoneEngine2.serviceMode) {
          settings.wpApiPortA = 18522;
          settings.wpApiPortB = 18522;
          settings.wpApiConnectPort = 18521;
          // As in the debug branch, only winlinservice can match here, since the other listed
          // names already set linService and were handled by the first branch.
          if (platform.equals("linmacservice") ||
              platform.equals("macservice") ||
              platform.equals("linservice") ||
              platform.equals("winlinservice") ||
              platform.equals("linwinservice")) {
            PhoneEngine2.linService = true;
            settings.setServicePorts();
            phone.PutToDebugLog(5, "EVENT, wpapiconnectport set to nba " + PhoneEngine2.describe(settings.wpApiConnectPort));
          } else {
            phone.PutToDebugLog(5, "EVENT, wpapiconnectport set to nbb " + PhoneEngine2.describe(settings.wpApiConnectPort));
          }
        } else if (PhoneEngine2.desktopPlatform && 
            (settings.wpApiPortA == 19422
            || settings.wpApiPortB == 0
            || settings.wpApiPortB == 19422)) {
          settings.wpApiPortA = 18422;
          settings.wpApiPortB = 18422;
          settings.wpApiConnectPort = 18421;
          phone.PutToDebugLog(5, "EVENT, wpapiconnectport set to o " + PhoneEngine2.describe(settings.wpApiConnectPort));
        } else if (PhoneEngine2.webPlatform &&
            settings.wpApiPortA == 18422) {
          settings.wpApiPortA = 19422;
          settings.wpApiPortB = 0;
          settings.wpApiConnectPort = 19421;
          phone.PutToDebugLog(5, "EVENT, wpapiconnectport set to p " + PhoneEngine2.describe(settings.wpApiConnectPort));
        }
        settings.encV2ProxyMode = settings.getInt("encv2_proxymode", settings.encV2ProxyMode);
        settings.encV2TMode = settings.getInt("encv2_tmode", settings.encV2TMode);

        //enable debug logs
        if (settings.logLevel > 9) {
          // Above level 9 the JSSE debug output and the HTTP connection logger are switched on
          // through system properties, which act for the whole JVM; above level 7 the engine's own
          // network debugging is switched on too.
          PhoneEngine2.setSystemProperty("javax.net.debug", "all"); //ssl
          PhoneEngine2.setSystemProperty("sun.net.www.protocol.http.HttpURLConnection.level", "ALL");
        }
        if (settings.logLevel > 7) {
          PhoneEngine2.debugNet = true; //net
        }
        //disable logging to file by level
        if (settings.logLevel < 2) {
          // File logging follows the level only at the extremes: below 2 it is off, above 4 it is
          // on, and levels 2 to 4 keep the previous setting. An explicit canlogtofile key, read
          // just below, overrides all three cases.
          settings.canLogToFile = false;
        } else if (settings.logLevel > 4) {
          settings.canLogToFile = true;
        }
        // parseIntOr gives 0 when generatedhkeys is absent or not a number.
        phone.generatedhkeys = PhoneEngine2.parseIntOr(settings.getString("generatedhkeys", ""), 0);
        x = settings.getString("canlogtofile", "");
        settings.canLogToFile = settings.parseBool(x, settings.canLogToFile);

        // The log viewer frame is built only when logViewLevel is above 2 and log viewing is
        // allowed; it is placed relative to the phone, sized 640 by 480 and left hidden, and
        // jButton16 is shown. Otherwise jButton16 is hidden and no frame is built.
        if (settings.logViewLevel > 2 &&
            PhoneEngine2.canOpenLogView) {
          phone.jButton16.setVisible(true);
          phone.logframe = new LogFrame();
          phone.logframe.setLocationRelativeTo(phone);
          phone.logframe.setTitle(settings.localize("Logs"));
          phone.logframe.pack();
          phone.logframe.setSize(640, 480);
          phone.logframe.setVisible(false);
        } else {
          phone.jButton16.setVisible(false);
        }
        // LogEnvironment runs after initLogging, so its output uses the level just configured.
        phone.LogEnvironment();
      } catch (Throwable e) {
        settings.logError(1, "phone.wp.logframe", e);
      }

      try {
        // Locale, then language, each from its key with an empty default; a failure is logged at
        // level 2 and does not stop the phase.
        settings.setLocale(settings.getString("locale", ""));
        settings.setLanguage(settings.getString("language", ""));
      } catch (Throwable e) {
        settings.logError(2, "phone.lang", e);
      }
      try {
        // Only reports a main thread left from an earlier run; it is not stopped here.
        if (phone.mainthread != null) {
          phone.PutToDebugLog(3, "ERROR,maint thread is not null on init");
        }
      } catch (Throwable e) {
      }

      // autocfgsave is read a second time here and once more in loadSettings; each read passes the
      // previous result as its default.
      settings.autoCfgSave = settings.getInt("autocfgsave", settings.autoCfgSave);

      settings.ftpAutoProvisioning = settings.getString("ftp_autoprovisioning", "").trim();

      settings.ftpDownloadUrl = settings.getString("ftp_addr", settings.ftpDownloadUrl).trim();
      settings.httpAddr = settings.getString("http_addr", settings.httpAddr).trim();

      settings.ftpContacts = settings.getString("ftp_contacts", settings.ftpContacts).trim();

      settings.fAutoProvisioning = settings.getInt("fautoprovisioning", settings.fAutoProvisioning);

      settings.loadContacts = settings.getInt("loadcontacts", settings.loadContacts);

      // Folds fAutoProvisioning into 3 or 0. It becomes 3 when above 3, when above 1 with an
      // ftp_addr, or when above 0 with ftp_autoprovisioning set. Example: 2 with neither address
      // gives 0; 1 with ftp_autoprovisioning set gives 3.
      if (settings.fAutoProvisioning > 3 || (settings.fAutoProvisioning > 1 && settings.ftpDownloadUrl.length() > 0)
          || (settings.fAutoProvisioning > 0 && settings.ftpAutoProvisioning.length() > 0)) {
        settings.fAutoProvisioning = 3;
      } else {
        settings.fAutoProvisioning = 0;
      }

      // Folds loadContacts in a similar way: 4 when above 4, when above 2 with ftp_addr, or when
      // above 1 with ftp_contacts; any other value above 1 drops to 1, and 0, 1 or negatives are
      // kept. Example: 3 with neither address gives 1.
      if (settings.loadContacts > 4 || (settings.loadContacts> 2 && settings.ftpDownloadUrl.length() > 0)
          || (settings.loadContacts> 1 && settings.ftpContacts.length() > 0)) {
        settings.loadContacts = 4;
      } else if (settings.loadContacts > 1) {
        settings.loadContacts = 1;
      }
      phone.PutToDebugLog(3, "EVENT," + PhoneEngine2.productName + " init (loglevel is " + PhoneEngine2.describe(settings.logLevel) + ")");
      // initLogging runs again after the keys above may have changed the level. phone.LoadSettings
      // then loads the saved configuration, and the version checks below read
      // phone.loadedcfgfileversion after that call.
      settings.initLogging();
      phone.LoadSettings();

      settings.resetSettingsOnVersionChange = settings.getInt("resetsettingsonversionchange",
          settings.resetSettingsOnVersionChange);

      // A loaded configuration is reset when resetsettingsonversionchange is above 1, its version
      // differs from currentConfigVersion and the loaded version lies between 10 and 100. Example:
      // loaded 12, current 14 and mode 2 reset it; loaded 5 is not reset here and goes to the
      // defaults step below.
      if (settings.resetSettingsOnVersionChange > 1 && phone.loadedcfgfileversion != settings.currentConfigVersion && phone.loadedcfgfileversion >= 10 && phone.loadedcfgfileversion <= 100) {
        settings.resetSettings(false);
      }

      // A loaded version under 10, with no legacy configuration loaded, gets applyDefaults.
      if (phone.loadedcfgfileversion  < 10 && PhoneEngine2.legacyLoaded == false) {
        settings.applyDefaults();
      }

      // periodic reset of the subscription counters

      try {
        // subsCounter grows by one on each pass through here. With subscriptions enabled, a
        // counter that is a multiple of 101, or more than 30 subscription failures, resets the
        // session state below. Example: passes 101 and 202 reset, and so does any pass with
        // subsFailCount 31.
        settings.subsCounter++;
        if (PhoneEngine2.subsEnabled && (settings.subsCounter % 101 == 0 || settings.subsFailCount > 30 )) {
          if (settings.subsFailCount > 30) {
            phone.PutToDebugLog(3, "EVENT,reset counter because subs fails");
          } else {
            phone.PutToDebugLog(3, "EVENT,reset counter because subs runs");
          }
          // Clears session state, identity, credentials and counters, subsFailCount included, so
          // the failure branch does not fire again right away.
          settings.state = 6;
          settings.sessionId = -1;
          settings.retryCount = 0;
          settings.flags = 0;
          settings.userName = "";
          settings.authName = "";
          settings.authPassword = "";
          settings.pending = 0;
          settings.lastResult = 0;
          settings.okCount = 0;
          settings.syncState = 0;
          settings.errorCount = 0;
          settings.volume = 0;
          settings.dialPending = 0;
          settings.mediaState = 0;
          settings.pagesLoaded = 0;
          settings.subsFailCount = 0;
          // A running subscription task is stopped, and a fresh async save object is created for
          // the phone.
          if (settings.subsRunning) {
            if (settings.subsTask != null) {
              settings.subsTask.stop();
            }
          }
          phone.asynccfgsave = PhoneEngine2.createAsyncSave();

        }
        // jbInit shares the try block with the reset, so an exception in the reset skips building
        // the GUI; the error is logged as jbinit.
        phone.jbInit();
      } catch (Throwable e) {
        settings.logError(1, "jbinit", e);
      }

    }

    /**
     * Third phase: copies configuration keys into engine fields and PhoneEngine2 statics and
     * adjusts a few GUI parts. Most lines read a key with the current value as the default and
     * assign the result back, so when the getter falls back to that default the field keeps its
     * value. When two spellings are read in turn, the one read last wins if both are set.
     * Everything after the registration block shares one try, so a throw stops the remaining keys.
     */
    private void loadSettings() {
        // Local copies used only to decide auto-registration; they are not written back to the
        // engine here.
        String regUsername = ""; 
        String regPassword = "";

        // Above log level 4 the debug buttons are shown and label7 is hidden; the label block
        // below may still act on label7.
        if (settings.logLevel > 4) {
            settings.showDebugButtons = true;
            phone.jButton29.setEnabled(true);
            phone.jButton29.setVisible(true);
            phone.jButton16.setVisible(true);
            phone.label7.setVisible(false);
        }

        try {
            // Below label display level 3, label7 shows the formatted labelText, or is hidden when
            // there is none; at 3 and above it is left alone.
            if (PhoneEngine2.labelDisplayLevel < 3) {
                if (PhoneEngine2.labelText.length() > 0) {
                    phone.label7.setText(settings.formatLabelText(PhoneEngine2.labelText));
                } else {
                    phone.label7.setVisible(false);
                }
            }
        } catch (Throwable thx) {}

        try {
            // The compact default follows defaultCompact. Boolean.valueOf is true only for the
            // text true, in any case, so compact=1 or yes means not compact. auto_call copies the
            // compact flag, except on API builds, where it is forced off.
            if (settings != null && settings.defaultCompact) {
                phone.iscompact = Boolean.valueOf(settings.getString("compact", "true"));
            } else {
                phone.iscompact = Boolean.valueOf(settings.getString("compact", "false"));
            }
            phone.auto_call = phone.iscompact;
            if (PhoneEngine2.isApiBuild) {
                phone.auto_call = false;
            }
        } catch (Throwable thx) {}

        try {
            // serveraddress falls back to preconfigServerAddress. The fast-encryption key text is
            // converted to key data right after it is read.
            PhoneEngine2.serverAddress = settings.getString("serveraddress", PhoneEngine2.preconfigServerAddress).trim();
            settings.displaySipUsername = settings.getBoolean("displaysipusername", settings.displaySipUsername);
            settings.displayDisplayName = settings.getBoolean("displaydisplayname", settings.displayDisplayName);
            settings.fastEncrypt = settings.getBoolean("fastencrypt", settings.fastEncrypt);
            PhoneEngine2.fastEncryptKey = settings.getString("fastencryptkey", PhoneEngine2.fastEncryptKey);
            settings.fastEncryptKeyData = PhoneEngine2.toKeyData(PhoneEngine2.fastEncryptKey);
            // Hides the username and display-name inputs when their display flags are off; they
            // are not shown again in this class.
            if (!settings.displaySipUsername) {
                phone.jLabel1.setVisible(false);
                phone.field_authusername.setVisible(false);
            }

            if (!settings.displayDisplayName) {
                phone.jLabel4.setVisible(false);
                phone.field_displayname.setVisible(false);
            }

        } catch (Throwable thx30) {
            settings.logException(3, "cannot load displayauthname", thx30);
        }

        try {
            PhoneEngine2.debug = settings.getBoolean("debug", PhoneEngine2.debug);
            settings.allowHttpUserInteraction = settings.getBoolean("allowhttpuserinteraction",
                                           settings.allowHttpUserInteraction);
        } catch (Throwable thx) {}

        // registration parameters
        try {
            // Registration is decided in two steps. First, register read as a boolean sets
            // auto_register and registerMode to at least 1, or to 0. Then exact texts refine it:
            // false or 0 force it off and clear mustConnect, true or 2 force it on, and 2 also
            // sets mustConnect. Any other text, empty included, falls to the credential check,
            // which may switch registration back on after the first step cleared it.
            settings.startSipStack = settings.getInt("startsipstack", settings.startSipStack);
            String register = settings.getString("register", "");
            if (settings.parseBool(register, false)) {
                if (phone.auto_register < 1)
                    phone.auto_register = 1;
                if (settings.registerMode < 1)
                    settings.registerMode = 1;
            } else {
                phone.auto_register = 0;
                settings.registerMode = 0;
            }

            // Only the exact lower-case texts are matched here; a value such as True passes the
            // boolean step but reaches the credential check.
            if (register.equals("false") || register.equals("0")) {
                phone.auto_register = 0;
                settings.registerMode = 0;
                settings.mustConnect = false;
            } else if (register.equals("true") || register.equals("2")) {
                if (phone.auto_register < 1)
                    phone.auto_register = 1;
                if (settings.registerMode < 1)
                    settings.registerMode = 1;

                // 2 means register and also set mustConnect; true only registers.
                if (register.equals("2")) {
                    settings.mustConnect = true;
                }
            } else {
                // Credentials are only collected when register is neither an explicit on nor an
                // explicit off. In the other branches regUsername and regPassword stay empty.
                settings.registerStatus = 0;
                // Username order: the username field, the auth username field, then the keys
                // username, t47r41, sipusername, authusername, sipuser, user, usr and callerid;
                // the first non-empty value wins. Most keys go through decodeValue; user and usr
                // do not.
                regUsername = phone.GetFieldUsername();
                if (regUsername.length() < 1)
                    regUsername = phone.GetFieldAuthusername();

                if (regUsername.length() < 1)
                    regUsername = settings.decodeValue(settings.getString("username",
                        regUsername));

                if (regUsername.length() < 1)
                    regUsername = settings.decodeValue(settings.getString("t47r41",
                        regUsername).trim());

                if (regUsername.length() < 1) {
                    regUsername = settings.decodeValue(settings.getString("sipusername",
                        regUsername));
                    if (regUsername.length() < 1)
                        regUsername = settings.decodeValue(settings.getString("authusername",
                                regUsername));
                    if (regUsername.length() < 1)
                        regUsername = settings.decodeValue(settings.getString("sipuser",
                                regUsername));
                    if (regUsername.length() < 1)
                        regUsername = settings.getString("user", regUsername);
                    if (regUsername.length() < 1)
                        regUsername = settings.getString("usr",
                                                         regUsername);
                    if (regUsername.length() < 1)
                        regUsername = settings.decodeValue(settings.getString("callerid",
                        regUsername));
                }

                // Password order: password (default defaultPassword), sippassword, pwd,
                // f83bgg63sp, then md5, stopping at the first non-empty value. pwd and md5 skip
                // decodeValue.
                regPassword = settings.decodeValue(settings.getString("password", settings.defaultPassword));
                if (regPassword.length() < 1) {
                    regPassword = settings.decodeValue(settings.getString("sippassword",
                            regPassword).trim());
                    if (regPassword.length() < 1)
                        regPassword = settings.getString("pwd",
                            regPassword).trim();
                }
                if (regPassword.length() < 1) {
                    regPassword = settings.decodeValue(settings.getString("f83bgg63sp",
                        regPassword).trim());
                }

                if (regPassword.length() < 1)
                    regPassword = settings.getString("md5", regPassword);

                // On API builds auto-registration stays off unless it was already 2 or higher.
                // Otherwise a saved password with a real username turns it on; this branch tests
                // savedPassword, while the next tests the looked-up regPassword. Missing
                // credentials or the USERNAME and PASSWORD placeholders turn it off unless it is
                // already 2 or higher, and anything else turns it on.
                if (PhoneEngine2.isApiBuild) {
                    if (phone.auto_register < 2)
                        phone.auto_register = 0;
                    if (settings.registerMode < 2)
                        settings.registerMode = 0;
                } else if (regUsername != null && settings.savedPassword != null &&
                           regUsername.length() > 0 &&
                           settings.savedPassword.length() > 0 && !regUsername.equals("USERNAME") && !settings.savedPassword.equalsIgnoreCase("MD5AUTH")) {
                    if (phone.auto_register < 1)
                        phone.auto_register = 1;
                    if (settings.registerMode < 1)
                        settings.registerMode = 1;
                }
                else if (regUsername == null || regPassword == null ||
                         regUsername.length() < 1 || regPassword.length() < 1 || (regUsername.equals("USERNAME") && regPassword.equals("PASSWORD"))) {
                    if (phone.auto_register < 2)
                        phone.auto_register = 0;
                    if (settings.registerMode < 2)
                        settings.registerMode = 0;
                } else {
                    if (phone.auto_register < 1)
                        phone.auto_register = 1;
                    if (settings.registerMode < 1)
                        settings.registerMode = 1;
                }
            }

            // registerMode ends equal to auto_register, whatever the branches above did to it
            // separately.
            settings.registerMode = phone.auto_register;

            // Both flags use Boolean.valueOf with default false, so only the text true turns them
            // on.
            phone.auto_capabilityrequest = Boolean.valueOf(settings.getString("capabilityrequest", "false"));
            phone.auto_natkeepalive = Boolean.valueOf(settings.getString("natkeepalive", "false"));
        } catch (Throwable thr) {}

        // main parameters
        try {
            settings.wpapiConnectToAddress = settings.getString("wpapiconnecttoaddress",
                                            settings.wpapiConnectToAddress).trim();
            settings.wpapiListenPort = settings.getInt("wpapilistenport",
                                                  settings.wpapiListenPort);
            settings.wpapiListenPortTls = settings.getInt("wpapilistenporttls",
                                                   settings.wpapiListenPortTls);
            PhoneEngine2.wpapiForceTls = settings.getInt("wpapiforcetls",
                                                      PhoneEngine2.wpapiForceTls);
            settings.wpapiUdpListenPort = settings.getInt("wpapiudplistenport",
                                                  settings.wpapiUdpListenPort);
            settings.maxLogSize = settings.getLong("maxlogsize",
                                                  settings.maxLogSize);
            PhoneEngine2.waveHeaderLen = settings.getInt("waveheaderlen",
                                                      PhoneEngine2.waveHeaderLen);
            settings.wpapiConnectPort = settings.getInt("wpapiconnectport",
                                                  settings.wpapiConnectPort);
            settings.canUseUdpNotifications = settings.getInt("canuseudpnotifications",
                                                  settings.canUseUdpNotifications);
            settings.techPrefix = settings.getString("techprefix",
                                            settings.techPrefix).trim();

            // Number rewrite rules start from the built-in defaults and are then read from
            // filters, numpxrewrite and numrewriterules in that order; the last of these keys read
            // wins when set.
            settings.numRewriteRules = settings.getDefaultRewriteRules();

            settings.numRewriteRules = settings.getString("filters",
                                            settings.numRewriteRules).trim();

            settings.numRewriteRules = settings.getString("numpxrewrite",
                                            settings.numRewriteRules).trim();

            settings.numRewriteRules = settings.getString("numrewriterules",
                                            settings.numRewriteRules).trim();

            settings.numRewriteRulesAdv =
                settings.getString("numrewriterulesadv", settings.numRewriteRulesAdv).trim();

            // The rules are logged only at level 5 or above and only when at least one of the two
            // rule sets is non-empty.
            if ((settings.logLevel >= 5) &&
                (settings.numRewriteRules.length() > 0 || settings.numRewriteRulesAdv.length() > 0))
                phone.PutToDebugLog(5,
                                    "EVENT, number rewrite rules: " +
                                    settings.numRewriteRules + " / " + settings.numRewriteRulesAdv);

            settings.blacklist = settings.getString("blacklist",
                                            settings.blacklist).trim();
            settings.mediaEncHext = settings.getString("mediaenchext",
                                            settings.mediaEncHext).trim();

            PhoneEngine2.brandId = settings.getInt("brandid",
                                                      PhoneEngine2.brandId);

            // applyBrandSettings runs right after brandid is read, so keys read later in this
            // method can still override what it sets.
            settings.applyBrandSettings();

            // enablepresence is read only while the current value is below 3, so a value of 3 or
            // more cannot be changed by configuration; -1 then becomes 1.
            if (PhoneEngine2.enablePresence < 3)
                PhoneEngine2.enablePresence = settings.getInt("enablepresence",
                        PhoneEngine2.enablePresence);
            if (PhoneEngine2.enablePresence == -1)
                PhoneEngine2.enablePresence = 1;

            settings.enablePresenceSip = settings.getInt("enablepresencesip",
                                                  settings.enablePresenceSip);
            if (PhoneEngine2.enablePresence == 1 || PhoneEngine2.enablePresence == -1) {
                // With presence 1, the key enablepresencesip_ followed by the normalized value for
                // id 75149 can override enablepresencesip.
                settings.enablePresenceSip = settings.getInt("enablepresencesip_" +
                                                  settings.normalizeKey(
                        settings.getValueById(75149)), settings.enablePresenceSip);
            }

            // enableblf has the same rule: configuration is ignored once the value is 3 or more.
            if (PhoneEngine2.enableBlf < 3)
                PhoneEngine2.enableBlf = settings.getInt("enableblf",
                        PhoneEngine2.enableBlf);

            // A system username is stored and saved only when non-empty, different from the
            // current one and not the USERNAME placeholder, so an unchanged value causes no save.
            String sysUsername = settings.getString("systemusername", "").trim();
            if (sysUsername.length() > 0 && !PhoneEngine2.systemUsername.equals(sysUsername) && !sysUsername.equals("USERNAME")) {
                PhoneEngine2.systemUsername = sysUsername;
                settings.saveString("systemusername",
                                 PhoneEngine2.systemUsername);
            }

            settings.jTime = settings.getString("jtime",
                                            settings.jTime);
            // jhour and jmin default to -1 rather than to their current values, so absent keys
            // reset them; the schedule time is applied only when jmin is 0 or more.
            settings.jHour = settings.getInt("jhour",
                                                  -1);
            settings.jMin = settings.getInt("jmin",
                                                  -1);

            if (settings.jMin >= 0)
                settings.applyScheduleTime();

            PhoneEngine2.packageName = settings.getString("packagename",
                                                PhoneEngine2.packageName).trim();
            PhoneEngine2.fcmClientId = settings.getString("fcmclientid",
                                                PhoneEngine2.fcmClientId).trim();
            PhoneEngine2.fcmGateway = settings.getString("fcmgateway",
                                                PhoneEngine2.fcmGateway).trim();

            // lasthasfcm is read only while the static still holds -5; any other value keeps the
            // key from being read.
            if (PhoneEngine2.lastHasFcm == -5)
                PhoneEngine2.lastHasFcm = settings.getInt("lasthasfcm",
                        PhoneEngine2.lastHasFcm);

            // Push notifications are configured only when forced or not yet configured, with
            // pushnotifications defaulting to the static pushSetting.
            if (settings.forcePushConfig || !settings.pushConfigured)
                settings.setPushNotifications(settings.getInt("pushnotifications", PhoneEngine2.pushSetting), 7);

            // brandname is read after brandnamestr, so it wins when both are set.
            PhoneEngine2.brandName = settings.getString("brandnamestr",
                                                PhoneEngine2.brandName).trim();
            PhoneEngine2.brandName = settings.getString("brandname",
                                                PhoneEngine2.brandName).trim();

            PhoneEngine2.licenseId = settings.getString("licenseid",
                                                PhoneEngine2.licenseId).trim();
            PhoneEngine2.tunnelServerAddress = settings.getString("tunnelserveraddress",
                                                PhoneEngine2.tunnelServerAddress).trim();

            PhoneEngine2.preconfigServerAddress = settings.getString("preconfig_serveraddress",
                                                PhoneEngine2.preconfigServerAddress).trim();

            settings.opusExt = settings.getString("opusext",
                                            settings.opusExt).trim();

            settings.dropDuplicatePackets = settings.getInt("dropduplicatepackets",
                                                  settings.dropDuplicatePackets);

            String presence = settings.getString("lastpresence",
                                         settings.lastPresence);
            // An empty lastpresence leaves presence as it is. A non-empty one is stored, and
            // invisibleSince gets the current time for invisible, in any case, or 0 for any other
            // status.
            if (presence.length() > 0) {
                settings.lastPresence = presence;
                if (settings.lastPresence.equalsIgnoreCase("invisible"))
                    settings.invisibleSince = PhoneEngine2.getCurrentTime();
                else
                    settings.invisibleSince = 0;
            }

            settings.proxyUser =
                settings.getString("proxyusername", settings.proxyUser).
                trim();
            settings.proxyPassword =
                settings.getString("proxypassword", settings.proxyPassword).
                trim();

            settings.remoteProxyUsername =
                settings.getString("remoteproxyusername", settings.remoteProxyUsername).
                trim();
            settings.remoteProxyPassword =
                settings.getString("remoteproxypassword", settings.remoteProxyPassword).
                trim();

            settings.acceptText =
                settings.getString("accepttext", settings.acceptText).trim();
            settings.rejectText =
                settings.getString("rejecttext", settings.rejectText).trim();

            settings.getSockLocalIp = settings.getInt("getsocklocalip",
                                                  settings.getSockLocalIp);

            settings.opusPayload = settings.getInt("opuspayload",
                                                  settings.opusPayload);
            settings.opusWbPayload = settings.getInt("opuswbpayload",
                                                  settings.opusWbPayload);
            settings.opusUwbPayload = settings.getInt("opusuwbpayload",
                                                  settings.opusUwbPayload);
            settings.opusSwbPayload = settings.getInt("opusswbpayload",
                                                  settings.opusSwbPayload);

            // opusallpayload above 0 overrides all four Opus payload numbers at once; 0, the
            // default, keeps the individual values.
            int opusAllPayload = settings.getInt("opusallpayload", 0);
            if (opusAllPayload > 0) {
              settings.opusPayload = opusAllPayload;
              settings.opusWbPayload = opusAllPayload;
              settings.opusUwbPayload = opusAllPayload;
              settings.opusSwbPayload = opusAllPayload;
            }

            settings.opusChannels = settings.getInt("opuschannels",
                                                  settings.opusChannels);

            settings.g7221Payload = settings.getInt("g7221payload",
                                                  settings.g7221Payload);
            settings.g7221UwbPayload = settings.getInt("g7221uwbpayload",
                                                  settings.g7221UwbPayload);
            settings.g7221Bitrate = settings.getInt("g7221bitrate",
                                                  settings.g7221Bitrate);
            settings.g7221UwbBitrate = settings.getInt("g7221uwbbitrate",
                                                  settings.g7221UwbBitrate);

            PhoneEngine2.userAgent = settings.getString("useragent",
                                                PhoneEngine2.userAgent).trim();
            PhoneEngine2.sdpSessionName = settings.getString("sdpsessionname",
                                                PhoneEngine2.sdpSessionName).trim();
            settings.rDeviceId = settings.getString("rdeviceid",
                                            settings.rDeviceId).trim();
            settings.supportList = settings.getString("supportlist",
                                            settings.supportList).trim();
            settings.deviceAddress = settings.getString("deviceaddress",
                                            settings.deviceAddress).trim();

            settings.email = settings.getString("email",
                                            settings.email).
                trim();

            PhoneEngine2.sipProto = settings.getString("sipproto",
                                                PhoneEngine2.sipProto).
                trim();
            // Makes a non-empty sipProto end with a colon. Example: sips becomes sips:, while
            // sips: stays as it is.
            if (PhoneEngine2.sipProto.length() > 0 &&
                PhoneEngine2.sipProto.charAt(PhoneEngine2.sipProto.length() -
                              1) != ':') {
                PhoneEngine2.sipProto += ":";
            }

            // The IMS block runs only when ims3gpp or ims3gp is present. ims3gp is read first and
            // ims3gpp second, so ims3gpp wins when both exist, and applyIms3gpp applies the
            // result.
            if (settings.getString("ims3gpp", "").length() > 0 ||
                             settings.getString("ims3gp", "").length() > 0) {
                PhoneEngine2.ims3gpp = settings.getInt("ims3gp",
                        PhoneEngine2.ims3gpp);
                PhoneEngine2.ims3gpp = settings.getInt("ims3gpp",
                        PhoneEngine2.ims3gpp);
                settings.applyIms3gpp();
            }

            PhoneEngine2.ims3gppMinPhoneLen = settings.getInt("ims3gpp_minphonelen", PhoneEngine2.ims3gppMinPhoneLen);

            PhoneEngine2.ims3gppPhoneNum = settings.getInt("ims3gpp_phonenum",
            PhoneEngine2.ims3gppPhoneNum);
            PhoneEngine2.ims3gppAuthUname = settings.getInt("ims3gpp_authuname", PhoneEngine2.ims3gppAuthUname);
            PhoneEngine2.ims3gppSms = settings.getInt("ims3gpp_sms",
            PhoneEngine2.ims3gppSms);
            PhoneEngine2.ims3gppSmsMultipart = settings.getInt("ims3gpp_sms_multipart", PhoneEngine2.ims3gppSmsMultipart);

            PhoneEngine2.ims3gppSmsc = settings.getString("ims3gpp_smsc",
                                                PhoneEngine2.ims3gppSmsc);
            PhoneEngine2.ims3gppUssd = settings.getInt("ims3gpp_ussd", PhoneEngine2.ims3gppUssd);

            // With IMS SMS on, negative chat flags are raised to 0 before their own keys are read,
            // so an explicit sendchatiscomposing or offlinechat still wins.
            if (PhoneEngine2.ims3gppSms > 0) {
               if (PhoneEngine2.sendChatIsComposing < 0) PhoneEngine2.sendChatIsComposing = 0;
               if (PhoneEngine2.offlineChat < 0) PhoneEngine2.offlineChat = 0;
            }

            PhoneEngine2.sendChatIsComposing = settings.getInt("sendchatiscomposing", PhoneEngine2.sendChatIsComposing);
            PhoneEngine2.enable3pcc = settings.getInt("enable_3pcc", PhoneEngine2.enable3pcc);

            settings.tlsProtocolSetting = settings.getString("tlsversion",
                                            settings.tlsProtocolSetting).
                trim();

            // "itransport" is the newer parameter, "transport" is kept for older configurations
            int transportValue = settings.getInt("itransport",
                                            settings.iTransport);
            // itransport is read first and transport second, so transport wins when both hold a
            // number; the result is kept in iTransport.
            transportValue = settings.getInt("transport", transportValue);

            settings.iTransport = transportValue;

            // A negative transport falls back to preferredTransport, then to the current
            // transport, then to 0. Example: -1 with preferredTransport 1 gives transport 1.
            if (transportValue < 0)
                transportValue = settings.preferredTransport;
            if (transportValue < 0)
                transportValue = settings.transport;
            if (transportValue < 0)
                transportValue = 0;
            settings.transport = transportValue;

            // A textual transport overrides all of the above: udp, tcp and tls, in any case, set
            // both iTransport and transport to 0, 1 and 2.
            String sTransport = settings.getString("transport", "");
            if (sTransport.equalsIgnoreCase("udp")) {
                settings.iTransport = settings.transport = 0;
            } else if (sTransport.equalsIgnoreCase("tcp")) {
                settings.iTransport = settings.transport = 1;
            } else if (sTransport.equalsIgnoreCase("tls")) {
                settings.iTransport = settings.transport = 2;
            }

            // mediaencryption is read after mediaenc and wins.
            settings.mediaEncryption = settings.getInt("mediaenc",
                                                  settings.mediaEncryption);
            settings.mediaEncryption = settings.getInt("mediaencryption",
                                                  settings.mediaEncryption);

            // initialMediaEncryption keeps the value chosen at startup, separate from the working
            // field.
            settings.initialMediaEncryption = settings.mediaEncryption;

            settings.strictSrtp = settings.getInt("strictsrtp",
                                                  settings.strictSrtp);
            settings.permissiveSrtpDecode = settings.getInt("permissivesrtpdecode",
                                                  settings.permissiveSrtpDecode);

            settings.srtpSuite = settings.getString("srtp_suite",
                                            settings.srtpSuite);

            settings.canCreateMultipleTcpClients = settings.getInt("cancreatemultipletcpclients",
                                                  settings.canCreateMultipleTcpClients);
            settings.autoTransportUdpPacketLoss1 = settings.getInt("autotransport_udppacketloss1",
                                                  settings.autoTransportUdpPacketLoss1);
            settings.autoTransportUdpPacketLoss2 = settings.getInt("autotransport_udppacketloss2",
                                                  settings.autoTransportUdpPacketLoss2);

            settings.translateMode = settings.getInt("translatemode",
                                                  settings.translateMode);
            settings.udpReadTimeout = settings.getInt("udpreadtimeout",
                                                  settings.udpReadTimeout);

            PhoneEngine2.showServerInput = settings.getInt("showserverinput",
                                                      PhoneEngine2.showServerInput);
            PhoneEngine2.autoProvisioning = settings.getInt("autoprovisioning",
                                                      PhoneEngine2.autoProvisioning);
            // showServerInput 1 is resolved here to 0 when a fixed server address exists,
            // otherwise to 2; other values are kept.
            if (PhoneEngine2.showServerInput == 1) {
                if (PhoneEngine2.fixedServerAddress.length() > 0) {
                    PhoneEngine2.showServerInput = 0;
                } else {
                    PhoneEngine2.showServerInput = 2;
                }
            }

            PhoneEngine2.autoTransportDetect = settings.getBoolean("autotransportdetect",
                                                PhoneEngine2.autoTransportDetect);

            settings.canTransportSwitch = settings.getBoolean("canstransportswitch",
                                            settings.canTransportSwitch);

            settings.canTryUdpDirectEp = settings.getBoolean("cantryudpdirectep",
                                            settings.canTryUdpDirectEp);

            PhoneEngine2.allowSimpleUdpEncrypt = settings.getBoolean("allowsimpleudpencrypt",
                                                PhoneEngine2.allowSimpleUdpEncrypt);

            // ssidMatched is set to 1 only when the engine holds an SSID code and the ssidcode key
            // matches it, ignoring case; a mismatch leaves it unchanged.
            if (PhoneEngine2.ssidCode.length() > 0) {
                String sSSIDCode = settings.getString("ssidcode", "").trim();
                if (sSSIDCode.equalsIgnoreCase(PhoneEngine2.ssidCode))
                    PhoneEngine2.ssidMatched = 1;
            }

            settings.autoTransportUdp = settings.getBoolean("autotransport_udp",
                                            settings.autoTransportUdp);
            settings.autoTransportTcpDirect = settings.getBoolean("autotransport_tcpdirect",
                                            settings.autoTransportTcpDirect);

            settings.autoTransportTcpDirect2 = settings.getBoolean("autotransport_tcpdirect2",
                                            settings.autoTransportTcpDirect2);

            settings.autoTransportTcpProxy = settings.getBoolean("autotransport_tcpproxy",
                                            settings.autoTransportTcpProxy);
            settings.autoTransportTcpProxySocks = settings.getBoolean("autotransport_tcpproxysocks",
                                            settings.autoTransportTcpProxySocks);
            settings.autoTransportTcpRemoteProxySocks = settings.getBoolean("autotransport_tcpremoteproxysocks",
                                            settings.autoTransportTcpRemoteProxySocks);
            settings.autoTransportRemoteProxyConnect = settings.getBoolean("autotransport_remoteproxyconnect", settings.autoTransportRemoteProxyConnect);

            settings.autoTransportTls = settings.getBoolean("autotransport_tls",
                                            settings.autoTransportTls);

            settings.autoTransportRemoteTunnel = settings.getBoolean("autotransport_remotetunnel",
                                            settings.autoTransportRemoteTunnel);

            settings.autoTransportProxyConnect = settings.getBoolean("autotransport_proxyconnect",
                                            settings.autoTransportProxyConnect);
            PhoneEngine2.autoTransportHttp = settings.getBoolean("autotransport_http", PhoneEngine2.autoTransportHttp);

            PhoneEngine2.directServerAddress = settings.getString("directserveraddress",
                                                PhoneEngine2.directServerAddress).trim();

            PhoneEngine2.directServerDomain = settings.getString("directserverdomain",
                                                PhoneEngine2.directServerDomain).trim();

            PhoneEngine2.backupServer = settings.getString("backupserver",
                                                PhoneEngine2.backupServer).trim();

            PhoneEngine2.backupServerDomain = settings.getString("backupserverdomain",
                                                PhoneEngine2.backupServerDomain).trim();

            // When there is still no direct server address, serveraddressfirst is used.
            if (PhoneEngine2.directServerAddress.length() < 1)
                PhoneEngine2.directServerAddress = settings.getString("serveraddressfirst", "").trim();

            settings.audioDeviceIn = settings.getString("audiodevicein",
                                            settings.audioDeviceIn).trim();

            settings.audioDeviceOut = settings.getString("audiodeviceout",
                                            settings.audioDeviceOut).trim();

            settings.audioDeviceRing = settings.getString("audiodevicering",
                                            settings.audioDeviceRing).trim();

            settings.profileStatusText = settings.getString("profilestatustext",
                                            settings.profileStatusText).trim();

            settings.changeCodecForConf = settings.getInt("changecodecforconf",
                                                  settings.changeCodecForConf);
            settings.allowRuntimeCodecChange = settings.getInt("allowruntimecodecchange",
            settings.allowRuntimeCodecChange);

            // no direct server address configured on these platform types
            if ((settings.getPlatformType() == 3 || settings.getPlatformType() == 4 ||
                 settings.getPlatformType() == 5) &&
                PhoneEngine2.directServerAddress.length() < 1) {
                // Platform types 3, 4 and 5 without a direct server get directCallMode 2, and
                // useStun below 5 is cleared; the STUN keys read below can still set useStun
                // again.
                settings.directCallMode = 2;

                if (PhoneEngine2.useStun < 5) {
                    PhoneEngine2.useStun = 0;
                }
            }

            // Two spellings for rport and four STUN keys are read in turn, so the last one present
            // wins.
            settings.useRport = settings.getInt("userport", settings.useRport);
            settings.useRport = settings.getInt("use_rport", settings.useRport);
            PhoneEngine2.useStun = settings.getInt("usestun", PhoneEngine2.useStun);
            PhoneEngine2.useStun =
                settings.getInt("use_stun", PhoneEngine2.useStun);
            PhoneEngine2.useStun =
                settings.getInt("use_fast_stun", PhoneEngine2.useStun);
            PhoneEngine2.useStun =
                settings.getInt("fast_stun", PhoneEngine2.useStun);

            // Any useStun above 5 is clamped to 2. Example: 7 becomes 2, while 5 stays 5.
            if (PhoneEngine2.useStun > 5) {
              PhoneEngine2.useStun = 2;
            }

            // A second STUN value is read through phone.getParameter with a default of 1. When it
            // is below 1, rtpStun is cleared, and the rtpstun keys read next can set it again.
            int stunSetting =
                phone.getParameter("usestun", 1);
            stunSetting = phone.getParameter("use_stun", stunSetting);
            stunSetting =
                phone.getParameter("use_fast_stun", stunSetting);
            stunSetting =
                phone.getParameter("fast_stun", stunSetting);
            if (stunSetting < 1)
                PhoneEngine2.rtpStun = 0;

            PhoneEngine2.rtpStun =
                settings.getInt("rtpstun", PhoneEngine2.rtpStun);
            PhoneEngine2.rtpStun =
                settings.getInt("use_rtpstun", PhoneEngine2.rtpStun);

            if (PhoneEngine2.rtpStun == 0 && PhoneEngine2.p2pRtp < 2) {
            }

            if (PhoneEngine2.rtpStun == 1) {
                // With RTP STUN at 1, it is set to -1 when the value for id 45562 is a LAN
                // address, or when the local address shares a subnet with the value for id 45563;
                // both cases are logged at level 5.
                if (settings.isLanAddress(settings.getValueById(45562))) {
                    // no stun on lan
                    PhoneEngine2.rtpStun = -1;
                    if (settings.logLevel >= 5)
                        settings.putToLog(5,
                                "EVENT, turn off rtp stun on lan a " +
                                settings.getValueById(45562));
                } else {
                    // The local address is looked up only in the non-LAN branch.
                    String localIP = settings.getLocalAddress();
                    if (settings.isSameSubnet(localIP, settings.getValueById(45563))) {
                        // no stun on lan
                        PhoneEngine2.rtpStun = -1;
                        if (settings.logLevel >= 5)
                            settings.putToLog(5,
                                    "EVENT, turn off rtp stun on same subnet a " +
                                    settings.getLocalAddress() + " " +
                                    settings.getValueById(45563));
                    }
                }
            }

            settings.dnsRecordTimeout =
                settings.getInt("dnsrecordtimeout", settings.dnsRecordTimeout);

            // p2prtp, fast_ice and use_fast_ice are read in turn, so use_fast_ice wins when
            // present.
            PhoneEngine2.p2pSignaling =
                settings.getInt("p2psignaling", PhoneEngine2.p2pSignaling);
            PhoneEngine2.p2pRtp = settings.getInt("p2prtp", PhoneEngine2.p2pRtp);
            PhoneEngine2.p2pRtp =
                settings.getInt("fast_ice", PhoneEngine2.p2pRtp);
            PhoneEngine2.p2pRtp =
                settings.getInt("use_fast_ice", PhoneEngine2.p2pRtp);
            PhoneEngine2.p2pRtpEncrypt =
                settings.getInt("p2prtpencryt", PhoneEngine2.p2pRtpEncrypt);

            if (PhoneEngine2.p2pRtp < 1)
                settings.putToLog(5, "EVENT, not using p2prtp");

            // aqtest above 0 switches off P2P RTP and STUN after all their keys were read, so it
            // overrides them.
            settings.aqTest = settings.getInt("aqtest", settings.aqTest);
            if (settings.aqTest > 0) {
                PhoneEngine2.p2pRtp = 0;
                PhoneEngine2.useStun = 0;
            }

            settings.waitForStun =
                settings.getInt("waitforstun", settings.waitForStun);
            settings.waitForMediaEnch = settings.getInt("waitformediaench", settings.waitForMediaEnch);
            settings.doubleSendRtp =
                settings.getInt("doublesendrtp", settings.doubleSendRtp);
            settings.disableNagle = settings.getInt("disablenagle", settings.disableNagle);

            settings.allowShortPackets =
                settings.getInt("allowshortpackets", settings.allowShortPackets);
            settings.allowEcho = settings.getInt("allowecho", settings.allowEcho);

            settings.checkSystemHttpProxy =
                settings.getInt("checksystemhttpproxy", settings.checkSystemHttpProxy);

            settings.pastMaxCallCount =
                settings.getInt("pastmaxcallcount", settings.pastMaxCallCount);
            settings.multipleRtp = settings.getInt("multiplertp", settings.multipleRtp);

            settings.userDirType =
                settings.getInt("userdirtype", settings.userDirType);

            // CODECS
            settings.useGsm = settings.getInt("usegsm", settings.useGsm);
            // Each codec flag is read under two spellings; the underscore form is read second and
            // wins when both are present.
            settings.useGsm = settings.getInt("use_gsm", settings.useGsm);

            settings.useIlbc = settings.getInt("useilbc", settings.useIlbc);
            settings.useIlbc = settings.getInt("use_ilbc", settings.useIlbc);

            settings.useSpeex = settings.getInt("usespeex", settings.useSpeex);
            settings.useSpeex =
                settings.getInt("use_speex", settings.useSpeex);
            settings.useSpeexWb = settings.getInt("usespeexwb", settings.useSpeexWb);
            settings.useSpeexWb =
                settings.getInt("use_speexwb", settings.useSpeexWb);
            settings.useSpeexUwb = settings.getInt("usespeexuwb", settings.useSpeexUwb);
            settings.useSpeexUwb =
                settings.getInt("use_speexuwb", settings.useSpeexUwb);

            settings.useOpus = settings.getInt("useopus", settings.useOpus);
            settings.useOpus =
                settings.getInt("use_opus", settings.useOpus);

            settings.useOpusWb = settings.getInt("useopuswb", settings.useOpusWb);
            settings.useOpusWb =
                settings.getInt("use_opuswb", settings.useOpusWb);

            settings.useOpusUwb = settings.getInt("useopusuwb", settings.useOpusUwb);
            settings.useOpusUwb =
                settings.getInt("use_opusuwb", settings.useOpusUwb);

            settings.useOpusSwb = settings.getInt("useopusswb", settings.useOpusSwb);
            settings.useOpusSwb =
                settings.getInt("use_opusswb", settings.useOpusSwb);

            settings.useG7221 = settings.getInt("useg7221", settings.useG7221);
            settings.useG7221 =
                settings.getInt("use_g7221", settings.useG7221);

            settings.useG7221Uwb = settings.getInt("useg7221uwb", settings.useG7221Uwb);
            settings.useG7221Uwb =
                settings.getInt("use_g7221uwb", settings.useG7221Uwb);

            settings.opusFec = settings.getInt("opus_cfg_fec", settings.opusFec);

            settings.opusAutoMode = settings.getInt("opus_autobiw",
                                                  settings.opusAutoMode);

            settings.opusDtx = settings.getInt("opus_cfg_dtx", settings.opusDtx);

            settings.opusVbr = settings.getInt("opus_cfg_vbr", settings.opusVbr);

            settings.opusPacketLoss =
                settings.getInt("opus_cfg_loss", settings.opusPacketLoss);

            settings.opusComplexity = settings.getInt("opus_cfg_complexity",
                                                  settings.opusComplexity);
            settings.opusSampleRate =
                settings.getInt("opus_cfg_samplerate", settings.opusSampleRate);

            settings.opusBitrate =
                settings.getInt("opus_cfg_bitrate", settings.opusBitrate);
            settings.opusBandwidth = settings.getInt("opus_cfg_bw",
                                                  settings.opusBandwidth);

            settings.wrongPubRegDetected = settings.getInt("wrongpubregdetected",
                                                  settings.wrongPubRegDetected);
            settings.strictIp = settings.getBoolean("strictip", settings.strictIp);
            settings.needUnregister = settings.getBoolean("needunregister", settings.needUnregister);
            settings.showToasts = settings.getBoolean("showtoasts", settings.showToasts);

            settings.disableWbForPstn =
                settings.getInt("disablewbforpstn", settings.disableWbForPstn);
            settings.optimizeCodecOnConf =
                settings.getInt("optimizecodeconconf", settings.optimizeCodecOnConf);
            settings.detectLanPeers = settings.getInt("detectlanpeers",
                                                  settings.detectLanPeers);

            settings.disableWbOnMac =
                settings.getInt("disablewbonmac", settings.disableWbOnMac);

            settings.releaseAfterWidebandCheck =
                settings.getBoolean("releaseafterwidebandcheck",
                                  settings.releaseAfterWidebandCheck);

            settings.reopenWithDifferentSampleRate = settings.getInt("reopenwithdifferentsamplerate",
            settings.reopenWithDifferentSampleRate);

            settings.callRetryOnReject = settings.getInt("callretryonreject",
                                                  settings.callRetryOnReject);

            settings.canLoadG729 = settings.getInt("canloadg729",
                                                  settings.canLoadG729);
            settings.canLoadGsm = settings.getInt("canloadgsm",
                                                  settings.canLoadGsm);

            PhoneEngine2.alwaysAllowLowCodec = settings.getInt("alwaysallowlowcodec", PhoneEngine2.alwaysAllowLowCodec);

            // alwaysAllowLowCodec 1 is cleared to 0 as soon as any of the listed codec keys has a
            // non-empty value; it stays 1 only when the configuration names none of them.
            if (PhoneEngine2.alwaysAllowLowCodec == 1) {
            if (settings.getString("useg729", "").length() > 0 ||
                settings.getString("use_g729", "").length() > 0 ||
                settings.getString("use_pcmu", "").length() > 0 ||
                settings.getString("usepcmu", "").length() > 0 ||
                settings.getString("use_pcma", "").length() > 0 ||
                settings.getString("use_opus", "").length() > 0 ||
                settings.getString("use_opuswb", "").length() > 0 ||
                settings.getString("use_opusuwb", "").length() > 0 ||
                settings.getString("use_speexwb", "").length() > 0 ||
                settings.getString("usespeex", "").length() > 0 ||
                settings.getString("use_speexuwb", "").length() > 0 ||
                settings.getString("use_gsm", "").length() > 0 ||
                settings.getString("use_ilbc", "").length() > 0) PhoneEngine2.alwaysAllowLowCodec = 0; // configuration has needed codec defined
            }

            settings.useG729 = settings.getInt("useg729", settings.useG729);
            settings.useG729 =
                settings.getInt("use_g729", settings.useG729);

            settings.playRing = settings.getInt("playring",
                                                  settings.playRing);
            settings.playDisc = settings.getInt("playdisc",
                                                  settings.playDisc);

            settings.idleSeconds =
                settings.getLong("idleseconds", settings.idleSeconds);

            settings.usePcmu = settings.getInt("usepcmu", settings.usePcmu);
            settings.usePcmu =
                settings.getInt("use_pcmu", settings.usePcmu);
            settings.usePcma = settings.getInt("usepcma", settings.usePcma);
            settings.usePcma =
                settings.getInt("use_pcma", settings.usePcma);

            settings.useH264 =
                settings.getInt("use_h264", settings.useH264);
            settings.useH265 =
                settings.getInt("use_h265", settings.useH265);
            settings.useH261 =
                settings.getInt("use_h261", settings.useH261);
            settings.useH263 =
                settings.getInt("use_h263", settings.useH263);
            settings.useMpeg4 =
                settings.getInt("use_mpeg4", settings.useMpeg4);
            settings.useMpeg2 =
                settings.getInt("use_mpeg2", settings.useMpeg2);
            settings.useMpeg1 =
                settings.getInt("use_mpeg1", settings.useMpeg1);
            settings.useVp8 =
                settings.getInt("use_v8", settings.useVp8);
            settings.useVp8 =
                settings.getInt("use_vp8", settings.useVp8);
            settings.useVp9 =
                settings.getInt("use_v9", settings.useVp9);
            settings.useVp9 =
                settings.getInt("use_vp9", settings.useVp9);
            settings.useTheora =
                settings.getInt("use_theora", settings.useTheora);

            settings.maxJitterPackets =
                settings.getInt("maxjitterpackets",
                                        settings.maxJitterPackets);

            settings.codecRetry = settings.getBoolean("codecretry",
                                            settings.codecRetry);

            //redial parameters
            int redialOnFail = settings.getInt("redialonfail", 2);
            // redialonfail defaults to 2, which leaves allowRecall alone. 0 caps allowRecall at 1,
            // 1 raises it to at least 3, and allowrecall, read afterwards, overrides both.
            // Example: allowRecall 5 with redialonfail 0 becomes 1.
            if (redialOnFail == 0) {
                if (settings.allowRecall > 1) {
                    settings.allowRecall = 1;
                }
            } else if (redialOnFail == 1) {
                if (settings.allowRecall < 3) {
                    settings.allowRecall = 3;
                }
            }
            settings.allowRecall =
                settings.getInt("allowrecall", settings.allowRecall);

            //Redial end

            settings.jitterSize =
                settings.getInt("jittersize", settings.jitterSize);

            // jitterSize outside 0 to 6 is reset to 3. Example: 9 becomes 3, while 6 stays 6.
            if ((settings.jitterSize < 0) || (settings.jitterSize > 6)) {
                settings.jitterSize = 3;
            }

            settings.allowSpeedup = settings.getInt("allowspeedup",
                                                  settings.allowSpeedup);

            settings.allowFirstDrop =
                settings.getInt("allowfirstdrop", settings.allowFirstDrop);
            settings.rtpPort = settings.getInt("rtpport",
                                                  settings.rtpPort);
            settings.incRtpPort =
                settings.getInt("incrtpport", settings.incRtpPort);
            settings.signalingPort =
                settings.getInt("signalingport",
                                        settings.signalingPort);
            settings.fawLocalIp = settings.getString("fawlocalip",
                                            settings.fawLocalIp).trim();
            settings.localSdpIp =
                settings.getString("localsdpip", settings.localSdpIp);
            settings.localSdpPort =
                settings.getInt("localsdpport",
                                        settings.localSdpPort);
            settings.localIp =
                settings.getString("localip", settings.localIp).trim();
            // setLocalIp is called even when localip is empty.
            settings.setLocalIp(settings.localIp);

            settings.bindToLocalIp =
                settings.getInt("bindtolocalip",
                                        settings.bindToLocalIp);
            settings.bindIp =
                settings.getString("bindip", settings.bindIp);
            settings.handleSipAlg =
                settings.getInt("handlesipalg", settings.handleSipAlg);

            settings.disableWriteToDesktop =
                settings.getInt("disablewritetodesktop",
                                        settings.disableWriteToDesktop);
            settings.natOpenPackets =
                settings.getInt("natopenpackets",
                                        settings.natOpenPackets);
            settings.streamSoundIsRtp =
                settings.getInt("streamsoundisrtp",
                                        settings.streamSoundIsRtp);

            // The streaming keys are read only at licence level 40 or above; below that, a
            // sendmediain_to or sendmediaout_to value only causes a warning at level 2.
            if (PhoneEngine2.licenseLevel >= 40) {
              settings.sendMediaType =
                  settings.getInt("sendmedia_type",
                                          settings.sendMediaType);

              settings.sendMediaLine =
                  settings.getInt("sendmediaout_line", settings.sendMediaLine);
              settings.sendMediaLine =
                  settings.getInt("sendmedia_line", settings.sendMediaLine);
              settings.sendMediaMarks =
                  settings.getInt("sendmedia_marks",
                  settings.sendMediaMarks);
              settings.sendMediaInConf =
                  settings.getInt("sendmediain_conf",
                  settings.sendMediaInConf);

              settings.sendMediaInTo = settings.getInt("sendmediain_to",
                  settings.sendMediaInTo);
              settings.sendMediaOutTo = settings.getInt("sendmediaout_to",
                  settings.sendMediaOutTo);
              settings.sendMediaFrom = settings.getInt("sendmedia_from",
                  settings.sendMediaFrom);
              settings.sendMediaToIp = settings.getString("sendmedia_to_ip",
                  settings.sendMediaToIp);
            } else if (settings.getString("sendmediain_to",  "").length() > 0 ||
                       settings.getString("sendmediaout_to", "").length() > 0) {
              phone.PutToDebugLog(2, "WARNING,streaming not available with this license");
            }

            settings.natOpenPacketType =
                settings.getInt("natopenpackettype",
                                        settings.natOpenPacketType);
            settings.rejectCallTo =
                settings.getInt("rejectcallto",
                                        settings.rejectCallTo);
            settings.setRInstance =
                settings.getInt("setrinstance",
                                        settings.setRInstance);
            settings.setInstanceId =
                settings.getInt("setinstanceid",
                                        settings.setInstanceId);
            settings.setRoutePath =
                settings.getInt("setroutepath",
                                        settings.setRoutePath);

            settings.ciscoTest =
                settings.getInt("ciscotest", settings.ciscoTest);

            // Extra accounts to register and the old FCM account list are read only above licence
            // level 30.
            if (PhoneEngine2.licenseLevel > 30) {
                // also register these accounts
                settings.extraRegisterAccounts =
                    settings.getString("extraregisteraccounts",
                                      settings.extraRegisterAccounts);

                settings.oldFcmAccounts = settings.getString("oldfcmaccounts",
                                                settings.oldFcmAccounts);
            }

            settings.acceptSrvExpire =
                settings.getInt("acceptsrvexpire",
                                        settings.acceptSrvExpire);

            settings.registerInterval =
                settings.getLong("registerinterval",
                                        settings.registerInterval);
            settings.allowList =
                settings.getString("allowlist", settings.allowList);
            settings.blfUserList =
                settings.getString("blfuserlist", settings.blfUserList);

            settings.presenceUserList =
                settings.getString("presenceuserlist", settings.presenceUserList);

            settings.exContactList =
                settings.getString("excontactlist", settings.exContactList);

            settings.authType =
                settings.getInt("authtype", settings.authType);

            settings.newDialogForRefer =
                settings.getInt("newdialogforrefer",
                                        settings.newDialogForRefer);
            settings.useServerDomainForRefer =
                settings.getInt("useserverdomainforrefer",
                                        settings.useServerDomainForRefer);
            settings.allowRecordRouteComma =
                settings.getInt("allowrecordroutecomma",
                                        settings.allowRecordRouteComma);

            settings.maxLines =
                settings.getInt("maxlines", settings.maxLines);
            settings.maxLinesEx =
                settings.getInt("maxlinesex",
                                        settings.maxLinesEx);
            settings.discMode =
                settings.getInt("discmode",
                                        settings.discMode);
            settings.checkLastSdpConnect =
                settings.getInt("checklastsdpconnect",
                                        settings.checkLastSdpConnect);
            settings.transferType =
                settings.getInt("transfertype",
                                        settings.transferType);
            settings.allowReplace =
                settings.getInt("allowreplace",
                                        settings.allowReplace);
            settings.enableDirectCalls =
                settings.getInt("enabledirectcalls",
                                        settings.enableDirectCalls);
            settings.fineTuneHistory = settings.getString("finetunehistory",
                                            settings.fineTuneHistory);
            PhoneEngine2.askForWhitelist =
                settings.getInt("askforwhitelist",
                                        PhoneEngine2.askForWhitelist);
            PhoneEngine2.scheduledWakeupStarted =
                settings.getInt("scheduledwakeupstarted",
                                        PhoneEngine2.scheduledWakeupStarted);
            PhoneEngine2.serviceClassName =
                settings.getString("serviceclassname",
                                  PhoneEngine2.serviceClassName);
            PhoneEngine2.operationMode =
                settings.getInt("operation_mode",
                                        PhoneEngine2.operationMode);
            PhoneEngine2.runService =
                settings.getInt("runservice",
                                        PhoneEngine2.runService);
            PhoneEngine2.scheduledWakeup =
                settings.getInt("scheduledwakeup",
                                        PhoneEngine2.scheduledWakeup);
            settings.checkViaAddress =
                settings.getInt("checkviaaddress",
                                        settings.checkViaAddress);
            settings.audioBufferLength =
                settings.getInt("audiobufferlength",
                                        settings.audioBufferLength);
            settings.enableAudioStreams =
                settings.getInt("enableaudiostreams",
                                        settings.enableAudioStreams);
            settings.debugStreaming =
                settings.getInt("debugstreaming",
                                        settings.debugStreaming);
            settings.hideUsernamePwdInput =
                settings.getBoolean("hideusernamepwdinput",
                                  settings.hideUsernamePwdInput);

            settings.transferDelay =
                settings.getInt("transferdelay",
                                        settings.transferDelay);
            settings.transferWithReplace =
                settings.getInt("transferwithreplace",
                                        settings.transferWithReplace);
            settings.transferWithReplace =
                settings.getInt("transfwithreplace",
                                        settings.transferWithReplace);
            settings.inverseTransfer =
                settings.getInt("inversetransfer",
                                        settings.inverseTransfer);
            settings.disconIncomingRefer =
                settings.getInt("disconincomingrefer",
                                        settings.disconIncomingRefer);
            settings.subscribeForTransfer =
                settings.getInt("subscribefortransfer",
                                        settings.subscribeForTransfer);
            PhoneEngine2.webrtcServerAddress =
                settings.getString("webrtcserveraddress",
                                  PhoneEngine2.webrtcServerAddress);

            settings.videoBandwidth =
                settings.getInt("video_bandwidth",
                                        settings.videoBandwidth);
            settings.videoWidth =
                settings.getInt("video_width",
                                        settings.videoWidth);
            settings.videoHeight =
                settings.getInt("video_height",
                                        settings.videoHeight);
            settings.videoMinWidth =
                settings.getInt("video_min_width",
                                        settings.videoMinWidth);
            settings.videoMinHeight =
                settings.getInt("video_min_height",
                                        settings.videoMinHeight);
            settings.videoMaxWidth =
                settings.getInt("video_max_width",
                                        settings.videoMaxWidth);
            settings.videoMaxHeight =
                settings.getInt("video_max_height",
                                        settings.videoMaxHeight);
            settings.videoPortFfmpegSendTo =
                settings.getInt("video_port_ffmpegsendto",
                                        settings.videoPortFfmpegSendTo);
            settings.videoPortFfplayListen =
                settings.getInt("video_port_ffplaylisten",
                                        settings.videoPortFfplayListen);

            settings.holdOnTransfer =
                settings.getInt("holdontransfer",
                                        settings.holdOnTransfer);
            settings.waitForTransferNotify =
                settings.getInt("waitfortransfernotify",
                                        settings.waitForTransferNotify);
            settings.holdType =
                settings.getInt("holdtypeonhold",
                                        settings.holdType);
            settings.holdType =
                settings.getInt("holdtype",
                                        settings.holdType);

            settings.muteOnHold =
                settings.getInt("muteonhold",
                                        settings.muteOnHold);

            settings.holdExplicit =
                settings.getInt("holdexplicite",
                                        settings.holdExplicit);
            settings.defMute =
                settings.getInt("defmute",
                                        settings.defMute);
            settings.defSetMuted =
                settings.getInt("defsetmuted",
                                        settings.defSetMuted);
            settings.defSetHolded =
                settings.getInt("defsetholded",
                                        settings.defSetHolded);
            settings.defSetHoldedVideo =
                settings.getInt("defsetholdedvideo",
                                        settings.defSetHoldedVideo);

            settings.keepVideoSdpOnHold =
                settings.getInt("keepvideosdponhold",
                                        settings.keepVideoSdpOnHold);

            PhoneEngine2.allowCallRedirect =
                settings.getInt("allowcallredirect",
                                        PhoneEngine2.allowCallRedirect);
            PhoneEngine2.useUpnp =
                settings.getInt("upnpnat",
                                        PhoneEngine2.useUpnp);

            PhoneEngine2.checkVolumeLevel =
                settings.getInt("checkvolumelevel",
                                        PhoneEngine2.checkVolumeLevel);

            PhoneEngine2.useCommDevice =
                settings.getInt("usecommdevice",
                                        PhoneEngine2.useCommDevice);

            // usecommdevice 0 sets focusAudio 1 and 1 sets 2; other values keep it. focusaudio,
            // read later, can override this.
            if (PhoneEngine2.useCommDevice == 0) {
                settings.focusAudio = 1;
            } else if (PhoneEngine2.useCommDevice == 1) {
                settings.focusAudio = 2;
            }

            // While disableSameCall is negative, a default is chosen by build type: 1 for service,
            // gateway, desktop and embedded builds, 0 for web, API and SDK builds. The key read
            // next overrides that default.
            if (PhoneEngine2.disableSameCall < 0) {
                if (PhoneEngine2.isServiceBuild || PhoneEngine2.isGatewayBuild) {
                    PhoneEngine2.disableSameCall = 1;
                } else if (PhoneEngine2.isWebBuild || PhoneEngine2.isApiBuild || PhoneEngine2.isSdkBuild) {
                    PhoneEngine2.disableSameCall = 0;
                } else if (PhoneEngine2.isDesktopBuild ||
                           PhoneEngine2.isEmbeddedBuild) {
                    PhoneEngine2.disableSameCall = 1;
                }
            }
            PhoneEngine2.disableSameCall =
                 settings.getInt("disablesamecall",
                                         PhoneEngine2.disableSameCall);

            settings.forceReregister =
                settings.getInt("forcereregister",
                                        settings.forceReregister);
            settings.enableIpv6 =
                settings.getBoolean("enableipv6",
                                  settings.enableIpv6);
            settings.searchForLocalAddress =
                settings.getInt("searchforlocaladdress",
                                        settings.searchForLocalAddress);
            settings.acceptHoldChange =
                settings.getInt("acceptholdchange",
                                        settings.acceptHoldChange);
            settings.addContactToRoute =
                settings.getInt("addcontacttoroute",
                                        settings.addContactToRoute);
            settings.httpContentLength =
                settings.getInt("httpcontentlength",
                                        settings.httpContentLength);
            settings.playbackStreamFormat =
                settings.getInt("playbacksteamformat",
                                        settings.playbackStreamFormat);
            settings.realtimePlayback =
                settings.getInt("realtimeplayback",
                                        settings.realtimePlayback);

            settings.voiceRecording = settings.getInt("voicerecording", settings.voiceRecording);
            // When voicerecording is set, its value becomes the remembered last value and is saved
            // if it changed. When it is absent, the saved last value is loaded; if that is below 1
            // and differs from voiceRecording, it is replaced by voiceRecording and saved.
            // Example: key absent, saved last 0 and voiceRecording 2 give last 2, which is saved.
            if (settings.getString("voicerecording", "").length() > 0) {
                if (settings.lastEpVoiceRecording != settings.voiceRecording) {
                    settings.lastEpVoiceRecording = settings.voiceRecording;
                    settings.saveInt("lastepvoicerecording", settings.lastEpVoiceRecording);
                }
            } else {
                // load last used ep settings
                settings.lastEpVoiceRecording =
                    settings.getInt("lastepvoicerecording", settings.lastEpVoiceRecording);
                if (settings.lastEpVoiceRecording < 1) {
                    if (settings.lastEpVoiceRecording != settings.voiceRecording) {
                        settings.lastEpVoiceRecording = settings.voiceRecording;
                        settings.saveInt("lastepvoicerecording",
                                         settings.lastEpVoiceRecording);
                    }
                }
            }

            settings.uploadKeepMode = settings.getInt("keeprecfiles", settings.uploadKeepMode);

            // On Android, androidvoicerecording, when present, sets voiceRecording directly: true
            // gives 1, anything else 0.
            if (PhoneEngine2.isAndroid &&
                             settings.getString("androidvoicerecording", "").length() > 0)
                if (settings.getBoolean("androidvoicerecording", false))
                    settings.voiceRecording = 1;
                else
                    settings.voiceRecording = 0;

            String voiceRecUpload = settings.getString("voicerecupload",
                                   "").trim();
            // setVoiceRecUpload is called only for a non-empty value, so an absent key keeps the
            // previous upload target.
            if (voiceRecUpload.length() > 0)
                settings.setVoiceRecUpload(voiceRecUpload);

            settings.voiceRecFormat = settings.getInt("voicerecformat",
                                                  settings.voiceRecFormat);
            settings.syncVoiceRec = settings.getInt("syncvoicerec",
                                                  settings.syncVoiceRec);
            settings.maxVoiceRecDiff = settings.getInt("maxvoicerecdiff",
                                                  settings.maxVoiceRecDiff);

            // Synchronized voice recording needs audio streams level 3 or more; below that it is
            // forced off after its key was read.
            if (settings.enableAudioStreams < 3) {
                settings.syncVoiceRec = 0;
            }

            settings.voiceRecordingBuff =
                settings.getInt("voicerecordingbuff",
                                        settings.voiceRecordingBuff);

            settings.voiceRecFilename =
                settings.getInt("voicerecfilename",
                                        settings.voiceRecFilename);

            settings.voiceRecordingUploadSec =
                settings.getInt("voicerecordinguploadsec",
                                        settings.voiceRecordingUploadSec);

            // ftpretry and uploadretry set the same field; uploadretry is read second and wins.
            settings.uploadRetry =
                settings.getInt("ftpretry", settings.uploadRetry);
            settings.uploadRetry =
                settings.getInt("uploadretry", settings.uploadRetry);

            settings.httpUploadMode =
                settings.getInt("httpuploadmode",
                                        settings.httpUploadMode);

            settings.voiceRecFilenamePrefix =
                settings.getString("voicerecfilenameprefix",
                                  settings.voiceRecFilenamePrefix);

            settings.altHttpUploadUrl =
                settings.getString("voicerecftp_addr",
                                  settings.altHttpUploadUrl).trim();

            settings.httpUploadUrl =
                settings.getString("voicerechttp_addr",
                                  settings.httpUploadUrl).trim();

            settings.httpRecStreaming =
                settings.getInt("httprecstreaming",
                                        settings.httpRecStreaming);

            settings.waitForUnregister =
                settings.getLong("waitforunregister", settings.waitForUnregister);

            settings.unregExtraAccounts =
                settings.getInt("unregextraccounts", settings.unregExtraAccounts);

            settings.clearCredentialsOnUnreg =
                settings.getInt("clearcredentialsonunreg",
                                        settings.clearCredentialsOnUnreg);

            settings.disconUnregister =
                settings.getInt("disconunregister", settings.disconUnregister);

            settings.callerIdDisplay =
                settings.getInt("calleriddisplay", settings.callerIdDisplay);

            PhoneEngine2.autoUnregister =
                settings.getLong("autounregister", PhoneEngine2.autoUnregister);

            settings.rejectAction =
                settings.getInt("rejectaction", settings.rejectAction);

            settings.useHttpProxy =
                settings.getInt("usehttpproxy", settings.useHttpProxy);
            settings.useHttpProxy =
                settings.getInt("use_httpproxy", settings.useHttpProxy);

            settings.httpMode =
                settings.getInt("httpmode", settings.httpMode);

            settings.favorizeContactAddr =
                settings.getInt("favorizecontactaddr",
                                        settings.favorizeContactAddr);

            settings.checkTargetBranch =
                settings.getInt("checktargetbranch",
                                        settings.checkTargetBranch);

            settings.contactAddress =
                settings.getInt("contactaddress", settings.contactAddress);

            settings.contactAddressTransport = settings.getInt("contactaddresstransport",
                                                  settings.contactAddressTransport);
            settings.contactAddressFailback = settings.getInt("contactaddressfailback",
                                                  settings.contactAddressFailback);

            settings.unbindBeforeReregister =
                settings.getInt("unbindbeforereregister",
                                        settings.unbindBeforeReregister);
            settings.maxQueueSize =
                settings.getInt("audioqueuemaxsize",
                                        settings.maxQueueSize);

            settings.audioRecThread =
                settings.getInt("audiorecthread",
                                        settings.audioRecThread);
            settings.audioPlayThread =
                settings.getInt("audioplaythread",
                                        settings.audioPlayThread);
            settings.audioPlayThread2 =
                settings.getInt("audioplaythread2",
                                        settings.audioPlayThread2);
            settings.asyncAudioOpen =
                settings.getInt("asyncaudioopen",
                                        settings.asyncAudioOpen);
            settings.disconOnTransfer =
                settings.getInt("discontransfer",
                                        settings.disconOnTransfer);
            settings.allowVendorServices =
                settings.getInt("allowmizuservices",
                                        settings.allowVendorServices);
            settings.checkSubscriptionState =
                settings.getInt("checksubscriptionstate",
                                        settings.checkSubscriptionState);
            settings.ackForAuthRequest =
                settings.getInt("ackforauthrequest",
                                        settings.ackForAuthRequest);

            settings.timerInterval =
                settings.getLong("timer", settings.timerInterval);
            // timer below 1 falls back to 10.
            if (settings.timerInterval < 1)
                settings.timerInterval = 10;

            settings.timer2Interval =
                settings.getLong("timer2", settings.timer2Interval);
            // timer2 outside 1 to 1000 falls back to 10. Any other value also sets idleTimeout to
            // timer2 times 12000. Example: timer2 5 gives idleTimeout 60000; idletimeut, read
            // later, can still override it.
            if (settings.timer2Interval < 1 || settings.timer2Interval > 1000)
                settings.timer2Interval = 10;

            if (settings.timer2Interval != 10)
                settings.idleTimeout = settings.timer2Interval * 12000;

            settings.audioRecorder =
                settings.getInt("audiorecorder", settings.audioRecorder);
            settings.useRoutingApi =
                settings.getInt("useroutingapi", settings.useRoutingApi);

            settings.audioPlayer =
                settings.getInt("audioplayer", settings.audioPlayer);
            settings.speakerphonePlayer =
                settings.getInt("speakerphoneplayer", settings.speakerphonePlayer);

            settings.speakerphoneOutput =
                settings.getInt("speakerphoneoutput", settings.speakerphoneOutput);

            settings.incomingCallAlert =
                settings.getInt("incomingcallalert", settings.incomingCallAlert);

            settings.forceWifi =
                settings.getInt("forcewifi", settings.forceWifi);

            settings.honorDataSaver =
                settings.getInt("honordatasaver", settings.honorDataSaver);

            settings.honorDnd =
                settings.getInt("honordnd", settings.honorDnd);

            settings.dndExceptions =
                settings.getString("dndexceptions", settings.dndExceptions);

            settings.honorAirplane =
                settings.getInt("honorairplan", settings.honorAirplane);

            settings.aSpeakerMode =
                settings.getInt("aspeakermode", settings.aSpeakerMode);

            settings.autoUseBluetooth =
                settings.getInt("autousebluetooth", settings.autoUseBluetooth);

            settings.acceptHeader = settings.getString("acceptheader", settings.acceptHeader);

            settings.allowEventsHeader =
                settings.getString("alloweventsheader", settings.allowEventsHeader);

            // charset_sip is read after charset and wins.
            PhoneEngine2.charsetSip =
                settings.getString("charset", PhoneEngine2.charsetSip);
            PhoneEngine2.charsetSip =
                settings.getString("charset_sip", PhoneEngine2.charsetSip);
            PhoneEngine2.charsetBytes =
                settings.getString("charset_bytes", PhoneEngine2.charsetBytes);
            PhoneEngine2.charsetMedia =
                settings.getString("charset_media", PhoneEngine2.charsetMedia);

            // fall back to a supported charset
            if (PhoneEngine2.charsetSip.length() > 0) {
                // A charset name Java does not support is replaced: anything other than UTF-8
                // falls back to UTF-8, UTF-8 itself falls back to ISO-8859-1, and if that is
                // unsupported too the name is cleared. Charset.isSupported throws for
                // syntactically illegal names; that is caught and logged, and the name stays as
                // given.
                try {
                    if (!Charset.isSupported(PhoneEngine2.charsetSip)) {
                        if (!PhoneEngine2.charsetSip.equalsIgnoreCase("UTF-8")) {
                            PhoneEngine2.charsetSip = "UTF-8";
                        } else {
                            PhoneEngine2.charsetSip = "ISO-8859-1";
                        }

                        if (!Charset.isSupported(PhoneEngine2.charsetSip)) {
                          PhoneEngine2.charsetSip = "";
                        }
                    }
                } catch (Throwable thr5) {
                    settings.logExceptionDetail(5, "phone.charset_sip not supported", thr5);
                }
            }
            // Same fallback for charset_bytes; charset_media is not checked.
            if (PhoneEngine2.charsetBytes.length() > 0) {
                try {
                    if (!Charset.isSupported(PhoneEngine2.charsetBytes)) {
                        if (!PhoneEngine2.charsetBytes.equalsIgnoreCase("UTF-8")) {
                            PhoneEngine2.charsetBytes = "UTF-8";
                        } else {
                            PhoneEngine2.charsetBytes = "ISO-8859-1";
                        }

                        if (!Charset.isSupported(PhoneEngine2.charsetBytes)) {
                          PhoneEngine2.charsetBytes = "";
                        }
                    }
                } catch (Throwable thr5) {
                    settings.logExceptionDetail(5, "phone.charset_bytes not supported", thr5);
                }
            }

            // focusaudio can replace the value derived from usecommdevice above.
            settings.focusAudio =
                settings.getInt("focusaudio",
                                        settings.focusAudio);

            settings.speakerMode =
                settings.getInt("speakermode", settings.speakerMode);

            // rtcp and prack are read second and win over enablertcp and enableprack.
            settings.enableRtcp = settings.getBoolean("enablertcp",
                                                             settings.enableRtcp);
            settings.enableRtcp = settings.getBoolean("rtcp",
                                                             settings.enableRtcp);

            settings.enablePrack = settings.getBoolean("enableprack",
                                                             settings.enablePrack);
            settings.enablePrack = settings.getBoolean("prack",
                                                             settings.enablePrack);

            settings.sendSessionId = settings.getInt("sessionid",
                                                  settings.sendSessionId);
            settings.sendSessionId = settings.getInt("sendsessionid",
                                                  settings.sendSessionId);
            settings.sendRegistrationEvent = settings.getBoolean("sendregistrationevent",
                                            settings.sendRegistrationEvent);

            PhoneEngine2.alternateLocalPorts = settings.getString("alternatelocalports", PhoneEngine2.alternateLocalPorts);

            settings.hasConnect = settings.getBoolean("hasconnect",
                                            settings.hasConnect);
            PhoneEngine2.hasGui = settings.getBoolean("hasgui", PhoneEngine2.hasGui);
            settings.localAddrFromSock =
                settings.getInt("localaddrfromsock",
                                        settings.localAddrFromSock);
            settings.udpConnect = settings.getInt("udpconnect",
                                                  settings.udpConnect);
            settings.optionsAnswer = settings.getInt("optionsanswer",
                                                  settings.optionsAnswer);
            settings.voicemail = settings.getInt("voicemail",
                                                  settings.voicemail);
            settings.voicemailFailed = settings.getInt("voicemailfailed",
                                                  settings.voicemailFailed);
            // adbtlc triggers one of two phone API calls for the codes 741 and 914; any other
            // value, the default 0 included, does nothing.
            int adbCode = settings.getInt("adbtlc", 0);
            if (adbCode == 741) {
                phone.API_SetBChange();
            } else if (adbCode == 914) {
                phone.API_SetAChange();
            }
            // Voicemail is forced off below licence level 30, after its key was read.
            if (PhoneEngine2.licenseLevel < 30) {
                settings.voicemail = 0;
            }

            PhoneEngine2.voicemailNum =
                settings.getString("voicemailnum",
                                  PhoneEngine2.voicemailNum);
            settings.mustConnect = settings.getBoolean("mustconnect",
                                            settings.mustConnect);
            settings.preferUserSettings = settings.getBoolean("preferusersettings",
                                            settings.preferUserSettings);
            settings.hasHold = settings.getBoolean("hashold", settings.hasHold);
            settings.hasMute = settings.getBoolean("hasmute",
                                            settings.hasMute);
            settings.checkSrvRecords = settings.getInt("checksrvrecords",
                                                  settings.checkSrvRecords);
            settings.checkMultiARecords = settings.getInt("checkmultiarecords",
                                                  settings.checkMultiARecords);
            settings.dnsCanFailover = settings.getInt("dnscanfailower",
                                                  settings.dnsCanFailover);
            settings.dnsCanFailover = settings.getInt("srvcanfailower",
                                                  settings.dnsCanFailover);
            settings.srvAllWeight =
                settings.getInt("srvallweight", settings.srvAllWeight);
            settings.hasRedial = settings.getBoolean("hasredial",
                                            settings.hasRedial);
            settings.useAudioDevicePlayback =
                settings.getBoolean("useaudiodeviceplayback", settings.useAudioDevicePlayback);
            // checkmicrophone 2 turns useAudioDeviceRecord on and -1 turns it off; other values
            // leave it.
            settings.checkMicrophone = settings.getInt("checkmicrophone", settings.checkMicrophone);
            if (settings.checkMicrophone == 2) {
                settings.useAudioDeviceRecord = true;
            } else if (settings.checkMicrophone == -1) {
                settings.useAudioDeviceRecord = false;
            }
            // An explicit useaudiodevicerecord adjusts both values. true or false set the flag and
            // move checkMicrophone out of a conflicting state: -1 becomes 0 when true, 2 becomes 1
            // when false. The numbers -1 to 2 set both: -1 gives off and 0, 0 gives on and 0, 1
            // gives on and 1, 2 gives on and 2. Any other text keeps the getBoolean result and
            // leaves checkMicrophone.
            if (settings.getString("useaudiodevicerecord", "").length() > 0) {
                settings.useAudioDeviceRecord = settings.getBoolean("useaudiodevicerecord", settings.useAudioDeviceRecord);
                String audioDeviceRecord = settings.getString("useaudiodevicerecord", "");

                if (audioDeviceRecord.equalsIgnoreCase("false") || audioDeviceRecord.equalsIgnoreCase("true")) {
                    if (settings.useAudioDeviceRecord && settings.checkMicrophone == -1) {
                        settings.checkMicrophone = 0;
                    } else if (!settings.useAudioDeviceRecord && settings.checkMicrophone == 2) {
                        settings.checkMicrophone = 1;
                    }
                } else if (audioDeviceRecord.equals("-1") || audioDeviceRecord.equals("0") || audioDeviceRecord.equals("1") || audioDeviceRecord.equals("2")) {
                    switch (PhoneEngine2.toInt(audioDeviceRecord, -2)) {
                    case -1:
                        settings.useAudioDeviceRecord = false;
                        settings.checkMicrophone = 0;
                        break;
                    case 0:
                        settings.useAudioDeviceRecord = true;
                        settings.checkMicrophone = 0;
                        break;
                    case 1:
                        settings.useAudioDeviceRecord = true;
                        settings.checkMicrophone = 1;
                        break;
                    case 2:
                        settings.useAudioDeviceRecord = true;
                        settings.checkMicrophone = 2;
                        break;
                    }
                }
            }
            settings.hasConference = settings.getBoolean("hasconference",
                                            settings.hasConference);
            settings.hasAudio = settings.getBoolean("hasaudio",
                                            settings.hasAudio);
            PhoneEngine2.logToConsole = settings.getInt("logtoconsole", PhoneEngine2.logToConsole);

            settings.changeAudioDevImmediate =
                settings.getBoolean("changeaudiodevimmediate",
                                  settings.changeAudioDevImmediate);
            settings.forceGc =
                settings.getInt("forcegc", settings.forceGc);
            settings.invRecordRoute =
                settings.getBoolean("invrecordroute",
                                  settings.invRecordRoute);
            settings.changeSpToRing =
                settings.getInt("changesptoring",
                                        settings.changeSpToRing);
            PhoneEngine2.sendSessionProgress =
                settings.getInt("sendsessionprogress", PhoneEngine2.sendSessionProgress);
            settings.discCode =
                settings.getInt("disccode",
                                        settings.discCode);
            settings.disableLocalhostQuery =
                settings.getInt("disablelocalhostquery",
                                        settings.disableLocalhostQuery);
            settings.userRejectDiscCode =
                settings.getInt("userrejectdisccode",
                                        settings.userRejectDiscCode);
            settings.keepAliveInterval =
                settings.getLong("keepaliveival", settings.keepAliveInterval);
            // sipkeepalive set to false zeroes the SIP keep-alive interval after keepaliveival was
            // read.
            if (!settings.getBoolean("sipkeepalive", true))
                settings.keepAliveInterval = 0;
            settings.rtpKeepAliveInterval =
                settings.getLong("rtpkeepaliveival",
                                        settings.rtpKeepAliveInterval);

            settings.keepAliveType =
                settings.getInt("keepalivetype",
                                        settings.keepAliveType);
            settings.presenceExpire =
                settings.getLong("presenceexpiresec",
                                        settings.presenceExpire);
            settings.presenceExpire =
                settings.getLong("presenceexpire",
                                        settings.presenceExpire);
            // ringtimeout is read after ringtimeot and wins.
            settings.ringTimeout =
                settings.getLong("ringtimeot",
                                        settings.ringTimeout);
            settings.ringTimeout =
                settings.getLong("ringtimeout",
                                        settings.ringTimeout);
            settings.callTimeout =
                settings.getLong("calltimeout", settings.callTimeout);
            // A callTimeout below 1 means a maximum call duration of 18 hours, 64,800,000 ms;
            // otherwise callTimeout itself is the limit.
            if (settings.callTimeout < 1)
                settings.maxCallDuration = 18L * 60 * 60 * 1000;
            else
                settings.maxCallDuration = settings.callTimeout;
            settings.idleTimeout =
                settings.getLong("idletimeut",
                                        settings.idleTimeout);

            // Four spellings are read in turn; incomingcallpopup is last and wins.
            settings.incomingCallPopup =
                settings.getInt("hasincomigcall",
                                        settings.incomingCallPopup);
            settings.incomingCallPopup =
                settings.getInt("hasincomingcall",
                                        settings.incomingCallPopup);
            settings.incomingCallPopup =
                settings.getInt("hasincomingcallpopup",
                                        settings.incomingCallPopup);
            settings.incomingCallPopup =
                settings.getInt("incomingcallpopup",
                                        settings.incomingCallPopup);
            settings.hasLogo =
                settings.getBoolean("haslogo",
                                  settings.hasLogo);

            settings.stereoMode = settings.getBoolean("stereomode",
                                            settings.stereoMode);
            settings.startRecordingFirst =
                settings.getBoolean("startrecordingfirst",
                                  settings.startRecordingFirst);
            settings.enableAecOnMac =
                settings.getBoolean("enableaeconmac",
                                  settings.enableAecOnMac);
            settings.opusOnMac32Bit = settings.getBoolean("opusonmac32bit",
                                            settings.opusOnMac32Bit);

            settings.sendRtpOnMuted = settings.getBoolean("sendrtponmuted",
                                            settings.sendRtpOnMuted);
            settings.checkHeadset = settings.getBoolean("checkheadset",
                                            settings.checkHeadset);

            PhoneEngine2.fcmSent = settings.getInt("fcmsent",
                                                      PhoneEngine2.fcmSent);
            settings.sendRtpOnFailed = settings.getInt("sendrtponfailed",
                                                  settings.sendRtpOnFailed);
            settings.sendRtpOnDisabled = settings.getInt("sendrtpondisabled",
                                                  settings.sendRtpOnDisabled);

            String sMessageDlg = settings.getString("messagedlg", "");
            // A non-empty messagedlg is shown in a modal dialog, which holds up startup until the
            // user closes it.
            if (sMessageDlg.length() > 0)
                JOptionPane.showConfirmDialog(null, sMessageDlg,
                        "Quarivia -Message",
                        JOptionPane.DEFAULT_OPTION);

            settings.sendMac =
                settings.getBoolean("sendmac", settings.sendMac);
            settings.sendSipLine =
                settings.getString("sendsipline", settings.sendSipLine);

            settings.ringtone = settings.getString("ringtone",
                                            settings.ringtone);
            settings.ringtoneOut = settings.getString("ringtoneout",
                                            settings.ringtoneOut);

            settings.playDtmfSound =
                settings.getInt("playdtmfsound", settings.playDtmfSound);
            settings.beepOnConnect =
                settings.getInt("beeponconnect",
                                        settings.beepOnConnect);
            settings.beepOnIncoming =
                settings.getInt("beeponincoming",
                                        settings.beepOnIncoming);

            settings.ringInCall =
                settings.getInt("ringincall",
                                        settings.ringInCall);

            settings.geolocation =
                settings.getInt("geolocation",
                                        settings.geolocation);
            settings.altExternPublicIp =
                settings.getInt("altexternpublicip",
                                        settings.altExternPublicIp);

            settings.extCheckLocalIp =
                settings.getInt("extchecklocalip",
                                        settings.extCheckLocalIp);

            settings.beepType =
                settings.getInt("beeptype",
                                        settings.beepType);

            settings.vadStatInterval =
                settings.getLong("vadstat_ival",
                                        settings.vadStatInterval);

            settings.enableNoMicVoiceWarning =
                settings.getInt("enablenomicvoicewarning",
                                        settings.enableNoMicVoiceWarning);

            settings.vadStat =
                settings.getInt("vadstat",
                                        settings.vadStat);
            // vadStat 1 is raised to 2 on compatibility levels above 1500. With vadStat above 1,
            // vad becomes 4 unless it is already 1 or 4 and up; the alwaysvad and vad keys read
            // next can still override it.
            if (settings.vadStat == 1 && settings.getCompatLevel() > 1500) {
              settings.vadStat = 2;
            }

            if (settings.vadStat > 1 && settings.vad < 4 && settings.vad != 1)
                settings.vad = 4;

            settings.vad =
                settings.getInt("alwaysvad",
                                        settings.vad);
            settings.vad =
                settings.getInt("vad",
                                        settings.vad);

            settings.forceVad =
                settings.getInt("forcevad",
                                        settings.forceVad);

            settings.vadByLine =
                settings.getInt("vadbyline",
                                        settings.vadByLine);

            settings.proximitySensor =
                settings.getInt("proximitysensor",
                                        settings.proximitySensor);

            settings.plc =
                settings.getBoolean("plc",
                                  settings.plc);

            settings.aec =
                settings.getInt("aec",
                                        settings.aec);

            // aec2 defaults to 1. Below 1 it turns fast AEC off; above 1 it sets aecFast 2, and
            // above 2 also aecVolume 2; at exactly 1, an aec above 2 sets aecFast 2. Fast mode 1
            // with AEC on but unsupported moves to 2. The aec_fast and aec_volume keys then
            // override, and fast mode 1 without AEC is cleared at the end.
            int aec2 =
                settings.getInt("aec2", 1);

            if (aec2 < 1) {
                settings.aecFast = 0;
            } else if (aec2 > 1) {
                settings.aecFast = 2;
                if (aec2 > 2) {
                    settings.aecVolume = 2;
                }
            } else if (settings.aec > 2) {
                settings.aecFast = 2;
            }
            if (settings.aecFast == 1 && settings.aec > 0 &&
                !settings.isAecSupported()) {
              settings.aecFast = 2;
            }

            settings.aecFast =
                settings.getInt("aec_fast", settings.aecFast);
            settings.aecVolume =
                settings.getInt("aec_volume", settings.aecVolume);

            if (settings.aec < 1 && settings.aecFast == 1) {
               settings.aecFast = 0;
            }

            settings.denoise =
                settings.getInt("denoise",
                                        settings.denoise);
            settings.silenceSupress =
                settings.getInt("silencesupress",
                                        settings.silenceSupress);
            // silenceSupress -1 means automatic: it becomes 0, or 1 on compatibility levels above
            // 1000 when the link state is below 1 and silenceSupressForce is not 0.
            // silencesupressforce, read next, then overrides: 0 forces off, 1 forces on, other
            // values keep the result. Example: -1 on a slow link with force -1 gives 1.
            if (settings.silenceSupress == -1) {
                settings.silenceSupress = 0;
                if (settings.getCompatLevel() > 1000 &&
                    settings.getLinkState() < 1 &&
                    settings.silenceSupressForce != 0) {
                    //auto enable silence supress
                    phone.PutToDebugLog(5,
                        "EVENT, auto enable silence supress on slow network");
                    settings.silenceSupress = 1;
                }
            }

            settings.silenceSupressForce =
                settings.getInt("silencesupressforce",
                                        settings.silenceSupressForce);

            if (settings.silenceSupressForce == 0) {
                settings.silenceSupress = 0;
            } else if (settings.silenceSupressForce == 1) {
                settings.silenceSupress = 1;
            }

            // On compatibility levels above 2000 the audio filter mode is raised to at least 3.
            if (PhoneEngine2.audioFilterMode < 3 && settings.getCompatLevel() > 2000) {
                PhoneEngine2.audioFilterMode = 3;
            }

            settings.agc =
                settings.getInt("agc",
                                        settings.agc);
            settings.denoise =
                settings.getInt("denoise",
                                        settings.denoise);

            // silencesupress_fast defaults to the current silenceSupress rather than to its own
            // previous value, so an absent key copies silenceSupress.
            settings.silenceSupressFast = settings.getInt("silencesupress_fast",
                                                  settings.silenceSupress);

            settings.agc =
                settings.getInt("agc",
                                        settings.agc);
            settings.agcFast =
                settings.getInt("agc_fast",
                                        settings.agcFast);

            // Without AEC support, and with aec below 3, AEC, denoise, silence suppression and AGC
            // are switched off together; aec 3 or more keeps them.
            if (settings.aec < 3 && !settings.isAecSupported()) {
                // DISABLE AEC
                phone.PutToDebugLog(5,
                                    "EVENT, aeccfg aec dis 0");
                settings.aec = 0;
                settings.denoise = 0;
                settings.silenceSupress = 0;
                settings.agc = 0;
            }

            settings.codecFrameCount =
                settings.getInt("codecframecount", settings.codecFrameCount);

            settings.useLastRecvFrameCount =
                settings.getInt("uselastrecvframecount", settings.useLastRecvFrameCount);

            settings.ptime =
                settings.getInt("ptime", settings.ptime);

            settings.incCodecFrameCount =
                settings.getInt("inccodecframecount",
                                        settings.incCodecFrameCount);
            settings.incCodecFrameCountHttp =
                settings.getInt("inccodecframecounthttp",
                                        settings.incCodecFrameCountHttp);

            settings.autoServerSelect =
                settings.getBoolean("autoserverselect",
                                  settings.autoServerSelect);

            settings.hasVolume =
                settings.getInt("hasvolume",
                                        settings.hasVolume);
            String displayVolumeControls = settings.getString("displayvolumecontrols", "");
            // displayvolumecontrols false hides the volume controls; true only raises hasVolume to
            // 1 when below 1, keeping any higher level.
            if (displayVolumeControls.equalsIgnoreCase("false")) {
                settings.hasVolume = 0;
            } else if (displayVolumeControls.equalsIgnoreCase("true")) {
                // only set if it is not already true
                if (settings.hasVolume < 1)
                    settings.hasVolume = 1;
            }

            // textmessaging and haschat default to -2, which marks them absent. textmessaging of
            // -1 or more is used directly. Otherwise haschat 0 to 4 maps to 0, 3, 5, 6 and -1.
            // Example: haschat 2 gives textMessaging 5, and haschat 7 changes nothing.
            int hasChat = settings.getInt("haschat", -2);
            int textMessagingValue = settings.getInt("textmessaging",
                                              -2);
            if (textMessagingValue >= -1) {
                PhoneEngine2.textMessaging = textMessagingValue;
            } else if (hasChat >= 0) {
                switch (hasChat) {
                case 0:
                    PhoneEngine2.textMessaging = 0;
                    break;
                case 1:
                    PhoneEngine2.textMessaging = 3;
                    break;
                case 2:
                    PhoneEngine2.textMessaging = 5;
                    break;
                case 3:
                    PhoneEngine2.textMessaging = 6;
                    break;
                case 4:
                    PhoneEngine2.textMessaging = -1;
                    break;
                }

            }

            settings.hasCall =
                settings.getInt("hascall",
                                        settings.hasCall);
            settings.volumeIcons =
                settings.getInt("volumeicons",
                                        settings.volumeIcons);

            settings.pwdEncrypted =
                settings.getInt("pwdencrypted",
                                        settings.pwdEncrypted);

            PhoneEngine2.encryptionMethod =
                settings.getInt("encryptionmethod",
                                        PhoneEngine2.encryptionMethod);
            PhoneEngine2.encryptionSeries =
                settings.getInt("encryptionseries",
                                        PhoneEngine2.encryptionSeries);
            // An encryption series above 1 is applied right after it is read.
            if (PhoneEngine2.encryptionSeries > 1) {
                settings.applyEncryptionSeries();
            }

            settings.aecRecBuffCount =
                settings.getInt("aecrecbuffcount",
                                        settings.aecRecBuffCount);

            settings.jsScriptStats =
                settings.getInt("stats",
                                        settings.jsScriptStats);
            settings.jsScriptStats =
                settings.getInt("jsscripstats",
                                        settings.jsScriptStats);
            settings.rtpStat =
                settings.getInt("rtpstat",
                                        settings.rtpStat);

            settings.quariviaToJsMode =
                settings.getInt("webphonetojsmode",
                                        settings.quariviaToJsMode);
            settings.keepDeviceAwakeInCall = settings.getInt("keepdeviceawakeincall", settings.keepDeviceAwakeInCall);

            settings.httpSessionTimeout =
                settings.getLong("httpsessiontimeout",
                                        settings.httpSessionTimeout);

            settings.aecFilterLength =
                settings.getInt("aecfilterlength",
                                        settings.aecFilterLength);
            settings.checkIfSdpReceived =
                settings.getInt("checkifsdpreceived",
                                        settings.checkIfSdpReceived);

            // autocfgsave is read a third time; when it ends at 0, jCheckBox1 is hidden.
            settings.autoCfgSave =
                settings.getInt("autocfgsave",
                                settings.autoCfgSave);

            settings.asyncFileSave =
                settings.getInt("asyncfilesave",
                                settings.asyncFileSave);
            if (settings.autoCfgSave == 0) {
                phone.jCheckBox1.setVisible(false);
            }

            settings.unlockPhone =
                settings.getBoolean("unlockphone",
                                  settings.unlockPhone);

            settings.multilineGui =
                settings.getBoolean("multilinegui",
                                  settings.multilineGui);

            settings.handleAppletStop =
                settings.getBoolean("handleappletstop",
                                  settings.handleAppletStop);

            settings.cpuAlwaysPartialLock = settings.getBoolean("cpualwayspartiallock",
                                            settings.cpuAlwaysPartialLock);
            settings.cpuPartialLock =
                settings.getBoolean("cpupartiallock",
                              settings.cpuPartialLock);

            settings.autoMute =
                settings.getInt("automute",
                                        settings.autoMute);
            settings.enableAutoAccept =
                settings.getInt("enableautoaccept",
                                        settings.enableAutoAccept);
            // The older autoaccept key counts only when enableautoaccept is absent: true maps to
            // 3, anything else to 1.
            if (settings.getString("autoaccept", "").length() > 0 &&
                settings.getString("enableautoaccept", "").length() < 1) {
                if (settings.getBoolean("autoaccept", false))
                    settings.enableAutoAccept = 3;
                else {
                    settings.enableAutoAccept = 1;
                }
            }

            settings.autoAcceptDelay =
                settings.getInt("autoacceptdelay",
                                        settings.autoAcceptDelay);
            // The header name comes from autoacceptsipheader and then autoacceptheader,
            // lower-cased with the default locale each time, so autoacceptheader wins.
            settings.autoAcceptHeader =
                settings.getString("autoacceptsipheader",
                                  settings.autoAcceptHeader).
                toLowerCase(PhoneEngine2.defaultLocale);

            settings.autoAcceptHeader =
             settings.getString("autoacceptheader",
                               settings.autoAcceptHeader).
             toLowerCase(PhoneEngine2.defaultLocale);

            settings.autoIgnore =
                settings.getInt("autoignore",
                                        settings.autoIgnore);
            settings.checkNativeCall =
                settings.getInt("checknativecall",
                                        settings.checkNativeCall);
            PhoneEngine2.nativeCallIntegration =
                settings.getInt("nativecallintegration",
                                        PhoneEngine2.nativeCallIntegration);
            settings.hideAutoCalls =
                settings.getInt("hideautocalls",
                                        settings.hideAutoCalls);
            settings.hideAutoCalls =
                settings.getInt("hideautocall",
                                        settings.hideAutoCalls);
            settings.useNativeAudio =
                settings.getInt("usenativeaudio",
                                        settings.useNativeAudio);
            settings.preInitWinAudio =
                settings.getInt("preinitwinaudio",
                                        settings.preInitWinAudio);
            PhoneEngine2.checkVolumeSettings =
                settings.getInt("checkvolumesettings",
                                        PhoneEngine2.checkVolumeSettings);

            PhoneEngine2.separateChatDiag =
                settings.getInt("separatechatdiag",
                                        PhoneEngine2.separateChatDiag);
            PhoneEngine2.notifyChatId =
                settings.getInt("nitifychatid",
                                        PhoneEngine2.notifyChatId);

            settings.rejectOnPhoneBusy =
                settings.getInt("rejectonphonebusy",
                                        settings.rejectOnPhoneBusy);

            // rejectonvoipbusy is used only when present. 3, which is also getInt's default here,
            // is resolved by compatibility level: 0 below 770, 1 otherwise. 0 sets rejectOnBusy
            // true and anything else false; rejectonbusy, read below, overrides this. Example: 3
            // at level 800 gives 1, so rejectOnBusy is false.
            if (settings.getString("rejectonvoipbusy", "").length() > 0) {
              int rejectOnVoipBusy = settings.getInt("rejectonvoipbusy", 3);
              if (rejectOnVoipBusy == 3) {
                if (settings.getCompatLevel() < 770) {
                  rejectOnVoipBusy = 0;
                } else {
                  rejectOnVoipBusy = 1;
                }
              }
              if (rejectOnVoipBusy == 0) {
                settings.rejectOnBusy = true;
              } else {
                settings.rejectOnBusy = false;
              }
            }

            settings.callForwardOnBusy =
                settings.getString("callforwardonbusy",
                                  settings.callForwardOnBusy).trim();
            settings.callForwardAlways =
                settings.getString("callforwardalways",
                                  settings.callForwardAlways).trim();
            settings.callForwardOnNoAnswer =
                settings.getString("callforwardonnoanswer",
                                  settings.callForwardOnNoAnswer).trim();
            settings.callForwardOnNoAnswerTimeout =
                settings.getInt(
                    "callforwardonnoanswertimeout",
                    settings.callForwardOnNoAnswerTimeout);
            settings.allowTransferNotConnectedCalls =
                settings.getBoolean(
                    "allowtransfernotconnectedcalls",
                    settings.allowTransferNotConnectedCalls);

            settings.rejectOnBusy =
                settings.getBoolean("rejectonbusy",
                                      settings.rejectOnBusy);

            settings.maxSimCalls =
                settings.getInt("maxsimcalls",
                                        settings.maxSimCalls);

            settings.autoHold =
                settings.getInt("autohold",
                                        settings.autoHold);
            settings.detectDtmf =
                settings.getInt("detectdtmf",
                                        settings.detectDtmf);

            // autoanswer_forward picks one incoming-call mode; -1, the default, changes nothing. 0
            // clears forwarding and auto-answer; 1 clears forwarding and turns auto-answer on; 2
            // forwards always, filling an empty target from busy, then auto-answer forward, then
            // no-answer; 3 sets auto-answer forward, filling it from always then busy, and clears
            // always; 4 and 5 clear forwarding and set autoIgnore 1 or 2. Values above 5 do
            // nothing.
            int autoAnswerForwardMode = settings.getInt("autoanswer_forward",
                                              -1);
            if (autoAnswerForwardMode >= 0) {
                if (autoAnswerForwardMode == 0) {
                    settings.callForwardAlways = "";
                    settings.autoAnswerForward = "";
                    settings.callForwardOnNoAnswer = "";
                    settings.autoIgnore = 0;
                    settings.autoAnswer = false;
                } else if (autoAnswerForwardMode == 1) {
                    settings.callForwardAlways = "";
                    settings.autoAnswerForward = "";
                    settings.callForwardOnNoAnswer = "";
                    settings.autoIgnore = 0;
                    settings.autoAnswer = true;
                } else if (autoAnswerForwardMode == 2) {
                    if (settings.callForwardAlways.length() < 1) {
                        settings.callForwardAlways =
                            settings.callForwardOnBusy;
                    }
                    if (settings.callForwardAlways.length() < 1) {
                        settings.callForwardAlways =
                            settings.autoAnswerForward;
                    }
                    if (settings.callForwardAlways.length() < 1) {
                        settings.callForwardAlways =
                            settings.callForwardOnNoAnswer;
                    }
                    settings.autoAnswerForward = "";
                    settings.autoIgnore = 0;
                    settings.autoAnswer = false;
                } else if (autoAnswerForwardMode == 3) {
                    if (settings.autoAnswerForward.length() < 1) {
                        settings.autoAnswerForward = settings.callForwardAlways;
                    }
                    if (settings.autoAnswerForward.length() < 1) {
                        settings.autoAnswerForward = settings.callForwardOnBusy;
                    }
                    settings.callForwardAlways = "";
                    settings.autoIgnore = 0;
                    settings.autoAnswer = false;
                } else if (autoAnswerForwardMode == 4) {
                    settings.callForwardAlways = "";
                    settings.autoAnswerForward = "";
                    settings.autoIgnore = 1;
                    settings.autoAnswer = false;
                } else if (autoAnswerForwardMode == 5) {
                    settings.callForwardAlways = "";
                    settings.autoAnswerForward = "";
                    settings.autoIgnore = 2;
                    settings.autoAnswer = false;
                }
            }

            // counts down and stores the remaining value
            PhoneEngine2.xdidChange = settings.getInt("xdidchange", PhoneEngine2.xdidChange);
            // While above 0, xdidchange is lowered by one and saved on each startup. Example: a
            // saved 3 becomes 2, then 1, then 0 over three starts, and then stays 0.
            if (PhoneEngine2.xdidChange > 0) {
                PhoneEngine2.xdidChange--;
                settings.saveInt("xdidchange",
                                 PhoneEngine2.xdidChange);
            }

            settings.recAudioBuffers =
                settings.getInt("recaudiobuffers",
                                        settings.recAudioBuffers);
            settings.recAudioMode =
                settings.getInt("recaudiomode",
                                        settings.recAudioMode);

            settings.polling =
                settings.getInt("polling",
                                        settings.polling);
            settings.polling =
                settings.getInt("jsscriptpoll",
                                        settings.polling);
            // initialPolling keeps the polling mode chosen at startup, after both polling keys.
            settings.initialPolling =
                settings.polling;

            // Four spellings of the events flag; javascriptevents is read last and wins.
            settings.jsEvents =
                settings.getInt("events",
                                        settings.jsEvents);
            settings.jsEvents =
                settings.getInt("jsscriptevents",
                                        settings.jsEvents);
            settings.jsEvents =
                settings.getInt("jsscriptevent",
                                        settings.jsEvents);
            settings.jsEvents =
                settings.getInt("javascriptevents",
                                        settings.jsEvents);

            settings.setFinalCodec =
                settings.getInt("setfinalcodec",
                                        settings.setFinalCodec);

            settings.ignorePrevHoldState =
               settings.getInt("ignoreprevholdstate",
                                        settings.ignorePrevHoldState);
            settings.dtmfMode =
                settings.getInt("dtmfmode",
                                        settings.dtmfMode);
            settings.dtmfWait =
                settings.getInt("dtmfwait",
                                        settings.dtmfWait);

            // Call receiver mode
            settings.callReceiver = settings.getInt("callreceiver",
                                              settings.callReceiver);

            int backgroundCalls = settings.getInt("backgroundcalls", -2);
            // backgroundcalls, when present, maps onto callReceiver: -1 gives -1, 1 gives 2, and 0
            // gives 1 unless callReceiver is already 0. Absent (-2) or other values keep the
            // callreceiver result.
            if (backgroundCalls >= -1) {
                switch (backgroundCalls) {
                case -1:
                    settings.callReceiver = -1;
                    break;
                case 0:
                    if (settings.callReceiver != 0)
                        settings.callReceiver = 1;
                    break;
                case 1:
                    settings.callReceiver = 2;
                    break;
                }
            }

            // Push Type
            settings.pushType = settings.getInt("pushtype", settings.pushType);

            // Send early DTMF
            settings.sendEarlyDtmfText = settings.getString("sendearlydtmf", settings.sendEarlyDtmfText);
            // sendearlydtmf is read both as text and as a number, into two separate fields.
            settings.sendEarlyDtmf = settings.getInt("sendearlydtmf", settings.sendEarlyDtmf);

            settings.pcmaEncMode = settings.getInt("pcmaencmode", settings.pcmaEncMode);

            settings.mediaTimeout =
                settings.getLong("mediatimeout",
                                        settings.mediaTimeout);
            // With no media timeout, mediatimeoutnotify defaults to 0 instead of the current
            // value, so an absent key clears it.
            if (settings.mediaTimeout < 1) {
                settings.mediaTimeoutNotify = settings.getInt("mediatimeoutnotify", 0);
            } else {
                settings.mediaTimeoutNotify = settings.getLong("mediatimeoutnotify", settings.mediaTimeoutNotify);
            }

            settings.maxSipMessageSize =
                settings.getInt("maxsipmessagesize", settings.maxSipMessageSize);

            PhoneEngine2.normalizeNumber =
                settings.getInt("normalizenumber", PhoneEngine2.normalizeNumber);
            settings.canCloseAudioLine = settings.getInt("cancloseaudioline", settings.canCloseAudioLine);
            settings.noStopRing = settings.getInt("nostopring", settings.noStopRing);

            settings.stopRingBeforePlay =
                settings.getInt("stopringbeforeplay", settings.stopRingBeforePlay);

            settings.singleAudioStream =
                settings.getInt("singleaudiostream", settings.singleAudioStream);
            settings.forceSingleAudioStream = settings.getInt("forcesingleautiostream", settings.forceSingleAudioStream);
            settings.strictAudioCheck =
                settings.getInt("strictaudiocheck", settings.strictAudioCheck);

            settings.jsAsyncSend = settings.getInt("jsasyncsend", settings.jsAsyncSend);

            settings.separateAudioPlayerForEp = settings.getInt("separateaudioplayerforep", settings.separateAudioPlayerForEp);

            settings.dnsLookup = settings.getInt("dnslookup", settings.dnsLookup);
            settings.saveDnsResults = settings.getInt("savednsresults", settings.saveDnsResults);

            settings.waitForClose =
                settings.getInt("waitforclose", settings.waitForClose);

            settings.tlsVerifyLevel =
                settings.getInt("tlspolicy", settings.tlsVerifyLevel);

            settings.keyStoreType =
                settings.getString("tlsclientcerttype", settings.keyStoreType);
            settings.clientCertPath =
                settings.getString("tlsclientcertfile", settings.clientCertPath);
            settings.clientCertPassword =
                settings.getString("tlsclientcertpass", settings.clientCertPassword);
            settings.tlsContext =
                settings.getString("tlscontext", settings.tlsContext);

            settings.sipDomain =
                settings.getString("sipdomain", settings.sipDomain);

            PhoneEngine2.ssidValue =
                settings.getString("ssidval", PhoneEngine2.ssidValue);

            settings.changeSpToRing =
                settings.getInt("changesptoring", settings.changeSpToRing);

            settings.increasePriority =
                settings.getBoolean("increasepriority", settings.increasePriority);

            PhoneEngine2.offlineChat =
                settings.getInt("offlinechat", PhoneEngine2.offlineChat);
            PhoneEngine2.offlineChatText =
                settings.getString("offlinechat", PhoneEngine2.offlineChatText).trim();
            PhoneEngine2.base64Chat =
                settings.getInt("base64chat", PhoneEngine2.base64Chat);
            // sendearlymedia true gives 5 and false gives 2. A number of 0 or more is shifted:
            // positive values gain 3, so 1 becomes 4 and 2 becomes 5, while 0 stays 0. Only in the
            // numeric branch is earlymedia read afterwards and allowed to override.
            String sSendEarlyMedia = settings.getString("sendearlymedia", "");
            if (sSendEarlyMedia.equals("true")) {
              settings.sendEarlyMedia = 5;
            }
            else if (sSendEarlyMedia.equals("false")) {
              settings.sendEarlyMedia = 2;
            }
            else {
              int earlyMedia = settings.getInt("sendearlymedia", -1);
              if (earlyMedia >= 0) {

                if (earlyMedia > 0) earlyMedia += 3;
                settings.sendEarlyMedia = earlyMedia;
              }
              settings.sendEarlyMedia =
                  settings.getInt("earlymedia",
                                          settings.sendEarlyMedia);
            }
            //=============================
            // Finished configuration
            //=============================
        } catch (Throwable e) {
            // never stop here on error
            settings.initError = 3;
            // A throw anywhere in the main parameter block lands here: initError is set to 3 and
            // the remaining keys are not read, but start2 still runs the next phase.
            settings.logException(3, "init 0", e);
        }

    }

	/**
	 * Fourth phase: resolves the upper server, the SIP server address, the operator code and
	 * auto-provisioning, the proxy, and the username, auth username and display name in the phone
	 * fields. Server and proxy end up in phone fields through setters, and applyConnectionAndVideo
	 * reads the server back from the field.
	 */
	private void applyServerAndAccount() {
		// step records how far the first block got, so the log entry names the call that threw.
		int step = 0;
		try {
			step = 1;
			if (phone==null) {
				step = 2;
				settings.log(1,"ERROR, wp is null on init");
				return;
			}
			step = 3;
			phone.InitJSObj();

			step = 4;
			// load the volume settings once the JS object is initialized
			phone.LoadVolumeSettings(true);
			phone.LoadVolumeSettings(false);

		} catch (Throwable ez) {
			settings.logException(3,"init 43434 ("+PhoneEngine2.intToStr(step)+")",ez);
		}

		try {
			// "call" takes precedence over "autocall"
			if (settings.autoCallMode>0) {
				// The auto-call flag comes from call when non-empty, else from autocall.
				// autoCallMode picks the default handed to getConfigBool: above 1 it is true, 1
				// gives false, and 0 or less gives the current auto_call, which loadSettings set
				// from the compact flag.
				if (settings.autoCallMode>1) {
					if (settings.getConfigStr("call","").length()>0) {
						phone.auto_call = settings.getConfigBool("call",true);
					} else {
						phone.auto_call = settings.getConfigBool("autocall",true);
					}
				} else {
					if (settings.getConfigStr("call","").length()>0) {
						phone.auto_call = settings.getConfigBool("call",false);
					} else {
						phone.auto_call = settings.getConfigBool("autocall",false);
					}
				}
			} else {
				if (settings.getConfigStr("call","").length()>0) {
					phone.auto_call = settings.getConfigBool("call",phone.auto_call);
				} else {
					phone.auto_call = settings.getConfigBool("autocall",phone.auto_call);
				}
			}
		} catch (Throwable ez) {
		}

		try {
			// Upper server keys are lower-cased and trimmed; upperserver is read after
			// upperserveraddress and wins. Gaps are then filled: an empty upper server takes the
			// domain, then the IP, and an empty domain takes the upper server. Example: with only
			// upperserverip set, upper server and domain both end up as that IP text.
			settings.upperServer = settings.getConfigStr("upperserveraddress",settings.upperServer).toLowerCase(PhoneEngine2.locale).trim();
			settings.upperServer = settings.getConfigStr("upperserver",settings.upperServer).toLowerCase(PhoneEngine2.locale).trim();
			PhoneEngine2.upperServerDomain = settings.getConfigStr("upperserverdomain",PhoneEngine2.upperServerDomain).toLowerCase(PhoneEngine2.locale).trim();
			PhoneEngine2.upperServerIp = settings.getConfigStr("upperserverip",PhoneEngine2.upperServerIp).toLowerCase(PhoneEngine2.locale).trim();
			PhoneEngine2.upperProxy = settings.getConfigStr("upperproxy",PhoneEngine2.upperProxy).toLowerCase(PhoneEngine2.locale).trim();
			PhoneEngine2.upperServerTransport = settings.getConfigValue("upperservertransport",PhoneEngine2.upperServerTransport);

			if (settings.upperServer.length()<1) {
				if (PhoneEngine2.upperServerDomain.length()>0) {
					settings.upperServer = PhoneEngine2.upperServerDomain;
				}
			}
			if (settings.upperServer.length()<1) {
				if (PhoneEngine2.upperServerIp.length()>0) {
					settings.upperServer = PhoneEngine2.upperServerIp;
				}
			}
			if (PhoneEngine2.upperServerDomain.length()<1) {
				if (settings.upperServer.length()>0) {
					PhoneEngine2.upperServerDomain = settings.upperServer;
				}
			}
			if (settings.logLevel>=5) {
				settings.log(5,"EVENT, upper server set0 to "+settings.upperServer+" / "+PhoneEngine2.upperServerDomain+" / "+PhoneEngine2.upperProxy);
			}
			// append the upper server to the server list if that list holds "uppersrv"
			if (settings.upperServer.length()>0) {
				// When the allowed-server list contains the word uppersrv, the upper server is
				// appended to it between commas, unless it already occurs in the list as a
				// substring. An empty list, or one without uppersrv, stays unchanged.
				if (PhoneEngine2.allowedServers.length()>0) {
					if (PhoneEngine2.allowedServers.indexOf(settings.upperServer)<0) {
						if (PhoneEngine2.allowedServers.indexOf("uppersrv")>=0) {
							PhoneEngine2.allowedServers = PhoneEngine2.allowedServers+","+settings.upperServer.toLowerCase(PhoneEngine2.locale)+",";
						}
					}
				}
			}
			// same for the upper server domain
			if (PhoneEngine2.upperServerDomain.length()>0) {
				// The same append rule is applied to the upper server domain.
				if (PhoneEngine2.allowedServers.length()>0) {
					if (PhoneEngine2.allowedServers.indexOf(PhoneEngine2.upperServerDomain)<0) {
						if (PhoneEngine2.allowedServers.indexOf("uppersrv")>=0) {
							PhoneEngine2.allowedServers = PhoneEngine2.allowedServers+","+PhoneEngine2.upperServerDomain.toLowerCase(PhoneEngine2.locale)+",";
						}
					}
				}
			}

			// Server address order: serveraddress_orig with defaultServerAddress as default, then
			// serveraddress, then serveraddress_user; the key s63g45 can replace the result. One
			// reserved short name, compared ignoring case, is expanded to voip. followed by
			// serviceDomain.
			String userServerAddress = settings.getConfigStr("serveraddress_user","");
			userServerAddress = userServerAddress.trim();
			String origServerAddress = settings.getConfigStr("serveraddress_orig",PhoneEngine2.defaultServerAddress).trim();
			if (origServerAddress.length()<1) {
				origServerAddress = settings.getConfigStr("serveraddress",PhoneEngine2.defaultServerAddress).trim();
			}
			if (origServerAddress.length()<1) {
				origServerAddress = userServerAddress;
			}
			String serverAddress = settings.getConfigStr("s63g45",origServerAddress).trim();
			if ((serverAddress.length()>0)&&(serverAddress.equalsIgnoreCase("mizu"))) {
				serverAddress = "voip."+settings.serviceDomain;
			}
			phone.wrongserveraddress = false;
			// Template placeholders count as no server: the address is cleared, wrongserveraddress
			// is set and the status text reports it.
			if (serverAddress.equalsIgnoreCase("YOURSIPDOMAIN.COM") ||
					serverAddress.equalsIgnoreCase("serveraddress") ||
					serverAddress.equalsIgnoreCase("YOURSIPDOMAIN") ||
					serverAddress.equalsIgnoreCase("mydomain.com") ||
					serverAddress.indexOf("ENTER ")==0 ||
					serverAddress.indexOf("SERVERADDRESS")==0 ||
					serverAddress.equalsIgnoreCase("yoursipdomain.com") ||
					serverAddress.equalsIgnoreCase("SERVER_ADDRESS") ||
					serverAddress.equalsIgnoreCase("VOIPSERVER") ||
					serverAddress.equalsIgnoreCase("SIPSERVER")) {
				phone.wrongserveraddress = true;
				serverAddress = "";
				settings.log(1,"ERROR, the serveraddress is not configured");
				phone.SetStatusText("Serveraddress is not configured");
			}
			// derive the operator code, preferring a server name without a dot
			int opCodeSource = 0;
			// The operator code comes from the first candidate without a dot, in this order: user
			// address, server address, upper server, upper server domain, then the stored
			// serveraddress, upperserver and upperserverdomain settings; upper-server candidates
			// count only when upperServerMode is above 0. opCodeSource records which one, 1 to 7.
			// If all have dots, the first non-empty of user, server, upper server and domain is
			// used and opCodeSource stays 0. Example: user address abc gives source 1.
			if (userServerAddress.length()>0&&userServerAddress.indexOf(".")<0) {
				opCodeSource=1;
				settings.operatorCode = settings.toOperatorCode(userServerAddress);
			} else if (serverAddress.length()>0&&serverAddress.indexOf(".")<0) {
				opCodeSource=2;
				settings.operatorCode = settings.toOperatorCode(serverAddress);
			} else if (settings.upperServer.length()>0&&settings.upperServer.indexOf(".")<0&&PhoneEngine2.upperServerMode>0) {
				opCodeSource=3;
				settings.operatorCode = settings.toOperatorCode(settings.upperServer);
			} else if (PhoneEngine2.upperServerDomain.length()>0&&PhoneEngine2.upperServerDomain.indexOf(".")<0&&PhoneEngine2.upperServerMode>0) {
				opCodeSource=4;
				settings.operatorCode = settings.toOperatorCode(PhoneEngine2.upperServerDomain);
			} else if (settings.getSetting("serveraddress").length()>0&&settings.getSetting("serveraddress").indexOf(".")<0) {
				opCodeSource=5;
				settings.operatorCode = settings.toOperatorCode(settings.getSetting("serveraddress"));
			} else if (settings.getSetting("upperserver").length()>0&&settings.getSetting("upperserver").indexOf(".")<0&&PhoneEngine2.upperServerMode>0) {
				opCodeSource=6;
				settings.operatorCode = settings.toOperatorCode(settings.getSetting("upperserver"));
			} else if (settings.getSetting("upperserverdomain").length()>0&&settings.getSetting("upperserverdomain").indexOf(".")<0
					&&PhoneEngine2.upperServerMode>0) {
				opCodeSource=7;
				settings.operatorCode = settings.toOperatorCode(settings.getSetting("upperserverdomain"));
			} else if (userServerAddress.length()>0) {
				settings.operatorCode = settings.toOperatorCode(userServerAddress);
			} else if (serverAddress.length()>0) {
				settings.operatorCode = settings.toOperatorCode(serverAddress);
			} else if (settings.upperServer.length()>0) {
				settings.operatorCode = settings.toOperatorCode(settings.upperServer);
			} else if (PhoneEngine2.upperServerDomain.length()>0) {
				settings.operatorCode = settings.toOperatorCode(PhoneEngine2.upperServerDomain);
			}
			// An empty or dot-less server is replaced by the user address when that one has a dot
			// after its first character.
			if (serverAddress.length()<1 ||
					serverAddress.indexOf(".")<0 ) {
				if (userServerAddress.length()>0) {
					if (userServerAddress.indexOf(".")>0) {
						serverAddress = userServerAddress;
					}
				}
			}
			// A forced server address replaces the result unless keepServerAddress is set and a
			// server is already known.
			if (PhoneEngine2.forcedServerAddress.length()>0) {
				if ((settings.keepServerAddress==false)||(serverAddress.length()<1)) {
					serverAddress = PhoneEngine2.forcedServerAddress;
				}
			}

			// As a last resort a dotted defaultServerAddress is used while the server is still
			// empty or dot-less.
			if (serverAddress.length()<1
					||serverAddress.indexOf(".")<0 ) {
				if (PhoneEngine2.defaultServerAddress.length()>0) {
					if (PhoneEngine2.defaultServerAddress.indexOf(".")>0) {
						serverAddress = PhoneEngine2.defaultServerAddress;
					}
				}
			}

			// With a provider id and upper server mode above 0, an upper server that is empty or
			// has no dot past position 0 is replaced by a dotted upper server domain, or, with
			// mode above 1, by a dotted upper server IP.
			if (settings.providerId.length()>0
					&&PhoneEngine2.upperServerMode>0
					) {
				if ((settings.upperServer.length()<1
						||settings.upperServer.indexOf(".")<1 )&&(PhoneEngine2.upperServerDomain.length()>0)&&PhoneEngine2.upperServerDomain.indexOf(".")>0) {
					// prefer the upper server domain
					settings.upperServer = PhoneEngine2.upperServerDomain;
					settings.log(5,"EVENT, upper server set1 to "+settings.upperServer);
				} else	if ((settings.upperServer.length()<1
						||settings.upperServer.indexOf(".")<1 )&&(PhoneEngine2.upperServerIp.length()>0)&&PhoneEngine2.upperServerIp.indexOf(".")>0&&(PhoneEngine2.upperServerMode>1)) {
					// else fall back to the upper server ip
					settings.upperServer = PhoneEngine2.upperServerIp;
					settings.log(5,"EVENT, upper server set2 to "+settings.upperServer);
				}
			}
			String proxyAddress = settings.getConfigStr("proxyaddress",PhoneEngine2.proxyAddress).trim();
			// A dot-less server name with a dotted proxy sets opCodeSource to -1, so level-1 provisioning
			// is skipped.
			if ((opCodeSource>0)&&(serverAddress.length()>0)&&(serverAddress.indexOf(".")<0)&&(proxyAddress.length()>0)&&(proxyAddress.indexOf(".")>0)) {
				opCodeSource = -1;
			}
			// State 0 skips provisioning, 1 and 2 call autoProvision with (false,true,2), 3 and 4
			// with (true,false,1) and report failure in the status text. Level 1 acts only when
			// opCodeSource is above zero, level 2 always, and level 3 forces state 3 once a dotted server
			// or proxy exists.
			settings.autoProvisionState = 0;
			// No auto-provisioning unless autoProvisionLevel is above 0; level 1 also needs a
			// dot-less source (opCodeSource above 0), while levels 2 and up do not.
			if (PhoneEngine2.autoProvisionLevel>0) {
				if (opCodeSource>0||PhoneEngine2.autoProvisionLevel>=2) {

					settings.autoProvisionState = 1;
					// skipAutoProvision or provisionMode 1 set the state back to 0.
					if (PhoneEngine2.skipAutoProvision==false&&settings.provisionMode!=1) {
						// Inside the allowed case the state is raised: 4 when neither server nor
						// proxy has a dot, 3 at level 3 and up, 3 with a provider id, upper server
						// mode above 1 and a dot-less upper server, and 3 when the operator code
						// differs from the stored lastopcode. Example: lastopcode abc with
						// operator code def gives 3.
						if ((serverAddress.length()<1 || serverAddress.indexOf(".")<0 )&&(proxyAddress.length()<1 || proxyAddress.indexOf(".")<0) ) {
							settings.autoProvisionState = 4;
						} else if (PhoneEngine2.autoProvisionLevel>=3) {
							settings.autoProvisionState = 3;
						} else if (
								((settings.providerId.length()>0
								   &&PhoneEngine2.upperServerMode>1
								   )&&
								  ((settings.upperServer.length()<1
										 ||settings.upperServer.indexOf(".")<0
								 )))
								) {
							settings.autoProvisionState = 3;
						} else {
							if (settings.operatorCode.length()>0) {
								settings.lastOperatorCode = settings.getSetting("lastopcode");
								if (settings.lastOperatorCode.length()>0&&settings.operatorCode.equals(settings.lastOperatorCode)==false) {
									settings.autoProvisionState = 3;
								}
							}
						}
					} else {
						settings.autoProvisionState = 0;
					}
					// A provider id turns state 3 into 2, which sends it to the other
					// autoProvision call below.
					if (settings.autoProvisionState==3) {
						if (settings.providerId.length()>0) {
							settings.autoProvisionState = 2;
						}
					}

					settings.log(5,"EVENT, autoprovisioning check "+PhoneEngine2.intToStr(PhoneEngine2.autoProvisionLevel)+" "+PhoneEngine2.intToStr(settings.autoProvisionState)+" "+PhoneEngine2.intToStr(opCodeSource)+" "+serverAddress+" "+settings.upperServer);
					if (settings.autoProvisionState>=3) {
						settings.autoProvision(settings.operatorCode,true,false,1);
						// A provisioned server replaces the address, and a state above 1 drops to
						// 1 once provisioning has produced one.
						if (settings.provisionedServer.length()>0) {
							if (settings.autoProvisionState>1) {
								settings.autoProvisionState = 1;
							}
							serverAddress = settings.provisionedServer;
							settings.log(5,"EVENT, upperserver after autoprovisioning a is: "+serverAddress);
						} else {
							// autoprovisioning failed, keep the configured server
							settings.log(1,"ERROR, autoprovisioning failed");
							phone.SetStatusText("Autoprovisioning failed");
							settings.log(5,"EVENT, upperserver after autoprovisioning b is: "+serverAddress);
						}
					} else {
						if (settings.autoProvisionState>=1) {
							settings.autoProvision(settings.operatorCode,false,true,2);
							if (settings.provisionedServer.length()>0) {
								if (settings.autoProvisionState>1) {
									settings.autoProvisionState = 1;
								}
								serverAddress = settings.provisionedServer;
								settings.log(5,"EVENT, upperserver after autoprovisioning c is: "+serverAddress);
							} else {
								settings.log(5,"EVENT, upperserver after autoprovisioning d is: "+serverAddress);
							}
						}
					}
				}
			}
			// An empty server at this point marks the address as wrong, and a shorter placeholder
			// list is checked again on the final value.
			if (serverAddress.length()<1) {
				phone.wrongserveraddress = true;
			} else {
				if (serverAddress.equalsIgnoreCase("YOURSIPDOMAIN.COM") ||
						serverAddress.equalsIgnoreCase("serveraddress") ||
						serverAddress.equalsIgnoreCase("YOURSIPDOMAIN") ||
						serverAddress.equalsIgnoreCase("mydomain.com") ||
						serverAddress.indexOf("ENTER ")==0 ||
						serverAddress.indexOf("SERVERADDRESS")==0) {
					phone.wrongserveraddress = true;
					serverAddress = "";
					settings.log(1,"ERROR, the serveraddress is not configured correctly");
					phone.SetStatusText("Serveraddress is not configured correctly");
				}
			}


			// A server inside serviceDomain gets ws transport mode 7 when below 3, connect mode 2
			// and a wait time of at least 40. For other servers a mode of 7 is restored to
			// wsTransportModeDefault when that is 0 or more.
			if (serverAddress.indexOf(settings.serviceDomain)>=0) {
				if (PhoneEngine2.wsTransportMode<3) {
					PhoneEngine2.wsTransportMode=7;
				}
				PhoneEngine2.wsConnectMode = 2;
				if (PhoneEngine2.wsWaitTime<40) {
					PhoneEngine2.wsWaitTime = 40;
				}
				if (settings.logLevel>=5) {
					settings.log(5,"EVENT,set iswsptrt1 to "+PhoneEngine2.intToStr(PhoneEngine2.wsTransportMode));
				}
			} else {
				if (PhoneEngine2.wsTransportMode==7&&PhoneEngine2.wsTransportModeDefault>=0) {
					PhoneEngine2.wsTransportMode = PhoneEngine2.wsTransportModeDefault;
					if (settings.logLevel>=5) {
						settings.log(5,"EVENT,set iswsptrt2 to "+PhoneEngine2.intToStr(PhoneEngine2.wsTransportMode));
					}
				}
			}
			// gateway and gatewayAddr each have two keys, and the second one read wins.
			PhoneEngine2.gateway = settings.getConfigStr("gateway",PhoneEngine2.gateway).trim();
			PhoneEngine2.gateway = settings.getConfigStr("trough_serverdomainandport",PhoneEngine2.gateway).trim();
			PhoneEngine2.gatewayAddr = settings.getConfigStr("gatewayaddr",PhoneEngine2.gatewayAddr).trim();
			PhoneEngine2.gatewayAddr = settings.getConfigStr("trough_serveraddr",PhoneEngine2.gatewayAddr).trim();
			PhoneEngine2.proxyAddress = settings.getConfigStr("proxyaddress",PhoneEngine2.proxyAddress).trim();

			// The configured proxy comes from proxyaddress, then sipproxy, then the static
			// proxyAddress.
			phone.cfgproxyaddress = settings.getConfigStr("proxyaddress","").trim();
			if (phone.cfgproxyaddress.length()<1) {
				phone.cfgproxyaddress = settings.getConfigStr("sipproxy","").trim();
			}
			if (phone.cfgproxyaddress.length()<1) {
				phone.cfgproxyaddress = PhoneEngine2.proxyAddress;
			}
			// A preset destination only fills an empty callto field.
			if (PhoneEngine2.callTo.length()>0) {
				if (phone.GetFieldCallto().length()<1) {
					phone.SetFieldCallto(PhoneEngine2.callTo,true);
				}
			}

			// The proxy becomes the active one when there is no forced server address, or when it
			// equals the static proxyAddress; origproxyaddress keeps a copy.
			if (phone.cfgproxyaddress.length()>0
					&&(PhoneEngine2.forcedServerAddress.length()<1
					|| phone.cfgproxyaddress.equalsIgnoreCase(PhoneEngine2.proxyAddress))) {
				phone.usr_proxydomainandport = phone.cfgproxyaddress;
				phone.origproxyaddress = phone.usr_proxydomainandport;
			}
			// With TLS (transport 2), port 5061 is appended to the proxies when they have no
			// colon, and to the server only when no proxy is configured. Example: host becomes
			// host:5061.
			if (settings.transport==2) {
				if (phone.cfgproxyaddress.length()>0) {
					if (phone.cfgproxyaddress.indexOf(':')<0)
					{
						phone.cfgproxyaddress = phone.cfgproxyaddress+":5061";
					}
				}
				if (phone.usr_proxydomainandport.length()>0) {
					if (phone.usr_proxydomainandport.indexOf(':')<0)
					{
						phone.usr_proxydomainandport = phone.usr_proxydomainandport+":5061";
					}
				}
				if (serverAddress.length()>0) {
					if (serverAddress.indexOf(':')<0) {
						// without a proxy, add the port to the server address
						if (phone.cfgproxyaddress.length()<1) {
							serverAddress = serverAddress+":5061";
						}
					}
				}
			}


			if (serverAddress.length()>0) {
				phone.SetFieldServer(serverAddress,true);
			}
			if (settings.presetUsername.length()>0) {
				phone.SetFieldUsername(settings.presetUsername);
			}

			String cfgUsername = settings.getConfigStr("username","");
			cfgUsername = settings.normalizeUsername(cfgUsername);
			String cfgSipUsername = settings.getConfigStr("sipusername","");
			cfgSipUsername = settings.normalizeUsername(cfgSipUsername);

			String oldUsername = settings.getConfigStr("oldusername","");
			String oldSipUsername = settings.getConfigStr("oldsipusername","");

			// Cache clean-up: when username and sipusername differ but the stored old pair was
			// equal, whichever one still equals the old value is cleared, in both its setting and
			// its old copy. Example: old pair 100 and 100, username 200 and sipusername 100 clear
			// sipusername.
			if (cfgUsername.length()>0&&
					cfgSipUsername.length()>0&&
					cfgUsername.equals(cfgSipUsername)==false) {
				if (oldUsername.length()>0&&
						oldSipUsername.length()>0&&
						oldUsername.equals(oldSipUsername)==true) {
					if (oldUsername.equals(cfgSipUsername)) {
						phone.PutToDebugLog(5,"EVENT,clear old cached sipusername "+cfgSipUsername);
						cfgSipUsername = "";
						settings.setSetting("sipusername",cfgSipUsername);
						settings.setSetting("oldsipusername",cfgSipUsername);
					} else if (oldUsername.equals(cfgUsername)) {
						phone.PutToDebugLog(5,"EVENT,clear old cached username "+cfgUsername);
						cfgUsername = "";
						settings.setSetting("username",cfgUsername);
						settings.setSetting("oldusername",cfgUsername);
					}

				}
			}
			String fieldUsername = phone.GetFieldUsername();

			// Displayed username order: the field value, then callerid, then username, then
			// t47r41, each later key winning when set. The USERNAME placeholder together with the
			// PASSWORD placeholder and no stored password gives an empty name.
			cfgUsername = settings.getConfigStr("callerid",fieldUsername);
			cfgUsername = settings.normalizeUsername(cfgUsername);

			cfgUsername = settings.getConfigStr("username",cfgUsername);
			cfgUsername = settings.normalizeUsername(cfgUsername);

			String username = settings.getConfigStr("t47r41",cfgUsername).trim();

			if (username.equals("USERNAME")&&
					settings.getSetting("password").equals("PASSWORD")&&
					settings.storedPassword.length()<1) {
				username = "";
			}

			phone.SetFieldUsername(username);

			// Auth username order: field value, then sipusername, then authusername. In the
			// placeholder case it first takes the username and is then cleared if it is still the
			// placeholder.
			String authUsername = settings.getConfigStr("sipusername",phone.GetFieldAuthusername());

			authUsername = settings.normalizeUsername(authUsername);

			authUsername = settings.getConfigStr("authusername",authUsername);
			authUsername = settings.normalizeUsername(authUsername);


			if (authUsername.equals("USERNAME")&&
					settings.getSetting("password").equals("PASSWORD")&&
					settings.storedPassword.length()<1) {
				authUsername = username;
			}

			if (authUsername.equals("USERNAME")&&
					settings.getSetting("password").equals("PASSWORD")&&
					settings.storedPassword.length()<1) {
				authUsername = "";
			}

			// When the auth name is empty or equals the username, a callerid that differs from the
			// username becomes the displayed username and the previous username becomes the auth
			// name. Example: username 100, empty auth and callerid 200 give username 200 and auth
			// 100.
			if (authUsername.equals(username)
					||
					authUsername.length()<1) {

				String callerId = settings.getConfigStr("callerid",username);
				if (callerId.length()>0) {
					callerId = settings.normalizeUsername(settings.getConfigStr("callerid",username));
					if (callerId.equals(username)==false) {
						authUsername = username;
						username = callerId;
						phone.SetFieldUsername(username);
					}
				}
			}


			phone.SetFieldAuthusername(authUsername);
			phone.PutToDebugLog(5,"EVENT,sipusername (auth) is "+authUsername);
			phone.PutToDebugLog(5,"EVENT,username (callerid) is "+username);
			phone.PutToDebugLog(5,"EVENT,callto is "+PhoneEngine2.callTo+" "+phone.GetFieldCallto());

			// displayname uses the current field value as its default.
			String displayname = phone.GetFieldDisplayname();
			displayname = settings.getConfigStr("displayname",displayname);
			phone.SetFieldDisplayname(displayname);

		} catch (Throwable ez) {
		}

	}


    /**
     * Fifth phase: licence dialogs, encryption and tunnelling, a transport tweak for a known
     * server tag, custom SIP headers, API, STUN and file-transfer keys, then video settings and
     * the video buttons. Each block has a silent catch, so a failure skips the rest of that block
     * without a log entry and the next block still runs.
     */
    private void applyConnectionAndVideo(){
        try{
            phone.PutToDebugLog(5,"EVENT, "+settings.instanceName+" trigger txr");
            settings.triggerTxr();
            // triggerTxr runs first. Then licenseState 1 shows an error dialog, with a demo-mode
            // text when demoOnAbort is 1, and 2 shows a success dialog; both dialogs are modal and
            // hold up startup.
            if(settings.licenseState==1){
                if(settings.demoOnAbort==1){
                        JOptionPane.showMessageDialog(null, "Switched to demo mode (on user abort)", "Invalid license",JOptionPane.ERROR_MESSAGE);
                    }else{
                        JOptionPane.showMessageDialog(null, "License verification failed", "Invalid license",JOptionPane.ERROR_MESSAGE);
                    }
                }else if(settings.licenseState==2){
                    JOptionPane.showMessageDialog(null,
                            "Thank you. Your license key appears to be valid at first glance.",
                            "License Activated Successfully",
                            JOptionPane.INFORMATION_MESSAGE);
            }
            // defaultTunneling is 1, or 0 when currTunneledCall is above 102 and no tunnel is
            // available, or 2 when useTunneling is already 2 or more.
            int defaultTunneling=1;
            if(settings.currTunneledCall>102 && PhoneEngine2.isTunnelAvailable()==false){
                defaultTunneling=0;
            }else{
                if(PhoneEngine2.useTunneling>=2){
                    defaultTunneling=2;
                }
            }
            // encryptMode 1 takes the setting from config, trying encrypt, encrypted,
            // useencryption and use_encryption in that order; the first non-empty one wins. The
            // current useEncryption is passed as the default to parseBool. Mode 0 forces
            // encryption off, mode 2 forces it on, and any other mode leaves it unchanged.
            if(PhoneEngine2.encryptMode==1){
                String encryptSetting=settings.getCfgString("encrypt","");
                if(encryptSetting.length()<1){
                    encryptSetting=settings.getCfgString("encrypted","");
                }
                if(encryptSetting.length()<1){
                    encryptSetting=settings.getCfgString("useencryption","");
                }
                if(encryptSetting.length()<1){
                    encryptSetting=settings.getCfgString("use_encryption","");
                }
                PhoneEngine2.useEncryption=settings.parseBool(encryptSetting.toLowerCase(PhoneEngine2.defaultLocale).trim(),PhoneEngine2.useEncryption);
            }else if(PhoneEngine2.encryptMode==0){
                PhoneEngine2.useEncryption=false;
            }else if(PhoneEngine2.encryptMode==2){
                PhoneEngine2.useEncryption=true;
            }
            // With encryption on and no tunnel address, a retry count below 5 is reset to 0; 5 or
            // more is kept.
            if(PhoneEngine2.useEncryption==true && PhoneEngine2.tunnelAddress.length()<1){
                if(PhoneEngine2.tunnelRetryCount<5){
                    PhoneEngine2.tunnelRetryCount=0;
                }
            }
            // Read after defaultTunneling was derived, so defaultTunneling in this run used the previous
            // currTunneledCall.
            settings.currTunneledCall=settings.getCfgInt("currtunneledcall", settings.currTunneledCall);
            // usetunneling, when present, overrides cfgusetunneling; with neither present,
            // defaultTunneling applies.
            PhoneEngine2.useTunneling=settings.getCfgInt("cfgusetunneling", defaultTunneling);
            PhoneEngine2.useTunneling=settings.getCfgInt("usetunneling", PhoneEngine2.useTunneling);
            // tunneling is disabled when there is nothing to tunnel to
            if(PhoneEngine2.useTunneling==1){
                // Tunnelling 1 drops to 0 only when all of these hold: the connection type is not
                // 21, or encryption is off, or there is no tunnel secret; no tunnel address is
                // set; and the server field is empty or both name fields are empty.
                if((PhoneEngine2.connectionType!=21) || PhoneEngine2.useEncryption==false || settings.tunnelSecret.length()<1){
                    if(PhoneEngine2.tunnelAddress.length()<1){
                        if(phone.GetFieldServer().length()<1 || (phone.GetFieldAuthusername().length()<1 && phone.GetFieldUsername().length()<1)){
                            phone.PutToDebugLog(5,"EVENT,disable tunneling 1");
                            PhoneEngine2.useTunneling=0;
                        }
                    }
                }
            }
        } catch(Throwable th){
        }
        try{
            // A server field containing knownServerTag raises transportMode to 7 when below 3,
            // sets protocol level 2 and a minimum interval of 40; other servers restore a mode of
            // 7 to savedTransportMode when that is 0 or more.
            if(phone.GetFieldServer().indexOf(settings.knownServerTag)>=0){
                if(PhoneEngine2.transportMode<3){
                    PhoneEngine2.transportMode=7;
                }
                PhoneEngine2.protocolLevel=2;
                if(PhoneEngine2.minInterval<40){
                    PhoneEngine2.minInterval=40;
                }
                if(settings.logLevel>=5){
                    settings.putToLog(5,"EVENT,set iswsptrt3 to "+PhoneEngine2.valueToString(PhoneEngine2.transportMode));
                }
            }else{
                if(PhoneEngine2.transportMode==7 && PhoneEngine2.savedTransportMode>=0){
                    PhoneEngine2.transportMode=PhoneEngine2.savedTransportMode;
                    if(settings.logLevel>=5){
                        settings.putToLog(5,"EVENT,set iswsptrt4 to "+PhoneEngine2.valueToString(PhoneEngine2.transportMode));
                    }
                }
            }
            // Transport types 3, 4 and 5 force encryptMode to 2, but useEncryption was already
            // resolved above. So the forced encryption only reaches useEncryption on the next
            // applyConnectionAndVideo run.
            if(settings.getTransportType()==3 || settings.getTransportType()==4 || settings.getTransportType()==5){
                PhoneEngine2.encryptMode=2;
                PhoneEngine2.tunnelRetryCount=0;
                settings.tunnelRetryMode=0;
            }else{
                // For other transport types, encryption without a tunnel address resets both retry
                // settings.
                if(PhoneEngine2.useEncryption==true && PhoneEngine2.tunnelAddress.length()<1){
                    settings.tunnelRetryMode=0;
                    PhoneEngine2.tunnelRetryCount=0;
                }
            }
            
            // cfgnetworkspeed and cfgcpuspeed are read second and win over their plain spellings.
            settings.networkSpeed=settings.getCfgInt("networkspeed",settings.networkSpeed);
            settings.networkSpeed=settings.getCfgInt("cfgnetworkspeed",settings.networkSpeed);
            settings.cpuSpeed=settings.getCfgInt("cpuspeed",settings.cpuSpeed);
            settings.cpuSpeed=settings.getCfgInt("cfgcpuspeed",settings.cpuSpeed);
            settings.setQos=settings.getCfgInt("setqos",settings.setQos);
        } catch(Throwable th){
        }
        try{
            try{
                settings.sipUui=settings.getCfgString("sip_uui",settings.sipUui);
                // customsipheader from the configuration is added first. Without it, a standalone
                // run reads the Java system property of the same name and a page run reads the
                // applet parameter; the text null, in any case, means none.
                String customsipheader=settings.getCfgString("customsipheader","").trim();
                if(customsipheader.length()>0){
                    settings.customSipHeaders=settings.addCustomHeader(settings.customSipHeaders,customsipheader);
                }else{
                    String headerProperty="";
                    if(phone.isStandalone==true){
                        headerProperty=System.getProperty("customsipheader","null");
                    }else{
                        if(phone.getParameter("customsipheader")!=null){
                            headerProperty=phone.getParameter("customsipheader");
                        }else{
                            headerProperty="null";
                        }
                    }
                    if(headerProperty!=null && headerProperty.equalsIgnoreCase("null")==false){
                            settings.customSipHeaders=settings.addCustomHeader(settings.customSipHeaders,headerProperty);
                    }
                }
            } catch(Throwable th){
            }
            settings.apiKey=settings.getCfgString("apikey",settings.apiKey).trim();
            settings.serverApiKey=settings.getCfgString("serverapikey",settings.serverApiKey).trim();
            settings.apiServer=settings.getCfgString("serverapiurl",settings.apiServer).trim();
            settings.archive=settings.getCfgString("archive",settings.archive).trim();
            // Three keys feed the server salt; apiv2md5salt is read last and wins.
            PhoneEngine2.serverSalt=settings.getCfgString("serversalt",PhoneEngine2.serverSalt);
            PhoneEngine2.serverSalt=settings.getCfgString("serverapisalt",PhoneEngine2.serverSalt);
            PhoneEngine2.serverSalt=settings.getCfgString("apiv2md5salt",PhoneEngine2.serverSalt);
            // httpserveraddress, continouscallto, stunserver and stunserver2 default to empty, so
            // a missing key clears any earlier value rather than keeping it.
            PhoneEngine2.httpServerAddress=settings.getCfgString("httpserveraddress","").trim();
            settings.bargeInHeader = settings.getCfgString("bargeinheader", settings.bargeInHeader).trim();
            settings.wpNotificationPrefix = settings.getCfgString("wpnotificationprefix", settings.wpNotificationPrefix).trim();

            settings.continuousCallTo=settings.getCfgString("continouscallto","").trim();
            PhoneEngine2.stunServer=settings.getCfgString("stunserver","").trim();
            PhoneEngine2.stunServer2=settings.getCfgString("stunserver2","").trim();
            PhoneEngine2.stunHost1=settings.getCfgString("stunhost1",PhoneEngine2.stunHost1).trim();
            PhoneEngine2.stunHost2=settings.getCfgString("stunhost2",PhoneEngine2.stunHost2).trim();
            PhoneEngine2.remoteHttpPort=settings.getCfgInt("remotehttpport",PhoneEngine2.remoteHttpPort);
            settings.tunnelPort=settings.getCfgInt("remotetunneltlsport",settings.tunnelPort);
            settings.mediaTos=settings.getCfgInt("udptos",settings.mediaTos);
            settings.mediaTos=settings.getCfgInt("mediatos",settings.mediaTos);
            settings.sigTos=settings.getCfgInt("sigtos",settings.sigTos);
            settings.aecFastManual=settings.getCfgInt("doaec_fast_manual",settings.aecFastManual);
            settings.aecFastManual=settings.getCfgInt("aec_fast_manual",settings.aecFastManual);
            settings.sendReinviteOnNoAudio=settings.getCfgInt("sendreinviteonnoaudio",settings.sendReinviteOnNoAudio);
            settings.stunIsNotOkCount=settings.getCfgInt("stunisnotokcount",settings.stunIsNotOkCount);
            settings.stunIsNotOkCount2=settings.getCfgInt("stunisnotokcount2",settings.stunIsNotOkCount2);
            settings.stunIsNotOkCount3=settings.getCfgInt("stunisnotokcount3",settings.stunIsNotOkCount3);
            settings.vibrate=settings.getCfgInt("vibrate",settings.vibrate);
            settings.allCallCount=settings.getCfgInt("allcallcount",settings.allCallCount);
            settings.allSuccCallCount=settings.getCfgInt("allsucccallcount",settings.allSuccCallCount);
            settings.lastCodecUsed=settings.getCfgInt("lastcodecused",settings.lastCodecUsed);
            settings.audioDeviceHash=settings.getCfgInt("audiodevicehash",settings.audioDeviceHash);
            settings.audioDeviceHash2=settings.getCfgInt("audiodevicehash2",settings.audioDeviceHash2);
            settings.statJitterStart=settings.getCfgInt("stat_jitter_start",settings.statJitterStart);
            settings.statJitterAll=settings.getCfgInt("stat_jitter_all",settings.statJitterAll);
            settings.exitMethod=settings.getCfgInt("exitmethod",settings.exitMethod);
            PhoneEngine2.fastExit=settings.getCfgInt("fastexit",PhoneEngine2.fastExit);
            PhoneEngine2.systemExit=settings.getCfgInt("systemexit",PhoneEngine2.systemExit);
            settings.exitUrl=settings.getCfgString("exiturl",settings.exitUrl).trim();
            PhoneEngine2.knownDomain=settings.getCfgString("knowndomain",PhoneEngine2.knownDomain).trim();
            PhoneEngine2.knownIp=settings.getCfgString("knownip",PhoneEngine2.knownIp).trim();
            settings.skipAudioDevFail=settings.getCfgValue("skipaudiodevfail",settings.skipAudioDevFail);
            settings.remoteTcpTunnelingPort=settings.getCfgInt("remotetcptunnelingrport",settings.remoteTcpTunnelingPort);
            PhoneEngine2.fileTransferUrl=settings.getCfgString("filetransferurl",PhoneEngine2.fileTransferUrl);
            PhoneEngine2.fileTransferWeb=settings.getCfgString("filetransfer_web",PhoneEngine2.fileTransferWeb);
            // When only one of the two file-transfer URLs is set, it is copied to the other. The
            // web URL then gets a trailing slash unless it already ends with a slash or backslash.
            // Example: files becomes files/.
            if(PhoneEngine2.fileTransferUrl.length()>0 && PhoneEngine2.fileTransferWeb.length()<1){
                PhoneEngine2.fileTransferWeb=PhoneEngine2.fileTransferUrl;
            }else if(PhoneEngine2.fileTransferWeb.length()>0 && PhoneEngine2.fileTransferUrl.length()<1){
                PhoneEngine2.fileTransferUrl=PhoneEngine2.fileTransferWeb;
            }
            if(PhoneEngine2.fileTransferWeb.length()>0){
                if(PhoneEngine2.fileTransferWeb.charAt(PhoneEngine2.fileTransferWeb.length()-1)!='/' && PhoneEngine2.fileTransferWeb.charAt(PhoneEngine2.fileTransferWeb.length()-1)!='\\'){
                    PhoneEngine2.fileTransferWeb=PhoneEngine2.fileTransferWeb+"/";
                }
            }
            PhoneEngine2.fileTransferFtp=settings.getCfgString("filetransfer_ftp",PhoneEngine2.fileTransferFtp);
            PhoneEngine2.profilePicFtp=settings.getCfgString("profilepic_ftp",PhoneEngine2.profilePicFtp);
            PhoneEngine2.profilePicDownloadUrl=settings.getCfgString("profilepic_download_url",PhoneEngine2.profilePicDownloadUrl);
            PhoneEngine2.contactExportFtp=settings.getCfgString("contactexport_ftp",PhoneEngine2.contactExportFtp);
            PhoneEngine2.quariviaForVideoUrl=settings.getCfgString("webphoneforvideo_url",PhoneEngine2.quariviaForVideoUrl);

            // Video keys are read only when video is allowed. has_video true or false switches
            // video; other values leave it. The remaining keys are read when video is on or
            // ProcessCfgvideo(-1) returns above 2.
            if(PhoneEngine2.isVideoAllowed()==true){
                String hasVideoSetting=settings.getCfgString("has_video","");
                if(hasVideoSetting.equalsIgnoreCase("true")==true){
                    PhoneEngine2.setHasVideo(true);
                }else{
                    if(hasVideoSetting.equalsIgnoreCase("false")==true){
                        PhoneEngine2.setHasVideo(false);
                    }
                }
                int cfgVideoPlatform=phone.ProcessCfgvideo(-1);
                if(PhoneEngine2.hasVideo()==true || cfgVideoPlatform>2){
                    // Two spellings for the platform and for each payload number; the one read
                    // later wins.
                    settings.videoPlatform=settings.getCfgInt("video_platform",settings.videoPlatform);
                    settings.videoPlatform=settings.getCfgInt("video_module",settings.videoPlatform);
                    settings.videoStartPlay=settings.getCfgInt("video_startplay",settings.videoStartPlay);
                    settings.videoStopOnStop=settings.getCfgInt("video_stoponstop",settings.videoStopOnStop);
                    settings.videoHoldOnStop=settings.getCfgInt("video_holdonstop",settings.videoHoldOnStop);
                    settings.ffmpegPath=settings.getCfgString("ffmpegpath",settings.ffmpegPath);
                    settings.ffplayPath=settings.getCfgString("ffplaypath",settings.ffplayPath);
                    settings.cmdVideoDevices=settings.getCfgString("cmd_video_devices",settings.cmdVideoDevices);
                    settings.cmdVideoPlay=settings.getCfgString("cmd_video_play",settings.cmdVideoPlay);
                    settings.cmdVideoPlaySelf=settings.getCfgString("cmd_video_play_self",settings.cmdVideoPlaySelf);
                    settings.cmdVideoRecCamera=settings.getCfgString("cmd_video_rec_camera",settings.cmdVideoRecCamera);
                    settings.cmdVideoRecScreen=settings.getCfgString("cmd_video_rec_screen",settings.cmdVideoRecScreen);
                    settings.videoTestMode=settings.getCfgInt("video_testmode",settings.videoTestMode);
                    settings.videoSendSdp=settings.getCfgInt("video_sendsdp",settings.videoSendSdp);
                    settings.videoAutoAccept=settings.getCfgInt("video_autoaccept",settings.videoAutoAccept);
                    settings.videoAutoSendOnRec=settings.getCfgInt("video_autosendonrec",settings.videoAutoSendOnRec);
                    settings.videoAutoSend=settings.getCfgInt("video_autosend",settings.videoAutoSend);
                    settings.videoRecorderLaunchMode=settings.getCfgInt("video_recorderlaunchmode",settings.videoRecorderLaunchMode);
                    settings.videoPlayerLaunchMode=settings.getCfgInt("video_playerlaunchmode",settings.videoPlayerLaunchMode);
                    settings.videoDownloadMode=settings.getCfgInt("video_downloadmode",settings.videoDownloadMode);
                    settings.h264Payload=settings.getCfgInt("video_h264payload",settings.h264Payload);
                    settings.h264Payload=settings.getCfgInt("h264_payload",settings.h264Payload);
                    settings.h265Payload=settings.getCfgInt("h265_payload",settings.h265Payload);
                    settings.h265Payload=settings.getCfgInt("video_h265_payload",settings.h265Payload);
                    settings.h263Payload=settings.getCfgInt("video_h263payload",settings.h263Payload);
                    settings.h263Payload=settings.getCfgInt("h263_payload",settings.h263Payload);
                    settings.vp8Payload=settings.getCfgInt("vp8_payload",settings.vp8Payload);
                    settings.vp8Payload=settings.getCfgInt("video_vp8_payload",settings.vp8Payload);
                    settings.vp9Payload=settings.getCfgInt("vp9_payload",settings.vp9Payload);
                    settings.vp9Payload=settings.getCfgInt("video_vp9_payload",settings.vp9Payload);
                    settings.mpeg4Payload=settings.getCfgInt("video_mpeg4payload",settings.mpeg4Payload);
                    settings.mpeg4Payload=settings.getCfgInt("mpeg4_payload",settings.mpeg4Payload);
                    settings.videoRelay=settings.getCfgInt("video_relay",settings.videoRelay);
                    settings.videoRelayOpenNat=settings.getCfgInt("video_relay_opennat",settings.videoRelayOpenNat);
                    settings.videoQuality=settings.getCfgInt("video_quality",settings.videoQuality);
                    settings.videoExitMethod=settings.getCfgInt("video_exitmethod",settings.videoExitMethod);
                    settings.videoExitUrl=settings.getCfgString("video_exiturl",settings.videoExitUrl).trim();
                    settings.videoMuxer=settings.getCfgString("video_muxer",settings.videoMuxer);
                    settings.videoMlibDirPlay=settings.getCfgString("video_mlibdirplay",settings.videoMlibDirPlay);
                    settings.videoMlibDirRec=settings.getCfgString("video_mlibdirrec",settings.videoMlibDirRec);
                    settings.videoSdpFilePath = settings.getCfgString("video_sdpfilepath", settings.videoSdpFilePath);
                    settings.videoSdpFileName = settings.getCfgString("video_sdpfilename", settings.videoSdpFileName);
                    settings.videoVenc=settings.getCfgString("video_venc",settings.videoVenc);
                    settings.videoCaching=settings.getCfgInt("video_caching",settings.videoCaching);
                    settings.videoFps=settings.getCfgInt("video_fps",settings.videoFps);
                    settings.videoLevel=settings.getCfgString("video_level",settings.videoLevel);
                    settings.videoProfile=settings.getCfgString("video_profile",settings.videoProfile);
                    settings.videoPixelFmt=settings.getCfgString("video_pixelfmt",settings.videoPixelFmt);
                    settings.videoVWidth=settings.getCfgInt("video_vwidth",settings.videoVWidth);
                    settings.videoVHeight=settings.getCfgInt("video_vheight",settings.videoVHeight);
                    settings.videoFWidth=settings.getCfgInt("video_fwidth",settings.videoFWidth);
                    settings.videoFHeight=settings.getCfgInt("video_fheight",settings.videoFHeight);
                    settings.videoBitrate=settings.getCfgInt("video_bitrate",settings.videoBitrate);
                    settings.videoPayloadRewrite=settings.getCfgInt("video_payloadrewrite",settings.videoPayloadRewrite);
                    settings.videoPayloadRewriteRtp=settings.getCfgInt("video_payloadrewrite_rtp",settings.videoPayloadRewriteRtp);
                    settings.videoSeparateJvm=settings.getCfgInt("video_separatejvm",settings.videoSeparateJvm);
                    settings.videoLiveCache=settings.getCfgInt("video_livecache",settings.videoLiveCache);
                    settings.videoNetworkCache=settings.getCfgInt("video_networkcache",settings.videoNetworkCache);
                    settings.videoNeedLocalPlayback=settings.getCfgInt("video_needlocalplayback",settings.videoNeedLocalPlayback);
                    settings.videoSeparateLocalPlayback=settings.getCfgInt("video_separatelocalplayback",settings.videoSeparateLocalPlayback);
                    settings.mvideLaunchType=settings.getCfgInt("mvidelaunch_type",settings.mvideLaunchType);
                    settings.videoPort=settings.getCfgInt("video_port",settings.videoPort);
                    settings.videoPlayerPort=settings.getCfgInt("video_player_port",settings.videoPlayerPort);
                    settings.videoRecPort=settings.getCfgInt("video_rec_port",settings.videoRecPort);
                    settings.videoScreenPort=settings.getCfgInt("video_screen_port",settings.videoScreenPort);
                    settings.videoCodecUse=settings.getCfgInt("video_codec_use",settings.videoCodecUse);
                    settings.profileLevelId=settings.getCfgString("profilelevelid",settings.profileLevelId);
                    settings.profileLevelId=settings.getCfgString("video_profilelevelid",settings.profileLevelId);
                    settings.videoPacketizationMode=settings.getCfgString("video_packetizationmode",settings.videoPacketizationMode);
                    settings.videoFfConfig=settings.getCfgString("video_ffconfig",settings.videoFfConfig);
                    settings.videoExtraParams=settings.getCfgString("video_extraparams",settings.videoExtraParams);
                    settings.videoSprop=settings.getCfgString("sprop",settings.videoSprop);
                    settings.videoSprop=settings.getCfgString("video_sprop",settings.videoSprop);
                    settings.videoFfConfig=settings.getCfgString("video_ffconfig",settings.videoFfConfig);
                    // a custom frame rate or level on platform 1 resets sprop and ffconfig to "d"
                    if(settings.videoFps>=3 && settings.videoPlatform==1){
                        settings.videoSprop="d";
                        settings.videoFfConfig="d";
                    }
                    if(settings.videoLevel.length()>0 && settings.videoPlatform==1){
                        settings.videoSprop="d";
                        settings.videoFfConfig="d";
                    }
                    settings.videoRecordParams=settings.getCfgString("video_recordparams",settings.videoRecordParams);
                    settings.videoCodecParams=settings.getCfgString("video_codecparams",settings.videoCodecParams);
                    settings.videoIp=settings.getCfgString("video_ip",settings.videoIp);
                    settings.videoPlayerIp=settings.getCfgString("video_player_ip",settings.videoPlayerIp);
                    settings.videoRecIp=settings.getCfgString("video_rec_ip",settings.videoRecIp);
                    settings.videoScreenIp=settings.getCfgString("video_screen_ip",settings.videoScreenIp);
                    settings.videoHtmlPageName=settings.getCfgString("video_htmlpagename",settings.videoHtmlPageName);
                    settings.videoHtmlPageNameRec=settings.getCfgString("video_htmlpagenamerec",settings.videoHtmlPageNameRec);
                    settings.videoHtmlPageMode=settings.getCfgString("video_htmlpagemode",settings.videoHtmlPageMode);
                    settings.videoDevice=settings.getCfgString("video_webcamname",settings.videoDevice);
                    settings.videoDevice=settings.getCfgString("video_device",settings.videoDevice);
                    // The device name is URL-encoded as UTF-8 after both device keys are read.
                    // Example: My Cam becomes My+Cam.
                    if(settings.videoDevice.length()>0){
                        settings.videoDevice=URLEncoder.encode(settings.videoDevice,"UTF-8");
                    }
                    settings.videoMrl=settings.getCfgString("video_mrl",settings.videoMrl);
                    settings.videoParam1=settings.getCfgString("video_param1",settings.videoParam1);
                    settings.videoParam2=settings.getCfgString("video_param2",settings.videoParam2);
                    settings.videoParam3=settings.getCfgString("video_param3",settings.videoParam3);
                    settings.videoParam4=settings.getCfgString("video_param4",settings.videoParam4);
                    settings.videoParam5=settings.getCfgString("video_param5",settings.videoParam5);
                    settings.videoParam6=settings.getCfgString("video_param6",settings.videoParam6);
                    settings.videoParam7=settings.getCfgString("video_param7",settings.videoParam7);
                    settings.videoParam8=settings.getCfgString("video_param8",settings.videoParam8);
                    settings.videoParam9=settings.getCfgString("video_param9",settings.videoParam9);
                    settings.videoAddParam1=settings.getCfgString("video_addparam1",settings.videoAddParam1);
                    settings.videoAddParam2=settings.getCfgString("video_addparam2",settings.videoAddParam2);
                    settings.videoAddParam3=settings.getCfgString("video_addparam3",settings.videoAddParam3);
                    settings.videoPlayerMrl=settings.getCfgString("video_player_mrl",settings.videoPlayerMrl);
                    settings.videoPlayerParam1=settings.getCfgString("video_player_param1",settings.videoPlayerParam1);
                    settings.videoPlayerParam2=settings.getCfgString("video_player_param2",settings.videoPlayerParam2);
                    settings.videoPlayerParam3=settings.getCfgString("video_player_param3",settings.videoPlayerParam3);
                    settings.videoPlayerParam4=settings.getCfgString("video_player_param4",settings.videoPlayerParam4);
                    settings.videoPlayerParam5=settings.getCfgString("video_player_param5",settings.videoPlayerParam5);
                    settings.videoPlayerParam6=settings.getCfgString("video_player_param6",settings.videoPlayerParam6);
                    settings.videoPlayerParam7=settings.getCfgString("video_player_param7",settings.videoPlayerParam7);
                    settings.videoPlayerParam8=settings.getCfgString("video_player_param8",settings.videoPlayerParam8);
                    settings.videoPlayerParam9=settings.getCfgString("video_player_param9",settings.videoPlayerParam9);
                    settings.videoPlayerAddParam1=settings.getCfgString("video_player_addparam1",settings.videoPlayerAddParam1);
                    settings.videoPlayerAddParam2=settings.getCfgString("video_player_addparam2",settings.videoPlayerAddParam2);
                    settings.videoPlayerAddParam3=settings.getCfgString("video_player_addparam3",settings.videoPlayerAddParam3);
                    settings.videoRecMrl=settings.getCfgString("video_rec_mrl",settings.videoRecMrl);
                    settings.videoRecParam1=settings.getCfgString("video_rec_param1",settings.videoRecParam1);
                    settings.videoRecParam2=settings.getCfgString("video_rec_param2",settings.videoRecParam2);
                    settings.videoRecParam3=settings.getCfgString("video_rec_param3",settings.videoRecParam3);
                    settings.videoRecParam4=settings.getCfgString("video_rec_param4",settings.videoRecParam4);
                    settings.videoRecParam5=settings.getCfgString("video_rec_param5",settings.videoRecParam5);
                    settings.videoRecParam6=settings.getCfgString("video_rec_param6",settings.videoRecParam6);
                    settings.videoRecParam7=settings.getCfgString("video_rec_param7",settings.videoRecParam7);
                    settings.videoRecParam8=settings.getCfgString("video_rec_param8",settings.videoRecParam8);
                    settings.videoRecParam9=settings.getCfgString("video_rec_param9",settings.videoRecParam9);
                    settings.videoRecAddParam1=settings.getCfgString("video_rec_addparam1",settings.videoRecAddParam1);
                    settings.videoRecAddParam2=settings.getCfgString("video_rec_addparam2",settings.videoRecAddParam2);
                    settings.videoRecAddParam3=settings.getCfgString("video_rec_addparam3",settings.videoRecAddParam3);
                    settings.videoScreenMrl=settings.getCfgString("video_screen_mrl",settings.videoScreenMrl);
                    settings.videoScreenParam1=settings.getCfgString("video_screen_param1",settings.videoScreenParam1);
                    settings.videoScreenParam2=settings.getCfgString("video_screen_param2",settings.videoScreenParam2);
                    settings.videoScreenParam3=settings.getCfgString("video_screen_param3",settings.videoScreenParam3);
                    settings.videoScreenParam4=settings.getCfgString("video_screen_param4",settings.videoScreenParam4);
                    settings.videoScreenParam5=settings.getCfgString("video_screen_param5",settings.videoScreenParam5);
                    settings.videoScreenParam6=settings.getCfgString("video_screen_param6",settings.videoScreenParam6);
                    settings.videoScreenParam7=settings.getCfgString("video_screen_param7",settings.videoScreenParam7);
                    settings.videoScreenParam8=settings.getCfgString("video_screen_param8",settings.videoScreenParam8);
                    settings.videoScreenParam9=settings.getCfgString("video_screen_param9",settings.videoScreenParam9);
                    settings.videoScreenAddParam1=settings.getCfgString("video_screen_addparam1",settings.videoScreenAddParam1);
                    settings.videoScreenAddParam2=settings.getCfgString("video_screen_addparam2",settings.videoScreenAddParam2);
                    settings.videoScreenAddParam3=settings.getCfgString("video_screen_addparam3",settings.videoScreenAddParam3);
                }
            }
        } catch(Throwable th){
        }
        try{
            // Video that is not allowed is switched off before the buttons are set. With video off
            // both video buttons are disabled and hidden. With video on they are shown, SDP
            // sending is raised to at least 1, and when neither auto-accept nor auto-send is set
            // they become 5 and 1.
            if(PhoneEngine2.isVideoAllowed()==false){
                PhoneEngine2.setHasVideo(false);
            }
            //Show or hide the video buttons
            if(PhoneEngine2.hasVideo()==false){
                phone.jButton30.setEnabled(false);
                phone.jButton30.setVisible(false);
                phone.jButton31.setEnabled(false);
                phone.jButton31.setVisible(false);
            }else{
                phone.jButton30.setEnabled(true);
                phone.jButton30.setVisible(true);
                phone.jButton31.setEnabled(true);
                phone.jButton31.setVisible(true);
                if(settings.videoSendSdp<1){
                    settings.videoSendSdp=1;
                }
                if(settings.videoAutoAccept<1 && settings.videoAutoSend<1){
                    settings.videoAutoAccept=5;
                    settings.videoAutoSend=1;
                }
            }
        } catch(Throwable th){
        }
    }


  /**
   * Last phase: fills the password and destination fields, sets which buttons, sliders and fields
   * are visible, loads volumes, applies presets, starts the tick timer and sets modulestatus to 2.
   * Most blocks have their own catch, so a failure in one GUI block leaves the others running.
   */
  private void applyStartupState() {
    String password;

    // password/key
    try {
      PhoneEngine2.wphoneAppUrl = settings.readSetting("wphoneappurl", PhoneEngine2.wphoneAppUrl);
      settings.realm = settings.readSetting("realm", settings.realm);
      settings.md5Auth = settings.readSettingRaw("md5");
      // The md5 value MD5AUTH, in any case, is a placeholder and is treated as no MD5 credential.
      if (settings.md5Auth.equalsIgnoreCase("MD5AUTH"))
        settings.md5Auth = "";
      settings.quariviaToJs = settings.readSetting("webphonetojs", "webphonetojs");

      // A real MD5 credential clears the password field. Otherwise the password comes from
      // defaultPassword, then password, then f83bgg63sp.
      if (settings.md5Auth.length() > 0) {
        phone.SetFieldPwd(""); // clear password
      } else {
        password = settings.defaultPassword;
        password = settings.readSetting("password", password);
        password = settings.readSetting("f83bgg63sp", password).trim();

        // placeholder credentials mean no password
        if (password != null && password.equals("PASSWORD") && settings.readSettingRaw("username").equals("USERNAME"))
          password = "";
        if (password != null)
          password = password.trim();
        // Encoded passwords are decoded after the placeholder check. An empty result keeps
        // whatever the field already holds.
        if (settings.passwordEncoding > 0)
          password = settings.decodePassword(false, password);

        if (password == null || password.length() < 1)
          password = phone.GetFieldPwd(); // fall back to the current field value
        phone.SetFieldPwd(password);
      }
    }
    catch (Throwable e) {}

    // callto
    try {
      // audioDeviceMode 1 becomes 2 in advanced mode and 3 otherwise; the slider block below
      // treats 0, 3 and all other modes differently.
      if (settings.audioDeviceMode == 1) {
        if (settings.advancedMode)
          settings.audioDeviceMode = 2;
        else
          settings.audioDeviceMode = 3;
      }
      // Destination order: the field, then defaultCallto, then callto, destination, to and
      // nwn7a3plgt, the last present one winning. hascalltosetting is set for any non-empty
      // result, even one already in the field.
      String callTo = phone.GetFieldCallto();
      if (settings.defaultCallto.length() > 0)
        callTo = settings.defaultCallto;
      callTo = settings.readSetting("callto", callTo);
      callTo = settings.readSetting("destination", callTo);
      callTo = settings.readSetting("to", callTo);
      callTo = settings.readSetting("nwn7a3plgt", callTo);
      if (callTo.length() > 0)
        phone.hascalltosetting = true;
      phone.SetFieldCallto(callTo, true);
    }
    catch (Throwable e) {}

    // phone button availability
    try {
      // With calls disabled the three call buttons are disabled but stay visible.
      if (settings.callDisabled) {
        phone.button2.setEnabled(false);
        phone.jButton15.setEnabled(false);
        phone.jButton13.setEnabled(false);
      }

      //compact
      if (phone.iscompact) {
        // Compact layout shows jButton14 and jButton15 and hides the server, password, username,
        // display-name and auth fields with their labels; the normal layout shows them again. The
        // display-name and auth fields are only hidden here, never shown, so hiding done in
        // loadSettings stays.
        phone.jButton14.setVisible(true);
        phone.jButton15.setVisible(true);

        phone.label4.setVisible(false);
        phone.field_server.setVisible(false);
        phone.label1.setVisible(false);
        phone.field_password.setVisible(false);

        phone.jCheckBox1.setSelected(false);
        phone.label2.setVisible(false);
        phone.field_username.setVisible(false);
        phone.label1.setVisible(false);
        phone.field_password.setVisible(false);
        phone.jLabel4.setVisible(false);
        phone.jLabel1.setVisible(false);
        phone.field_displayname.setVisible(false);
        phone.field_authusername.setVisible(false);
      } else {
        // normal phone
        phone.jButton14.setVisible(false);
        phone.jButton15.setVisible(false);

        phone.label4.setVisible(true);
        phone.field_server.setVisible(true);
        phone.label1.setVisible(true);
        phone.field_password.setVisible(true);

        phone.jCheckBox1.setSelected(true);
        phone.label2.setVisible(true);
        phone.field_username.setVisible(true);
        phone.label1.setVisible(true);
        phone.field_password.setVisible(true);
      }

      // Line buttons 20, 21, 22 and 24 are hidden outside advanced mode; in advanced mode only
      // those beyond lineCount are hidden. Example: lineCount 2 hides 22 and 24, and 4 or more
      // hides none. Nothing is made visible here.
      if (!settings.advancedMode)
      {
        phone.jButton20.setVisible(false);
        phone.jButton21.setVisible(false);
        phone.jButton22.setVisible(false);
        phone.jButton24.setVisible(false);
      }
      else {
        if (settings.lineCount < 1) {
          phone.jButton20.setVisible(false);
          phone.jButton21.setVisible(false);
          phone.jButton22.setVisible(false);
          phone.jButton24.setVisible(false);
        }
        else if (settings.lineCount < 2) {
          phone.jButton21.setVisible(false);
          phone.jButton22.setVisible(false);
          phone.jButton24.setVisible(false);
        }
        else if (settings.lineCount < 3) {
          phone.jButton22.setVisible(false);
          phone.jButton24.setVisible(false);
        }
        else if (settings.lineCount < 4)
          phone.jButton24.setVisible(false);
      }
    }
    catch (Throwable e) {}

    // hide server field
    if (PhoneEngine2.hideServerField) {
      // hideServerField hides the server field and its label whatever layout was chosen above.
      try {
        phone.label4.setVisible(false);
        phone.field_server.setVisible(false);
      }
      catch (Throwable e) {}
    }

    // hide username/password
    if (settings.hideCredentials) {
      // hideCredentials hides the username, password and server fields, jCheckBox1 and two labels.
      try {
        phone.field_username.setVisible(false);
        phone.field_password.setVisible(false);
        phone.field_server.setVisible(false);
        phone.jCheckBox1.setVisible(false);
        phone.label2.setVisible(false);
        phone.label1.setVisible(false);
      }
      catch (Throwable e) {}
    }

    // hide disabled buttons
    try {
      if (!settings.button1Enabled)
        phone.button1.setVisible(false);
      if (!settings.button25Enabled)
        phone.jButton25.setVisible(false);
      if (!settings.button18Enabled)
        phone.jButton18.setVisible(false);
      if (!settings.button19Enabled)
        phone.jButton19.setVisible(false);
      if (!settings.button23Enabled)
        phone.jButton23.setVisible(false);
      if (settings.button17Mode == 0)
        phone.jButton17.setVisible(false);
    }
    catch (Throwable e) {}

    // speaker/sound device separated
    try {
      // audioDeviceMode 0 hides every volume control. 3 hides sliders 1 and 2 with their labels
      // and may put icons on jButton26 and jButton27. Any other mode hides sliders 3 and 4 and
      // those two buttons.
      if (settings.audioDeviceMode == 0) {
        phone.jSlider1.setVisible(false);
        phone.jSlider2.setVisible(false);
        phone.jLabel2.setVisible(false);
        phone.jLabel3.setVisible(false);
        phone.jSlider3.setVisible(false);
        phone.jSlider4.setVisible(false);
        phone.jButton26.setVisible(false);
        phone.jButton27.setVisible(false);
      }
      else if (settings.audioDeviceMode == 3) {
        phone.jSlider1.setVisible(false);
        phone.jSlider2.setVisible(false);
        phone.jLabel2.setVisible(false);
        phone.jLabel3.setVisible(false);

        // speaker/microphone icon
        if (settings.graphicsLevel >= 2 && PhoneEngine2.hasGui) {
          // Icons are loaded from the classpath only at graphics level 2 or more with a GUI; when
          // either image fails, both icon buttons are hidden.
          try {
            ClassLoader cl = phone.getClass().getClassLoader();
            URL speakerUrl = cl.getResource("quarivia/speaker.jpg");
            URL micUrl = cl.getResource("quarivia/micro.jpg");

            ImageIcon imageicon = new ImageIcon(speakerUrl);
            phone.jButton26.setIcon(imageicon);
            imageicon = new ImageIcon(micUrl);
            phone.jButton27.setIcon(imageicon);
          }
          catch (Throwable e3) {
            settings.logError(4,"phone.icons",e3);
            phone.jButton26.setVisible(false);
            phone.jButton27.setVisible(false);
          }
        }

      }
      else
      {
        // we use sep speaker/mic device
        //hide volume slider
        phone.jSlider3.setVisible(false);
        phone.jSlider4.setVisible(false);
        phone.jButton26.setVisible(false);
        phone.jButton27.setVisible(false);
      }

      // audio configuration
      if (PhoneEngine2.audioConfig != -1 && PhoneEngine2.audioConfig < 4) {
        // audioConfig -1, or 4 and up, keeps jButton15 and jButton13; any other value, other
        // negatives included, hides them. 4 and 5 relabel jButton13.
        phone.jButton15.setVisible(false);
        phone.jButton13.setVisible(false);
      }
      else if (PhoneEngine2.audioConfig == 4 || PhoneEngine2.audioConfig == 5) {
        phone.jButton13.setText("SMS");
      }
      // Feature level below 2 hides jButton14 and button2.
      if (settings.featureLevel < 2) {
        phone.jButton14.setVisible(false);
        phone.button2.setVisible(false);
      }

      // logo
      if ( settings.showLogo && PhoneEngine2.hasGui) {
        // The logo is loaded from the classpath; a failure hides jButton28.
        try {
          URL logoUrl = phone.getClass().getClassLoader().getResource("quarivia/logo.jpg");
          ImageIcon logoIcon = new ImageIcon(logoUrl);
          phone.jButton28.setIcon(logoIcon);
          phone.jButton28.setVisible(true);
      }
      catch (Throwable e3) {
          settings.logError(4, "phone.logo", e3);
          phone.jButton28.setVisible(false);
      }
      }
      else
        phone.jButton28.setVisible(false);
    }
    catch (Throwable e) {}

    // set volume
    try {
      // Each slider passes its current value as the default to loadVolume; sliders 1 and 3 use the
      // true direction, 2 and 4 the false one.
      phone.jSlider1.setValue(settings.loadVolume(true, phone.jSlider1.getValue()));
      phone.jSlider2.setValue(settings.loadVolume(false, phone.jSlider2.getValue()));
      phone.jSlider3.setValue(settings.loadVolume(true, phone.jSlider3.getValue()));
      phone.jSlider4.setValue(settings.loadVolume(false, phone.jSlider4.getValue()));
    }
    catch (Throwable e) {
      settings.logError(2,"phone.setvol",e);
    }


    // Without a log area, the text area, its scroll pane and three buttons are hidden.
    if (!PhoneEngine2.showLogArea) {
      //hide logarea buttons
      phone.jTextArea1.setVisible(false);
      phone.button5.setVisible(false);
      phone.button3.setVisible(false);
      phone.button4.setVisible(false);
      phone.jTextArea1.setVisible(false);
      phone.jScrollPane1.setVisible(false);
    }

    // A preset server is written and its field locked when overriding is not allowed or the field
    // is empty. Preset username and password also lock their fields; a preset destination does
    // not. defaultServer only fills an empty server field.
    try {
      // show prefilled fields/template
      if (PhoneEngine2.presetServer.length() > 0 && ((!settings.allowServerOverride) || (phone.GetFieldServer().length() < 1))) {
        phone.SetFieldServer(PhoneEngine2.presetServer, true);
        phone.field_server.setEnabled(false);
      }
      if (PhoneEngine2.presetUsername.length() > 0) {
        phone.SetFieldAuthusername(PhoneEngine2.presetUsername);
        phone.field_authusername.setEnabled(false);
        phone.SetFieldUsername(PhoneEngine2.presetUsername);
        phone.field_username.setEnabled(false);
      }
      if (PhoneEngine2.presetPassword.length() > 0) {
        phone.SetFieldPwd(PhoneEngine2.presetPassword);
        phone.field_password.setEnabled(false);
      }
      if (PhoneEngine2.presetCallto.length() > 0) {
        phone.SetFieldCallto(PhoneEngine2.presetCallto,true);
      }
      if (PhoneEngine2.defaultServer.length() > 0 && phone.GetFieldServer().length() < 1) {
        phone.SetFieldServer(PhoneEngine2.defaultServer,true);
      }
    }
    catch (Throwable e) {}

    // show debug window
    if (settings.logLevel > 2 && PhoneEngine2.showLogWindow && phone.logframe != null) {
      // The log window opens only above level 2, when requested, and when the frame was built in
      // the second phase.
      try {
        phone.logframe.setVisible(true);
      }
      catch (Throwable e) {}
    }


    // finish initialization
    try {
      // runtimerdone marks progress: 1 before the first tick, 2 once the timer runs. When no tick
      // thread is running a tick is made directly, then a Swing timer fires TickListener every 100
      // ms.
      phone.runtimerdone = 1;
        // run a tick directly when the tick thread is not running
        if (!phone.wpthreadrunning) {
          phone.QuariviaTick();
        }
      new javax.swing.Timer(100, new TickListener(phone)).start();
      phone.runtimerdone = 2;
      // translate to foreign language
      if (PhoneEngine2.hasGui) {
        // The GUI is translated only when there is one.
        phone.TranslateGUI();
      }
    }
    catch (Throwable e) {}

    try {
      // Setting modulestatus to 2 after this line makes applyStartupParameters skip on any later
      // call.
      phone.PutToDebugLog(3, "EVENT," + PhoneEngine2.appName + " init finished2");
      // everything is finished
      phone.modulestatus = 2;
    }
    catch (Throwable e) {
      settings.logError(2, "phone.autoactions", e);
    }

  }


    /**
     * Sixth phase: passes codec choices to the phone, derives AEC, denoise and AGC levels from
     * configuration, measured values and CPU speed, caps codecs by policy and licence, and applies
     * look and feel and colours when the GUI is enabled.
     */
    private void applySettings() {
        
            try {
                // Codec names reach the phone only when non-empty; vcodec and video_codec, and
                // prefvcodec and video_prefcodec, are pairs where the second read wins. codecMode
                // 0 then becomes 2.
                settings.codec = settings.getParam("codec", settings.codec);
                if (settings.codec.length() > 0)
                    phone.SetCodec(settings.codec);
                settings.prefCodec = settings.getParam("prefcodec", settings.prefCodec);
                if (settings.prefCodec.length() > 0)
                    phone.SetPrefCodec(settings.prefCodec);
                settings.videoCodec = settings.getParam("vcodec", settings.videoCodec);
                settings.videoCodec = settings.getParam("video_codec", settings.videoCodec);
                if (settings.videoCodec.length() > 0)
                    phone.SetVCodec(settings.videoCodec);
                settings.prefVideoCodec = settings.getParam("prefvcodec", settings.prefVideoCodec);
                settings.prefVideoCodec = settings.getParam("video_prefcodec", settings.prefVideoCodec);
                if (settings.prefVideoCodec.length() > 0)
                    phone.SetPrefVCodec(settings.prefVideoCodec);
                if (settings.codecMode == 0)
                    settings.codecMode = 2;

            }
             catch (Throwable e)
             {
             }

            try {
                  // plc_orig defaults to -1, which leaves plc alone; below 1 it turns PLC off,
                  // otherwise on. plcDefault keeps the result.
                  settings.plcOrig = settings.getIntParam("plc_orig", -1);
                  if (settings.plcOrig >= 0)
                  {
                      if (settings.plcOrig < 1)
                          settings.plc = false;
                      else
                          settings.plc = true;
                  }
                 settings.plcDefault = settings.plc;

                 
                 settings.denoiseOrig = settings.getIntParam("denoise_orig", settings.denoiseOrig);
                 settings.agcOrig = settings.getIntParam("agc_orig", settings.agcOrig);
                 settings.doAecCalculated = settings.getIntParam("doaeccalculated", settings.doAecCalculated);

                 // aectype is read after aec_orig and overwrites aecType.
                 settings.aecType = settings.getValue("aec_orig");
                 settings.aecType = settings.getValue("aectype");
                 
                   
                 if (settings.getParam("aec_orig", "").length() > 0)
                 {
               
                          // The aec_orig value is wrapped in commas so tokens match whole: ,1,
                          // does not match inside ,12,. The checks run in the order auto, none,
                          // software, hardware, fast, volume, and the first hit wins. Example:
                          // 1,fast yields software only. An unrecognized value counts as auto.
                          String aectype = "," + settings.getValue("aec_orig") + ",";
                          
                          phone.PutToDebugLog(5, "EVENT, selected aec is " + aectype);
                          
                          boolean isaecauto = false;
                          boolean isaecnone = false;
                          boolean isaecsoft = false;
                          boolean isaechardw = false;
                          boolean isaecfast = false;
                          boolean isaecvol = false;
                          
                          if (aectype.indexOf(",-1,") >= 0 || aectype.indexOf(",auto,") >= 0)
                              isaecauto = true;
                          else if (aectype.indexOf(",0,") >= 0 || aectype.indexOf(",none,") >= 0)
                              isaecnone = true;
                          else if (aectype.indexOf(",1,") >= 0 || aectype.indexOf(",software,") >= 0)
                              isaecsoft = true;
                          else if (aectype.indexOf(",2,") >= 0 || aectype.indexOf(",hardware,") >= 0)
                              isaechardw = true;
                          else if (aectype.indexOf(",3,") >= 0 || aectype.indexOf(",fast,") >= 0)
                              isaecfast = true;
                          else if (aectype.indexOf(",4,") >= 0 || aectype.indexOf(",volume,") >= 0)
                              isaecvol = true;
                          
                          
                          // nothing recognized: fall back to automatic selection
                          if ((isaecauto || isaecnone || isaecsoft || isaechardw || isaecfast || isaecvol) == false)
                              isaecauto = true;

                          
                          
                          if (isaecauto)
                          {
                              isaecnone = false;
                              isaecsoft = false;
                              isaechardw = false;
                              isaecfast = false;
                              isaecvol = false;
                          }
                          
                          if (isaecnone && (isaecauto || isaecsoft || isaechardw || isaecfast || isaecvol))
                              isaecnone = false;

                          
                                
                          phone.PutToDebugLog(5, "EVENT, aeccfg aec dis 1");
                
                          // AEC is reset before the mode is applied: none gives aecOrig 0,
                          // software 2 and auto 1. Hardware, fast and volume leave aecOrig at 0,
                          // so AEC ends off for them while the matching aecNative, aecFast or
                          // aecVolume is set to 2.
                          settings.aec = 0;
                          settings.aecOrig = 0;
                            
                          
                          if (isaecnone)
                          {
                            settings.aecOrig = 0;
                            settings.aec = settings.aecOrig;
                            phone.PutToDebugLog(5, "EVENT, aeccfg aec dis 2");
                          }
                          else
                            if (isaecsoft)
                          {
                            settings.aecOrig = 2;
                            settings.aec = settings.aecOrig;
                          }
                          else
                            if (isaecauto)
                            {
                              settings.aecOrig = 1;
                              settings.aec = settings.aecOrig;
                          }                                      

                          // none also clears fast, native and volume AEC.
                          if (isaecnone)
                          {
                            settings.aecFast = 0;
                            settings.aecNative = 0;
                            settings.aecVolume = 0;
                          }
                          else
                                if (isaecfast)
                                     settings.aecFast = 2;
                                else
                                if (isaechardw)
                                     settings.aecNative = 2;

                          if (isaecvol)
                              settings.aecVolume = 2;
                          
                          
                          // decide whether echo cancellation is on, from the configured level and the device speed
                          if (settings.aecOrig < 1)
                          {
                            settings.aec = 0;
                            phone.PutToDebugLog(5, "EVENT, aeccfg aec dis 3");
                          }
                          else
                          
                            if (settings.aecOrig > 1)
                            {
                                 // aecOrig above 1 forces AEC on. For aecOrig 1 the chain below
                                 // decides from aecLevel and doAecCalculated: level 0 or more with
                                 // calc 1 gives off, level 0 or less with calc 2 gives on;
                                 // otherwise level -18 or less on, 18 or more off, then calc 1
                                 // off, calc 2 on, level -9 or less on, 9 or more off. If none
                                 // applies, CPU speed decides.
                                 settings.aec = 1;                                
                            }
                            else
                        if (
                   settings.aecLevel >= 0
                   
                   && settings.doAecCalculated == 1)
                                 {
                                     settings.aec = 0;
                                       phone.PutToDebugLog(5, "EVENT, aeccfg aec dis 4");
                                 }
                                 else
                        if (
                   settings.aecLevel <= 0
                   
                   && settings.doAecCalculated == 2)
                                     settings.aec = 1;
                                 else
                                 if (settings.aecLevel <= -18)
                                      settings.aec = 1;
                                 else
                                 if (settings.aecLevel >= 18)
                                     {
                                     settings.aec = 0;
                                       phone.PutToDebugLog(5, "EVENT, aeccfg aec dis 5");
                                     }
                                 else
                                 if (settings.doAecCalculated == 1)
                                     {
                                     settings.aec = 0;
                                     phone.PutToDebugLog(5, "EVENT, aeccfg aec dis 6");
                                     }
                                     else
                                 if (settings.doAecCalculated == 2)
                                      settings.aec = 1;
                                 else
                                 if (settings.aecLevel <= -9)
                                      settings.aec = 1;
                                 else
                        if (settings.aecLevel >= 9)
                                    {
                                        settings.aec = 0;
                                          phone.PutToDebugLog(5, "EVENT, aeccfg aec dis 7");
                                    }
                                 else
                                 if (settings.agcOrig > 1 || settings.denoiseOrig > 1)
                                 {
                                     // CPU fallback: above 850 when AGC or denoise was asked for
                                     // at 2 or more, above 1150 otherwise. Example: aecLevel 0,
                                     // doAecCalculated 0, no AGC or denoise request and cpuSpeed
                                     // 1200 give AEC on; 1100 gives off.
                                     if (settings.cpuSpeed() > 850)
                                        settings.aec = 1;
                                     else
                                     {
                                        settings.aec = 0;
                                          phone.PutToDebugLog(5, "EVENT, aeccfg aec dis 8");
                                     }
                                 }    
                                 else
                                 {
                                     if (settings.cpuSpeed() > 1150)
                                        settings.aec = 1;
                                     else
                                     {
                                        settings.aec = 0;
                                          phone.PutToDebugLog(5, "EVENT, aeccfg aec dis 9");                                        
                                     }
                                 }

                          if (isaecauto)
                          {
                                 // In auto mode fast AEC 1 is resolved from CPU speed: off when
                                 // AEC is on and speed is under 1000, otherwise 2 above 750 and
                                 // off at 750 or below. Native AEC 1 becomes 2 above 550, else 0.
                                 // Example: AEC on and speed 900 give fast 0.
                                 if (settings.aecFast == 1)
                                 {
                                     if (settings.aec == 1 && settings.cpuSpeed() < 1000)
                                         settings.aecFast = 0;
                                     else
                                     if (settings.aec > 1 && settings.cpuSpeed() < 750)
                                         settings.aecFast = 0;
                                     else
                                     if (settings.cpuSpeed() > 750)
                                         settings.aecFast = 2;
                                     else
                                         settings.aecFast = 0;
                                 }

                                 if (settings.aecNative == 1)
                                 {
                                     if (settings.cpuSpeed() > 550)
                                         settings.aecNative = 2;
                                     else
                                         settings.aecNative = 0;
                                 }
                          }
                                 
                 }
                      
                 if (settings.getParam("denoise_orig", "").length() > 0)
                 {                 
                             // denoise_orig below 1 turns both off, above 2 gives 2 and 2 gives 1,
                             // with the native variant following unless audioMode is 1. 1 means
                             // automatic: with AEC on or AGC asked for at 2 or more, the
                             // thresholds are 1450 for 2 and 1250 for 1, otherwise 1600 and 1350.
                             // Example: denoise_orig 1, AEC on, speed 1300 give 1.
                             if (settings.denoiseOrig < 1)
                             {
                                   settings.denoise = 0;
                                   settings.denoiseNative = 0;
                             }
                             else if (settings.denoiseOrig > 2)
                             {
                                   settings.denoise = 2;
                                 if (settings.audioMode != 1)
                                   settings.denoiseNative = 2;
                             }             
                             else if (settings.denoiseOrig > 1)
                             {
                                   settings.denoise = 1;
                                   if (settings.audioMode != 1)
                                   settings.denoiseNative = 1;
                             }
                             else
                             if (settings.aec > 0 || settings.agcOrig > 1 || settings.agcOrig > 1)
                             {
                                 if (settings.cpuSpeed() > 1450)
                                     settings.denoise = 2;
                                 else
                                 if (settings.cpuSpeed() > 1250)
                                     settings.denoise = 1;
                                 else
                                     settings.denoise = 0;
                             }
                             else
                             {                                 
                                 if (settings.cpuSpeed() > 1600)
                                     settings.denoise = 2;
                                 else
                                 if (settings.cpuSpeed() > 1350)
                                     settings.denoise = 1;
                                 else
                                     settings.denoise = 0;
                             }


                 }



                 if (settings.getParam("agc_orig", "").length() > 0)
                 {
                             // agc_orig follows the same scheme. In automatic mode with AEC on,
                             // denoise above 1 and speed above 1400 give 2, otherwise above 1550
                             // gives 2 and above 1100 gives 1; without AEC the thresholds are 1550
                             // and 1300. Example: agc_orig 1, AEC off, speed 1400 give 1.
                             if (settings.agcOrig < 1)
                            {
                                  settings.agcNative = 0;
                                  settings.agc = 0;
                            }
                            else if (settings.agcOrig > 2)
                            {
                                if (settings.audioMode != 1)
                                  settings.agcNative = 2;
                                settings.agc = 2;
                            }             
                            else if (settings.agcOrig > 1)
                            {
                                if (settings.audioMode != 1)
                                  settings.agcNative = 1;
                                  settings.agc = 1;
                            }
                            else
                            if (settings.aec > 0 )
                            {
                                 if (settings.denoise > 1 && settings.cpuSpeed() > 1400)
                                      settings.agc = 2;
                                 else
                                 if (settings.cpuSpeed() > 1550)
                                     settings.agc = 2;
                                 else
                                 if (settings.cpuSpeed() > 1100)
                                     settings.agc = 1;
                                 else
                                     settings.agc = 0;
                            }
                            else
                            {
                                if (settings.cpuSpeed() > 1550)
                                     settings.agc = 2;
                                else
                                  if (settings.cpuSpeed() > 1300)
                                     settings.agc = 1;
                                else
                                     settings.agc = 0;
                            }
                 }
                 
                 
                 
                   
                   
                              // The final audio-processing values are logged once at level 5.
                              phone.PutToDebugLog(5,
                                     "EVENT, " + "autovalues aec: " + PhoneEngine2.intToString(settings.aec) 
                                     + ", aecfast: " + PhoneEngine2.intToString(settings.aecFast) 
                                     + ", aecvol: " + PhoneEngine2.intToString(settings.aecVolume) 
                                     + ", aecnative: " + PhoneEngine2.intToString(settings.aecNative) 
                                     + ", aecorig: " + PhoneEngine2.intToString(settings.aecOrig) 
                                     + ", agc: " + PhoneEngine2.intToString(settings.agc) 
                                     + ", denoise: " + PhoneEngine2.intToString(settings.denoise) 
                                     + ", plc: " + PhoneEngine2.boolToString(settings.plc)                                           );
                   
                      
            } catch (Throwable e) { }


        
                  
        
            try {
                // Codec limiting applies when codecLimitMode is positive, or negative with the
                // global default on, some codec family is at level 2 or more, and
                // shouldLimitCodecs agrees; then advanced, premium and native codec levels, saved
                // copies included, are capped at 1.
                if (
                          ((settings.codecLimitMode > 0) || (settings.codecLimitMode < 0 && PhoneEngine2.codecLimitDefault))
                      &&
                      (
                              (settings.restrictedCodec > 1) ||
                              (settings.secondaryCodec > 1) ||
                              (settings.primaryCodec > 1) ||
                              (settings.g729Codec > 1) ||                            
                              (settings.basicCodec > 1) ||
                              (settings.basicCodecExtra > 1) ||
                              (settings.pluginCodec > 1)
                              )
                          &&
                          settings.shouldLimitCodecs()
                                         )
                {
                    if (settings.advancedCodec > 1) settings.advancedCodec = 1;
                    if (settings.advancedCodecExtra > 1) settings.advancedCodecExtra = 1;
                    if (settings.advancedCodecSaved > 1) settings.advancedCodecSaved = 1;
                    if (settings.advancedCodecExtraSaved > 1) settings.advancedCodecExtraSaved = 1;
                    
                    if (settings.premiumCodec > 1) settings.premiumCodec = 1;
                    if (settings.premiumCodecExtra > 1) settings.premiumCodecExtra = 1;                    
                    if (settings.premiumCodecAlt > 1) settings.premiumCodecAlt = 1;
                    
                    if (settings.premiumCodecSaved > 1) settings.premiumCodecSaved = 1;
                    if (settings.premiumCodecExtraSaved > 1) settings.premiumCodecExtraSaved = 1;
                    if (settings.premiumCodecAltSaved > 1) settings.premiumCodecAltSaved = 1;
                    
                    if (settings.nativeCodec > 1) settings.nativeCodec = 1;
                    if (settings.nativeCodecAlt > 1) settings.nativeCodecAlt = 1;
                }

                
                
                                  
                // When audio processing is not allowed, AEC, denoise, AGC and the processing flag
                // are cleared together.
                if (!settings.audioProcessingAllowed())
                {
                     phone.PutToDebugLog(5, "EVENT, aeccfg aec dis 10");
                    settings.aec = 0;
                    settings.denoise = 0;
                    settings.audioProcessing = 0;
                    settings.agc = 0;
                }
                   
                
                // For servers outside the licensed server, codec families and features are cut by
                // licence level: G.729 needs 30, advanced codecs and features 40, basic codecs
                // more than 20, premium codecs 40 or licence type 2. applyCodecLimits runs between
                // these steps.
                if (phone.serverdomainandport.indexOf(settings.licensedServer) < 0)
                {                    
                     if (PhoneEngine2.licenseLevel < 30)
                         settings.g729Codec = 0;                
                     if (PhoneEngine2.licenseLevel < 40)
                         settings.advancedCodec = 0;
                     if (PhoneEngine2.licenseLevel < 40)
                         settings.advancedCodecExtra = 0;
                     if (PhoneEngine2.licenseLevel <= 20)
                         settings.basicCodec = 0;
                    
                     if (PhoneEngine2.licenseLevel < 40 && PhoneEngine2.licenseType < 2)
                         settings.premiumCodec = 0;                     
                     if (PhoneEngine2.licenseLevel < 40 && PhoneEngine2.licenseType < 2)
                         settings.premiumCodecExtra = 0;                     
                     if (PhoneEngine2.licenseLevel < 40 && PhoneEngine2.licenseType < 2)
                         settings.premiumCodecAlt = 0;

                     if (PhoneEngine2.licenseLevel <= 20 && PhoneEngine2.licenseType < 2)
                         settings.basicCodecExtra = 0;

                     settings.applyCodecLimits();
                    
                     if (PhoneEngine2.licenseLevel <= 20)
                         settings.pluginCodec = 0;
                     if (PhoneEngine2.licenseLevel < 40)
                         settings.advancedFeatureEnabled = false;
                     if (PhoneEngine2.licenseLevel < 40)
                         settings.restrictedCodec = 0;
                     
                     // Below level 50 a restricted codec is kept only for platform type 3, build
                     // type 4, two named products or a codec override; otherwise it is cleared.
                     if (PhoneEngine2.licenseLevel < 50 && settings.restrictedCodec > 0) {
                        if (PhoneEngine2.platformType != 3 
                                && PhoneEngine2.buildType != 4
                                && PhoneEngine2.productName.equalsIgnoreCase("mizudroid") == false
                                && PhoneEngine2.productName.equalsIgnoreCase("mizuphone") == false
                                && settings.hasCodecOverride() == false
                        )
                         settings.restrictedCodec = 0;
                     }

                     if (PhoneEngine2.licenseLevel <= 20)
                            settings.basicFeature = 0;
                     if (PhoneEngine2.licenseLevel < 40)
                            settings.advancedOptionEnabled = false;
                }


                // Saved copies are taken after all limits, so they hold the licensed values.
                settings.basicCodecSaved = settings.basicCodec;
                settings.advancedCodecSaved = settings.advancedCodec;                    
                settings.advancedCodecExtraSaved = settings.advancedCodecExtra;
                settings.basicCodecExtraSaved = settings.basicCodecExtra;
                
                settings.premiumCodecSaved = settings.premiumCodec;                    
                settings.premiumCodecExtraSaved = settings.premiumCodecExtra;
                settings.premiumCodecAltSaved = settings.premiumCodecAlt;
                
                // Codecs whose library failed to load are switched off, with a warning for G.729.
                if (settings.g729LoadState == PhoneEngine2.loadFailed)
                {
                    phone.PutToDebugLog(3, "WARNING,disabling codec g729 because cannot load");
                    settings.g729Codec = 0;
                }

                if (settings.pluginLoadState == PhoneEngine2.loadFailed)
                    settings.pluginCodec = 0;
                   
                if (settings.nativeCodecLoadState == PhoneEngine2.loadFailed)
                {
                    settings.nativeCodec = 0;
                    settings.nativeCodecAlt = 0;
                }
                                                
                // When no codec family is left at level 2, the primary codec is set to 2 and the
                // secondary to at least 1, so one voice codec remains.
                if (
                                   settings.restrictedCodec < 2
               && settings.secondaryCodec < 2
               && settings.primaryCodec < 2
               && settings.g729Codec < 2
               && settings.basicCodec < 2
               && settings.pluginCodec < 2
               && settings.advancedCodec < 2
               && settings.advancedCodecExtra < 2
               && settings.basicCodecExtra < 2                   
               && settings.premiumCodec < 2
               && settings.premiumCodecExtra < 2
               && settings.premiumCodecAlt < 2               
               && settings.nativeCodec < 2
               && settings.nativeCodecAlt < 2
                   )
                {                       
                       settings.primaryCodec = 2;
                       if (settings.secondaryCodec < 1) settings.secondaryCodec = 1;  //must set one voice codec

                }
                               
            } catch (Throwable e) { settings.logError(3, "init 0002", e); }


            // loadSettingsOnInit loads the saved settings again, after the codec and audio
            // decisions.
            if (settings.loadSettingsOnInit)
                phone.LoadSettings();

            if (settings.guiEnabled) {
            try {
                // Known look-and-feel names, in any case: motif, nimbus (found by name among the
                // installed ones), metal, windows, mac, and platform or system for the system
                // look. Unknown names are ignored, and a failure, such as a class that is not
                // present, is swallowed.
                String lookandfeel = settings.getParam("lookandfeel", "").trim();
                if (lookandfeel.length() > 0) {
                    if (lookandfeel.equalsIgnoreCase("motif")) {
                        UIManager.setLookAndFeel("com.sun.java.swing.plaf.motif.MotifLookAndFeel");
                    }
                    else
                    if (lookandfeel.equalsIgnoreCase("nimbus")) {

                            for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
                                if ("Nimbus".equals(info.getName())) {
                                    UIManager.setLookAndFeel(info.getClassName());
                                    break;
                                }
                    }
                }
                    else
                    if (lookandfeel.equalsIgnoreCase("metal")) {
                        UIManager.setLookAndFeel("javax.swing.plaf.metal.MetalLookAndFeel");
                    }
                    else
                    if (lookandfeel.equalsIgnoreCase("windows")) {
                        UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
                    }
                    else
                    if (lookandfeel.equalsIgnoreCase("mac")) {
                        UIManager.setLookAndFeel("javax.swing.plaf.mac.MacLookAndFeel");
                    }
                    else
                    if (lookandfeel.equalsIgnoreCase("platform")) {
                        UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
                    }
                    else
                    if (lookandfeel.equalsIgnoreCase("system")) {
                        UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
                    }
                }
            } catch (Throwable E) { }
            try {
                // The background text is stored on the phone even when empty. black, in any case,
                // switches the default text colour to white and applies it to label5; parseColor
                // gets the current colour as its fallback.
                String color_background = settings.getParam("color_background", "");
                phone.color_background = color_background;
                if (color_background != null) {
                    if (color_background.toLowerCase(PhoneEngine2.locale).equalsIgnoreCase("black")) {
                        phone.deftextcolor = Color.white;
                        phone.label5.setForeground(phone.deftextcolor);
                    }
                }
                if (color_background.length() > 0)
                    phone.setBackground(settings.parseColor(color_background, phone.getBackground()));
            } catch (Throwable E) { }
            try {
                String color_foreground = settings.getParam("color_foreground", "");
                if (color_foreground.length() > 0)
                    phone.setForeground(settings.parseColor(color_foreground, phone.getForeground()));
            } catch (Throwable E) { }
            try {
                // Label colours are stored on the phone and applied to each label with that
                // label's current colour as the fallback.
                String color_label_background = settings.getParam("color_label_background", "");
                phone.color_label_background = color_label_background;
                if (color_label_background.length() > 0) {
                    phone.label1.setBackground(settings.parseColor(color_label_background, phone.label1.getBackground()));
                    phone.label2.setBackground(settings.parseColor(color_label_background, phone.label2.getBackground()));
                    phone.label3.setBackground(settings.parseColor(color_label_background, phone.label3.getBackground()));
                    phone.label4.setBackground(settings.parseColor(color_label_background, phone.label4.getBackground()));
                    phone.label5.setBackground(settings.parseColor(color_label_background, phone.label5.getBackground()));
                    phone.label7.setBackground(settings.parseColor(color_label_background, phone.label7.getBackground()));
                    phone.jLabel2.setBackground(settings.parseColor(color_label_background, phone.jLabel2.getBackground()));
                    phone.jLabel3.setBackground(settings.parseColor(color_label_background, phone.jLabel3.getBackground()));
                    phone.label7.setBackground(settings.parseColor(color_label_background, phone.label7.getBackground()));

                }
            } catch (Throwable E) { }
            try {
                String color_label_foreground = settings.getParam("color_label_foreground", "");
                phone.color_label_foreground = color_label_foreground;
                if (color_label_foreground.length() > 0) {
                    phone.label1.setForeground(settings.parseColor(color_label_foreground, phone.label1.getForeground()));
                    phone.label2.setForeground(settings.parseColor(color_label_foreground, phone.label2.getForeground()));
                    phone.label3.setForeground(settings.parseColor(color_label_foreground, phone.label3.getForeground()));
                    phone.label4.setForeground(settings.parseColor(color_label_foreground, phone.label4.getForeground()));
                    phone.label5.setForeground(settings.parseColor(color_label_foreground, phone.label5.getForeground()));
                    phone.label7.setForeground(settings.parseColor(color_label_foreground, phone.label7.getForeground()));
                    phone.jLabel2.setForeground(settings.parseColor(color_label_foreground, phone.jLabel2.getForeground()));
                    phone.jLabel3.setForeground(settings.parseColor(color_label_foreground, phone.jLabel3.getForeground()));
                    phone.label7.setForeground(settings.parseColor(color_label_foreground, phone.label7.getForeground()));

                }
            } catch (Throwable E) { }
            try {
                // Edit-field colours cover the username, server, password and callto fields.
                String color_edit_background = settings.getParam("color_edit_background", "");
                phone.color_edit_background = color_edit_background;
                if (color_edit_background.length() > 0) {
                    phone.field_username.setBackground(settings.parseColor(color_edit_background, phone.field_username.getBackground()));
                    phone.field_server.setBackground(settings.parseColor(color_edit_background, phone.field_server.getBackground()));
                    phone.field_password.setBackground(settings.parseColor(color_edit_background, phone.field_password.getBackground()));
                    phone.field_callto.setBackground(settings.parseColor(color_edit_background, phone.field_callto.getBackground()));

                }
            } catch (Throwable E) { }
            try {
                String color_edit_foreground = settings.getParam("color_edit_foreground", "");
                phone.color_edit_foreground = color_edit_foreground;
                if (color_edit_foreground.length() > 0) {
                    phone.field_username.setForeground(settings.parseColor(color_edit_foreground, phone.field_username.getForeground()));
                    phone.field_server.setForeground(settings.parseColor(color_edit_foreground, phone.field_server.getForeground()));
                    phone.field_password.setForeground(settings.parseColor(color_edit_foreground, phone.field_password.getForeground()));
                    phone.field_callto.setForeground(settings.parseColor(color_edit_foreground, phone.field_callto.getForeground()));

                }
            } catch (Throwable E) { }
            try {
                // Button colours are stored on the phone and applied to the function buttons; the
                // dial-pad buttons have their own keys below.
                String color_buton_background = settings.getParam("color_buton_background", "");
                phone.color_buton_background = color_buton_background;
                if (color_buton_background.length() > 0) {

                    phone.jButton14.setBackground(settings.parseColor(color_buton_background, phone.jButton14.getBackground()));
                    phone.jButton15.setBackground(settings.parseColor(color_buton_background, phone.jButton15.getBackground()));
                    phone.jButton16.setBackground(settings.parseColor(color_buton_background, phone.jButton16.getBackground()));
                    phone.jButton23.setBackground(settings.parseColor(color_buton_background, phone.jButton23.getBackground()));
                    phone.button1.setBackground(settings.parseColor(color_buton_background, phone.button1.getBackground()));
                    phone.jButton20.setBackground(settings.parseColor(color_buton_background, phone.jButton20.getBackground()));
                    phone.jButton21.setBackground(settings.parseColor(color_buton_background, phone.jButton21.getBackground()));
                    phone.jButton22.setBackground(settings.parseColor(color_buton_background, phone.jButton22.getBackground()));
                    phone.jButton24.setBackground(settings.parseColor(color_buton_background, phone.jButton24.getBackground()));
                    phone.jButton13.setBackground(settings.parseColor(color_buton_background, phone.jButton13.getBackground()));

                    phone.button2.setBackground(settings.parseColor(color_buton_background, phone.button2.getBackground()));
                    phone.jButton18.setBackground(settings.parseColor(color_buton_background, phone.jButton18.getBackground()));
                    phone.jButton25.setBackground(settings.parseColor(color_buton_background, phone.jButton25.getBackground()));
                    phone.jButton17.setBackground(settings.parseColor(color_buton_background, phone.jButton17.getBackground()));
                    phone.jButton19.setBackground(settings.parseColor(color_buton_background, phone.jButton19.getBackground()));

                }
            } catch (Throwable E) { }
            try {
                String color_buton_foreground = settings.getParam("color_buton_foreground", "");
                phone.color_buton_foreground = color_buton_foreground;
                if (color_buton_foreground.length() > 0) {

                    phone.jButton14.setForeground(settings.parseColor(color_buton_foreground, phone.jButton14.getForeground()));
                    phone.jButton15.setForeground(settings.parseColor(color_buton_foreground, phone.jButton15.getForeground()));
                    phone.jButton16.setForeground(settings.parseColor(color_buton_foreground, phone.jButton16.getForeground()));
                    phone.jButton23.setForeground(settings.parseColor(color_buton_foreground, phone.jButton23.getForeground()));
                    phone.button1.setForeground(settings.parseColor(color_buton_foreground, phone.button1.getForeground()));
                    phone.jButton20.setForeground(settings.parseColor(color_buton_foreground, phone.jButton20.getForeground()));
                    phone.jButton21.setForeground(settings.parseColor(color_buton_foreground, phone.jButton21.getForeground()));
                    phone.jButton22.setForeground(settings.parseColor(color_buton_foreground, phone.jButton22.getForeground()));
                    phone.jButton24.setForeground(settings.parseColor(color_buton_foreground, phone.jButton24.getForeground()));
                    phone.jButton13.setForeground(settings.parseColor(color_buton_foreground, phone.jButton13.getForeground()));

                    phone.button2.setForeground(settings.parseColor(color_buton_foreground, phone.button2.getForeground()));
                    phone.jButton18.setForeground(settings.parseColor(color_buton_foreground, phone.jButton18.getForeground()));
                    phone.jButton25.setForeground(settings.parseColor(color_buton_foreground, phone.jButton25.getForeground()));
                    phone.jButton17.setForeground(settings.parseColor(color_buton_foreground, phone.jButton17.getForeground()));
                    phone.jButton19.setForeground(settings.parseColor(color_buton_foreground, phone.jButton19.getForeground()));

                }
            } catch (Throwable E) { }
            try {
                // Dial-pad colours apply to jButton1 to jButton12 and, unlike most colour keys,
                // are not stored on the phone.
                String color_buton_dial_background = settings.getParam("color_buton_dial_background", "");
                if (color_buton_dial_background.length() > 0) {

                    phone.jButton1.setBackground(settings.parseColor(color_buton_dial_background, phone.jButton1.getBackground()));
                    phone.jButton2.setBackground(settings.parseColor(color_buton_dial_background, phone.jButton2.getBackground()));
                    phone.jButton3.setBackground(settings.parseColor(color_buton_dial_background, phone.jButton3.getBackground()));
                    phone.jButton4.setBackground(settings.parseColor(color_buton_dial_background, phone.jButton4.getBackground()));
                    phone.jButton5.setBackground(settings.parseColor(color_buton_dial_background, phone.jButton5.getBackground()));
                    phone.jButton6.setBackground(settings.parseColor(color_buton_dial_background, phone.jButton6.getBackground()));
                    phone.jButton7.setBackground(settings.parseColor(color_buton_dial_background, phone.jButton7.getBackground()));
                    phone.jButton8.setBackground(settings.parseColor(color_buton_dial_background, phone.jButton8.getBackground()));
                    phone.jButton9.setBackground(settings.parseColor(color_buton_dial_background, phone.jButton9.getBackground()));
                    phone.jButton10.setBackground(settings.parseColor(color_buton_dial_background, phone.jButton10.getBackground()));
                    phone.jButton11.setBackground(settings.parseColor(color_buton_dial_background, phone.jButton11.getBackground()));
                    phone.jButton12.setBackground(settings.parseColor(color_buton_dial_background, phone.jButton12.getBackground()));

                    phone.jButton1.setBackground(settings.parseColor(color_buton_dial_background, phone.jButton1.getBackground()));
                    phone.jButton1.setBackground(settings.parseColor(color_buton_dial_background, phone.jButton1.getBackground()));
                    phone.jButton1.setBackground(settings.parseColor(color_buton_dial_background, phone.jButton1.getBackground()));
                    
                }
            } catch (Throwable E) { }


            try {
                String color_buton_dial_foreground = settings.getParam("color_buton_dial_foreground", "");
                if (color_buton_dial_foreground.length() > 0) {

                    phone.jButton1.setForeground(settings.parseColor(color_buton_dial_foreground, phone.jButton1.getForeground()));
                    phone.jButton2.setForeground(settings.parseColor(color_buton_dial_foreground, phone.jButton2.getForeground()));
                    phone.jButton3.setForeground(settings.parseColor(color_buton_dial_foreground, phone.jButton3.getForeground()));
                    phone.jButton4.setForeground(settings.parseColor(color_buton_dial_foreground, phone.jButton4.getForeground()));
                    phone.jButton5.setForeground(settings.parseColor(color_buton_dial_foreground, phone.jButton5.getForeground()));
                    phone.jButton6.setForeground(settings.parseColor(color_buton_dial_foreground, phone.jButton6.getForeground()));
                    phone.jButton7.setForeground(settings.parseColor(color_buton_dial_foreground, phone.jButton7.getForeground()));
                    phone.jButton8.setForeground(settings.parseColor(color_buton_dial_foreground, phone.jButton8.getForeground()));
                    phone.jButton9.setForeground(settings.parseColor(color_buton_dial_foreground, phone.jButton9.getForeground()));
                    phone.jButton10.setForeground(settings.parseColor(color_buton_dial_foreground, phone.jButton10.getForeground()));
                    phone.jButton11.setForeground(settings.parseColor(color_buton_dial_foreground, phone.jButton11.getForeground()));
                    phone.jButton12.setForeground(settings.parseColor(color_buton_dial_foreground, phone.jButton12.getForeground()));

                    phone.jButton1.setForeground(settings.parseColor(color_buton_dial_foreground, phone.jButton1.getForeground()));
                    phone.jButton1.setForeground(settings.parseColor(color_buton_dial_foreground, phone.jButton1.getForeground()));
                    phone.jButton1.setForeground(settings.parseColor(color_buton_dial_foreground, phone.jButton1.getForeground()));
                    
                }
            } catch (Throwable E) { }


            try {
                // color_other_background is not stored on the phone; color_other_foreground below
                // is.
                String color_other_background = settings.getParam("color_other_background", "");
                if (color_other_background.length() > 0) {
                   phone.jCheckBox1.setBackground(settings.parseColor(color_other_background, phone.jCheckBox1.getBackground()));
                   phone.jSlider1.setBackground(settings.parseColor(color_other_background, phone.jSlider1.getBackground()));
                   phone.jSlider2.setBackground(settings.parseColor(color_other_background, phone.jSlider2.getBackground()));
                   phone.jSlider3.setBackground(settings.parseColor(color_other_background, phone.jSlider3.getBackground()));
                   phone.jSlider4.setBackground(settings.parseColor(color_other_background, phone.jSlider4.getBackground()));
                }
            } catch (Throwable E) { }

            try {
                String color_other_foreground = settings.getParam("color_other_foreground", "");
                phone.color_other_foreground = color_other_foreground;
                if (color_other_foreground.length() > 0) {
                   phone.jCheckBox1.setForeground(settings.parseColor(color_other_foreground, phone.jCheckBox1.getForeground()));
                   phone.jSlider1.setForeground(settings.parseColor(color_other_foreground, phone.jSlider1.getForeground()));
                   phone.jSlider2.setForeground(settings.parseColor(color_other_foreground, phone.jSlider2.getForeground()));
                   phone.jSlider3.setForeground(settings.parseColor(color_other_foreground, phone.jSlider3.getForeground()));
                   phone.jSlider4.setForeground(settings.parseColor(color_other_foreground, phone.jSlider4.getForeground()));
                }
            } catch (Throwable E) { }


                   
        try {
            // With device settings available, jButton23 is relabelled and gets a tooltip.
            if (PhoneEngine2.hasDeviceSettings()) 
            {
                phone.jButton23.setText("Settings");
                phone.jButton23.setToolTipText("Select audio and video device");
            }
            
            // color_status is parsed with Color.yellow as fallback and compared by identity: when
            // parseColor returns that constant nothing changes; any other Color object is applied
            // to label5 and jLabel1xx and turns off status colours.
            Color col = settings.parseColor(settings.getParam("color_status",""), Color.yellow);
            if (col != Color.yellow)
            {
                phone.usestatuscolors = false;
                    phone.label5.setForeground(col);
                    phone.jLabel1xx.setForeground(col);
            }
        } catch (Throwable E) { }
            

            }

        
   }
}
