/*
 * Runs one update of applications, components, resource modules and patches. performUpdates picks
 * the pending work from the ComponentDatabase. It registers what is already on the device and
 * queues a download for the rest in pendingUrls, keyed by URL. Each download result comes back
 * through handleResourceDownloaded or onResourceDownloadFailed, which installs by kind, reports to
 * the InstallStatusListener and then calls processUpdateComplete. Once nothing is pending, that
 * method registers WorkbenchApplication and starts patches; once the patch flag is set it cleans
 * up, tells the WorkbenchView and commits only if every selected application succeeded.
 * setCryptoKeys must come after setComponentDatabase and setWorkbenchView, because it builds its
 * helpers from both.
 */
package com.cydara.cueme.workbench.encryption;

import com.cydara.cueme.workbench.InstallFailure;
import com.cydara.cueme.workbench.PrepackageStore;
import com.cydara.cueme.workbench.platform.CryptoUtil;
import com.cydara.cueme.workbench.FileStore;
import com.cydara.cueme.workbench.felix.Launcher;
import com.cydara.cueme.workbench.ui.WorkbenchView;
import com.cydara.mmi.log.CuemeLogger;
import com.cydara.mmi.log.Logger;
import com.cydara.mmi.util.FileUtils;
import com.cydara.mmi.util.JSONUtils;
import com.cydara.mmi.util.JarUtils;
import com.cydara.mmi.util.MapUtils;
import com.cydara.mmi.util.PathUtils;
import com.cydara.mmi.util.ResourceUrlHandler;
import com.cydara.mmi.util.StringUtil;
import com.cydara.mmi.util.VersionUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.cydara.cueme.workbench.store.AppDefinitionBuilder;
import com.cydara.cueme.workbench.store.ComponentDatabase;
import com.cydara.cueme.workbench.platform.CryptoKeys;
import com.cydara.cueme.workbench.platform.InstallStatusListener;

public final class InstallationManager {

  /**
   * Kinds returned by getAppType. TYPE_APPLICATION and TYPE_COMPONENT also pick the label passed
   * to reportDownloadQueued, and the numeric values are what isDownloadEnabled compares against
   * when callers pass an int.
   */
  private static final int TYPE_APPLICATION = 1;
  private static final int TYPE_COMPONENT = 2;
  private static final int TYPE_RESOURCE = 3;
  private static final int TYPE_PATCH = 4;

  /**
   * Receives install and uninstall failures, patch start and the final updateComplete call.
   * setCryptoKeys also hands it the FileStore, so it must be set before that call.
   */
  private WorkbenchView workbenchView;

  /**
   * Supplies the current user id for registrations and receives every per-module status report and
   * download-queued notice.
   */
  private InstallStatusListener statusListener;
  private Logger logger = CuemeLogger.getLogger("com.cydara");
  /**
   * Maps a download URL to the module JSON waiting for it. A module with several comma-separated
   * URLs sits under each one. Hashtable rejects null keys. processUpdateComplete does nothing
   * until this table is empty, so every queued URL must eventually be removed by a success or
   * failure callback.
   */
  private Hashtable pendingUrls = new Hashtable();
  /**
   * Must be set before any other method runs; almost every path reads or writes it.
   */
  private ComponentDatabase componentDatabase = null;
  /**
   * Set once a component bundle installs and passed to workbenchView.updateComplete. reset does
   * not clear it.
   */
  private boolean componentInstalled = false;
  /**
   * Set when a downloaded module belongs to workbenchComponents or when a patch touches a
   * WorkbenchApplication component, then passed to updateComplete.
   */
  private boolean restartRequired = false;
  /**
   * Set by doPatchInstallation and cleared only by reset. The end-of-update cleanup in
   * processUpdateComplete runs only while this is true.
   */
  private boolean patchInstallInProgress = false;
  private Hashtable pendingResources = new Hashtable();

  /**
   * Names of WorkbenchApplication's components plus those the database lists as required by it.
   * performUpdates fills it; completion and reset clear it. Membership forces a restart after
   * install and turns uninstall into a deferred one.
   */
  private Set workbenchComponents = new HashSet();

  /**
   * Passed to ResourceEncryptionHandler.getKeyForOnline and switchKeyForResource whenever
   * resources are encrypted or re-keyed.
   */
  private CryptoKeys cryptoKeys = null;

  /**
   * Built in setCryptoKeys. Every resource, patch, migration and update path calls it, so those
   * paths fail until keys are set.
   */
  private ResourceEncryptionHandler patchManager = null;

  /**
   * Resource path to the set of component names that share it. It is reloaded from the database at
   * the start of performUpdates.
   */
  private HashMap resourceSharers = new HashMap();

  /**
   * Source of prepackaged modules and the prepackage version; cleaned up at the end of each
   * update.
   */
  private PrepackageStore prepackageStore = null;

  /**
   * Sets the WorkbenchView context.
   *
   * @param view
   *            the new workbenchView
   */
  public final void setWorkbenchView(WorkbenchView view) {
    this.workbenchView = view;
  }

  public final void setStatusListener(InstallStatusListener listener) {
    this.statusListener = listener;
  }

  public final void setPrepackageStore(PrepackageStore prepackageStore) {
    this.prepackageStore = prepackageStore;
  }

  /**
   * Called once per finished download, and also by the prepackage path. The URL decides which
   * pending module is installed. Every call ends in processUpdateComplete, including failures and
   * unknown URLs, so the update can still finish.
   */
  public final void handleResourceDownloaded(String componentName, String resourceURL, String downloadedFile,
      JSONObject resourceInfo_) {

    // Runs the whole module install inside one try, so any failure becomes a FAILED report rather
    // than escaping. Only the lookup of resourceURL sits outside it: a null URL makes
    // Hashtable.get throw to the caller, and processUpdateComplete is then not reached.
    logger.debug("InstallationManager: resourceDownloaded :: start: resource = %s", componentName);
    logger.debug("resourceDownloaded :: resourceUrl = %s", resourceURL);
    logger.debug("resource download file : %s", downloadedFile);
    File cachedFileObj = new File(downloadedFile);
    JSONObject module = (JSONObject) pendingUrls.get(resourceURL);
    logger.debug("resource download file : module %s", module);
    if (module != null) {
      // Removed before installing, so even a failing install shrinks the count that
      // processUpdateComplete waits on.
      pendingUrls.remove(resourceURL);
      logger.debug("resourceDownloaded :: resource = %s", resourceURL);
      logger.debug("No of downloadable url %d", pendingUrls.size());
      String name = module.optString("name");

      String version = module.optString("version");

      try {
        // getAppType checks in a fixed order. For example, a module with isApplication false, type
        // "cueme_resource_module" and a patchVersion is handled as TYPE_RESOURCE, not as a patch.
        switch (getAppType(module)) {
        case TYPE_APPLICATION:
          logger.debug("InstallationManager: resourceDownloaded : Handling application");
          // A null resourceInfo_ means the downloaded file is the application XML to parse. The
          // non-resource prepackage call passes null as well, with the prepackage entry path as
          // the file. A non-null value is registered as it stands without reading the file.
          if (resourceInfo_ == null) {
            String appPath = cachedFileObj.getPath();
            // A module already set to "F" by markFailed or by an earlier failure is refused here,
            // and the catch below reports it.
            if (module.optString("status").equalsIgnoreCase("F")) {
              logger.debug(
                  "InstallationManager: doApplicationInstall :: Failed to download all the resources required.");
              throw new Exception("Failed to download all the resources required");
            }
            String xmlContent = FileUtils.readFileStringData(appPath, logger);

            if (StringUtil.isBlank(xmlContent)) {
              logger.debug(
                  "InstallationManager: doApplicationInstall :: Failed to download the resource requested. null response");
              throw new Exception("Failed to download the resource requested. null response");
            }

            try {
              JSONObject responseObj = AppXmlParser.parse(xmlContent);
              if (responseObj != null) {
                logger.debug("InstallationManager: doApplicationInstall:: appDef : %s", responseObj);
                // The component list is kept aside and put back after copyData, so the module
                // keeps the list it had before the copy. If it had none, put with null removes the
                // key, registerApplication then fails the dependency check, and the install is
                // reported as failed.
                JSONArray components = module.optJSONArray("components");
                logger.debug("InstallationManager: doApplicationInstall:: components : %s", components);
                try {
                  JSONUtils.copyData(module, responseObj);
                } catch (JSONException ex) {
                  logger.debug("InstallationManager: doApplicationInstall :: Exception while copying json data : %s",
                      ex.getMessage());
                }

                module.put("components", components);
                // Stores icon_data back as a string; a missing value becomes an empty string.
                module.put("icon_data", module.optString("icon_data"));
                if (!registerApplication(module, statusListener.getCurrentUserId())) {
                  throw new Exception("Application component dependency checking failed.");
                }
              } else {
                throw new Exception("Failed to parse. Parsing completed, returned null.");
              }
            } catch (Exception exp) {
              logger.error(exp);
              throw new Exception("Failed to parse the application xml:: " + exp);
            }

          } else if (!registerApplication(resourceInfo_, statusListener.getCurrentUserId())) {
            throw new Exception("Application component dependency checking failed.");
          }
          // CryptoUtil flags can hide SUCCESS reports. FAILED reports in the catch below are never
          // hidden.
          if (!CryptoUtil.isAppStatusSuppressed()) {
            statusListener.reportApplicationStatus(name, version, "SUCCESS", null);
          }
          break;
        case TYPE_COMPONENT:
          logger.debug("InstallationManager: resourceDownloaded : Handling component");
          // installComponent returns false when the bundle install did not succeed and throws on
          // other errors; both end in the catch below.
          if (installComponent(module, cachedFileObj.getPath())) {
            markComponentInstalled(true);
            if (!CryptoUtil.isComponentStatusSuppressed()) {
              statusListener.reportStatus(name, version, "SUCCESS", null);
            }
          } else {
            throw new Exception("Failed to install the component bundle.");
          }
          break;
        case TYPE_RESOURCE:
          logger.debug("InstallationManager: resourceDownloaded : Handling resource");
          // installResource throws on any failure, so reaching the report means the files were
          // unzipped, registered and recorded.
          installResource(module, cachedFileObj.getPath());
          if (!CryptoUtil.isComponentStatusSuppressed()) {
            statusListener.reportStatus(name, version, "SUCCESS", null);
          }
          break;
        case TYPE_PATCH:
          logger.debug("resourceDownloaded : Handling patch");
          // The patch record names an installed component, whose class_name gives the folder to
          // unzip into. If the component is not in the database, actualComponent is null and the
          // resulting exception is reported as a failed install.
          JSONObject actualComponent = componentDatabase.getComponent(module.getString("name"));
          String downloadedFile_ = cachedFileObj.getPath();

          logger.debug("InstallationManager : doPatchInstall : start");
          String toUnZipDir = ResourceFolders.getFolderPath(actualComponent.optString("class_name"));
          logger.debug("InstallationManager : doPatchInstall : unzipping to=%s", toUnZipDir);
          String compName = actualComponent.getString("name");
          String compVersion = actualComponent.getString("version");
          String patch = module.getString("patchVersion");
          String compId = componentDatabase.getComponentId(compName);
          String encryptionFlag = patchManager.getEncryptionFlag(compName);
          byte[] encKey = ResourceEncryptionHandler.getKeyForOnline(encryptionFlag, cryptoKeys);
          // The entries unzipPatch returns are stored with insertPatchEntry; uninstallPatch later
          // reads them to find which files to delete or restore.
          JSONArray patches = patchManager.unzipPatch(new File(downloadedFile_), toUnZipDir, patch, compId,
              encryptionFlag, encKey);
          // The archive is deleted only after a successful unzip; if unzipPatch throws, the file
          // stays where it was.
          FileUtils.deleteFile(downloadedFile_);
          logger.debug("InstallationManager : doPatchInstall : insertCompPatchEntry %s compVersion %s patch %s", compName,
              compVersion, module);
          componentDatabase.insertPatchEntry(compId, module, patches);
          // Once a restart is known to be needed, the database lookup is skipped.
          if (!isWorkbenchRestartRequired()) {
            boolean isCompOf = componentDatabase.isComponentOf(compName, "WorkbenchApplication");
            if (isCompOf) {
              restartRequired = true;
            }
          }
          logger.debug("InstallationManager : doPatchInstall : Ended");
          break;
        default:
          logger.error(
              new Exception("InstallationManager:resourceDownloaded:: Unknown AppInfo Type encountered : " + module));
          break;
        }

      } catch (Throwable ex) {
        // Any Throwable lands here. The module is reported FAILED and marked "F", markFailed also
        // fails the selected applications that list it, and the view is told. The update still
        // proceeds to processUpdateComplete.
        logger.warn("ERROR InstallationManager :: resourceDownloaded() :: error %s", ex);
        logger.error(ex);
        String msg = "Failed to install/upgrade component %s version %s";
        logger.warn(msg, name, version);

        statusListener.reportStatus(name, version, "FAILED", ex.getMessage());
        // The module and the selected applications that need it failed, as when a download fails.
        JSONUtils.addValue(module, "status", "F", logger);
        markFailed(name);

        String error = ex.toString();
        InstallFailure code = new InstallFailure(InstallFailure.INSTALL_FAILED);
        code.setMessage(error);
        workbenchView.installFailed(name, version, false, code);
      }
      // Runs after success and failure alike: touching any WorkbenchApplication component, even
      // unsuccessfully, asks for a restart.
      if (workbenchComponents.contains(name)) {
        logger.debug("doComponentInstall :: Bundle is workbench component. So restart is required.");
        restartRequired = true;
      }
    } else {
      // The URL is not tracked, so nothing is installed, but processUpdateComplete still runs so
      // the update can finish.
      logger.warn("ERROR :: Failed to Find AppInfo for resource URL= %s", resourceURL);
      pendingUrls.remove(resourceURL);
    }
    logger.debug("mAppUrlMap_ size = %d", pendingUrls.size());

    // Called after every result. It returns at once while other URLs are still pending.
    processUpdateComplete();
    logger.debug("InstallationManager: resourceDownloaded :: end");

  }

