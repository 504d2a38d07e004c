/*
 * engine.activeDnsLookups is raised under the engine's lock before engine.resolveAddress runs and
 * lowered again afterwards. A failing lookup is reported at level 2 before the counter is lowered.
 */
package quarivia;

// Runs a DNS lookup on its own thread.
public class DnsLookupThread extends Thread {
	PhoneEngine2 engine=null;
	String address="";

	public DnsLookupThread(PhoneEngine2 engine_,String address_) {
		setName("DNS");

		engine=engine_;
		address=address_;
	}

	public void run(){
		try{
			engine.registerThread("DNS");
			synchronized (engine) { engine.activeDnsLookups++; }
			try{
				engine.resolveAddress(address,false,true);
			}catch(Throwable ex){
				engine.reportException(2,"DNSThread",ex);
			}
			synchronized (engine) { engine.activeDnsLookups--; }

		}catch (Throwable ex){
        	PhoneEngine2.handleErrorMessage("FATALCATCH: g4v43wrfcw");
		}
	}
}
