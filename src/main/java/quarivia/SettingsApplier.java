package quarivia;

import java.awt.Color;
import javax.swing.UIManager;

public class SettingsApplier {
    PhoneForm phone = null;
    PhoneSettings settings = null;

    boolean ready = false;

    /**
     * Applies the parameters from settings to settings and phone in sections: codecs,
     * echo/noise/gain processing, codec licensing, then GUI look and colours. Each section has its
     * own try, so a failure in one does not stop the rest. Only the codec-licensing section logs
     * its error; the others are swallowed.
     */
    private void applySettings() {
        
            try {
                // Each key defaults to the current value, so an absent parameter keeps what is
                // already set. Only non-empty strings are passed on to the phone.
                settings.codec = settings.getParam("codec", settings.codec);
                if (settings.codec.length() > 0)
                    phone.SetCodec(settings.codec);
                settings.prefCodec = settings.getParam("prefcodec", settings.prefCodec);
                if (settings.prefCodec.length() > 0)
                    phone.SetPrefCodec(settings.prefCodec);
                // The second read uses the first result as its default, so "video_codec" wins when
                // both keys are set and "vcodec" applies when only it is set.
                settings.videoCodec = settings.getParam("vcodec", settings.videoCodec);
                settings.videoCodec = settings.getParam("video_codec", settings.videoCodec);
                if (settings.videoCodec.length() > 0)
                    phone.SetVCodec(settings.videoCodec);
                // The same precedence holds here: "video_prefcodec" overrides "prefvcodec".
                settings.prefVideoCodec = settings.getParam("prefvcodec", settings.prefVideoCodec);
                settings.prefVideoCodec = settings.getParam("video_prefcodec", settings.prefVideoCodec);
                if (settings.prefVideoCodec.length() > 0)
                    phone.SetPrefVCodec(settings.prefVideoCodec);
                // A codecMode of 0 is replaced by 2, and any other value is kept.
                if (settings.codecMode == 0)
                    settings.codecMode = 2;

            }
             catch (Throwable e)
             {
             }

            try {
                  // The default of -1 means the parameter is not given, and then plc is left
                  // unchanged. Otherwise 0 or below disables it and 1 or above enables it.
                  settings.plcOrig = settings.getIntParam("plc_orig", -1);
                  if (settings.plcOrig >= 0)
                  {
                      if (settings.plcOrig < 1)
                          settings.plc = false;
                      else
                          settings.plc = true;
                  }
                 // This records the plc value after any override, whether or not the parameter was
                 // present.
                 settings.plcDefault = settings.plc;

                 
                 settings.denoiseOrig = settings.getIntParam("denoise_orig", settings.denoiseOrig);
                 settings.agcOrig = settings.getIntParam("agc_orig", settings.agcOrig);
                 settings.doAecCalculated = settings.getIntParam("doaeccalculated", settings.doAecCalculated);

                 settings.aecType = settings.getValue("aec_orig");
                 settings.aecType = settings.getValue("aectype");
                 
                   
                 if (settings.getParam("agc_orig", "").length() > 0)
                 {
               
                          // The value is wrapped in commas so indexOf matches whole
                          // comma-separated tokens only. "1" gives ",1," and matches software,
                          // while "10" gives ",10," and matches nothing. The else-if chain picks
                          // the first match in the order auto, none, software, hardware, fast,
                          // volume, so "fast,auto" selects auto. A null value concatenates to
                          // ",null,", matches nothing, and falls back to auto.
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

                          
                          
                          // Auto takes priority and clears every other flag, and none is dropped
                          // whenever any other mode is set. This keeps exactly one mode in effect.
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
                
                          // aecOrig stays 0 unless none, software or auto was selected. Hardware,
                          // fast and volume therefore end with aec 0 at the decision below, and
                          // only their aecNative, aecFast or aecVolume flag is set to 2. The
                          // mapping is none to 0, auto to 1 and software to 2.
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

                          // The none mode zeroes all three sub-modes, while the other modes only
                          // raise their own flag. Values not touched here keep whatever they held
                          // before.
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

                          // Only in automatic mode, an aecFast or aecNative value of 1 is resolved
                          // to 0 or 2 from CPU speed. It uses the aec just decided, so it must
                          // follow the cascade above. For example, aec 1 at cpu 900 gives aecFast
                          // 0, and aec 0 at cpu 800 gives 2. A cpu of exactly 750 gives 0 because
                          // the test is strictly greater.
                          if (isaecauto)
                          {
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

                                 // A native echo canceller requested as 1 is kept only above 550,
                                 // as 2; otherwise it is dropped to 0.
                                 if (settings.aecNative == 1)
                                 {
                                     if (settings.cpuSpeed() > 550)
                                         settings.aecNative = 2;
                                     else
                                         settings.aecNative = 0;
                                 }
                          }
                                 
                 }
                      
                 // This runs only when denoise_orig is actually given, and after the echo block
                 // because it reads settings.aec. With denoiseOrig 1 the level comes from CPU
                 // speed. The thresholds are lower when aec or agc is active: cpu 1300 gives
                 // denoise 1 with aec on and 0 with aec off. This path leaves denoiseNative
                 // unchanged. The native level is set only for denoiseOrig 2 or 3 and never when
                 // audioMode is 1.
                 if (settings.getParam("denoise_orig", "").length() > 0)
                 {                 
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



                 // This comes after both the echo and the noise blocks because the automatic
                 // branch reads aec and denoise. An agcOrig below 1 turns both agc levels off. A
                 // value of 2 gives 1 and a value above 2 gives 2, with agcNative untouched when
                 // audioMode is 1. A value of 1 is chosen from CPU speed.
                 if (settings.getParam("agc_orig", "").length() > 0)
                 {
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
                 
                 
                 
                   
                   
                              // This logs the final automatic values once all three audio blocks
                              // have run.
                              phone.PutToDebugLog(5,
                                     "EVENT, " + "autovalues aec: " + PhoneSettings.intToString(settings.aec) 
                                     + ", aecfast: " + PhoneSettings.intToString(settings.aecFast) 
                                     + ", aecvol: " + PhoneSettings.intToString(settings.aecVolume) 
                                     + ", aecnative: " + PhoneSettings.intToString(settings.aecNative) 
                                     + ", aecorig: " + PhoneSettings.intToString(settings.aecOrig) 
                                     + ", agc: " + PhoneSettings.intToString(settings.agc) 
                                     + ", denoise: " + PhoneSettings.intToString(settings.denoise) 
                                     + ", plc: " + PhoneSettings.boolToString(settings.plc)                                           );
                   
                      
            } catch (Throwable e) { }


        
                  
        
            try {
                // A positive codecLimitMode forces limiting, a negative one defers to the shared
                // codecLimitDefault, and 0 disables it. Limiting also needs at least one of the
                // listed codecs at level 2 and shouldLimitCodecs() to agree. Advanced, premium and
                // native codecs, including their saved copies, are then capped at 1.
                if (
                          ((settings.codecLimitMode > 0) || (settings.codecLimitMode < 0 && PhoneSettings.codecLimitDefault))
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

                
                
                                  
                // This runs after all automatic audio decisions, so it overrides them and zeroes
                // every processing level when audio processing is not allowed.
                if (!settings.audioProcessingAllowed())
                {
                     phone.PutToDebugLog(5, "EVENT, aeccfg aec dis 10");
                    settings.aec = 0;
                    settings.denoise = 0;
                    settings.audioProcessing = 0;
                    settings.agc = 0;
                }
                   
                
                // License restrictions apply only when serverdomainandport does not contain
                // licensedServer. For example, licenseLevel 35 with licenseType 1 keeps g729 and
                // the basic codecs but zeroes the advanced, premium and restricted codecs. A
                // licenseType of 2 or more spares the premium and basicExtra codecs from the level
                // checks.
                if (phone.serverdomainandport.indexOf(settings.licensedServer) < 0)
                {                    
                     if (PhoneSettings.licenseLevel < 30)
                         settings.g729Codec = 0;                
                     if (PhoneSettings.licenseLevel < 40)
                         settings.advancedCodec = 0;
                     if (PhoneSettings.licenseLevel < 40)
                         settings.advancedCodecExtra = 0;
                     if (PhoneSettings.licenseLevel <= 20)
                         settings.basicCodec = 0;
                    
                     if (PhoneSettings.licenseLevel < 40 && PhoneSettings.licenseType < 2)
                         settings.premiumCodec = 0;                     
                     if (PhoneSettings.licenseLevel < 40 && PhoneSettings.licenseType < 2)
                         settings.premiumCodecExtra = 0;                     
                     if (PhoneSettings.licenseLevel < 40 && PhoneSettings.licenseType < 2)
                         settings.premiumCodecAlt = 0;

                     if (PhoneSettings.licenseLevel <= 20 && PhoneSettings.licenseType < 2)
                         settings.basicCodecExtra = 0;

                     // applyCodecLimits runs after the license has already zeroed codecs above, so
                     // it sees the reduced values. The plugin and restricted codecs are handled
                     // only after it.
                     settings.applyCodecLimits();
                    
                     if (PhoneSettings.licenseLevel <= 20)
                         settings.pluginCodec = 0;
                     if (PhoneSettings.licenseLevel < 40)
                         settings.advancedFeatureEnabled = false;
                     if (PhoneSettings.licenseLevel < 40)
                         settings.restrictedCodec = 0;
                     
                     // Between levels 40 and 49 the restricted codec survives only for
                     // platformType 3, buildType 4, either of two product names, or a codec
                     // override. Below 40 it was already zeroed just above.
                     if (PhoneSettings.licenseLevel < 50 && settings.restrictedCodec > 0) {
                        if (PhoneSettings.platformType != 3 
                                && PhoneSettings.buildType != 4
                                && PhoneSettings.productName.equalsIgnoreCase("mizudroid") == false
                                && PhoneSettings.productName.equalsIgnoreCase("mizuphone") == false
                                && settings.hasCodecOverride() == false
                        )
                         settings.restrictedCodec = 0;
                     }

                     if (PhoneSettings.licenseLevel <= 20)
                            settings.basicFeature = 0;
                     if (PhoneSettings.licenseLevel < 40)
                            settings.advancedOptionEnabled = false;
                }


                // The saved copies are taken after license gating but before the load-failure
                // checks. A codec disabled only because its library failed to load therefore keeps
                // its licensed level in the saved copy. The caps applied to the saved fields above
                // are replaced here by the already-capped live values.
                settings.basicCodecSaved = settings.basicCodec;
                settings.advancedCodecSaved = settings.advancedCodec;                    
                settings.advancedCodecExtraSaved = settings.advancedCodecExtra;
                settings.basicCodecExtraSaved = settings.basicCodecExtra;
                
                settings.premiumCodecSaved = settings.premiumCodec;                    
                settings.premiumCodecExtraSaved = settings.premiumCodecExtra;
                settings.premiumCodecAltSaved = settings.premiumCodecAlt;
                
                if (settings.g729LoadState == PhoneSettings.loadFailed)
                {
                    phone.PutToDebugLog(3, "WARNING,disabling codec g729 because cannot load");
                    settings.g729Codec = 0;
                }

                if (settings.pluginLoadState == PhoneSettings.loadFailed)
                    settings.pluginCodec = 0;
                   
                if (settings.nativeCodecLoadState == PhoneSettings.loadFailed)
                {
                    settings.nativeCodec = 0;
                    settings.nativeCodecAlt = 0;
                }
                                                
                // This runs last so it sees the effect of limiting, licensing and load failures.
                // If none of them left any codec at 2, primaryCodec is raised to 2.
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


            // This call is not inside any try. An exception from it leaves the method before the
            // GUI part runs.
            if (settings.loadSettingsOnInit)
                phone.LoadSettings();

            // Everything from here to the end applies only with the GUI enabled. Each colour key
            // has its own try so that one bad value or component does not stop the others.
            if (settings.guiEnabled) {
            try {
                // Names are matched case-insensitively, and unknown names change nothing.
                // "platform" and "system" both select the system look and feel. A class that
                // cannot be loaded on this platform throws; the throw is caught and the current
                // look is kept.
                String lookandfeel = settings.getParam("lookandfeel", "").trim();
                if (lookandfeel.length() > 0) {
                    if (lookandfeel.equalsIgnoreCase("motif")) {
                        UIManager.setLookAndFeel("com.sun.java.swing.plaf.motif.MotifLookAndFeel");
                    }
                    else
                    if (lookandfeel.equalsIgnoreCase("nimbus")) {

                            // Nimbus is located by its display name among the installed looks, so
                            // nothing changes when it is not installed.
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
                // The raw string is stored on phone even when empty.
                String color_background = settings.getParam("color_background", "");
                phone.color_background = color_background;
                if (color_background != null) {
                    // A black background switches the default text colour to white so label5 stays
                    // readable.
                    if (color_background.toLowerCase(PhoneSettings.locale).equalsIgnoreCase("black")) {
                        phone.deftextcolor = Color.white;
                        phone.label5.setForeground(phone.deftextcolor);
                    }
                }
                // The current colour is passed as the default to parseColor.
                if (color_background.length() > 0)
                    phone.setBackground(settings.parseColor(color_background, phone.getBackground()));
            } catch (Throwable E) { }
            try {
                String color_foreground = settings.getParam("color_foreground", "");
                if (color_foreground.length() > 0)
                    phone.setForeground(settings.parseColor(color_foreground, phone.getForeground()));
            } catch (Throwable E) { }
            try {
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
                    phone.field_username.setForeground(settings.parseColor(color_edit_foreground, phone.field_username.getBackground()));
                    phone.field_server.setForeground(settings.parseColor(color_edit_foreground, phone.field_server.getBackground()));
                    phone.field_password.setForeground(settings.parseColor(color_edit_foreground, phone.field_password.getBackground()));
                    phone.field_callto.setForeground(settings.parseColor(color_edit_foreground, phone.field_callto.getBackground()));

                }
            } catch (Throwable E) { }
            try {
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
            // When device settings exist, jButton23 becomes the entry point for choosing audio and
            // video devices.
            if (PhoneSettings.hasDeviceSettings()) 
            {
                phone.jButton23.setText("Settings");
                phone.jButton23.setToolTipText("Select audio and video device");
            }
            
            // The result is compared by reference with the Color.yellow passed as default. Only a
            // returned object other than that exact instance counts as a configured status colour,
            // and then usestatuscolors is cleared.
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