  public final boolean isWorkbenchRestartRequired() {
    logger.debug("InstallationManager: isWorkbenchRestartRequired :: " + this.restartRequired);
    return restartRequired;
  }

  /**
   * Unzips a resource module into the folder named by its class_name, encrypting with the key for
   * the component's encryption flag. It registers the component and records each extracted file.
   * Any exception propagates to handleResourceDownloaded.
   */
  private void installResource(JSONObject resourceDef, String downloadedFile) throws Exception {

    String compName = resourceDef.getString("name");
    String resourceURL = resourceDef.optString("class_name");
    boolean cleardata = false;
    String toUnZipDir = ResourceFolders.getFolderPath(resourceURL);
    logger.debug("InstallationManager: doResourceInstall :: unzipping to=%s", toUnZipDir);

    Set compList = (Set) resourceSharers.get(resourceURL);
    if (compList != null && compList.contains(compName)) {
      componentDatabase.deletePatchEntries(compName);
      componentDatabase.deleteSecureResourceEntries(compName);
      deleteResourceFolder(resourceURL);
      cleardata = true;
    } else {
      // check if any component is already referring resource path
      if (compList != null) {

        logger.debug(
            "InstallationManager : doResourceInstall() : Total number of other components sharing same resource:// path : %d :  componentList : %s",
            compList.size(), compList);

        Iterator iter = compList.iterator();
        String name = null;
        while (iter.hasNext()) {
          name = (String) iter.next();
          logger.debug("InstallationManager : doResourceInstall() : Component=%s has shared resource:// path : deleting patch entries...",
              name);
          componentDatabase.deletePatchEntries(name);
          logger.debug("InstallationManager : doResourceInstall() : Component=%s has shared resource:// path : deleting secure resource entries...",
              name);
          componentDatabase.deleteSecureResourceEntries(name);
          logger.debug("InstallationManager : doResourceInstall() : Component=%s has shared resource:// path : deleting resource folder...",
              name);
          deleteResourceFolder(resourceURL);
          logger.debug("InstallationManager : doResourceInstall() : Component=%s has shared resource:// path : deleting resource folder...done",
              name);
        }
        compList.add(compName);
        resourceSharers.put(resourceURL, compList);

      }

    }

    logger.debug("InstallationManager : doResourceInstall() : installing resourceComponent=%s ...", compName);

    String encryptionFlag = patchManager.getEncryptionFlag(compName);
    byte[] encKey = ResourceEncryptionHandler.getKeyForOnline(encryptionFlag, cryptoKeys);
    logger.debug("InstallationManager : doResourceInstall() : Calling unzipAndEncrypt : for resName %s", compName);
    // The returned file list is recorded against the component id below, together with the same
    // encryption flag, so later reads know which key each file needs.
    List filesInZip = patchManager.unzipAndEncrypt(new File(downloadedFile), new File(toUnZipDir), encKey);

    componentDatabase.registerComponent(resourceDef, cleardata);
    updateResourceBundleVersion(resourceDef, toUnZipDir);
    // The id is looked up only after registerComponent has run for this module, so a first-time
    // install has been registered before its id is read.
    String compId = componentDatabase.getComponentId(compName);
    Iterator iter = filesInZip.iterator();
    while (iter.hasNext()) {
      String file = (String) iter.next();
      componentDatabase.addResourceEntry(compId, file, encryptionFlag);
    }

    // Reached only on success; if anything above throws, the downloaded archive is left in place.
    FileUtils.deleteFile(downloadedFile);
    logger.debug("InstallationManager : doResourceInstall() : installing resourceComponent=%s ...done", compName);

  }

  private JSONArray getComponentsWithSameResourcePath(JSONArray apps, String resourcePath) {

    logger.debug("InstallationManager :  getComponentsListWithSameResourcePath() : begin : resourcePath=%s", resourcePath);
    JSONArray compsList = new JSONArray();
    if (apps != null && apps.length() > 0) {
      int len = apps.length();
      for (int i = 0; i < len; i++) {
        JSONObject comp = apps.optJSONObject(i);

        if (comp != null && getAppType(comp) == TYPE_RESOURCE) {

          String classPath = comp.optString("class_name");

          if (StringUtil.isNotBlank(classPath) && classPath.trim().equals(resourcePath.trim())) {
            logger.debug(
                "InstallationManager :  getComponentsListWithSameResourcePath() : Matching  component found : %s : shares  path %s ",
                comp.optString("name"), resourcePath);

            compsList.put(comp);
          }
        }
      }
    }

    logger.debug("InstallationManager :  getComponentsListWithSameResourcePath() : end : Total match found :  %d",
        compsList.length());

    return compsList;
  }

  /**
   * Writes the version marker into the unzipped folder. For example, version "2.1" writes
   * {"Bundle-Version":"2.1"} to cuemeBundleVersion.txt. A missing version makes getString throw
   * JSONException before anything is written.
   */
  private void updateResourceBundleVersion(JSONObject config, String resourceUnzipPath)
      throws JSONException {
    logger.debug("updateResourceBundle : Start : %s", resourceUnzipPath);
    JSONObject versionInfoObj = new JSONObject();
    versionInfoObj.put("Bundle-Version", config.getString("version"));
    FileUtils.writeToFile(resourceUnzipPath + File.separator + "cuemeBundleVersion.txt", versionInfoObj.toString(),
        logger);
    logger.debug("updateResourceBundle : End");

  }

