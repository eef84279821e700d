package com.cydara.eva.media.service;

import android.annotation.TargetApi;
import android.media.MediaDataSource;
import android.os.Build;

import com.cydara.cueme.workbench.helper.IApplicationContext;
import com.cydara.mmi.log.Logger;
import com.cydara.mmi.util.IURLHandler;
import com.cydara.mmi.util.UrlAgent;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Custom media data source support for Android 6.0 (API-level 23). Used by MediaPlayer to provide
 * media stream for streaming playback.
 */
@TargetApi(Build.VERSION_CODES.M)
public class EvaDataSource extends MediaDataSource{

    //
    // Private attributes
    //
    private volatile boolean isDownloading;
    private InputStream mStream = null;
    private Logger mLogger = null;
    private String mUrl = null;
    private IApplicationContext mAppContext = null;
    private Object mLock = new Object();

    /**
     * Constructor
     * @param appContext - Current application context
     * @param logger - Logger
     */
    public EvaDataSource(IApplicationContext appContext, Logger logger){
        super();
        this.mLogger = logger;
        this.mAppContext = appContext;
    }

    /**
     * Set the {@link InputStream} for this data source
     * @param url - Source URL of data stream
     * @param listener - listener for data stream ready event
     * @throws Exception
     */
    public void setUrl(String url, final IEvaDataSourceListener listener)throws Exception{
        // The listener is never called here. A non-2xx status leaves the data source with a null
        // stream, and an exception is thrown on to the caller; callers must check before
        // playback, since readAt dereferences the stream.
        mLogger.debug("EvaDataSource : fetch() : begin");
        try{
            IURLHandler agent = UrlAgent.getUrlHandler(url, mAppContext, mLogger);
            agent.setProcessOutput(false);
            agent.execute();
            int respCode = agent.getStatus();
            // Integer division keeps any status from 200 to 299 as success, e.g. 206 / 100 == 2.
            if(respCode / 100 == 2){
                // Marked at its start, so that a read at any position can go back there.
                mStream = new BufferedInputStream(agent.getResponseStream());
                mStream.mark(Integer.MAX_VALUE);
            }else{
                mStream = null;
            }
        }catch(Exception e){
            mLogger.error("EvaDataSource : fetch() : exception %s", e);
            throw e;
        }
        mLogger.debug("EvaDataSource : fetch() : end");
    }

    /**
     * Overridden method to read block from data stream...
     * @param position - Position in stream to read from
     * @param buffer - Buffer to read into
     * @param offset - Offset in buffer
     * @param size - amount to read
     * @return - amount read
     * @throws IOException
     */
    public int readAt(long position, byte[] buffer, int offset, int size) throws IOException {
        synchronized (mLock) {
            byte[] buff = new byte[size];
            // Each read starts at its position, counted from the stream's start.
            mStream.reset();
            for (long left = position, skipped; left > 0; left -= skipped) {
                if ((skipped = mStream.skip(left)) <= 0) {
                    break;
                }
            }
            int len = mStream.read(buff, 0, size);
            // 0xffffffff is the int -1, the end-of-stream result of InputStream.read, which is
            // passed back to the player unchanged.
            if(0xffffffff != len){
                System.arraycopy(buff, 0, buffer, offset, len);
            }
            return len;
        }
    }

    @Override
    public long getSize() throws IOException {
        // The full media length is not known from the stream, so it is reported as unknown.
        return -1;
    }

    @Override
    public void close() throws IOException {
        synchronized (mLock) {
            try {
                // Setting the stream to null makes repeated close calls harmless; exceptions from
                // closing are swallowed.
                if (mStream != null) {
                    mStream.close();
                    mStream = null;
                }
            } catch(Exception e){}
        }
    }

    /**
     * Listener interface to notify completion/ error in fetching data
     */
    public interface IEvaDataSourceListener {
        /**
         * Stream ready notification
         */
        void onStreamReady();

        /**
         * Stream error notification
         * @param e - Instance of error/ exception
         */
        void onStreamError(Exception e);
    }
}
