/*
 * Stops the workbench splash if the view's splashPlaying flag says it is still playing, and logs
 * either way.
 */
package com.cydara.cueme.workbench.ui;

final class SplashStopTask
  implements Runnable
{
  private WorkbenchView workbenchView;

  SplashStopTask(WorkbenchView workbenchView)
  {
    this.workbenchView = workbenchView;
  }

  @Override
  public final void run()
  {
    try
    {
      // The flag check means a repeated request only logs and does not call stopSplash again.
      if (this.workbenchView.splashPlaying)
      {
        this.workbenchView.logger.debug("WorkbenchView : handleCuemeContainerEvent()#stopSplash : stopping splash...");
        this.workbenchView.stopSplash();
        this.workbenchView.logger.debug("WorkbenchView : handleCuemeContainerEvent()#stopSplash : stopping splash...done");
      }
      else
      {
        this.workbenchView.logger.debug("WorkbenchJavaScriptInterface: stopSplash() : splash is already stopped..");
      }
    }
    catch (Exception ex)
    {
      this.workbenchView.logger.error("WorkbenchView : handleCuemeContainerEvent()#stopSplash : stopping splash...exception %s", ex);
    }
  }
}
