/*
 * Loads a native media library on a background thread and exposes its audio capture, playback,
 * echo processing and UPnP port-mapping entry points as Java methods. The constructor can start
 * the thread, whose run calls loadNative. loadNative tries system, local-path and web sources in
 * an order that depends on whether nativeLibUrl is set, then calls GInit and GetVersion and raises
 * state. Each wrapper checks state, and often version, before calling native code, and most of
 * them hold this instance's lock around the call. Static fields such as maxState, upnpState and
 * stopRequested, together with the ClientContext error counters, are shared by all instances and
 * read by isLibReady and canUseAudio. shutdown sets stopRequested, which ends the idle loop in
 * run.
 */
package quarivia;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Runs as its own thread so that library loading, which may include a network download, happens
 * off the caller's thread.
 */
public class Mediaench extends Thread
{
    ClientContext context = null;
    /**
     * Static and volatile, so a shutdown on any instance is seen by every instance's run loop and
     * aborts any web load that has not yet started its download.
     */
    static volatile boolean stopRequested = false;
    /**
     * Highest state reached by any instance through setState; setState only ever raises it.
     */
    public static int maxState = 0;
    /**
     * Progress of this instance: 0 not started, 1 loading (also set again by shutdown), 2 load
     * refused or failed, 3 GInit called, 4 library version at least 2, 5 UPnP checked.
     */
    int state = 0;
    int instanceId = 0;
    /**
     * Created in the constructor before the thread starts; wrappers synchronize on it, so calls
     * made through one instance's lock never run at the same time.
     */
    public Object lock = null;
    /**
     * Filled from GetVersion during loadNative and gates features: 5 or more for comm-device, UPnP
     * and device lists, 7 for headset and idle queries, 8 for setting the native log level.
     */
    int version = 0;
    
    /**
     * -1 means no UPnP attempt yet, 0 means an attempt started, 1 means the first port mapped;
     * because it is static, only one attempt is made per process.
     */
    public static int upnpState = -1;
    
    /**
     * Set when loadNative begins; isLibReady and canUseAudio treat a load still at state 1 more
     * than 10000 ClientContext.currentTime units later as failed.
     */
    static long loadStartTime = 0;
    
    /**
     * Native entry points; the wrappers below pass either 0 or the caller's id as the instanceId
     * argument.
     */
    public static native int GInit(int instanceId, int logLevel);
    public static native int GDestroy(int instanceId);
    public static native int GetVersion(int instanceId);
    public static native int GDisableCommDevice(int instanceId);
    public static native int GUPNP(int instanceId, int addport, int removeport); 
	public static native int GSetLoglevel(int instanceId, int loglevel);
	public static native int GGetUPNPExtIp(int instanceId, byte[] buf);
	public static native int GMizuSpeexInit(int instanceId, int clockRate, int isStereo, int micFifoMS, int tailMS, int useAgc, float effort, int useDenoise, int useVAD);
    public static native int GMizuSpeexDestroy(int instanceId);
    public static native int GMizuSpeexProcess(int instanceId, byte[] micBuf, int micLen, byte[] speakerBuf, int speakerLen);

    public static native int GAudioCheckVolume(int instanceId);
	public static native int GAudioRecInit(int instanceId, byte[] devname, int deviceNameLen, int clockRate, int isStereo);
	public static native int GAudioRecOpen(int instanceId);
	public static native int GAudioRecClose(int instanceId);
	public static native int GAudioRecRead(int instanceId, byte[] buf, int maxLen, int forceForMax);
	public static native int GAudioRecDevList(int instanceId, byte[] outBuf, int outBufMax);
	public static native int GAudioPlayInit(int instanceId, byte[] devname, int deviceNameLen, int clockRate, int isStereo);
	public static native int GAudioPlayOpen(int instanceId);
	public static native int GAudioPlayClose(int instanceId);
	public static native int GAudioPlayWrite(int instanceId, byte[] inbuf, int inbufLen);
	public static native int GAudioPlayGetQueue(int instanceId);
	public static native int GAudioPlayDevList(int instanceId, byte[] outBuf, int outBufMax);

    /**
     * Returns 0 when the library is not at state 4 with version 5 or more, or when the call
     * throws; otherwise returns the native result.
     */
    public int disableCommDevice(int id)
    {
		try
		{
			if(state<4)
				return 0;
				
			if(version<5)
			    return 0;
			
			int ret = 0;
			
			synchronized (lock)
			{
				ret = GDisableCommDevice(id);
			}
			
			return ret;
		}
		catch(Throwable e)
		{
			// Catching Throwable also covers UnsatisfiedLinkError if the loaded library lacks the
			// symbol, so the caller gets 0 instead of an error.
			context.logException(3, "mediaench.DisableCommDevice", e);
		}
		
		return 0;
	}
	
	/**
	 * Always targets native instance 0 with context.nativeLogLevel, and unlike most wrappers it
	 * does not take the lock.
	 */
	public void setLogLevel()
	{
		try
		{
			if(state<4)
				return;
				
			if(version<8)
			    return;
			
			GSetLoglevel(0, context.nativeLogLevel);
		}
		catch(Throwable e)
		{
			context.logException(4, "mediaench.SetLoglevel", e);
		}
	}
	
