package quarivia;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import javax.naming.Context;
import javax.naming.directory.Attribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;

/**
 * The engine: it holds the settings and the state, reads the configuration (ini files, command
 * line, document, API and the stored settings of the user's folder), logs, and has the
 * conversion, file, network and platform helpers.
 */
public class PhoneEngine2 {

	// -----------------------------------------------------------------------
	// Settings and state, filled by AccountConfigurator
	// -----------------------------------------------------------------------
	static int allowCallRedirect = 0;
	static String allowedServers = "";
	static boolean allowSimpleUdpEncrypt = false;
	static String alternateLocalPorts = "";
	static int alwaysAllowLowCodec = 0;
	static String appName = "QuariVia";
	static int askForWhitelist = 0;
	static int audioConfig = -1;
	static int audioFilterMode = 0;
	static int autoProvisioning = 0;
	static int autoProvisionLevel = 0;
	static boolean autoTransportDetect = false;
	static boolean autoTransportHttp = false;
	static int autoUnregister = 0;
	static String backupServer = "";
	static String backupServerDomain = "";
	static int base64Chat = 0;
	static int brandId = 0;
	static String brandName = "";
	static int buildType = 0;
	static String callTo = "";
	static boolean canOpenLogView = false;
	static String charsetBytes = "";
	static String charsetMedia = "";
	static String charsetSip = "";
	static int checkVolumeLevel = 0;
	static int checkVolumeSettings = 0;
	static boolean codecLimitDefault = false;
	static int configVersion = 0;
	static int connectionType = 0;
	static String contactExportFtp = "";
	static boolean debug = false;
	static boolean debugMode = false;
	static boolean debugNet = false;
	static Locale defaultLocale = Locale.getDefault();
	static String defaultServer = "";
	static String defaultServerAddress = "";
	static boolean desktopPlatform = false;
	static String directServerAddress = "";
	static String directServerDomain = "";
	static int disableSameCall = 0;
	static int enable3pcc = 0;
	static int enableBlf = 0;
	static int enablePresence = 0;
	static int encryptionMethod = 0;
	static int encryptionSeries = 0;
	static boolean exitRequested = false;
	static byte extClockDiff = 0;
	static String fastEncryptKey = "";
	static int fastExit = 0;
	static String fcmClientId = "";
	static String fcmGateway = "";
	static int fcmSent = 0;
	static String fileTransferFtp = "";
	static String fileTransferUrl = "";
	static String fileTransferWeb = "";
	static String fixedServerAddress = "";
	static String forcedServerAddress = "";
	static boolean fromExe = false;
	static String gateway = "";
	static String gatewayAddr = "";
	static int handleExceptions = 0;
	static boolean hasGui = true;
	static boolean hideServerField = false;
	static String httpServerAddress = "";
	static int ims3gpp = 0;
	static int ims3gppAuthUname = 0;
	static int ims3gppMinPhoneLen = 0;
	static int ims3gppPhoneNum = 0;
	static int ims3gppSms = 0;
	static String ims3gppSmsc = "";
	static int ims3gppSmsMultipart = 0;
	static int ims3gppUssd = 0;
	static String iniFileName = "quarivia.ini";
	static int instanceCount = 0;
	static boolean isAndroid = false;
	static boolean isApiBuild = false;
	static boolean isDesktopBuild = false;
	static boolean isEmbeddedBuild = false;
	static boolean isGatewayBuild = false;
	static boolean isSdkBuild = false;
	static boolean isServiceBuild = false;
	static boolean isWebBuild = false;
	static boolean keepDefaultLocale = false;
	static String knownDomain = "";
	static String knownIp = "";
	static int labelDisplayLevel = 0;
	static String labelText = "";
	static int lastHasFcm = -5;
	static boolean legacyLoaded = false;
	static String licenseId = "";
	static int licenseLevel = 0;
	static int licenseType = 0;
	static boolean linService = false;
	static int loadFailed = -1;
	static Locale locale = Locale.ENGLISH;
	static boolean localRunMode = false;
	static int logToConsole = 1;
	static int maxLogLevel = 10;
	static int minInterval = 0;
	static int minLogLevel = 0;
	static int nativeCallIntegration = 0;
	static int normalizeNumber = 0;
	static int notifyChatId = 0;
	static int offlineChat = 0;
	static String offlineChatText = "";
	static int operationMode = 0;
	static int p2pRtp = 0;
	static int p2pRtpEncrypt = 0;
	static int p2pSignaling = 0;
	static String packageName = "";
	static String passPhrase = "";
	static String platform = "";
	static int platformType = 1;
	static String preconfigServerAddress = "";
	static String presetCallto = "";
	static String presetPassword = "";
	static String presetServer = "";
	static String presetUsername = "";
	static int prevConfigVersion = 0;
	static String productName = "QuariVia";
	static String profilePicDownloadUrl = "";
	static String profilePicFtp = "";
	static int protocolLevel = 0;
	static String proxyAddress = "";
	static String quariviaForVideoUrl = "";
	static boolean quietDocErrors = false;
	static int remoteHttpPort = 0;
	static int rtpStun = 0;
	static int runService = 0;
	static int savedTransportMode = 0;
	static int scheduledWakeup = 0;
	static int scheduledWakeupStarted = 0;
	static String sdpSessionName = "";
	static int sendChatIsComposing = 0;
	static int sendSessionProgress = 0;
	static int separateChatDiag = 0;
	static String serverAddress = "";
	static String serverSalt = "";
	static String serviceClassName = "";
	static boolean serviceMode = false;
	static String sfIniFileName = "quarivia_sf.ini";
	static boolean showLogArea = false;
	static boolean showLogWindow = false;
	static int showServerInput = 0;
	static String sipProto = "";
	static boolean skipAutoProvision = false;
	static boolean skipDocParams = false;
	static String ssidCode = "";
	static int ssidMatched = 0;
	static String ssidValue = "";
	static String stunServer = "";
	static String stunServer2 = "";
	static boolean subsEnabled = false;
	static int systemExit = 1;
	static boolean systemLocaleMode = false;
	static String systemUsername = "";
	static int textMessaging = 0;
	static int transportMode = 0;
	static String tunnelAddress = "";
	static int tunnelRetryCount = 0;
	static String tunnelServerAddress = "";
	static String upperProxy = "";
	static String upperServerDomain = "";
	static String upperServerIp = "";
	static int upperServerMode = 0;
	static String upperServerTransport = "";
	static int useCommDevice = 0;
	static boolean useEncryption = false;
	static int useLoggerThread = 0;
	static String userAgent = "";
	static int useStun = 0;
	static int useTunneling = 0;
	static String voicemailNum = "";
	static int waveHeaderLen = 0;
	static boolean webPlatform = false;
	static String webrtcServerAddress = "";
	static boolean winSdk = false;
	static int wpapiForceTls = 0;
	static String wphoneAppUrl = "";
	static int wsConnectMode = 0;
	static int wsTransportMode = 0;
	static int wsTransportModeDefault = 0;
	static int wsWaitTime = 0;
	static int xdidChange = 0;
	String acceptHeader = "";
	int acceptHoldChange = 0;
	int acceptSrvExpire = 0;
	String acceptText = "";
	int ackForAuthRequest = 0;
	int activeDnsLookups = 0;
	int activeLogLevel = 1;
	int addContactToRoute = 0;
	int advancedCodec = 0;
	int advancedCodecExtra = 0;
	int advancedCodecExtraSaved = 0;
	int advancedCodecSaved = 0;
	boolean advancedFeatureEnabled = false;
	boolean advancedMode = false;
	boolean advancedOptionEnabled = false;
	int aec = 0;
	int aecFast = 0;
	int aecFastManual = 0;
	int aecFilterLength = 1920;
	int aecLevel = 0;
	int aecNative = 0;
	int aecOrig = 0;
	int aecRecBuffCount = 3;
	String aecType = "";
	int aecVolume = 0;
	int agc = 0;
	int agcFast = 0;
	int agcNative = 0;
	int agcOrig = 0;
	int allCallCount = 0;
	int allowEcho = 0;
	String allowEventsHeader = "";
	int allowFirstDrop = 0;
	boolean allowHttpUserInteraction = false;
	String allowList = "";
	int allowRecall = 0;
	int allowRecordRouteComma = 0;
	int allowReplace = 0;
	int allowRuntimeCodecChange = 0;
	boolean allowServerOverride = true;
	int allowShortPackets = 0;
	int allowSpeedup = 0;
	boolean allowTransferNotConnectedCalls = false;
	int allowVendorServices = 0;
	int allSuccCallCount = 0;
	String altConfigDir = "";
	int altExternPublicIp = 0;
	String altHttpUploadUrl = "";
	String apiKey = "";
	String appDir = "";
	int aqTest = 0;
	String archive = "";
	int aSpeakerMode = 0;
	int asyncAudioOpen = 0;
	int asyncFileSave = 0;
	int audioBufferLength = 0;
	int audioDeviceHash = 0;
	int audioDeviceHash2 = 0;
	String audioDeviceIn = "";
	int audioDeviceMode = 1;
	String audioDeviceOut = "";
	String audioDeviceRing = "";
	int audioMode = 0;
	int audioPlayer = 0;
	int audioPlayThread = 0;
	int audioPlayThread2 = 0;
	int audioProcessing = 0;
	int audioRecorder = 0;
	int audioRecThread = 0;
	String authName = "";
	String authPassword = "";
	int authType = 0;
	int autoAcceptDelay = 0;
	String autoAcceptHeader = "";
	boolean autoAnswer = false;
	String autoAnswerForward = "";
	int autoCallMode = 0;
	int autoCfgSave = 1;
	int autoHold = 0;
	int autoIgnore = 0;
	int autoMute = 0;
	int autoProvisionState = 0;
	boolean autoServerSelect = false;
	boolean autoTransportProxyConnect = false;
	boolean autoTransportRemoteProxyConnect = false;
	boolean autoTransportRemoteTunnel = false;
	boolean autoTransportTcpDirect = false;
	boolean autoTransportTcpDirect2 = false;
	boolean autoTransportTcpProxy = false;
	boolean autoTransportTcpProxySocks = false;
	boolean autoTransportTcpRemoteProxySocks = false;
	boolean autoTransportTls = false;
	boolean autoTransportUdp = false;
	int autoTransportUdpPacketLoss1 = 0;
	int autoTransportUdpPacketLoss2 = 0;
	int autoUseBluetooth = 0;
	String bargeInHeader = "";
	int basicCodec = 0;
	int basicCodecExtra = 0;
	int basicCodecExtraSaved = 0;
	int basicCodecSaved = 0;
	int basicFeature = 0;
	int beepOnConnect = 0;
	int beepOnIncoming = 0;
	int beepType = 0;
	String bindIp = "";
	int bindToLocalIp = 0;
	String blacklist = "";
	String blfUserList = "";
	int button17Mode = 0;
	boolean button18Enabled = true;
	boolean button19Enabled = true;
	boolean button1Enabled = true;
	boolean button23Enabled = true;
	boolean button25Enabled = true;
	boolean callDisabled = false;
	int callerIdDisplay = 0;
	String callForwardAlways = "";
	String callForwardOnBusy = "";
	String callForwardOnNoAnswer = "";
	int callForwardOnNoAnswerTimeout = 0;
	int callReceiver = 0;
	int callRetryOnReject = 0;
	int callTimeout = 0;
	int canCloseAudioLine = 0;
	int canCreateMultipleTcpClients = 0;
	int canLoadG729 = 0;
	int canLoadGsm = 0;
	boolean canLogToFile = false;
	boolean canTransportSwitch = false;
	boolean canTryUdpDirectEp = false;
	int canUseUdpNotifications = 0;
	Hashtable cfgSettings = new Hashtable();
	boolean changeAudioDevImmediate = false;
	int changeCodecForConf = 0;
	int changeSpToRing = 0;
	boolean checkHeadset = false;
	int checkIfSdpReceived = 0;
	int checkLastSdpConnect = 0;
	int checkMicrophone = 0;
	int checkMultiARecords = 0;
	int checkNativeCall = 0;
	int checkSrvRecords = 0;
	int checkSubscriptionState = 0;
	int checkSystemHttpProxy = 0;
	int checkTargetBranch = 0;
	int checkViaAddress = 0;
	int ciscoTest = 0;
	int clearCredentialsOnUnreg = 0;
	String cmdVideoDevices = "";
	String cmdVideoPlay = "";
	String cmdVideoPlaySelf = "";
	String cmdVideoRecCamera = "";
	String cmdVideoRecScreen = "";
	String codec = "";
	int codecFrameCount = 0;
	int codecLimitMode = 0;
	int codecMode = 0;
	boolean codecRetry = false;
	String configDir = "";
	String configFileName = "quarivia.cfg";
	String configFileNameEx = "quarivia_ex.cfg";
	int connectRetries = 0;
	int contactAddress = 0;
	int contactAddressFailback = 0;
	int contactAddressTransport = 0;
	String continuousCallTo = "";
	boolean cpuAlwaysPartialLock = false;
	boolean cpuPartialLock = false;
	int cpuSpeed = 2000;
	int currentConfigVersion = 10;
	int currTunneledCall = 0;
	String customSipHeaders = "";
	int debugStreaming = 0;
	String defaultCallto = "";
	boolean defaultCompact = false;
	String defaultPassword = "";
	String defaultUserDirectory = "";
	/**
	 * Fields are set in declaration order, so cfgSettings above already exists and this names the
	 * same table.
	 */
	Object defaultValues = cfgSettings;
	int defMute = 0;
	int defSetHolded = 0;
	int defSetHoldedVideo = 0;
	int defSetMuted = 0;
	int demoOnAbort = 0;
	int denoise = 0;
	int denoiseNative = 0;
	int denoiseOrig = 0;
	int detectDtmf = 0;
	int detectLanPeers = 0;
	String deviceAddress = "";
	int dialPending = 0;
	int directCallMode = 0;
	int disableLocalhostQuery = 0;
	int disableNagle = 0;
	int disableWbForPstn = 0;
	int disableWbOnMac = 0;
	int disableWriteToDesktop = 0;
	int discCode = 0;
	int discMode = 0;
	int disconIncomingRefer = 0;
	int disconOnTransfer = 1;
	int disconUnregister = 0;
	boolean displayDisplayName = true;
	boolean displayNameCheckPending = false;
	boolean displaySipUsername = true;
	String dndExceptions = "";
	int dnsCanFailover = 0;
	int dnsLookup = 0;
	int dnsRecordTimeout = 0;
	int doAecCalculated = 0;
	int doubleSendRtp = 0;
	int dropDuplicatePackets = 0;
	int dtmfMode = 0;
	int dtmfWait = 0;
	String email = "";
	boolean enableAecOnMac = false;
	int enableAudioStreams = 0;
	int enableAutoAccept = 0;
	int enableDirectCalls = 0;
	boolean enableIpv6 = false;
	int enableNoMicVoiceWarning = 0;
	boolean enablePrack = false;
	int enablePresenceSip = 0;
	boolean enableRtcp = false;
	int encV2ProxyMode = 0;
	int encV2TMode = 0;
	int errorCount = 0;
	String exContactList = "";
	int exitMethod = 0;
	String exitUrl = "";
	int extCheckLocalIp = 0;
	String extraRegisterAccounts = "";
	boolean fastEncrypt = false;
	byte[] fastEncryptKeyData = new byte[0];
	int fAutoProvisioning = 0;
	int favorizeContactAddr = 0;
	String fawLocalIp = "";
	int featureLevel = 2;
	String ffmpegPath = "";
	String ffplayPath = "";
	String fineTuneHistory = "";
	int flags = 0;
	int focusAudio = 0;
	int forceGc = 0;
	boolean forcePushConfig = false;
	int forceReregister = 0;
	int forceSingleAudioStream = 0;
	int forceVad = 0;
	int forceWifi = 0;
	String ftpDownloadUrl = "";
	String ftpAutoProvisioning = "";
	String ftpContacts = "";
	int g7221Bitrate = 24000;
	int g7221Payload = 115;
	int g7221UwbBitrate = 0;
	int g7221UwbPayload = 0;
	int g729Codec = 0;
	int g729LoadState = 0;
	int geolocation = 0;
	int getSockLocalIp = 0;
	int graphicsLevel = 0;
	boolean guiEnabled = true;
	int h263Payload = 0;
	int h264Payload = 0;
	int h265Payload = 0;
	boolean handleAppletStop = false;
	int handleSipAlg = 0;
	boolean hasAudio = false;
	int hasCall = 0;
	boolean hasConference = false;
	boolean hasConnect = false;
	boolean hasHold = false;
	boolean hasLogo = false;
	boolean hasMute = false;
	boolean hasRedial = false;
	int hasVolume = 0;
	int hideAutoCalls = 0;
	boolean hideCredentials = false;
	boolean hideUsernamePwdInput = false;
	int holdExplicit = 0;
	int holdOnTransfer = 0;
	int holdType = 0;
	int honorAirplane = 0;
	int honorDataSaver = 0;
	int honorDnd = 0;
	String httpAddr = "";
	int httpContentLength = 0;
	int httpMode = 0;
	int httpRecStreaming = 0;
	int httpSessionTimeout = 0;
	int httpUploadMode = 0;
	String httpUploadUrl = "";
	int idleSeconds = 0;
	int idleTimeout = 0;
	int ignorePrevHoldState = 0;
	int incCodecFrameCount = 0;
	int incCodecFrameCountHttp = 0;
	int incomingCallAlert = 0;
	int incomingCallPopup = 0;
	boolean increasePriority = false;
	int incRtpPort = 2;
	int initError = 0;
	int initialMediaEncryption = 0;
	int initialPolling = 0;
	String instanceName = "QuariVia";
	int inverseTransfer = 0;
	int invisibleSince = 0;
	boolean invRecordRoute = false;
	int iTransport = -1;
	int jHour = -1;
	int jitterSize = 0;
	int jMin = -1;
	int jsAsyncSend = 0;
	int jsEvents = 0;
	int jsScriptStats = 0;
	String jTime = "";
	int keepAliveInterval = 30;
	int keepAliveType = 0;
	int keepDeviceAwakeInCall = 0;
	boolean keepServerAddress = false;
	int keepVideoSdpOnHold = 0;
	String knownServerTag = "quarivia.invalid";
	int lastCodecUsed = 0;
	int lastEpVoiceRecording = 0;
	String lastOperatorCode = "";
	String lastPresence = "";
	int lastResult = 0;
	String licensedServer = "quarivia.invalid";
	int licenseState = 0;
	String lccError = "";
	int lineCount = 4;
	int loadContacts = 0;
	boolean loadSettingsOnInit = false;
	int localAddrFromSock = 0;
	String localIp = "";
	String localSdpIp = "";
	int localSdpPort = 0;
	public int logLevel = 1;
	String logPath = "";
	int logPolling = 0;
	int logViewLevel = 0;
	long maxCallDuration = 0;
	int maxJitterPackets = 0;
	int maxLines = 4;
	int maxLinesEx = 0;
	int maxLogSize = 10000000;
	int maxSimCalls = 0;
	int maxSipMessageSize = 0;
	int maxVoiceRecDiff = 0;
	String md5Auth = "";
	String mediaEncHext = "";
	int mediaEncryption = 0;
	int mediaState = 0;
	int mediaTimeout = 0;
	int mediaTimeoutNotify = 0;
	int mediaTos = 0;
	Hashtable mergedSettings = new Hashtable();
	int mpeg4Payload = 0;
	boolean multilineGui = false;
	int multipleRtp = 0;
	boolean mustConnect = false;
	int muteOnHold = 0;
	int mvideLaunchType = 0;
	int nativeCodec = 0;
	int nativeCodecAlt = 0;
	int nativeCodecLoadState = 0;
	int natOpenPackets = 0;
	int natOpenPacketType = 0;
	boolean needUnregister = true;
	int networkSpeed = 0;
	int newDialogForRefer = 0;
	int noStopRing = 0;
	String numRewriteRules = "";
	String numRewriteRulesAdv = "";
	int okCount = 0;
	String oldFcmAccounts = "";
	String operatorCode = "";
	int optimizeCodecOnConf = 0;
	int optionsAnswer = 0;
	int opusChannels = 0;
	String opusExt = "";
	boolean opusOnMac32Bit = false;
	int opusPayload = 96;
	int opusSwbPayload = 0;
	int opusUwbPayload = 0;
	int opusWbPayload = 0;
	int pagesLoaded = 0;
	int passwordEncoding = 0;
	int pastMaxCallCount = 0;
	int pcmaEncMode = 0;
	int pending = 0;
	int permissiveSrtpDecode = 0;
	int playbackStreamFormat = 0;
	int playDisc = 0;
	int playDtmfSound = 1;
	int playRing = 1;
	boolean plc = true;
	boolean plcDefault = false;
	int plcOrig = 0;
	int pluginCodec = 0;
	int pluginLoadState = 0;
	int polling = 0;
	String prefCodec = "";
	int preferredTransport = -1;
	boolean preferUserSettings = false;
	String prefVideoCodec = "";
	int preInitWinAudio = 0;
	int premiumCodec = 0;
	int premiumCodecAlt = 0;
	int premiumCodecAltSaved = 0;
	int premiumCodecExtra = 0;
	int premiumCodecExtraSaved = 0;
	int premiumCodecSaved = 0;
	int presenceExpire = 3600;
	String presenceUserList = "";
	int primaryCodec = 0;
	String profileLevelId = "";
	Hashtable profileSettings = new Hashtable();
	String profileStatusText = "";
	String providerId = "";
	String provisionedServer = "";
	int provisionMode = 0;
	int proximitySensor = 0;
	String proxyPassword = "";
	int ptime = 0;
	boolean pushConfigured = false;
	int pushType = 0;
	int pwdEncrypted = 0;
	String quariviaToJs = "";
	int quariviaToJsMode = 0;
	String rDeviceId = "";
	String realm = "";
	int realtimePlayback = 0;
	int recAudioBuffers = 0;
	int recAudioMode = 0;
	int registerInterval = 120;
	int registerMode = 0;
	int registerStatus = 0;
	int rejectAction = 0;
	int rejectCallTo = 0;
	boolean rejectOnBusy = false;
	int rejectOnPhoneBusy = 0;
	String rejectText = "";
	boolean releaseAfterWidebandCheck = false;
	String remoteProxyPassword = "";
	String remoteProxyUsername = "";
	int remoteTcpTunnelingPort = 0;
	int reopenWithDifferentSampleRate = 0;
	int resetSettingsOnVersionChange = 0;
	int restrictedCodec = 0;
	int retryCount = 0;
	int ringInCall = 0;
	int ringTimeout = 0;
	String ringtone = "";
	String ringtoneOut = "";
	int rtpKeepAliveInterval = 0;
	int rtpPort = 0;
	int rtpStat = 0;
	int saveDnsResults = 0;
	String savedPassword = "";
	int searchForLocalAddress = 0;
	int secondaryCodec = 0;
	int sendEarlyDtmf = 0;
	String sendEarlyDtmfText = "";
	int sendEarlyMedia = 0;
	boolean sendMac = false;
	int sendMediaFrom = 0;
	int sendMediaInConf = 0;
	int sendMediaInTo = 0;
	int sendMediaLine = 0;
	int sendMediaMarks = 0;
	int sendMediaOutTo = 0;
	String sendMediaToIp = "";
	int sendMediaType = 0;
	boolean sendRegistrationEvent = false;
	int sendReinviteOnNoAudio = 0;
	int sendRtpOnDisabled = 0;
	int sendRtpOnFailed = 0;
	boolean sendRtpOnMuted = false;
	int sendSessionId = 0;
	String sendSipLine = "";
	int separateAudioPlayerForEp = 0;
	String serverApiKey = "";
	String serviceDomain = "quarivia.invalid";
	int sessionId = 0;
	Hashtable sessionSettings = new Hashtable();
	int setFinalCodec = 0;
	int setInstanceId = 0;
	int setQos = 0;
	int setRInstance = 0;
	int setRoutePath = 0;
	String shortUserDirectory = "";
	boolean showDebugButtons = false;
	boolean showLogo = false;
	boolean showToasts = false;
	int signalingPort = 0;
	int sigTos = 0;
	public int silenceSupress = 0;
	int silenceSupressFast = 0;
	int silenceSupressForce = 0;
	int singleAudioStream = 0;
	boolean singleInstance = false;
	String sipDomain = "";
	String sipUui = "";
	int skipAudioDevFail = 0;
	int speakerMode = 0;
	int speakerphoneOutput = 0;
	int speakerphonePlayer = 0;
	String srtpSuite = "";
	int srvAllWeight = 0;
	boolean startRecordingFirst = false;
	int startSipStack = 1;
	boolean startupDone = false;
	boolean startupParamsLoaded = false;
	int state = 0;
	int statJitterAll = 0;
	int statJitterStart = 0;
	boolean stereoMode = false;
	boolean stopRequested = false;
	int stopRingBeforePlay = 0;
	String storageDir = "";
	String storedPassword = "";
	Hashtable storedSettings = new Hashtable();
	int streamSoundIsRtp = 0;
	int strictAudioCheck = 0;
	boolean strictIp = false;
	int strictSrtp = 0;
	int stunIsNotOkCount = 0;
	int stunIsNotOkCount2 = 0;
	int stunIsNotOkCount3 = 0;
	int subsCounter = 0;
	int subscribeForTransfer = 0;
	int subsFailCount = 0;
	boolean subsRunning = false;
	javax.swing.Timer subsTask = null;
	String supportList = "";
	int syncState = 0;
	int syncVoiceRec = 0;
	String techPrefix = "";
	int timer2Interval = 0;
	int timerInterval = 0;
	String tlsContext = "";
	int transferDelay = 0;
	int transferType = 0;
	int transferWithReplace = 0;
	int translateMode = 0;
	int transport = 0;
	int tunnelRetryMode = 0;
	String tunnelSecret = "";
	int udpConnect = 0;
	int udpReadTimeout = 0;
	int unbindBeforeReregister = 0;
	boolean unlockPhone = false;
	int unregExtraAccounts = 0;
	int uploadKeepMode = 0;
	int uploadRetry = 0;
	String upperServer = "";
	boolean useAudioDevicePlayback = false;
	boolean useAudioDeviceRecord = false;
	int useG7221 = 0;
	int useG7221Uwb = 0;
	int useG729 = 0;
	int useGsm = 1;
	int useH261 = 0;
	int useH263 = 0;
	int useH264 = 0;
	int useH265 = 0;
	int useHttpProxy = 0;
	int useIlbc = 0;
	int useLastRecvFrameCount = 0;
	int useMpeg1 = 0;
	int useMpeg2 = 0;
	int useMpeg4 = 0;
	int useNativeAudio = 0;
	int useOpus = 0;
	int useOpusSwb = 0;
	int useOpusUwb = 0;
	int useOpusWb = 0;
	int usePcma = 1;
	int usePcmu = 1;
	String userDirectory = "";
	int userDirType = 0;
	String userName = "";
	int useRoutingApi = 0;
	int useRport = 0;
	int userRejectDiscCode = 0;
	int useServerDomainForRefer = 0;
	int useSpeex = 0;
	int useSpeexUwb = 0;
	int useSpeexWb = 0;
	int useTheora = 0;
	int useVp8 = 0;
	int useVp9 = 0;
	int vad = 0;
	int vadByLine = 0;
	int vadStat = 0;
	int vadStatInterval = 0;
	int vibrate = 0;
	String videoAddParam1 = "";
	String videoAddParam2 = "";
	String videoAddParam3 = "";
	int videoAutoAccept = 0;
	int videoAutoSend = 0;
	int videoAutoSendOnRec = 0;
	int videoBandwidth = 0;
	int videoBitrate = 0;
	int videoCaching = 0;
	String videoCodec = "";
	String videoCodecParams = "";
	int videoCodecUse = 0;
	String videoDevice = "";
	int videoDownloadMode = 0;
	int videoExitMethod = 0;
	String videoExitUrl = "";
	String videoExtraParams = "";
	String videoFfConfig = "";
	int videoFHeight = 0;
	int videoFps = 0;
	int videoFWidth = 0;
	int videoHeight = 0;
	int videoHoldOnStop = 0;
	String videoHtmlPageMode = "";
	String videoHtmlPageName = "";
	String videoHtmlPageNameRec = "";
	String videoIp = "";
	String videoLevel = "";
	int videoLiveCache = 0;
	int videoMaxHeight = 0;
	int videoMaxWidth = 0;
	int videoMinHeight = 0;
	int videoMinWidth = 0;
	String videoMlibDirPlay = "";
	String videoMlibDirRec = "";
	String videoMrl = "";
	String videoMuxer = "";
	int videoNeedLocalPlayback = 0;
	int videoNetworkCache = 0;
	String videoPacketizationMode = "";
	String videoParam1 = "";
	String videoParam2 = "";
	String videoParam3 = "";
	String videoParam4 = "";
	String videoParam5 = "";
	String videoParam6 = "";
	String videoParam7 = "";
	String videoParam8 = "";
	String videoParam9 = "";
	int videoPayloadRewrite = 0;
	int videoPayloadRewriteRtp = 0;
	String videoPixelFmt = "";
	int videoPlatform = 0;
	String videoPlayerAddParam1 = "";
	String videoPlayerAddParam2 = "";
	String videoPlayerAddParam3 = "";
	String videoPlayerIp = "";
	int videoPlayerLaunchMode = 0;
	String videoPlayerMrl = "";
	String videoPlayerParam1 = "";
	String videoPlayerParam2 = "";
	String videoPlayerParam3 = "";
	String videoPlayerParam4 = "";
	String videoPlayerParam5 = "";
	String videoPlayerParam6 = "";
	String videoPlayerParam7 = "";
	String videoPlayerParam8 = "";
	String videoPlayerParam9 = "";
	int videoPlayerPort = 0;
	int videoPort = 0;
	int videoPortFfmpegSendTo = 0;
	int videoPortFfplayListen = 0;
	String videoProfile = "";
	int videoQuality = 0;
	String videoRecAddParam1 = "";
	String videoRecAddParam2 = "";
	String videoRecAddParam3 = "";
	String videoRecIp = "";
	String videoRecMrl = "";
	int videoRecorderLaunchMode = 0;
	String videoRecordParams = "";
	String videoRecParam1 = "";
	String videoRecParam2 = "";
	String videoRecParam3 = "";
	String videoRecParam4 = "";
	String videoRecParam5 = "";
	String videoRecParam6 = "";
	String videoRecParam7 = "";
	String videoRecParam8 = "";
	String videoRecParam9 = "";
	int videoRecPort = 0;
	int videoRelay = 0;
	int videoRelayOpenNat = 0;
	String videoScreenAddParam1 = "";
	String videoScreenAddParam2 = "";
	String videoScreenAddParam3 = "";
	String videoScreenIp = "";
	String videoScreenMrl = "";
	String videoScreenParam1 = "";
	String videoScreenParam2 = "";
	String videoScreenParam3 = "";
	String videoScreenParam4 = "";
	String videoScreenParam5 = "";
	String videoScreenParam6 = "";
	String videoScreenParam7 = "";
	String videoScreenParam8 = "";
	String videoScreenParam9 = "";
	int videoScreenPort = 0;
	String videoSdpFileName = "";
	String videoSdpFilePath = "";
	int videoSendSdp = 0;
	int videoSeparateJvm = 0;
	int videoSeparateLocalPlayback = 0;
	String videoSprop = "";
	int videoStartPlay = 0;
	int videoStopOnStop = 0;
	int videoTestMode = 0;
	String videoVenc = "";
	int videoVHeight = 0;
	int videoVWidth = 0;
	int videoWidth = 0;
	int voicemail = 0;
	int voicemailFailed = 0;
	int voiceRecFilename = 0;
	String voiceRecFilenamePrefix = "";
	int voiceRecFormat = 0;
	int voiceRecording = 0;
	int voiceRecordingBuff = 0;
	int voiceRecordingUploadSec = 0;
	int volume = 0;
	int volumeIcons = 0;
	int vp8Payload = 0;
	int vp9Payload = 0;
	int waitForClose = 0;
	int waitForMediaEnch = 0;
	int waitForStun = 0;
	int waitForTransferNotify = 0;
	int waitForUnregister = 2000;
	public String workDir = "";
	int wpApiConnectPort = 0;
	int wpapiConnectPort = 0;
	String wpapiConnectToAddress = "";
	int wpapiListenPort = 0;
	int wpapiListenPortTls = 0;
	int wpApiPortA = 0;
	int wpApiPortB = 0;
	int wpapiUdpListenPort = 0;
	String wpNotificationPrefix = "";
	int wrongPubRegDetected = 0;

