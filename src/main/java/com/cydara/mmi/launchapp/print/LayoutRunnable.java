/*
 * Reports the layout result for a streamed document on the adapter's executor thread. It rechecks
 * cancellation, then hands the callback a document-type info with an unknown page count. It also
 * passes a flag telling whether the print attributes changed.
 */
package com.cydara.mmi.launchapp.print;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;

final class LayoutRunnable implements Runnable {

   private StreamPrintAdapter adapter=null;
   private String documentName=null;
   private PrintAttributes oldAttributes=null, newAttributes=null;
   private CancellationSignal cancellationSignal=null;
   private PrintDocumentAdapter.LayoutResultCallback callback=null;
   private Bundle extras;
  
   LayoutRunnable(StreamPrintAdapter adapter, String documentName,
		 PrintAttributes oldAttributes,
		 PrintAttributes newAttributes,
		 CancellationSignal cancellationSignal,
		 PrintDocumentAdapter.LayoutResultCallback callback,
		 Bundle extras) {
	  this.documentName=documentName;
	  this.oldAttributes=oldAttributes;
	  this.newAttributes=newAttributes;
	  this.cancellationSignal=cancellationSignal;
	  this.callback=callback;
   }

   @Override
   public final void run() {
      // The runnable waits in a queue after onLayout checked the signal, so cancellation may have
      // arrived since then.
      if (cancellationSignal.isCanceled()) {
         callback.onLayoutCancelled();
         return;
      }
      // The page count stays unknown because the stream is copied as raw bytes, never parsed into
      // pages.
      PrintDocumentInfo.Builder builder = new PrintDocumentInfo
         .Builder(documentName);

      builder.setContentType(
            PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
            .setPageCount(
                   PrintDocumentInfo.PAGE_COUNT_UNKNOWN)
            .build();

      PrintDocumentInfo info = builder.build();
      // On the first layout oldAttributes is null; equals(null) is false, so changed comes out
      // true and the framework asks for a write.
      boolean changed = !newAttributes.equals(oldAttributes);
      callback.onLayoutFinished(info, changed);
   }

}
