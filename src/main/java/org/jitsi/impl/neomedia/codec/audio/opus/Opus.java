/*
 * Wraps one native Opus encoder or decoder and does its setup on a background thread. init picks
 * settings from a codec-type preset plus any forced values in the ClientContext, then starts the
 * thread. run loads the native library (from a cached copy, a local file or a download) under the
 * context's opusLock and creates the native handle through initInner, then polls every 200 ms for
 * a reset request. encode and decode return 0 until state reaches 4, and they count consecutive
 * failures; enough failures set resetPending, which makes the thread run initialisation again.
 * destroy frees the handles and ends the polling loop.
 */
package org.jitsi.impl.neomedia.codec.audio.opus;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import quarivia.ClientContext;

/**
 * Runs loading and handle creation on its own thread, so the caller of init does not wait for a
 * download. Each instance is either an encoder or a decoder, chosen by init.
 */
public class Opus extends Thread {
    // Bandwidth values
    public static final int NARROWBAND = 1101;
    public static final int MEDIUMBAND = 1102;
    public static final int WIDEBAND = 1103;
    public static final int SUPERWIDEBAND = 1104;
    public static final int FULLBAND = 1105;
    public static final int NONE = 0;
    /**
     * Used as the bandwidth code whenever bandwidth matches none of the known values, and assigned
     * by init when the context's forceMode is positive.
     */
    public static final int AUTO = -1000;
    public static final int ERROR_CODE = -4;
    /**
     * Passed to the native encode as the capacity of the caller's output array.
     */
    public static final int MAX_PACKET_SIZE = 1276;

    /**
     * Native decoder pointer, 0 when none exists. initInner sets it and destroy clears it before
     * freeing it.
     */
    private long decoderHandle = 0;
    /**
     * Used by both create calls, so any change must happen before the thread reaches initInner.
     */
    public int channels = 1;
    private long pendingCase; // unused in logic
    private boolean unusedFlag = false;
    private byte[] unusedBuffer = null;
    private int unusedInt = 0;
    /**
     * Native encoder pointer, with the same 0-means-none rule as decoderHandle.
     */
    private long encoderHandle = 0;
    private double frameDurationMs = 20.0;
    private int frameCount = 1;
    /**
     * Bits per second, derived from bitrateKbps in initInner.
     */
    private int bitrate;
    private boolean reserved1;
    private boolean reserved2;
    /**
     * The bandwidth code actually passed to encoder_set_bandwidth.
     */
    private int bandwidthCode;

    /**
     * JNI native methods
     */
    public static native int encoder_get_size(int channels);
    public static native long encoder_create(int sampleRate, int channels);
    public static native void encoder_destroy(long encoder);
    public static native int encoder_set_bitrate(long encoder, int bitrate);
    public static native int encoder_get_bitrate(long encoder);
    public static native int encoder_set_bandwidth(long encoder, int bandwidth);
    public static native int encoder_get_bandwidth(long encoder);
    public static native int encoder_set_vbr(long encoder, int vbr);
    public static native int encoder_get_vbr(long encoder);
    public static native int encoder_set_vbr_constraint(long encoder, int constraint);
    public static native int encoder_get_vbr_constraint(long encoder);
    public static native int encoder_set_complexity(long encoder, int complexity);
    public static native int encoder_set_inband_fec(long encoder, int fec);
    public static native int encoder_set_force_channels(long encoder, int channels);
    public static native int encoder_set_dtx(long encoder, int dtx);
    public static native int encoder_get_dtx(long encoder);
    public static native int encoder_set_packet_loss_perc(long encoder, int percent);
    public static native int encoder_set_max_bandwidth(long encoder, int bandwidth);
    /**
     * frameSize counts samples per channel. The instance encode derives it from a byte length by
     * halving it, treating the input as 16-bit PCM.
     */
    public static native int encode(long encoder, byte[] pcm, int offset, int frameSize, byte[] encoded, int maxPacketSize);
    public static native int decoder_get_size(int channels);
    public static native long decoder_create(int sampleRate, int channels);
    public static native void decoder_destroy(long decoder);
    public static native int decode(long decoder, byte[] encoded, int offset, int encodedBytes, byte[] pcm, int maxFrameSize, int decodeMode);
    public static native int packet_get_bandwidth(byte[] packet, int length);
    public static native int packet_get_nb_channels(byte[] packet, int length);
    public static native int packet_get_nb_frames(byte[] packet, int length, int maxFrames);
    public static native int decoder_get_nb_samples(long decoder, byte[] encoded, int offset, int encodedBytes);
    public static native int get_version();