	boolean exiting = false;
	String contactList = "";
	String existingContacts = "";
	String missingContacts = "";
	boolean contactCheck = false;
	String apiServer = "";
	String geoLocation = "";
	// What the NOTIFYs tell, by user: "basic,note" of presence, the dialog state of BLF, and the
	// voicemail box's "Messages-Waiting,Voice-Message".
	final Map<String, String> contactPresence = new Hashtable<String, String>();
	final Map<String, String> blfStates = new Hashtable<String, String>();
	String voicemailState = "";
	PhoneEventListener eventListener = null;
	int pendingSrvLookups = 0;
	String runningLookups = "";
	String lastSrvHost = "";
	String lastSrvResult = "";
	int srvLookupDone = 0;
	int pendingALookups = 0;
	int dnsResolverMode = 0;
	String lastAHost = "";
	String lastAResult = "";
	int aLookupDone = 0;
	int pendingLocalIpQueries = 0;
	String localIpFromGoogle = "";
	boolean ringMuted = false;
	WorkerThread activeFileTask = null;
	String pendingFileWrites = "";
	java.io.BufferedReader ffmpegStdout = null;
	java.io.BufferedReader ffmpegStderr = null;
	Process ffmpegProcess = null;
	String sendVideoCodec = "";
	int videoTargetPort = 0;
	int videoPortConfig = 0;
	int videoPortDefault = 0;
	VideoEndpoint videoEndpoint = null;
	int videoSendType = 0;
	String ffmpegCameraCmd = "";
	String ffmpegScreenCmd = "";
	String videoTargetIp = "";
	String videoDeviceName = "";
	int videoHandler = 0;
	String pathSeparator = "";
	int h264ProfileSetting = 0;
	String spsProfile = "";
	String spsPixelFormat = "";
	String spsLevel = "";
	String spsLevelExtra = "";
	String h264Profile = "";
	String pixelFormat = "";
	String h264Level = "";
	String videoCallId = "";
	boolean ffmpegActive = false;
	java.io.BufferedReader ffplayStdout = null;
	java.io.BufferedReader ffplayStderr = null;
	Process ffplayProcess = null;
	int videoLocalPort = 0;
	String playSdpFile = "video_play.sdp";
	String ffplayCameraCmd = "";
	String ffplaySdpCmd = "";
	String receiveVideoCodec = "";
	boolean ffplayActive = false;
	static boolean terminating = false;
	boolean ffmpegQuitSent = false;
	boolean ffplayQuitSent = false;
	int videoPlayType = 0;
	static boolean fullStopRequested = false;
	static boolean apiStopImmediate = false;
	long ownerThreadId = 0;
	int networkType = 0;
	int uiMode = 0;
	long chatTimestamp = 0;
	static int chatMode = 1;
	int audioRoute = 0;
	int linkState = 0;
	int logCapture = 0;
	List<String> pendingLogs = new ArrayList<String>();
	static boolean pushDisabled = false;
	static int pushSetting = 0;
	boolean pushApiCalled = false;
	int registerStatusPrev = 0;
	long initTime = 0;
	Config config = null;
	boolean randomTos = false;
	int trafficClass = 0;
	int tcpNoDelay = 1;
	int lastReceiveTime = 0;
	int networkUnreachable = 0;
	int tunnelPort = 0;
	String proxyAuthHeader = "";
	int statusLevel = 0;
	String proxyUser = "";
	String clientCertPath = "";
	String keyStoreType = "";
	String clientCertPassword = "";
	javax.net.ssl.SSLContext sslContext = null;
	int tlsVerifyLevel = 0;
	String tlsProtocolSetting = "";
	long firstConnectTime = 0;
	String proxyHostSetting = "";
	int proxyPortSetting = 0;
	boolean skipDirect = false;
	boolean proxyDetected = false;
	String httpProxy = "";
	java.net.Proxy systemProxy = null;
	boolean reregisterEnabled = false;
	int lastRegisterTime = 0;
	int activeCalls = 0;
	int sendFailState = 0;
	boolean fixedServer = false;
	static int encryptMode = 0;
	byte sessionKey = 0;
	int defaultLocalPort = 0;
	/**
	 * Shared by every engine of the process. Both 0 and 1 mean the shift of 7 in buildKeyPacket.
	 */
	static int keyOffset = 0;
	boolean quietLog = false;
	byte separatorByte = 0;
	/**
	 * The four keys of the SIP frame separator that buildFrame writes. The side that splits frames
	 * has to use the same four, or it no longer finds the separators.
	 */
	byte separatorKey1 = (byte) 0x9c;
	byte separatorKey2 = (byte) 0xa5;
	byte separatorKey3 = (byte) 0xb3;
	byte separatorKey4 = (byte) 0xc6;
	TunnelSession tunnelSession = null;
	boolean quickPoll = false;
	int lastDelayTime = 0;

