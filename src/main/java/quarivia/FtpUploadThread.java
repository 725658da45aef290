/*
 * Uploads one local file to an FTP URL on its own thread and reports the result through a shared
 * ClientContext. Each constructor only stores the path, name and options, stamps the context's FTP
 * activity time and, when keepPendingUploads is positive, appends a "name,path," pair to the
 * context's pendingUploads string. Nothing is sent until start() calls run(). run() picks and
 * fills in a URL, streams the file through a URLConnection and sends a VREC status line. It then
 * either deletes the local file or leaves it listed as pending.
 */
package quarivia;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Each instance uploads one file. The constructors differ in where the URL comes from (the service
 * settings or an explicit URL), whether the call fields are set, and the thread name they give.
 * Those differences matter only in run() and in the log.
 */
public class FtpUploadThread extends Thread
{
    /**
     * Create a new thread to upload a file to an ftp server
     * Parameters:
     * <PRE>
     * - filePath - the file with the file path to upload 
     * - filename - the file with just the filename to upload
     * - service - the client instance
     * </PRE>
     */
    public FtpUploadThread(String filePath /* full path to file */, String fileName /* filename of file */, ClientContext service,int mode /* 2 remove file after upload */)
    {
        try
        {
            setName("FTPUp");
            // With userInitiated true, run() tries service.userFtpUrl before the default URL. It
            // also lets mode 2 delete the local file after the upload.
            userInitiated=true;    
            this.service = service;
            this.filePath = filePath;
            this.fileName = fileName;
            this.mode = mode;
            // run() refreshes this same timestamp at each stage and after every buffer it writes.
            // It marks when this upload last made progress.
            service.ftpActivityTime = ClientContext.currentTime();
            // The first two constructors append the fileName exactly as given. The later ones
            // first reduce it with extractFileName, so the stored pair can differ between
            // constructors.
            if (service.keepPendingUploads>0) 
            {
                service.pendingUploads+= this.fileName + "," + this.filePath + ",";
                // Every branch that changes pendingUploads also stamps config.asynccfgsave with
                // the current time.
                service.config.asynccfgsave = ClientContext.currentTime();
            }
        }   
        catch (Throwable t)
        {
            // Any failure while storing the arguments is only logged. The thread can still be
            // started with whatever fields were already set.
            service.logException(2, "FTPUpload ctor", t);
        }   
        
    }
    
    /**
     * Create a new thread to upload a file to an ftp server
     * Parameters:
     * <PRE>
     * - filePath - the file with the file path to upload 
     * - filename - the file with just the filename to upload
     * - service - the client instance
     * </PRE>
     */
    public FtpUploadThread(String filePath /* full path to file */, String fileName /* filename of file */, ClientContext service,int mode /* 2 remove file after upload */,boolean userTriggered)
    {
        try
        {
            setName("FTPUp7");
            userInitiated=true;    
            // userTriggered only chooses the USER or AUTO tag at the end of each VREC status line.
            this.userTriggered=userTriggered;
            this.service = service;
            this.filePath = filePath;
            this.fileName = fileName;
            this.mode = mode;
            service.ftpActivityTime = ClientContext.currentTime();
            if (service.keepPendingUploads>0) 
            {
                service.pendingUploads+= this.fileName + "," + this.filePath + ",";
                service.config.asynccfgsave = ClientContext.currentTime();
            }
        }   
        catch (Throwable t)
        {
            service.logException(2, "FTPUpload ctor", t);
        }   
        
    }

    
    