	public int checkUpnp()
    {
		try
		{
		    // Any earlier attempt, whether it succeeded or not, leaves upnpState at 0 or higher,
		    // so later calls return -1 at once.
		    if(Mediaench.upnpState>=0)
		        return -1;
		        
		    if(ClientContext.upnpMode<1)
		        return -1;
			
			if(state<4)
				return -1;
				
			if(version<5)
			    return -1;
				
		    int port = ClientContext.localPort;
		    
		    // Ports below 7 are rejected before any mapping is tried.
		    if(port<7)
			    return -1;
			    
            // Marked as attempted before mapping, so a failure or exception below still prevents a
            // second attempt.
            Mediaench.upnpState = 0;
			    
			// Only the first mapping decides success; for example, localPort 5060 maps 5060, and
			// on success also 5062, 5064 and 5066, whose results are ignored.
			int result = mapUpnpPort(0, port, 0);
			if(result>0)
			{
			    Mediaench.upnpState = 1;
			    context.log(4, "EVENT,upnp port assigment succeed " + ClientContext.intToString(result));
			    mapUpnpPort(0, port+2, 0);
			    mapUpnpPort(0, port+4, 0);
			    mapUpnpPort(0, port+6, 0);
			}
			else
			{
			    context.log(4, "EVENT,upnp port assigment failed " + ClientContext.intToString(result));
			}
			
			// The external address is queried even when the mapping failed.
			String extIp = getUpnpExtIp(0);
			
	        // The address is used only if it is longer than 3 characters, does not start with '0',
	        // is neither loopback nor all zeros, and passes isValidIp. externalIp is stored only
	        // for non-local addresses, but applyExternalIp receives any address that passes.
	        if(extIp!=null)
	        {
	            if(extIp.length() > 3)
	            {
		            if(extIp.charAt(0) != '0')
		            {
    		            if(!extIp.equals("127.0.0.1"))
		                {
				            if(!extIp.equals("0.0.0.0"))
				            {
						        if(context.isValidIp(extIp))
						        {
				                    if(!context.isLocalAddress(extIp))
		                            {
		                                context.externalIp = extIp;
		                            }
		                        
		                            context.applyExternalIp(extIp);
		                        }
		                    }
		                }
		            }
		        }
			}
		}
		catch(Throwable e)
		{
			context.logException(3, "mediaench.CheckUPNP", e);
		}
		
		// Returns 0 or 1 after an attempt; if an exception occurs after the attempt began, it
		// returns 0.
		return Mediaench.upnpState;
    }
    
	public int mapUpnpPort(int id, int port, int clear)
	{
		try
		{
			if(state<4)
				return 0;
				
		    if(version<5)
			    return 0;
			    
			int ret = 0;
			
			synchronized (lock)
			{
				ret = GUPNP(id, port, clear);
			}
			
			return ret;		
			
		}
		catch(Throwable e)
		{
			context.logException(3, "mediaench.GUPNP", e);
		}
		
		return 0;
	}
	
    public String getUpnpExtIp(int id)
    {
    	try
    	{
			if(state<4)
				return "";
				
		    if(version<5)
			    return "";
			    
			// The native call fills at most this buffer and returns the byte count, which bounds
			// the string conversion; 0 or less yields "".
			byte[] buf = new byte[90];
			
			int ret = 0;
			
			synchronized (lock)
			{
				ret = GGetUPNPExtIp(id, buf);
			}
			
		    if(ret <= 0)
			    return "";
			
			String ip = ClientContext.bytesToString(buf, 0, ret);
			if(ip == null)
			    return "";
			return ip;			
    		
    	}
    	catch(Throwable e)
    	{
			context.logException(3, "mediaench.GetUPNPExtIp", e);
    	}
		
        return "";
    }
    
	
	/**
	 * Needs only state 3, with no version check and no try block, so any native failure, including
	 * a missing symbol, propagates to the caller.
	 */
	public int initSpeex(int id, int clockRate, int isStereo, int micFifoMS, int tailMS, int useAgc, float effort, int useDenoise, int useVAD)
	{
		if(state<3)
			return 0;
		    
		int ret = 0;
		
		synchronized (lock)
		{
			ret = GMizuSpeexInit(id, clockRate, isStereo, micFifoMS, tailMS, useAgc, effort, useDenoise, useVAD);
		}
		
		return ret;
	}
	
	
	public int destroySpeex(int id)
	{
		if(state<3)
			return 0;
		    
		int ret = 0;
		
		synchronized (lock)
		{
			ret = GMizuSpeexDestroy(id);
		}
		
		return ret;
	}
	