  /**
   * Reverses one patch version of a component using the entries stored at install. For each
   * patched file, a backup chained to this version is deleted together with its row, and the
   * current file is left. Otherwise the patched file is deleted and its backup_entry is renamed
   * back over it. The file's patch row is then removed, and finally the version row.
   */
  private void uninstallPatch(String componentName, JSONObject module) throws JSONException {
    logger.debug("InstallationManager : doPatchUnInstall : start");
    String patchVersion = module.optString("patchVersion");
    String compId = componentDatabase.getComponentId(componentName);
    JSONArray patchEntries = componentDatabase.getPatchEntries(patchVersion, compId);
    boolean status = false;
    logger.debug("InstallationManager : doPatchUnInstall : patchEntries : %s", patchEntries);

    for (int i = 0; i < patchEntries.length(); i++) {

      JSONObject temp = patchEntries.getJSONObject(i);

      String file = temp.optString("name");
      String backupEntry = temp.optString("backup_entry");

      logger.debug("InstallationManager : doPatchUnInstall : patchEntries fileName = %s backupEntry = %s", file,
          backupEntry);
      String backupFileName = componentDatabase.findBackupEntry(file, patchVersion, backupEntry);

      // findBackupEntry found a backup tied to this patch version, so only that backup copy and
      // its database row go away.
      if (backupFileName != null) {
        componentDatabase.deleteFileEntry(backupFileName);
        File testDirBackup = new File(ResourceEncryptionHandler.toResourcePath(backupFileName));

        status = testDirBackup.delete();
        logger.debug(
            "InstallationManager : doPatchUnInstall : File To Delete %s. Deleted status %b", backupFileName,
            status);
      } else {

        logger.debug("InstallationManager : doPatchUnInstall : Deleting latest patch for file %s", file);

        // delete the patched file and restore its backup, if any
        File testDir = new File(ResourceEncryptionHandler.toResourcePath(file));
        status = testDir.delete();

        boolean backupDeleted = false;
        if (backupEntry != null) {
          File backupFile = new File(ResourceEncryptionHandler.toResourcePath(backupEntry));
          componentDatabase.deleteFileEntry(backupEntry);

          backupDeleted = backupFile.renameTo(testDir);
        }
        logger.debug(
            "InstallationManager : doPatchUnInstall : File deleted = %s. Backup Restored = %b", status,
            backupDeleted);
      }
      logger.debug(
          "InstallationManager : doPatchUnInstall : deletePatchEntries = %s patchVersion = %s", file,
          patchVersion);
      // Runs for every entry whether or not the file deletion or rename succeeded; only the log
      // shows those results.
      componentDatabase.deletePatchEntry(file, patchVersion);

    }
    logger.debug(
        "InstallationManager : doPatchUnInstall : deletePatchVersionForComp = %s compId %s",
        componentName, compId);
    componentDatabase.deletePatchVersion(compId, patchVersion);
    // Removing a patch from a WorkbenchApplication component needs a restart just as installing
    // one does.
    if (!isWorkbenchRestartRequired()) {
      boolean isCompOf = componentDatabase.isComponentOf(componentName, "WorkbenchApplication");
      if (isCompOf) {
        restartRequired = true;
      }
    }

    logger.debug("InstallationManager : doPatchUnInstall : Ended");

  }

  private void installPatch(JSONObject compObj, JSONObject compPatch, String downloadedFile)
      throws IOException, InvalidAlgorithmParameterException, InvalidKeyException,
      NoSuchAlgorithmException,
      InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException,
      JSONException {

    logger.debug("InstallationManager : doPatchInstall : start");
    String toUnZipDir = ResourceFolders.getFolderPath(compObj.optString("class_name"));
    logger.debug("InstallationManager : doPatchInstall : unzipping to=%s", toUnZipDir);
    String compName = compObj.getString("name");
    String compVersion = compObj.getString("version");
    String patch = compPatch.getString("patchVersion");
    String compId = componentDatabase.getComponentId(compName);
    String encryptionFlag = patchManager.getEncryptionFlag(compName);
    byte[] encKey = ResourceEncryptionHandler.getKeyForOnline(encryptionFlag, cryptoKeys);
    JSONArray patches = patchManager.unzipPatch(new File(downloadedFile), toUnZipDir, patch, compId,
        encryptionFlag,
        encKey);
    FileUtils.deleteFile(downloadedFile);
    logger.debug("InstallationManager : doPatchInstall : insertCompPatchEntry %s compVersion %s patch %s",
        compName, compVersion, compPatch);
    componentDatabase.insertPatchEntry(compId, compPatch, patches);

    if (!isWorkbenchRestartRequired()) {
      boolean isCompOf = componentDatabase.isComponentOf(compName, "WorkbenchApplication");
      if (isCompOf) {
        restartRequired = true;
      }
    }

    logger.debug("InstallationManager : doPatchInstall : Ended");

  }

  /**
   * resourcesList is the URL key used in pendingUrls. FAILED is reported only if that URL was
   * still pending. The removal, markFailed (by componentName, not by the module's name) and
   * processUpdateComplete run regardless, so a failed download counts toward completion like a
   * finished one.
   */
  public final void onResourceDownloadFailed(String componentName, String resourcesList) {
    logger.debug("InstallationManager: resourceDownloadFailed :: ERROR- Failed to Find AppInfo for resource URL=%s",
        resourcesList);
    JSONObject module = (JSONObject) pendingUrls.get(resourcesList);
    if (module != null) {
      statusListener.reportStatus(module.optString("name"), module.optString("version"), "FAILED", "Failed to Download");
    }
    logger.debug("Fail mAppUrlMap_ size = %d", pendingUrls.size());
    logger.debug("Fail mAppUrlMap_ = %s", pendingUrls);
    pendingUrls.remove(resourcesList);
    markFailed(componentName);
    processUpdateComplete();
  }

  /** Marks the pending updates of that name, and the selected applications that need it, failed ("F"). */
  private void markFailed(String componentName) {
    // Any error is logged and swallowed, so callers continue to processUpdateComplete.
    try {
      JSONArray apps = this.componentDatabase.getPendingUpdates();
      if (JSONUtils.isNotEmpty(apps)) {
        for (int index = 0; index < apps.length(); index++) {
          // Names match ignoring case, and every matching pending entry is marked.
          if (apps.getJSONObject(index).optString("name").equalsIgnoreCase(componentName)) {
            apps.getJSONObject(index).put("status", "F");

          }

        }

      }
      JSONArray updateApps = this.componentDatabase.getApplications();
      if (JSONUtils.isNotEmpty(updateApps)) {
        for (int apps_cnt = 0; apps_cnt < updateApps.length(); apps_cnt++) {
          JSONObject app = updateApps.getJSONObject(apps_cnt);
          // Only applications the user selected whose status is not "D" are touched. For example,
          // a selected app listing [Core, Ui] becomes "F" when Ui fails, and
          // checkAllUpdatesInstalled later refuses to commit.
          if ((app.optString("userSelected").equalsIgnoreCase("true"))
              && !(app.getString("status").equalsIgnoreCase("D"))) {
            if (componentListContains(app, componentName)) {
              app.put("status", "F");
            }

          }
        }
      }
    } catch (Exception e) {
      logger.error("InstallationManager: resourceDownloadFailed :: error in updating the status of app and comp. Error : ",
          e);
    }
  }

  /**
   * Case-insensitive search of the app's components array, stopping at the first match. An app
   * with no such array makes optJSONArray return null and length() throw, which markFailed's catch
   * absorbs.
   */
  private static boolean componentListContains(JSONObject app, String componentName) {
    boolean iscompIncluded = false;
    JSONArray components = app.optJSONArray("components");
    for (int index_comp = 0; index_comp < components.length(); index_comp++) {
      if (components.optString(index_comp).equalsIgnoreCase(componentName)) {
        iscompIncluded = true;
        break;
      }
    }
    return iscompIncluded;
  }