    /**
     * Create a new thread to upload a file to an ftp server
     * Parameters:
     * <PRE>
     * - filePath - the file with the file path to upload 
     * - filename - the file with just the filename to upload
     * - service - the client instance
     * </PRE>
     */
    public FtpUploadThread(String filePath /* full path to file */, String fileName /* filename of file */, ClientContext service,int mode /* 2 remove file after upload */,String callid,String user,String caller,String called)
    {
        try
        {
            setName("FTPUp4");
            userInitiated=true;    
            this.service = service;
            this.filePath = filePath;
            this.fileName = fileName;
            this.mode = mode;
            service.ftpActivityTime = ClientContext.currentTime();
            // Only this constructor sets the call fields. Each one replaces its CALLID, USER,
            // CALLER or CALLED placeholder in the URL, but only when the field is not empty.
            this.callId=callid;
            this.userName=user;
            this.callerId=caller;
            this.calledId=called;
            if (service.keepPendingUploads>0)
            {
                // An empty fileName falls back to the last part of filePath. For example, an empty
                // name with the path "/rec/a.wav" gives "a.wav", if extractFileName returns the
                // part after the last separator.
                if (this.fileName.length()<1)
                    this.fileName = service.extractFileName(this.filePath);
                else
                    this.fileName = service.extractFileName(this.fileName);
                service.pendingUploads+= this.fileName + "," + this.filePath + ",";
                service.config.asynccfgsave = ClientContext.currentTime();
            }   
        }   
        catch (Throwable t)
        {
            service.logException(2, "FTPUpload ctor", t);
        }   
        
    }

    
    /**
     * Create a new thread to upload a file to an ftp server
     * Parameters:
     * <PRE>
     * - url - the ftp url string
     * - filePath - the file with the file path to upload 
     * - filename - the file with just the filename to upload
     * - service - the client instance
     * </PRE>
     */
    public FtpUploadThread(String url /* ftp url */,String filePath /* full path to file */, String fileName /* filename of file */, ClientContext service)
    {
        try
        {
            setName("FTPUp2");
            // With userInitiated false, run() never uses userFtpUrl and never deletes the file.
            // mode keeps its default of 3.
            userInitiated=false;
            // An explicit URL, when it is not empty, takes precedence over every URL in the
            // service settings.
            remoteUrl = url;
            this.service = service;
            this.filePath = filePath;
            this.fileName = fileName;
            service.ftpActivityTime = ClientContext.currentTime();
            if (service.keepPendingUploads>0)
            {
                if (this.fileName.length()<1)
                    this.fileName = service.extractFileName(this.filePath);
                else
                    this.fileName = service.extractFileName(this.fileName);
                service.pendingUploads+= this.fileName + "," + this.filePath + ",";
                service.config.asynccfgsave = ClientContext.currentTime();
            }
        }   
        catch (Throwable t)
        {
            service.logException(2, "FTPUpload ctor2", t);
        }   
        
    }

    
    /**
     * Create a new thread to upload a file to an ftp server
     * Parameters:
     * <PRE>
     * - url - the ftp url string
     * - filePath - the file with the file path to upload 
     * - filename - the file with just the filename to upload
     * - service - the client instance
     * </PRE>
     */
    public FtpUploadThread(String url /* ftp url */,String filePath /* full path to file */, String fileName /* filename of file */, ClientContext service,boolean userTriggered)
    {
        try
        {
            setName("FTPUp27");
            this.userTriggered=userTriggered;
            userInitiated=false;
            remoteUrl = url;
            this.service = service;
            this.filePath = filePath;
            this.fileName = fileName;
            service.ftpActivityTime = ClientContext.currentTime();
            if (service.keepPendingUploads>0)
            {
                if (this.fileName.length()<1)
                    this.fileName = service.extractFileName(this.filePath);
                else
                    this.fileName = service.extractFileName(this.fileName);
                service.pendingUploads+= this.fileName + "," + this.filePath + ",";
                service.config.asynccfgsave = ClientContext.currentTime();
            }
        }   
        catch (Throwable t)
        {
            service.logException(2, "FTPUpload ctor2", t);
        }   
        
    }

    
    /**
     * Create a new thread to upload a file to an ftp server
     * Parameters:
     * <PRE>
     * - filePath - the file with the file path to upload 
     * - filename - the file with just the filename to upload
     * </PRE>
     */
    public FtpUploadThread(String filePath /* full path to file */, String fileName /* filename of file */)
    {
        try
        {
            setName("FTPUp2");
            userInitiated=false;

            // This form has no service argument and uses the shared context from
            // ClientContext.getInstance().
            service = ClientContext.getInstance();
            this.filePath = filePath;
            this.fileName = fileName;
            service.ftpActivityTime = ClientContext.currentTime();
            if (service.keepPendingUploads>0)
            {
                if (this.fileName.length()<1)
                    this.fileName = service.extractFileName(this.filePath);
                else
                    this.fileName = service.extractFileName(this.fileName);
                service.pendingUploads+= this.fileName + "," + this.filePath + ",";
                service.config.asynccfgsave = ClientContext.currentTime();
            }
        }   
        catch (Throwable t)
        {
            service.logException(2, "FTPUpload ctor3", t);
        }   
    }

    
    /**
     * Runs the whole upload. Every Throwable is caught, so a failure ends up as a VREC status, a
     * log entry or the final fatal log line, never as an escaped exception. The local file is
     * deleted or kept after the transfer, whether or not the transfer succeeded.
     */
    public void run()
    {
        // step records how far the upload got. It appears in the "error1" log entry, which shows
        // where a failure happened.
        int step = 0;
        try
        {
            
        boolean uploadSuccess = false;
        // rUrl is set before any network work, so the error statuses in the catch blocks always
        // have a URL to report, even if it is empty.
        String rUrl = "";
        try
        {
            service.registerThread("FTPUpload");
        
            NetworkInit.init();

        
            
            // If only a name was given, it is used as the path to read.
            if (filePath.length()<1)
                filePath = fileName;
            if (filePath.length()<1)
            {
                // With no path and no name, run() returns here. This also skips the delete and
                // pending-list bookkeeping at the end.
                return;
            }
            service.markThread("ftp9");
            
            BufferedInputStream bis = null;
            OutputStream os = null;
            InputStream is = null;
            step = 2;
            service.ftpActivityTime = ClientContext.currentTime();
            try
            {
                step = 3;
                
                    
                // The URL is chosen in order: remoteUrl first, then userFtpUrl (only for
                // user-initiated uploads), then defaultFtpUrl. A URL built from decoded strings
                // and serverHost is used only if all three are empty and ftpFallbackLevel is at
                // least 2.
                String urlString = remoteUrl;
                
                if (urlString.length()<1 && userInitiated)
                {
                    urlString = service.userFtpUrl; // user initiated 
                }

                // if no url is available go to the default one
                if (urlString.length()<1)
                {
                    urlString = service.defaultFtpUrl; 
                }
                // This early copy is what failure statuses report if an exception is thrown before
                // the final URL is built.
                rUrl = urlString;
                // backup default 
                if (urlString.length()<1 && service.ftpFallbackLevel>=2)
                {
                    String userPass = "";
                    // Two different decoded credential strings are used, depending on whether the
                    // upload is user-initiated.
                    if (userInitiated)
                        userPass = service.decodeString("encrypted__3__FhZJc0NaEBEOHQ0KclcAEA==");
                    else
                        userPass = service.decodeString("encrypted__3__FiIQWVgCExRoAw8MVFYA");                        
                    
                    urlString = service.decodeString("encrypted__6__AS0RAkEeJwNFGg46WQA9Sw==")+ userPass+"@"+service.serverHost+":27/FILENAME"; 
                }
                
                
                // derive the file name from the local path if it is not set yet

                if (fileName.length()<1)
                {
                     // The name placed into the URL is always reduced to the part extractFileName
                     // returns, even if the constructor already did this.
                     fileName = service.extractFileName(filePath);
                }
                else
                {
                     fileName = service.extractFileName(fileName);
                }

                step = 4;
                int tokenIndex = urlString.indexOf("FILENAME");
                int tokenLength = 8;
                if (tokenIndex<0)
                {
                    tokenIndex = urlString.indexOf("THEFILE");
                    tokenLength = 7;
                }
                
                if (tokenIndex>=0)
                {
                    step = 5;
                    urlString = urlString.substring(0,tokenIndex) + fileName + urlString.substring(tokenIndex+tokenLength);
                }
                else
                {
                    if (urlString.length()>0)
                    {
                        urlString += "/" +fileName;
                    }
                    else if (urlString.length()<1)
                    {
                        urlString = fileName;
                    }
                    
                }
                
                // DATETIME and DATE_TIME must be replaced before DATE and TIME, because those
                // shorter tokens are part of them. If DATE went first, "DATETIME" would turn into
                // the date followed by "TIME", and the TIME step would then insert the time string
                // instead of dateTimeString.
                if (urlString.indexOf("DATETIME")>=0)
                    urlString = service.replace(urlString,"DATETIME", ClientContext.dateTimeString(), true);
                if (urlString.indexOf("DATE_TIME")>=0)
                    urlString = service.replace(urlString,"DATE_TIME", ClientContext.dateTimeString(), true);
                    
                if (urlString.indexOf("DATE")>=0)
                    urlString = service.replace(urlString,"DATE", ClientContext.dateString(), true);
                
                if (urlString.indexOf("TIME")>=0)
                    urlString = service.replace(urlString,"TIME", ClientContext.timeString(), true);
                
                // SERVER is filled from a setting whose key comes from string resource 5343.
                if (urlString.indexOf("SERVER")>=0)
                    urlString = service.replace(urlString,"SERVER", service.readSetting(service.stringResource(5343)), true);
                

                // The counter goes up before COUNTER is replaced, so the inserted number already
                // includes this upload. It also goes up when the URL has no COUNTER token.
                service.uploadCounter++;                    

                if (urlString.indexOf("COUNTER")>=0)
                    urlString = service.replace( urlString,"COUNTER", ClientContext.intToString(service.uploadCounter), true);

                // Empty call fields leave their placeholder text in the URL as it is. Only the
                // third constructor sets these fields.
                if (callId.length()>0 && urlString.indexOf("CALLID")>=0)
                    urlString = service.replace( urlString,"CALLID", callId, true);

                if (userName.length()>0 && urlString.indexOf("USER")>=0)
                    urlString = service.replace( urlString,"USER", userName, true);

                if (callerId.length()>0 && urlString.indexOf("CALLER")>=0)
                    urlString = service.replace( urlString,"CALLER", callerId, true);

                if (calledId.length()>0 && urlString.indexOf("CALLED")>=0)
                    urlString = service.replace( urlString,"CALLED", calledId, true);

                // Unless the URL already names a transfer type, ";type=i" is appended. In FTP URL
                // syntax this asks for binary (image) transfer, so the file bytes are sent
                // unchanged.
                if (urlString.indexOf("type=")<1)
                {
                    urlString+=";type=i";
                }
                
                rUrl = urlString;
                if (rUrl.indexOf("@")>0 && service.logLevel<5)
                {
                  rUrl = rUrl.substring(rUrl.indexOf("@"));
                }
                
                
                service.log(service.eventLogLevel, "EVENT, ftp upload to: " + rUrl + " from file: " + filePath + " (" + fileName + ")");

                step = 6;
                // A missing or unreadable file throws here. The catch below reports it as an
                // upload error, with step 6 in the log.
                FileInputStream fileInput = new FileInputStream(filePath);
                bis = new BufferedInputStream(fileInput);
                byte[] buffer = new byte[2048];
                step = 7;
                URL url = new URL(urlString);
                step = 8;
                if (url==null)
                {
                    service.sendStatus("VREC,-1,4,2,"+service.escapeField(rUrl)+",cannot create url"+","+ (userTriggered ? "USER" : "AUTO"));
                    service.log(2, "ERROR, cannot create ftp url " + fileName);
                }
                else
                {
                step = 88;
                // For an ftp URL, the JDK's URLConnection handles the login and transfer. The
                // connection is opened lazily by the getOutputStream call below.
                URLConnection urlConnection = url.openConnection();
                step = 9;
                if (urlConnection==null)
                {
                    service.sendStatus("VREC,-1,4,2,"+service.escapeField(rUrl)+",cannot open connection" +","+ (userTriggered ? "USER" : "AUTO"));
                    service.log(2, "ERROR, cannot open ftp connection for " + " ftp upload to: " + rUrl + " from file: " + filePath + " (" + fileName + ")");
                }
                else
                {
                step = 99;
                service.ftpActivityTime = ClientContext.currentTime();
                
                step = 99001;
                // The connect timeout is 20 seconds and the read timeout is 30 seconds. Without
                // them, a server that never answers could leave this thread blocked indefinitely.
                urlConnection.setConnectTimeout(20000);
                urlConnection.setReadTimeout(30000);
                urlConnection.setAllowUserInteraction(false);
                step = 99002;
                // Asking for the output stream starts the FTP store of the file to the path in the
                // URL.
                os = urlConnection.getOutputStream();
                step = 99003;
                if (os==null)
                {
                    service.sendStatus( "VREC,-1,4,2,"+ rUrl +",cannot open stream" +","+ (userTriggered ? "USER" : "AUTO"));
                    service.log(2, "ERROR, cannot open ftp stream for "  + " ftp upload to: " + rUrl + " from file: " + filePath + " (" + fileName + ")");
                }
                else
                {
                step = 10;
                service.ftpActivityTime = ClientContext.currentTime();
                
                int bytesRead = 0;
                int totalBytes = 0;

                step = 11;
                // The file is copied in chunks of up to 2048 bytes. totalBytes counts what was
                // handed to the stream, and the activity time is refreshed after every chunk.
                while ((bytesRead = bis.read(buffer)) != -1)
                {
                    step = 111;
                    os.write(buffer, 0, bytesRead);
                    step = 112;
                    totalBytes += bytesRead;
                    service.ftpActivityTime = ClientContext.currentTime();
                    step = 113;
                }  // Write the data to the OutputStream
                step = 12;
                // A failed flush ends the upload as an upload error.
                os.flush();
                
                // Success means at least one byte was written without an exception. An empty file
                // is reported as "no upload data", and uploadSuccess stays false.
                if (totalBytes>0)
                {
                    uploadSuccess = true;
                      
                    // remove from the pending upload list
                    if (service.keepPendingUploads>0 && service.pendingUploads.length()>0 )
                    {
                        // String.replace removes every occurrence of "path," and "name,". This
                        // takes the file's pair out of the list, along with any other text that
                        // contains the same characters.
                        service.pendingUploads = service.pendingUploads.replace(filePath +",", "");
                        service.pendingUploads = service.pendingUploads.replace(fileName +",", "");
                        service.pendingUploads = service.pendingUploads.replace(filePath +",", "");
                        service.pendingUploads = service.pendingUploads.replace(fileName +",", "");
                        
                        service.config.asynccfgsave = ClientContext.currentTime();
                    }
                    // Success statuses carry 3 in their third field. Every failure status in this
                    // method carries 4.
                    service.sendStatus("VREC,-1,3,2,"+service.escapeField(rUrl)+",uploaded " + ClientContext.intToString(totalBytes)+ " bytes" +","+ (userTriggered ? "USER" : "AUTO"));
                    service.log(service.eventLogLevel, "EVENT, ftp upload finished successfully "  + ClientContext.intToString(totalBytes) + " bytes for ftp upload to: " + rUrl + " from xfile: " + filePath + " (" + fileName + ")");
                }
                else
                {
                    service.sendStatus("VREC,-1,4,2,"+service.escapeField(rUrl)+",no upload data" +","+ (userTriggered ? "USER" : "AUTO"));
                    service.log(service.eventLogLevel, "WARNING, ftp upload error no data uploaded "  + ClientContext.intToString(totalBytes) + " bytes for ftp upload to: " + rUrl + " from xfile: " + filePath + " (" + fileName + ")");
                }
                }
                }
                }
            }
            catch (Throwable t)
            {    
                if (t!=null)
                    service.sendStatus("VREC,-1,4,2,"+service.escapeField(rUrl)+","+service.escapeField("upload error " + t.getMessage()) +","+ (userTriggered ? "USER" : "AUTO"));                     
                else
                    service.sendStatus("VREC,-1,4,2,"+service.escapeField(rUrl)+",upload error" +","+ (userTriggered ? "USER" : "AUTO"));
               
                // The URL appears in the exception log only at log level 5 or higher, the same
                // threshold that decides whether credentials are cut from rUrl.
                if (service.logLevel>=5)
                    service.logException(2, "ftp upload error1 ("+fileName+" "+ClientContext.intToString(step) + ") to " + rUrl, t);
                else
                    service.logException(2, "ftp upload error1 ("+fileName+" "+ClientContext.intToString(step) + ")", t);
            }

            
            // close all streams 
            try
            {
                // The streams are closed here, after the transfer code, whether the transfer
                // succeeded or failed. A failure while closing is logged at level 4 and does not
                // change uploadSuccess.
                service.ftpActivityTime = ClientContext.currentTime();
                if (bis!=null)
                    bis.close(); 
                if (os!=null)
                    os.close();
                if (is!=null)
                    is.close();
            }
            catch (Throwable t)
            {
                service.logException(4, "ftp upload error3 "+fileName, t);
            }
            
        }
        catch (Throwable t)
        {
            // This catch receives failures from outside the transfer block, such as thread
            // registration or network initialisation. It reports them with an "upload error x"
            // status.
            if (t!=null)
                service.sendStatus("VREC,-1,4,2,"+service.escapeField(rUrl)+","+service.escapeField("upload error x " + t.getMessage()) +","+ (userTriggered ? "USER" : "AUTO"));
            else
                service.sendStatus("VREC,-1,4,2,"+service.escapeField(rUrl)+",upload error x" +","+ (userTriggered ? "USER" : "AUTO"));
            service.logException(2, "ftp upload error4 "+fileName, t);
        }
            
        
        
        // delete the local file if configured to do so
        try
        {
            // The file is deleted only when all three hold: the upload is user-initiated, mode is
            // 2, and the upload did not fail while keepPendingUploads is on. For example, in mode
            // 2 with keepPendingUploads at 0, the file is deleted even after a failed upload.
            if (!userInitiated || mode!=2 || (!uploadSuccess && service.keepPendingUploads>0))
            {
                
                // A failed upload with keepPendingUploads on is appended as "name,path," unless
                // the path is already in the pending list.
                if (!uploadSuccess && service.keepPendingUploads>0)
                {
                    service.log(5, "EVENT, not removing local file a " + filePath);
                    // Because the search includes the comma that ends the preceding name, filePath
                    // matches only as a whole path field. This keeps a file from being listed
                    // twice when its constructor already added it.
                    if (service.pendingUploads.indexOf("," + filePath + ",")<0)
                        service.pendingUploads+= fileName + "," + filePath + ",";
                    service.config.asynccfgsave = ClientContext.currentTime(); 
                }
                else
                {
                    service.log(5, "EVENT, not removing local file b " + filePath);
                }
            }
            else
            {
                service.log(5, "EVENT, removing local file " + filePath);
                // deleteFile is called with each name in turn, with no check that the file exists.
                service.deleteFile(filePath);
                // remove the same file with other extensions
                service.deleteFile(service.withExtension(filePath,"wav"));
                service.deleteFile(service.withExtension(filePath,"mp3"));
                service.deleteFile(service.withExtension(filePath,"ogg"));
                service.deleteFile(service.withExtension(filePath,"gsm"));

                // The context's recordingFile is cleared only when the local file is deleted.
                service.recordingFile = "";
            }
            
            service.ftpActivityTime = ClientContext.currentTime();
        }
        catch (Throwable t)
        {
            service.logException(2, "ftp upload error5 "+fileName, t);
        }
        
        }
        catch (Throwable t)
        {    
            // Anything that escapes every inner handler is recorded with a fixed marker string and
            // no exception detail.
            ClientContext.logFatal("FATALCATCH: hv564ddsd");
        }
    }
    /**
     * The context supplies the URLs, the settings, logging, status sending and the shared
     * pending-upload list. run() depends on it being set.
     */
    ClientContext service = null;
    String filePath = "";
    String fileName = "";
    /**
     * Only the value 2 enables deletion. Constructors without a mode argument leave it at 3.
     */
    int mode = 3;// 2 = delete file 
    boolean userInitiated = false;
    /**
     * An empty remoteUrl makes run() fall back to the URLs in the service settings.
     */
    String remoteUrl = "";
    /**
     * These fields stay empty unless the call-detail constructor sets them, so their URL
     * placeholders are then left unchanged.
     */
    String callId = "";
    String userName = "";
    String callerId = "";
    String calledId = "";
    boolean userTriggered=false;
    
}