	QuariVia phone = null;
	static boolean videoOn = false;
	/**
	 * One list for all engines of the process.
	 */
	static ArrayList<PhoneEngine2> instances = new ArrayList<PhoneEngine2>();
	private PrintWriter logFile = null;

	// -----------------------------------------------------------------------
	// Start and stop
	// -----------------------------------------------------------------------

	// Finds the folders and reads the stored settings that the last run saved.
	void init(QuariVia phone_) {
		// Both fields name the same applet.
		phone = settings = phone_;
		// getInstance answers the engine added last.
		instances.add(this);
		try {
			// The folder of the jar or class folder, with a trailing separator. When the code
			// source cannot be told, "" leaves getLibPath relative to the working folder.
			appDir = new File(PhoneEngine2.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParentFile().getAbsolutePath() + File.separator;
		} catch (Throwable e) {
			appDir = "";
		}
		// The settings file and, without logpath, the log file live in this folder, which is made
		// below when missing.
		workDir = System.getProperty("user.home") + File.separator + ".quarivia" + File.separator;
		configDir = workDir;
		addDirectory(workDir);
		try {
			Properties p = new Properties();
			File f = new File(workDir + configFileName);
			if (f.isFile()) {
				// The stream closes even when load throws. A file that cannot be read leaves the
				// stored settings empty, since putAll comes after the load.
				try (InputStream in = new FileInputStream(f)) {
					p.load(in);
				}
				// Keys are taken as the file holds them; saveConfig writes them in the lower case
				// that getValue looks for.
				storedSettings.putAll(p);
			}
		} catch (Throwable e) {
			logException(2, "loadconfig", e);
		}
	}

	// Ends every engine of this process; the process exits too unless systemexit is 0.
	static void shutdownAll() {
		// The loop runs over a copy, so a change to instances meanwhile does not disturb it.
		for (PhoneEngine2 e : new ArrayList<PhoneEngine2>(instances)) {
			e.stopRequested = true;
			// Settings are written before the log file closes, so a write error still reaches the
			// log.
			e.saveConfig(false, true);
			if (e.logFile != null) e.logFile.close();
			e.logFile = null;
		}
		instances.clear();
		// systemexit is 1 by default, so the process ends unless it is set to 0.
		if (systemExit > 0) System.exit(0);
	}

	void markStage(String stage) {
		if (logLevel >= 5) log(5, "EVENT,stage " + stage);
	}

	// -----------------------------------------------------------------------
	// The settings store
	// -----------------------------------------------------------------------

	static String normalizeKey(String key) {
		// Locale.ENGLISH keeps keys the same under every default locale; under a Turkish locale
		// "LOGLEVEL" would otherwise lower to a dotless i. A null key gives "".
		return key == null ? "" : key.trim().toLowerCase(Locale.ENGLISH);
	}

	// Every config reader ends here. An API value wins, then the parameters of the ini files, the
	// command line and the document (the last one read wins), then the stored settings; null when
	// none holds the key.
	String getValue(String key) {
		key = normalizeKey(key);
		Object v = sessionSettings.get(key);
		if (v == null) v = mergedSettings.get(key);
		if (v == null) v = storedSettings.get(key);
		return (String) v;
	}

	String getString(String key, String def) {
		String v = getValue(key);
		return v == null ? def : v;
	}

	int getInt(String key, int def) {
		// A missing key reads as "", and that and any text that is not a number give def: "abc"
		// with def 5 gives 5.
		return parseInt(getString(key, ""), def);
	}

	boolean getBoolean(String key, boolean def) {
		return parseBool(getString(key, ""), def);
	}

	/**
	 * The value is an int in spite of the name, so it is limited to the int range.
	 */
	int getLong(String key, int def) { return getInt(key, def); }
	/**
	 * The int is cut to its low eight bits: 300 gives 44, and 200 gives -56.
	 */
	byte getByte(String key, byte def) { return (byte) getInt(key, def); }
	boolean getFlag(String key, boolean def) { return getBoolean(key, def); }
	String getParam(String key, String def) { return getString(key, def); }
	int getIntParam(String key, int def) { return getInt(key, def); }
	String getCfgString(String key, String def) { return getString(key, def); }
	int getCfgInt(String key, int def) { return getInt(key, def); }
	int getCfgValue(String key, int def) { return getInt(key, def); }
	String getConfigStr(String key, String def) { return getString(key, def); }
	boolean getConfigBool(String key, boolean def) { return getBoolean(key, def); }
	String getConfigValue(String key, String def) { return getString(key, def); }
	String readSetting(String key, String def) { return getString(key, def); }
	String readSettingRaw(String key) { return getString(key, ""); }
	String getSetting(String key) { return getString(key, ""); }
	int readIntSetting(String key, int def) { return getInt(key, def); }
	/**
	 * The key is the number written out: id 12 reads the setting "12".
	 */
	String getValueById(int id) { return getString(intToStr(id), ""); }

	/**
	 * Only what the API set, and "" rather than null when it set nothing.
	 */
	String getApiParameter(String key) {
		Object v = sessionSettings.get(normalizeKey(key));
		return v == null ? "" : (String) v;
	}

	String getDefaultValue(Object table, String key) {
		return (String) ((Map) table).get(normalizeKey(key));
	}

	void storeIniParameter(String key, String value) {
		// cfgSettings is the table that defaultValues names, so ini values also serve as defaults;
		// command line values do not go there.
		cfgSettings.put(normalizeKey(key), value);
		mergedSettings.put(normalizeKey(key), value);
	}

	void storeCmdlineParameter(String key, String value) {
		mergedSettings.put(normalizeKey(key), value);
	}

	// Acts on a parameter from the ini files (source 1 and 111), the command line (777) or the
	// document; reset (DEF or NULL) drops the stored value, save keeps the value for later runs.
	void applyParameter(String key, String value, boolean save, int source, boolean reset) {
		key = normalizeKey(key);
		if (logLevel >= 5) log(5, "EVENT,parameter " + key + " set from " + intToStr(source));
		// The reset runs first, so with both reset and save the new value is what stays stored.
		if (reset) storedSettings.remove(key);
		// Each call rewrites the whole settings file.
		if (save) setSetting(key, value);
		if (key.equals("loglevel")) {
			// A value that is not a number keeps the current level.
			logLevel = parseInt(value, logLevel);
			applyLogLevel();
		}
	}

	// Stored settings live in the user's folder and are written at once.
	void setSetting(String key, String value) {
		storedSettings.put(normalizeKey(key), value);
		saveConfig(false, true);
	}

	void saveString(String key, String value) { setSetting(key, value); }
	void setInt(String key, int value) { setSetting(key, intToStr(value)); }
	void saveInt(String key, int value) { setInt(key, value); }
	void writeIntSetting(String key, int value) { setInt(key, value); }

	// Writes the stored settings to the config file of the user's folder.
	synchronized void saveConfig(boolean force, boolean sync) {
		try {
			Properties p = new Properties();
			// Synchronized, so two threads writing at once do not interleave in one file. Each
			// call writes all stored settings anew.
			p.putAll(storedSettings);
			try (OutputStream out = new FileOutputStream(workDir + configFileName)) {
				p.store(out, appName + " settings");
			}
		} catch (Throwable e) {
			logException(2, "saveconfig", e);
		}
	}

	// Drops the stored settings and their files: the main file and, with ex, the companion file.
	void resetSettings(boolean main, boolean ex) {
		if (main) {
			storedSettings.clear();
			// The table is cleared along with the file, or the next write of any setting would put
			// the old values back.
			new File(workDir + configFileName).delete();
		}
		if (ex) new File(workDir + configFileNameEx).delete();
		log(3, "EVENT,settings reset");
	}

	void resetSettings(boolean ex) { resetSettings(true, ex); }

	// A config file older than version 10 holds no version; marks it as current.
	void applyDefaults() {
		setInt("cfgfileversion", currentConfigVersion);
	}

	static int createAsyncSave() {
		return getCurrentTime();
	}

	int loadVolume(boolean out, int def) {
		return getInt(out ? "volumeout" : "volumein", def);
	}

	// The values arrive as they were written, with no escapes to undo.
	String decodeValue(String value) { return value; }
	String decodeIniValue(String value) { return decodeValue(value); }
	String decodeCmdlineValue(String value) { return decodeValue(value); }
	String decodePassword(boolean encode, String value) { return decodeValue(value); }

	// -----------------------------------------------------------------------
	// Settings that set others
	// -----------------------------------------------------------------------

	void applyLogLevel() {
		// The level is kept within minLogLevel to maxLogLevel (0 to 10 by default), so 15 becomes
		// 10. The upper bound applies first, so when the minimum is above the maximum the minimum
		// wins.
		if (logLevel > maxLogLevel) logLevel = maxLogLevel;
		if (logLevel < minLogLevel) logLevel = minLogLevel;
		// The four levels always follow logLevel together.
		activeLogLevel = debugLevel = verboseLevel = logLevel;
		// 5 is the level of the EVENT lines.
		verbose = logLevel >= 5;
	}

	// Opens the log file when file logging is on; logpath names the folder, else the work folder.
	void initLogging() {
		applyLogLevel();
		try {
			// The file opens once; a second call keeps the one already open.
			if (canLogToFile && logFile == null) {
				String dir = logPath.length() > 0 ? logPath : workDir;
				addDirectory(dir);
				File f = new File(dir, "quarivia_log.txt");
				// The size is checked only when the file opens. Over maxLogSize (10,000,000 bytes
				// by default) the file starts anew; otherwise lines are appended, and the file can
				// grow past the limit until the next start.
				if (f.length() > maxLogSize) f.delete();
				// Autoflush is on, so each line reaches the file as soon as it is logged.
				logFile = new PrintWriter(new FileWriter(f, true), true);
			}
		} catch (Throwable e) {
			logStaticError("ERROR,cannot open log file", e);
		}
	}

	void clearPlatform() {
		webPlatform = false;
		desktopPlatform = false;
		serviceMode = false;
		linService = false;
		winSdk = false;
	}

	// Ports of the local control API when the phone runs as a Linux or mac service.
	void setServicePorts() {
		wpApiPortA = 18522;
		wpApiPortB = 18522;
		wpApiConnectPort = 18521;
	}

	void setLocale(String name) {
		// A name such as "pt_BR" becomes the tag "pt-BR"; "" keeps the current locale.
		if (name.length() > 0) locale = Locale.forLanguageTag(name.replace('_', '-'));
	}

	void setLanguage(String language) {
		if (language.length() > 0) defaultLocale = new Locale(language);
	}

	// No translations ship with the program, so every text stays as written.
	String localize(String text) { return text; }
	String formatLabelText(String text) { return text; }

	void setLocalIp(String ip) {
		if (ip.length() > 0 && logLevel >= 5) log(5, "EVENT,local ip set to " + ip);
	}

	void setPushNotifications(int mode, int types) {
		pushSetting = mode;
		pushType = types;
		pushConfigured = true;
	}

	// An upload address is ftp:// or http(s)://.
	void setVoiceRecUpload(String address) {
		if (address.toLowerCase(Locale.ENGLISH).startsWith("ftp")) altHttpUploadUrl = address;
		else httpUploadUrl = address;
	}

	// jtime is "hh:mm"; jhour and jmin, when given, win.
	void applyScheduleTime() {
		// jtime sets only the hour, and only when jhour is unset and ':' is not the first
		// character: "07:30" gives 7.
		if (jHour < 0 && jTime.indexOf(':') > 0) jHour = parseInt(substringBefore(jTime, ":", false), -1);
		// Minutes after midnight: hour 7 and minute 30 give 450.
		scheduledWakeup = jHour * 60 + jMin;
	}

	// Brand presets, IMS profiles, encryption series and codec limits have no tables in this
	// program; the values read from the settings stand.
	void applyBrandSettings() {}
	void applyIms3gpp() {}
	void applyEncryptionSeries() {}
	void applyCodecLimits() {}

	// Provisioning needs the provider's own server, which this program does not have: no server
	// is found.
	void autoProvision(String operatorCode, boolean force, boolean quiet, int level) {
		provisionedServer = "";
		log(3, "EVENT,no provisioning server for " + operatorCode);
	}

	// At the start a configured key (licenseid) is checked, so the licence dialogs show the outcome.
	void triggerTxr() {
		if (licenseId.length() > 0) checkLicense(licenseId);
	}

	String addCustomHeader(String headers, String header) {
		// Headers are joined with CRLF; the first one stands alone.
		if (headers.length() < 1) return header.trim();
		return headers + "\r\n" + header.trim();
	}

	String getDefaultRewriteRules() { return ""; }

	String toOperatorCode(String server) {
		// "sip.example.com:5060" gives "sip.example.com".
		return substringBefore(server.trim(), ":", false).toLowerCase(Locale.ENGLISH);
	}

	String normalizeUsername(String username) {
		username = username.trim();
		// "sip:alice" gives "alice"; a "sips:" prefix stays.
		if (username.toLowerCase(Locale.ENGLISH).startsWith("sip:")) username = username.substring(4);
		return username;
	}

	// -----------------------------------------------------------------------
	// Platform and capabilities
	// -----------------------------------------------------------------------

	int getPlatformType() { return platformType; }
	int getTransportType() { return transport; }
	int cpuSpeed() { return cpuSpeed; }
	int getCompatLevel() { return cpuSpeed(); }
	/**
	 * AEC counts as supported everywhere but Android, and on Android only with native AEC.
	 */
	boolean isAecSupported() { return aecNative > 0 || !isAndroid; }
	boolean audioProcessingAllowed() { return audioProcessing >= 0; }
	boolean hasCodecOverride() { return codec.length() > 0; }
	boolean shouldLimitCodecs() { return codecLimitMode > 0; }
	static boolean isAndroid() { return isAndroid; }
	static boolean hasDeviceSettings() { return hasGui; }
	static boolean isVideoAllowed() { return !webPlatform; }
	static boolean hasVideo() { return videoOn; }
	/**
	 * One flag for all engines.
	 */
	static void setHasVideo(boolean on) { videoOn = on; }
	static boolean isTunnelAvailable() { return tunnelServerAddress.length() > 0 || tunnelAddress.length() > 0; }

	URL getDocumentUrl() { return null; }

	// -----------------------------------------------------------------------
	// Network helpers
	// -----------------------------------------------------------------------

	String getLocalAddress() {
		try {
			return InetAddress.getLocalHost().getHostAddress();
		} catch (Throwable e) {
			// The loopback address is the answer when the host's own name does not resolve.
			return "127.0.0.1";
		}
	}

	boolean isLanAddress(String ip) {
		// The private ranges by text prefix: 10/8, 172.16 to 172.31, 192.168/16, and loopback
		// 127/8. An IPv6 address matches none of them.
		return ip.startsWith("10.") || ip.startsWith("192.168.") || ip.startsWith("127.")
				|| ip.matches("172\\.(1[6-9]|2[0-9]|3[01])\\..*");
	}

	// Same /24 network, e.g. 192.168.1.5 and 192.168.1.9.
	boolean isSameSubnet(String a, String b) {
		return a.lastIndexOf('.') > 0 && a.substring(0, a.lastIndexOf('.')).equals(b.substring(0, Math.max(0, b.lastIndexOf('.'))));
	}

	// The interfaces that are up, other than loopback.
	List<NetworkInterface> activeInterfaces() {
		List<NetworkInterface> list = new ArrayList<NetworkInterface>();
		try {
			for (NetworkInterface n : Collections.list(NetworkInterface.getNetworkInterfaces()))
				if (n.isUp() && !n.isLoopback()) list.add(n);
		} catch (Throwable e) {
			logException(3, "interfaces", e);
		}
		return list;
	}

	int getLinkState() {
		// Any interface that is up, other than loopback, counts as a link, even one with no route
		// to the internet.
		return activeInterfaces().isEmpty() ? 0 : 1;
	}

	String getAddressKey() {
		// "sip.example.com:5060" gives "sip.example.com_5060".
		return normalizeKey(serverAddress).replace(':', '_');
	}

	// The hardware address of the first interface that is up, other than loopback, as
	// "02:fc:00:00:00:01"; "" when there is none.
	String getMacAddress() {
		try {
			for (NetworkInterface n : activeInterfaces()) {
				byte[] mac = n.getHardwareAddress();
				if (mac == null || mac.length < 1) continue;
				StringBuilder b = new StringBuilder();
				// & 0xff keeps a negative byte to two hex digits: (byte) -2 prints "fe", not
				// "fffffffe".
				for (byte x : mac)
					b.append(b.length() > 0 ? ":" : "").append(String.format("%02x", x & 0xff));
				return b.toString();
			}
		} catch (Throwable e) {
			logException(3, "getmac", e);
		}
		return "";
	}

	// Looks a server up ahead of its use (DnsLookupThread): its A record and, with checksrvrecords,
	// its SIP SRV record, each on a worker thread (TASK_DNS_LOOKUP_A, TASK_DNS_LOOKUP_SRV); without
	// cache the answers that are kept are asked again.
	void resolveAddress(String address, boolean quiet, boolean cache) {
		if (!quiet && logLevel >= 5) log(5, "EVENT,dns lookup of " + address);
		// Without cache, "forced" is passed, so the kept answer is asked again.
		new WorkerThread(this, WorkerThread.TASK_DNS_LOOKUP_A, address, cache ? "" : "forced");
		// The SRV lookup runs only with checksrvrecords and takes the current transport, which
		// picks the record name.
		if (checkSrvRecords > 0) new WorkerThread(this, WorkerThread.TASK_DNS_LOOKUP_SRV, address, cache ? "" : "forced", transport);
	}

	final Map<String, List<String>> dnsAnswers = new Hashtable<String, List<String>>();

	// One DNS question through the JDK's DNS provider (JNDI): the records of that type as text, e.g.
	// "10 60 5060 sip.example.com." for SRV; none when the name has none. The answers are kept
	// unless force; dnsrecordtimeout (ms) is the first try's timeout.
	List<String> dnsQuery(String name, String type, boolean force) {
		// The cache key is type and name, for example "SRV _sip._udp.example.com".
		String key = type + " " + name;
		List<String> records = dnsAnswers.get(key);
		if (records != null && !force) return records;
		records = new ArrayList<String>();
		try {
			Hashtable<String, String> env = new Hashtable<String, String>();
			env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.dns.DnsContextFactory");
			// The timeout is in milliseconds and goes in as text, since the environment holds
			// strings.
			if (dnsRecordTimeout > 0) env.put("com.sun.jndi.dns.timeout.initial", intToStr(dnsRecordTimeout));
			DirContext ctx = new InitialDirContext(env);
			Attribute a = ctx.getAttributes(name, new String[] {type}).get(type);
			// SRV records come back as "priority weight port target", for example "10 60 5060
			// sip.example.com.".
			for (int i = 0; a != null && i < a.size(); i++)
				records.add(a.get(i).toString());
			ctx.close();
		} catch (Throwable e) {
			if (logLevel >= 5) log(5, "EVENT,dns " + key + ": " + e);
		}
		// Failures are kept too, as an empty list, so a name that did not resolve stays that way
		// until a forced query.
		dnsAnswers.put(key, records);
		return records;
	}

	// -----------------------------------------------------------------------
	// The NAT check (NatChecker) and the network watch (NetworkChecker)
	// -----------------------------------------------------------------------

	NatChecker natCheckThread = null;
	// usestun is also the NAT check's mode: 1 and 2 take the public address when two servers at
	// two addresses agree (2 also when the port changed), 3 the first answer that keeps the port,
	// 4 and 5 the first answer.
	static int natMode = 0;
	static int upnpEnabled = 0;
	static String stunHost1 = "";
	static String stunHost2 = "";
	static int stunTimeoutMode = 0;
	static boolean forceWideRandomPort = false;
	String serverDomain = "";
	int sipPort = 0;
	int preferredPort = 0;
	int natPort = 0;
	int natBoundPort = 0;
	int lastLocalPort = 0;
	boolean randomLocalPort = false;
	boolean wideRandomPort = false;
	int natCheckStarted = 0;
	int natCheckState = 0;
	int natMatch = 0;
	boolean noStunResponse = false;
	boolean accessDenied = false;
	String publicIp = "";
	int publicPort = 0;
	String detectedPublicIp = "";
	int detectedPublicPort = 0;
	String stunIp = "";
	int stunPort = 0;
	int lastUdpReceived = 0;
	int udpTimeoutCount = 0;
	Mediaench mediaench = null;
	int mediaenchWaitMs = 0;
	int versionYear = 0;
	int versionWeek = 0;
	long versionCheckTime = 0;
	boolean stopping = false;
	final List<String> knownAddresses = Collections.synchronizedList(new ArrayList<String>());

	NetworkChecker networkChecker = null;
	boolean networkCheckEnabled = true;
	boolean randomizeTimers = false;
	boolean wakeNetworkCheck = false;
	int networkChangeState = 0;
	long lastNetworkActivityTime = 0;
	String networkAddresses = "";
	boolean deviceIdle = false;

	// The stack's start. With usestun the NAT check asks the address servers (stunhost1 and
	// stunhost2, else stunserver) for the public address of the SIP port before the stack binds
	// it: the start waits for the check, at most waitforstun ms when that is set, and then ends it
	// to free the port. The network watch starts once, and with extchecklocalip the local address
	// is looked for toward knownip.
	void startNetwork() {
		stopping = false;
		// While a check is running (natCheckThread set), no second one starts and the start does
		// not wait.
		if (useStun > 0 && natCheckThread == null) {
			// The static NAT settings are copied from this engine's settings, so with several
			// engines the last start sets them for all.
			natMode = useStun;
			upnpEnabled = useUpnp;
			mediaenchWaitMs = waitForMediaEnch;
			sipPort = signalingPort;
			serverDomain = phone == null ? "" : substringBefore(phone.GetFieldServer(), ":", false);
			// The local copy keeps the checker for terminate below, even when natCheckThread no
			// longer holds it.
			NatChecker checker = natCheckThread = new NatChecker(this);
			checker.start();
			// Polls every 100 ms until natCheckThread no longer holds a checker or waitforstun/100
			// rounds have passed. waitforstun 1500 gives 15 rounds (1.5 s); 0 or less waits with
			// no limit.
			for (int i = 0; natCheckThread != null && (waitForStun < 1 || i < waitForStun / 100); i++)
				sleepMs(100);
			// terminate runs whether the check finished or the wait ran out, so the port is free
			// before the stack binds it.
			checker.terminate();
		}
		if (networkChecker == null) {
			networkChecker = new NetworkChecker(this);
			// A daemon thread does not keep the JVM running after the other threads end.
			networkChecker.setDaemon(true);
			networkChecker.start();
		}
		if (extCheckLocalIp > 0) new WorkerThread(this, WorkerThread.TASK_LOCAL_IP_FROM_GOOGLE);
	}

	void stopNetwork() {
		// Set before the threads are told to stop.
		stopping = true;
		NatChecker checker = natCheckThread;
		if (checker != null) checker.terminate();
		if (networkChecker != null) networkChecker.requestStop();
		// Cleared so that the next startNetwork starts a new watch.
		networkChecker = null;
	}

	// The local address: the localip setting, else the one found toward knownip, else the host's.
	String getLocalIp() {
		return localIp.length() > 0 ? localIp : isValidIp(localIpFromGoogle) ? localIpFromGoogle : getLocalAddress();
	}

	void addKnownAddress(String address) {
		if (!knownAddresses.contains(address)) knownAddresses.add(address);
	}

	String addressToString(InetAddress address) { return address.getHostAddress(); }
	int getIntSetting(String key, int def) { return readIntSetting(key, def); }
	void setIntSetting(String key, int value) { writeIntSetting(key, value); }
	boolean isUpnpAllowed() { return canLoadNative(); }
	long randomBetween(int min, int max) { return random(min, max); }
	void registerThreadName(String name) { registerThread(name); }
	void logThreadEntry(String name) { threadStarted(name); }

	// The address server writes a plain address, and the version key as plain text.
	String normalizeIp(String ip, int radix, boolean strict) { return ip.trim(); }
	String decodeKey(String key) { return decodeValue(key.trim()); }

	// The device is idle while the app says so (PhoneApi.setIdle): the network watch then waits
	// ten times longer between its checks.
	boolean isSleeping() { return deviceIdle; }

	boolean hasActiveSession() {
		return phone != null && phone.mainthread != null && phone.mainthread.getConnectedCallCount() > 0;
	}

	// A network change that the app reported (API_SetSSID) makes the next check run at once.
	boolean isConnectionHealthy() { return networkUnreachable < 1 && networkChangeState == 0; }

	// The addresses of the interfaces that are up, other than loopback: a change since the last
	// look is a network change (the first look only notes them).
	boolean checkNetworkChanged(boolean first) {
		String now = "";
		// The addresses are strung together in the order the system lists the interfaces, so a new
		// order alone also counts as a change.
		for (NetworkInterface n : activeInterfaces())
			now += n.getInterfaceAddresses() + ";";
		// The first look has nothing to compare with, so it only records.
		boolean changed = !first && !now.equals(networkAddresses);
		networkAddresses = now;
		if (changed && logLevel >= 5) log(5, "EVENT,network changed: " + now);
		return changed;
	}

	// The network is there while an interface other than loopback is up: linkState (and the
	// result) 2, else 1. When it comes back, or has changed (force, or a change that the app
	// reported), an account that is registered, or whose registration failed, registers again.
	int checkInternet(boolean quiet, boolean force) {
		int was = linkState;
		// 2 with a link, 1 without; 0 stands only before the first check.
		linkState = getLinkState() > 0 ? 2 : 1;
		if (!quiet && logLevel >= 5) log(5, "EVENT,network check: link " + intToStr(linkState));
		PhoneThread t = phone == null ? null : phone.mainthread;
		// Registers again when the link came back (was 1), was forced, or was reported changed,
		// and only when the account is registered or its last registration failed, and not after a
		// stop or during exit.
		if (linkState == 2 && (was == 1 || force || networkChangeState > 0) && t != null && (t.phoneEngine.registered || t.phoneEngine.regFailReason.length() > 0)
				&& canReregister())
			t.sendCommand(PhoneThread.CMD_REGISTER, null, -1, "", "network");
		// A reported change is used once, whether or not a registration went out.
		networkChangeState = 0;
		return linkState;
	}

	// -----------------------------------------------------------------------
	// Logging
	// -----------------------------------------------------------------------

	// Lines go to the console, the log file and the log window, as the settings choose, and to
	// PhoneApi.getLogs while logcapture is 1 or more.
	public void log(int level, String msg) {
		// Lines above logLevel are dropped before any formatting work.
		if (level > logLevel) return;
		// A new SimpleDateFormat for each line, since one instance cannot be shared between
		// threads without locking.
		String line = new SimpleDateFormat("HH:mm:ss.SSS").format(new Date()) + " " + msg;
		// pendingLogs is a plain ArrayList; whoever reads or clears it must lock on it the same
		// way.
		if (logCapture >= 1) synchronized (pendingLogs) { pendingLogs.add(line); }
		if (logToConsole > 0) System.out.println(line);
		if (logFile != null) logFile.println(line);
		if (phone != null && phone.logframe != null) phone.logframe.append(line);
	}

	void logDebug(int level, String msg) { log(level, msg); }
	void putToLog(int level, String msg) { log(level, msg); }

	public void logException(int level, String where, Throwable e) {
		log(level, "ERROR," + where + ": " + e);
	}

	public void logError(int level, String where, Throwable e) { logException(level, where, e); }
	void reportException(int level, String where, Throwable e) { logException(level, where, e); }

	void logExceptionDetail(int level, String where, Throwable e) {
		logException(level, where, e);
		// The stack trace goes to standard error only when the level is logged.
		if (level <= logLevel) e.printStackTrace();
	}

	static void logStaticError(String msg, Throwable e) {
		System.err.println(msg + " " + e);
	}

	static void handleErrorMessage(String msg) {
		System.err.println(msg);
	}

	static void registerThread(String name) {
		Thread.currentThread().setName(name);
	}

	// -----------------------------------------------------------------------
	// Conversion, string and file helpers
	// -----------------------------------------------------------------------

	static String intToStr(int value) { return Integer.toString(value); }
	static String intToString(int value) { return intToStr(value); }
	static String describe(int value) { return intToStr(value); }
	static String valueToString(int value) { return intToStr(value); }
	static String boolToString(boolean value) { return value ? "true" : "false"; }

	static int parseInt(String value, int def) {
		try {
			// Spaces around the number are allowed. A null throws NullPointerException, caught
			// here, so it also gives def.
			return Integer.parseInt(value.trim());
		} catch (Throwable e) {
			return def;
		}
	}

	static int parseIntOr(String value, int def) { return parseInt(value, def); }
	static int toInt(String value, int def) { return parseInt(value, def); }

	// true/yes/on and positive numbers are true, false/no/off and the rest of the numbers false.
	boolean parseBool(String value, boolean def) {
		String v = value == null ? "" : value.trim().toLowerCase(Locale.ENGLISH);
		if (v.equals("true") || v.equals("yes") || v.equals("on")) return true;
		if (v.equals("false") || v.equals("no") || v.equals("off")) return false;
		// Integer.MIN_VALUE marks "not a number", so the text "-2147483648" also gives def.
		int n = parseInt(v, Integer.MIN_VALUE);
		// "2" is true; "0" and "-1" are false; "maybe" and "" give def.
		return n == Integer.MIN_VALUE ? def : n > 0;
	}

	static byte[] toKeyData(String key) {
		return key.getBytes(StandardCharsets.UTF_8);
	}

	static int getCurrentTime() { return now(); }

	static boolean setSystemProperty(String key, String value) {
		try {
			// A security manager may refuse the change; the answer is then false.
			System.setProperty(key, value);
			return true;
		} catch (Throwable e) {
			return false;
		}
	}

	// The text before the first sep, or all of it when sep is missing.
	String substringBefore(String s, String sep, boolean ignoreCase) {
		int i = (ignoreCase ? s.toLowerCase(Locale.ENGLISH) : s).indexOf(ignoreCase ? sep.toLowerCase(Locale.ENGLISH) : sep);
		// ("a:b:c", ":") gives "a".
		return i < 0 ? s : s.substring(0, i);
	}

	// The text after the first sep, or "" when sep is missing.
	String substringAfter(String s, String sep, boolean ignoreCase) {
		int i = (ignoreCase ? s.toLowerCase(Locale.ENGLISH) : s).indexOf(ignoreCase ? sep.toLowerCase(Locale.ENGLISH) : sep);
		// ("a:b:c", ":") gives "b:c"; the separator itself is dropped.
		return i < 0 ? "" : s.substring(i + sep.length());
	}

	// The text between start and the next end; "" when start is missing.
	String extractBetween(String s, String start, String end, boolean ignoreCase) {
		String rest = substringAfter(s, start, ignoreCase);
		// When end is missing, the whole rest after start is returned.
		return rest.length() < 1 ? "" : substringBefore(rest, end, ignoreCase);
	}

	boolean fileExists(String path) {
		return new File(path).isFile();
	}

	String readFile(String path) {
		try {
			return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
		} catch (Throwable e) {
			logException(2, "readfile " + path, e);
			return "";
		}
	}

	void addDirectory(String dir) {
		new File(dir).mkdirs();
	}

	String cleanPath(String path) {
		path = path.trim();
		// Quotes are stripped only when they stand at both ends; a lone '"' stays.
		if (path.length() > 1 && path.charAt(0) == '\"' && path.charAt(path.length() - 1) == '\"')
			path = path.substring(1, path.length() - 1).trim();
		return path;
	}

	String resolvePath(String path) {
		// "~/logs" becomes the home folder followed by "/logs".
		if (path.startsWith("~")) return System.getProperty("user.home") + path.substring(1);
		return path;
	}

	// "a.cfg" gives "a_ex.cfg".
	String deriveExFileName(String name) {
		int dot = name.lastIndexOf('.');
		// The last dot counts: "a.b.cfg" gives "a.b_ex.cfg", and "a" gives "a_ex".
		return dot < 0 ? name + "_ex" : name.substring(0, dot) + "_ex" + name.substring(dot);
	}

	// Names (red, black, ...) and #rrggbb; anything else gives def itself.
	Color parseColor(String value, Color def) {
		try {
			value = value.trim();
			// Color.decode takes "#ff0000".
			if (value.startsWith("#")) return Color.decode(value);
			// Names are looked up as Color's static fields in lower case, so "RED" and "red" both
			// find Color.red. An unknown name throws NoSuchFieldException and gives def.
			return (Color) Color.class.getField(value.toLowerCase(Locale.ENGLISH)).get(null);
		} catch (Throwable e) {
			return def;
		}
	}

	// The chat window's label and button take the look of the phone's own.
	void applyTheme(JComponent c) {
		// phone must be set, or this throws NullPointerException.
		JComponent like = c instanceof JButton ? phone.jButton13 : phone.jLabel1;
		c.setFont(like.getFont());
		c.setForeground(like.getForeground());
	}

	// -----------------------------------------------------------------------
	// The SIP stack's side: time, bytes, network and TLS helpers
	// -----------------------------------------------------------------------

	PhoneEngine phoneEngine = null;
	/**
	 * this is handed out while the engine is still being built; fields declared below this line
	 * still hold their default values at that point.
	 */
	ServerSelector serverSelector = new ServerSelector(this);
	final Map<String, String> lastReceivedMessages = new Hashtable<String, String>();
	String lastSentInvite = "";
	String lastRecInvite = "";
	final List<String> events = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * One less than the start, so now() is at least 1 from the first call. now() is an int of
	 * milliseconds and wraps to negative after 2,147,483,647 ms, about 24.8 days of running. The
	 * difference of two now() values stays right across the wrap while the span is under that.
	 */
	private static final long startMillis = System.currentTimeMillis() - 1;
	private static final Random randomGen = new Random();
	int networkErrors = 0;

	// The engine of a PhoneApi caller, attached to its applet.
	void attachStack(QuariVia phone_) { init(phone_); }

	// The rest of the start, off the caller's thread: the local address and the server's name.
	void commonInit2() {
		// Wall-clock milliseconds, unlike now(), which counts from the start.
		initTime = nowMillis();
		// Only the host part is looked up, without the port.
		if (phone != null && phone.GetFieldServer().length() > 0) new DnsLookupThread(this, substringBefore(phone.GetFieldServer(), ":", false)).start();
	}

	// Milliseconds since the program started.
	public static int now() { return (int) (System.currentTimeMillis() - startMillis); }
	static long nowMillis() { return System.currentTimeMillis(); }

	public static boolean sleepMs(long ms) {
		try {
			Thread.sleep(ms);
			return true;
		} catch (InterruptedException e) {
			// Thread.sleep clears the interrupt flag when it throws, and the flag is not set again
			// here. false tells the caller the sleep was cut short.
			return false;
		}
	}

	/**
	 * Both ends are included, so random(0, 255) has 256 values. A max below min makes the bound 0
	 * or negative, and nextInt throws IllegalArgumentException.
	 */
	int random(int min, int max) { return min + randomGen.nextInt(max - min + 1); }
	int randomInRange(int min, int max) { return random(min, max); }

	static byte[] toBytes(String s) { return s.getBytes(StandardCharsets.UTF_8); }
	/**
	 * ISO-8859-1 keeps one byte per character, so a marker like "Da6A" has as many bytes as
	 * characters and comes back unchanged through bytesToText.
	 */
	static byte[] toRawBytes(String s) { return s.getBytes(StandardCharsets.ISO_8859_1); }
	static String bytesToString(byte[] b, int offset, int len) { return new String(b, offset, len, StandardCharsets.UTF_8); }
	static String bytesToText(byte[] b, int offset, int len) { return new String(b, offset, len, StandardCharsets.ISO_8859_1); }
	static String boolToStr(boolean value) { return boolToString(value); }
	static String longToStr(long value) { return Long.toString(value); }
	String replaceStr(String s, String from, String to) { return s.replace(from, to); }

	// Line breaks in a text that goes out as one line (an event, a control API answer) are written \n.
	static String oneLine(String s) { return s.replaceAll("\r?\n", "\\\\n"); }

	// The events for API_Poll: status changes and answers, a line each.
	void sendToApi(String event) {
		// events is a synchronized list, so any thread may add.
		events.add(oneLine(event));
		if (logLevel >= 5) log(5, "EVENT,api " + event);
	}

	String pollEvents() {
		StringBuilder b = new StringBuilder();
		// Iterating a synchronized list needs its own lock, which also keeps an add from slipping
		// in between the read and the clear.
		synchronized (events) {
			for (String e : events)
				b.append(e).append("\r\n");
			events.clear();
		}
		return b.toString();
	}

	int receiveBufferSize() { return 65536; }
	int sendBufferSize() { return 65536; }

	void onNetworkError() {
		networkErrors++;
		if (logLevel >= 4) log(4, "WARNING,network error " + intToStr(networkErrors));
	}

	void markFailed(String host) {
		log(3, "WARNING,connection to " + host + " failed");
	}

	boolean isIpAddress(String s) {
		// Only digits and dots, or hex digits and dots with at least one colon. Nothing is looked
		// up, so "1.2" counts while "localhost" does not.
		return s.matches("[0-9.]+") || s.indexOf(':') >= 0 && s.matches("[0-9a-fA-F:.]+");
	}

	// The SIP domain names the certificate that a server at an IP address shows.
	String domainForPort(int port) {
		return config == null ? "" : config.serveraddr;
	}

	// Another address of the server's name than the one just tried (SRV_ALTIP), in the order its
	// lookup gives them; "" when it gives no other. Given an address it tried, the name goes on.
	String alternateIp(String host) {
		ServerSelector s = serverSelector;
		// A host that is not the address last handed out starts a new rotation from index 0.
		// Passing back the address this method returned keeps the same name and moves on.
		if (!host.equals(s.lastAddress)) {
			s.host = host;
			s.serverIndex = 0;
		}
		try {
			InetAddress[] all = InetAddress.getAllByName(s.host);
			// A name with one address has no other to try. A name that does not resolve throws and
			// also gives "".
			if (all.length < 2) return "";
			// With three addresses the index goes 1, 2, 0, 1, and so on. The first call of a
			// rotation skips index 0, the address that was just tried.
			s.serverIndex = (s.serverIndex + 1) % all.length;
			s.lastAddress = all[s.serverIndex].getHostAddress();
			// Only the main server becomes ALTIP; a backup server keeps its type while its
			// addresses rotate.
			if (s.serverType == ServerSelector.SRV_MAIN) s.serverType = ServerSelector.SRV_ALTIP;
			log(3, "EVENT,server " + s.currentServerTypeName() + " " + s.host + " at " + s.lastAddress);
			return s.lastAddress;
		} catch (Throwable e) {
			logException(3, "alternateip", e);
			return "";
		}
	}

	/**
	 * No new registration after a stop or during exit.
	 */
	boolean canReregister() { return !stopRequested && !exiting; }
	boolean isIdle() { return deviceIdle && !hasActiveSession(); }
	boolean isActive() { return activeCalls > 0; }
	void setIdleMode(String reason) { if (logLevel >= 6) log(6, "EVENT,idle mode " + reason); }
	void setNormalMode(String reason) { if (logLevel >= 6) log(6, "EVENT,normal mode " + reason); }
	void setActiveMode(String reason) { if (logLevel >= 6) log(6, "EVENT,active mode " + reason); }
	/**
	 * More than one active call counts as busy.
	 */
	boolean isBusy() { return activeCalls > 1; }
	void setActiveState(String reason) { setActiveMode(reason); }
	void setBusyState(String reason) { if (logLevel >= 6) log(6, "EVENT,busy mode " + reason); }
	void setIdleState(String reason) { setIdleMode(reason); }
	void threadStarted(String name) { if (logLevel >= 5) log(5, "EVENT,thread started " + name); }
	void registerTask(String name) { threadStarted(name); }
	void registerServiceTask(String name) { threadStarted(name); }
	void registerNetworkTask(String name) { threadStarted(name); }

	// Below verify level 2 any server certificate is taken, unless the API handed in a context.
	void initTls() {
		if (sslContext != null || tlsVerifyLevel >= 2) return;
		try {
			TrustManager[] all = {new X509TrustManager() {
				public void checkClientTrusted(X509Certificate[] c, String a) {}
				public void checkServerTrusted(X509Certificate[] c, String a) {}
				public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
			}};
			SSLContext ctx = SSLContext.getInstance(tlsProtocolSetting.length() > 0 ? tlsProtocolSetting : "TLS");
			ctx.init(null, all, new SecureRandom());
			sslContext = ctx;
		} catch (Throwable e) {
			logException(2, "inittls", e);
		}
	}

	// The answer to a WWW- or Proxy-Authenticate challenge line (RFC 2617, MD5, qop auth): the
	// whole Authorization or Proxy-Authorization header line.
	String digestAuth(String challenge, String uri, String method, String user, String password) {
		// challenge is the whole header line, for example "Proxy-Authenticate: Digest realm=...".
		// The name before ':' picks between Proxy-Authorization and Authorization.
		String name = substringBefore(challenge, ":", false).trim();
		String c = substringAfter(challenge, ":", false);
		String realm = authParam(c, "realm"), nonce = authParam(c, "nonce"), opaque = authParam(c, "opaque"), qop = authParam(c, "qop");
		// A set md5auth is taken as the finished HA1, so user, realm and password then play no
		// part in the response.
		String ha1 = md5Auth.length() > 0 ? md5Auth : PhoneEngine.md5(user + ":" + realm + ":" + password);
		String ha2 = PhoneEngine.md5(method + ":" + uri);
		String h = (name.toLowerCase(Locale.ENGLISH).startsWith("proxy") ? "Proxy-Authorization" : "Authorization")
				+ ": Digest username=\"" + user + "\", realm=\"" + realm + "\", nonce=\"" + nonce + "\", uri=\"" + uri + "\", algorithm=MD5";
		// Any qop list with "auth" in it, "auth,auth-int" too, is answered with qop=auth. Without
		// qop the response is built without cnonce and count.
		if (qop.toLowerCase(Locale.ENGLISH).contains("auth")) {
			String cnonce = PhoneEngine.newTag();
			// The nonce count is always 1 and a fresh cnonce is drawn each time, so every answer
			// is built as the first use of the nonce.
			h += ", qop=auth, nc=00000001, cnonce=\"" + cnonce + "\", response=\"" + PhoneEngine.md5(ha1 + ":" + nonce + ":00000001:" + cnonce + ":auth:" + ha2) + "\"";
		} else {
			h += ", response=\"" + PhoneEngine.md5(ha1 + ":" + nonce + ":" + ha2) + "\"";
		}
		// opaque is echoed only when the server sent one.
		return opaque.length() > 0 ? h + ", opaque=\"" + opaque + "\"" : h;
	}

	String basicAuth(String challenge, String user, String password) {
		String name = substringBefore(challenge, ":", false).trim().toLowerCase(Locale.ENGLISH);
		// user:password is encoded as UTF-8 before base64.
		return (name.startsWith("proxy") ? "Proxy-Authorization" : "Authorization") + ": Basic "
				+ Base64.getEncoder().encodeToString(toBytes(user + ":" + password));
	}

	// name="value" or name=value in a challenge.
	String authParam(String challenge, String name) {
		// The leading space lets a parameter at the very start match. The [\s,] before the name
		// keeps "nonce" from matching inside "cnonce". Quoted values lose their quotes: realm="a
		// b" gives a b, and nonce=xyz gives xyz. A missing parameter gives "".
		Matcher m = Pattern.compile("(?i)[\\s,]" + name + "\\s*=\\s*(\"([^\"]*)\"|([^,\\s]*))").matcher(" " + challenge);
		return !m.find() ? "" : m.group(2) != null ? m.group(2) : m.group(3);
	}

	void logThrowable(int level, String where, Throwable e) { logException(level, where, e); }
	void reportError(int level, String where, Throwable e) { logException(level, where, e); }
	void putLog(int level, String msg) { log(level, msg); }
	void logDetail(String msg) { log(5, "EVENT," + msg); }
	void traceEvent(String name) { if (logLevel >= 6) log(6, "EVENT,trace " + name); }
	static void printError(String msg) { handleErrorMessage(msg); }
	static void printLog(String msg) { handleErrorMessage(msg); }

	static String hostOf(InetSocketAddress a) { return a.getHostString(); }
	/**
	 * The host before the first ':'.
	 */
	String hostOf(String address) { return substringBefore(address, ":", false); }
	/**
	 * "host:5060" gives 5060; without a port, def.
	 */
	int portOf(String address, int def) { return parseInt(substringAfter(address, ":", false), def); }
	static int bitAnd(int a, int b) { return a & b; }
	static String formatNumber(int value) { return intToStr(value); }
	static String getTimeString() { return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()); }
	static boolean isLinux() { return System.getProperty("os.name").toLowerCase(Locale.ENGLISH).contains("linux"); }
	static boolean isWindows() { return System.getProperty("os.name").toLowerCase(Locale.ENGLISH).contains("windows"); }
	public boolean isMac() { return System.getProperty("os.name").toLowerCase(Locale.ENGLISH).contains("mac"); }

