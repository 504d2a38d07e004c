/*
 * Converts between 16-bit PCM byte buffers and GSM frames: 160 samples (320 bytes) of PCM per
 * 33-byte frame. The encoder and decoder are created lazily on first use and then reused, so one
 * instance carries codec state across calls. Both methods return the number of bytes written, or 0
 * after logging a bad length.
 */
package quarivia;

import org.tritonus.lowlevel.gsm.Encoder;
import org.tritonus.lowlevel.gsm.GSMDecoder;

public class GsmCodec {

	private Encoder gsmEncoder = null;	
	  
	private GSMDecoder gsmDecoder = null;
	private short[] pcmFrame = null;
	private byte[] gsmFrame = null;
	PhoneEngine2 logger = null;

	public GsmCodec(PhoneEngine2 logger) {
		this.logger=logger;
	}


	/**
	 * pcmLen must be a positive multiple of 320, and gsm needs 33 bytes per frame, so pcmLen 640
	 * yields 66. Any Throwable is logged and 0 is returned.
	 */
	public int encodePcm(byte[] pcm, int pcmLen, byte[] gsm) {
	    int gsmLen = 0;
		int srcIndex = 0;
		int destIndex = 0;
		int inputSize = 160*2;
		try {
			if (pcmLen < inputSize || pcmLen % inputSize != 0) {
				logger.log(3,"ERROR,invalid pcm to gsm packet length");
			    return gsmLen;
			}

			if (gsmEncoder == null) {
				gsmEncoder = new Encoder();
				pcmFrame = new short[160];
				gsmFrame = new byte[33];
			}
			while (srcIndex < pcmLen) {
				for (int f=0; f < pcmFrame.length; f++) {
					pcmFrame[f] = PcmSampleReader.readShort(pcm, srcIndex + f*2, false);
				}
				gsmEncoder.encode(pcmFrame, gsmFrame);
				System.arraycopy(gsmFrame, 0, gsm, destIndex, gsmFrame.length);
				srcIndex += inputSize;
				destIndex += gsmFrame.length;
			 
			}
			gsmLen = destIndex;				 
		} catch (Throwable t) {
			logger.logException(3, "gsmencode", t);

		}
		return gsmLen;

	}
	  
	/**
	 * gsmLen 66 decodes to 640 bytes, so pcm needs 320 bytes for each 33 input bytes. If decoding
	 * fails mid-loop, the bytes decoded so far are returned.
	 */
	public int decodeGsm(byte[] gsm, int gsmLen, byte[] pcm) {
		int pcmLen = 0;
		// Progress marker included in the exception log to show which step failed.
		int i = 0;
		int srcIndex = 0;
		int destIndex = 0;
		int frameSize = 0;
		try {
			i = 1;
			if ((gsmLen % 33) == 0) {
			  frameSize = 33;
			} else if ((gsmLen % 32) == 0) {
			  frameSize = 32;
			}
			if (gsmLen < 32 || frameSize < 32) {
			  logger.log(3,"ERROR,invalid gsm to pcm packet length " + PhoneEngine2.intToString(gsmLen));
			  return pcmLen;
			}
			if (gsmDecoder == null) {
				i = 2;
				gsmDecoder = new GSMDecoder();
				if (gsmDecoder == null) {
					logger.log(3,"ERROR,failed to init gsm codec " + PhoneEngine2.intToString(gsmLen));
					return pcmLen;
				}
			}
			i = 3;
			while (srcIndex < gsmLen) {
				i = 4;
				gsmDecoder.decode(gsm, srcIndex, pcm, destIndex, false);
			   	srcIndex += 33;
		    	destIndex += 320;			 
			}
			i = 5;
			pcmLen = destIndex;
		} catch (Throwable t) {
			logger.logException(3, "gsmdecode " + PhoneEngine2.intToString(gsmLen) + " " + PhoneEngine2.intToString(frameSize) + " " + PhoneEngine2.intToString(i) + " " + PhoneEngine2.intToString(srcIndex) + " " + PhoneEngine2.intToString(destIndex), t);
			pcmLen = destIndex;
		}
		return pcmLen;
	}

}