  /**
   * Called after every download result and at the end of performUpdates and doPatchInstallation.
   * Phase one runs when nothing is pending and patches have not started: it re-keys resources if
   * needed, registers WorkbenchApplication and calls doPatchInstallation. Phase two runs when
   * nothing is pending and the patch flag is set. With no patch downloads queued, both phases run
   * in one call; otherwise phase two waits for the last patch download. The flag stays set until
   * reset, so later calls repeat phase two.
   */
  private void processUpdateComplete() {
    logger.debug("InstallationManager: processUpdateComplete :: start");

    if ((this.pendingUrls.size() == 0) && (!(this.patchInstallInProgress))) {
      try {
        // first check if migration required.
        if (CryptoUtil.isMigrationRequired()) {
          // Each name from getResourcesForSwitchKey is resolved to its component id and
          // re-encrypted with the current cryptoKeys.
          Set appList = patchManager.getResourcesForSwitchKey();
          Iterator iter = appList.iterator();
          String appName = null;
          while (iter.hasNext()) {
            appName = (String) iter.next();
            patchManager.switchKeyForResource(componentDatabase.getComponentId(appName), cryptoKeys);
          }

        }

        // WorkbenchApplication is skipped by the download loop in performUpdates, so it is
        // registered here once its components are in. SUCCESS is reported only if the dependency
        // check passes.
        JSONObject wbApp = findWorkbenchApp();
        if (wbApp != null) {
          logger.debug("Registering WB App");
          if (registerApplication(wbApp, statusListener.getCurrentUserId())) {
            this.statusListener.reportApplicationStatus(wbApp.optString("name"), wbApp.optString("version"), "SUCCESS", null);
          }

        }
      } catch (Exception e) {
        logger.error(e);
      }
      // A failed migration or registration still lets the patches install and the update finish.
      try {
        // install any pending patch
        JSONObject optPatch = componentDatabase.getPendingPatch();
        // Sets patchInstallInProgress, and queues patch downloads into pendingUrls if the pending
        // patch has any, which makes the check just below wait.
        doPatchInstallation(optPatch, false);
      } catch (Exception e) {
        logger.error(e);
      }

    }
    boolean status;

    if (this.pendingUrls.size() == 0) {
      status = this.patchInstallInProgress;
      try {
        if (status) {

          // With applications registered, the names of all pending updates are passed to
          // getUnusedComponents, and whatever it returns is uninstalled. Errors here are logged
          // and the cleanup continues.
          if (JSONUtils.isNotEmpty(this.componentDatabase.getApplications())) {
            logger.debug("InstallationManager : processUpdateComplete : applications updated. Do cleanup.");
            try {
              JSONArray apps = this.componentDatabase.getPendingUpdates();
              Set appList = new HashSet();
              if (JSONUtils.isNotEmpty(apps)) {
                for (int index = 0; index < apps.length(); index++) {
                  JSONObject o = apps.getJSONObject(index);
                  appList.add(o.getString("name"));
                }
              }
              JSONArray unusedComponents = this.componentDatabase.getUnusedComponents(appList);
              logger.debug("InstallationManager : processUpdateComplete : Deleting components : %s", unusedComponents);
              if (JSONUtils.isNotEmpty(unusedComponents)) {
                deleteUnusedComponents(unusedComponents);
              }

            } catch (Exception e) {
              logger.error(e);
            }
            logger.debug("InstallationManager : processUpdateComplete : Application clenup completed.");
          }

          // Pending updates are cleared before the status is read and sent to the view, so
          // updateComplete sees the state after this update.
          this.componentDatabase.clearPendingUpdates();
          String updateStatus_ = this.componentDatabase.getUpdateStatus();
          logger.debug("InstallationManager : processUpdateComplete : Update status = %s", updateStatus_);
          this.workbenchView.updateComplete(updateStatus_, this.componentInstalled, this.restartRequired);
          String prepackageVersion = this.prepackageStore.getPrepackageVersion();
          logger.debug("InstallationManager : processUpdateComplete() : prepackageVersion=%s", prepackageVersion);
          // The prepackage version is stored only when the store reports one.
          if (prepackageVersion != null) {
            componentDatabase.setPrepackageVersion(prepackageVersion);

          }
          this.prepackageStore.cleanup();
          boolean dirDeleted = FileUtils.deleteDirectory(PathUtils.getPrepackageTemporaryStoragePath());
          logger.debug("Prepackage temp Storage deleted : %b", dirDeleted);
          // From here all in-memory state for this update is dropped: pending tables, workbench
          // component names and ResourceFolders.
          clearPendingEntries(this.pendingUrls);

          clearPendingEntries(this.pendingResources);
          this.workbenchComponents.clear();
          ResourceFolders.clearAll();
          FileUtils.deleteDirectory(PathUtils.getPrepackageTemporaryStoragePath());
          // markUpdateProcessed runs only when every selected application succeeded and no patch
          // is left. Otherwise the update info stays unprocessed while the rest of the cleanup
          // still happens.
          boolean isUpdateSuccessful = checkAllUpdatesInstalled();
          logger.debug(
              "InstallationManager : processUpdateComplete() : checking isUpdateSuccessful = %b",
              isUpdateSuccessful);

          if (isUpdateSuccessful) {
            logger.debug("InstallationManager : processUpdateComplete() : marking updateInfo as processed...");
            statusListener.markUpdateProcessed();
            logger.debug("InstallationManager : processUpdateComplete() : marking updateInfo as processed...done");

          } else {
            logger.debug(
                "InstallationManager : processUpdateComplete() : Update is not complete. cannot commit updateInfo as processed.");
          }

          // The owner is saved whether or not the update was committed.
          this.componentDatabase.saveUpdateOwner(statusListener.getCurrentUserId());

        }
      } catch (Exception e) {
        logger.debug("InstallationManager : processUpdateComplete : Exception %s", e);
        logger.error(e);
      }
    }

  }

  /**
   * Returns true only if every application entry has userSelected "true" and a non-blank status
   * other than "F", and no pending patch remains. Null entries are skipped and an empty list
   * passes; any exception gives false. For example, A (selected, status "U") and B (userSelected
   * "false") give false at B.
   */
  private boolean checkAllUpdatesInstalled() {
    // first check if user has cancelled any update. if Yes, then return false.
    boolean isUpdateDone = false;
    logger.debug("InstllationManager : checkIfAllUpdatesInstalledSuccessfully() : begin");
    try {
      // check if any application failed.
      JSONArray apps = this.componentDatabase.getApplications();
      logger.debug("InstllationManager : checkIfAllUpdatesInstalledSuccessfully() : apps=%s", apps);

      if (apps != null && JSONUtils.isNotEmpty(apps)) {
        JSONObject app = null;
        String appName = null;
        String installationStatus = null;
        String userSelected = null;
        for (int index = 0; index < apps.length(); index++) {
          app = apps.optJSONObject(index);
          if (app != null) {
            appName = app.optString("name", null);
            installationStatus = app.optString("status", null);
            userSelected = app.optString("userSelected", null);

            logger.debug(
                "InstllationManager : checkIfAllUpdatesInstalledSuccessfully() : appName=%s installationStatus=%s userSelected=%s",
                appName, installationStatus, userSelected);

            if (StringUtil.isBlankOrNull(userSelected) || (!userSelected.equalsIgnoreCase("true"))) {
              logger.debug(
                  "InstllationManager : checkIfAllUpdatesInstalledSuccessfully() : Do not commit UPDATEINFO : User has not selected app=%s for update.",
                  appName);
              return isUpdateDone;
            } else {
              if (StringUtil.isBlankOrNull(installationStatus)) {
                logger.debug(
                    "InstllationManager : checkIfAllUpdatesInstalledSuccessfully() : Do not commit UPDATEINFO : Installation status for app=%s is null/empty.",
                    appName);
                return isUpdateDone;
              } else if (installationStatus.trim().equalsIgnoreCase("F")) {
                logger.debug(
                    "InstllationManager : checkIfAllUpdatesInstalledSuccessfully() : Do not commit UPDATEINFO : Installation status for app=%s is 'F=Failed'.",
                    appName);
                return isUpdateDone;
              }
            }

          }
        }
      }

      // A patch still pending after installation means some patch did not finish, so the update is
      // not committed.
      JSONObject patch = this.componentDatabase.getPendingPatch();

      if (patch != null) {
        logger.error(
            "InstllationManager : checkIfAllUpdatesInstalledSuccessfully() : Do not commit UPDATEINFO : Patches are not installed/updated completely. Available patches = %s",
            patch);
        return isUpdateDone;
      }

    } catch (Exception e) {
      logger.error(
          "InstllationManager : checkIfAllUpdatesInstalledSuccessfully() : checking app status exception %s", e);
      logger.error(e);
      return isUpdateDone;

    }
    isUpdateDone = true;
    logger.debug(
        "InstllationManager : checkIfAllUpdatesInstalledSuccessfully() : -- COMMIT UPDATEINFO -- : All updates are installed!.");
    logger.debug("InstllationManager : checkIfAllUpdatesInstalledSuccessfully() : end ");
    return isUpdateDone;
  }

  private void markComponentInstalled(boolean b) {
    componentInstalled = true;
  }

  private static void clearPendingEntries(Hashtable table) {

    if (table != null && table.size() > 0) {
      Enumeration e = table.keys();
      String resourceURL = null;
      while (e.hasMoreElements()) {
        resourceURL = (String) e.nextElement();
        table.get(resourceURL);
      }
      table.clear();
    }

  }

  /**
   * Puts the module into pendingUrls under each comma-separated URL and reports each as queued.
   * For example, url "a.zip,b.zip" gives two keys for the same module, and each downloaded file is
   * later installed through it separately. Parts are not trimmed, so "a.zip, b.zip" gives the key
   * " b.zip". A blank url queues nothing and the module is never tracked.
   */
  private void fireDownloadResource(JSONObject app) {
    String name = app.optString("name");
    String url = app.optString("url");
    String version = app.optString("version");
    logger.debug("InstallationManager: fireDownloadResource :: %s url :: %s", name, url);
    int type = getAppType(app);

    if (!StringUtil.isBlankOrNull(url)) {
      String[] resources = url.split(",");
      logger.debug("App/comp Name %s number of urls :: %s", name, resources.length);

      for (int count = 0; count < resources.length; count++) {
        String res_url = resources[count];
        logger.debug("Firing download for : %s", res_url);
        logger.debug("Firing download for module : %s", app);
        pendingUrls.put(res_url, app);
        // Every kind other than an application, including resources and patches, is labelled
        // "Component" in the queued report, while the numeric type is passed as is.
        String appCompType = type == TYPE_APPLICATION ? "Application" : "Component";
        this.statusListener.reportDownloadQueued(name, res_url, appCompType, version, type);
      }
    }

  }

  /**
   * True if ResourceUrlHandler accepts class_name as a resource URL, or if the type contains
   * CUEME_RESOURCE_MODULE in any case. For example, type "cueme_resource_module_v2" matches after
   * upper-casing.
   */
  private static boolean isResourceUrl(String compType, String url) {

    return ResourceUrlHandler.isResourceUrl(url) || (compType != null
        && compType.toUpperCase().indexOf("CUEME_RESOURCE_MODULE") != -1);
  }

  /**
   * Order decides ties: isApplication wins over everything, a resource beats a non-blank
   * patchVersion, and anything left is a component, so 0 is never returned.
   */
  private static int getAppType(JSONObject app) {

    int type = 0;
    if (app.optBoolean("isApplication")) {
      type = TYPE_APPLICATION;
    } else if (isResourceUrl(app.optString("type"), app.optString("class_name"))) {
      type = TYPE_RESOURCE;
    } else if (StringUtil.isNotBlank(app.optString("patchVersion"))) {
      type = TYPE_PATCH;
    }

    else {
      type = TYPE_COMPONENT;
    }

    return type;
  }

  private void installApplicationFromFile(JSONObject module, String downloadedFile) throws Exception {

    if (module.optString("status").equalsIgnoreCase("F")) {
      logger.debug("InstallationManager: doApplicationInstall :: Failed to download all the resources required.");
      throw new Exception("Failed to download all the resources required");
    }
    String xmlContent = FileUtils.readFileStringData(downloadedFile, logger);

    if (StringUtil.isBlank(xmlContent)) {
      logger.debug("InstallationManager: doApplicationInstall :: Failed to download the resource requested. null response");
      throw new Exception("Failed to download the resource requested. null response");
    }

    try {
      JSONObject responseObj = AppXmlParser.parse(xmlContent);
      if (responseObj != null) {
        logger.debug("InstallationManager: doApplicationInstall:: appDef : %s", responseObj);
        JSONArray components = module.optJSONArray("components");
        logger.debug("InstallationManager: doApplicationInstall:: components : %s", components);
        try {
          JSONUtils.copyData(module, responseObj);
        } catch (JSONException ex) {
          logger.debug("InstallationManager: doApplicationInstall :: Exception while copying json data : %s",
              ex.getMessage());
        }

        module.put("components", components);
        module.put("icon_data", module.optString("icon_data"));
        registerApplication(module, statusListener.getCurrentUserId());
      } else {
        throw new Exception("Failed to parse. Parsing completed, returned null.");
      }
    } catch (Exception exp) {
      logger.error(exp);
      throw new Exception("Failed to parse the application xml:: " + exp);
    }

  }