	public int processSpeex(int id, byte[] micBuf, int micLen, byte[] speakerBuf, int speakerLen)
	{
		if(state<3)
			return 0;
		    
		int ret = 0;
		
		synchronized (lock)
		{
			ret = GMizuSpeexProcess(id, micBuf, micLen, speakerBuf, speakerLen);
		}
		
		return ret;
	}
	
	
	/**
	 * Returns -7 rather than 0 when the library is not ready. The device name is converted with
	 * stringToBytes and passed together with its byte length.
	 */
	public int initAudioRec(int id, String deviceName, int clockRate, int isStereo)
	{
		if(state<4)
			return -7;
			
		byte[] buf = ClientContext.stringToBytes(deviceName, true);
			
		int ret = 0;
		
		synchronized (lock)
		{
			ret = GAudioRecInit(id, buf, buf.length, clockRate, isStereo);
			// When commDeviceMode is 0 or less and a version 5 library reports success, the comm
			// device is disabled while the same lock is held, so no other locked call on this
			// instance runs between the init and the disable.
			if(ClientContext.commDeviceMode<=0)
			{
	            if(ret>0)
				{
		            if(version>=5)
					    GDisableCommDevice(id);
				}
			}
		}
		
		// Adding 100 to a count of 0 gives 100, above the limit of 30 in canUseAudio, so one
		// failed init or open disables native audio until a successful read resets the counter.
		if(ret<=0)
		    ClientContext.recordErrorCount += 100;
			
		return ret;
	}
	
	
	public int openAudioRec(int id)
	{
		if(state<4)
			return 0;
			
		int ret = 0;
		
		synchronized (lock)
		{
			ret = GAudioRecOpen(id);
		}
		
		if(ret<=0)
		    ClientContext.recordErrorCount += 100;
			
		return ret;
	}
	
	
	public int closeAudioRec(int id)
	{
		if(state<4)
			return 0;
			
		int ret = 0;
		
		synchronized (lock)
		{
			ret = GAudioRecClose(id);
		}
		
		return ret;
	}
	
	
	/**
	 * Returns the native byte count, or 0 for not ready, a null buffer or an exception, and
	 * updates recordErrorCount on each call.
	 */
	public int readAudioRec(int id, byte[] out_buf, int max_len, int force_for_max)
	{
		try
		{
			if(state<4)
				return 0;
				
			if(out_buf==null)
				return 0;
			    
			int ret = 0;
			
			synchronized (lock)
			{
				ret = GAudioRecRead(id, out_buf, max_len, force_for_max);
			}
			
			// Successes count downward and failures upward, and each switch of direction first
			// snaps to 0. For example, 0 → success -1 → failure 0 → failure 1, so from 0 it takes
			// 31 failed reads in a row to exceed the limit of 30.
			if(ret>0)
		    {
    		    if(ClientContext.recordErrorCount>0)
		            ClientContext.recordErrorCount = 0;
		        else 
		            ClientContext.recordErrorCount--;
		    }
		    else
		    {
    		    if(ClientContext.recordErrorCount<0)
		            ClientContext.recordErrorCount = 0;
		        else 
		            ClientContext.recordErrorCount++;
		    }
			
			return ret;
			
		}
		catch(Throwable e)
		{
			context.logException(3, "mediaench.AudioRec_Read", e);
		}
		
		return 0;
	}
	
	
	public String getAudioRecDevList(int id)
	{
		try
		{
			if(state<4)
				return "";
				
		    if(version<5)
			    return "";
			    
			// The native side is told 8192 bytes, below the 9000-byte buffer, and the returned
			// length bounds the conversion.
			int outbufmax = 8192;
				
			byte[] buf = new byte[9000];
			
			int ret = 0;
			
			synchronized (lock)
			{
				ret = GAudioRecDevList(id, buf, outbufmax);
			}
			
		    if(ret <= 0)
			    return "";
			
			String res = ClientContext.bytesToString(buf, 0, ret);
			if(res == null)
			    return "";
			return res;			
			
		}
		catch(Throwable e)
		{
			context.logException(3, "mediaench.AudioRecDevList", e);
		}
		
		return "";
	}
	
	
	public int initAudioPlay(int id, String deviceName, int clockRate, int isStereo)
	{
		if(state<4)
			return 0;
			
		byte[] buf = ClientContext.stringToBytes(deviceName, true);
			
		int ret = 0;
		
		synchronized (lock)
		{
			ret = GAudioPlayInit(id, buf, buf.length, clockRate, isStereo);
		}
		
		// From 0, adding 100 gives 100, far above the playback limit of 5 in canUseAudio.
		if(ret<=0)
		    ClientContext.playErrorCount += 100;
			
		return ret;
	}
	
	
	public int openAudioPlay(int id)
	{
		if(state<4)
			return 0;
			
		int ret = 0;
		
		synchronized (lock)
		{
			ret = GAudioPlayOpen(id);
		}
		
		if(ret<=0)
		    ClientContext.playErrorCount += 100;
			
		return ret;
	}
	
	
	public int closeAudioPlay(int id)
	{
		if(state<4)
			return 0;
			
		int ret = 0;
		
		synchronized (lock)
		{
			ret = GAudioPlayClose(id);
		}
		
		return ret;
	}
	
	
	public int writeAudioPlay(int id, byte[] inbuf, int inbufLen)
	{
		try
		{
			if(state<4)
				return 0;
				
			// Only lengths from 1 to 2999 reach native code; others are logged and return 0
			// without changing playErrorCount.
			if(inbufLen<1 || inbufLen>=3000)
			{
				log(5, "ERROR, audio write buffer size is " + ClientContext.intToString(inbufLen));
		        return 0;
		    }
			    
			int ret = 0;
			
			synchronized (lock)
			{
				ret = GAudioPlayWrite(id, inbuf, inbufLen);
			}
			
			// Uses the same up/down scheme as readAudioRec; from 0, six failed writes in a row
			// give 6, above the limit of 5.
			if(ret>0)
		    {
    		    if(ClientContext.playErrorCount>0)
		            ClientContext.playErrorCount = 0;
		        else 
		            ClientContext.playErrorCount--;
		    }
		    else
		    {
    		    if(ClientContext.playErrorCount<0)
		            ClientContext.playErrorCount = 0;
		        else 
		            ClientContext.playErrorCount++;
		    }
			
			return ret;
		
		}
		catch(Throwable e)
		{
			context.logException(3, "mediaench.AudioPlay_Write", e);
		}
		
		return 0;
	}
	
	
	/**
	 * Returns -1 rather than 0 when unavailable, since 0 can be a real native result.
	 */
	public int getAudioPlayQueue(int id)
	{
		try
		{
			if(state<4)
				return -1;
			    
			int ret = -1;
			
			synchronized (lock)
			{
				ret = GAudioPlayGetQueue(id);
			}
			
			return ret;
		}
		catch(Throwable e)
		{
			context.logException(3, "mediaench.AudioPlay_GetQueue", e);
		}
		
		return -1;
	}
	
	
	public String getAudioPlayDevList(int id)
	{
		try
		{
			if(state<4)
				return "";
				
		    if(version<5)
			    return "";
			    
			int outbufmax = 8192;
				
			byte[] buf = new byte[9000];
			
			int ret = 0;
			
			synchronized (lock)
			{
				ret = GAudioPlayDevList(id, buf, outbufmax);
			}
			
		    if(ret <= 0)
			    return "";
			
			String res = ClientContext.bytesToString(buf, 0, ret);
			if(res == null)
			    return "";
			return res;			
			
		}
		catch(Throwable e)
		{
			context.logException(3, "mediaench.AudioPlayDevList", e);
		}
		
		return "";
	}
	

