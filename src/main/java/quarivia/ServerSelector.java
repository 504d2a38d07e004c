/*
 * Keeps the server type being tried plus try, connect and working counters, stored as engine int
 * settings. Each counter is read and written twice, once under a key built from sessionId and once
 * under that key extended by engine.getAddressKey. nextServer moves the current type on to the
 * backup server or to a finished type, and serverTypeName and isFinishedServer read the result.
 */
package quarivia;

// Holds the server selection state and the connection statistics of a server.

public class ServerSelector {
	/**
	 * MAIN_FIN and BACKUP_FIN mark a finished try, as tested by isFinishedServer and
	 * isFinishedType.
	 */
	public static final int SRV_UNKNOWN=0;
	public static final int SRV_MAIN_FIN=1;
	public static final int SRV_BACKUP_FIN=2;
	public static final int SRV_MAIN=3;
	public static final int SRV_ALTIP=4;
	public final static int SRV_BACKUP=5;
	public final static int SRV_JPROXY_BUILTIN=6;
	public final static int SRV_JPROXY_DYNAMIC=7;

	public final static int SRV_MAX=8;

	boolean started=false;

	int serverType =SRV_UNKNOWN;
	/**
	 * Holds the type before the last nextServer call, for its log line; -3 until the first call.
	 */
	int previousServerType=-3;
	String cachedStatus="";

	String sessionId="";

	byte[] keyBytes=null;

	int lastSuccessType=-1;
	int lastTryType=-1;

	int failCount=-1;
	int serverIndex=-1;
	String host="";
	String lastAddress="";

	int tryCount=0;
	int connectFails=0;
	int connectCount=0;
	int workingCount=0;

	int lastServerIndex=-1;
	int lastServerChoice=-1;

	PhoneEngine2 engine=null;

	static int instanceCount=0;
	int instanceId=0;

	public ServerSelector(PhoneEngine2 engine_){
		engine=engine_;

		instanceCount++;
		instanceId=instanceCount;
	}


	// Reloads the stored counters and scales them down when they grow too large.
	void decayStats(){
		// The address-specific read comes last, so its values are the ones left in the fields.
		readStats(false);
		readStats(true);


		// connectCount and workingCount are scaled together once either passes ±40; e.g. 45 and 10
		// become 15 and 3, while tryCount is never scaled.
		if(connectCount>40 || connectCount<-40 || workingCount>40 || workingCount<-40){
			connectCount/=3;
			workingCount/=3;
		}
	}

	void readStats(boolean withAddress){
		// Keys look like encv2_srv_<sessionId>_stat_connect, or with the address key inserted
		// before stat_.
		String statRoot="encv2_srv_"+sessionId+"_";

		if(withAddress) statRoot+=engine.getAddressKey()+"_";

		tryCount=engine.readIntSetting(statRoot+"stat_trycount",tryCount);
		connectCount=engine.readIntSetting(statRoot+"stat_connect",connectCount);
		workingCount=engine.readIntSetting(statRoot+"stat_working",workingCount);
	}

	void saveStats(){
		writeStats(false);
		writeStats(true);
	}

	void writeStats(boolean withAddress){
		String statRoot="encv2_srv_"+sessionId+"_";

		if(withAddress) statRoot+=engine.getAddressKey()+"_";

		engine.writeIntSetting(statRoot+"stat_trycount",tryCount);
		engine.writeIntSetting(statRoot+"stat_connect",connectCount);
		engine.writeIntSetting(statRoot+"stat_working",workingCount);
	}

	/**
	 * Only connectCount and workingCount are zeroed; tryCount keeps its value, and both key sets
	 * are written.
	 */
	void resetStats(){
		connectCount=0;
		workingCount=0;
		saveStats();
	}

	// The server of this try gave no answer: the main server (or its other address) hands on to the
	// backup server when one is set; else the try is finished and the next one starts at the main server.
	boolean nextServer(){
		previousServerType=serverType;
		// Any type other than SRV_BACKUP, SRV_UNKNOWN included, moves to the backup when
		// PhoneEngine2.backupServer is non-empty.
		if (serverType!=SRV_BACKUP && PhoneEngine2.backupServer.length()>0) serverType=SRV_BACKUP;
		else serverType=serverType==SRV_BACKUP ? SRV_BACKUP_FIN : SRV_MAIN_FIN;
		engine.log(3,"EVENT,no answer from "+serverTypeName(previousServerType)+", next "+currentServerTypeName());
		// True only when the backup server is next; false means the try is finished.
		return serverType==SRV_BACKUP;
	}

	String currentServerTypeName(){
		return serverTypeName(-1);
	}

	String serverTypeName(int type){
		// Any argument outside 1 to 7, such as the -1 from currentServerTypeName, names the
		// current type instead.
		if (type<=0 || type>=SRV_MAX) type=serverType;

		switch(type){
		case SRV_UNKNOWN:
			return "SRV_UNKNOWN";
		case SRV_MAIN_FIN:
			return "SRV_MAIN_FIN";
		case SRV_BACKUP_FIN:
			return "SRV_BACKUP_FIN";
		case SRV_MAIN:
			return "SRV_MAIN";
		case SRV_ALTIP:
			return "SRV_ALTIP";
		case SRV_BACKUP:
			return "SRV_BACKUP";
		case SRV_JPROXY_BUILTIN:
			return "SRV_JPROXY_BUILTIN";
		case SRV_JPROXY_DYNAMIC:
			return "SRV_JPROXY_DYNAMIC";
		case SRV_MAX:
			return "SRV_MAX";
		default:
			return "SRV_INVALID";
		}
	}

	boolean isFinishedServer(){
		if (serverType==SRV_MAIN_FIN || serverType==SRV_BACKUP_FIN) return true;
		return false;
	}

	/**
	 * The same test as isFinishedServer, applied to any given type value.
	 */
	static boolean isFinishedType(int type){
		if (type==SRV_MAIN_FIN || type==SRV_BACKUP_FIN) return true;
		return false;
	}

}
