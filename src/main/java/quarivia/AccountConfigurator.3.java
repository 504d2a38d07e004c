package quarivia;
import java.nio.charset.Charset;
import javax.swing.JOptionPane;

/**
 * Reads the phone configuration parameters and stores them in the engine.
 */
public class AccountConfigurator {
    /**
     * The phone window and the engine must both be assigned before loadSettings runs. Most steps
     * below use them without a null check, so a missing reference only surfaces as a swallowed
     * exception.
     */
    PhoneWindow phone = null;
    PhoneEngine2 settings = null;
    
    /**
     * Copies configuration parameters into the engine and window fields. For a field read under
     * several keys, the last read wins, because each read passes the current value as its default.
     * Small sections have their own try blocks, so a failure there skips only that section. The
     * large main section shares one try, so an exception stops every read after the failing one,
     * and those fields keep their earlier values.
     */
    private void loadSettings() {
        // These hold the resolved credentials only for the registration decision. They are not
        // written back to settings in this method.
        String UsernameSoft = ""; 
        String PasswordSoft = "";

        // Log levels above 4 expose the debug buttons and hide label7. The label step below can
        // then set label7's text, but it does not make the label visible again.
        if (settings.logLevel > 4) {
            settings.showDebugButtons = true;
            phone.jButton29.setEnabled(true);
            phone.jButton29.setVisible(true);
            phone.jButton16.setVisible(true);
            phone.label7.setVisible(false);
        }

        try {
            // The custom label is handled only when labelDisplayLevel is below 3. An empty label
            // text hides label7. Any failure in this step is ignored.
            if (PhoneEngine2.labelDisplayLevel < 3) {
                if (PhoneEngine2.labelText.length() > 0) {
                    phone.label7.setText(settings.formatLabelText(PhoneEngine2.labelText));
                } else {
                    phone.label7.setVisible(false);
                }
            }
        } catch (Throwable thx) {}

        try {
            // The compact default follows defaultCompact, and the "compact" parameter can override
            // it either way.
            if (settings != null && settings.defaultCompact) {
                phone.iscompact = Boolean.valueOf(settings.getString("compact", "true"));
            } else {
                phone.iscompact = Boolean.valueOf(settings.getString("compact", "false"));
            }
            // Auto-call mirrors compact mode, except in API builds, where it is always off.
            phone.auto_call = phone.iscompact;
            if (PhoneEngine2.isApiBuild) {
                phone.auto_call = false;
            }
        } catch (Throwable thx) {}

        try {
            // This falls back to preconfigServerAddress as it stands at this point. The
            // "preconfig_serveraddress" parameter is read much later, in the main section, so that
            // parameter does not affect this fallback during the same load.
            PhoneEngine2.serverAddress = settings.getString("serveraddress", PhoneEngine2.preconfigServerAddress).trim();
            settings.displaySipUsername = settings.getBoolean("displaysipusername", settings.displaySipUsername);
            settings.displayDisplayName = settings.getBoolean("displaydisplayname", settings.displayDisplayName);
            settings.fastEncrypt = settings.getBoolean("fastencrypt", settings.fastEncrypt);
            PhoneEngine2.fastEncryptKey = settings.getString("fastencryptkey", PhoneEngine2.fastEncryptKey);
            // Key data is derived after the key is read, so it always matches the configured key.
            // It must stay after the fastencryptkey read.
            settings.fastEncryptKeyData = PhoneEngine2.toKeyData(PhoneEngine2.fastEncryptKey);
            if (!settings.displaySipUsername) {
                phone.jLabel1.setVisible(false);
                phone.field_authusername.setVisible(false);
            }

            if (!settings.displayDisplayName) {
                phone.jLabel4.setVisible(false);
                phone.field_displayname.setVisible(false);
            }

        } catch (Throwable thx30) {
            // A failure here leaves the remaining display and encryption fields of this section at
            // their previous values.
            settings.logException(3, "cannot load displayauthname", thx30);
        }

        try {
            // Failures in this section are ignored silently, not logged.
            PhoneEngine2.debug = settings.getBoolean("debug", PhoneEngine2.debug);
            settings.allowHttpUserInteraction = settings.getBoolean("allowhttpuserinteraction",
                                           settings.allowHttpUserInteraction);
        } catch (Throwable thx) {}

        // registration parameters
        try {
            settings.startSipStack = settings.getInt("startsipstack", settings.startSipStack);
            String x = settings.getString("register", "");
            // The register value is examined twice. The parseBool result is replaced outright for
            // "false", "0", "true" and "2". Any other text, including an empty value, ends in the
            // credential-based branch below, which decides again.
            if (settings.parseBool(x, false)) {
                // Registration levels are only raised to 1 here. A level of 2 or more set before
                // this method runs is kept.
                if (phone.auto_register < 1)
                    phone.auto_register = 1;
                if (settings.registerMode < 1)
                    settings.registerMode = 1;
            } else {
                phone.auto_register = 0;
                settings.registerMode = 0;
            }

            // "false" and "0" also clear mustConnect. "true" keeps mustConnect as it was. Only "2"
            // sets it. The mustconnect parameter read later in the main section can still override
            // all of these.
            if (x.equals("false") || x.equals("0")) {
                phone.auto_register = 0;
                settings.registerMode = 0;
                settings.mustConnect = false;
            } else if (x.equals("true") || x.equals("2")) {
                if (phone.auto_register < 1)
                    phone.auto_register = 1;
                if (settings.registerMode < 1)
                    settings.registerMode = 1;

                if (x.equals("2")) {
                    settings.mustConnect = true;
                }
            } else {
                // Credentials are only collected when register is neither an explicit on nor an
                // explicit off. In the other branches UsernameSoft and PasswordSoft stay empty.
                settings.registerStatus = 0;
                // Typed GUI fields take precedence over every configured username parameter. Each
                // later source is consulted only while the name is still empty.
                UsernameSoft = phone.GetFieldUsername();
                if (UsernameSoft.length() < 1)
                    UsernameSoft = phone.GetFieldAuthusername();

                if (UsernameSoft.length() < 1)
                    UsernameSoft = settings.decodeValue(settings.getString("username",
                        UsernameSoft));

                // Unlike the other username keys, this value is trimmed before decodeValue, not
                // after.
                if (UsernameSoft.length() < 1)
                    UsernameSoft = settings.decodeValue(settings.getString("t47r41",
                        UsernameSoft).trim());

                if (UsernameSoft.length() < 1) {
                    UsernameSoft = settings.decodeValue(settings.getString("sipusername",
                        UsernameSoft));
                    if (UsernameSoft.length() < 1)
                        UsernameSoft = settings.decodeValue(settings.getString("authusername",
                                UsernameSoft));
                    if (UsernameSoft.length() < 1)
                        UsernameSoft = settings.decodeValue(settings.getString("sipuser",
                                UsernameSoft));
                    // "user" and "usr" are taken as stored, without decodeValue, unlike the other
                    // username keys.
                    if (UsernameSoft.length() < 1)
                        UsernameSoft = settings.getString("user", UsernameSoft);
                    if (UsernameSoft.length() < 1)
                        UsernameSoft = settings.getString("usr",
                                                         UsernameSoft);
                    if (UsernameSoft.length() < 1)
                        UsernameSoft = settings.decodeValue(settings.getString("callerid",
                        UsernameSoft));
                }

                // The first password source falls back to defaultPassword. An empty
                // defaultPassword lets the chain continue to the other keys. A non-empty one ends
                // it.
                PasswordSoft = settings.decodeValue(settings.getString("password", settings.defaultPassword));
                if (PasswordSoft.length() < 1) {
                    PasswordSoft = settings.decodeValue(settings.getString("sippassword",
                            PasswordSoft).trim());
                    // "pwd" and "md5" are taken without decodeValue. "md5" is the last resort and
                    // is not trimmed.
                    if (PasswordSoft.length() < 1)
                        PasswordSoft = settings.getString("pwd",
                            PasswordSoft).trim();
                }
                if (PasswordSoft.length() < 1) {
                    PasswordSoft = settings.decodeValue(settings.getString("f83bgg63sp",
                        PasswordSoft).trim());
                }

                if (PasswordSoft.length() < 1)
                    PasswordSoft = settings.getString("md5", PasswordSoft);

                // API builds never enable registration from credentials. Only a level of 2 or more
                // set elsewhere survives.
                if (PhoneEngine2.isApiBuild) {
                    if (phone.auto_register < 2)
                        phone.auto_register = 0;
                    if (settings.registerMode < 2)
                        settings.registerMode = 0;
                } else if (UsernameSoft != null && settings.savedPassword != null &&
                           UsernameSoft.length() > 0 &&
                           settings.savedPassword.length() > 0 && !UsernameSoft.equals("USERNAME") && !settings.savedPassword.equalsIgnoreCase("MD5AUTH")) {
                    if (phone.auto_register < 1)
                        phone.auto_register = 1;
                    if (settings.registerMode < 1)
                        settings.registerMode = 1;
                }
                else if (UsernameSoft == null || PasswordSoft == null ||
                         UsernameSoft.length() < 1 || PasswordSoft.length() < 1 || (UsernameSoft.equals("USERNAME") && PasswordSoft.equals("PASSWORD"))) {
                    // As in the API case, levels of 2 or more survive. Only 0 and 1 are cleared.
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

            // From here on registerMode always equals auto_register. The separate registerMode
            // adjustments above only matter until this copy.
            settings.registerMode = phone.auto_register;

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

            // Rewrite rule precedence runs from lowest to highest: built-in default, then
            // "filters", then "numpxrewrite", then "numrewriterules". Each read keeps the previous
            // value when its key is absent.
            settings.numRewriteRules = settings.getDefaultRewriteRules();

            settings.numRewriteRules = settings.getString("filters",
                                            settings.numRewriteRules).trim();

            settings.numRewriteRules = settings.getString("numpxrewrite",
                                            settings.numRewriteRules).trim();

            settings.numRewriteRules = settings.getString("numrewriterules",
                                            settings.numRewriteRules).trim();

            settings.numRewriteRulesAdv =
                settings.getString("numrewriterulesadv", settings.numRewriteRulesAdv).trim();

            // The rules are logged only at level 5 or higher, and only when at least one rule
            // string is non-empty.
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

            // Brand settings are applied right after brandId is loaded. Every parameter read after
            // this call is applied on top of whatever this call leaves.
            settings.applyBrandSettings();

            // An enablePresence value of 3 or more is locked against the parameter. A value of -1,
            // whether set before or read here, becomes 1.
            if (PhoneEngine2.enablePresence < 3)
                PhoneEngine2.enablePresence = settings.getInt("enablepresence",
                        PhoneEngine2.enablePresence);
            if (PhoneEngine2.enablePresence == -1)
                PhoneEngine2.enablePresence = 1;

            settings.enablePresenceSip = settings.getInt("enablepresencesip",
                                                  settings.enablePresenceSip);
            if (PhoneEngine2.enablePresence == 1 || PhoneEngine2.enablePresence == -1) {
                // When presence is 1, a key suffixed with the normalized getValueById(75149) value
                // overrides the general enablepresencesip setting.
                settings.enablePresenceSip = settings.getInt("enablepresencesip_" +
                                                  settings.normalizeKey(
                        settings.getValueById(75149)), settings.enablePresenceSip);
            }

            // As with presence, an enableBlf value of 3 or more is not changed by the parameter.
            if (PhoneEngine2.enableBlf < 3)
                PhoneEngine2.enableBlf = settings.getInt("enableblf",
                        PhoneEngine2.enableBlf);

            String x = settings.getString("systemusername", "").trim();
            // The system username is persisted only when it is non-empty, differs from the current
            // value, and is not the "USERNAME" placeholder. An unchanged value causes no write.
            if (x.length() > 0 && !PhoneEngine2.systemUsername.equals(x) && !x.equals("USERNAME")) {
                PhoneEngine2.systemUsername = x;
                settings.saveString("systemusername",
                                 PhoneEngine2.systemUsername);
            }

            settings.jTime = settings.getString("jtime",
                                            settings.jTime);
            // jhour and jmin default to -1, not to their previous values. An absent jmin therefore
            // always skips the schedule step below.
            settings.jHour = settings.getInt("jhour",
                                                  -1);
            settings.jMin = settings.getInt("jmin",
                                                  -1);

            // The schedule is applied only when jmin is 0 or higher. jhour is not checked here.
            if (settings.jMin >= 0)
                settings.applyScheduleTime();

            PhoneEngine2.packageName = settings.getString("packagename",
                                                PhoneEngine2.packageName).trim();
            PhoneEngine2.fcmClientId = settings.getString("fcmclientid",
                                                PhoneEngine2.fcmClientId).trim();
            PhoneEngine2.fcmGateway = settings.getString("fcmgateway",
                                                PhoneEngine2.fcmGateway).trim();

            // -5 marks "not loaded yet". Once lastHasFcm holds any other value, the parameter is
            // no longer consulted.
            if (PhoneEngine2.lastHasFcm == -5)
                PhoneEngine2.lastHasFcm = settings.getInt("lasthasfcm",
                        PhoneEngine2.lastHasFcm);

            // Push settings are applied on the first load, or when forced. After that, a change to
            // the pushnotifications parameter has no effect unless forcePushConfig is set.
            if (settings.forcePushConfig || !settings.pushConfigured)
                settings.setPushNotifications(settings.getInt("pushnotifications", PhoneEngine2.pushNotifications), 7);

            PhoneEngine2.brandName = settings.getString("brandnamestr",
                                                PhoneEngine2.brandName).trim();
            // "brandname" overrides "brandnamestr".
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
            // An empty lastpresence keeps both the previous presence and invisibleSince unchanged.
            if (presence.length() > 0) {
                settings.lastPresence = presence;
                // Only "invisible" (any letter case) records the current time. Every other
                // presence clears invisibleSince to 0.
                if (settings.lastPresence.equalsIgnoreCase("invisible"))
                    settings.invisibleSince = PhoneEngine2.getCurrentTime();
                else
                    settings.invisibleSince = 0;
            }

            settings.proxyUsername =
                settings.getString("proxyusername", settings.proxyUsername).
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

            // opusallpayload is read after the four separate payload keys, so a positive value
            // replaces all of them. Zero or negative leaves them untouched.
            int x_codeall = settings.getInt("opusallpayload", 0);
            if (x_codeall > 0) {
              settings.opusPayload = x_codeall;
              settings.opusWbPayload = x_codeall;
              settings.opusUwbPayload = x_codeall;
              settings.opusSwbPayload = x_codeall;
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
            // A trailing colon is ensured, so "sip" becomes "sip:" and "sips:" stays as it is. An
            // empty protocol stays empty.
            if (PhoneEngine2.sipProto.length() > 0 &&
                PhoneEngine2.sipProto.charAt(PhoneEngine2.sipProto.length() -
                              1) != ':') {
                PhoneEngine2.sipProto += ":";
            }

            // The IMS block runs only when one of the two keys is present. "ims3gpp" is read
            // second and wins over "ims3gp".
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

            // SMS over IMS raises negative chat settings to 0. The explicit sendchatiscomposing
            // read right after, and offlinechat read much later, can still set them to any value.
            if (PhoneEngine2.ims3gppSms > 0) {
               if (PhoneEngine2.sendChatIsComposing < 0) PhoneEngine2.sendChatIsComposing = 0;
               if (PhoneEngine2.offlineChat < 0) PhoneEngine2.offlineChat = 0;
            }

            PhoneEngine2.sendChatIsComposing = settings.getInt("sendchatiscomposing", PhoneEngine2.sendChatIsComposing);
            PhoneEngine2.enable3pcc = settings.getInt("enable_3pcc", PhoneEngine2.enable3pcc);

            settings.tlsVersion = settings.getString("tlsversion",
                                            settings.tlsVersion).
                trim();

            // "itransport" is the newer parameter, "transport" is kept for older configurations
            int transportValue = settings.getInt("itransport",
                                            settings.iTransport);
            // When both keys are present, "transport" is read last and wins.
            transportValue = settings.getInt("transport", transportValue);

            // iTransport keeps the parameter value as read, even when it is negative. Only
            // transport receives the fallback chain below.
            settings.iTransport = transportValue;

            // A negative transport falls back to preferredTransport, then to the previous
            // transport, and finally to 0. The result is never negative.
            if (transportValue < 0)
                transportValue = settings.preferredTransport;
            if (transportValue < 0)
                transportValue = settings.transport;
            if (transportValue < 0)
                transportValue = 0;
            settings.transport = transportValue;

            // Textual names are checked after the numeric parse and override both fields: udp 0,
            // tcp 1, tls 2, in any letter case.
            String sTransport = settings.getString("transport", "");
            if (sTransport.equalsIgnoreCase("udp")) {
                settings.iTransport = settings.transport = 0;
            } else if (sTransport.equalsIgnoreCase("tcp")) {
                settings.iTransport = settings.transport = 1;
            } else if (sTransport.equalsIgnoreCase("tls")) {
                settings.iTransport = settings.transport = 2;
            }

            settings.mediaEncryption = settings.getInt("mediaenc",
                                                  settings.mediaEncryption);
            settings.mediaEncryption = settings.getInt("mediaencryption",
                                                  settings.mediaEncryption);

            // This snapshot is taken after both encryption keys are read, with "mediaencryption"
            // winning over "mediaenc". Later changes to mediaEncryption do not update it.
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
            // A value of 1 is resolved immediately: 0 when a fixed server address exists,
            // otherwise 2. After this step showServerInput is never 1.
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

            // ssidMatched is only ever set to 1 here, on a case-insensitive match. A mismatch
            // leaves any earlier value in place.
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

            // serveraddressfirst is used only when no direct server address is configured.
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
                // These platform types use direct call mode 2 when there is no direct server
                // address. This runs before the STUN parameters are read, so an explicit usestun
                // value still overrides the 0 set below.
                settings.directCallMode = 2;

                // useStun values of 5 or more are kept.
                if (PhoneEngine2.useStun < 5) {
                    PhoneEngine2.useStun = 0;
                }
            }

            settings.useRport = settings.getInt("userport", settings.useRport);
            settings.useRport = settings.getInt("use_rport", settings.useRport);
            // Precedence runs from lowest to highest: usestun, use_stun, use_fast_stun, fast_stun.
            PhoneEngine2.useStun = settings.getInt("usestun", PhoneEngine2.useStun);
            PhoneEngine2.useStun =
                settings.getInt("use_stun", PhoneEngine2.useStun);
            PhoneEngine2.useStun =
                settings.getInt("use_fast_stun", PhoneEngine2.useStun);
            PhoneEngine2.useStun =
                settings.getInt("fast_stun", PhoneEngine2.useStun);

            // Any value above 5 becomes 2. A value of exactly 5 is kept.
            if (PhoneEngine2.useStun > 5) {
              PhoneEngine2.useStun = 2;
            }

            // This reads through the phone window's getParameter with a default of 1. A configured
            // value below 1 clears rtpStun before the explicit rtpstun and use_rtpstun keys get
            // their chance.
            int x1 =
                phone.getParameter("usestun", 1);
            x1 = phone.getParameter("use_stun", x1);
            x1 =
                phone.getParameter("use_fast_stun", x1);
            x1 =
                phone.getParameter("fast_stun", x1);
            if (x1 < 1)
                PhoneEngine2.rtpStun = 0;

            PhoneEngine2.rtpStun =
                settings.getInt("rtpstun", PhoneEngine2.rtpStun);
            // "use_rtpstun" overrides "rtpstun".
            PhoneEngine2.rtpStun =
                settings.getInt("use_rtpstun", PhoneEngine2.rtpStun);

            if (PhoneEngine2.rtpStun == 0 && PhoneEngine2.p2pRtp < 2) {
            }

            // rtpStun 1 is turned to -1 when getValueById(45562) is a LAN address, or when the
            // local address shares a subnet with getValueById(45563). Other values of rtpStun are
            // not examined.
            if (PhoneEngine2.rtpStun == 1) {
                if (settings.isLanAddress(settings.getValueById(45562))) {
                    // no stun on lan
                    PhoneEngine2.rtpStun = -1;
                    // These two cases are logged only at level 5 or higher.
                    if (settings.logLevel >= 5)
                        settings.putToLog(5,
                                "EVENT, turn off rtp stun on lan a " +
                                settings.getValueById(45562));
                } else {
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

            PhoneEngine2.p2pSignaling =
                settings.getInt("p2psignaling", PhoneEngine2.p2pSignaling);
            // Precedence runs from lowest to highest: p2prtp, fast_ice, use_fast_ice.
            PhoneEngine2.p2pRtp = settings.getInt("p2prtp", PhoneEngine2.p2pRtp);
            PhoneEngine2.p2pRtp =
                settings.getInt("fast_ice", PhoneEngine2.p2pRtp);
            PhoneEngine2.p2pRtp =
                settings.getInt("use_fast_ice", PhoneEngine2.p2pRtp);
            PhoneEngine2.p2pRtpEncrypt =
                settings.getInt("p2prtpencryt", PhoneEngine2.p2pRtpEncrypt);

            // This log reflects p2pRtp before the aqtest override below. A zero forced by aqtest
            // is not reported here.
            if (PhoneEngine2.p2pRtp < 1)
                settings.putToLog(5, "EVENT, not using p2prtp");

            settings.aqTest = settings.getInt("aqtest", settings.aqTest);
            // A positive aqtest wins over every earlier p2prtp and STUN setting, because it is
            // applied after them.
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
            // For each codec, the underscored key is read second and wins over the plain key.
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

            settings.opusCfgFec = settings.getInt("opus_cfg_fec", settings.opusCfgFec);

            settings.opusAutoBiw = settings.getInt("opus_autobiw",
                                                  settings.opusAutoBiw);

            settings.opusCfgDtx = settings.getInt("opus_cfg_dtx", settings.opusCfgDtx);

            settings.opusCfgVbr = settings.getInt("opus_cfg_vbr", settings.opusCfgVbr);

            settings.opusCfgLoss =
                settings.getInt("opus_cfg_loss", settings.opusCfgLoss);

            settings.opusCfgComplexity = settings.getInt("opus_cfg_complexity",
                                                  settings.opusCfgComplexity);
            settings.opusCfgSampleRate =
                settings.getInt("opus_cfg_samplerate", settings.opusCfgSampleRate);

            settings.opusCfgBitrate =
                settings.getInt("opus_cfg_bitrate", settings.opusCfgBitrate);
            settings.opusCfgBw = settings.getInt("opus_cfg_bw",
                                                  settings.opusCfgBw);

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

            // A low-codec allowance of 1 is dropped as soon as any of the listed keys is present.
            // Only these exact spellings count. For example, "useopus" or "usepcma" alone do not
            // drop it.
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

            // useG729 is read after the low-codec check, so that check only sees whether a key
            // exists, never its value.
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
            // "use_vp8" overrides "use_v8", and "use_vp9" overrides "use_v9".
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
            int x2 = settings.getInt("redialonfail", 2);
            // redialonfail defaults to 2, which leaves allowRecall alone. 0 caps allowRecall at 1,
            // and 1 raises it to at least 3. An explicit allowrecall read right after overrides
            // both.
            if (x2 == 0) {
                if (settings.allowRecall > 1) {
                    settings.allowRecall = 1;
                }
            } else if (x2 == 1) {
                if (settings.allowRecall < 3) {
                    settings.allowRecall = 3;
                }
            }
            settings.allowRecall =
                settings.getInt("allowrecall", settings.allowRecall);

            //Redial end

            settings.jitterSize =
                settings.getInt("jittersize", settings.jitterSize);

            // Jitter size is kept within 0..6. Anything outside that range, for example 7 or -1,
            // becomes 3.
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
            // setLocalIp receives the trimmed value, so surrounding spaces in the parameter never
            // reach it.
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

            // Media streaming parameters are read only from license level 40 up. Below that they
            // are ignored, and a warning is logged only when a streaming target key is set.
            if (PhoneEngine2.licenseLevel >= 40) {
              settings.sendMediaType =
                  settings.getInt("sendmedia_type",
                                          settings.sendMediaType);

              settings.sendMediaLine =
                  settings.getInt("sendmediaout_line", settings.sendMediaLine);
              // "sendmedia_line" overrides "sendmediaout_line".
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

            if (PhoneEngine2.licenseLevel > 30) {
                // also register these accounts
                settings.extraRegisterAccounts =
                    settings.getString("extraregisteraccounts",
                                      settings.extraRegisterAccounts);

                // Level 30 itself does not qualify for these accounts. The level must be above 30.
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
            // "transfwithreplace" overrides "transferwithreplace".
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
            // "holdtype" overrides "holdtypeonhold".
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
            PhoneEngine2.upnpNat =
                settings.getInt("upnpnat",
                                        PhoneEngine2.upnpNat);

            PhoneEngine2.checkVolumeLevel =
                settings.getInt("checkvolumelevel",
                                        PhoneEngine2.checkVolumeLevel);

            PhoneEngine2.useCommDevice =
                settings.getInt("usecommdevice",
                                        PhoneEngine2.useCommDevice);

            // Only comm device values 0 and 1 change focusAudio. The explicit "focusaudio"
            // parameter is read later and overrides both.
            if (PhoneEngine2.useCommDevice == 0) {
                settings.focusAudio = 1;
            } else if (PhoneEngine2.useCommDevice == 1) {
                settings.focusAudio = 2;
            }

            // The build-type default applies only while disableSameCall is still negative. If no
            // build flag is set, it stays negative unless the parameter below provides a value.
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
            // When voicerecording is given explicitly, it is persisted as the last endpoint value,
            // and the save happens only when the value changed.
            if (settings.getString("voicerecording", "").length() > 0) {
                if (settings.lastEpVoiceRecording != settings.voiceRecording) {
                    settings.lastEpVoiceRecording = settings.voiceRecording;
                    settings.saveInt("lastepvoicerecording", settings.lastEpVoiceRecording);
                }
            } else {
                // load last used ep settings
                settings.lastEpVoiceRecording =
                    settings.getInt("lastepvoicerecording", settings.lastEpVoiceRecording);
                // With no explicit voicerecording, the stored value is loaded. It is synced to the
                // current voiceRecording only when it is below 1. voiceRecording itself is never
                // restored from the stored value.
                if (settings.lastEpVoiceRecording < 1) {
                    if (settings.lastEpVoiceRecording != settings.voiceRecording) {
                        settings.lastEpVoiceRecording = settings.voiceRecording;
                        settings.saveInt("lastepvoicerecording",
                                         settings.lastEpVoiceRecording);
                    }
                }
            }

            settings.keepRecFiles = settings.getInt("keeprecfiles", settings.keepRecFiles);

            // On Android, androidvoicerecording overrides voiceRecording as 1 or 0. This runs
            // after the persisting step above, so the override is not saved.
            if (PhoneEngine2.isAndroid &&
                             settings.getString("androidvoicerecording", "").length() > 0)
                if (settings.getBoolean("androidvoicerecording", false))
                    settings.voiceRecording = 1;
                else
                    settings.voiceRecording = 0;

            String voiceRecUpload = settings.getString("voicerecupload",
                                   "").trim();
            if (voiceRecUpload.length() > 0)
                settings.setVoiceRecUpload(voiceRecUpload);

            settings.voiceRecFormat = settings.getInt("voicerecformat",
                                                  settings.voiceRecFormat);
            settings.syncVoiceRec = settings.getInt("syncvoicerec",
                                                  settings.syncVoiceRec);
            settings.maxVoiceRecDiff = settings.getInt("maxvoicerecdiff",
                                                  settings.maxVoiceRecDiff);

            // Synchronized voice recording requires enableAudioStreams of 3 or more. Below that,
            // syncVoiceRec is forced to 0, whatever the parameter says.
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

            settings.uploadRetry =
                settings.getInt("ftpretry", settings.uploadRetry);
            // "uploadretry" overrides "ftpretry".
            settings.uploadRetry =
                settings.getInt("uploadretry", settings.uploadRetry);

            settings.httpUploadMode =
                settings.getInt("httpuploadmode",
                                        settings.httpUploadMode);

            settings.voiceRecFilenamePrefix =
                settings.getString("voicerecfilenameprefix",
                                  settings.voiceRecFilenamePrefix);

            settings.voiceRecFtpAddr =
                settings.getString("voicerecftp_addr",
                                  settings.voiceRecFtpAddr).trim();

            settings.voiceRecHttpAddr =
                settings.getString("voicerechttp_addr",
                                  settings.voiceRecHttpAddr).trim();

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
            // "use_httpproxy" overrides "usehttpproxy".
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
            settings.audioQueueMaxSize =
                settings.getInt("audioqueuemaxsize",
                                        settings.audioQueueMaxSize);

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
            // A timer interval below 1 becomes 10.
            if (settings.timerInterval < 1)
                settings.timerInterval = 10;

            settings.timer2Interval =
                settings.getLong("timer2", settings.timer2Interval);
            // timer2 must lie in 1..1000. Anything outside that range becomes 10.
            if (settings.timer2Interval < 1 || settings.timer2Interval > 1000)
                settings.timer2Interval = 10;

            // A non-default timer2 scales the idle timeout. For example, timer2 20 gives 240000.
            // The "idletimeut" parameter read later uses this as its default and can replace it.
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

            PhoneEngine2.charsetSip =
                settings.getString("charset", PhoneEngine2.charsetSip);
            // "charset_sip" overrides "charset". charsetMedia is not checked against the supported
            // charsets.
            PhoneEngine2.charsetSip =
                settings.getString("charset_sip", PhoneEngine2.charsetSip);
            PhoneEngine2.charsetBytes =
                settings.getString("charset_bytes", PhoneEngine2.charsetBytes);
            PhoneEngine2.charsetMedia =
                settings.getString("charset_media", PhoneEngine2.charsetMedia);

            // fall back to a supported charset
            if (PhoneEngine2.charsetSip.length() > 0) {
                // An unsupported charset is replaced by UTF-8, or by ISO-8859-1 when the
                // unsupported name is UTF-8 itself. If the replacement is unsupported too, the
                // charset becomes empty. An illegal name makes Charset.isSupported throw, and in
                // that case the original value is kept and only logged.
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
            if (PhoneEngine2.charsetBytes.length() > 0) {
                // Same fallback rules as for the SIP charset.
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

            settings.focusAudio =
                settings.getInt("focusaudio",
                                        settings.focusAudio);

            settings.speakerMode =
                settings.getInt("speakermode", settings.speakerMode);

            settings.enableRtcp = settings.getBoolean("enablertcp",
                                                             settings.enableRtcp);
            // For RTCP and PRACK the short keys "rtcp" and "prack" are read second and win.
            settings.enableRtcp = settings.getBoolean("rtcp",
                                                             settings.enableRtcp);

            settings.enablePrack = settings.getBoolean("enableprack",
                                                             settings.enablePrack);
            settings.enablePrack = settings.getBoolean("prack",
                                                             settings.enablePrack);

            settings.sendSessionId = settings.getInt("sessionid",
                                                  settings.sendSessionId);
            // "sendsessionid" overrides "sessionid".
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
            // Only the two listed adbtlc values trigger an API call. Any other value, including
            // the default 0, does nothing.
            int adbCode = settings.getInt("adbtlc", 0);
            if (adbCode == 741) {
                phone.API_SetBChange();
            } else if (adbCode == 914) {
                phone.API_SetAChange();
            }
            // Voicemail is forced off below license level 30, after the parameter is read, so it
            // cannot be enabled there.
            if (PhoneEngine2.licenseLevel < 30) {
                settings.voicemail = 0;
            }

            PhoneEngine2.voicemailNum =
                settings.getString("voicemailnum",
                                  PhoneEngine2.voicemailNum);
            // An explicit mustconnect overrides what the register value set earlier.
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
            // "srvcanfailower" overrides "dnscanfailower".
            settings.dnsCanFailover = settings.getInt("srvcanfailower",
                                                  settings.dnsCanFailover);
            settings.srvAllWeight =
                settings.getInt("srvallweight", settings.srvAllWeight);
            settings.hasRedial = settings.getBoolean("hasredial",
                                            settings.hasRedial);
            settings.useAudioDevicePlayback =
                settings.getBoolean("useaudiodeviceplayback", settings.useAudioDevicePlayback);
            settings.checkMicrophone = settings.getInt("checkmicrophone", settings.checkMicrophone);
            // checkMicrophone 2 forces recording through the audio device, and -1 forbids it.
            // Other values leave the flag as it was.
            if (settings.checkMicrophone == 2) {
                settings.useAudioDeviceRecord = true;
            } else if (settings.checkMicrophone == -1) {
                settings.useAudioDeviceRecord = false;
            }
            // A present useaudiodevicerecord adjusts both fields. "true" or "false" sets the flag
            // and moves checkMicrophone off the contradicting values -1 and 2. "-1" through "2"
            // set both fields. Any other text only goes through getBoolean.
            if (settings.getString("useaudiodevicerecord", "").length() > 0) {
                settings.useAudioDeviceRecord = settings.getBoolean("useaudiodevicerecord", settings.useAudioDeviceRecord);
                String sControlCode = settings.getString("useaudiodevicerecord", "");

                if (sControlCode.equalsIgnoreCase("false") || sControlCode.equalsIgnoreCase("true")) {
                    if (settings.useAudioDeviceRecord && settings.checkMicrophone == -1) {
                        settings.checkMicrophone = 0;
                    } else if (!settings.useAudioDeviceRecord && settings.checkMicrophone == 2) {
                        settings.checkMicrophone = 1;
                    }
                } else if (sControlCode.equals("-1") || sControlCode.equals("0") || sControlCode.equals("1") || sControlCode.equals("2")) {
                    // Only the four listed strings reach this switch, so the -2 default is never
                    // used.
                    switch (PhoneEngine2.toInt(sControlCode, -2)) {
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
            // Turning sipkeepalive off zeroes the keep-alive interval, whatever keepaliveival
            // says.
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
            // "presenceexpire" overrides "presenceexpiresec".
            settings.presenceExpire =
                settings.getLong("presenceexpire",
                                        settings.presenceExpire);
            settings.ringTimeout =
                settings.getLong("ringtimeot",
                                        settings.ringTimeout);
            // "ringtimeout" overrides "ringtimeot".
            settings.ringTimeout =
                settings.getLong("ringtimeout",
                                        settings.ringTimeout);
            settings.callTimeout =
                settings.getLong("calltimeout", settings.callTimeout);
            // Without a positive call timeout, the maximum call duration is 18 hours, which is
            // 64,800,000 ms.
            if (settings.callTimeout < 1)
                settings.maxCallDuration = 18L * 60 * 60 * 1000;
            else
                settings.maxCallDuration = settings.callTimeout;
            settings.idleTimeout =
                settings.getLong("idletimeut",
                                        settings.idleTimeout);

            settings.incomingCallPopup =
                settings.getInt("hasincomigcall",
                                        settings.incomingCallPopup);
            settings.incomingCallPopup =
                settings.getInt("hasincomingcall",
                                        settings.incomingCallPopup);
            settings.incomingCallPopup =
                settings.getInt("hasincomingcallpopup",
                                        settings.incomingCallPopup);
            // "incomingcallpopup" is read last and wins over the three older spellings.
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

            // A non-empty messagedlg opens a modal dialog, so loading blocks until the user
            // dismisses it.
            String sMessageDlg = settings.getString("messagedlg", "");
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
            // vadStat 1 becomes 2 when the compatibility level is above 1500.
            if (settings.vadStat == 1 && settings.getCompatLevel() > 1500) {
              settings.vadStat = 2;
            }

            // vadStat above 1 raises vad to 4, unless vad is exactly 1 or already 4 or more. The
            // explicit alwaysvad and vad keys read next still override this.
            if (settings.vadStat > 1 && settings.vad < 4 && settings.vad != 1)
                settings.vad = 4;

            settings.vad =
                settings.getInt("alwaysvad",
                                        settings.vad);
            // "vad" overrides "alwaysvad".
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

            // aec2 defaults to 1. Below 1 it turns fast AEC off. Above 1 it sets fast AEC to 2,
            // and above 2 it also sets the AEC volume to 2. At exactly 1, aecFast becomes 2 only
            // when aec is above 2.
            int x5 =
                settings.getInt("aec2", 1);

            if (x5 < 1) {
                settings.aecFast = 0;
            } else if (x5 > 1) {
                settings.aecFast = 2;
                if (x5 > 2) {
                    settings.aecVolume = 2;
                }
            } else if (settings.aec > 2) {
                settings.aecFast = 2;
            }
            // Fast AEC mode 1 is moved to 2 when AEC is on but not supported.
            if (settings.aecFast == 1 && settings.aec > 0 &&
                !settings.isAecSupported()) {
              settings.aecFast = 2;
            }

            // The explicit aec_fast and aec_volume keys override the derived values above.
            settings.aecFast =
                settings.getInt("aec_fast", settings.aecFast);
            settings.aecVolume =
                settings.getInt("aec_volume", settings.aecVolume);

            // Fast AEC mode 1 is dropped when AEC itself is off. Other fast modes remain.
            if (settings.aec < 1 && settings.aecFast == 1) {
               settings.aecFast = 0;
            }

            settings.denoise =
                settings.getInt("denoise",
                                        settings.denoise);
            settings.silenceSupress =
                settings.getInt("silencesupress",
                                        settings.silenceSupress);
            // -1 means automatic. It is resolved to 0, or to 1 when the compatibility level is
            // above 1000, the link state is below 1, and silenceSupressForce is not 0. That check
            // sees silenceSupressForce before its own parameter is read below.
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

            // A force value of 0 or 1 overrides both the configured and the automatic result.
            // Other values keep them.
            if (settings.silenceSupressForce == 0) {
                settings.silenceSupress = 0;
            } else if (settings.silenceSupressForce == 1) {
                settings.silenceSupress = 1;
            }

            // Above compatibility level 2000, the audio filter mode is raised to at least 3.
            if (PhoneEngine2.audioFilterMode < 3 && settings.getCompatLevel() > 2000) {
                PhoneEngine2.audioFilterMode = 3;
            }

            settings.agc =
                settings.getInt("agc",
                                        settings.agc);
            settings.denoise =
                settings.getInt("denoise",
                                        settings.denoise);

            // The fast variant defaults to the resolved silenceSupress, not to its own previous
            // value.
            settings.silenceSupressFast = settings.getInt("silencesupress_fast",
                                                  settings.silenceSupress);

            settings.agc =
                settings.getInt("agc",
                                        settings.agc);
            settings.agcFast =
                settings.getInt("agc_fast",
                                        settings.agcFast);

            // When AEC is below 3 and not supported, all four processing settings are zeroed,
            // overriding their parameters. An AEC value of 3 or more skips this check.
            // silenceSupressFast was already copied above and is not reset here.
            if (settings.aec < 3 && !settings.isAecSupported()) {
                // DISABLE AEC
                phone.PutToDebugLog(5,
                                    "EVENT, aeccfg aec dis 0");
                // This log line appears at level 5 for every load that reaches this branch.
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
            // "false" (any letter case) turns volume controls off. "true" only raises a value
            // below 1 to 1, so higher levels are kept. Other text is ignored.
            String m = settings.getString("displayvolumecontrols", "");
            if (m.equalsIgnoreCase("false")) {
                settings.hasVolume = 0;
            } else if (m.equalsIgnoreCase("true")) {
                // only set if it is not already true
                if (settings.hasVolume < 1)
                    settings.hasVolume = 1;
            }

            // -2 marks "absent" for both keys. An explicit textmessaging of -1 or higher wins over
            // haschat.
            int x34 = settings.getInt("haschat", -2);
            int y34 = settings.getInt("textmessaging",
                                              -2);
            if (y34 >= -1) {
                PhoneEngine2.textMessaging = y34;
            } else if (x34 >= 0) {
                // haschat maps 0 to 0, 1 to 3, 2 to 5, 3 to 6 and 4 to -1. Values above 4 leave
                // textMessaging unchanged.
                switch (x34) {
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
            // Encryption series 0 and 1 need no extra step. Only values above 1 call the series
            // setup.
            if (PhoneEngine2.encryptionSeries > 1) {
                settings.applyEncryptionSeries();
            }

            settings.aecRecBuffCount =
                settings.getInt("aecrecbuffcount",
                                        settings.aecRecBuffCount);

            settings.jsScriptStats =
                settings.getInt("stats",
                                        settings.jsScriptStats);
            // "jsscripstats" overrides "stats".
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

            settings.autoCfgSave =
                settings.getInt("autocfgsave",
                                settings.autoCfgSave);

            settings.asyncFileSave =
                settings.getInt("asyncfilesave",
                                settings.asyncFileSave);
            // With automatic config saving off, the checkbox that would control it is hidden.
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
            // The older autoaccept key is used only when enableautoaccept is absent. true maps to
            // 3 and false to 1.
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
            // Headers are lowercased with the default locale. "autoacceptheader" overrides
            // "autoacceptsipheader".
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
            // "hideautocall" overrides "hideautocalls".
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

            // rejectonvoipbusy, when present, sets rejectOnBusy. A value of 3, which is also the
            // default used when the value cannot be read as a number, is replaced by 0 below
            // compatibility level 770 and by 1 from 770 up. Only 0 enables rejection. The
            // rejectonbusy key read later overrides the result.
            if (settings.getString("rejectonvoipbusy", "").length() > 0) {
              int guessOldVal = settings.getInt("rejectonvoipbusy", 3);
              if (guessOldVal == 3) {
                if (settings.getCompatLevel() < 770) {
                  guessOldVal = 0;
                } else {
                  guessOldVal = 1;
                }
              }
              if (guessOldVal == 0) {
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

            // autoanswer_forward selects one incoming-call mode. 0 and 1 clear all forwarding,
            // with auto-answer off or on. 2 merges targets into call-forward-always. 3 merges them
            // into answer-forward. 4 and 5 set auto-ignore to 1 or 2. Negative values and values
            // above 5 change nothing.
            int x36 = settings.getInt("autoanswer_forward",
                                              -1);
            if (x36 >= 0) {
                if (x36 == 0) {
                    settings.callForwardAlways = "";
                    settings.autoAnswerForward = "";
                    settings.callForwardOnNoAnswer = "";
                    settings.autoIgnore = 0;
                    settings.autoAnswer = false;
                } else if (x36 == 1) {
                    settings.callForwardAlways = "";
                    settings.autoAnswerForward = "";
                    settings.callForwardOnNoAnswer = "";
                    settings.autoIgnore = 0;
                    settings.autoAnswer = true;
                } else if (x36 == 2) {
                    // The first non-empty target wins, checked in this order: the existing
                    // always-target, then busy, then answer-forward, then no-answer.
                    // callForwardOnBusy and callForwardOnNoAnswer are left in place.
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
                } else if (x36 == 3) {
                    // The answer-forward target is filled from the always-target and then from the
                    // busy target. Only the always-target is cleared afterwards.
                    if (settings.autoAnswerForward.length() < 1) {
                        settings.autoAnswerForward = settings.callForwardAlways;
                    }
                    if (settings.autoAnswerForward.length() < 1) {
                        settings.autoAnswerForward = settings.callForwardOnBusy;
                    }
                    settings.callForwardAlways = "";
                    settings.autoIgnore = 0;
                    settings.autoAnswer = false;
                } else if (x36 == 4) {
                    settings.callForwardAlways = "";
                    settings.autoAnswerForward = "";
                    settings.autoIgnore = 1;
                    settings.autoAnswer = false;
                } else if (x36 == 5) {
                    settings.callForwardAlways = "";
                    settings.autoAnswerForward = "";
                    settings.autoIgnore = 2;
                    settings.autoAnswer = false;
                }
            }

            // counts down and stores the remaining value
            PhoneEngine2.xdidChange = settings.getInt("xdidchange", PhoneEngine2.xdidChange);
            // A stored 3 becomes 2 on this load, then 1, then 0 on later loads. A value of 0 or
            // below is neither changed nor written back.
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
            // The initial polling snapshot is taken after both polling keys, with "jsscriptpoll"
            // winning.
            settings.initialPolling =
                settings.polling;

            settings.jsEvents =
                settings.getInt("events",
                                        settings.jsEvents);
            settings.jsEvents =
                settings.getInt("jsscriptevents",
                                        settings.jsEvents);
            settings.jsEvents =
                settings.getInt("jsscriptevent",
                                        settings.jsEvents);
            // "javascriptevents" is read last and wins over "events", "jsscriptevents" and
            // "jsscriptevent".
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

            // -2 marks "absent". -1 sets callReceiver to -1, and 1 sets it to 2. 0 keeps an
            // existing 0 and turns every other value into 1. Values above 1 change nothing.
            int x65 = settings.getInt("backgroundcalls", -2);
            if (x65 >= -1) {
                switch (x65) {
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
            // The same key is read as text and as a number, so both fields reflect one parameter.
            settings.sendEarlyDtmf = settings.getInt("sendearlydtmf", settings.sendEarlyDtmf);

            settings.pcmaEncMode = settings.getInt("pcmaencmode", settings.pcmaEncMode);

            settings.mediaTimeout =
                settings.getLong("mediatimeout",
                                        settings.mediaTimeout);
            // Without a positive media timeout, the notify value defaults to 0 and not to its
            // previous value. With a positive timeout the previous value is kept when the key is
            // absent.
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

            settings.tlsPolicy =
                settings.getInt("tlspolicy", settings.tlsPolicy);

            settings.tlsClientCertType =
                settings.getString("tlsclientcerttype", settings.tlsClientCertType);
            settings.tlsClientCertFile =
                settings.getString("tlsclientcertfile", settings.tlsClientCertFile);
            settings.tlsClientCertPass =
                settings.getString("tlsclientcertpass", settings.tlsClientCertPass);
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
            // "offlinechat" is also read as text, alongside its numeric reading just above.
            PhoneEngine2.offlineChatText =
                settings.getString("offlinechat", PhoneEngine2.offlineChatText).trim();
            PhoneEngine2.base64Chat =
                settings.getInt("base64chat", PhoneEngine2.base64Chat);
            String sSendEarlyMedia = settings.getString("sendearlymedia", "");
            // Boolean text maps to 5 for "true" and 2 for "false", and in those cases "earlymedia"
            // is not consulted.
            if (sSendEarlyMedia.equals("true")) {
              settings.sendEarlyMedia = 5;
            }
            else if (sSendEarlyMedia.equals("false")) {
              settings.sendEarlyMedia = 2;
            }
            else {
              int x5m = settings.getInt("sendearlymedia", -1);
              if (x5m >= 0) {

                // Positive numbers are shifted by 3, so 1 becomes 4 and 2 becomes 5. 0 stays 0.
                // Negative values leave sendEarlyMedia as it was.
                if (x5m > 0) x5m += 3;
                settings.sendEarlyMedia = x5m;
              }
              // "earlymedia" overrides the numeric sendearlymedia, but only when that value was
              // not "true" or "false".
              settings.sendEarlyMedia =
                  settings.getInt("earlymedia",
                                          settings.sendEarlyMedia);
            }
            //=============================
            // Finished configuration
            //=============================
        } catch (Throwable ithports) {
            // never stop here on error
            settings.initError = 3;
            // initError 3 marks that the main section stopped early. Fields after the failing read
            // keep their previous values.
            settings.logException(3, "init 0", ithports);
        }

    }
}