	/**
	 * Levels 0 and 1 always pass; higher levels are dropped when above context.logLevel. The "
	 * [mediaench]" tag is added for level 2 and up, or for any level when logLevel exceeds 5.
	 */
	private void log(int level, String log)
	{
	    if(context==null)
	        return;
	        
	    if(level>1)
	    {
            if(level>context.logLevel)
                return;
	    }
    
		if(level>=2 || context.logLevel>5)
			log = log + " [mediaench]";

	    context.log(level, log);
	}

	/**
	 * Negative ids are clamped to 0. The thread starts only when autoStart is set and no instance
	 * has yet begun loading (maxState below 1). Otherwise this instance stays at state 0, and its
	 * wrappers return their defaults unless loadNative is called on it.
	 */
	public Mediaench(ClientContext context, int instanceId, boolean autoStart)
	{
		try
		{
	        this.context = context;
    	    
    	    this.instanceId = instanceId;
    	    if(this.instanceId<0)
    	        this.instanceId = 0;
    	    
    		lock = new Object();
    		
    		if(Mediaench.maxState < 1)
    		{
                if(autoStart)
					this.start();
            }
			
	    }
	    catch(Throwable e)
	    {
		    this.context.logException(3, "mediaench.ctor", e);
	    }
		
		return;
		
	}

	/**
	 * state can go down (shutdown sets 1), but maxState only follows it upward.
	 */
	void setState(int newState)
	{
	    state = newState;
	    
	    if(state>Mediaench.maxState)
	        Mediaench.maxState = state;
	}
	
	/**
	 * Returns true at maxState 3 or more, and also at 0 (not yet tried) or 1 while the load is
	 * within its time limit; returns false at 2 or once a load at 1 has run past 10000.
	 */
	static boolean isLibReady()
	{
	    if(Mediaench.maxState>=3)
	        return true;
	    if(Mediaench.maxState == 2)
	        return false;
	    if(Mediaench.maxState == 1)
	    {
	        if(Mediaench.loadStartTime!=0)
	        {
	            if((ClientContext.currentTime() - Mediaench.loadStartTime)>10000)
	                return false;
	        }
	    }
	    return true;
	}
	
	/**
	 * Error counters and the disable flag are checked first. Native audio needs nativeAudioMode of
	 * at least 1 and Windows. nativeAudioMode above 1 then returns true whatever the load state;
	 * otherwise maxState must reach 4, with 0 and an in-time 1 still treated as possible.
	 */
	static boolean canUseAudio()
	{
	    if(ClientContext.audioDisabled > 0)
	        return false;
	    if(ClientContext.recordErrorCount > 30)
	        return false;
	    if(ClientContext.playErrorCount > 5)
	        return false;
	
	    if(ClientContext.nativeAudioMode<1)
	        return false;
	    if(!ClientContext.isWindows())
		    return false;
    
	    if(ClientContext.nativeAudioMode>1)
	        return true;
		
		if(Mediaench.maxState >= 4)
	        return true;
	    if(Mediaench.maxState == 2)
	        return false;
	    if(Mediaench.maxState == 3)
	        return false;
	    if(Mediaench.maxState == 1)
	    {
	        if(Mediaench.loadStartTime!=0)
	        {
	            if((ClientContext.currentTime() - Mediaench.loadStartTime)>10000)
	                return false;
	        }
	    }
	    return true;
	    
	}
	