	// A command line split at spaces, with "quoted parts" kept whole.
	String[] splitCommand(String command) {
		ArrayList<String> parts = new ArrayList<String>();
		// Quoted parts lose their quotes: ffmpeg -i "my file.mp4" gives ffmpeg, -i and my
		// file.mp4.
		Matcher m = Pattern.compile("\"([^\"]*)\"|(\\S+)").matcher(command);
		while (m.find())
			parts.add(m.group(1) != null ? m.group(1) : m.group(2));
		return parts.toArray(new String[0]);
	}

	// A note is a stored setting kept for diagnosis.
	void setNote(String key, String value) { setSetting(key, value); }

	// -----------------------------------------------------------------------
	// Call audio: volumes, queues, the echo canceller and native libraries
	// -----------------------------------------------------------------------

	int volumeIn = 50;
	int volumeOut = 50;
	String lastRecFile = "";
	int debugLevel = 1;
	int maxQueueSize = 50;
	boolean shuttingDown = false;
	int[] queueProcessTimes = null;
	int lastPlayTime = 0;
	boolean aecFailed = false;
	int aecErrorCount = 0;
	int aecInstanceCounter = 0;
	int aecPauseUntil = 0;
	int aecState = 0;
	int aecInitTime = 0;
	final Object aecInitLock = new Object();
	String aecInfo = "";
	String aecLoadFromWeb = "";
	int nativeAudio = 0;
	int nativeAudioBlock = 0;
	int recFailCount = 0;
	int playFailCount = 0;
	int failReason = 0;
	Mediaench recorder = null;
	Mediaench player = null;
	int recorderId = 0;
	int playerId = 0;
	String externalIp = "";
	static int useUpnp = 0;
	static int checkVolumeMode = 0;
	static int libCounter = 0;
	int libVersion = 0;
	int localPort = 0;
	public String fileSeparator = File.separator;
	String libExtensionOverride = "";
	String webLibExtension = "";
	public String webLoadSetting = "";
	int webLoadRetry = 0;
	int downloadFallback = 0;
	public String downloadUrl = "";
	String serverUrl = "";
	String cacheDir = "";

