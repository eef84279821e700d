package com.cydara.cueme.workbench.ui;

import com.cydara.cueme.workbench.IHttpResponse;
import com.cydara.cueme.workbench.util.CryptoUtil;
import com.cydara.cueme.workbench.helper.ContainerServices;
import com.cydara.mmi.gui.Application;
import com.cydara.mmi.util.JSONUtils;
import com.cydara.mmi.util.PropertyReader;
import com.cydara.mmi.util.StringUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class WorkbenchView$WorkbenchJavaScriptInterface
{
	final WorkbenchView workbenchView;
	public String mLaunchAppName_;

	WorkbenchView$WorkbenchJavaScriptInterface(WorkbenchView workbenchview)
	{
		workbenchView = workbenchview;
	}
	
	@android.webkit.JavascriptInterface
	public final void stopSplash(){
		workbenchView.logger.debug("WorkbenchJavaScriptInterface : stopSplash() : start");
		if (!workbenchView.splashEnabled)
		{
			workbenchView.logger.error("WorkbenchJavaScriptInterface : stopSplash() : container splash is not enabled.");
		}
		else
		{
			if (workbenchView.splashPlaying)
			{
				Runnable runnable = new StopSplashRunnable(this);
				Application.getContext().runOnUiThread(runnable);
			}
			else
			{
				workbenchView.logger.debug("WorkbenchJavaScriptInterface: stopSplash() : splash is already stopped..");
			}
			workbenchView.logger.debug("WorkbenchJavaScriptInterface : stopSplash() : end");
		}
	}
	
	@android.webkit.JavascriptInterface
	public final void startSplash(){
		workbenchView.logger.debug("WorkbenchJavaScriptInterface : startSplash() : start");
		if (!workbenchView.splashEnabled)
		{
			workbenchView.logger.error("WorkbenchJavaScriptInterface : startSplash() : container splash is not enabled.");
		}
		else
		{
			if (!workbenchView.splashPlaying)
			{
				Runnable runnable = new StartSplashRunnable(this);
				Application.getContext().runOnUiThread(runnable);
			}
			else
			{
				workbenchView.logger.debug("WorkbenchJavaScriptInterface: startSplash() : splash is already playing.");
			}
			workbenchView.logger.debug("WorkbenchJavaScriptInterface : startSplash() : end");
		}
	}
	
	@android.webkit.JavascriptInterface
	public final void propagateCredentials(String credentials)
	{
		try
		{
			JSONObject object = new JSONObject(credentials);
			workbenchView.logger.debug("WorkbenchJavaScriptInterface : propagateCredentials : start");
			if (!JSONUtils.isNotEmpty(object))
			{
				workbenchView.logger.debug("WorkbenchJavaScriptInterface : propagateCredentials : input is empty/blank");
			}
			
			else
			{
				workbenchView.logger.debug("WorkbenchJavaScriptInterface : propagateCredentials : input received");
				String type = object.optString("type");
				if (StringUtil.isBlankOrNull(type))
				{
					workbenchView.logger.debug("WorkbenchJavaScriptInterface : propagateCredentials : has no type attribute");
				}
				else
				{
					if (type.equals("intent"))
					{
						WorkbenchView.access$5000(workbenchView, object);
					}
					else
					{
						if (type.equals("url"))
						{
							WorkbenchView.access$5400(workbenchView, object);
						}
					}
				}
			}
		}
		
		catch (Exception exception)
		{
			workbenchView.logger.error(exception);
		}
		workbenchView.logger.debug("WorkbenchJavaScriptInterface : propagateCredentials : end");
		
	}
	
	@android.webkit.JavascriptInterface
	public final void checkForUpdates(){
		workbenchView.logger.debug("WorkbenchJavaScriptInterface : checkForUpdates");
		workbenchView.raiseWorkbenchEvent("checkingForUpdates", "");
		if (CryptoUtil.isUpdateDisabled())
		{
			workbenchView.logger.debug("Updates are disabled");
			workbenchView.raiseWorkbenchEvent("noUpdatesAvailable", "");
		} else
		if (workbenchView.clientService.hasPendingUpdates())
		{
			workbenchView.logger.debug("WorkbenchView : checkForUpdates() : Some updates are pending for client. requires downloading update.xml to check for updates.");
			workbenchView.clientService.downloadUpdateInfo();
		} else
		{
			workbenchView.logger.debug("WorkbenchView : checkForUpdates() : Nothing has changed since last update.[UpdateInfo] : Raising no updates available.");
			workbenchView.noUpdatesAvailable();
		}
	}

	@android.webkit.JavascriptInterface
	public final void setUserAuthParam(String passcode){
		workbenchView.clientService.setUserAuthParam(passcode);
	}
	
	@android.webkit.JavascriptInterface
	public final String collectOfflineAccessCode(){
		boolean flag;
		if (CryptoUtil.isOfflineModeEnabled() && CryptoUtil.isOfflineAccessCodeEnabled() && workbenchView.clientService.needsOfflineAccessCode())
			flag = true;
		else
			flag = false;
		return Boolean.toString(flag);
	}

	@android.webkit.JavascriptInterface
	public final void setOfflineAccessCode(String passcode){
		workbenchView.logger.debug("WorkbenchJavaScriptInterface : setOfflineAccessCode");
		workbenchView.raiseWorkbenchEvent("startingUpdate", "");
		workbenchView.clientService.setOfflineAccessCode(passcode);
	}
	
	@android.webkit.JavascriptInterface
	public final String validateOfflineAccessCode(String passcode){
		String msg = "";
		try
		{
			workbenchView.clientService.validateOfflineAccessCode(passcode);
			msg = "true";
		}
		catch (Exception exception)
		{
			workbenchView.logger.error("WorkbenchView : validateOfflineAccessCode() : offline passcode validatiion failed %s", exception, new Object[0]);
			msg = "false";
		}
		return msg;
		
	}
	
	@android.webkit.JavascriptInterface
	public final boolean verifyOfflineAuthParams(){
		workbenchView.logger.debug("WorkbenchJavaScriptInterface : verifyOfflineAuthParams() : begin");
		boolean flag = false;
		try
		{
			flag = workbenchView.clientService.verifyOfflineAuthParams();
			
		}
		catch (Exception exception)
		{
			workbenchView.logger.error("WorkbenchJavaScriptInterface : verifyOfflineAuthParams() : exception %s", exception, new Object[0]);
			flag = false;
		}
		workbenchView.logger.debug("WorkbenchJavaScriptInterface : verifyOfflineAuthParams() : end");
		return flag;
	}
	
	@android.webkit.JavascriptInterface
	public final void verifyOfflineAccessCode(String passcode){
		workbenchView.logger.debug("WorkbenchJavaScriptInterface : verifyOfflineAccessCode ");
		workbenchView.clientService.verifyOfflineAccessCode(passcode);
	}

	@android.webkit.JavascriptInterface
	public final void performUpdates(String updates){
		workbenchView.logger.debug("WorkbenchJavaScriptInterface : performUpdates : %s", updates);
		workbenchView.raiseWorkbenchEvent("startingUpdate", "");
		if (CryptoUtil.getBooleanProperty("clearCache.onComponentUpdate", false))
		{
			workbenchView.logger.debug("WorkbenchJavaScriptInterface : performUpdates() : clearing webview cache...");
			workbenchView.clearWebViewCache(false);
			workbenchView.logger.debug("WorkbenchJavaScriptInterface : performUpdates() : clearing webview cache...done");
		}
		workbenchView.updateManager.performUpdates(updates, workbenchView.clientService.getCuemeDmUser());

	}

	@android.webkit.JavascriptInterface
	public final void restartPlatform(){
		workbenchView.logger.debug("WorkbenchJavaScriptInterface : restartPlatform() : begin");
		workbenchView.hostActivity.getActivity().finish();
		workbenchView.logger.debug("WorkbenchJavaScriptInterface : restartPlatform() : end");
	}
	
	@android.webkit.JavascriptInterface
	public final void sendCuemeBroadcast(String data, String target){
		workbenchView.logger.debug("WorkbenchJavaScriptInterface : sendCuemeBroadcast() : begin");
		JSONObject object = new JSONObject();
		JSONUtils.addValue(object, "eventName", "cuemeBroadcast", workbenchView.logger);
		JSONUtils.addValue(object, "data", data, workbenchView.logger);
		JSONUtils.addValue(object, "target", target, workbenchView.logger);
		workbenchView.processCuemeContainerEvent(null, object);
		workbenchView.logger.debug("WorkbenchJavaScriptInterface : sendCuemeBroadcast() : end");
	}
	
	@android.webkit.JavascriptInterface
	public final void exit(){
		workbenchView.logger.debug("WorkbenchJavaScriptInterface : exit() : begin");
		workbenchView.hostActivity.runOnUiThread(new ExitRunnable(this));
		workbenchView.logger.debug("WorkbenchJavaScriptInterface : exit() : end");
		
	}
	
	@android.webkit.JavascriptInterface
	public final void showLoginPage(){
		workbenchView.showPage(WorkbenchView.LOGIN_PAGE);
	}
	
	@android.webkit.JavascriptInterface
	public final void reconnect()
	{
		workbenchView.logger.debug("WorkbenchJavaScriptInterface : Reconnect request from user");
		(new Thread(new SyncRunnable(this))).start();
	}
	
	@android.webkit.JavascriptInterface
	public final void logout()
	{
		workbenchView.logger.debug("WorkbenchJavaScriptInterface : logout request from user");
		(new Thread(new LogoutRunnable(this))).start();
	}
	
	@android.webkit.JavascriptInterface
	public final String getCuemeDmUser()
	{
		String userId = workbenchView.clientService.getCuemeDmUser();
		workbenchView.logger.debug("WorkbenchJavaScriptInterface : getCuemeDmUser :: %s", userId);
		return userId;
	}
	
	@android.webkit.JavascriptInterface
	public final void setAllowedOrientations(String jsonOrientationString)
	{
		workbenchView.hostActivity.setOrientations(jsonOrientationString);
	}
	
	
	@android.webkit.JavascriptInterface
	public final void authenticate(String url, String jsonEventsString)
	{
		workbenchView.logger.debug("WorkbenchJavaScriptInterface : authenticate");
		authenticate(url, jsonEventsString, null);
	}
	
	
	@android.webkit.JavascriptInterface
	public final void authenticate(String url, String jsonEventsString, String authUserParams){
		workbenchView.logger.debug("WorkbenchJavaScriptInterface : authenticate");
		(new Thread(new JsonEventRunnable(this, authUserParams, url, jsonEventsString))).start();
	}
	
	@android.webkit.JavascriptInterface
	public final void launchApplication(String appName, String launchJson)
	{
		boolean flag = false;
		
		workbenchView.logger.debug("WorkbenchJavaScriptInterface : launchApplication() :  begin : appName=%s, launchParams=%s", appName, launchJson);
		
		// stop the splash before the application is launched, if so configured
		boolean flag1 = PropertyReader.getBooleanProperty("container.splash.stopOnAppLaunch", true);
		if (workbenchView.splashEnabled && flag1 && workbenchView.splashPlaying)
		{
			Runnable runnable = new LaunchStopSplashRunnable(this);
			Application.getContext().runOnUiThread(runnable);
		}
		{
            boolean launchInBackground = false;
            if(JSONUtils.isJSON(launchJson)){
              JSONObject params = JSONUtils.getJsonObject(launchJson, workbenchView.logger);
              if(params != null){
                launchInBackground = params.optBoolean("launchInBackground", false);
              }
            }
			
			if (StringUtil.equals(mLaunchAppName_, appName))
			{
				workbenchView.logger.debug("WorkbenchJavaScriptInterface : launchApplication() : application=%s is already being launched. Do nothing here.", appName);
			} else
			if (workbenchView.isApplicationRunning(appName))
			{
				if(!launchInBackground)
	              {

		              workbenchView.logger.debug("WorkbenchView :  processCuemeContainerEvent() :  application '%s' is already running. bring it to foreground...", appName);
		              //already running. lets bring it to foreground
		              workbenchView.bringRunningApplicationForeground(appName);
		              workbenchView.logger.debug("WorkbenchView :  processCuemeContainerEvent() :  application '%s' is already running. bring it to foreground...done", appName);
	              }
			} else
			{
				mLaunchAppName_ = appName;
				
				try
                {
                    workbenchView.logger.debug("WorkbenchView :  processCuemeContainerEvent() :  launching application : %s...", appName);
                    flag = workbenchView.doLaunchApplication(appName, launchJson);
                    workbenchView.logger.debug("WorkbenchView :  processCuemeContainerEvent() :  launching application : %s...done", appName);
                    //raise event to container to say app has been launched.
                    JSONObject stateJson_ = new JSONObject();
                    stateJson_.putOpt("state", "launched");
                    stateJson_.putOpt("applicationName", appName);
                    workbenchView.onApplicationStateChange(appName, stateJson_);
                    workbenchView.logger.debug("WorkbenchView :  processCuemeContainerEvent() :  launching application : %s raisied workbench.onApplicationStateChange callback with launch status.", appName);
                }
                catch (LaunchApplicationException ex)
                {
                    workbenchView.logger.error("WorkbenchView :  processCuemeContainerEvent() :  launching application : %s...exception %s", appName, ex);
                    workbenchView.setErrorMsg(ex.toJson());
                    workbenchView.handleError();
                    if(ex.isApplicationRestartRequired()){
                        workbenchView.logger.error("WorkbenchView :  processCuemeContainerEvent() :  launching application : %s...failed. It is suggested to restart the application and re-try. errorDetails : %s", appName, ex);
                        workbenchView.displayDialog("Application download was not complete. Please restart the application.");
                    }

                }
                catch (Exception ex)
                {
                    workbenchView.logger.error("WorkbenchView :  processCuemeContainerEvent() :  launching application : %s...exception#1 %s", appName, ex);
                    LaunchApplicationException errorDetails = new LaunchApplicationException(IHttpResponse.LAUNCH_FAILED.intValue(), ex.getMessage(), ex.toString());
                    workbenchView.setErrorMsg(errorDetails.toJson());
                    workbenchView.handleError();
                    
                }
				finally
				{
					
					if (flag)
					{
						Thread thread = new Thread(new PostLaunchRunnable(this));
						thread.start();
					} else
					{
						mLaunchAppName_ = null;
					}
				}
	
			}
		}
		
	}

	
	@android.webkit.JavascriptInterface
	public final String getDeregisteredLoggedInUserId(){
		return workbenchView.deregisteredLoggedInUserId;
	}
	
	@android.webkit.JavascriptInterface
	public final String isOnline()
	{
		workbenchView.logger.debug("WorkbenchJavaScriptInterface : isOnline :: %s", !workbenchView.clientService.isOffline());
		return String.valueOf(!workbenchView.clientService.isOffline());
	}
	
	@android.webkit.JavascriptInterface
	public final void deregister(String offlineAccess)
	{
		if (StringUtil.equals(offlineAccess, "yes"))
		{
			workbenchView.clientService.deregisterWithOfflineAccess();
			return;
		} else
		{
			workbenchView.clientService.deregister();
			return;
		}
	}
	
	@android.webkit.JavascriptInterface
	public final String getApplications()
	{
		JSONArray jsonarray = workbenchView.getApplicationsForUser();
		
		if (JSONUtils.isNotEmpty(jsonarray)){
			return jsonarray.toString();
		}
		else
			return null;			
		
		
	}
	
	@android.webkit.JavascriptInterface
	public final String getActiveApplications(){
		String s = null;
		workbenchView.logger.debug("WorkbenchView :  getActiveApplications() :  begin");
	    try {
	        if(workbenchView.activeApplications != null){
	      JSONArray activeApps = new JSONArray(workbenchView.activeApplications.toArray());
	      if(JSONUtils.isNotEmpty(activeApps)){
	            s = activeApps.toString();
	          }
	      return s;
	        }
	    } catch (JSONException e) {
	        workbenchView.logger.debug("WorkbenchView :  getActiveApplications() :  exception %s ",e);
	    }
	    workbenchView.logger.debug("WorkbenchView :  getActiveApplications() :  end");
	    
	    return s;
	}
	
	@android.webkit.JavascriptInterface
	public final void exitApplication(String appName)
	{
		
		workbenchView.logger.debug("WorkbenchView :  exitApplication() :  begin :  appName=%s", appName);
		if(workbenchView.containerServicesMap != null && workbenchView.containerServicesMap.size() > 0){
			Object obj = workbenchView.containerServicesMap.get(appName);
			ContainerServices containerServices = (ContainerServices)obj;
			if(containerServices != null){
				try{
					workbenchView.logger.debug("WorkbenchView :  exitApplication() :  exiting application : appName=%s ...", appName);
					containerServices.exitApplication();
					workbenchView.logger.debug("WorkbenchView :  exitApplication() :  exiting application : appName=%s ...done", appName);
				}
				catch (Exception ex1)
				{
					workbenchView.logger.debug("WorkbenchView :  exitApplication() :  exiting application : appName=%s ...exception %s", appName, ex1);
				}
			}
		}
	}
	
	@android.webkit.JavascriptInterface
	public final void exitAllApplications(){
		workbenchView.logger.debug("WorkbenchView :  exitAllApplications() :  begin ");
		workbenchView.exitAllApplications();
		workbenchView.logger.debug("WorkbenchView :  exitApplication() :  end ");
	}
	
	@android.webkit.JavascriptInterface
	public final String getWBNotifications(String jsonTimeStampString, boolean createJsonObj){
		JSONArray array = null;
		JSONArray array1 = null;
		String jsonString = "[]";
		
		try{
		array    = workbenchView.clientService.getNotifications("WorkbenchApplication", jsonTimeStampString, createJsonObj);
		array1 = workbenchView.clientService.getContainerNotifications();
		
		if(array != null){
			array1 = JSONUtils.addAll(array, array1, workbenchView.logger);
		}
		
		if(array1 != null){
			jsonString = array1.toString();
		}
		
		}catch(Exception ex){
			workbenchView.logger.error(ex);
		}
		
		
		return jsonString;
	}
	
	@android.webkit.JavascriptInterface
	public final void updateNotificationStatus(String notificationData){
		
		try{
			workbenchView.logger.debug("WorkbenchView: updateNotificationStatus : %s",notificationData);
			workbenchView.clientService.updateNotificationStatus("WorkbenchApplication",notificationData);
			
		}catch(Exception ex){
			workbenchView.logger.error(ex);
		}
		
	}
	
	@android.webkit.JavascriptInterface
	public final void clearData(){
		workbenchView.logger.debug("clear data begin");
		WorkbenchView.access$6400(workbenchView);
		(new Thread(new ClearDataRunnable(this))).start();
	}

}