	/**
	 * Shared by all instances: the first call counts as the check, and later calls proceed only
	 * when volumeCheckMode is 2 or more.
	 */
	static boolean volumeChecked = false;
	public void checkAudioVolume()
	{
		try
		{
		    if(volumeChecked)
		    {
                if(ClientContext.volumeCheckMode < 2)
	                return;
		    }
		    
	        // Set before the state test, so a call made before the library loads uses up the
	        // one-time check without calling native code.
	        volumeChecked = true;
	                
            if(state<4)
			    return;
			        
	        if(ClientContext.volumeCheckMode < 1)
		        return;
		        
	        GAudioCheckVolume(0);
		    
		} catch(Throwable e) {}
	}
	
    
    /**
     * -2 means not yet asked; the first native answer is cached for all instances and returned on
     * later calls without calling native code again.
     */
    static int headsetState = -2;
    public int isHeadset()
	{
		try
		{
            if(version<7)
	            return -1;
            if(state<4)
	            return -1;
        
            if(headsetState > -2)
                return headsetState;
                
            // Called without the lock, on native instance 0.
            int res = GDefDevIsHeadset(0);
            
            headsetState = res;
		} 
		catch(Throwable e)
		{
	    }
        
        return headsetState;
	}
	
	/**
	 * Passes native instance 0 plus the caller's id; returns -1 when version or state is too low,
	 * or on any exception.
	 */
	public int isIdle(int id) 
	{
		try
		{
            if(version<7)
	            return -1;
            if(state<4)
	            return -1;
        
            int res = GGetIfIdle(0, id);
            
            return res;
		} 
		catch(Throwable e)
		{
	    }
        
        return -1;
	}
	
	public static native int GDefDevIsHeadset(int instanceId);
	public static native int GGetIfIdle(int instanceId, int id);
	
	
	/**
	 * Resolves libname through the JVM's library path; failures are logged only when logLevel
	 * exceeds 3.
	 */
	boolean loadLibrary(String libname)
	{
	    try
	    {
            System.loadLibrary(libname);
            return true;
        }
        catch(Throwable e)
	    {
		    if(context.logLevel>3)
                context.logException(3, "loadlib from local m", e);
	    }
        
	    return false;
	}
	
	/**
	 * Builds candidate paths from the code base, then user.dir, then the bare file name, and
	 * returns true at the first System.load that succeeds.
	 */
	boolean loadLocalLibrary(String libname)
	{
	    try
	    {
            String dir = context.getCodeBase();
        
	        if(dir.length()>1)
	        {
	            if(dir.indexOf("file:")==0)
	            {
	                dir = dir.substring(6);
                    
                    // strip up to 6 leading slashes
                    int slashCount = 0;
		            while(dir.length()>0 && slashCount<6)
		            {
                        if(dir.charAt(0)=='/' || dir.charAt(0)=='\\')
		                    dir = dir.substring(1);
                        else
                            break;
                        ++slashCount;
                    }
                    
                }
                else if(dir.indexOf("http")==0)
	            {
	                // An http code base gives no local directory, so only the user.dir and
	                // bare-name attempts remain.
	                dir = "";
                }
	            else 
		        {
		            // On Windows, a path without a drive letter at index 1 is discarded; length
		            // above 1 was already checked, so charAt(1) is in range.
		            if(dir.charAt(1)!=':')
		            {
		                if(ClientContext.isWindows())
		                    dir = "";
		            }
		            
		        }
		        
	        }
	        else
	        {
	            dir = "";
	        }
        
            if(dir.length()>0)
            {
    			// No separator is inserted before libname here, so the code base must already end
    			// with one; for example, "C:/app/" becomes "C:\app\" on Windows and yields
    			// "C:\app\mediaench.dll".
    			dir = context.replace(dir, "/", context.fileSeparator, true);
                
                log(5, "EVENT,checking exact file path " + dir);
                
			    String libPath = dir + libname + ".dll";
			    
			    if(context.fileExists(libPath, 50000))
			    {
				    try
				    {
					    System.load(libPath);
					    return true;
				    }
				    catch(Throwable e2) 
				    {
				    }
			    }
                
                // Second candidate: the same directory's "native" subfolder.
                libPath = dir + "native" + context.fileSeparator + libname + ".dll";
			    
			    if(context.fileExists(libPath, 50000))
			    {
				    try
				    {
					    System.load(libPath);
					    return true;
				    }
				    catch(Throwable e2) 
				    {
				    }
			    }
			}

			// Unlike the code-base path, user.dir gets a trailing separator appended when missing.
			dir = ClientContext.getProperty("user.dir");
			if(dir.length()>0)
			{
				if(dir.charAt(dir.length()-1) != context.fileSeparator.charAt(0))
				   dir = dir + context.fileSeparator;
			}

			String libPath = dir + libname + ".dll";
			if(dir.length()>0)
			{
			    if(context.fileExists(libPath, 50000))
			    {
    			    log(6, "EVENT,checking exact file path b " + libPath);
    			    
				    try
				    {
					    System.load(libPath);
					    return true;
				    }
				    catch(Throwable e2) {}
			    }
			}

			log(6, "EVENT,checking exact system file path b");
			
			try
			{
				// Last attempt passes only the file name; any failure here is swallowed and false
				// is returned.
				System.load(libname + ".dll");
				return true;
			}
			catch(Throwable e2) {}
		}
		catch(Throwable e)
		{
		    if(context.logLevel>3)
                context.logException(3, "loadlib from local exact path m", e);
	    }
        
	    return false;
	}
	
