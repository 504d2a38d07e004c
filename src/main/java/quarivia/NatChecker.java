/*
 * Runs a one-shot UDP probe on its own thread. It binds an even local port, may wait for the
 * Mediaench helper's UPnP setup, then sends a fixed request to one or two servers and parses the
 * public address:port they report back. All results go into fields of the shared PhoneEngine2
 * (stunIp, publicIp, publicPort, natMatch, natPort, natCheckState and others). run() drives
 * detectNat() and marks the engine when it finishes. terminate() may be called from another
 * thread: it sets stopped and closes the socket, which breaks a blocked receive.
 */
package quarivia;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

public class NatChecker extends Thread {
	InetAddress address = null;
	PhoneEngine2 phone = null;
	/**
	 * Set by terminate() and checked between bind attempts, DNS lookups, sends and receives, so
	 * the probe can leave early.
	 */
	boolean stopped = false;
	/**
	 * Bound in detectNat(). It is closed at the end of detectNat() or by terminate(), and is null
	 * when no socket is held.
	 */
	DatagramSocket socket = null;
	/**
	 * When true, detectNat() skips the wait for Mediaench to reach state 2 but still reads its
	 * state afterwards to record UPnP success or failure.
	 */
	boolean skipMediaenchWait = false;

	public NatChecker(PhoneEngine2 phone) {
		setName("Natcheck");
		this.phone = phone;
	}

	/**
	 * natCheckStarted holds the start time while the probe runs and is set to 1 afterwards.
	 * natCheckThread is cleared on the engine. If anything throws before that point, the Throwable
	 * is swallowed and natCheckStarted keeps the start time.
	 */
	public void run() {
		try {
			phone.registerThread("natcheck");
			if (phone != null)
				phone.natCheckStarted = PhoneEngine2.now();
			detectNat();
			if (phone != null) {
				phone.natCheckStarted = 1;
				phone.natCheckThread = null;
			}
		} catch (Throwable t) {
		}
	}

	/**
	 * Closing the socket makes a pending receive() in detectNat() throw. That loop treats this as
	 * no packet, then sees stopped and breaks.
	 */
	public void terminate() {
		try {
			stopped = true;
			if (socket != null) {
				log(5, "EVENT,udp nat terminated");
				try {
					socket.close();
				} catch (Throwable e) {
				}
				socket = null;
			}
		} catch (Throwable t) {
		}
	}

	/**
	 * Levels 0 and 1 are always forwarded; higher levels are forwarded only up to phone.logLevel.
	 * Callers also gate on phone.debugLevel before building long messages.
	 */
	void log(int level, String message) {
		if (phone != null) {
			if (level <= 1 || level <= phone.logLevel) {
				message += " [stun natcheck]";
				phone.log(level, message);
			}
		}
	}

