/*
 * Renders a single photo page in the background for a print controller and reports the layout
 * outcome. onPreExecute hooks the cancellation signal on the UI thread before any work starts.
 * doInBackground renders a bitmap from the owner's page and print attributes. onPostExecute or
 * onCancelled then reports to the layout callback. Both write shared state on the owner: the
 * bitmap result and clearing owner.task.
 */
package com.cydara.mmi.launchapp.print;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.CancellationSignal;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;

import java.io.FileNotFoundException;

final class PageLayoutTask extends AsyncTask<Uri, Integer, Bitmap> {
   
	final PrintController owner;
	private PrintAttributes oldAttributes;
	private PrintAttributes newAttributes;
	private CancellationSignal cancellationSignal;
	private PrintDocumentAdapter.LayoutResultCallback callback;
   
   PageLayoutTask(PrintController owner, CancellationSignal cancellationSignal,
		 PrintAttributes oldAttributes,
		 PrintAttributes newAttributes,
		 PrintDocumentAdapter.LayoutResultCallback callback) {
	  this.owner=owner;
	  this.cancellationSignal=cancellationSignal;
	  this.oldAttributes=oldAttributes;
	  this.newAttributes=newAttributes;
	  this.callback=callback;
   }
   
   @Override
   protected Bitmap doInBackground(Uri... params) {
      Bitmap bitmap=null;
      try {
         // A FileNotFoundException leaves bitmap null, which onPostExecute reports through
         // onLayoutFailed.
         bitmap=ImagePrintHelper.renderBitmap(owner.pageAttributes, owner.printAttributes, 3500);
      } catch (FileNotFoundException e){
	     
      }
      return bitmap;
   }

   /**
    * AsyncTask runs this in place of onPostExecute once cancel() was called, so owner.task is
    * cleared on this path too.
    */
   protected void onCancelled(Bitmap result) {
      callback.onLayoutCancelled();
      owner.task=null;
   }

   protected void onPostExecute(Bitmap result) {
	  super.onPostExecute(result);
	  // Stored even when null, so a failed render replaces any earlier bitmap.
	  owner.bitmap=result;
	  if (result!=null) {
		 PrintDocumentInfo info=new PrintDocumentInfo
	            .Builder(owner.documentName)
	            .setContentType(PrintDocumentInfo.CONTENT_TYPE_PHOTO)
	            .setPageCount(1)
	            .build();
		 // Compared this way round, oldAttributes must not be null here, unlike in LayoutRunnable.
		 boolean changed=!oldAttributes.equals(newAttributes);
		 callback.onLayoutFinished(info, changed);
	  } else {
		 callback.onLayoutFailed(null);
	  }
	  owner.task=null;
   }

   protected void onPreExecute() {
	  cancellationSignal.setOnCancelListener(new LayoutCancelListener(this));
   }
}
