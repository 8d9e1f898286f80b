/*
 * Uploads a file as a multipart body part while reporting progress: writeTo copies the file to the
 * output stream in 4096-byte chunks and, if a listener was set beforehand, reports the bytes
 * written so far against the file's length after each chunk, then signals completion.
 */
package com.melnetor.inteliscope.videoupload;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.entity.mime.content.FileBody;

public class ListendFileBody extends FileBody
{
    private static final int SIZE_BUFFER = 4096;
    
    /**
     * Null until setListener is called, in which case writeTo copies the file without reporting
     * anything.
     */
    private TransferListener mListener;
    
    public ListendFileBody(File pFile, String pFilename, String pMimeType, String pCharset)
    {
        super(pFile, pFilename, pMimeType, pCharset);
    }
    
    public ListendFileBody(File pFile, String pMimeType, String pCharset)
    {
        super(pFile, pMimeType, pCharset);
    }
    
    public ListendFileBody(File pFile, String pMimeType)
    {
        super(pFile, pMimeType);
    }
    
    public ListendFileBody(File pFile)
    {
        super(pFile);
    }
    
    @Override
    public void writeTo(OutputStream pOut) throws IOException
    {
        if (pOut == null) {
            throw new IllegalArgumentException("Output stream may not be null");
        }
        InputStream lInput = getInputStream();
        try {
            long lComplited = 0;
            long lSize = getFile().length();
            byte[] lBuffer = new byte[SIZE_BUFFER];
            int lLenght;
            if (mListener != null) {
                // An initial report of 0 bytes lets the listener show the total before any data
                // moves.
                mListener.onProgress(lComplited, lSize);
            }
            while ((lLenght = lInput.read(lBuffer)) != -1) {
                pOut.write(lBuffer, 0, lLenght);
                // Counts only bytes actually read, so a 10000-byte file reports 4096, 8192, then
                // 10000.
                lComplited += lLenght;
                if (mListener != null) {
                    mListener.onProgress(lComplited, lSize);
                }
            }
            pOut.flush();
        }
        finally {
            lInput.close();
        }
        // Reached only if no IOException was thrown while copying or closing.
        if (mListener != null) {
            mListener.onComplete();
            
        }
    }
    
    public TransferListener getListener()
    {
        return mListener;
    }
    
    public void setListener(TransferListener pListener)
    {
        this.mListener = pListener;
    }
    
    public static interface TransferListener
    {
        void onProgress(long pComplited, long pSize);
        void onFail();
        void onComplete();
    }
}
