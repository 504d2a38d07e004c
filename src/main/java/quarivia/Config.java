package quarivia;

/**
 * Where the signalling goes: the server (domain and port) and the next hop (the proxy, or the
 * server itself), as the SIP engine resolved them at its start.
 */
public class Config {
	/**
	 * route() fills these; proxyaddr and proxyport hold the next hop.
	 */
	String serverdomainandport = "";
	String serveraddr = "";
	int serverport = 0;
	String proxyaddr = "";
	int proxyport = 0;
	int asyncneedproxyauthui = 0;
}