    /**
     * Must be set by init before the thread starts, because every method logs through it and reads
     * its flags.
     */
    ClientContext context = null;

    /**
     * Preset by init, and lowered by 2 on slow connections unless forceComplexity overrides it.
     */
    int complexity = 10;
    int fec = 0;
    /**
     * Ends the polling loop in run; set by destroy.
     */
    boolean terminated = false;
    /**
     * When true before the thread starts, run destroys the codec right after initialisation
     * instead of polling.
     */
    public boolean autoTerminate = false;
    /**
     * encode and decode work only while this is 4. Any other value makes them return 0.
     */
    private int state = 0;
    // States: 0=new, 1=constructed, 2=initialising, 3=library loaded, 4=ready, 5=destroyed, -1=failed
    public boolean encoder = false;
    public int sampleRate = 48000;
    /**
     * Holds either an index 0 to 4 or one of the bandwidth constants; initInner maps both forms.
     */
    public int bandwidth = -1;
    /**
     * Values below 1000 are taken as kbit/s and larger ones as bit/s (see initInner).
     */
    public int bitrateKbps = 32;
    public int dtx = 0;
    /**
     * -1 leaves the encoder's own VBR setting untouched.
     */
    public int vbr = -1;
    public int packetLoss = 0;

    /**
     * Set by encode or decode after a run of failures and consumed by the loop in run.
     */
    boolean resetPending = false;
    /**
     * Limits re-initialisation to 10 attempts over the instance's lifetime.
     */
    int tryCount = 0;
    int errorCount = 0;

    public Opus() {
        this.state = 1;
    }

    /**
     * Returns true only when the library loaded and initInner created a handle, leaving state at
     * 4. The inner catch marks the context as failed. The outer catch handles failures inside that
     * logging itself.
     */
    private boolean initThread() {
        try {
            try {
                this.state = 2;
                this.context.log(5, "EVENT,opus thread started");
                // Once any instance sharing the context has failed, later instances skip loading,
                // and state stays at 2.
                if (this.context.initFailed) {
                    this.context.log(5, "WARNING,skip opus because init failed before");
                } else {
                    // opusLoadState is stamped with the current time during loading and reset to 0
                    // afterwards, unless it holds 1.
                    if (this.context.opusLoadState == 0) {
                        this.context.opusLoadState = ClientContext.currentTime();
                    }
                    // Serialises library loading and handle creation among instances that share
                    // this context.
                    synchronized (this.context.opusLock) {
                        if (!loadLibrary()) {
                            this.state = -1;
                        } else {
                            this.state = 3;
                            this.context.opusStatus = 2;
                            if (!initInner()) {
                                this.state = -1;
                            } else {
                                this.state = 4;
                            }
                        }
                    }
                    if (this.context.opusLoadState != 0 && this.context.opusLoadState != 1) {
                        this.context.opusLoadState = 0;
                    }
                }
                // Any outcome other than 4 sets initFailed, which also makes loadLibrary refuse on
                // later attempts.
                if (this.state != 4) {
                    this.context.log(5, "WARNING,opus init failed");
                    this.context.initFailed = true;
                }
                this.context.log(5, "EVENT,opus thread init finished");
                return this.state == 4;
            } catch (Throwable t) {
                this.context.initFailed = true;
                this.context.logException(3, "opus.run", t);
                return false;
            }
        } catch (Throwable ignored) {
            ClientContext.logFatal("FATALCATCH: ggcr");
            return false;
        }
    }

    /**
     * Re-runs initialisation in response to a reset request. During the retry, state drops to 2,
     * so concurrent encode and decode calls return 0 until it reaches 4 again.
     */
    private void retryInit() {
        // The counter is incremented before the check, so the 11th and later requests return at
        // once.
        this.tryCount++;
        if (this.tryCount > 10) {
            return;
        }
        initThread();
        // Clears the failure count so encode and decode start counting again after the retry.
        this.errorCount = 0;
        this.resetPending = false;
    }

