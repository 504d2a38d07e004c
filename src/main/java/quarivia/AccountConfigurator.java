package quarivia;
import java.net.URL;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

// Account configurator: merges config (ini/commandline/doc params) into CommonContext
 
public class AccountConfigurator
{
    
// -----------------------------------------------------------------------
// Fields
// -----------------------------------------------------------------------
    PhoneApplet phone = null;
    CommonContext settings = null;

	boolean initDone = false;
	
    boolean ready = false;
    
    public AccountConfigurator(PhoneApplet phone, CommonContext settings){
        this.phone = phone;
        this.settings = settings;
    }
    
    // start2 reads parameters and config files, then runs the remaining startup steps once
	public void start2()
	{
        try
        {
            // The flag is set before any step runs, so a second or re-entrant call returns at once
            // and the steps run only once.
            if (ready)
            {
                return;
            }
            ready = true;
            if (settings != null)
            {
                settings.startupDone = false;
            }
        }
        
        catch (Throwable e)
        {
            settings.logException(5,"phone.OnInitInnn000",e);
        }

        // Each step has its own try so a failure in one still lets the later steps run.
        try
        {
            applyStartupParameters();
        }
        
        catch (Throwable e)
        {
            settings.logException(5,"phone.OnInitInnn1",e);
        }
        
        try
        {      
            applyConfig3();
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
            applyConfig2();
        }
        
        catch (Throwable e)
        {
            settings.logException(5,"phone.OnInitInnn4",e);
        }
        
        try
        {
            applyConfig();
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
		// The command line is cleared so its parameters cannot be applied again on a later start.
		PhoneApplet.commandline = "";
		// startupDone is set even when earlier steps failed, since each step catches its own
		// errors.
		settings.startupDone = true;
		
		// The static instance counter is raised at most once per configurator. A count above 1
		// means another instance shares the classloader and is logged at level 2 instead of 5.
		if (!initDone)
		{
			initDone = true;
			
			CommonContext.instanceCount++;
			if(CommonContext.instanceCount > 1){
				if (settings.activeLogLevel >= 2) settings.logDebug(2,"EVENNT, conncurrent instances in the same classloader: "+CommonContext.intToStr(CommonContext.instanceCount));
			}
			else{
		  		if (settings.activeLogLevel >= 5) settings.logDebug(5,"EVENT, conncurrent instances in the same classloader: "+CommonContext.intToStr(CommonContext.instanceCount));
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
        // A status from 1 to 9 means startup is running or done, so this whole method is skipped.
        // Any other status restarts it and sets it to 1 first.
        if (phone.modulestatus >= 1 && phone.modulestatus < 10)
		{
			  // already initializing or initialized
		}
		else
		{
            phone.modulestatus = 1;
			  
			  try
			  {
                // When no context was passed in, one is created and also stored on the phone so
                // both refer to the same object.
                if (settings == null)
                {
                    settings = new CommonContext();
					phone.common = settings;
                    settings.init(phone);
                    phone.PutToDebugLog(4,"EVENT,common initialized1");
                }
			  }
			  catch (Throwable e)
			  {
					  CommonContext.logStaticError("ERROR: err424",e);
			  }
            
            settings.markStage("wmaininit");

			phone.PutToDebugLog(5,"EVENT,on init");

			// remember the default locale, then switch to English unless a flag keeps it
			try
			{
				// The original locale is saved only once, so a repeated start does not record
				// English as the default.
				if (phone.deflocale == null)
				{
					phone.deflocale = Locale.getDefault();
				}
                
                // Any of these three flags keeps the system locale; otherwise the JVM-wide default
                // becomes English.
                if (CommonContext.systemLocaleMode || CommonContext.localRunMode || CommonContext.keepDefaultLocale)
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
					// The array has six slots, and only indices 1 to 4 are reset here.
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
				if (PhoneApplet.commandline.length() > 0)
				{
					// first handle log level and handleexceptions
					if (PhoneApplet.commandline.indexOf("\r"+"\n"+"loglevel=") >= 0 )
					{
					// Log level and handleexceptions are read before any file is parsed so that
					// logging during the ini reads already uses them. A key is found only when
					// CRLF precedes it, so a key on the very first line needs a leading CRLF.
					settings.logLevel = CommonContext.parseInt(settings.extractBetween(PhoneApplet.commandline,"\r"+"\n"+"loglevel=","\r"+"\n",false).trim(),
							settings.logLevel);
					settings.applyLogLevel();
					}
            
					if (PhoneApplet.commandline.indexOf("\r"+"\n"+"handleexceptions=") >= 0 )
					{
						CommonContext.handleExceptions = CommonContext.parseInt(settings.extractBetween(PhoneApplet.commandline,"\r"+"\n"+"handleexceptions=","\r"+"\n",false).trim(),
								CommonContext.handleExceptions);
					}
					
					// The reset matches only the exact line "resetsettings=true". It clears
					// stored, session, merged and profile settings, then refills mergedSettings
					// from cfgSettings, skipping entries with an empty key or value.
					if( PhoneApplet.commandline.indexOf("\r\nresetsettings=true\r\n")>=0){
                         settings.resetSettings(true,true);
                        
						 if(settings.storedSettings!=null) settings.storedSettings.clear();
						 if(settings.sessionSettings!=null) settings.sessionSettings.clear();
						 if(settings.mergedSettings!=null) settings.mergedSettings.clear();
						 if(settings.profileSettings!=null) settings.profileSettings.clear();
                        
						if (settings.cfgSettings!=null && settings.cfgSettings.size()>0){
								phone.PutToDebugLog(5,"EVENT,merge cfg settings c");
								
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
				String wpcfgini = "";
				String inidata = "";
				
				// The first existing file wins, and only that one is read. The order is the
				// current dir, appDir, workDir, configDir when it differs from workDir, then
				// altConfigDir when it differs from configDir.
				if (settings.fileExists(CommonContext.iniFileName))
				{
					  wpcfgini = CommonContext.iniFileName;
				}
				else if (settings.fileExists(settings.appDir+CommonContext.iniFileName))
				{
					  wpcfgini = settings.appDir+CommonContext.iniFileName;
				}
				else if (settings.workDir.length() > 0 && settings.fileExists(settings.workDir+CommonContext.iniFileName))
				{
					  wpcfgini = settings.workDir+CommonContext.iniFileName;
				}
				else if (settings.configDir.length() > 0 && settings.workDir.equals(settings.configDir)==false &&
						 settings.fileExists(settings.configDir+CommonContext.iniFileName))
				{
					  wpcfgini = settings.configDir+CommonContext.iniFileName;
				}
				else if (settings.altConfigDir.length() > 0 && settings.altConfigDir.equals(settings.configDir)==false &&
						 settings.fileExists(settings.altConfigDir+CommonContext.iniFileName))
				{
					  wpcfgini = settings.altConfigDir+CommonContext.iniFileName;
                }

				if (wpcfgini.length() > 0)
				{
					  phone.PutToDebugLog(5,"EVENT,read config wpcfgini from "+wpcfgini);

					  inidata = settings.readFile(wpcfgini);

							String field;
							String rest;
							
							// The trailing CRLF ends the last line too. At most 2000 lines are
							// read; any further lines are ignored.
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
								
								if (field.length() < 3)
								{
									continue;
								}
								else
								{
									// '=' takes precedence over ':', and a separator at position 0
									// does not count, so "=x" yields an empty name and is skipped.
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
									// Names starting with '#', '/' or '-' are comment lines. Lines
									// with an empty name or value are ignored.
									if (pn.length() < 1 || pv.length() < 1 || pn.charAt(0) == '#' || pn.charAt(0) == '/' || pn.charAt(0) == '-')
									{
									}
									else
									{
										// A value already set through the API wins over the file;
										// the lookup uses the name before quotes are stripped.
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
											pv = pv.substring(1,pv.length()-1).trim();
									  	  }

									  	  if (pn.length() > 1 && pn.charAt(0) == '\"' && pn.charAt(pn.length()-1) == '\"')
									  	  {
											pn = pn.substring(1,pn.length()-1).trim();
									  	  }

										  pv = settings.decodeIniValue(pv);
										  settings.storeIniParameter(pn, pv);
									  	  // Source code 1 marks the ini file; 111 marks the sf
									  	  // file and 777 the command line.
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
				String wpcfgini = "";
				String inidata = "";
				
				// The same search as for the ini file, except that configDir is not compared with
				// workDir here.
				if (settings.fileExists(CommonContext.sfIniFileName))
				{
					  wpcfgini = CommonContext.sfIniFileName;
				}
				else if (settings.fileExists(settings.appDir+CommonContext.sfIniFileName))
				{
					  wpcfgini = settings.appDir+CommonContext.sfIniFileName;
				}
				else if (settings.configDir.length() > 0 && 
						 settings.fileExists(settings.configDir+CommonContext.sfIniFileName))
				{
					  wpcfgini = settings.configDir+CommonContext.sfIniFileName;
				}
				else if (settings.altConfigDir.length() > 0 && settings.altConfigDir.equals(settings.configDir)==false &&
						 settings.fileExists(settings.altConfigDir+CommonContext.sfIniFileName))
				{
					  wpcfgini = settings.altConfigDir+CommonContext.sfIniFileName;
				}
				else if (settings.fileExists(CommonContext.sfIniFileName))
				{
					  wpcfgini = CommonContext.sfIniFileName;
				}

				if (wpcfgini.length() > 0)
				{
					  phone.PutToDebugLog(5,"EVENT,read config wpcfginisf from "+wpcfgini);

					  inidata = settings.readFile(wpcfgini);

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
				// Command line values are applied after both files.
				if (PhoneApplet.commandline.length() > 0)
				{
					String field;
					
					int m=0;
					
					if (settings.activeLogLevel >= 5) settings.logDebug(5,"EVENT,read commandline parameters");

					for (m = 0; m < 2000; m++)
					{
						if (PhoneApplet.commandline.length() < 1)
						{
							break;
						}
						field = settings.substringBefore(PhoneApplet.commandline,"\r\n",false);
						// The command line is consumed as it is read, so after this loop it is
						// empty unless it held more than 2000 lines; the leftover is discarded
						// when start2 resets it.
						PhoneApplet.commandline = settings.substringAfter(PhoneApplet.commandline,"\r\n",false);
                        
						String pn = "";
						String pv = "";
								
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

								  pv = settings.decodeCmdlineValue(pv);

                                    boolean bReset = false;

                                    // DEF restores the default value, NULL clears it, undefined is ignored
                                    if (pv.length()==3 && pv.equals("DEF"))
                                    {
                                        pv = settings.getDefaultValue(settings.defaultValues, pn);
                                        if (pv == null)
                                        {
                                            continue;
                                        }

                                        bReset = true;
                                    }
                                    else if (pv.length()==4 && pv.equals("NULL"))
                                    {
                                        pv = "";
                                        bReset = true;
                                    }
                                    else if (pv.length()==9 && pv.equals("undefined"))
                                    {
                                        continue;
                                    }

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
			if (CommonContext.skipDocParams == false)
			{		
				try
				{
						// The URL from the settings is preferred, with the applet document base as
						// the fallback; everything after the first '?' is parsed.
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
							 if (url != null && url.indexOf("?") > -1)
							 {
								  settings.logDebug(5,"EVENT,read doc parameters");
								  phone.parseDOCParams(url.substring(url.indexOf("?")+1));
							 }
						}
				}
				
				catch (Throwable e)
				{
					  // Errors here are silenced when either flag is set.
					  if (CommonContext.quietDocErrors || CommonContext.localRunMode)
					  {
						
					  }
					  else
					  {
						settings.logException(5,"phone.loadurlparams",e);
					  }
				}
			}
			
			// This is set even when a step failed, but only when this pass actually ran.
			settings.startupParamsLoaded = true;
            
		}
        
	}


}