  /**
   * Checks dependencies first; if any listed component is missing, nothing is written and false is
   * returned. Otherwise the application is inserted or updated, depending on whether
   * getApplication(name, false) already finds it.
   */
  private boolean registerApplication(JSONObject app, String userID) {
    boolean status = false;
    String name = app.optString("name");
    String version = app.optString("version");
    logger.debug("InstallationManager : registerApplication() : registering %s %s ...", name, version);
    JSONObject existingApp = this.componentDatabase.getApplication(name, false);
    if (!checkAppComponentDependencies(app)) {

      logger.error(
          "ERROR : InstallationManager : registerApplication() : registering %s %s ...failed : Application component dependency checking failed.",
          name, version);
    } else {
      if (existingApp == null) {
        this.componentDatabase.registerApplication(app, userID);

      } else {
        this.componentDatabase.updateApplication(app, userID);

      }

      logger.debug("InstallationManager : registerApplication() : registering %s %s ...done", name, version);
      status = true;
    }
    return status;

  }

  /**
   * Checks every entry of components against the installed names the database returns for that
   * list, and logs each missing one rather than stopping at the first. A missing components array
   * throws JSONException and counts as a failed check.
   */
  private boolean checkAppComponentDependencies(JSONObject app) {

    logger.debug("InstallationManager : checkAppCompDependency() : start");
    boolean isAllDependentModuleInstalled = true;
    String name = app.optString("name");
    String version = app.optString("version");
    try {
      JSONArray components = app.getJSONArray("components");
      Set installedComponents = this.componentDatabase.getInstalledComponentNames(components);
      for (int i = 0; i < components.length(); i++) {
        if (!installedComponents.contains(components.get(i))) {
          logger.error("******************************************************");
          logger.error(
              "ERROR : InstallationManager: checkAppCompDependency() : application=%s version=%s could not be installed. missing dependent module : %s",
              name, version, components.get(i));
          logger.error("******************************************************");
          isAllDependentModuleInstalled = false;

        }
      }

    } catch (JSONException e) {
      logger.error(
          "ERROR : InstallationManager: checkAppCompDependency() : failed check app dependency for application=%s version=%s exception %s",
          name, version, e);
      isAllDependentModuleInstalled = false;

    }
    logger.debug(
        "InstallationManager : checkAppCompDependency() : end : application=%s version=%s  isAllDependentModuleInstalled=%s",
        name, version, "" + isAllDependentModuleInstalled);
    return isAllDependentModuleInstalled;

  }

  /**
   * Adds WorkbenchApplication's components (first app of that name, ignoring case) and the
   * database's required components for it to workbenchComponents. Errors are logged and leave the
   * set partly filled. It always returns false, and performUpdates ignores the result.
   */
  private boolean initializeWorkbenchAppComponents() {
    logger.debug("InstallationManager: initializeWorkbenchAppComps :: start ");
    try {
      JSONArray apps = this.componentDatabase.getApplications();
      JSONArray compsForWorkbenchApp = new JSONArray();
      if (JSONUtils.isNotEmpty(apps)) {
        for (int i = 0; i < apps.length(); i++) {
          JSONObject app = apps.getJSONObject(i);
          if (app.optString("name").equalsIgnoreCase("WorkbenchApplication")) {
            compsForWorkbenchApp = app.getJSONArray("components");
            break;
          }
        }
      }
      logger.debug("InstallationManager: initializeWorkbecnhAppComps :: compsForWorkbenchApp %s",
          compsForWorkbenchApp);
      logger.debug("InstallationManager: initializeWorkbecnhAppComps :: appArray %s", apps);
      if (compsForWorkbenchApp != null) {
        for (int i = 0; i < compsForWorkbenchApp.length(); i++) {
          this.workbenchComponents.add(compsForWorkbenchApp.getString(i));
        }
      }
      logger.debug("InstallationManager: initializeWorkbecnhAppComps :: mWorkbenchAppComponents_ %s",
          this.workbenchComponents);
      JSONArray compReqByWB = this.componentDatabase.getRequiredComponents("WorkbenchApplication");
      for (int i = 0; i < compReqByWB.length(); i++) {
        this.workbenchComponents.add(compReqByWB.getString(i));
      }
      logger.debug("InstallationManager: initializeWorkbenchAppComps :: compsReqByWB :: %s",
          this.workbenchComponents);

    } catch (Exception e) {
      logger.debug("InstallationManager: Exception in checkWorkbecnhCompDependency." + e.getMessage());
      logger.error(e);
    }

    return false;
  }

  /**
   * Validates the jar manifest, removes the old bundle when the version differs, and installs the
   * jar as a bundle named name plus impl_version. For example, "Core" with impl_version "3" gives
   * "Core3". The component is registered only if the install succeeded. Every exception is
   * rethrown as a new Exception carrying only the message.
   */
  private boolean installComponent(JSONObject component, String downloadedFile) throws Exception {
    boolean status = false;
    try {
      String compName = component.getString("name");
      String version = component.getString("version");
      String implVersion = component.getString("impl_version");
      String compURL = component.getString("url");
      logger.debug("InstallationManager: doComponentInstall :: start : %s, app url : %s version : %s", compName,
          compURL,
          version);
      logger.debug("Downloaded jar file=%s, component name : %s implVersion : %s", downloadedFile, compName,
          implVersion);

      JarUtils.validateManifest(compName, implVersion, downloadedFile, logger);

      if (downloadedFile != null) {
        boolean isUpdate = false;
        JSONObject installedComp = null;
        installedComp = this.componentDatabase.getComponent(compName);
        logger.debug("doComponentInstall :: installedComp %s name %s", installedComp, compName);

        // isUpdate tells registerComponent that a row for this component already exists.
        if (installedComp != null) {
          isUpdate = true;

          // if newVersion matches with existing version. Then no need to remove felix bundles and Contents.
          if (VersionUtils.compareVersion(version, installedComp.getString("version")) != 0) {
            deleteComponentContent(installedComp.optString("name"), installedComp.optString("impl_version"));
          }

        }

        FileInputStream bundleInputStream = null;
        try {
          // A failure to open the file is only logged, and installBundle then receives a null
          // stream.
          bundleInputStream = new FileInputStream(downloadedFile);
        } catch (Exception e) {
          logger.error(e);
        }
        status = Launcher.installBundle(compName + implVersion, bundleInputStream);
        logger.debug("doComponentInstall :: bundle installed/updated using felix " + compName + " status "
            + status);
        if (status) {
          this.componentDatabase.registerComponent(component, isUpdate);
        }
      } else {
        logger.debug(
            "InstallationManager: doComponentInstall :: Failed to get content from server . ");
      }

    } catch (Exception ex) {
      logger.debug("error msg = %s", ex.getMessage());
      logger.error(ex);
      throw new Exception(ex.getMessage());

    }

    logger.debug("InstallationManager: doComponentInstall :: end  ");

    return status;

  }

  /**
   * Returns the first application named WorkbenchApplication (ignoring case). It returns null when
   * there is none, and also when reading fails, so callers cannot tell the two apart.
   */
  public final JSONObject findWorkbenchApp() {

    try {
      JSONArray apps = this.componentDatabase.getApplications();
      if (JSONUtils.isNotEmpty(apps)) {
        for (int i = 0; i < apps.length(); i++) {
          JSONObject app = apps.getJSONObject(i);
          if (app.optString("name").equalsIgnoreCase("WorkbenchApplication")) {
            logger.debug("InstallationManager: getWorkbenchAppFrmXML : %s", app);
            return app;
          }
        }
      }

    } catch (Exception e) {
      logger.debug("InstallationManager: Exception in getWorkbenchAppFrmXML : %s", e.getMessage());
      logger.error(e);

    }
    logger.debug("InstallationManager: getWorkbenchAppFrmXML :: null");
    return null;
  }

  private void uninstallRemovedApps() {
    logger.debug("InstallationManager: uninstallAllRemovedApps :: start.");
    try {
      JSONArray removedApp = this.componentDatabase.computeRemovals((JSONArray) null, (Set) null, this, statusListener);
      if (JSONUtils.isNotEmpty(removedApp)) {
        deleteUnusedComponents(removedApp);

      }

    } catch (Exception e) {
      logger.error(e);

    }

    logger.debug("InstallationManager: uninstallAllRemovedApps :: end.");
  }