    /**
     * Initialises, then lowers the thread priority for the idle loop and raises it back to normal
     * only while a retry runs.
     */
    @Override
    public void run() {
        try {
            try {
                initThread();
                try {
                    setPriority(Thread.MIN_PRIORITY);
                } catch (Throwable ignored) {}
                // autoTerminate is read only once, after the first initialisation.
                if (this.autoTerminate) {
                    this.context.log(5, "EVENT,opus thread autoterminated");
                    destroy();
                    this.terminated = true;
                }
                while (!this.terminated) {
                    if (this.resetPending) {
                        this.resetPending = false;
                        try {
                            setPriority(Thread.NORM_PRIORITY);
                        } catch (Throwable ignored) {}
                        retryInit();
                        try {
                            setPriority(Thread.MIN_PRIORITY);
                        } catch (Throwable ignored) {}
                    }
                    // A reset request is therefore picked up within about 200 ms, plus the time
                    // the retry itself takes.
                    ClientContext.sleepMillis(200);
                }
            } catch (Throwable t) {
                this.context.initFailed = true;
                this.context.logException(3, "opus.run", t);
            }
            // Reached after the loop ends or after an exception, so the native handles are freed
            // on either path.
            try {
                this.context.log(5, "EVENT,opus thread terminated");
                destroy();
                this.terminated = true;
            } catch (Throwable ignored) {}
        } catch (Throwable ignored) {
            ClientContext.logFatal("FATALCATCH: ggcr");
        }
    }

