/*
 * Callback interface with a single no-argument onFinish notification.
 */
package com.cydara.mmi.launchapp.print;

public interface OnFinishListener {
   public void onFinish();
}
