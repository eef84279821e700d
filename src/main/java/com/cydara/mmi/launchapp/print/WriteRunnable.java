/*
 * Copies the adapter's stream into the print framework's file descriptor on the executor thread.
 * It rewinds the stream to its mark and copies it in chunks, stopping if cancellation arrives. It
 * reports finished, cancelled or failed through the write callback, then closes the output stream.
 */
package com.cydara.mmi.launchapp.print;

import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintDocumentAdapter;

import java.io.FileOutputStream;
import java.io.InputStream;

final class WriteRunnable implements Runnable {

   private StreamPrintAdapter adapter=null;
   private PageRange[] ranges;
   private InputStream inputStream=null;
   private ParcelFileDescriptor descriptor=null;
   private CancellationSignal cancellationSignal=null;
   private PrintDocumentAdapter.WriteResultCallback callback=null;
   
   WriteRunnable(StreamPrintAdapter adapter, InputStream inputStream, PageRange[] ranges,
		 ParcelFileDescriptor descriptor,
		 CancellationSignal cancellationSignal,
		 PrintDocumentAdapter.WriteResultCallback callback) {
	  this.inputStream=inputStream;
	  this.descriptor=descriptor;
	  this.cancellationSignal=cancellationSignal;
	  this.callback=callback;
   }

   @Override
   public final void run() {
	  
	  // A null stream is reported as a cancelled write rather than a failed one.
	  if (cancellationSignal.isCanceled() || inputStream==null) {
         callback.onWriteCancelled();
         return;
      }
     
      FileOutputStream out = null;
     
      try {
      	byte[] buffer;

      	// Each write, a later one after a preview or a change of attributes too, reads the stream whole.
      	inputStream.reset();
      	out=new FileOutputStream(descriptor.getFileDescriptor());
      	buffer=new byte[2048];
      	int size;
      	
      	// Cancellation is checked only between 2048-byte chunks, so at most one more chunk gets
      	// written after it fires.
      	while ((size = inputStream.read(buffer)) > 0 && !cancellationSignal.isCanceled()) {
      	   out.write(buffer, 0, size);
      	}
      	
      	if (cancellationSignal.isCanceled()) {
            callback.onWriteCancelled();
         } else {
            // All pages are reported whatever ranges were requested, because the whole stream was
            // copied.
            callback.onWriteFinished(new PageRange[] {PageRange.ALL_PAGES});
         }
            	
      } catch (Exception e) {
      	callback.onWriteFailed(e.getMessage());
      } catch (Error e) {
      	// Errors are caught too, so that the callback always receives a result; getMessage() may
      	// be null.
      	callback.onWriteFailed(e.getMessage());
      } finally {
      	if (out!=null) {
		  	try {
		  		out.close();
		  	} catch (Exception ex) {}
      	}
      }
   }
}