    /**
     * Loads native library from URL or local system.
     */
    boolean loadNative(String libName) {
        // Tries sources in this order: a rotating cache copy, the plain local file (first copied
        // into the cache slot, then loaded directly), and finally a download that is saved
        // locally, copied and loaded. Each source returns true on the first successful
        // System.load.
        String localPath = "";
        // Progress marker that appears in the exception log, showing how far loading got.
        int step = 0;
        try {
            this.context.log(5, "EVENT,opus load from web starting...");
            step = 1;
            String libFileName;
            // The remote name uses nativeLibExtension when it is non-empty, while local names
            // always use getLibExtension.
            if (this.context.nativeLibExtension.length() > 0) {
                libFileName = libName + "." + this.context.nativeLibExtension;
            } else {
                libFileName = libName + "." + this.context.getLibExtension();
            }
            String libFileNameLocal = libName + "." + this.context.getLibExtension();
            // Files go in workDir, or the JVM temp directory if workDir is empty; a trailing
            // separator is appended when missing.
            localPath = this.context.workDir;
            if (localPath.length() < 1) {
                localPath = System.getProperty("java.io.tmpdir");
            }
            if (localPath.length() > 0 && localPath.charAt(localPath.length() - 1) != this.context.fileSeparator.charAt(0)) {
                localPath = localPath + this.context.fileSeparator;
            }
            // cacheIndex cycles through 1 to 8, so successive calls use different slot names. For
            // example, index 8 wraps to 1, giving opx641 plus the extension for libName opx64.
            this.context.cacheIndex++;
            if (this.context.cacheIndex > 8) {
                this.context.cacheIndex = 1;
            }
            String cacheLibFileName = libName + this.context.intToString(this.context.cacheIndex) + "." + this.context.getLibExtension();
            this.context.log(5, "EVENT,opus load from web checking file cache1 " + localPath + cacheLibFileName);
            boolean cached = this.context.fileExists(localPath + cacheLibFileName, 50000);
            // Paths reported by isBlocked are skipped, and the next source is tried.
            if (cached && !this.context.isBlocked(localPath + cacheLibFileName)) {
                try {
                    this.context.log(5, "EVENT,opus load from web load from file cache1 " + localPath + cacheLibFileName);
                    System.load(localPath + cacheLibFileName);
                    this.context.log(5, "EVENT,opus loaded1 from " + localPath + cacheLibFileName);
                    return true;
                } catch (Throwable ex) {
                    this.context.logException(3, "opusloadlib0 from " + localPath + cacheLibFileName, ex);
                }
            }
            this.context.log(5, "EVENT,opus load from web checking file cache2 " + localPath + libFileNameLocal);
            if (this.context.fileExists(localPath + libFileNameLocal, 50000) && !this.context.isBlocked(localPath + libFileNameLocal)) {
                this.context.log(5, "EVENT,opus load from web copy file cache2 " + localPath + libFileNameLocal);
                boolean copied = this.context.copyFile(localPath + libFileNameLocal, localPath + cacheLibFileName);
                if (copied) {
                    try {
                        this.context.log(5, "EVENT,opus load from web load file cache2 " + localPath + libFileNameLocal);
                        System.load(localPath + cacheLibFileName);
                        this.context.log(5, "EVENT,opus loaded2 from " + localPath + cacheLibFileName);
                        return true;
                    } catch (Throwable ex) {
                        this.context.logException(3, "loadlib1 from " + localPath + cacheLibFileName, ex);
                    }
                }
                // Reached when the copy failed or loading the copy threw; the plain local file
                // itself is then tried.
                try {
                    this.context.log(5, "EVENT,opus load from web load file cache3 " + localPath + libFileNameLocal);
                    System.load(localPath + libFileNameLocal);
                    this.context.log(5, "EVENT,opus loaded3 from " + localPath + libFileNameLocal);
                    return true;
                } catch (Throwable ex) {
                    this.context.logException(3, "loadlib2 from " + localPath + libFileNameLocal, ex);
                }
            }
            step = 2;
            this.context.log(5, "EVENT,opus load from web 3");
            step = 510;
            // The download base is the code base, unless that is empty or starts with "file", in
            // which case serverUrl is used.
            String downloadUrl = this.context.getCodeBase();
            this.context.log(5, "EVENT,opus load from web4  " + downloadUrl);
            if (downloadUrl.length() < 1 || downloadUrl.indexOf("file") == 0) {
                downloadUrl = this.context.serverUrl + "/";
            }
            char lastChar = (downloadUrl.length() > 0) ? downloadUrl.charAt(downloadUrl.length() - 1) : '\0';
            // A base containing a backslash after its first character and no forward slash gets a
            // backslash, so "C:\dir" becomes "C:\dir\". Any other base gets "/".
            if (downloadUrl.length() > 0 && lastChar != '/') {
                if (downloadUrl.indexOf("/") < 0 && downloadUrl.indexOf("\\") > 0) {
                    downloadUrl = downloadUrl + "\\";
                } else {
                    downloadUrl = downloadUrl + "/";
                }
            }
            String urlString = downloadUrl + libFileName;
            step = 511;
            URL urlObj = this.context.createUrl(urlString);
            URLConnection conn = urlObj.openConnection();
            step = 512;
            conn.setAllowUserInteraction(false);
            // Timeouts are 6 s to connect and 14 s to read, for both the first and the fallback
            // URL.
            conn.setConnectTimeout(6000);
            conn.setReadTimeout(14000);
            step = 513;
            this.context.log(5, "EVENT,opus load from web5");
            InputStream inputStream = null;
            // A failure to open the stream is only logged here; inputStream stays null and the
            // fallback below decides what happens next.
            try {
                step = 514;
                inputStream = conn.getInputStream();
            } catch (Throwable ex) {
                this.context.logException(3, "loadlib from " + urlString, ex);
            }
            step = 515;
            // fall back to the base URL unless the vendor host was already used
            if (inputStream == null && urlString.indexOf("softphone-maker.example") < 1) {
                this.context.log(5, "EVENT,opus load from web6");
                step = 516;
                urlString = this.context.serverUrl + "/" + libFileName;
                urlObj = this.context.createUrl(urlString);
                step = 517;
                conn = urlObj.openConnection();
                conn.setConnectTimeout(6000);
                conn.setReadTimeout(14000);
                step = 518;
                // Unlike the first attempt, a failure here goes to the outer catch, which returns
                // false.
                inputStream = conn.getInputStream();
            }
            step = 519;
            // Reached with null when the first attempt failed and the fallback was skipped.
            if (inputStream == null) {
                this.context.log(3, "WARNING,opus cannot download " + urlString);
                return false;
            }
            this.context.log(5, "EVENT,opus download from " + urlString);
            step = 520;
            DataInputStream dataInputStream = new DataInputStream(new BufferedInputStream(inputStream));
            this.context.log(5, "EVENT,opus load from web6");
            step = 3;
            // The download overwrites the plain local file, which is then copied into the cache
            // slot, as in the local-file path.
            File cacheFile = new File(localPath + libFileNameLocal);
            step = 4;
            FileOutputStream outputStream = new FileOutputStream(cacheFile);
            step = 5;
            byte[] buffer = new byte[1024];
            int bytesRead;
            // Copies in 1 KB chunks until read returns 0 or -1.
            while ((bytesRead = dataInputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, bytesRead);
            }
            // Close failures are ignored, so the load attempt below still runs.
            try {
                step = 6;
                dataInputStream.close();
                inputStream.close();
                step = 66;
                outputStream.close();
            } catch (Throwable ignored) {
            }
            step = 7;
            this.context.log(5, "EVENT,opus load from web7 from " + localPath + libFileNameLocal + " to " + localPath + cacheLibFileName);
            boolean copiedFile = this.context.copyFile(localPath + libFileNameLocal, localPath + cacheLibFileName);
            if (copiedFile) {
                try {
                    this.context.log(5, "EVENT,opus load from web8");
                    System.load(localPath + cacheLibFileName);
                    this.context.log(5, "EVENT,opus loaded5 from " + localPath + cacheLibFileName);
                    return true;
                } catch (Throwable ex) {
                    this.context.logException(3, "loadlib5 from " + localPath + cacheLibFileName, ex);
                }
            }
            try {
                this.context.log(5, "EVENT,opus load from web9");
                System.load(localPath + libFileNameLocal);
                this.context.log(5, "EVENT,opus loaded6 from " + localPath + libFileNameLocal);
                return true;
            } catch (Throwable ex) {
                this.context.logException(3, "opusloadlib6 from " + localPath + libFileNameLocal, ex);
                this.context.log(5, "EVENT,opus load from web ready");
                step = 77;
                return false;
            }
        } catch (Throwable ex) {
            // Outer failures are logged only when logLevel is above 3, together with the step
            // marker.
            if (this.context.logLevel > 3) {
                this.context.logException(3, "loadlib from " + localPath + " (" + this.context.intToString(step) + ")", ex);
            }
            return false;
        }
    }