  /**
   * Entry point for an update run. appArg is the comma-separated selection handed to
   * selectUpdates. Deselected items are deleted first. Pending updates are then installed in place
   * where possible and downloaded otherwise, and finally the selected applications are queued.
   * processUpdateComplete at the end finishes at once if nothing was queued.
   */
  public final void performUpdates(String appArg, String userID) {

    try {
      logger.debug("InstallationManager: performUpdates :: started. listOfUpdates :: %s", appArg);

      // Must run before any deletion so that deleteComponentContent defers the uninstall of
      // bundles the workbench still uses.
      initializeWorkbenchAppComponents();

      String listOfUpdates = appArg;
      if (appArg != null) {
        // When WorkbenchApplication is registered it is appended unless appArg is exactly that
        // name. For example, "Mail" becomes "Mail,WorkbenchApplication", while
        // "Mail,WorkbenchApplication" is compared as a whole string and gets a second copy
        // appended.
        if (findWorkbenchApp() != null) {
          if (!appArg.equalsIgnoreCase("WorkbenchApplication")) {
            listOfUpdates = listOfUpdates + ",WorkbenchApplication";
            logger.debug("InstallationManager: performUpdates :: updated listOfUpdates : %s", listOfUpdates);
          }
        }
      }
      JSONArray selected = this.componentDatabase.selectUpdates(listOfUpdates, userID);
      logger.debug("after userChoice applied, selected updates : %s", selected);
      if (JSONUtils.isNotEmpty(selected)) {
        // remove unselected apps and comp
        this.resourceSharers = this.componentDatabase.getResourceSharers();
        // The database works out what the user's choice drops; the returned components are
        // uninstalled before anything new is installed.
        JSONArray removedApp = this.componentDatabase.computeUpdateDeletions(userID, selected, this, statusListener);
        if (JSONUtils.isNotEmpty(removedApp)) {
          deleteUnusedComponents(removedApp);
        }

        patchManager.initOnlineOfflineResources(selected);
        JSONArray updates = this.componentDatabase.getPendingUpdates();
        logger.debug("InstallationManager:performUpdates :: compUpdates -- %s", updates);
        if (JSONUtils.isNotEmpty(updates)) {
          JSONObject comp = null;
          String name = null;
          String version = null;
          String type = null;
          for (int i = 0; i < updates.length(); i++) {
            comp = updates.getJSONObject(i);
            name = comp.optString("name");
            version = comp.optString("version");
            type = comp.optString("type");

            // Each pending update takes the first path that applies. A component is only
            // registered when component updates are disabled. A resource is moved from the
            // prepackage when first-launch optimization extracted it. Anything the database
            // reports as available offline is registered directly. Everything else is downloaded.
            int appType = getAppType(comp);

            if (CryptoUtil.isComponentUpdateDisabled() && appType == TYPE_COMPONENT) {

              logger.debug(
                  "InstallationManager : performUpdates() : Component=%s  version=%s is already dex merged as part of apk.  registering component...",
                  name, version);

              boolean isUpgrade = false;
              if ((this.componentDatabase.getComponent(name) != null)) // component already installed.
              {
                isUpgrade = true;
              }
              this.componentDatabase.registerComponent(comp, isUpgrade);

              logger.debug(
                  "InstallationManager : performUpdates() : Component=%s  version=%s is already dex merged as part of apk.  registering component...done",
                  name, version);

              continue;
            }

            // The prepackage store already extracted this resource, so its folder is moved into
            // place instead of downloading. The old folder is first renamed to destPath +
            // "_backup" (e.g. .../ui becomes .../ui_backup). The backup is deleted after a
            // successful move and registration, or renamed back if the move fails, and the loop
            // then falls through to the normal install.
            if (appType == TYPE_RESOURCE && CryptoUtil.isFirstLaunchOptimization()) {
              String srcPath = this.prepackageStore.getExtractedResourcePath(name, version);
              if (!StringUtil.isBlankOrNull(srcPath)) {

                logger.debug(
                    "InstallationManager : performUpdates() : resource component=%s  version=%s is already extracted as part of first time launch optimization.",
                    name, version);

                String destPath = ResourceFolders.getFolderPath(comp.optString("class_name"));
                String backupDestPath = destPath + "_backup";

                File src = new File(srcPath);
                if (src.exists() && src.isDirectory()) {
                  File dest = new File(destPath);

                  boolean backupSuccess = false;
                  if (dest.exists() && dest.isDirectory()) {
                    logger.debug(
                        "InstallationManager : performUpdates() : backup existing resource: %s ==> %s ...",
                        destPath, backupDestPath);

                    backupSuccess = dest.renameTo(new File(backupDestPath));

                    logger.debug(
                        "InstallationManager : performUpdates() : backup existing resource: %s ==> %s ...done : backup=%s",
                        destPath, backupDestPath, backupSuccess);
                  }

                  logger.debug(
                      "InstallationManager : performUpdates() : renaming extracted folder from : %s ==> %s ...",
                      srcPath, destPath);

                  boolean success = src.renameTo(new File(destPath));

                  logger.debug(
                      "InstallationManager : performUpdates() : renaming extracted folder from : %s ==> %s ...Done : Renamed=%s",
                      srcPath, destPath, success);

                  if (success) {
                    JSONObject oldCompBundle = this.componentDatabase.getComponent(name);
                    boolean isUpgrade = false;
                    if ((oldCompBundle != null)) // component already installed.
                    {
                      isUpgrade = true;
                      // The folder was replaced, so the old component's patch and secure entries
                      // no longer match its files; errors here are only logged and registration
                      // still runs.
                      try {
                        logger.debug(
                            "InstallationManager : performUpdates() : deleting patches and secure entries for older Component=%s ",
                            oldCompBundle);
                        logger.debug(
                            "InstallationManager : performUpdates() : Component=%s : deleting patch entries...",
                            name);
                        componentDatabase.deletePatchEntries(name);
                        logger.debug(
                            "InstallationManager : performUpdates() : Component=%s : deleting patch entries...done",
                            name);
                        logger.debug(
                            "InstallationManager : performUpdates() : Component=%s : deleting secure resource entries...",
                            name);

                        componentDatabase.deleteSecureResourceEntries(name);
                        logger.debug(
                            "InstallationManager : performUpdates() : Component=%s : deleting secure resource entries...done",
                            name);
                      } catch (Exception e) {
                        logger.debug(
                            "InstallationManager : performUpdates() : Component=%s : deleting resource folder...exception %s",
                            name, e);
                      }
                    }
                    logger.debug(
                        "InstallationManager : performUpdates() : registering prepckaged resource component=%s  version=%s ...",
                        name, version);

                    componentDatabase.registerComponent(comp, isUpgrade);
                    logger.debug(
                        "InstallationManager : performUpdates() : registering prepckaged resource component=%s  version=%s ...done",
                        name, version);

                    if (backupSuccess) {
                      logger.debug(
                          "InstallationManager : performUpdates() : deleting old resource backup folder : %s ...",
                          backupDestPath);
                      FileUtils.deleteDirectory(backupDestPath);
                      logger.debug(
                          "InstallationManager : performUpdates() : deleting old resource backup folder : %s ...done",
                          backupDestPath);
                    }
                    continue;

                  } else {
                    if (backupSuccess) {
                      logger.debug(
                          "InstallationManager : performUpdates() : renaming extracted folder failed. reverting backup folder %s ==> %s ...",
                          backupDestPath, destPath);

                      boolean revertSucess = new File(backupDestPath).renameTo(dest);

                      logger.debug(
                          "InstallationManager : performUpdates() : backup existing resource: %s ==> %s ...done : backup=%s",
                          backupDestPath, destPath, revertSucess);
                    }
                  }
                }
              }
            }

            logger.debug(
                "InstallationManager : performUpdates() : component=%s  version=%s  type=%s : need to be installed.",
                name, version, type);

            boolean compInstalled = false;

            String compURL = comp.optString("url");

            // A module available offline is registered without a download, as an upgrade when its
            // status is "U", and SUCCESS is reported straight away.
            if (this.componentDatabase.isAvailableOffline(compURL)) {
              boolean isUpgrade = comp.optString("status").equalsIgnoreCase("U");
              this.componentDatabase.registerComponent(comp, isUpgrade);
              this.statusListener.reportStatus(name, version, "SUCCESS", null);
              compInstalled = true;
            }

            if (!compInstalled) {
              fireDownloadResource(comp);
            }

          }

        }

        // second fire download for other apps and comps..
        for (int i = 0; i < selected.length(); i++) {
          // Applications are queued after all components. WorkbenchApplication is left to
          // processUpdateComplete, and status "D" is skipped with a case-sensitive compare.
          JSONObject app = selected.getJSONObject(i);

          // WorkbenchApplication is not downloaded here. processUpdateComplete registers it once
          // every download has finished.
          if (!app.optString("name").equalsIgnoreCase("WorkbenchApplication")) {

            if (!app.optString("status").equals("D")) {
              fireDownloadResource(app);
            }
          } else {
            logger.debug(
                "InstallationManager: performUpdates :: registerDefault Workbench Application once all components are downloaded. %s  %s",
                app.optString("name"), app.optString("version"));
          }

        }

      }

      // Reached even when nothing was selected, so an empty run still goes through completion.
      processUpdateComplete();

      logger.debug("InstallationManager: performUpdates :: ended");

    } catch (Throwable e) {
      // Any Throwable shows the UPDATE_FAILED message. Downloads queued before the failure stay in
      // pendingUrls.
      logger.error("Exception :: InstallationManager: performUpdates.", e);
      InstallFailure code = new InstallFailure(InstallFailure.UPDATE_FAILED);
      this.workbenchView.showErrorMsg(code.getMessage(), 2);

    }

  }

  /**
   * patch holds a "delete" list and an "install" list of patch modules, read as java.util.List
   * values. Deletions run first, each in its own try so one failure does not stop the rest.
   * Installs are only queued; they finish in handleResourceDownloaded's TYPE_PATCH branch. With no
   * installs, arg true completes the update here; processUpdateComplete passes false because it
   * checks completion itself right after.
   */
  public final void doPatchInstallation(JSONObject patch, boolean arg) {
    try {

      logger.debug("doPatchInstallation : start");
      patchManager.initOnlineOfflineResources(null);

      // Set before the null check, so even a null patch allows phase two of
      // processUpdateComplete.
      this.patchInstallInProgress = true;

      if (patch != null) {
        this.workbenchView.patchInstallationStarted();

        // first uninstall the patches marked for deletion.
        List uninstallList = (List) patch.opt("delete");
        if (uninstallList != null && !uninstallList.isEmpty()) {

          for (int i = 0; i < uninstallList.size(); i++) {

            try {
              JSONObject module = (JSONObject) uninstallList.get(i);
              String componentName = module.optString("name");
              uninstallPatch(componentName, module);

            } catch (Exception e) {
              logger.error(e);

            }
          }

        }

        List install_List = (List) patch.opt("install");
        if (install_List != null && !install_List.isEmpty()) {
          for (int i = 0; i < install_List.size(); i++) {

            try {
              JSONObject module = (JSONObject) install_List.get(i);
              // install the patch.
              fireDownloadResource(module);
            } catch (Exception e) {
              logger.error(e);

            }
          }
        } else {
          if (arg) {
            processUpdateComplete();
          }
        }

      }
    } catch (Exception e) {
      logger.error("doPatchInstallation :: Exception :: ", e);

    }
    logger.debug("doPatchInstallation : end");
  }

