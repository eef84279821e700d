/*
 * Handles the result of a runtime permission request made for a file save. When every requested
 * permission was granted and the request code is the save code, it writes the held data through
 * FileServiceComponent.saveFile and reports saveSuccess with the returned path, or saveFail. When
 * any permission was refused, it builds a JSON error listing each permission's status and, for the
 * save code, reports saveFail with it. The owning component supplies the logger, the save routine
 * and sendEvent, and the target name arrives in the map under "target". A null or empty
 * permissions or grantResults array produces no event.
 */
package com.cydara.mmi.fileservice;

import android.content.pm.PackageManager;

import com.cydara.mmi.gui.Application;
import com.cydara.mmi.gui.IRuntimePermissionsResult;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class PermissionResultHandler
	implements IRuntimePermissionsResult
{
    /**
     * Owning component that supplies the logger and the sendEvent used to report the outcome.
     */
    private FileServiceComponent fileServiceComponent;
    /**
     * Payload handed to saveFile once permissions are granted, kept from construction until the
     * callback fires.
     */
    private Object data;

    PermissionResultHandler(FileServiceComponent fileServiceComponent, Object data)
        {this.fileServiceComponent = fileServiceComponent; this.data = data;}

    @Override
	public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults, HashMap map)
	{
		int i;
		String permission;
		if (permissions != null && permissions.length > 0 && grantResults != null && grantResults.length > 0)
		{
			// Starts true and is cleared by any refused grant, so it ends true only if every entry
			// was granted. The value logged for each permission is this running result, not that
			// permission's own state.
			boolean permissionGranted = true;
			for (i = 0; i < permissions.length; i++)
			{
				permission = permissions[i];
				if (grantResults[i] != PackageManager.PERMISSION_GRANTED)
				  permissionGranted = false;
				
				this.fileServiceComponent.logger.debug("FileServiceComponent : requestRuntimePermissions#onRequestPermissionsResult : permission [%s] : %b", permission, permissionGranted);
			}
			
			String target = (String) map.get("target");
            if (permissionGranted)
            {
                this.fileServiceComponent.logger.debug("FileServiceComponent : requestRuntimePermissions()#onRequestPermissionsResult() : User granted requested permissions.");
                // A full grant under any other request code logs and sends nothing.
                if (requestCode == FileServiceComponent.SAVE_REQUEST_CODE)
            	{
            	    this.fileServiceComponent.logger.debug("FileServiceComponent : activate()#onRequestPermissionsResult() : resuming setup...");
            		try
            		{
                        this.fileServiceComponent.logger.debug("FileServiceComponent : doProcessEvent()#save  : target=%s  : saving file...", target);
                        String path = FileServiceComponent.saveFile(this.fileServiceComponent, target, this.data);
                        this.fileServiceComponent.logger.debug("FileServiceComponent : doProcessEvent()#save  : target=%s  : saving file...done", target);
                        // A null path from saveFile counts as failure and is reported with a fixed
                        // message.
                        if (path != null)
                            fileServiceComponent.sendEvent("saveSuccess", target, path);
                        else
                            fileServiceComponent.sendEvent("saveFail", target, "Failed to save file.");
            		}
            		catch (Exception e)
            		{
                        // Any exception while saving becomes saveFail carrying the exception
                        // message, which may be null.
                        this.fileServiceComponent.logger.error("FileServiceComponent : activate()#onRequestPermissionsResult() : target=%s  : saving file...exception %s", target, e);
                        fileServiceComponent.sendEvent("saveFail", target, e.getMessage());
            		}
            	}
            }
            else
            {
                this.fileServiceComponent.logger.error("FileServiceComponent : requestRuntimePermissions()#onRequestPermissionsResult() : User denied permission.");
                JSONObject errorData = ResultFactory.INSTANCE.createResult();
                JSONArray deniedPermissionsAndOptions = new JSONArray();
                
                if (permissions != null && permissions.length > 0 && grantResults != null && grantResults.length > 0)
                {
                    for (i = 0; i < grantResults.length; i++)
                    {
                        try
                        {
                            JSONObject permissionInfo = new JSONObject();
                            permission = permissions[i];
                            Boolean isPermissionGranted = grantResults[i] == PackageManager.PERMISSION_GRANTED ? true
                                    : false;

                            permissionInfo.putOpt("permission", permission);
                            permissionInfo.putOpt("isPermissionGranted", isPermissionGranted);
                            
                            // Only refused permissions get the rationale fields.
                            // isDoNotAskAgainCheckedByUser is simply the inverse, so a rationale
                            // result of false is reported as the user having ticked do not ask
                            // again.
                            if (isPermissionGranted == false)
                            {
                                try
                                {
                                    @SuppressWarnings("deprecation")
                                    boolean shouldShowRequestPermissionRationale = Application.getContext().shouldShowRequestPermissionRationale(permission);
                                    permissionInfo.putOpt("shouldShowRequestPermissionRationale", shouldShowRequestPermissionRationale);
                                    permissionInfo.putOpt("isDoNotAskAgainCheckedByUser", (shouldShowRequestPermissionRationale) ? false : true);
                                }
                                catch (Exception lastException)
                                {}
                            }

                            // Every permission in the result is appended, granted ones included.
                            // An exception earlier in this block drops that entry, while a failure
                            // in the rationale lookup only leaves the entry without the rationale
                            // fields.
                            deniedPermissionsAndOptions.put(permissionInfo);
                        }
                        catch (Exception e)
                        {}
                    }
                }
                
                try
                {
                    errorData.putOpt("requiredPermissions", deniedPermissionsAndOptions);
                }
                catch (JSONException e1)
                {}

                // A denial under any other request code builds the payload but sends nothing.
                if (requestCode == FileServiceComponent.SAVE_REQUEST_CODE)
                    fileServiceComponent.sendEvent("saveFail", target, errorData);
            }
		}
	}
}