    /**
     * Loads native library from system or web.
     */
    boolean loadLibrary() {
        // Builds the library name from "op" plus "x64" on a 64-bit JVM, unless this is a Mac with
        // use32bitJnlib set; otherwise it adds "x32". For example, a 64-bit Mac with use32bitJnlib
        // gives "opx32".
        int step = 0;
        try {
            this.context.log(5, "EVENT,opus instance initx");
            step = 1;
            if (this.context.initFailed) {
                return false;
            }
            String libBaseName = "op";
            if (this.context.debugEnabled) {
                if (this.context.isMac()) {
                    this.context.log(5, "EVENT,ismac: yes");
                } else {
                    this.context.log(5, "EVENT,ismac: no");
                }
                if (this.context.use32bitJnlib) {
                    this.context.log(5, "EVENT,use32bitjnlib: yes");
                } else {
                    this.context.log(5, "EVENT,use32bitjnlib: no");
                }
            }
            if (!ClientContext.is32Bit() && (!this.context.isMac() || !this.context.use32bitJnlib)) {
                libBaseName = libBaseName + "x64";
            } else {
                libBaseName = libBaseName + "x32";
            }
            step = 2;
            long loadStart = ClientContext.currentTime();
            // With nativeLibUrl set, the order is web, then system, then local, and total failure
            // returns false.
            if (this.context.isSet(this.context.nativeLibUrl)) {
                this.context.log(5, "EVENT,opus load from web " + this.context.nativeLibUrl);
                if (!loadNative(libBaseName) && !this.context.loadSystemLibrary(libBaseName) && !this.context.loadLocalLibrary(libBaseName)) {
                    this.context.log(5, "EVENT,opus  load from web failed");
                    return false;
                }
            } else {
                this.context.log(5, "EVENT,opus load from system " + libBaseName);
                // Without nativeLibUrl, the order is system, then local (only when preferLocalLoad
                // or forceLocalLoad is set), then web, then local.
                if (!this.context.loadSystemLibrary(libBaseName)) {
                    boolean loadedLocally = (ClientContext.preferLocalLoad || ClientContext.forceLocalLoad)
                            && this.context.loadLocalLibrary(libBaseName);
                    // In this branch the fallbacks only affect the log, and the method goes on to
                    // the timing check. If nothing loaded, initInner's first native call throws,
                    // and its catch returns false.
                    if (!loadedLocally && !loadNative(libBaseName) && !this.context.loadLocalLibrary(libBaseName)) {
                        this.context.log(5, "EVENT,opus load from system finished");
                    }
                }
            }
            // Loading that takes longer than 10 s counts as failure even if a library loaded. For
            // example, a 12-second download returns false, and initThread then marks the context
            // as failed.
            if (ClientContext.currentTime() - loadStart > 10000) {
                step = 3456;
                this.context.log(5, "WARNING,opus download took too much time to complete " + ClientContext.formatDuration(ClientContext.currentTime() - loadStart));
                return false;
            }
            step = 3;
            this.context.log(5, "EVENT,opus load ready");
            return true;
        } catch (Throwable ex) {
            if (this.context.logLevel > 3) {
                this.context.logException(3, "opus Load " + this.context.intToString(step), ex);
            }
            return false;
        }
    }