	/**
	 * Synchronized, so concurrent calls and shutdown on this instance wait for one another.
	 * Returns 1 if already initialised, -1 if this instance is loading, has failed or was shut
	 * down (so a failure is not retried), -2 when native code is not allowed, -3 on failure, and 2
	 * when this call succeeded.
	 */
	synchronized public int loadNative()
	{
	    int step = 0;
	    
	    try
	    {
            step = 1;
		    if(state>=3)
			    return 1;

		    if(state>=1)
			    return -1;
			    
		    // Timestamp and state 1 are set before any loading, so isLibReady can time out a load
		    // that hangs.
		    Mediaench.loadStartTime = ClientContext.currentTime();
			
		    this.setState(1);

		    if(!context.isNativeAllowed())
		    {
		        step = 2;
		        this.setState(2);
		        ClientContext.nativeAudioMode = 0;
		        return -2;
		    }

            step = 3;
		    String libName = "mediaench";

            // Non-32-bit JVMs use a different library name, which also drives the "64" naming test
            // in loadFromWeb.
            if(!ClientContext.is32Bit())
                libName = "mediaench2x64";

            int res = 0;
            // With nativeLibUrl set, the web is tried before the library path; otherwise the order
            // is library path, local directories, then web. The values 10 to 14 only record which
            // source worked, and later only res > 0 is tested.
            if(context.isSet(context.nativeLibUrl))
            {
                step = 4;
            
                log(5, "EVENT,mediaench and aec load from web " + context.nativeLibUrl);
                if(!loadFromWeb(libName))
                {
                    log(5, "EVENT,mediaench and aec load from web failed. load from local...");
                    if(loadLibrary(libName))
	    		    {
			            res = 10;
                    }
                    else
                    {
			            log(5, "EVENT,mediaench and aec load from local failed");
                        this.setState(2);
                    }
                
                }
                else
                {
                    res = 11;
		        }
                
            }
            else
            {
                step = 5;
            
                log(5, "EVENT,mediaench and aec load from system " + libName);
	            
	            if(loadLibrary(libName))
	            {
		            res = 14;
                    
                    log(5, "EVENT,mediaench and aec load from system finished");
                }
                else
                {
                log(5, "EVENT,mediaench and aec load from system failed. load from local path...");
                    if(loadLocalLibrary(libName))
	    		    {
			            res = 13;
                    }
                    else
                    {
                log(5, "EVENT,mediaench and aec load from local failed. load from web...");
                    if(loadFromWeb(libName))
                    {
                        res = 12;
                    }
                    else
                    {
                log(5, "EVENT,mediaench and aec load from web failed");
                        this.setState(2);
                    }
                        
                    }
                }
            }
            
            step = 6;
            if(res>0)
		    {
                try
                {
                    step = 7;
                    // GInit's return value is ignored; reaching state 3 only needs the call not to
                    // throw.
                    GInit(0, context.logLevel);
			        this.setState(3);
				    
				    step = 8;
				    version = GetVersion(0);
				    // A version below 2 leaves state at 3, so the Speex wrappers still run but
				    // every state-4 wrapper returns its default and canUseAudio returns false.
				    if(version>=2)
				    {
				        step = 9;
				        this.setState(4);
					    
					    log(5, "EVENT,mediaench vx found " + ClientContext.intToString(version));
					    
					    if(version>=8)
					    {
					        step = 999;
					        this.setLogLevel();
					    }
					    
					    step = 97;
					    // Runs after state 4 is set, since disableCommDevice returns early below
					    // state 4.
					    if(ClientContext.commDeviceMode<=0)
					    {
					        step = 98;
				            this.disableCommDevice(0);
				        }
				    
				        if(version>=5)
				        {
				            step = 99;
				            this.checkUpnp();
					
					        // State 5 is reached only for version 5 or more, after the UPnP check.
					        this.setState(5);
				        }
                        
                    }
                }
                catch(Throwable e2)
			    {
		            // An exception here leaves state at the last value reached; step identifies
		            // which call failed.
		            context.logException(3, "mediaench.initlib " + ClientContext.intToString(step), e2);
	    	    }

		    }
		    else
		    {
		        ClientContext.nativeAudioMode = 0;
    	    }
                    
            // Covers the case where every source failed and state was set to 2; with state 3 or
            // more the result is 2, even if later init steps threw.
            if(state <= 2)
		        return -3;
                    
		    return 2;
		    
	    }
	    catch(Throwable e)
	    {
		    context.logException(3, "mediaench.loadlib " + ClientContext.intToString(step), e);
	    }
        
        // Reached only when an exception escapes the main body; it records failure and turns
        // native audio off.
        this.setState(2);
        ClientContext.nativeAudioMode = 0;
		return -3;
	}
	
