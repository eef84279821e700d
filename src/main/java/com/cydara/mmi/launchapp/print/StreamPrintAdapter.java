/*
 * Prints an InputStream by copying its bytes unchanged into the framework's output file. Layout
 * and write requests are checked for early cancellation, then queued as runnables on one shared
 * background thread. The stream is marked once so that each write can rewind it. onFinish closes
 * the stream when the job ends.
 */
package com.cydara.mmi.launchapp.print;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StreamPrintAdapter extends PrintDocumentAdapter {

   /**
    * Static and single-threaded: layouts and writes from all adapters run one at a time, in
    * submission order. Because of this, two writes never read the shared stream at the same
    * moment.
    */
   private static ExecutorService executor=Executors.newFixedThreadPool(1);
   private String documentName="document";
   private InputStream inputStream=null;
   
   public StreamPrintAdapter(String documentName, InputStream inputStream) {
	  this.documentName=documentName;
	  // Marked at its start, so that each write can read it again from there.
	  this.inputStream=(inputStream==null || inputStream.markSupported()) ? inputStream : new BufferedInputStream(inputStream);
	  if (this.inputStream!=null) {
	     // Integer.MAX_VALUE keeps the mark valid however many bytes are read. For a
	     // BufferedInputStream wrapper, this means every byte read stays buffered in memory.
	     this.inputStream.mark(Integer.MAX_VALUE);
	  }
   }
   
   @Override
   public final void onLayout(PrintAttributes oldAttributes,
         PrintAttributes newAttributes,
         CancellationSignal cancellationSignal, LayoutResultCallback callback,
         Bundle metadata) {
      
	  // Reporting straight away avoids queuing work that is already cancelled.
	  if (cancellationSignal.isCanceled()) {
         callback.onLayoutCancelled();
      } else {
	     executor.submit(new LayoutRunnable(this, this.documentName, oldAttributes, 
	        newAttributes, cancellationSignal, callback, metadata));
      }
   }

   @Override
   public final void onWrite(PageRange[] pages,
         ParcelFileDescriptor descriptor,
         CancellationSignal cancellationSignal,
         WriteResultCallback callback) {

      if (cancellationSignal.isCanceled()) {
         callback.onWriteCancelled();
      } else {
         // Every write gets the same stream object; WriteRunnable resets it to the mark before
         // copying.
         executor.submit(new WriteRunnable(this, this.inputStream, pages, descriptor, cancellationSignal, callback));
      }
   }

   @Override
   public final void onFinish() {
      // The print job is over; no further write reads the stream.
      if (inputStream!=null) {
         try {
            // Failures while closing are ignored, since the job is already over.
            inputStream.close();
         } catch (Exception ex) {}
      }
   }
   
}
