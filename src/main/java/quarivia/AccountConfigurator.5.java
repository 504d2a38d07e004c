package quarivia;
import java.net.URLEncoder;
import javax.swing.JOptionPane;

/**
 * Applies the configuration settings to the phone.
 */
public class AccountConfigurator {
    /**
     * Both fields must be set before applyConfig runs. A null here throws inside each try block
     * and silently skips that whole group.
     */
    QuariVia phone = null;
    PhoneEngine2 settings = null;

    /**
     * Runs in four independent try blocks that each swallow any Throwable, so a failure skips only
     * the rest of its own group and the later groups still run. The order matters: encryption is
     * resolved before the tunnelling decision, and the video flags are settled before the buttons
     * are shown or hidden.
     */
    private void applyConfig(){
        try{
            // triggerTxr runs before the license state is checked, so the dialogs below reflect
            // its outcome.
            phone.PutToDebugLog(5,"EVENT, "+settings.instanceName+" trigger txr");
            settings.triggerTxr();
            // License state 1 shows an error whose text depends on demoOnAbort, and state 2 shows
            // a success note. Any other state shows nothing. The dialogs are modal, so the rest of
            // the configuration waits until the user closes them.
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
            // Fallback for cfgusetunneling only. It is 0 when currTunneledCall is above 102 and no
            // tunnel is available, 2 when useTunneling is already 2 or more, and 1 otherwise.
            int defaultenc=1;
            if(settings.currTunneledCall>102 && PhoneEngine2.isTunnelAvailable()==false){
                defaultenc=0;
            }else{
                if(PhoneEngine2.useTunneling>=2){
                    defaultenc=2;
                }
            }
            // encryptionMode 1 takes the setting from config, trying encrypt, encrypted,
            // useencryption and use_encryption in that order; the first non-empty one wins. The
            // current useEncryption is passed as the default to parseBool. Mode 0 forces
            // encryption off, mode 2 forces it on, and any other mode leaves it unchanged.
            if(settings.encryptionMode==1){
                String tmps=settings.getCfgString("encrypt","");
                if(tmps.length()<1){
                    tmps=settings.getCfgString("encrypted","");
                }
                if(tmps.length()<1){
                    tmps=settings.getCfgString("useencryption","");
                }
                if(tmps.length()<1){
                    tmps=settings.getCfgString("use_encryption","");
                }
                PhoneEngine2.useEncryption=settings.parseBool(tmps.toLowerCase(PhoneEngine2.defaultLocale).trim(),PhoneEngine2.useEncryption);
            }else if(settings.encryptionMode==0){
                PhoneEngine2.useEncryption=false;
            }else if(settings.encryptionMode==2){
                PhoneEngine2.useEncryption=true;
            }
            // With encryption on and no tunnel address, a retry count below 5 is reset to 0. A
            // count of 5 or more is left as it is.
            if(PhoneEngine2.useEncryption==true && PhoneEngine2.tunnelAddress.length()<1){
                if(PhoneEngine2.tunnelRetryCount<5){
                    PhoneEngine2.tunnelRetryCount=0;
                }
            }
            // Read after defaultenc was derived, so defaultenc in this run used the previous
            // currTunneledCall.
            settings.currTunneledCall=settings.getCfgInt("currtunneledcall", settings.currTunneledCall);
            // usetunneling, when present, overrides cfgusetunneling; with neither present,
            // defaultenc applies.
            PhoneEngine2.useTunneling=settings.getCfgInt("cfgusetunneling", defaultenc);
            PhoneEngine2.useTunneling=settings.getCfgInt("usetunneling", PhoneEngine2.useTunneling);
            // tunneling is disabled when there is nothing to tunnel to
            if(PhoneEngine2.useTunneling==1){
                // Mode 1 is kept when connection type 21 has encryption and a tunnel secret, or a
                // tunnel address is set, or a server plus an auth or plain username is filled in.
                // Otherwise it drops to 0.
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
            // A server field containing knownServerTag raises transport modes below 3 to 7, sets
            // protocol level 2 and enforces a minimum interval of 40. Other servers leave mode 7
            // only by restoring savedTransportMode, and only when that saved value is 0 or more.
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
            // Transport types 3, 4 and 5 force encryptionMode to 2, but useEncryption was already
            // resolved above. So the forced encryption only reaches useEncryption on the next
            // applyConfig run.
            if(settings.getTransportType()==3 || settings.getTransportType()==4 || settings.getTransportType()==5){
                settings.encryptionMode=2;
                PhoneEngine2.tunnelRetryCount=0;
                // Entering a forced-encryption transport also clears both retry counters, so
                // tunnel retries start fresh.
                settings.tunnelRetryMode=0;
            }else{
                // For other transports, the retry state is cleared only when encryption is on with
                // no tunnel address.
                if(PhoneEngine2.useEncryption==true && PhoneEngine2.tunnelAddress.length()<1){
                    settings.tunnelRetryMode=0;
                    PhoneEngine2.tunnelRetryCount=0;
                }
            }
            
            // For each pair below, the second key read wins when both are present (cfgnetworkspeed
            // over networkspeed, cfgcpuspeed over cpuspeed).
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
                // The config value is used first. Only when it is empty is the system property
                // (standalone) or the applet parameter consulted. The literal "null", in any case,
                // means no header.
                String customsipheader=settings.getCfgString("customsipheader","").trim();
                if(customsipheader.length()>0){
                    settings.customSipHeaders=settings.addCustomHeader(settings.customSipHeaders,customsipheader);
                }else{
                    String olsintclb="";
                    if(phone.isStandalone==true){
                        olsintclb=System.getProperty("customsipheader","null");
                    }else{
                        if(phone.getParameter("customsipheader")!=null){
                            olsintclb=phone.getParameter("customsipheader");
                        }else{
                            olsintclb="null";
                        }
                    }
                    if(olsintclb!=null && olsintclb.equalsIgnoreCase("null")==false){
                            settings.customSipHeaders=settings.addCustomHeader(settings.customSipHeaders,olsintclb);
                    }
                }
            } catch(Throwable th){
            }
            // These values are trimmed, so surrounding spaces in the config never reach the server
            // calls.
            settings.apiKey=settings.getCfgString("apikey",settings.apiKey).trim();
            settings.serverApiKey=settings.getCfgString("serverapikey",settings.serverApiKey).trim();
            settings.serverApiUrl=settings.getCfgString("serverapiurl",settings.serverApiUrl).trim();
            settings.archive=settings.getCfgString("archive",settings.archive).trim();
            // The last key present wins: apiv2md5salt, then serverapisalt, then serversalt. Unlike
            // the API keys above, the salt is not trimmed.
            PhoneEngine2.serverSalt=settings.getCfgString("serversalt",PhoneEngine2.serverSalt);
            PhoneEngine2.serverSalt=settings.getCfgString("serverapisalt",PhoneEngine2.serverSalt);
            PhoneEngine2.serverSalt=settings.getCfgString("apiv2md5salt",PhoneEngine2.serverSalt);
            // Defaults to an empty string rather than the previous value, so a missing key clears
            // any earlier setting; the same holds for continouscallto and both STUN servers.
            PhoneEngine2.httpServerAddress=settings.getCfgString("httpserveraddress","").trim();
            settings.bargeInHeader = settings.getCfgString("bargeinheader", settings.bargeInHeader).trim();
            settings.wpNotificationPrefix = settings.getCfgString("wpnotificationprefix", settings.wpNotificationPrefix).trim();

            settings.continuousCallTo=settings.getCfgString("continouscallto","").trim();
            PhoneEngine2.stunServer=settings.getCfgString("stunserver","").trim();
            PhoneEngine2.stunServer2=settings.getCfgString("stunserver2","").trim();
            PhoneEngine2.remoteHttpPort=settings.getCfgInt("remotehttpport",PhoneEngine2.remoteHttpPort);
            PhoneEngine2.remoteTunnelTlsPort=settings.getCfgInt("remotetunneltlsport",PhoneEngine2.remoteTunnelTlsPort);
            // mediatos, when present, overrides udptos.
            settings.mediaTos=settings.getCfgInt("udptos",settings.mediaTos);
            settings.mediaTos=settings.getCfgInt("mediatos",settings.mediaTos);
            settings.sigTos=settings.getCfgInt("sigtos",settings.sigTos);
            // aec_fast_manual, when present, overrides doaec_fast_manual.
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
            // Uses getCfgValue rather than getCfgInt or getCfgString, unlike its neighbours.
            settings.skipAudioDevFail=settings.getCfgValue("skipaudiodevfail",settings.skipAudioDevFail);
            settings.remoteTcpTunnelingPort=settings.getCfgInt("remotetcptunnelingrport",settings.remoteTcpTunnelingPort);
            PhoneEngine2.fileTransferUrl=settings.getCfgString("filetransferurl",PhoneEngine2.fileTransferUrl);
            PhoneEngine2.fileTransferWeb=settings.getCfgString("filetransfer_web",PhoneEngine2.fileTransferWeb);
            // When only one of the URL and web values is set, it is copied to the other, so both
            // end up equal.
            if(PhoneEngine2.fileTransferUrl.length()>0 && PhoneEngine2.fileTransferWeb.length()<1){
                PhoneEngine2.fileTransferWeb=PhoneEngine2.fileTransferUrl;
            }else if(PhoneEngine2.fileTransferWeb.length()>0 && PhoneEngine2.fileTransferUrl.length()<1){
                PhoneEngine2.fileTransferUrl=PhoneEngine2.fileTransferWeb;
            }
            // The web value always ends with a separator; for example "files" becomes "files/",
            // while "files/" and "files\" are left unchanged.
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

            // has_video is matched case-insensitively. Any value other than true or false leaves
            // the current video flag untouched.
            if(PhoneEngine2.isVideoAllowed()==true){
                String tempvideoattr=settings.getCfgString("has_video","");
                if(tempvideoattr.equalsIgnoreCase("true")==true){
                    PhoneEngine2.setHasVideo(true);
                }else{
                    if(tempvideoattr.equalsIgnoreCase("false")==true){
                        PhoneEngine2.setHasVideo(false);
                    }
                }
                int currplatform=phone.ProcessCfgvideo(-1);
                // The video settings are read when video is on, or when ProcessCfgvideo(-1)
                // returns a value above 2.
                if(PhoneEngine2.hasVideo()==true || currplatform>2){
                    // For every repeated pair in this block, the later key wins: video_module over
                    // video_platform, h264_payload over video_h264payload, video_h265_payload over
                    // h265_payload, and so on.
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
                    if(settings.videoDevice.length()>0){
                        // Encoded as UTF-8 form data, so "My Cam" is stored as "My+Cam".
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
            // A disallowed video feature always ends with video off, even if an earlier run had
            // enabled it.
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
                // With video on, SDP sending is at least 1, and when neither auto-accept nor
                // auto-send is set they default to 5 and 1.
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

}