    /**
     * Initializes encoder/decoder settings.
     */
    public void init(ClientContext clientContext, boolean isEncoder, int codecType) {
        // Sets up the instance and starts the thread; it must be called only once, because a
        // second start throws and lands in the catch. Presets by codecType: -1013 gives 48 kHz, 40
        // kbit/s, fullband, FEC on; -1012 gives 24 kHz, 20 kbit/s, superwideband; -109 gives 8
        // kHz, 10 kbit/s, narrowband, FEC off; any other value gives 16 kHz, 20 kbit/s, wideband.
        // Context values of -1 mean "not forced".
        try {
            this.context = clientContext;
            this.encoder = isEncoder;
            if (isEncoder) {
                this.context.log(5, "EVENT,opus encoder preinit " + this.context.intToString(codecType));
            } else {
                this.context.log(5, "EVENT,opus decorder preinit " + this.context.intToString(codecType));
            }
            switch (codecType) {
                case -1013:
                    this.sampleRate = 48000;
                    this.complexity = 10;
                    this.bitrateKbps = 40;
                    this.bandwidth = FULLBAND;
                    this.fec = 1;
                    break;
                case -1012:
                    this.sampleRate = 24000;
                    this.complexity = 10;
                    this.bitrateKbps = 20;
                    this.bandwidth = SUPERWIDEBAND;
                    this.fec = 1;
                    break;
                case -109:
                    this.sampleRate = 8000;
                    this.complexity = 6;
                    this.bitrateKbps = 10;
                    this.bandwidth = NARROWBAND;
                    this.fec = 0;
                    break;
                default:
                    this.sampleRate = 16000;
                    this.complexity = 8;
                    this.bitrateKbps = 20;
                    this.bandwidth = WIDEBAND;
                    this.fec = 1;
                    break;
            }
            // Connections below 4000 in the context's speed value lose 2 complexity levels, for
            // example from 10 to 8 for the -1013 preset.
            if (this.context.getSpeedKbps() < 4000) {
                this.complexity -= 2;
            }
            // Switches to automatic bandwidth, though a forceBandwidth checked later still
            // overrides this.
            if (this.context.forceMode > 0) {
                this.bandwidth = AUTO;
            }
            if (this.context.forceFec >= 0) {
                this.fec = this.context.forceFec;
            }
            if (this.context.forceDtx >= 0) {
                this.dtx = this.context.forceDtx;
            }
            // DTX is turned on whenever forceDtx is non-zero and dtxThreshold is positive. This
            // includes the unset value -1, so forceDtx -1 with threshold 5 gives dtx 1.
            if (this.context.forceDtx != 0 && this.context.dtxThreshold > 0) {
                this.dtx = 1;
            }
            if (this.context.forceVbr >= 0) {
                this.vbr = this.context.forceVbr;
            }
            if (this.context.forceSampleRate >= 0) {
                this.sampleRate = this.context.forceSampleRate;
            }
            if (this.context.forceBitrate >= 0) {
                this.bitrateKbps = this.context.forceBitrate;
            }
            if (this.context.forceBandwidth >= 0) {
                this.bandwidth = this.context.forceBandwidth;
            }
            if (this.context.forcePacketLoss >= 0) {
                this.packetLoss = this.context.forcePacketLoss;
            }
            if (this.context.forceComplexity >= 0) {
                this.complexity = this.context.forceComplexity;
            }
            // Everything above must be assigned before this call, because the thread reads these
            // fields in initInner.
            start();
        } catch (Throwable ex) {
            this.context.initFailed = true;
            this.context.logException(3, "opus.init", ex);
        }
    }

