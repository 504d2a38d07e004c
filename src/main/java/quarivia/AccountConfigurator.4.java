package quarivia;

public class AccountConfigurator {
	QuariVia phone = null;
	PhoneEngine2 settings = null;
	boolean initDone = false;

	private void applyConfig2() {
		// Records the last step reached, so the exception log shows where init stopped.
		int line = 0;
		try {
			line = 1;
			// A null phone is logged and ends the whole method, so no later block runs.
			if (phone==null) {
				line = 2;
				settings.log(1,"ERROR, wp is null on init");
				return;
			}
			line = 3;
			phone.InitJSObj();

			line = 4;
			// load the volume settings once the JS object is initialized
			phone.LoadVolumeSettings(true);
			phone.LoadVolumeSettings(false);

		} catch (Throwable ez) {
			settings.logException(3,"init 43434 ("+PhoneEngine2.intToStr(line)+")",ez);
		}

		try {
			// "call" takes precedence over "autocall"
			if (settings.autoCallMode>0) {
				// An autoCallMode above 1 defaults to calling, 1 defaults to not calling, and 0 or
				// less keeps the current auto_call. "call" is used only when it is non-empty.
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

		// Everything below shares one try. A throw at any step skips the rest without a log and
		// keeps whatever was already assigned.
		try {
			// "upperserver" is read after "upperserveraddress", so it wins when both are set. All
			// values except the transport are lowercased and trimmed.
			settings.upperServer = settings.getConfigStr("upperserveraddress",settings.upperServer).toLowerCase(PhoneEngine2.locale).trim();
			settings.upperServer = settings.getConfigStr("upperserver",settings.upperServer).toLowerCase(PhoneEngine2.locale).trim();
			PhoneEngine2.upperServerDomain = settings.getConfigStr("upperserverdomain",PhoneEngine2.upperServerDomain).toLowerCase(PhoneEngine2.locale).trim();
			PhoneEngine2.upperServerIp = settings.getConfigStr("upperserverip",PhoneEngine2.upperServerIp).toLowerCase(PhoneEngine2.locale).trim();
			PhoneEngine2.upperProxy = settings.getConfigStr("upperproxy",PhoneEngine2.upperProxy).toLowerCase(PhoneEngine2.locale).trim();
			PhoneEngine2.upperServerTransport = settings.getConfigValue("upperservertransport",PhoneEngine2.upperServerTransport);

			// The upper server falls back to the domain, then to the IP. The domain is then
			// back-filled from the result, so with only upperserverip set, both hold that IP.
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
				// The list grows only when it is non-empty, names "uppersrv" and lacks the server.
				// The test is by substring, so "a.com" counts as present inside "aa.com". The
				// entry is lowercased and wrapped in commas, e.g. "uppersrv" becomes
				// "uppersrv,,srv1,".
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
				if (PhoneEngine2.allowedServers.length()>0) {
					if (PhoneEngine2.allowedServers.indexOf(PhoneEngine2.upperServerDomain)<0) {
						if (PhoneEngine2.allowedServers.indexOf("uppersrv")>=0) {
							PhoneEngine2.allowedServers = PhoneEngine2.allowedServers+","+PhoneEngine2.upperServerDomain.toLowerCase(PhoneEngine2.locale)+",";
						}
					}
				}
			}

			// "serveraddress_orig" falls back to "serveraddress", then to the user entry. Both
			// reads default to defaultServerAddress, so the user entry is used only when that
			// default is empty too.
			String serveraddresstmp = settings.getConfigStr("serveraddress_user","");
			serveraddresstmp = serveraddresstmp.trim();
			String serveraddressorig = settings.getConfigStr("serveraddress_orig",PhoneEngine2.defaultServerAddress).trim();
			if (serveraddressorig.length()<1) {
				serveraddressorig = settings.getConfigStr("serveraddress",PhoneEngine2.defaultServerAddress).trim();
			}
			if (serveraddressorig.length()<1) {
				serveraddressorig = serveraddresstmp;
			}
			// A fixed keyword expands to "voip." plus the service domain.
			String serveraddresstmp2 = settings.getConfigStr("s63g45",serveraddressorig).trim();
			if ((serveraddresstmp2.length()>0)&&(serveraddresstmp2.equalsIgnoreCase("mizu"))) {
				serveraddresstmp2 = "voip."+settings.serviceDomain;
			}
			phone.wrongserveraddress = false;
			// A placeholder clears the address and sets wrongserveraddress. Most tests ignore
			// case, but the "ENTER " and "SERVERADDRESS" prefixes must match case exactly.
			if (serveraddresstmp2.equalsIgnoreCase("YOURSIPDOMAIN.COM") ||
					serveraddresstmp2.equalsIgnoreCase("serveraddress") ||
					serveraddresstmp2.equalsIgnoreCase("YOURSIPDOMAIN") ||
					serveraddresstmp2.equalsIgnoreCase("mydomain.com") ||
					serveraddresstmp2.indexOf("ENTER ")==0 ||
					serveraddresstmp2.indexOf("SERVERADDRESS")==0 ||
					serveraddresstmp2.equalsIgnoreCase("yoursipdomain.com") ||
					serveraddresstmp2.equalsIgnoreCase("SERVER_ADDRESS") ||
					serveraddresstmp2.equalsIgnoreCase("VOIPSERVER") ||
					serveraddresstmp2.equalsIgnoreCase("SIPSERVER")) {
				phone.wrongserveraddress = true;
				serveraddresstmp2 = "";
				settings.log(1,"ERROR, the serveraddress is not configured");
				phone.SetStatusText("Serveraddress is not configured");
			}
			// derive the operator code, preferring a server name without a dot
			int apt = 0;
			if (serveraddresstmp.length()>0&&serveraddresstmp.indexOf(".")<0) {
				apt=1;
				settings.operatorCode = settings.toOperatorCode(serveraddresstmp);
			} else if (serveraddresstmp2.length()>0&&serveraddresstmp2.indexOf(".")<0) {
				apt=2;
				settings.operatorCode = settings.toOperatorCode(serveraddresstmp2);
			} else if (settings.upperServer.length()>0&&settings.upperServer.indexOf(".")<0&&PhoneEngine2.upperServerMode>0) {
				apt=3;
				settings.operatorCode = settings.toOperatorCode(settings.upperServer);
			} else if (PhoneEngine2.upperServerDomain.length()>0&&PhoneEngine2.upperServerDomain.indexOf(".")<0&&PhoneEngine2.upperServerMode>0) {
				apt=4;
				settings.operatorCode = settings.toOperatorCode(PhoneEngine2.upperServerDomain);
			} else if (settings.getSetting("serveraddress").length()>0&&settings.getSetting("serveraddress").indexOf(".")<0) {
				apt=5;
				settings.operatorCode = settings.toOperatorCode(settings.getSetting("serveraddress"));
			} else if (settings.getSetting("upperserver").length()>0&&settings.getSetting("upperserver").indexOf(".")<0&&PhoneEngine2.upperServerMode>0) {
				apt=6;
				settings.operatorCode = settings.toOperatorCode(settings.getSetting("upperserver"));
			} else if (settings.getSetting("upperserverdomain").length()>0&&settings.getSetting("upperserverdomain").indexOf(".")<0
					&&PhoneEngine2.upperServerMode>0) {
				apt=7;
				settings.operatorCode = settings.toOperatorCode(settings.getSetting("upperserverdomain"));
			} else if (serveraddresstmp.length()>0) {
				settings.operatorCode = settings.toOperatorCode(serveraddresstmp);
			} else if (serveraddresstmp2.length()>0) {
				settings.operatorCode = settings.toOperatorCode(serveraddresstmp2);
			} else if (settings.upperServer.length()>0) {
				settings.operatorCode = settings.toOperatorCode(settings.upperServer);
			} else if (PhoneEngine2.upperServerDomain.length()>0) {
				settings.operatorCode = settings.toOperatorCode(PhoneEngine2.upperServerDomain);
			}
			// A dotted user entry replaces an empty or dot-less address. A dot in the first
			// position does not count.
			if (serveraddresstmp2.length()<1 ||
					serveraddresstmp2.indexOf(".")<0 ) {
				if (serveraddresstmp.length()>0) {
					if (serveraddresstmp.indexOf(".")>0) {
						serveraddresstmp2 = serveraddresstmp;
					}
				}
			}
			// The forced address wins unless keepServerAddress is set and an address is already
			// present.
			if (PhoneEngine2.forcedServerAddress.length()>0) {
				if ((settings.keepServerAddress==false)||(serveraddresstmp2.length()<1)) {
					serveraddresstmp2 = PhoneEngine2.forcedServerAddress;
				}
			}

			// The default replaces an empty or dot-less address only when it has a dot past its
			// first character.
			if (serveraddresstmp2.length()<1
					||serveraddresstmp2.indexOf(".")<0 ) {
				if (PhoneEngine2.defaultServerAddress.length()>0) {
					if (PhoneEngine2.defaultServerAddress.indexOf(".")>0) {
						serveraddresstmp2 = PhoneEngine2.defaultServerAddress;
					}
				}
			}

			// With a provider id and upper server mode on, a dot-less upper server is replaced by
			// a dotted domain. A dotted IP is used instead only when the mode is above 1.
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
			String callstarttmp = settings.getConfigStr("proxyaddress",PhoneEngine2.proxyAddress).trim();
			// A dot-less server name with a dotted proxy sets apt to -1, so level-1 provisioning
			// is skipped.
			if ((apt>0)&&(serveraddresstmp2.length()>0)&&(serveraddresstmp2.indexOf(".")<0)&&(callstarttmp.length()>0)&&(callstarttmp.indexOf(".")>0)) {
				apt = -1;
			}
			// State 0 skips provisioning, 1 and 2 call autoProvision with (false,true,2), 3 and 4
			// with (true,false,1) and report failure in the status text. Level 1 acts only when
			// apt is above zero, level 2 always, and level 3 forces state 3 once a dotted server
			// or proxy exists.
			settings.autoProvisionState = 0;
			if (PhoneEngine2.autoProvisionLevel>0) {
				if (apt>0||PhoneEngine2.autoProvisionLevel>=2) {

					settings.autoProvisionState = 1;
					// skipAutoProvision or provisionMode 1 resets the state to 0, so neither
					// autoProvision call runs, though the check is still logged.
					if (PhoneEngine2.skipAutoProvision==false&&settings.provisionMode!=1) {
						// When neither the server nor the proxy has a dot, the state becomes 4.
						if ((serveraddresstmp2.length()<1 || serveraddresstmp2.indexOf(".")<0 )&&(callstarttmp.length()<1 || callstarttmp.indexOf(".")<0) ) {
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
								// An operator code that differs from the stored "lastopcode"
								// forces state 3. With no stored code the state stays 1.
								if (settings.lastOperatorCode.length()>0&&settings.operatorCode.equals(settings.lastOperatorCode)==false) {
									settings.autoProvisionState = 3;
								}
							}
						}
					} else {
						settings.autoProvisionState = 0;
					}
					// A provider id lowers state 3 to 2, but a state of 4 stays.
					if (settings.autoProvisionState==3) {
						if (settings.providerId.length()>0) {
							settings.autoProvisionState = 2;
						}
					}

					settings.log(5,"EVENT, autoprovisioning check "+PhoneEngine2.intToStr(PhoneEngine2.autoProvisionLevel)+" "+PhoneEngine2.intToStr(settings.autoProvisionState)+" "+PhoneEngine2.intToStr(apt)+" "+serveraddresstmp2+" "+settings.upperServer);
					if (settings.autoProvisionState>=3) {
						settings.autoProvision(settings.operatorCode,true,false,1);
						// Success is judged only by a non-empty provisionedServer, which replaces
						// the address and drops the state back to 1.
						if (settings.provisionedServer.length()>0) {
							if (settings.autoProvisionState>1) {
								settings.autoProvisionState = 1;
							}
							serveraddresstmp2 = settings.provisionedServer;
							settings.log(5,"EVENT, upperserver after autoprovisioning a is: "+serveraddresstmp2);
						} else {
							// autoprovisioning failed, keep the configured server
							settings.log(1,"ERROR, autoprovisioning failed");
							phone.SetStatusText("Autoprovisioning failed");
							settings.log(5,"EVENT, upperserver after autoprovisioning b is: "+serveraddresstmp2);
						}
					} else {
						if (settings.autoProvisionState>=1) {
							settings.autoProvision(settings.operatorCode,false,true,2);
							if (settings.provisionedServer.length()>0) {
								if (settings.autoProvisionState>1) {
									settings.autoProvisionState = 1;
								}
								serveraddresstmp2 = settings.provisionedServer;
								settings.log(5,"EVENT, upperserver after autoprovisioning c is: "+serveraddresstmp2);
							} else {
								settings.log(5,"EVENT, upperserver after autoprovisioning d is: "+serveraddresstmp2);
							}
						}
					}
				}
			}
			if (serveraddresstmp2.length()<1) {
				phone.wrongserveraddress = true;
			} else {
				// Repeats the placeholder test on the final address, which may now be a forced,
				// default or provisioned value. An empty result is also marked wrong.
				if (serveraddresstmp2.equalsIgnoreCase("YOURSIPDOMAIN.COM") ||
						serveraddresstmp2.equalsIgnoreCase("serveraddress") ||
						serveraddresstmp2.equalsIgnoreCase("YOURSIPDOMAIN") ||
						serveraddresstmp2.equalsIgnoreCase("mydomain.com") ||
						serveraddresstmp2.indexOf("ENTER ")==0 ||
						serveraddresstmp2.indexOf("SERVERADDRESS")==0) {
					phone.wrongserveraddress = true;
					serveraddresstmp2 = "";
					settings.log(1,"ERROR, the serveraddress is not configured correctly");
					phone.SetStatusText("Serveraddress is not configured correctly");
				}
			}


			// An address on the service domain raises a wsTransportMode below 3 to 7, sets connect
			// mode 2 and a wait of at least 40.
			if (serveraddresstmp2.indexOf(settings.serviceDomain)>=0) {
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
				// Undoes the 7 set above once the address leaves the service domain, but only when
				// the default is not negative.
				if (PhoneEngine2.wsTransportMode==7&&PhoneEngine2.wsTransportModeDefault>=0) {
					PhoneEngine2.wsTransportMode = PhoneEngine2.wsTransportModeDefault;
					if (settings.logLevel>=5) {
						settings.log(5,"EVENT,set iswsptrt2 to "+PhoneEngine2.intToStr(PhoneEngine2.wsTransportMode));
					}
				}
			}
			// Each second key overrides the first when present.
			PhoneEngine2.gateway = settings.getConfigStr("gateway",PhoneEngine2.gateway).trim();
			PhoneEngine2.gateway = settings.getConfigStr("trough_serverdomainandport",PhoneEngine2.gateway).trim();
			PhoneEngine2.gatewayAddr = settings.getConfigStr("gatewayaddr",PhoneEngine2.gatewayAddr).trim();
			PhoneEngine2.gatewayAddr = settings.getConfigStr("trough_serveraddr",PhoneEngine2.gatewayAddr).trim();
			PhoneEngine2.proxyAddress = settings.getConfigStr("proxyaddress",PhoneEngine2.proxyAddress).trim();

			// Proxy preference is "proxyaddress", then "sipproxy", then the
			// PhoneEngine2.proxyAddress read just above.
			phone.cfgproxyaddress = settings.getConfigStr("proxyaddress","").trim();
			if (phone.cfgproxyaddress.length()<1) {
				phone.cfgproxyaddress = settings.getConfigStr("sipproxy","").trim();
			}
			if (phone.cfgproxyaddress.length()<1) {
				phone.cfgproxyaddress = PhoneEngine2.proxyAddress;
			}
			// callTo fills the field only when it is empty.
			if (PhoneEngine2.callTo.length()>0) {
				if (phone.GetFieldCallto().length()<1) {
					phone.SetFieldCallto(PhoneEngine2.callTo,true);
				}
			}

			// With a forced server address, the configured proxy is applied only if it equals
			// PhoneEngine2.proxyAddress, ignoring case.
			if (phone.cfgproxyaddress.length()>0
					&&(PhoneEngine2.forcedServerAddress.length()<1
					|| phone.cfgproxyaddress.equalsIgnoreCase(PhoneEngine2.proxyAddress))) {
				phone.usr_proxydomainandport = phone.cfgproxyaddress;
				phone.origproxyaddress = phone.usr_proxydomainandport;
			}
			// Appends 5061, the standard SIP TLS port, when no colon is present, e.g. "sip.host"
			// becomes "sip.host:5061". Any colon, including an IPv6 one, suppresses it.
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
				if (serveraddresstmp2.length()>0) {
					if (serveraddresstmp2.indexOf(':')<0) {
						// without a proxy, add the port to the server address
						if (phone.cfgproxyaddress.length()<1) {
							serveraddresstmp2 = serveraddresstmp2+":5061";
						}
					}
				}
			}


			// An empty address leaves the server field as it was.
			if (serveraddresstmp2.length()>0) {
				phone.SetFieldServer(serveraddresstmp2,true);
			}
			if (settings.presetUsername.length()>0) {
				phone.SetFieldUsername(settings.presetUsername);
			}

			String usernametmp1 = settings.getConfigStr("username","");
			usernametmp1 = settings.normalizeUsername(usernametmp1);
			String usernametmp15 = settings.getConfigStr("sipusername","");
			usernametmp15 = settings.normalizeUsername(usernametmp15);

			String usernametmpO1 = settings.getConfigStr("oldusername","");
			String usernametmpO15 = settings.getConfigStr("oldsipusername","");

			// When username and sipusername differ but their old values agree, the one still equal
			// to the old value is cleared in both settings. For example, old "100"/"100" and
			// current "200"/"100" clears sipusername.
			if (usernametmp1.length()>0&&
					usernametmp15.length()>0&&
					usernametmp1.equals(usernametmp15)==false) {
				if (usernametmpO1.length()>0&&
						usernametmpO15.length()>0&&
						usernametmpO1.equals(usernametmpO15)==true) {
					if (usernametmpO1.equals(usernametmp15)) {
						phone.PutToDebugLog(5,"EVENT,clear old cached sipusername "+usernametmp15);
						usernametmp15 = "";
						settings.setSetting("sipusername",usernametmp15);
						settings.setSetting("oldsipusername",usernametmp15);
					} else if (usernametmpO1.equals(usernametmp1)) {
						phone.PutToDebugLog(5,"EVENT,clear old cached username "+usernametmp1);
						usernametmp1 = "";
						settings.setSetting("username",usernametmp1);
						settings.setSetting("oldusername",usernametmp1);
					}

				}
			}
			String displayName = phone.GetFieldUsername();

			// The last key read wins, so the order is "t47r41", "username", "callerid", then the
			// current field. "t47r41" is only trimmed, not normalized.
			usernametmp1 = settings.getConfigStr("callerid",displayName);
			usernametmp1 = settings.normalizeUsername(usernametmp1);

			usernametmp1 = settings.getConfigStr("username",usernametmp1);
			usernametmp1 = settings.normalizeUsername(usernametmp1);

			String usernametmp3456 = settings.getConfigStr("t47r41",usernametmp1).trim();

			// The untouched placeholders "USERNAME" and "PASSWORD" with no stored password blank
			// the username. The match is case-sensitive.
			if (usernametmp3456.equals("USERNAME")&&
					settings.getSetting("password").equals("PASSWORD")&&
					settings.storedPassword.length()<1) {
				usernametmp3456 = "";
			}

			phone.SetFieldUsername(usernametmp3456);

			phone.GetFieldAuthusername();

			String usernametmp2 = settings.getConfigStr("sipusername",phone.GetFieldAuthusername());

			usernametmp2 = settings.normalizeUsername(usernametmp2);

			usernametmp2 = settings.getConfigStr("authusername",usernametmp2);
			usernametmp2 = settings.normalizeUsername(usernametmp2);


			// A placeholder auth name falls back to the username resolved above.
			if (usernametmp2.equals("USERNAME")&&
					settings.getSetting("password").equals("PASSWORD")&&
					settings.storedPassword.length()<1) {
				usernametmp2 = usernametmp3456;
			}

			if (usernametmp2.equals("USERNAME")&&
					settings.getSetting("password").equals("PASSWORD")&&
					settings.storedPassword.length()<1) {
				usernametmp2 = "";
			}

			// When auth equals the username or is empty and a differing "callerid" exists, the
			// username moves to auth and the caller id becomes the username. For example, "1001"
			// with callerid "Desk" gives auth "1001" and username "Desk".
			if (usernametmp2.equals(usernametmp3456)
					||
					usernametmp2.length()<1) {

				String usernametmp3 = settings.getConfigStr("callerid",usernametmp3456);
				if (usernametmp3.length()>0) {
					usernametmp3 = settings.normalizeUsername(settings.getConfigStr("callerid",usernametmp3456));
					if (usernametmp3.equals(usernametmp3456)==false) {
						usernametmp2 = usernametmp3456;
						usernametmp3456 = usernametmp3;
						phone.SetFieldUsername(usernametmp3456);
					}
				}
			}


			phone.SetFieldAuthusername(usernametmp2);
			phone.PutToDebugLog(5,"EVENT,sipusername (auth) is "+usernametmp2);
			phone.PutToDebugLog(5,"EVENT,username (callerid) is "+usernametmp3456);
			phone.PutToDebugLog(5,"EVENT,callto is "+PhoneEngine2.callTo+" "+phone.GetFieldCallto());

			// The current display name is kept unless "displayname" is configured.
			String displayname = phone.GetFieldDisplayname();
			displayname = settings.getConfigStr("displayname",displayname);
			phone.SetFieldDisplayname(displayname);

		} catch (Throwable ez) {
		}

	}

}