	/**
	 * Tries, in order: the build-specific cache copy, a copy of the plain local file made into the
	 * cache name, the plain local file itself, and finally a download that is saved to the local
	 * name, copied to the cache name and loaded.
	 */
	private boolean loadFromWeb(String libName)
	{
	    int step = 0;
	    String path = "";
	    
	    try
	    {
	        this.log(5, "EVENT,mediaench load from web starting...");
	        
	        step = 1;
            
	        String libFileName;
            // An explicit nativeLibExtension overrides the download file's extension; local and
            // cache names always use getLibExtension.
            if(context.nativeLibExtension.length()>0)
                 libFileName = libName + "." + context.nativeLibExtension;
	        else
                 libFileName = libName + "." + context.getLibExtension();
            
            String localBaseName = libName;
            // Names without "64" after the first character get "x32"; for example, "mediaench"
            // becomes "mediaenchx32", while "mediaench2x64" is unchanged.
            if(libFileName.indexOf("64")<1)
                 localBaseName = localBaseName + "x32";
		   
	        String libFileNameLocal = localBaseName + "." + context.getLibExtension();
            
            // Falls back to the JVM temp directory when workDir is empty, then makes sure the path
            // ends with a separator.
            path = context.workDir;
            if(path.length()<1)
                path = System.getProperty("java.io.tmpdir");
            
            if(path.length() > 0)
            {
		        if(path.charAt(path.length()-1) != context.fileSeparator.charAt(0))
		            path = path + context.fileSeparator;
            }
		   
            // The build number and instance id are appended as text, so each build and instance
            // loads its own copy of the file.
            String cacheLibFileName = localBaseName + ClientContext.intToString(context.buildNumber) + ClientContext.intToString(instanceId) + "." + context.getLibExtension();
		    
		    this.log(5, "EVENT,mediaench load from web checking file cache1 " + path + cacheLibFileName);
		    
		    if(context.fileExists(path + cacheLibFileName, 50000))
		    {
		        if(!context.isBlocked(path + cacheLibFileName))
		        {
			        try
			        {
                        this.log(5, "EVENT,mediaench load from web load from file cache1 " + path + cacheLibFileName);
                        
			            System.load(path + cacheLibFileName);
                        
			            log(5, "EVENT,mediaench loaded1 from " + path + cacheLibFileName);
			            return true;
		            }
		            catch(Throwable e2)
	        	    {
		                context.logException(3, "loadlib0 from " + path + cacheLibFileName, e2);
		            }
                }
		    }
		    
		    this.log(5, "EVENT,mediaench load from web checking file cache2 " + path + libFileNameLocal);
		    
		    if(context.fileExists(path + libFileNameLocal, 50000))
		    {
		        if(!context.isBlocked(path + libFileNameLocal))
		        {
                    this.log(5, "EVENT,mediaench load from web copy file cache2 " + path + libFileNameLocal);
                                    
			        // If the copy or its load fails, control falls through to loading the uncopied
			        // local file.
			        if(context.copyFile(path + libFileNameLocal, path + cacheLibFileName))
			        {
				        try
				        {
                            this.log(5, "EVENT,mediaench load from web load file cache2 " + path + libFileNameLocal);
				            
				            System.load(path + cacheLibFileName);
                            
				            log(5, "EVENT,mediaench loaded2 from " + path + cacheLibFileName);
				            return true;
			            }
			            catch(Throwable e2)
		        	    {
			                context.logException(3, "loadlib1 from " + path + cacheLibFileName, e2);
			            }
                    }
		            
		            try
		            {
                        this.log(5, "EVENT,mediaench load from web load file cache3 " + path + libFileNameLocal);
                        
			            System.load(path + libFileNameLocal);
                        
			            log(5, "EVENT,mediaench loaded3 from " + path + libFileNameLocal);
			            return true;
                    }
		            catch(Throwable e2)
		    	    {
		                context.logException(3, "loadlib2 from " + path + libFileNameLocal, e2);
		            }
                
                }
		    }
		    
		    // Checked only here, so a shutdown after this point does not cancel a download that is
		    // already running.
		    if(stopRequested)
		        return false;
            
            step = 2;
            this.log(5, "EVENT,mediaench load from web 3");
            
            step = 510;
	         
			    String downloadUrl = context.getCodeBase();
			    
			    this.log(5, "EVENT,mediaench load from web4  " + downloadUrl + " (" + libFileName + ")");
			    
			    // An empty or file-based code base is replaced by serverUrl; a trailing separator
			    // is then added, using a backslash only when the URL has backslashes and no slash.
			    if(downloadUrl.length()<1 || downloadUrl.indexOf("file")==0)
			        downloadUrl = context.serverUrl + "/";
			        
			    if(downloadUrl.length()>0)
			    {
			        if(downloadUrl.charAt(downloadUrl.length()-1) != '/')
			        {
			            if(downloadUrl.indexOf("/")<0 && downloadUrl.indexOf("\\")>0)
    	    			    downloadUrl += "\\";
        				else
            				downloadUrl += "/";
				    }
			    }
			    
			    String durl = downloadUrl + libFileName;
			     
			    step = 511;
			    
                // Only the all-lowercase and all-uppercase https prefixes trigger prepareHttps.
                if(durl.indexOf("https") == 0 || durl.indexOf("HTTPS") == 0)
                    context.prepareHttps();
                            
			    URL url = context.createUrl(durl);
			    
			    URLConnection urlc = null;
			    InputStream ins = null;
                
			    // If createUrl returns null, no connection is made and the fallback below is the
			    // only chance to download.
			    if(url != null)
                {
                    urlc = url.openConnection();
			        step = 512;
		        }
			   
		        if(urlc != null)
                {
			        urlc.setAllowUserInteraction(false);
                    // Timeouts are in milliseconds: 6 seconds to connect and 14 seconds between
                    // reads.
                    urlc.setConnectTimeout(6000);
  		            urlc.setReadTimeout(14000);
			        
			        step = 513;
			        log(5, "EVENT,mediaench load from web5 " + durl);
			        
				    try
				    {
				        step = 514;
				        ins = urlc.getInputStream();
				    }
		            catch(Throwable e2)
	        	    {
		                context.logException(3, "loadlib from " + durl, e2);
		            }
		        }
		        
			    step = 515;
			    // The fallback host is used only when the first stream is missing, serverDownload
			    // is positive and no stop is pending; exceptions here go to the outer catch, which
			    // returns false.
			    if(ins==null && context.serverDownload>0 && !Mediaench.stopRequested)
			    {
			        log(5, "EVENT,mediaench load from web61");
			        
			        step = 516;
    				
                    durl = context.fallbackUrl + "/F" + "/" + libFileName;
                    
                    if(durl.indexOf("https") == 0 || durl.indexOf("HTTPS") == 0)
                        context.prepareHttps();
                                
                    url = new URL(durl);
                    
                    step = 517;
                    urlc = url.openConnection();
                    
                    urlc.setConnectTimeout(6000);
                    urlc.setReadTimeout(14000);
                    
                    step = 518;
                    ins = urlc.getInputStream();
			    }
			    
			    step = 519;
				if(ins == null)
				{
				    // durl names the last URL tried, which is the fallback URL when it was used.
				    log(3, "WARNING,cannot download " + durl);
					return false;
                }
				else
				{
				    log(5, "EVENT,mediaench download from " + durl);
				}

			    step = 520;
			    DataInputStream input = new DataInputStream(new BufferedInputStream(ins));

			    log(5, "EVENT,mediaench load from web62");
			    
			    step = 3;
			    File to;
			    // The download overwrites the plain local name; the loop copies 1024-byte chunks
			    // until read returns 0 or -1.
			    to = new File(path + libFileNameLocal);
				step = 4;
			    OutputStream fout = new FileOutputStream(to);
				step = 5;
				byte[] fbuf = new byte[1024];
				int bytesRead;
				while ((bytesRead = input.read(fbuf)) > 0)
				    fout.write(fbuf, 0, bytesRead);
				        	
				// Close errors are ignored, but if input.close throws, the remaining closes in
				// this block are skipped.
				try
				{
				    step = 6;
			        input.close();
				    ins.close();
				    step = 66;
			        fout.close();
				}
				catch(Throwable e2) {}
			    
			    step = 7;
			    this.log(5, "EVENT,mediaench load from web7 from " + path + libFileNameLocal + " to " + path + cacheLibFileName);
			    // Loading the cache-named copy is preferred; the freshly written local file is the
			    // fallback.
			    if(context.copyFile(path + libFileNameLocal, path + cacheLibFileName))
				{
					try
					{
				        log(5, "EVENT,mediaench load from web8");
				                    
						System.load(path + cacheLibFileName);
				                    
						log(5, "EVENT,mediaench loaded5 from " + path + cacheLibFileName);
				        
						return true;
					}
	                catch(Throwable e2)
		            {
		                context.logException(3, "loadlib5 from " + path + cacheLibFileName, e2);
		            }
		        }
                
				try
				{
				    log(5, "EVENT,mediaench load from web9");

					System.load(path + libFileNameLocal);
			        
					log(5, "EVENT,mediaench loaded6 from " + path + libFileNameLocal);
				    
					return true;
				}
	    	    catch(Throwable e2)
		        {
		            context.logException(3, "loadlib6 from " + path + libFileNameLocal, e2);
		        }
		        
		        log(5, "EVENT,mediaench load from web ready");
                
                step = 77;
		}
	    catch(Throwable e)
		{
		    if(context.logLevel>3)
		        context.logException(3, "loadlib from " + path + " (" + ClientContext.intToString(step) + ")", e);
	    }
        
		return false;
	}
	