    /**
     * Initializes encoder or decoder instance.
     */
    boolean initInner() {
        // Creates the native handle for the chosen role. The decoder needs only the sample rate
        // and channel count, while the encoder also receives bandwidth, bitrate, complexity, FEC,
        // packet loss, DTX and optionally VBR. Returns false on a zero handle or any exception.
        String bandwidthLabel;
        try {
            this.context.log(5, "EVENT, opus initialising");
            if (!this.encoder) {
                this.decoderHandle = decoder_create(this.sampleRate, this.channels);
                if (this.decoderHandle == 0) {
                    return false;
                }
                this.context.log(5, "EVENT, opus decoder init with samplerate: " + this.context.intToString(this.sampleRate) + ", channels: " + this.context.intToString(this.channels));
                return true;
            }
            this.encoderHandle = encoder_create(this.sampleRate, this.channels);
            if (this.encoderHandle == 0) {
                return false;
            }
            bandwidthLabel = "auto";
            this.bandwidthCode = AUTO;
            // Both index and constant forms map to the same code, for example 2 or 1103 both give
            // WIDEBAND. Unknown values such as -1 leave AUTO in place.
            switch (this.bandwidth) {
                case 0:
                case NARROWBAND:
                    this.bandwidthCode = NARROWBAND;
                    bandwidthLabel = "NARROWBAND";
                    break;
                case 1:
                case MEDIUMBAND:
                    this.bandwidthCode = MEDIUMBAND;
                    bandwidthLabel = "MEDIUMBAND";
                    break;
                case 2:
                case WIDEBAND:
                    this.bandwidthCode = WIDEBAND;
                    bandwidthLabel = "WIDEBAND";
                    break;
                case 3:
                case SUPERWIDEBAND:
                    this.bandwidthCode = SUPERWIDEBAND;
                    bandwidthLabel = "SUPERWIDEBAND";
                    break;
                case 4:
                case FULLBAND:
                    this.bandwidthCode = FULLBAND;
                    bandwidthLabel = "FULLBAND";
                    break;
                default:
                    break;
            }
            encoder_set_bandwidth(this.encoderHandle, this.bandwidthCode);
            // Converts kbit/s and clamps the result to 500 to 512000. For example, 40 becomes
            // 40000, 64000 stays 64000, and 0 becomes 0 and is then raised to 500.
            this.bitrate = this.bitrateKbps;
            if (this.bitrate < 1000) {
                this.bitrate *= 1000;
            }
            if (this.bitrate < 500) {
                this.bitrate = 500;
            }
            if (this.bitrate > 512000) {
                this.bitrate = 512000;
            }
            int effectiveBitrate = this.bitrate;
            // The bitrate is applied only when forceMode is below 2 or a positive bitrate is
            // forced. Otherwise the encoder keeps its own setting, and -9 marks that in the log.
            if (this.context.forceMode < 2 || this.context.forceBitrate > 0) {
                encoder_set_bitrate(this.encoderHandle, this.bitrate);
            } else {
                effectiveBitrate = -9;
            }
            encoder_set_complexity(this.encoderHandle, this.complexity);
            encoder_set_inband_fec(this.encoderHandle, this.fec);
            encoder_set_packet_loss_perc(this.encoderHandle, this.packetLoss);
            encoder_set_dtx(this.encoderHandle, this.dtx);
            if (this.vbr >= 0) {
                encoder_set_vbr(this.encoderHandle, this.vbr);
            }
            // The bandwidth is read back from the encoder, so the log shows both the requested and
            // the effective value.
            int effectiveBandwidth = encoder_get_bandwidth(this.encoderHandle);
            String effectiveBandwidthLabel = "AUTO";
            switch (effectiveBandwidth) {
                case NARROWBAND:
                    effectiveBandwidthLabel = "NARROWBAND";
                    break;
                case MEDIUMBAND:
                    effectiveBandwidthLabel = "MEDIUMBAND";
                    break;
                case WIDEBAND:
                    effectiveBandwidthLabel = "WIDEBAND";
                    break;
                case SUPERWIDEBAND:
                    effectiveBandwidthLabel = "SUPERWIDEBAND";
                    break;
                case FULLBAND:
                    effectiveBandwidthLabel = "FULLBAND";
                    break;
                default:
                    break;
            }
            String debugStats = "";
            if (this.context.debugEnabled) {
                String vbrLabel = this.context.intToString(this.vbr);
                String dtxLabel = this.context.intToString(this.dtx);
                String fecLabel = this.context.intToString(this.fec);
                String lossLabel = this.context.intToString(this.packetLoss);
                String complexityLabel = this.context.intToString(this.complexity);
                String bitrateLabel = this.context.intToString(effectiveBitrate);
                debugStats = ", VBR: " + vbrLabel + ", DTX: " + dtxLabel + ", FEC: " + fecLabel + ", packetloss: " + lossLabel + ", complexity: " + complexityLabel + ", bitrate: " + bitrateLabel;
            }
            this.context.log(5, "EVENT, opus encoder init with samplerate: " + this.context.intToString(this.sampleRate) + ",bandwidth: " + bandwidthLabel + " " + effectiveBandwidthLabel + ", kbits: " + this.context.intToString(this.bitrateKbps) + debugStats);
            return true;
        } catch (Throwable ex) {
            this.context.logException(3, "opus.InitInner", ex);
            return false;
        }
    }