	public static String toStr(int value) { return intToStr(value); }
	static String longToString(long value) { return longToStr(value); }
	static String floatToString(float value) { return Float.toString(value); }
	static void pause(int ms) { sleepMs(ms); }
	static void fatalLog(String msg) { handleErrorMessage(msg); }
	public static void logFatal(String msg) { handleErrorMessage(msg); }
	static byte[] stringToBytes(String s) { return toBytes(s); }
	String decodeString(byte[] b, int offset, int len) { return bytesToString(b, offset, len); }
	String decodeString(String s) { return s; }
	/**
	 * With all false only the first match is replaced. from and to are quoted, so regex characters
	 * and '$' count as plain text.
	 */
	String replace(String s, String from, String to, boolean all) { return all ? s.replace(from, to) : s.replaceFirst(Pattern.quote(from), Matcher.quoteReplacement(to)); }
	public boolean isTrue(String value) { return parseBool(value, false); }
	int randomInt(int min, int max) { return random(min, max); }
	int getRunSeconds() { return now() / 1000; }
	void handleError(int level, String where, Throwable e) { logException(level, where, e); }
	void logErrorDetailed(int level, String where, Throwable e) { logException(level, where, e); }
	void logWarning(int level, String where, Throwable e) { logException(level, where, e); }
	void logNotice(int level, String where, Throwable e) { logException(level, where, e); }
	void markThread(String name) { threadStarted(name); }
	void threadIdle(String name) { traceEvent(name); }
	void threadStep(String name) { traceEvent(name); }
	void threadReady(String name) { traceEvent(name); }
	void audioThreadStarted(String name) { if (logLevel >= 5) log(5, "EVENT,audio thread " + name); }
	void audioStarted(String name) { if (logLevel >= 5) log(5, "EVENT,audio started " + name); }
	void audioQueueStarted(AudioQueue queue, String name) { if (logLevel >= 5) log(5, "EVENT,audio queue started " + name); }