	/**
	 * Registers the thread, runs network setup and loadNative once, then polls stopRequested every
	 * 100 ms, so the thread stays alive until shutdown.
	 */
	@Override
	public void run()
	{
		try
		{
			try
			{
			    context.registerThread("mediaench");
                
                context.markThread("mediaench1");
                
                log(5, "EVENT,mediaench thread start");
                
                NetworkInit.init();
			
				int res = this.loadNative();

        		if(res>0)
	                log(5, "EVENT,mediaench thread stop with succ " + ClientContext.intToString(version));
	            else
	                log(5, "EVENT,mediaench thread stop with fail " + ClientContext.intToString(res));
    			    
 	        }
	        catch(Throwable e)
		    {
		        context.logException(3, "mediaench.run", e);
	        }

			try
			{
                context.markThreadIdle("mediaench122");
              
				while (!(Mediaench.stopRequested))
				{
				    sleep(100);
				}
			}
			catch(Throwable e) 
			{
			}
			
		}
		catch(Throwable e)
		{
			ClientContext.logFatal("FATALCATCH: gf45t44");
		}
		
		return;

	}

    
	/**
	 * Waits for any running loadNative on this instance. It then stops all run loops, drops this
	 * instance to state 1 so its wrappers return defaults, and calls GDestroy(0) when any instance
	 * ever reached state 3.
	 */
	synchronized public void shutdown()
	{
		try
		{
		    Mediaench.stopRequested = true;
		    
            this.setState(1);
			
		    if(Mediaench.maxState>=3)
			    GDestroy(0);
			  
		}
		catch(Throwable e)
		{
		}
	}
	

}