    /**
     * Encodes PCM data to Opus packet.
     */
    public int encode(byte[] input, int inputLength, byte[] output) {
        // Treats the input as 16-bit PCM and passes half the byte count as the frame size, so with
        // the default single channel 640 bytes become 320 samples, which is 20 ms at 16 kHz.
        // Returns the encoded byte count, or 0 when not ready or on error.
        int encodedBytes;
        try {
            if (this.state != 4) {
                return 0;
            }
            if (inputLength < 1) {
                this.context.log(3, "ERROR,invalid opus packet length on encode " + this.context.intToString(inputLength));
                return 0;
            }
            if (this.encoderHandle == 0) {
                return 0;
            }
            encodedBytes = encode(this.encoderHandle, input, 0, inputLength / 2, output, MAX_PACKET_SIZE);
            // Zero or negative results count as failures; the 11th consecutive failure requests a
            // reset.
            if (encodedBytes < 1) {
                errorCount++;
                if (errorCount > 10) {
                    this.resetPending = true;
                }
                this.context.log(5, "ERROR, opus encode error " + this.context.intToString(encodedBytes) + " for " + this.context.intToString(inputLength) + " bytes");
                return 0;
            }
            // A success restarts the failure count, so only unbroken runs of errors trigger a
            // reset.
            this.errorCount = 0;
        } catch (Throwable ex) {
            this.context.logException(3, "opusencode", ex);
            errorCount++;
            if (errorCount > 10) {
                this.resetPending = true;
            }
            return 0;
        }
        return encodedBytes;
    }

    /**
     * Decodes Opus packet to PCM data.
     */
    public int decode(byte[] input, int inputLength, byte[] output, int decodeMode) {
        // Returns decoded bytes, computed as samples per channel times 2. For example, 320 samples
        // give 640 bytes. Twice the sample count that the packet reports is passed as the size
        // limit. A decodeMode above 0 also increments the context's decodeCount.
        int maxFrameSize;
        try {
            if (this.state != 4) {
                return 0;
            }
            if (inputLength < 1) {
                this.context.log(3, "ERROR,invalid opus packet length on decode " + this.context.intToString(inputLength));
                return 0;
            }
            if (this.decoderHandle == 0) {
                return 0;
            }
            maxFrameSize = decoder_get_nb_samples(this.decoderHandle, input, 0, inputLength) * 2;
            int samplesPerChannel = decode(this.decoderHandle, input, 0, inputLength, output, maxFrameSize, decodeMode);
            if (samplesPerChannel > 0) {
                if (decodeMode > 0) {
                    this.context.decodeCount++;
                }
                this.errorCount = 0;
                return samplesPerChannel * 2;
            }
            // Error results request a reset after more than 15 failures in a row, while exceptions
            // below use a threshold of 10 on the same counter.
            errorCount++;
            if (errorCount > 15) {
                this.resetPending = true;
            }
            return 0;
        } catch (Throwable ex) {
            this.context.logException(3, "opusdecode", ex);
        }
        errorCount++;
        if (errorCount > 10) {
            this.resetPending = true;
        }
        return 0;
    }

    /**
     * Destroys encoder/decoder and releases resources.
     */
    public void destroy() {
        // Sets state to 5 first, so encode and decode return 0 from then on. Each handle is zeroed
        // before it is freed, so a second call, for example the one run makes on exit, frees
        // nothing twice and only logs.
        try {
            this.context.log(5, "EVENT,opus destroy");
            this.state = 5;
            if (this.decoderHandle != 0) {
                long handle = this.decoderHandle;
                this.decoderHandle = 0;
                decoder_destroy(handle);
            }
            if (this.encoderHandle != 0) {
                long handle = this.encoderHandle;
                this.encoderHandle = 0;
                encoder_destroy(handle);
            }
            this.context.log(5, "EVENT,opus destroy finished");
            // Ends the polling loop in run, if the thread is still running.
            this.terminated = true;
        } catch (Throwable ex) {
            this.context.logException(5, "opus.Destroy", ex);
        }
    }
}