	// 1 when a device plays, 2 when one captures, 3 both.
	int getAudioConfig() {
		// Bit 1 for playback, bit 2 for capture: both give 3, none gives 0.
		return (AudioDevice.devices(false).isEmpty() ? 0 : 1) | (AudioDevice.devices(true).isEmpty() ? 0 : 2);
	}

	void refreshMixers() {
		log(3, "EVENT,audio devices: capture " + AudioDevice.devices(true) + ", playback " + AudioDevice.devices(false));
	}

	static String getProperty(String key) {
		String v = System.getProperty(key);
		return v == null ? "" : v;
	}

	/**
	 * A JVM without this property counts as 64-bit.
	 */
	static boolean is32Bit() { return getProperty("sun.arch.data.model").equals("32"); }
	boolean isSupportedOs() { return isWindows() || isLinux() || isMac(); }
	boolean canLoadNative() { return nativeAudioBlock < 1; }
	boolean isCommDeviceAllowed() { return useCommDevice > 0; }

	// Native libraries: "so", "dll" or "dylib" as the system wants, unless set otherwise.
	public String getLibExtension() {
		// Windows is checked first; the os.name "Mac OS X" holds "mac".
		return libExtensionOverride.length() > 0 ? libExtensionOverride : isWindows() ? "dll" : isMac() ? "dylib" : "so";
	}

	String libExtension() { return getLibExtension(); }

	public String getCodeBase() {
		try {
			return PhoneEngine2.class.getProtectionDomain().getCodeSource().getLocation().toString();
		} catch (Throwable e) {
			return "";
		}
	}

	// The folder of the program's own native libraries: native/ beside the program (the build
	// puts them in target/native).
	String getLibPath() { return appDir + "native" + File.separator; }

	String normalizeDir(String dir) {
		// "" stays "", so a path built on it is relative to the working folder.
		return dir.length() < 1 || dir.endsWith(File.separator) ? dir : dir + File.separator;
	}

	boolean loadSystemLibrary(String name) {
		try {
			System.loadLibrary(name);
			return true;
		} catch (Throwable e) {
			if (logLevel >= 5) log(5, "EVENT,no system library " + name);
			return false;
		}
	}

	boolean loadLocalLibrary(String name) {
		try {
			// The file is the name plus the extension, with no "lib" prefix: "opus" on Linux is
			// native/opus.so, while System.loadLibrary maps "opus" to libopus.so.
			System.load(normalizeDir(getLibPath()) + name + "." + getLibExtension());
			return true;
		} catch (Throwable e) {
			if (logLevel >= 5) log(5, "EVENT,no local library " + name);
			return false;
		}
	}

	// A file of at least minSize bytes.
	public boolean fileExists(String path, int minSize) {
		File f = new File(path);
		return f.isFile() && f.length() >= minSize;
	}