  /**
   * Installs a module from the prepackage instead of the network by feeding it through
   * handleResourceDownloaded with resourcePath as the URL key. The module must therefore already
   * be in pendingUrls under resourcePath for anything to install. A resource is extracted and its
   * entry is passed as resourceInfo_ with its url as the file; otherwise the entry path inside the
   * prepackage becomes the file. Only a null prepackage returns false; a missing entry throws.
   */
  public final boolean doPrepackageInstallation(JSONObject prepackage, boolean isresource, String resourcePath)
      throws Exception {
    boolean success = false;
    logger.debug("InstallationManager: doPrepackageInstallation() : begin");
    if (prepackage != null) {
      String name = prepackage.optString("name");
      String version = prepackage.optString("version");
      String url = prepackage.optString("url");
      this.prepackageStore.loadPrepackageJson();

      if (isresource) {
        this.prepackageStore.extractResource(prepackage);
        handleResourceDownloaded(name, resourcePath, url, prepackage);

      } else {
        String entryPath = this.prepackageStore.getResourceEntry(url);
        if (entryPath == null) {
          throw new Exception("Resource entry " + url + " not found in prepackage.zip");
        }

        this.prepackageStore.registerResourceEntry(prepackage, entryPath);
        handleResourceDownloaded(name, resourcePath, entryPath, null);
      }
      success = true;
    } else {
      logger.debug("InstallationManager: doPrepackageInstallation :: end");

    }
    return success;
  }

  public final JSONObject getPrepackageEntry(String name, String version, boolean resource) {
    return this.prepackageStore.findPrepackageEntry(name, version, resource);
  }

  /**
   * Returns false only when resource updates are disabled and the module is a resource, or
   * component updates are disabled and it is a component. Applications and patches always give
   * true. deleteUnusedComponents uses it to skip deleting modules that the server may not update.
   */
  private boolean isDownloadEnabledFor(JSONObject module) {
    boolean isDownloadEnabled = false;
    if (CryptoUtil.isComponentUpdateDisabled() || CryptoUtil.isResourceUpdateDisabled()) {

      String name = module.optString("name");
      String version = module.optString("version");
      String type = module.optString("type");

      int appType = getAppType(module);
      logger.debug("InstallationManager: isDownloadEnabled() : checking for %s %s type=%s : appType=%d ...", name,
          version,
          type, appType);

      if (CryptoUtil.isResourceUpdateDisabled() && appType == TYPE_RESOURCE) {
        logger.debug(
            "InstallationManager: isDownloadEnabled() : RESOURCE DOWNLOAD DISABLED : %s %s type=%s : appType=%d ",
            name, version, type, appType);
        return isDownloadEnabled;
      }

      if (CryptoUtil.isComponentUpdateDisabled() && appType == TYPE_COMPONENT) {
        logger.debug(
            "InstallationManager: isDownloadEnabled() : COMPONENT DOWNLOAD DISABLED : %s %s type=%s : appType=%d ",
            name, version, type, appType);
        return isDownloadEnabled;
      }
    }

    // all other cases.
    return true;
  }

  /**
   * Same rule as isDownloadEnabledFor, but with the kind passed as a number. For example, appType
   * 3 (TYPE_RESOURCE) with resource updates disabled gives false, while 1 always gives true.
   */
  public final boolean isDownloadEnabled(String name, String version, int appType) {
    boolean isDownloadEnabled = false;
    if (CryptoUtil.isComponentUpdateDisabled() || CryptoUtil.isResourceUpdateDisabled()) {

      logger.debug("InstallationManager: isDownloadEnabled() : checking for %s %s  appType=%d ...", name,
          version, appType);

      if (CryptoUtil.isResourceUpdateDisabled() && appType == TYPE_RESOURCE) {
        logger.debug(
            "InstallationManager: isDownloadEnabled() : RESOURCE DOWNLOAD DISABLED : %s %s appInfoType=%d",
            name, version, appType);
        return isDownloadEnabled;
      }

      if (CryptoUtil.isComponentUpdateDisabled() && appType == TYPE_COMPONENT) {
        logger.debug(
            "InstallationManager: isDownloadEnabled() : COMPONENT DOWNLOAD DISABLED : %s %s appInfoType=%d",
            name, version, appType);
        return isDownloadEnabled;
      }
    }

    // all other cases.
    return true;
  }

  /**
   * All names are collected before any deletion so deleteComponent can tell whether every sharer
   * of a resource path is removed in this same batch. Each module still goes through
   * isDownloadEnabledFor first.
   */
  private void deleteUnusedComponents(JSONArray componentList) throws JSONException {
    JSONObject compToKill = null;
    logger.debug("InstallationManager: deleteUnusedComponents :: Total components to be deleted : %d",
        componentList.length());
    // getting the list of componentNames for logging add.
    Set componentNames = new HashSet();
    for (int i = 0; i < componentList.length(); i++) {
      componentNames.add(componentList.optJSONObject(i).optString("name"));
    }
    logger.debug("InstallationManager: deleteUnusedComponents :: list of components to be deleted : %s",
        componentNames.toString());

    for (int i = 0; i < componentList.length(); i++) {
      compToKill = componentList.getJSONObject(i);

      String name = compToKill.optString("name");
      String version = compToKill.optString("version");

      boolean canDownload = isDownloadEnabledFor(compToKill);
      if (!canDownload) {
        logger.error(
            "InstallationManager : deleteUnusedComponents() : Canceled deleting component=%s  version=%s . Reason, component update from server is disabled.",
            name, version);
      } else {
        logger.debug(
            "InstallationManager: deleteUnusedComponents : deleting component :  %s %s ...", name, version);
        deleteComponent(compToKill, componentNames);
        logger.debug(
            "InstallationManager: deleteUnusedComponents : deleting component :  %s %s...done", name, version);
      }
    }
    logger.debug("InstallationManager: deleteUnusedComponents : Done");
  }

  /**
   * On success the component is removed from the database and SUCCESS is reported. On failure
   * FAILED is reported and the view is told. The early return for disabled component updates skips
   * both, so the database row stays. A missing name or version throws to the caller; a missing url
   * becomes a FAILED report.
   */
  private void deleteComponent(JSONObject component, Set componentNames) throws JSONException {
    boolean status = true;
    String failureMsg = null;
    String compName = component.getString("name");
    String version = component.getString("version");
    try {
      String compType = component.optString("type");
      String resourcePath = component.optString("class_name");
      String compUrl = component.getString("url");
      logger.debug("Component details : %s, %s, %s, %s, %s", resourcePath, compName, version, compType,
          compUrl);
      if (isResourceUrl(compType, resourcePath)) {
        // keep the shared resource folder until the last component using it is removed
        if (componentNames.containsAll((Set) this.resourceSharers.getOrDefault(resourcePath, new HashSet()))) {
          logger.debug("InstallationManager: deleteComponent :: Uninstalling Resource: %s", compName);
          logger.debug("Removing resource : %s", resourcePath);
          status = deleteResourceFolder(resourcePath);
          failureMsg = "";
        } else {
          logger.debug(
              "InstallationManager: deleteComponent :: component :: %s  resourcePath: %s is shared with other components, resource content will not be deleted. It will be deleted when last component sharing resource path is uninstalled.",
              compName, resourcePath);
          status = true;
          failureMsg = "";
        }

      } else {
        // implementation component...
        if (CryptoUtil.isComponentUpdateDisabled()) {
          logger.debug(
              "InstallationManager: deleteComponent :: Not uninstalling %s because component updates are disabled.",
              compUrl);
          return;

        }
        status = deleteComponentContent(compName, component.optString("impl_version"));
        failureMsg = "";

      }
    } catch (Throwable ex) {
      logger.debug("ERROR : InstallationManager: deleteComponent :: uninstalling component exception=%s",
          ex.getMessage());
      logger.error(ex);
      status = false;
      failureMsg = ex.toString();
    }

    if (status) {
      logger.debug("InstallationManager: deleteComponent :: Uninstalling Success");
      this.componentDatabase.removeComponent(compName);
      this.statusListener.reportUninstallStatus(compName, version, "SUCCESS", "");

    } else {

      this.statusListener.reportUninstallStatus(compName, version, "FAILED", failureMsg);
      InstallFailure code = new InstallFailure(InstallFailure.UNINSTALL_FAILED);
      code.setMessage(failureMsg);
      this.workbenchView.uninstallFailed(compName, version, true, code);
    }
  }

  private boolean deleteResourceFolder(String resourcePath) {

    if ((resourcePath != null) && (resourcePath.indexOf("resource://") != -1)) {

      String folderName = resourcePath.substring(resourcePath.lastIndexOf("://") + 3, resourcePath.length());
      if (!StringUtil.isNotBlank(folderName)) {
        logger.debug(
            "\n\n RESOURCE_COMPONENT_UNINSTALL : removing resources from resource:// folder is not allowed. It should have valid folder name after resource:// protocol.");
        return true;
      }

      File getfolderPath = ResourceFolders.getFolder(resourcePath);

      logger.debug("Resource directory to be removed : %s", getfolderPath.getAbsolutePath());
      FileUtils.deleteDirectory(getfolderPath);
    } else {
      logger.debug("not able to delete the folder for resource URL = %s", resourcePath);
    }
    return true;
  }

  /**
   * A workbench component is still in use, so it is scheduled for deferred uninstall by its bundle
   * name (name+impl_version, as installComponent installs it), and that counts as success.
   */
  private boolean deleteComponentContent(String compName, String version) {
    boolean status = true;
    // check workbenchApplication and deferred uninstallation.
    if (this.workbenchComponents.contains(compName)) {
      DeferredUninstaller.getInstance().schedule(compName + version);
    } else {
      logger.debug("InstallationManager: deleteComponentContent :: Deleting file : " + compName
          + version);
      status = Launcher.uninstall(compName + version);
    }
    return status;
  }