	public void detectNat() {
		// Starts true so an early return or an exception before the probe loop does not set
		// noStunResponse. It is reset to false just before the first send.
		boolean anyresp = true;
		try {
			socket = null;
			int portSource = 0;
			// initStep records the last step reached and is put into exception log lines to show
			// where a failure happened.
			int initStep = 0;
			try {
				initStep = 1;
				phone.natCheckState = 1;
				portSource = 0;
				int localPort = 0;
				// Port sources are tried in this order. Values above 70 win over small positive
				// ones, and sipPort 16100 is never used. portSource records the branch taken, for the log
				// only.
				if (phone.randomLocalPort) {
					localPort = phone.randomInt(
							10000, 20000);
					portSource = 1;
				} else if (phone.sipPort > 70 && phone.sipPort != 16100) {
					localPort = phone.sipPort;
					portSource = 2;
				} else if (phone.preferredPort > 70) {
					localPort = phone.preferredPort;
					portSource = 3;
				} else if (phone.natPort > 1024) {
					localPort = phone.natPort;
					portSource = 4;
				} else if (phone.sipPort > 0 && phone.sipPort != 16100) {
					localPort = phone.sipPort;
					portSource = 5;
				} else if (phone.preferredPort > 0) {
					localPort = phone.preferredPort;
					portSource = 6;
				} else if (phone.lastLocalPort > 0) {
					localPort = phone.lastLocalPort;
					portSource = 7;
				} else if (phone.publicPort > 0) {
					localPort = phone.publicPort;
					portSource = 8;
				} else {
					if (phone.wideRandomPort || PhoneEngine2.forceWideRandomPort) {
						localPort = phone.randomInt(
								10000, 63000);
						portSource = 9;
					} else {
						localPort = phone.randomInt(
								10000, 20000);
						portSource = 10;
					}
					if (localPort % 2 != 0)
						localPort++;
				}
				initStep = 2;
				// Every source is rounded up to an even port. For example, sipPort 5061 becomes
				// 5062.
				if (localPort % 2 != 0)
					localPort++;
				boolean createdSocket = false;
				boolean anyError = false;
				int finalLocalPort = localPort;
				// try up to 15 even ports starting at the chosen one
				for (int bindPort = localPort; bindPort < localPort + 30; bindPort += 2) {
					try {
						// The first port that binds wins, because the break after the try ends the
						// loop. On a bind error the loop moves to the next even port unless
						// stopped is set. For example, from 5062 it tries 5062, 5064 and so on up
						// to 5090.
						socket = new DatagramSocket(bindPort);
						if (bindPort == localPort)
							socket.setReuseAddress(true);
						if (phone.debugLevel >= 3)
							log(3, "EVENT"
									+ ",udp nat bind to port "
									+ PhoneEngine2.intToStr(bindPort) + " (byf: " + PhoneEngine2.intToStr(portSource) + ")");
						finalLocalPort = bindPort;
						createdSocket = true;
					} catch (Throwable e) {
						if (phone.debugLevel >= 3)
							phone.logException(3,
									"udp nat bind ("
											+ PhoneEngine2.intToStr(bindPort) + "/" + PhoneEngine2.intToStr(portSource) + ")",
									e);
						anyError = true;
						if (!stopped)
							continue;
					}
					// Reached after a successful bind, or after a failed bind when stopped is set;
					// in that case createdSocket stays false.
					break;
				}
				// Logged only when at least one earlier port failed, to show where the bind
				// finally landed.
				if (anyError && createdSocket && phone.debugLevel >= 3)
					log(3, "EVENT,udp nat bind succ to port "
							+ PhoneEngine2.intToStr(finalLocalPort) + " (byf: "
							+ PhoneEngine2.intToStr(portSource) + ")");
				localPort = finalLocalPort;
				// No port bound: natCheckState becomes 3 and the method returns before
				// noStunResponse is touched.
				if (!createdSocket) {
					socket = null;
					phone.natCheckState = 3;
					return;
				}
				// The bound port is stored as natPort. A later check therefore picks it as
				// portSource 4 when it is above 1024 and no earlier source applies.
				if (localPort > 0) {
					phone.natBoundPort = localPort;
					phone.natPort = localPort;
				}
				initStep = 3;
				try {
					initStep = 4;
					// UPnP handling runs only when it is enabled globally and allowed for this
					// engine. A Mediaench is created on first use and kept on the engine.
					if (PhoneEngine2.upnpEnabled > 0) {
						if (phone.isUpnpAllowed()) {
							initStep = 5;

							long upnpWait = PhoneEngine2.now();

							if (phone.mediaench == null)
								phone.mediaench = new Mediaench(phone, 0, true);

							// stat_mediaenchfailcount is a stored counter. At 17 or more, the
							// engine's wait time itself is set to zero; from 4 upward this run
							// does not wait. The code below raises it by one per failure only
							// while it is below 7, and resets it to 0 on success.
							int failCount = phone.getIntSetting(
									"stat_mediaenchfailcount", 0);
							if (failCount >= 17)
								phone.mediaenchWaitMs = 0;

							if (phone.mediaenchWaitMs > 0 && !skipMediaenchWait
									&& failCount < 4) {
								boolean firstWait = true;
								initStep = 6;
								// Polls every 100 ms. For example, mediaenchWaitMs 3000 allows at
								// most 30 polls. Polling ends early on the elapsed-time check,
								// when Mediaench reaches state 2, or when sleepMs returns false.
								for (int k = 0; k < phone.mediaenchWaitMs / 100; k++
								) {
									if (PhoneEngine2.now() - upnpWait > phone.mediaenchWaitMs) {
										break;
									}
									if (phone.mediaench.state >= 2)
										break;

									if (firstWait) {
										firstWait = false;
										if (phone.debugLevel >= 4)
											log(4, "EVENT"
													+ ",waiting for mediaench "
													+ "to load and init");
									}

									if (!PhoneEngine2.sleepMs(
											100))
										break;
								}
							}
							initStep = 7;
							// Mediaench state 5 or higher counts as UPnP success.
							if (phone.mediaench.state >= 5) {
								if (phone.debugLevel >= 4)
									log(4, "EVENT"
											+ ",mediaench upnp ok "
											+ PhoneEngine2.intToStr(phone.mediaench.state) + " " + PhoneEngine2.intToStr(
													Mediaench.upnpState));
								if (failCount > 0)
									phone.setIntSetting(
											"stat_mediaenchfailcount", 0);
							} else {
								if (phone.debugLevel >= 4)
									log(4, "EVENT"
											+ ",mediaench upnp fail "
											+ PhoneEngine2.intToStr(phone.mediaench.state) + " " + PhoneEngine2.intToStr(
													Mediaench.upnpState));
								if (failCount < 7)
									phone.setIntSetting("stat_mediaenchfailcount",
											failCount + 1);
							}
						}
					}
				} catch (Throwable e) {
					// A UPnP error is only logged; the probe goes on with the socket already
					// bound.
					phone.logException(2, "upnp nat inin ("
							+ PhoneEngine2.intToStr(initStep) + ")", e);
				}
				initStep = 8;
				byte[] request = PhoneEngine2.toBytes("GG2");
				// Replies longer than 1550 bytes are dropped below, so this buffer leaves room
				// beyond that limit.
				byte[] buf = new byte[1600];
				long sendStart = PhoneEngine2.now();
				int responseCount = 0;
				// Each receive waits at most 1.2 s, so a round without an answer costs about that
				// long.
				socket.setSoTimeout(1200);

				anyresp = false;
				String firstServer = "";
				String firstAnswer = "";
				List<InetAddress> queried = new ArrayList<InetAddress>();
				// With no stunServer configured, a name built from serverDomain is resolved. A
				// fixed address is used when that gives no valid IP.
				if (phone.stunServer.length() < 1) {
					phone.stunServer = phone.resolveHost(
							"mnt." + phone.serverDomain);
					if (!phone.isValidIp(phone.stunServer)) {
						phone.stunServer = "203.0.113.10";
					}
				}

				initStep = 9;
				int round = 0;
				// ask the servers for our public address until the NAT type is known
				for (round = 0; round < 5; round++) {
					initStep = 10;
					if (stopped)
						break;
					// With stunHost1 set, each round sends one request to it on port 44446 and, if
					// stunHost2 is set, one to that host on port 44447. Otherwise the configured
					// server and a second fixed host are used.
					if (PhoneEngine2.stunHost1.length() > 1) {
						initStep = 11;
						InetAddress host1 = InetAddress.getByName(PhoneEngine2.stunHost1);
						queried.add(host1);
						socket.send(new DatagramPacket(request, request.length, host1, 44446));
						initStep = 12;
						if (PhoneEngine2.stunHost2.length() > 1) {
							InetAddress host2 = InetAddress.getByName(PhoneEngine2.stunHost2);
							queried.add(host2);
							socket.send(new DatagramPacket(request, request.length, host2, 44447));
						}
						initStep = 13;
					} else {
						initStep = 14;
						int sent = 0;
						String stunIp1 = phone.resolveHost(phone.stunServer);
						if (stopped)
							break;
						initStep = 1401;
						if (!phone.isValidIp(stunIp1)) {
							stunIp1 = "203.0.113.10";
						}
						initStep = 1402;
						// firstServer holds the sender string of the first accepted answer. The
						// configured server is asked only while that string differs from
						// stunServer.
						if (!firstServer.equals(phone.stunServer)
						) {
							initStep = 1408;
							sent = 1;
							InetAddress ia = InetAddress.getByName(stunIp1);
							initStep = 1409;
							if (ia == null) {
								initStep = 1423;
							}
							// Every address sent to is recorded, because replies from any other
							// sender are ignored below.
							queried.add(ia);
							socket.send(new DatagramPacket(request, request.length, ia, 44446));
						}
						initStep = 1403;
						String stunIp2 = phone.resolveHost(
								"voipserver.example");
						if (stopped)
							break;
						initStep = 1404;
						if (!phone.isValidIp(stunIp2)) {
							stunIp2 = "203.0.113.11";
						}
						initStep = 1405;
						// The second host is asked until it has given the first answer. After
						// that, from round index 2 onward, the first IP is asked on port 44447
						// instead, unless the first answer came from the fixed first address.
						if (!firstServer.equals("203.0.113.11")) {
							sent = 1;
							initStep = 1406;
							InetAddress ia = InetAddress.getByName(stunIp2);
							initStep = 1410;
							if (ia == null) {
								initStep = 1421;
							}
							queried.add(ia);
							socket.send(new DatagramPacket(request, request.length, ia, 44447));
						} else if (round > 1) {
							if (!firstServer.equals("203.0.113.10")) {
								sent = 1;
								initStep = 1407;
								InetAddress ia = InetAddress.getByName(stunIp1);
								initStep = 1411;
								if (ia == null) {
									initStep = 1422;
								}
								queried.add(ia);
								socket.send(new DatagramPacket(request, request.length, ia, 44447));
							}
						}
						initStep = 15;
						// Nothing was sent this round, so the loop ends rather than waiting for an
						// answer.
						if (sent == 0) {
							break;
						}
					}
					if (stopped)
						break;
					initStep = 16;
					DatagramPacket packet = null;
					try {
						packet = new DatagramPacket(buf, buf.length);
						socket.receive(packet);
					} catch (Throwable t) {
						packet = null;
					}
					// sendStart is set only once, so this caps the whole exchange at 10 s.
					if (stopped || phone.stopping || PhoneEngine2.now() - sendStart > 10000)
						break;
					if (packet != null) {
						initStep = 17;
						// Any non-empty datagram refreshes lastUdpReceived and clears
						// udpTimeoutCount, even one from a sender that was not queried.
						if (packet.getLength() > 0) {
							phone.lastUdpReceived = PhoneEngine2.now();
							phone.udpTimeoutCount = 0;
						}
						if (packet.getLength() > 1550)
							continue;
						// An empty datagram ends the probe once more than 5 s have passed since
						// the first send. Before that, the loop moves to the next round, which
						// sends again.
						if (packet.getLength() < 1) {
							if (PhoneEngine2.now() - sendStart > 5000) {
								break;
							}
							PhoneEngine2.sleepMs(1);
							continue;
						}
						if (!queried.contains(packet.getAddress()))
							continue;
						initStep = 18;
						anyresp = true;
						String fromhost = phone.addressToString(packet.getAddress());
						int fromport = packet.getPort();
						String rest = PhoneEngine2.bytesToString(packet.getData(), 0, packet.getLength());
						initStep = 19;
						int isPos = rest.indexOf(" is ");
						String mappedIp;
						if (isPos > 0) {
							initStep = 20;
							rest = rest.substring(isPos + 4);
							mappedIp = rest.substring(0, rest.indexOf(':'));
							String portText = rest.substring(rest.indexOf(':') + 1, rest.indexOf(';'));
							initStep = 21;
							int keyPos = rest.indexOf(";k1= ");
							if (keyPos > 0) {
								try {
									// The k1 field is passed to decodeKey and the result is split
									// at '-'. Only values inside the ranges checked below are
									// stored, and the next version check is scheduled
									// randomBetween(5, 186) seconds later. Any parse error is
									// ignored.
									String k1 = rest.substring(keyPos + 5, rest.indexOf(";k2="));
									String version = phone.decodeKey(k1);
									int year = PhoneEngine2.parseInt(version.substring(0, version.indexOf('-')), 0);
									int week = PhoneEngine2.parseInt(version.substring(version.indexOf('-') + 1), 99);
									if (year > 2020 && year < 2070 && week >= 0 && week < 14) {
										phone.versionYear = year;
										phone.versionWeek = week;
										phone.versionCheckTime = PhoneEngine2.now() + 1000
												* phone.randomBetween(
														5, 186);
									}
								} catch (Throwable t) {
								}
							}
							initStep = 22;
							mappedIp = phone.normalizeIp(mappedIp, 10, false);
							int mappedPort = PhoneEngine2.parseInt(portText, 0);
							initStep = 23;
							// Rejects a zero port, text of three characters or fewer, addresses
							// starting with '0', loopback and the all-zero address.
							if (mappedPort > 0 && mappedIp.length() > 3
									&& mappedIp.charAt(0) != '0' && !mappedIp.equals("127.0.0.1") && !mappedIp.equals("0.0.0.0")
									&& phone.isValidIp(mappedIp)) {
								initStep = 24;
								responseCount++;
								phone.stunIp = mappedIp;
								phone.stunPort = mappedPort;
								phone.addKnownAddress(mappedIp);

								if (phone.debugLevel >= 6)
									log(6, "EVENT"
											+ ",stun answer received for local: " + phone.getLocalIp() + ":"
											+ PhoneEngine2.intToStr(localPort) + " as extern: "
											+ mappedIp + ":" + PhoneEngine2.intToStr(mappedPort) + " from server: "
											+ fromhost + ":" + PhoneEngine2.intToStr(
													fromport));
								else if (phone.debugLevel >= 5)
									log(5, "EVENT"
											+ ",stun answer received for local: " + phone.getLocalIp() + ":"
											+ PhoneEngine2.intToStr(localPort) + " as extern: "
											+ mappedIp + ":" + PhoneEngine2.intToStr(mappedPort) + " from server port: "
											+ PhoneEngine2.intToStr(fromport));

								initStep = 25;
								// With natMode 0 or below, or with natMode 1 or 3 when the mapped
								// port differs from the local port, the probe stops here. A
								// changed port also sets natMatch to 0.
								if (PhoneEngine2.natMode <= 0 || PhoneEngine2.natMode != 2 && PhoneEngine2.natMode < 4 && mappedPort != localPort) {
									if (mappedPort != localPort) {
										if (phone.debugLevel >= 3) {
											log(3, "EVENT,udp nat not "
													+ "simmetric. " + "local: " + phone.getLocalIp() + ":"
													+ PhoneEngine2.intToStr(localPort) + " public: " + mappedIp
													+ ":" + PhoneEngine2.intToStr(mappedPort) + " oldchanged: "
													+ phone.publicIp + ":" + PhoneEngine2.intToStr(phone.publicPort));
										}
										phone.natMatch = 0;
										if (PhoneEngine2.stunTimeoutMode == 1)
											PhoneEngine2.stunTimeoutMode = 0;
										break;
									}
									if (phone.debugLevel >= 3)
										log(3, "EVENT"
												+ ",udp nat skip stun detect");
									break;
								}
								initStep = 26;
								// The answer equals the public address already set. natMatch
								// becomes 2 when a different server repeated the first answer,
								// provided either the port was kept or natMode is 2. It also
								// becomes 2 in natMode 3 when the port was kept. natMode 4 or
								// higher gives 1. The loop then continues.
								if (mappedPort == phone.publicPort && mappedIp.equalsIgnoreCase(phone.publicIp)) {
									if (mappedPort == localPort && firstServer.length() > 0 && !firstServer.equals(fromhost)
											&& firstAnswer.equals(mappedIp + ":" + PhoneEngine2.intToStr(mappedPort))) {
										phone.natMatch = 2;
									} else if (PhoneEngine2.natMode == 2 && firstServer.length() > 0 && !firstServer.equals(fromhost)
											&& firstAnswer.equals(mappedIp + ":" + PhoneEngine2.intToStr(mappedPort))) {
										phone.natMatch = 2;
									} else if (PhoneEngine2.natMode == 3 && mappedPort == localPort) {
										phone.natMatch = 2;
									} else if (PhoneEngine2.natMode >= 4) {
										phone.natMatch = 1;
									}
									if (phone.debugLevel >= 3)
										log(3, "EVENT"
												+ ",stun addr is same as already changed addr: " + phone.publicIp
												+ ":" + PhoneEngine2.intToStr(phone.publicPort) + " match: " + PhoneEngine2.intToStr(
														phone.natMatch));
								} else if (PhoneEngine2.natMode >= 3
										|| firstServer.length() > 0 && !firstServer.equals(fromhost) && firstAnswer.equals(mappedIp + ":" + PhoneEngine2.intToStr(mappedPort))) {
									initStep = 27;
									if (phone.publicIp.length() < 4) {
										phone.detectedPublicIp = mappedIp;
										phone.publicIp = mappedIp;
									}
									if (phone.publicPort < 4
											&& (PhoneEngine2.natMode == 2 || PhoneEngine2.natMode >= 4 || localPort == phone.sipPort)) {
										phone.detectedPublicPort = mappedPort;
										phone.publicPort = mappedPort;
									}
									if (mappedIp.equalsIgnoreCase(phone.publicIp)) {
										phone.natMatch = 1;
										if (mappedPort == localPort
												|| phone.publicPort == mappedPort
										) {
											if (firstServer.length() > 0 && !firstServer.equals(fromhost) && firstAnswer.equals(mappedIp + ":" + PhoneEngine2.intToStr(mappedPort)))
												phone.natMatch = 2;
										}
									}
									if (phone.randomLocalPort == false)
										phone.lastLocalPort = localPort;
									initStep = 28;
									phone.addKnownAddress(mappedIp);
									phone.addKnownAddress(mappedIp + ":" + PhoneEngine2.intToStr(mappedPort));
									if (phone.debugLevel >= 3)
										log(3, "EVENT"
												+ ",udp nat detected public: " + mappedIp + ":" + PhoneEngine2.intToStr(
														mappedPort)
												+ " match: " + PhoneEngine2.intToStr(phone.natMatch) + " private: "
												+ phone.getLocalIp() + ":" + PhoneEngine2.intToStr(
														localPort)
												+ " public: " + phone.publicIp + ":" + PhoneEngine2.intToStr(
														phone.publicPort));
									break;
								} else if (PhoneEngine2.natMode >= 4) {
									initStep = 29;
									if (phone.publicIp.length() < 4) {
										phone.detectedPublicIp = mappedIp;
										phone.publicIp = mappedIp;
										phone.addKnownAddress(mappedIp);
									}
									if (PhoneEngine2.natMode >= 5 && phone.publicPort < 4) {
										phone.detectedPublicPort = mappedPort;
										phone.publicPort = mappedPort;
									}
									if (mappedIp.equalsIgnoreCase(phone.publicIp)) {
										phone.natMatch = 1;
									}
								} else if (firstAnswer.length() > 0 && !firstAnswer.equals(mappedIp + ":" + PhoneEngine2.intToStr(mappedPort))) {
									initStep = 30;
									if (phone.debugLevel >= 3)
										log(3, "EVENT"
												+ ",udp nat not stable. "
												+ "local: " + phone.getLocalIp() + ":"
												+ PhoneEngine2.intToStr(localPort) + " public: " + mappedIp
												+ ":" + PhoneEngine2.intToStr(mappedPort) + " oldchanged: "
												+ phone.publicIp + ":" + PhoneEngine2.intToStr(phone.publicPort));
									phone.natMatch = 0;
									if (PhoneEngine2.stunTimeoutMode == 1)
										PhoneEngine2.stunTimeoutMode = 0;
									break;
								}
								// The first valid answer is remembered so that a later answer from
								// another server can be compared with it.
								initStep = 31;
								firstServer = fromhost;
								firstAnswer = mappedIp + ":" + PhoneEngine2.intToStr(mappedPort);
								if (phone.debugLevel >= 3)
									log(3, "EVENT"
											+ ",udp nat from first server " + firstAnswer);
							}
						}
					}
					continue;
				}
				// Reached after a break or after 5 rounds. A thrown exception skips this line and
				// leaves natCheckState at 1.
				phone.natCheckState = 2;
			} catch (Throwable e) {
				if (phone != null)
					phone.logException(2, "udp nat in (" + PhoneEngine2.intToStr(initStep) + ") ", e);
				if (!stopped && phone != null) {
					// An exception whose message contains this text sets accessDenied on the
					// engine, unless the probe was stopped.
					if (e != null && e.getMessage() != null && e.getMessage().indexOf("cess deni") > 0) {
						phone.accessDenied = true;
					}
				}
			}
			// terminate() may already have closed the socket and set it to null; otherwise it is
			// closed here.
			if (socket != null) {
				socket.close();
				socket = null;
			}
		} catch (Throwable e) {
			if (phone != null)
				phone.logException(2, "udp nat ex ", e);
		}
		// noStunResponse is set only when the probe loop was reached and no reply from a queried
		// address got past the sender and length checks.
		if (!anyresp) {
			try {
				if (phone != null)
					phone.noStunResponse = true;
			} catch (Throwable t) {
			}
		}
	}
}