	public boolean copyFile(String from, String to) {
		try {
			Files.copy(new File(from).toPath(), new File(to).toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
			return true;
		} catch (Throwable e) {
			return false;
		}
	}

	public URL toUrl(String address) {
		try {
			return new URL(address);
		} catch (Throwable e) {
			return null;
		}
	}

	String getBaseUrl() { return downloadUrl; }
	boolean isFileOutdated(String path) { return false; }
	boolean isFileLocked(String path) { return false; }
	void initHttps() {}
	void setupHttps() {}
	int getBasePort() { return signalingPort; }
	boolean isValidIp(String ip) { return isIpAddress(ip) && !ip.equals("0.0.0.0"); }
	boolean isIpKnown(String ip) { return ip.equals(externalIp) || knownAddresses.contains(ip); }

	void registerExternalIp(String ip) {
		externalIp = ip;
		log(3, "EVENT,external address " + ip);
	}

	// -----------------------------------------------------------------------
	// Native codecs and devices: Opus (a public API for its own package), G.722.1, the webcam list
	// -----------------------------------------------------------------------

	public boolean opusFailed = false;
	public int libLoadStarted = 0;
	public final Object libLoadLock = new Object();
	public int opusLoadState = 0;
	public int opusAutoMode = 0;
	public int opusFec = -1;
	public int opusDtx = -1;
	public int opusVbr = -1;
	public int opusSampleRate = -1;
	public int opusBitrate = -1;
	public int opusBandwidth = -1;
	public int opusPacketLoss = -1;
	public int opusComplexity = -1;
	public int fecDecodeCount = 0;
	public boolean verbose = false;
	public boolean use32BitJniLib = false;
	public static boolean minimalMode = false;
	public static boolean basicMode = false;
	public String customLibExtension = "";
	public String tempDir = "";
	public int libCopyCounter = 0;
	int verboseLevel = 1;
	final Object g7221Lock = new Object();
	G7221 g7221 = null;
	String webUrl = "";
	String baseUrl = "";
	boolean webcamInitFailed = false;
	int webcamStartTime = 0;
	final Object webcamLock = new Object();
	int webcamStatus = 0;
	LinkedList<String> webcamNames = null;
	String loadFromWeb = "";
	String cacheDirectory = "";
	String defaultBaseUrl = "";

	// System.loadLibrary on java.library.path, else the program's own native folder.
	public boolean loadLibrary(String name) { return loadSystemLibrary(name) || loadLocalLibrary(name); }

	// The working folder, for a library put beside the program's start.
	public boolean loadLibraryFallback(String name) {
		try {
			// user.dir is the folder the JVM was started from.
			System.load(normalizeDir(getProperty("user.dir")) + name + "." + getLibExtension());
			return true;
		} catch (Throwable e) {
			return false;
		}
	}

	// A library file that cannot be read is not loaded.
	public boolean isFileInvalid(String path) { return !new File(path).canRead(); }
	public boolean is32BitJvm() { return is32Bit(); }
	boolean is64Bit() { return !is32Bit(); }
	public int getCpuSpeed() { return cpuSpeed(); }
	public String formatDuration(long ms) { return longToStr(ms) + " ms"; }
	static int currentTime() { return now(); }
	static long currentTick() { return nowMillis(); }
	static void sleepMillis(long ms) { sleepMs(ms); }
	static void sleep(long ms) { sleepMs(ms); }
	static String codeToString(int code) { return intToStr(code); }
	static String getSystemProperty(String key) { return getProperty(key); }
	String getExtension() { return getLibExtension(); }
	String getDownloadLibExtension() { return getLibExtension(); }
	String getCodeBaseUrl() { return getCodeBase(); }
	String getInstallDir() { return getLibPath(); }
	String toDirectory(String dir) { return normalizeDir(dir); }
	String normalizePath(String path) { return normalizeDir(path); }
	String normalizePath(String path, String from, String to, boolean all) { return replace(path, from, to, all); }
	boolean checkFile(String path, int minSize) { return fileExists(path, minSize); }
	boolean shouldSkipFile(String path) { return isFileInvalid(path); }
	boolean isCacheExpired(String path) { return isFileOutdated(path); }
	boolean isSupportedPlatform() { return isSupportedOs(); }
	boolean hasWebUrl(String url) { return url.length() > 0; }
	URL createUrl(String address) { return toUrl(address); }
	void enableSsl() { setupHttps(); }
	void traceException(int level, String where, Throwable e) { logException(level, where, e); }
	void logWithDetail(int level, String where, Throwable e) { logException(level, where, e); }

	// Push keeps its setting (2 reads back as 12, 3 as 23); the push service is an outside
	// sign-in service that is not here, so its gateway is never usable.
	int getPushState(boolean current) { return pushSetting == 3 ? 23 : pushSetting == 2 ? 12 : pushSetting; }
	int getPushStatus() { return pushSetting; }
	String getPackageName() { return packageName; }
	boolean canUseGateway() { return false; }

	void setPushState(int state, int reason) {
		pushSetting = state;
		// Written to the settings file at once, so the state holds for later runs.
		setInt("pushnotifications", state);
		if (logLevel >= 5) log(5, "EVENT,push state " + intToStr(state) + " (" + intToStr(reason) + ")");
	}

	// The webcam list runs in a thread of its own; webcamNames holds the result.
	void getVideoDevices() {
		// Each call starts a new thread.
		new webcamlister(this).start();
	}

	// -----------------------------------------------------------------------
	// Files, HTTP, upload (HttpUploader) and download (FileDownloader)
	// -----------------------------------------------------------------------

	QuariVia settings = null;
	int eventLogLevel = 3;
	int lastHttpUploadTime = 0;
	String pendingRecordPath = "";
	String pendingUploads = "";
	int uploadQueueMode = 0;
	static int uploadCounter = 0;
	int serviceLevel = 0;
	int memoryDownload = 0;
	String downloadedText = "";

	// The engine last started.
	static PhoneEngine2 getInstance() { return instances.isEmpty() ? null : instances.get(instances.size() - 1); }

	static String dateString() { return new SimpleDateFormat("yyyyMMdd").format(new Date()); }
	static String timeString() { return new SimpleDateFormat("HHmmss").format(new Date()); }
	static String dateTimeString() { return new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()); }
	String replaceString(String s, String from, String to) { return replaceStr(s, from, to); }
	String truncateAt(String s, String sep, boolean ignoreCase) { return substringBefore(s, sep, ignoreCase); }
	// A field of a comma-separated event stays one field.
	String escape(String s) { return s.replace(',', ' '); }
	// Settings by number, as getValueById reads them.
	String getSetting(int id) { return getValueById(id); }
	String formatServer(String server) { return hostOf(server); }
	void onThreadStart(String name) { threadStarted(name); }
	void checkpoint(String name) { traceEvent(name); }
	void setCheckpoint(String name) { checkpoint(name); }
	void notifyStatus(String status) { sendToApi(status); }

