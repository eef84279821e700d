/*
 * Cancels a running page-layout task when the print framework's cancellation signal fires.
 */
package com.cydara.mmi.launchapp.print;

import android.os.CancellationSignal;

final class LayoutCancelListener implements CancellationSignal.OnCancelListener {

   private PageLayoutTask task;
   
   LayoutCancelListener(PageLayoutTask task) {
	  this.task=task;
   }
   
   @Override
   public void onCancel() {
	  // Lets the owning controller react first, then cancels without interrupting doInBackground,
	  // so AsyncTask later calls onCancelled instead of onPostExecute.
	  task.owner.cancelLayout();
	  task.cancel(false);
   }

}