  /**
   * Drops the in-memory state of an update: pending URLs, workbench component names, the patch
   * flag and ResourceFolders state. Clearing the patch flag lets the next processUpdateComplete
   * run phase one again. resourceSharers, componentInstalled and restartRequired are left as they
   * are.
   */
  public final void reset() {
    clearPendingEntries(this.pendingUrls);

    clearPendingEntries(this.pendingResources);
    this.workbenchComponents.clear();
    this.patchInstallInProgress = false;
    ResourceFolders.clearAll();
  }

  /**
   * Reports with UNINSTALL_ERROR, where deleteComponent uses UNINSTALL_FAILED; the view is told in
   * the same way.
   */
  public final void reportUninstallFailure(String componentName, String version, String reason) {
    InstallFailure code = new InstallFailure(InstallFailure.UNINSTALL_ERROR);
    code.setMessage(reason);
    this.workbenchView.uninstallFailed(componentName, version, true, code);
  }

  /**
   * When the database has no WorkbenchApplication, registers it from prepackage.json. That covers
   * the app built from its applications list, each listed component's definition, and default
   * settings for user "-1". Workbench resources are then encrypted with the key for flag "0" and
   * update.txt is removed. Otherwise only the module updates recorded in update.txt are applied. A
   * missing prepackage.json, a null app or an empty components list throws.
   */
  public final void doInitialWBAppInstallation() throws Exception {
    logger.debug("InstallationManager : doInitialWBAppInstallation() : begin");
    if (this.componentDatabase.getApplication("WorkbenchApplication", false) == null) {
      logger.debug(
          "InstallationManager : doInitialWBAppInstallation() : registering WorkbenchApplication for first time...");

      JSONObject header = prepackageStore.loadPrepackageJson();

      if (header == null) {
        logger.error(
            "InstallationManager : doInitialWBAppInstallation() : Unable to register workbench modules, failed to read prepackage.json.");
        throw new Exception("prepackage.json is missing. Unable to install workbench modules.");
      }

      JSONObject app = AppDefinitionBuilder.build("WorkbenchApplication",
          header.optJSONArray("applications"));
      JSONArray componentArry = header.optJSONArray("components");
      if (app != null && JSONUtils.isNotEmpty(componentArry)) {
        Map componentDefs = new HashMap();

        for (int i = 0; i < componentArry.length(); i++) {
          JSONObject componentDef = componentArry.getJSONObject(i);
          componentDefs.put(componentDef.optString("name"), componentDef);
        }

        JSONArray installationArry = app.optJSONArray("components");
        for (int i = 0; i < installationArry.length(); i++) {
          // Definitions are keyed by name, so a component the app lists but components lacks gives
          // null here and stops the method with an exception.
          JSONObject installDef = (JSONObject) componentDefs.get(installationArry
              .getString(i));

          String compName = installDef.optString("name");
          String version = installDef.optString("version");

          logger.debug(
              "InstallationManager : doInitialWBAppInstallation() : registering workbench module : %s %s ...",
              compName, version);
          // Registered with false as a first install, since this branch runs only when
          // WorkbenchApplication was never registered.
          this.componentDatabase.registerComponent(installDef, false);
          logger.debug(
              "InstallationManager : doInitialWBAppInstallation() : registering workbench module : %s %s ...done",
              compName, version);
        }
        Map settings = new HashMap();
        settings.put("USER_ID", "-1");
        settings.put("PROFILE_NAME", "");
        this.componentDatabase.saveSettings(settings, null);
        app.put("offline_app", "Y");

        String appName = app.optString("name");
        String version = app.optString("version");
        logger.debug("InstallationManager : doInitialWBAppInstallation() : registering %s %s ...",
            appName,
            version);
        registerApplication(app, "-1");
        logger.debug("InstallationManager : doInitialWBAppInstallation() : registering %s %s ...done",
            appName, version);

        byte[] key = ResourceEncryptionHandler.getKeyForOnline("0", cryptoKeys);
        patchManager.encryptWorkbenchResources(key);
        FileUtils.deleteFile(PathUtils.getWorkspacePath() + File.separator + "update.txt");

        logger.debug(
            "InstallationManager : doInitialWBAppInstallation() : registering WorkbenchApplication for first time...done");

      } else {
        throw new Exception("No workbench modules defined.");
      }
    } else {
      logger.debug(
          "InstallationManager : doInitialWBAppInstallation() : checking for workbench module updates...");
      applyPendingWorkbenchUpdates();
      logger.debug(
          "InstallationManager : doInitialWBAppInstallation() : checking for workbench module updates...done");
    }
    logger.debug("InstallationManager : doInitialWBAppInstallation() : end");

  }

  /**
   * update.txt holds a JSON array of module records. The entry named exactly WorkbenchApplication
   * updates the application for user "-1"; every other entry is registered, as an upgrade when the
   * database already has it. The file is deleted only after all entries succeed, so an error
   * leaves it for the next start.
   */
  public final void applyPendingWorkbenchUpdates() {
    logger.debug("InstallationManager : checkForWBUpgradeAndUpdateDB() : begin");
    try {
      String filePath = PathUtils.getWorkspacePath();
      filePath += File.separator + "update.txt";
      if (FileUtils.isFileExist(filePath)) {

        String componentList = FileUtils.readFileStringData(filePath, logger);
        logger.debug("InstallationManager : checkForWBUpgradeAndUpdateDB() : Wokbench Modules are updated, updates=%s",
            componentList);

        JSONArray temp = new JSONArray(componentList);
        JSONObject updateObj = null;

        for (int i = 0; i < temp.length(); i++) {
          updateObj = temp.getJSONObject(i);

          String name = updateObj.getString("name");
          String version = updateObj.getString("version");
          if (name.equals("WorkbenchApplication")) {
            logger.debug("InstallationManager : checkForWBUpgradeAndUpdateDB() : registering %s %s ...",
                name, version);
            this.componentDatabase.updateApplication(updateObj, "-1");
            logger.debug("InstallationManager : checkForWBUpgradeAndUpdateDB() : registering %s %s ...done",
                name, version);
          } else {
            JSONObject bundle = this.componentDatabase.getComponent(name);
            logger.debug(
                "InstallationManager : checkForWBUpgradeAndUpdateDB() : registering workbench module : %s %s ...",
                name, version);
            this.componentDatabase.registerComponent(temp.getJSONObject(i), JSONUtils.isNotEmpty(bundle));
            logger.debug(
                "InstallationManager : checkForWBUpgradeAndUpdateDB() : registering workbench module : %s %s ...",
                name, version);
          }
        }
        FileUtils.deleteFile(filePath);
        logger.debug(
            "InstallationManager : checkForWBUpgradeAndUpdateDB() : Wokbench Modules are updated, updating workbench.db storage...done");

      } else {
        logger.debug("InstallationManager : checkForWBUpgradeAndUpdateDB() : No workbench module updates to register.");

      }

    } catch (Exception e) {
      logger.error("InstallationManager : checkForWBUpgradeAndUpdateDB() : exception %s ",e);
      logger.error(e);

    }
    logger.debug("InstallationManager : checkForWBUpgradeAndUpdateDB() : end");
  }

  /**
   * Uninstalls every bundle the launcher reports whose name is not in the database's full set of
   * installed names, compared as exact strings. A null bundle set from the launcher does nothing.
   */
  public final void removeStaleBundles() {
    Set RComps = Launcher.getInstalledBundles();
    Set RDBComps = this.componentDatabase.getInstalledComponentNamesAll();

    if (RComps != null) {
      Iterator iter_RComps = RComps.iterator();
      while (iter_RComps.hasNext()) {
        String fComp = (String) iter_RComps.next();
        if (!RDBComps.contains(fComp)) {
          Launcher.uninstall(fComp);
        }
      }
    }
  }

  public final void setComponentDatabase(ComponentDatabase database) {
    this.componentDatabase = database;

  }

  /**
   * Also builds a FileStore and a new ResourceEncryptionHandler from the current componentDatabase
   * and hands the store to the view. setComponentDatabase and setWorkbenchView must therefore run
   * first, and calling this again replaces patchManager.
   */
  public final void setCryptoKeys(CryptoKeys keys) {
    this.cryptoKeys = keys;
    FileStore store = new FileStore(componentDatabase, keys, logger);
    patchManager = new ResourceEncryptionHandler(componentDatabase, store);
    this.workbenchView.setWBAppContext(store);
  }

  /**
   * Runs only while the migrateRes marker file exists in the workspace. For each component whose
   * migration flag is "1", every resource path is re-encrypted from the OnlineResourceKey key to
   * the default key, and its flag becomes "0" only where switchKey succeeds. The marker is deleted
   * after the loop even if some switches failed; an exception keeps it, so the next call runs
   * again.
   */
  public final void migrateResources() {
    logger.debug("InstallationManager migrateResources : Start");
    boolean success = true;
    try {
      if (!FileUtils.isFileExist(PathUtils.getWorkspacePath() + "/migrateRes")) {
        logger.warn("No migration is required OR migration is already done.");
        return;
      }
      Map migrationFlags = componentDatabase.getMigrationFlags();
      if (MapUtils.isNotEmpty(migrationFlags)) {
        Set keys = migrationFlags.keySet();
        Iterator iter = keys.iterator();
        String compId = null;
        String encFlag = null;
        while (iter.hasNext()) {
          compId = (String) iter.next();
          encFlag = (String) migrationFlags.get(compId);
          if ("1".equals(encFlag)) {
            byte[] fromKey = (byte[]) CryptoKeys.getKey("OnlineResourceKey");
            byte[] toKey = CryptoKeys.getDefaultKey();
            for (String resPath : componentDatabase.getResourcePaths(compId)) {
              if (patchManager.switchKey(resPath, fromKey, toKey)) {
                componentDatabase.setEncryptionFlag(compId, resPath, "0");
              }
            }
          }
        }
      }
      // after successfully migrating resources, delete the file to specify migration is completed.
      logger.warn("Migrate resource is done, so deleting migrate resource indicator.");
      FileUtils.deleteFile(PathUtils.getWorkspacePath() + "/migrateRes");
    } catch (Exception e) {
      logger.error("ERROR : InstallationManager migrateResources", e);
      success = false;
    }
    logger.debug("InstallationManager migrateResources : End. Success : %b", success);
  }

}
