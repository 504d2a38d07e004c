package quarivia;

// Applies the startup configuration: reads the stored settings, sets up logging and
// platform ports, loads the configuration file and starts the phone's initialisation.
public class AccountConfigurator {
  Phone phone = null;
  PhoneEngine2 settings = null;

 private void applyConfig3() {
  
      PhoneEngine2.handleExceptions = settings.getInt("handleexceptions", PhoneEngine2.handleExceptions);



      settings.singleInstance = settings.getFlag("singleinstance", settings.singleInstance);
      
      settings.autoCfgSave = settings.getInt("autocfgsave", settings.autoCfgSave);
      
      String resetSettings = settings.getString("resetsettings", "");
      boolean reset = false;
      reset = settings.getBoolean(resetSettings, reset);
      PhoneEngine2.configVersion = settings.getInt("configversion", PhoneEngine2.configVersion);
      PhoneEngine2.prevConfigVersion = settings.getInt("prevconfigversion", PhoneEngine2.prevConfigVersion);
      // A changed configversion forces a reset only when the new version is above 0. It is stored
      // as prevconfigversion so the reset happens once per change.
      if (PhoneEngine2.prevConfigVersion != PhoneEngine2.configVersion) {
        if (PhoneEngine2.configVersion > 0) reset = true;
        settings.setInt("prevconfigversion", PhoneEngine2.configVersion);
      }
      // The reset is saved only when autocfgsave is enabled (above 0).
      if (reset && settings.autoCfgSave > 0) {
        settings.saveConfig(true, true);
      }


      String x = settings.cleanPath(settings.getString("configfilename", ""));

      // Only a non-empty name replaces the current file name. The companion name defaults to one
      // derived from it.
      if (x.length() > 0) {
        settings.configFileName = x;
        settings.configFileNameEx = settings.cleanPath(settings.getString("configfilenameex",
            settings.deriveExFileName(x)));
      }
      String passPhrase = settings.getString("passPhrase", PhoneEngine2.passPhrase);
      PhoneEngine2.passPhrase = passPhrase;
      String userDirectory = settings.cleanPath(settings.resolvePath(settings.getString("userdirectory",
          settings.userDirectory)));
      // Only a non-empty directory replaces both the current and the default directory.
      if (userDirectory.length() > 0) {
        settings.userDirectory = userDirectory;
        settings.defaultUserDirectory = userDirectory;
      }

      String shortUserDirectory = settings.cleanPath(settings.resolvePath(settings.getString("shortuserdirectory",
          settings.shortUserDirectory)));
      // Unlike userdirectory, this is assigned even when empty.
      settings.shortUserDirectory = shortUserDirectory;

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

      // Any failure in logging, platform or port setup is logged and startup continues. Fields
      // after the failing line keep their previous values.
      try {
        x = settings.getString("canopenlogview", "");
        PhoneEngine2.canOpenLogView = settings.getBoolean(x, PhoneEngine2.canOpenLogView);
        PhoneEngine2.maxLogLevel = settings.getInt("maxloglevel", PhoneEngine2.maxLogLevel);
        PhoneEngine2.minLogLevel = settings.getInt("minloglevel", PhoneEngine2.minLogLevel);
        settings.logLevel = settings.getInt("loglevel", settings.logLevel);
        PhoneEngine2.useLoggerThread = settings.getInt("useloggerthread", PhoneEngine2.useLoggerThread);
        settings.logPolling = settings.getInt("logpolling", settings.logPolling);
        // Logging is set up here with the levels just read, then again further down once the
        // remaining settings are loaded.
        settings.initLogging();
        PhoneEngine2.extClockDiff = settings.getByte("extclockdiff", PhoneEngine2.extClockDiff);
        PhoneEngine2.fromExe = settings.getFlag("fromexe", PhoneEngine2.fromExe);
        // An empty platform leaves the platform flags as they were. A non-empty one first clears
        // them, so only the named platform's flags end up set.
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
        // Port selection takes the first matching branch in this order: Linux/mac service, debug
        // mode, winsdk, other service, desktop, web. Moving a branch changes which ports win when
        // several flags are set.
        if (PhoneEngine2.linService) {
          PhoneEngine2.serviceMode = true;
          settings.setServicePorts();
          phone.PutToDebugLog(5, "EVENT, wpapiconnectport set to i1 " + PhoneEngine2.describe(settings.wpApiConnectPort));
        } else if (PhoneEngine2.debugMode) {
          settings.wpApiPortA = 0;
          settings.wpApiPortB = 19422;
          settings.wpApiConnectPort = 19421;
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
          PhoneEngine2.setSystemProperty("javax.net.debug", "all"); //ssl
          PhoneEngine2.setSystemProperty("sun.net.www.protocol.http.HttpURLConnection.level", "ALL");
        }
        if (settings.logLevel > 7) {
          PhoneEngine2.debugNet = true; //net
        }
        //disable logging to file by level
        if (settings.logLevel < 2) {
          settings.canLogToFile = false;
        } else if (settings.logLevel > 4) {
          settings.canLogToFile = true;
        }
        // Unparsable or missing values give 0.
        phone.generatedhkeys = PhoneEngine2.parseIntOr(settings.getString("generatedhkeys", ""), 0);
        x = settings.getString("canlogtofile", "");
        settings.canLogToFile = settings.getBoolean(x, settings.canLogToFile);

        // The log window is created hidden at 640x480. Only the toolbar button is shown.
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
        phone.LogEnvironment();
      } catch (Throwable e) {
        settings.logError(1, "phone.wp.logframe", e);
      }

      try {
        settings.setLocale(settings.getString("locale", ""));
        settings.setLanguage(settings.getString("language", ""));
      } catch (Throwable e) {
        settings.logError(2, "phone.lang", e);
      }
      // This is only a diagnostic check, and any failure in it is ignored.
      try {
        if (phone.mainthread != null) {
          phone.PutToDebugLog(3, "ERROR,maint thread is not null on init");
        }
      } catch (Throwable e) {
      }

      settings.autoCfgSave = settings.getInt("autocfgsave", settings.autoCfgSave);

      settings.ftpAutoProvisioning = settings.getString("ftp_autoprovisioning", "").trim();

      settings.ftpAddr = settings.getString("ftp_addr", settings.ftpAddr).trim();
      settings.httpAddr = settings.getString("http_addr", settings.httpAddr).trim();

      settings.ftpContacts = settings.getString("ftp_contacts", settings.ftpContacts).trim();

      settings.fAutoProvisioning = settings.getInt("fautoprovisioning", settings.fAutoProvisioning);

      settings.loadContacts = settings.getInt("loadcontacts", settings.loadContacts);

      // Normalises to exactly 0 or 3. For example, 2 becomes 3 when ftp_addr is set and 0 when it
      // is empty; 1 becomes 3 only when ftp_autoprovisioning is set.
      if (settings.fAutoProvisioning > 3 || (settings.fAutoProvisioning > 1 && settings.ftpAddr.length() > 0)
          || (settings.fAutoProvisioning > 0 && settings.ftpAutoProvisioning.length() > 0)) {
        settings.fAutoProvisioning = 3;
      } else {
        settings.fAutoProvisioning = 0;
      }

      // Values above 1 end up as 4 or 1, and 0 or 1 stay unchanged. For example, 3 with ftp_addr
      // set gives 4, and 3 with no ftp_addr or ftp_contacts gives 1.
      if (settings.loadContacts > 4 || (settings.loadContacts> 2 && settings.ftpAddr.length() > 0)
          || (settings.loadContacts> 1 && settings.ftpContacts.length() > 0)) {
        settings.loadContacts = 4;
      } else if (settings.loadContacts > 1) {
        settings.loadContacts = 1;
      }
      phone.PutToDebugLog(3, "EVENT," + PhoneEngine2.productName + " init (loglevel is " + PhoneEngine2.describe(settings.logLevel) + ")");
      settings.initLogging();
      phone.LoadSettings();

      settings.resetSettingsOnVersionChange = settings.getInt("resetsettingsonversionchange",
          settings.resetSettingsOnVersionChange);

      // Settings are reset only for loaded file versions 10 to 100 that differ from the current
      // version.
      if (settings.resetSettingsOnVersionChange > 1 && phone.loadedcfgfileversion != settings.currentConfigVersion && phone.loadedcfgfileversion >= 10 && phone.loadedcfgfileversion <= 100) {
        settings.resetSettings(false);
      }

      // Files older than version 10 get defaults unless legacy settings were already loaded.
      if (phone.loadedcfgfileversion  < 10 && PhoneEngine2.legacyLoaded == false) {
        settings.applyDefaults();
      }

      // periodic reset of the subscription counters

      try {
        // subsCounter grows by one per call. The reset runs on every 101st call (101, 202, ...) or
        // once more than 30 subscription failures have built up.
        int hx = 101;
        settings.subsCounter++;
        // The reset is guarded by this try, so a failure here also skips jbInit and is logged
        // under "jbinit".
        if (PhoneEngine2.subsEnabled && (settings.subsCounter % hx == 0 || settings.subsFailCount > 30 )) {
          if (settings.subsFailCount > 30) {
            phone.PutToDebugLog(3, "EVENT,reset counter because subs fails");
          } else {
            phone.PutToDebugLog(3, "EVENT,reset counter because subs runs");
          }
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
          // The task is stopped only when it is running and exists.
          if (settings.subsRunning) {
            if (settings.subsTask != null) {
              settings.subsTask.stop();
            }
          }
          phone.asynccfgsave = PhoneEngine2.createAsyncSave();

        }
        phone.jbInit();
      } catch (Throwable e) {
        settings.logError(1, "jbinit", e);
      }

    }
}