	/**
	 * Both '/' and '\' count as separators: "a\b.wav" and "a/b.wav" give "b.wav". With neither,
	 * the whole path is returned.
	 */
	String getFileName(String path) { return path.substring(Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\')) + 1); }
	String getShortName(String path) { return new File(path).getName(); }
	long getFileSize(String path) { return new File(path).length(); }
	void deleteFile(String path) { new File(path).delete(); }

	// "a/b.mp3" and "wav" give "a/b.wav".
	String changeExtension(String path, String ext) {
		int dot = path.lastIndexOf('.');
		// A dot counts only after the last separator: "dir.x/file" gives "dir.x/file.wav".
		return (dot > path.lastIndexOf(File.separatorChar) ? path.substring(0, dot) : path) + "." + ext;
	}

	// Up to ms for the file to be there with no write of it pending (TASK_WRITE_TEXT_FILE, TASK_WRITE_BINARY_FILE).
	void waitForFile(String path, long ms) {
		long end = nowMillis() + ms;
		// pendingFileWrites holds ",path," entries. The wait polls every 20 ms and ends silently
		// at the time limit, so the file may still be missing or being written.
		while ((!fileExists(path) || pendingFileWrites.contains("," + path + ",")) && nowMillis() < end)
			sleepMs(20);
	}

	// A download that FileDownloader wrote to a file, or could not get, reaches the event queue.
	void processDownloadedFile(boolean memory, String fileName) { sendToApi("DOWNLOAD,OK," + fileName); }
	void reportDownloadError(String error, String fileName) { sendToApi("DOWNLOAD," + error + "," + fileName); }

	// -----------------------------------------------------------------------
	// The tunnel (TlsTransport's transports 3, 4 and 5): frames, keys and the HTTP proxy
	// -----------------------------------------------------------------------

	// One frame as TlsTransport.parseReceived splits the stream: a SIP message (compressed when
	// that is shorter) ended by the keyed separator, '.' and a byte b then b XOR each
	// separatorKey; an RTP packet after a 'g', ended by "Da6A".
	byte[] buildFrame(byte[] data, int len, boolean rtp) {
		ByteArrayOutputStream f = new ByteArrayOutputStream();
		if (rtp) {
			// 'g' marks an RTP frame. The packet follows with no length, so only the end marker
			// tells where it stops.
			f.write('g');
			f.write(data, 0, len);
			f.writeBytes(toRawBytes("Da6A"));
		} else {
			f.writeBytes(compress(data, len));
			// random(0, 255) includes both ends, and the cast keeps the low eight bits, so every
			// byte value can occur and the separator changes from frame to frame.
			byte b = (byte) random(0, 255);
			// 46 is '.'. The four bytes after b are b XOR each key; for example, b 0x10 with key
			// 0x9c gives 0x8c. A separator is known by that relation, not by fixed bytes.
			f.writeBytes(new byte[] {46, b, (byte) (b ^ separatorKey1), (byte) (b ^ separatorKey2), (byte) (b ^ separatorKey3), (byte) (b ^ separatorKey4)});
		}
		return f.toByteArray();
	}

	// zlib, or the data as it is when that is not shorter; decompress tells them apart.
	static byte[] compress(byte[] data, int len) {
		Deflater d = new Deflater();
		d.setInput(data, 0, len);
		d.finish();
		// The buffer is sized to the input, so the result taken can never be longer than the
		// original.
		byte[] out = new byte[len];
		int n = d.deflate(out);
		// finished() is true only when the whole zlib stream fit into out, whose size is the
		// input's length; otherwise the raw bytes are sent. For example, a 12-byte message whose
		// stream needs 20 bytes goes out as it is.
		boolean shorter = d.finished();
		// end() frees the Deflater's native memory at once rather than when the garbage collector
		// gets to it.
		d.end();
		return Arrays.copyOf(shorter ? out : data, shorter ? n : len);
	}

	// Puts in after outOffset in out, inflated when it is one whole zlib stream, and answers the
	// length up to its end; 0 when it does not fit.
	int decompress(byte[] out, int outOffset, byte[] in, int len) {
		// 0x78 is the first byte of a zlib stream with the usual 32 KiB window. Other data, and
		// input of two bytes or fewer, is copied without an inflate try.
		if (len > 2 && in[0] == 0x78) {
			Inflater inflater = new Inflater();
			try {
				inflater.setInput(in, 0, len);
				// Output that does not fit in the room after outOffset leaves the stream
				// unfinished, and the input then goes the plain-copy way below.
				int n = inflater.inflate(out, outOffset, out.length - outOffset);
				// Bytes left after the stream's end mean the input was not one whole stream, so it
				// is not taken as inflated. Plain data that happens to start with 0x78 fails here
				// or with DataFormatException, and is copied.
				if (inflater.finished() && inflater.getRemaining() == 0) return outOffset + n;
			} catch (DataFormatException e) {
				// not compressed
			} finally {
				// end() runs on every path, the early return included, so no Inflater keeps its
				// native memory.
				inflater.end();
			}
		}
		// The answer is an end position, not a count: with outOffset 10 and 30 plain bytes it is
		// 40. With outOffset 0 and len 0 the answer is also 0, the same value as no room.
		if (outOffset + len > out.length) return 0;
		System.arraycopy(in, 0, out, outOffset, len);
		return outOffset + len;
	}

	// The key packet: the key (less keyOffset, or 7, when shifted), "Da6A", the type (3 shifted,
	// else 2 from a server, 1 from a client) and CRLF, which a datagram goes without.
	int buildKeyPacket(byte[] buff, byte key, boolean server, boolean udp, boolean shifted) {
		// The subtraction wraps within a byte: key 3 shifted by 7 gives -4 (0xfc). A keyOffset of
		// 0 or 1 means a shift of 7, and the receiver has to add the same shift back.
		buff[0] = (byte) (shifted ? key - (keyOffset <= 1 ? 7 : keyOffset) : key);
		System.arraycopy(toRawBytes("Da6A"), 0, buff, 1, 4);
		buff[5] = (byte) (shifted ? 3 : server ? 2 : 1);
		// buff needs room for 8 bytes even for a datagram, since the CRLF is written in every case
		// and only the returned length leaves it out.
		buff[6] = 13;
		buff[7] = 10;
		// 6 bytes for UDP (the key, four marker bytes and the type), 8 with the CRLF for a stream.
		return udp ? 6 : 8;
	}

	// The type of the key packet that b starts with, or 0.
	int detectKeyPacket(byte[] b, int len) {
		// b[5] is a signed byte, so only the types 1 to 3 pass. Anything shorter than 6 bytes is
		// not a key packet.
		return len >= 6 && bytesToText(b, 1, 4).equals("Da6A") && b[5] >= 1 && b[5] <= 3 ? b[5] : 0;
	}

	// The HTTP proxy for target: the one set, else the one Java's proxy selector picks for an
	// https connection to it (https.proxyHost and https.proxyPort, or the system's proxy).
	String getProxyHost(String setting, String target) {
		// A set host wins. With none set and no HTTP proxy selected, the answer is the empty
		// setting.
		InetSocketAddress a = setting.length() > 0 ? null : selectProxy(target);
		return a == null ? setting : hostOf(a);
	}

	int getProxyPort(int setting, String target) {
		InetSocketAddress a = setting > 0 ? null : selectProxy(target);
		// A port above 0 wins. 0 asks the selector, and stays 0 when the selector picks none.
		return a == null ? setting : a.getPort();
	}

	InetSocketAddress selectProxy(String target) {
		try {
			// Only HTTP proxies count; DIRECT and SOCKS entries are passed over.
			for (Proxy p : ProxySelector.getDefault().select(new URI("https://" + target)))
				if (p.type() == Proxy.Type.HTTP) return (InetSocketAddress) p.address();
		} catch (Throwable e) {
			logException(4, "proxy select", e);
		}
		return null;
	}

	// No dialog asks for the proxy's user and password (config.asyncneedproxyauthui has no
	// reader): they come from the settings proxyusername and proxypassword.
	boolean canAskProxyAuth() { return false; }

	// -----------------------------------------------------------------------
	// Licence and API server, HTTP, DNS, files, video and the device's state
	// -----------------------------------------------------------------------

	// The licence server (licenseserveraddress) is asked about the key. No answer makes a key valid
	// here, since how a granted licence reads is not known: the check ends refused (licenseState 1)
	// with the answer as the reason, and the licence level stays as it was (0, the demo).
	void checkLicense(String key) {
		String url = getString("licenseserveraddress", "");
		// Both values are URL-encoded into a POST body. Without licenseserveraddress no request
		// goes out.
		String answer = url.length() > 0 ? httpRequest(url, "key=" + urlEncode(key) + "&product=" + urlEncode(productName)).trim() : "";
		lccError = answer.length() > 0 ? answer : "no answer from the licence server";
		// Every check ends refused, whatever the answer.
		licenseState = 1;
		log(2, "WARNING,license refused: " + lccError);
	}

	// Where the phone is, as the API server tells (TASK_CHECK_GEO); asked once unless forced.
	void checkGeo(boolean force) {
		// Without an API server nothing is asked; a known location is kept unless forced.
		if (apiServer.length() < 1 || (!force && geoLocation.length() > 0)) return;
		geoLocation = httpRequest(apiServer, "action=geo").trim();
		if (logLevel >= 5) log(5, "EVENT,geolocation is " + geoLocation);
	}

	// A GET when data is empty, else a POST of data; the answer's text, or "" when none came.
	String httpRequest(String url, String data) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
			// Ten seconds to connect and twenty to read, so a server that never answers does not
			// hold the calling thread indefinitely.
			c.setConnectTimeout(10000);
			c.setReadTimeout(20000);
			// setDoOutput makes HttpURLConnection send a POST.
			if (data.length() > 0) {
				c.setDoOutput(true);
				try (OutputStream out = c.getOutputStream()) {
					out.write(toBytes(data));
				}
			}
			// An error status makes getInputStream throw, so a 4xx or 5xx answer ends as "", the
			// same as no answer.
			try (InputStream in = c.getInputStream()) {
				return new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
		} catch (Throwable e) {
			logException(2, "httprequest " + url, e);
			return "";
		}
	}
	/**
	 * A space becomes '+'.
	 */
	static String urlEncode(String s) { return URLEncoder.encode(s, StandardCharsets.UTF_8); }

	// Which of the numbers (comma-separated) the API server knows (TASK_API_REQUEST): its answer
	// lists them, each as "number:...".
	String requestServerContacts(String request) {
		if (apiServer.length() < 1) return "";
		return httpRequest(apiServer, "action=contacts&numbers=" + urlEncode(request)).trim();
	}

	// A key the user typed (task 6); none means the user gave up, which switches to the demo.
	void handleLicenseKeyInput(String key) {
		// A key of only spaces counts as none.
		if (key.trim().length() > 0) {
			licenseId = key.trim();
			checkLicense(licenseId);
		} else {
			demoOnAbort = 1;
			licenseState = 1;
		}
		// The outcome is shown in both cases.
		new WorkerThread(this, WorkerThread.TASK_LCC_ERR_DISPLAY);
	}


	// Why the licence was refused (task 21), as the licence server answered; asked when no check ran.
	void displayLccError() {
		// When the user gave up, nothing is asked. Without a reason yet, the licence server is
		// asked first.
		if (demoOnAbort != 1 && lccError.length() < 1) checkLicense(licenseId);
		String text = demoOnAbort == 1 ? "Switched to demo mode (on user abort)" : "License verification failed: " + lccError;
		log(2, "WARNING," + text);
		// The dialog shows only with a GUI; without one, the log line is all.
		if (hasGui) JOptionPane.showMessageDialog(null, text, "Invalid license", JOptionPane.ERROR_MESSAGE);
	}

	// tlsclientcertfile may be a URL (TASK_TLS_CERT_DOWNLOAD): the key store is fetched into the
	// work folder, and the copy is used from then on. A copy already there is taken unless forced.
	synchronized void downloadTlsCert(boolean force) {
		// Only http and https addresses are fetched. After a fetch the path names the local copy,
		// so later calls return here.
		if (!clientCertPath.toLowerCase(Locale.ENGLISH).startsWith("http")) return;
		File copy = new File(workDir, "tlsclientcert");
		try {
			if (force || !copy.exists()) {
				URLConnection c = new URL(clientCertPath).openConnection();
				initTls();
				if (c instanceof HttpsURLConnection && sslContext != null) ((HttpsURLConnection) c).setSSLSocketFactory(sslContext.getSocketFactory());
				try (InputStream in = c.getInputStream()) {
					Files.copy(in, copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
				if (logLevel >= 5) log(5, "EVENT,tls cert downloaded from " + clientCertPath);
			}
			// Set also when the copy was already there and nothing was fetched.
			clientCertPath = copy.getPath();
		} catch (Throwable e) {
			logException(2, "downloadtlscert " + clientCertPath, e);
		}
	}

	// The SIP server of a domain from its SRV records (_sip._udp for the transport (mode) UDP,
	// _sip._tcp for TCP, _sips._tcp for TLS): the target of the lowest priority, and of the highest
	// weight among those, as host:port; "" when there is none.
	String lookupSrv(String host, boolean force, int mode) {
		String best = "";
		int bestPriority = Integer.MAX_VALUE, bestWeight = -1;
		// mode 2 asks _sips._tcp, mode 1 _sip._tcp, and any other mode _sip._udp.
		for (String r : dnsQuery((mode == 2 ? "_sips._tcp." : mode == 1 ? "_sip._tcp." : "_sip._udp.") + host, "SRV", force)) {
			String[] f = r.split(" ");
			int priority = parseInt(f[0], 0), weight = parseInt(f[1], 0);
			// The lowest priority wins, and within it the highest weight. On a full tie the record
			// met first stays. For example, "10 60 5060 a." and "5 0 5070 b." give b:5070.
			if (priority < bestPriority || priority == bestPriority && weight > bestWeight) {
				bestPriority = priority;
				bestWeight = weight;
				// The trailing dot of the target is dropped: "sip.example.com." with port 5060
				// gives "sip.example.com:5060".
				best = f[3].replaceAll("\\.$", "") + ":" + f[2];
			}
		}
		return best;
	}

	// The first A record of a host straight from the DNS, without the hosts file.
	String resolveHostAlt(String host, boolean force, int mode) {
		List<String> a = dnsQuery(host, "A", force);
		// The first record in the order of the DNS answer; "" when there is none.
		return a.isEmpty() ? "" : a.get(0);
	}

	// The address of a host through the system's resolver (the hosts file, then the DNS), which
	// keeps the answers itself; an A record is the same for every transport (mode).
	String resolveHost(String host, boolean force, int mode) {
		try {
			// An IP literal comes back as it is, without a lookup. force and mode have no effect
			// here.
			return InetAddress.getByName(host).getHostAddress();
		} catch (Throwable e) {
			if (logLevel >= 5) log(5, "EVENT,cannot resolve " + host + ": " + e);
			return "";
		}
	}

	String resolveHost(String host) { return resolveHost(host, false, 0); }

	// The local address that the system routes toward knownip (no packet goes out).
	String getLocalIpFromGoogle() {
		// Without knownip or a SIP engine the answer is "".
		return knownIp.length() < 1 || phoneEngine == null ? "" : phoneEngine.localAddressFor(knownIp);
	}

	void writeTextFile(String text, String fileName, boolean append) {
		// UTF-8 whatever the system charset; append false replaces the file.
		try (FileWriter w = new FileWriter(fileName, StandardCharsets.UTF_8, append)) {
			w.write(text);
		} catch (Throwable e) {
			logException(2, "writetextfile " + fileName, e);
		}
	}

	// Mode 1 appends.
	void writeBinaryFile(byte[] data, int mode, String fileName) {
		// Any mode other than 1 replaces the file.
		try (OutputStream out = new FileOutputStream(fileName, mode == 1)) {
			out.write(data);
		} catch (Throwable e) {
			logException(2, "writebinaryfile " + fileName, e);
		}
	}

	// An H.264 SPS (base64, as sprop-parameter-sets gives it): its profile, chroma format and
	// level in ffmpeg's words; level 1b is "1" and "b".
	boolean parseSps(String sprop) {
		try {
			byte[] b = Base64.getDecoder().decode(sprop.trim());
			// The low five bits of the first byte are the NAL unit type, and 7 is an SPS. Fewer
			// than four bytes cannot hold the profile, the constraint flags and the level.
			if (b.length < 4 || (b[0] & 0x1f) != 7) return false;
			// b[1] is profile_idc and b[3] is level_idc; b[2] holds the constraint flags.
			int profile = b[1] & 0xff, level = b[3] & 0xff;
			// Only 66, 100, 110, 122 and 244 are told apart. Every other profile, 77 and 88
			// included, is named main.
			spsProfile = profile == 66 ? "baseline" : profile == 100 ? "high" : profile == 110 ? "high10" : profile == 122 ? "high422" : profile == 244 ? "high444" : "main";
			// 4:2:2 for profile 122 and 4:4:4 for profile 244; every other profile is taken as
			// 4:2:0.
			spsPixelFormat = profile == 122 ? "yuv422p" : profile == 244 ? "yuv444p" : "yuv420p";
			// Level 11 with the constraint_set3 flag (0x10 of the flags byte) is level 1b, not
			// 1.1.
			spsLevelExtra = level == 11 && (b[2] & 0x10) != 0 ? "b" : "";
			// level_idc 31 gives "3.1", 40 gives "4.0" and 9 gives "0.9".
			spsLevel = spsLevelExtra.length() > 0 ? "1" : intToStr(level / 10) + "." + intToStr(level % 10);
			return true;
		} catch (Throwable e) {
			// Base64 that cannot be decoded throws IllegalArgumentException, which ends here as
			// false and leaves the sps fields as they were.
			return false;
		}
	}

	// The webcams that TASK_GET_VIDEO_DEVICES found, a line each; refresh (or no list yet) runs it again.
	String listVideoDevices(int mode, boolean refresh) {
		// The new lister runs separately, so this call answers with the list as it stands, and a
		// refresh shows on a later call.
		if (refresh || webcamNames == null) new WorkerThread(this, WorkerThread.TASK_GET_VIDEO_DEVICES);
		synchronized (webcamLock) {
			// Read under webcamLock. Lines are joined with CRLF, and the "NoWebcamFound" entry
			// becomes "", so no webcam gives an empty answer.
			return webcamNames == null ? "" : String.join("\r\n", webcamNames).replace("NoWebcamFound", "");
		}
	}

	// ffmpeg (else ffplay) as ffmpegpath (ffplaypath) gives it, else the first on the PATH, else
	// its bare name.
	String getFfmpegPath(boolean ffmpeg) {
		String path = ffmpeg ? ffmpegPath : ffplayPath, name = (ffmpeg ? "ffmpeg" : "ffplay") + (isWindows() ? ".exe" : "");
		if (path.length() > 0) return path;
		// An unset PATH becomes the text "null", which names no folder, so the search finds
		// nothing.
		for (String dir : String.valueOf(System.getenv("PATH")).split(File.pathSeparator))
			if (new File(dir, name).canExecute()) return new File(dir, name).getPath();
		log(3, "WARNING," + name + " not found");
		// The bare name is left for the system to find when the process starts.
		return name;
	}

	// The video codecs by their SDP names; a codec's id (getCodecId) is -1020 less its place.
	static final List<String> VIDEO_CODECS = Arrays.asList("H264", "MP4V-ES", "H263", "H261", "THEORA", "VP8", null, "MPV", "VP9", "H265");

	/**
	 * The place in VIDEO_CODECS gives the id: H264 -1020, MP4V-ES -1021, up to H265 -1029. Other
	 * ids give "". Place 6 is empty, so codecName(-1026) gives null and no name maps to it.
	 */
	String codecName(int id) { return id <= -1020 && id > -1020 - VIDEO_CODECS.size() ? VIDEO_CODECS.get(-1020 - id) : ""; }

	int getCodecId(String codec) {
		// The name is matched in upper case: "vp8" gives -1025.
		int i = VIDEO_CODECS.indexOf(codec.toUpperCase());
		return i < 0 ? -1 : -1020 - i;
	}

	// The payload type of a video codec: the peer's rtpmap for it, else the one set (h264_payload,
	// ...), else 96 and on.
	int getPayloadType(String codec) {
		int p = videoEndpoint != null && videoEndpoint.sdp != null ? videoEndpoint.sdp.payloadOf(codec) : -1;
		int i = VIDEO_CODECS.indexOf(codec.toUpperCase());
		// The same order as VIDEO_CODECS; codecs without a setting have 0 here.
		int[] set = {h264Payload, mpeg4Payload, h263Payload, 0, 0, vp8Payload, 0, 0, vp9Payload, h265Payload};
		// The peer's choice comes first, then the setting when it is above 0, then 96 plus the
		// place: VP8 with no setting gives 101, THEORA 100.
		return p >= 0 ? p : i < 0 ? -1 : set[i] > 0 ? set[i] : 96 + i;
	}

	// A video request of TASK_START_FFPLAY: the SDP file that ffplay plays, the call's video as its
	// receiver hands it on to videoLocalPort on this host.
	void handleVideoRequest(Object endpoint, int type, String target, String extra) {
		if (logLevel >= 5) log(5, "EVENT,video request " + intToStr(type) + " " + extra);
		int p = getPayloadType(receiveVideoCodec);
		String pt = intToStr(p), fmtp = getFmtp(videoEndpoint, p);
		writeTextFile("v=0\r\no=- 0 0 IN IP4 127.0.0.1\r\ns=" + productName + "\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\nm=video " + intToStr(videoLocalPort) + " RTP/AVP " + pt
				+ "\r\na=rtpmap:" + pt + " " + receiveVideoCodec + "/90000\r\n" + (fmtp.length() > 0 ? "a=fmtp:" + pt + " " + fmtp + "\r\n" : ""), workDir + pathSeparator + playSdpFile, false);
	}

	// What the peer's SDP asks of its video stream; 0 or "" where it says nothing.
	String getFmtp(VideoEndpoint endpoint, int payload) {
		// For payload 96, the value after "a=fmtp:96 ".
		return endpoint == null || endpoint.sdp == null ? "" : endpoint.sdp.value("a=fmtp:" + intToStr(payload) + " ");
	}

	String fmtpParam(VideoEndpoint endpoint, int payload, String name) {
		for (String p : getFmtp(endpoint, payload).split(";"))
			if (p.trim().startsWith(name + "=")) return p.trim().substring(name.length() + 1);
		return "";
	}

	int getPacketizationMode(VideoEndpoint endpoint, int payload) { return parseInt(fmtpParam(endpoint, payload, "packetization-mode"), 0); }

	// all: every parameter set, else the first (the SPS).
	String getSpropParams(VideoEndpoint endpoint, int payload, boolean all) {
		String sets = fmtpParam(endpoint, payload, "sprop-parameter-sets");
		// The sets are comma-separated; without all, the text before the first comma.
		return all ? sets : substringBefore(sets, ",", false);
	}

	// b=AS, in kbit/s.
	int getMaxBitrate(VideoEndpoint endpoint, int payload) { return endpoint == null || endpoint.sdp == null ? 0 : parseInt(endpoint.sdp.value("b=AS:"), 0); }

	// a=framerate, whole frames.
	int getMaxFps(VideoEndpoint endpoint, int payload) { return endpoint == null || endpoint.sdp == null ? 0 : parseInt(endpoint.sdp.value("a=framerate:").split("\\.")[0], 0); }

	// The preset of TASK_START_FFMPEG (video_quality): 1-2 176x144, 3-4 320x240, 5-6 640x480, 10
	// 1600x1200, 11-12 1080p, 13-17 1440p, 18 on 2160p, else 720p.
	int getVideoProfile(VideoEndpoint endpoint, int payload) { return videoQuality; }

	// The app asks for a fresh look (PhoneApi.refreshCommon): the network check, forced, so that a
	// registered account registers again.
	void refresh() { checkInternet(false, true); }

	// The app tells when the device goes idle (in the background, the screen off); reason names
	// the caller, and force sets the state again.
	boolean setIdle(boolean idle, int reason, boolean force) {
		// The same state without force changes and logs nothing. The answer is true in every case.
		if (deviceIdle == idle && !force) return true;
		deviceIdle = idle;
		if (logLevel >= 5) log(5, "EVENT,device idle " + boolToStr(idle) + " (" + intToStr(reason) + ")");
		return true;
	}

	// 0 without a network (no interface up but loopback), 1 online, 2 online and registered.
	int getOnlineState() {
		// A link without a registered SIP engine gives 1.
		if (getLinkState() < 1) return 0;
		return phoneEngine != null && phoneEngine.registered ? 2 : 1;
	}
}
