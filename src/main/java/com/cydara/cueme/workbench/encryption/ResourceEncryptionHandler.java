package com.cydara.cueme.workbench.encryption;

import com.cydara.cueme.workbench.FileStore;
import com.cydara.cueme.workbench.cipher.FileCrypter;
import com.cydara.cueme.workbench.crypto.CryptoKeys;
import com.cydara.cueme.workbench.crypto.CryptoUtil;
import com.cydara.cueme.workbench.store.ComponentDatabase;
import com.cydara.mmi.log.CuemeLogger;
import com.cydara.mmi.log.Logger;
import com.cydara.mmi.util.FileUtils;
import com.cydara.mmi.util.JSONUtils;
import com.cydara.mmi.util.PathUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResourceEncryptionHandler {
	/*
	 * Logger instance to use to log messages in this class.
	 */
	private Logger logger;

	/*
	 * Set containing Component ids that have only Offline resources
	 */
	private Set<String> offlineComponents;

	/*
	 * Set containing Component ids that have Online or Mixed resources
	 */
	private Set<String> onlineComponents;

	/*
	 * Store of the component resource entries
	 */
	private ComponentDatabase resourceStore;

	/*
	 * Store used to save and read the resource files
	 */
	private FileStore fileStore;

	/*
	 * File which contains resource names to be encrypted
	 */
	private static final String ENCRYPT_LIST_FILE = "cueme_encrypt.txt";

	protected ResourceEncryptionHandler(ComponentDatabase resourceStore, FileStore fileStore) {
		this.logger = CuemeLogger.getLogger("com.cydara");
		this.offlineComponents = new HashSet<String>();
		this.onlineComponents = new HashSet<String>();
		this.resourceStore = resourceStore;
		this.fileStore = fileStore;
	}

	/**
	 * Creates a handler without logger, component sets or stores.
	 */
	public ResourceEncryptionHandler() {
	}

	/**
	 * Checks whether we have components which contains only offline resources
	 * and zero (or) mixed resources.
	 * 
	 * @param appList
	 *            all assigned application session list.
	 */
	public final void initOnlineOfflineResources(JSONArray appList) {
		logger.debug("ResourceEncryptionHandler :: initializeOnlineOfflineResources : start %s", appList);

		// The stored flags are the starting point, and the session list is applied on top of them.
		onlineComponents = resourceStore.getComponentsByEncryptionFlag("1");
		offlineComponents = resourceStore.getComponentsByEncryptionFlag("0");

		if (appList != null) {
			try {
				for (int i = 0; i < appList.length(); i++) {
					JSONObject appSession = appList.getJSONObject(i);
					// A session whose "offline_app" value is "N" takes the first branch, the one
					// that adds to the online set; a missing value reads as empty and so falls
					// into the offline set.
					boolean isOfflineSession = appSession.optString("offline_app").equalsIgnoreCase("N");
					JSONArray comps = appSession.optJSONArray("components");
					if (JSONUtils.isNotEmpty(comps)) {
						for (int c = 0; c < comps.length(); c++) {
							String compId = comps.optString(c);
							// A component already known as offline stays offline even when an
							// online session lists it.
							if (isOfflineSession && !offlineComponents.contains(compId)) {
								onlineComponents.add(compId);
							} else {
								offlineComponents.add(compId);
							}
						}
					}
					// Running this after every session keeps the two sets disjoint, so a component
					// seen in any offline session ends up offline only.
					onlineComponents.removeAll(offlineComponents);
				}
			} catch (JSONException jsex) {
				logger.error(jsex);
			}
		}
		logger.debug("ResourceEncryptionHandler :: checkOnlineOfflineResources : OnlineComps : %s , OfflineComps : %s",
				onlineComponents, offlineComponents);
	}

	/**
	 * Checks whether the given component id contains online or offline
	 * resource(s)
	 * 
	 * @param componentId
	 *            Component Id
	 * @return the encoded flag, "1" online, "0" offline.
	 */
	public final String getEncryptionFlag(String componentId) {
		// Components absent from both sets get flag "0".
		return CryptoUtil.encode(this.onlineComponents.contains(componentId) ? "1" : "0");
	}

	/**
	 * This method is responsible for unzipping the given zip file and returns
	 * the list of encrypted files
	 * 
	 * @param zipFile
	 *            name of the file to work on.
	 * @param outputFolder
	 *            the folder to unzip the files.
	 * @param keyFile
	 *            key to be used for encryption.
	 * @return resource urls of the encrypted files.
	 * @throws Exception
	 *             when Problem extracting zip.
	 */
	public final List<String> unzipAndEncrypt(File zipFile, File outputFolder, byte[] keyFile) throws Exception {
		logger.debug("unzipAndEncrypt() : Begin, unzipping : %s", zipFile.getName());
		logger.debug("unzipAndEncrypt() : output folder : %s", outputFolder.getAbsolutePath());
		InputStream is = null;
		ZipFile zip = new ZipFile(zipFile);

		Map<?, ?> encryptList = readEncryptList(zip);

		List<String> resourceList = new ArrayList<String>();
		for (Enumeration<?> e = zip.entries(); e.hasMoreElements();) {
			try {
				ZipEntry entry = (ZipEntry) e.nextElement();
				File file = new File(outputFolder, entry.getName());
				// Every entry is checked before anything is written, so an entry name that
				// resolves outside the output folder aborts the whole extraction with an
				// IOException.
				checkInsideFolder(outputFolder, file, entry.getName());
				if (entry.isDirectory()) {
					// Make any necessary directories.
					if (!file.exists()) {
						file.mkdirs();
					}
					continue;
				}

				// Make sure we have created sub directories
				if (file.getParentFile().exists() == false) {
					file.getParentFile().mkdirs();
				}

				// Unzip the file.
				is = zip.getInputStream(entry);
				boolean encrypt = false;
				// A null list means the archive had no encrypt list file, so every entry is saved
				// unencrypted.
				if (encryptList != null && encryptList.containsKey(entry.getName())) {
					encrypt = true;
				}
				boolean isEncryptDone = fileStore
						.saveFile(is, file.getAbsolutePath(), keyFile, encrypt, false, logger);
				if (isEncryptDone && encrypt) {
					resourceList.add(toResourceUrl(file.getAbsolutePath()));
				}
			} catch (IOException ioe) {
				logger.error("ERROR : unzip() : Extracting zip file %s failed :: Exception ", ioe, zipFile.getName());
				throw ioe;
			} catch (Throwable th) {
				logger.error("ERROR THROWABLE : unzip() : Extracting zip file %s failed :: Exception ", th,
						zipFile.getPath());
				// Non-IO failures are wrapped so callers only need to handle Exception; files
				// extracted before the failure stay on disk.
				throw new Exception(th);
			} finally {
				FileUtils.closeQuitely(is, logger);
			}
		}

		try {
			zip.close();
		} catch (Throwable th) {
		}

		logger.debug("unzip() : Ended, zipFile : %s", zipFile.getName());
		return resourceList;
	}

	/**
	 * To Encrypt Workbench resources listed in the encrypt list file of the
	 * workbench resource folder.
	 * 
	 * @param key
	 *            current key
	 */
	protected final void encryptWorkbenchResources(byte[] key) {
		logger.debug("Initial WB Res Encryption : Start");
		File resRoot = new File(PathUtils.getWBResourcePath());
		String encryptFileName = resRoot.getAbsolutePath() + File.separator + ENCRYPT_LIST_FILE;
		File fileNamesToEncrypt = new File(encryptFileName);
		if (fileNamesToEncrypt.exists()) {
			String names = FileUtils.readFileStringData(fileNamesToEncrypt.getAbsolutePath(), logger);
			StringTokenizer st = new StringTokenizer(names, ",");
			ArrayList<String> encryptList = new ArrayList<String>();
			while (st.hasMoreTokens()) {
				String name = st.nextToken();
				if (name != null && name.trim().length() > 0) {
					// Names in the list are relative with '/' separators; they are turned into
					// absolute platform paths so they can match File.getAbsolutePath() during the
					// tree walk.
					encryptList.add(PathUtils.getWBResourcePath() + File.separator + name.trim().replace("/", File.separator));
				}
			}

			if (!encryptList.isEmpty()) {
				encryptWbResourceTree(resRoot, encryptList, key);
			} else {
				logger.debug("No list found for WBRes encryption");
			}
		}
		logger.debug("Initial WB Res Encryption : End");
	}

	/**
	 * To Encrypt Workbench resources upto the child level in the tree
	 * 
	 * @param file
	 *            current file
	 * @param encyptList
	 *            list of files to encrypt
	 * @param key
	 *            current key
	 */
	private void encryptWbResourceTree(File file, ArrayList<String> encyptList, byte[] key) {
		if (file.isDirectory()) {
			File[] files = file.listFiles();
			for (File fileInfo : files) {
				encryptWbResourceTree(fileInfo, encyptList, key);
			}
			return;
		}
		if (file.isFile()) {
			if (encyptList.contains(file.getAbsolutePath())) {
				try {
					// The file is copied aside first because saveFile writes over the same path it
					// would otherwise be reading from.
					File tmpFile = File.createTempFile("cueme_tmp", ".tmp");
					FileUtils.copyFolder(file, tmpFile, logger);
					boolean encryptedDone = fileStore.saveFile(new FileInputStream(tmpFile), file.getAbsolutePath(), key, true, false,
							logger);
					if (encryptedDone) {
						logger.debug("Encrypting WB Res : %s", file.getAbsoluteFile());
						String WorkBenchDocType = resourceStore.getComponentId("WorkbenchResource");
						// Workbench resources are flagged "0", the offline flag.
						resourceStore.setEncryptionFlag(WorkBenchDocType, toResourceUrl(file.getAbsolutePath()), "0");
					}
					tmpFile.delete();
				} catch (Exception ex) {
					logger.error("iterateWBRes : ", ex);
				}
			}
		}
	}

	/**
	 * Reads the encrypt file list from the given zip.
	 * 
	 * @param zip
	 *            to read the file list.
	 * @return the file list Map.
	 * @throws IOException
	 *             if some problem reading the file.
	 */
	private static Map<String, Object> readEncryptList(ZipFile zip) throws IOException {
		Map<String, Object> nameList = null;
		ZipEntry entry = zip.getEntry(ENCRYPT_LIST_FILE);
		if (entry != null) {
			nameList = new HashMap<String, Object>();
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// Transfer bytes from the zip file to the output file
			byte[] buf = new byte[1024];
			InputStream is = zip.getInputStream(entry);
			int len;
			// Reads until read returns 0 or -1; the bytes are decoded with the platform default
			// charset.
			while ((len = is.read(buf)) > 0) {
				baos.write(buf, 0, len);
			}

			if (baos.toByteArray().length > 0) {
				StringTokenizer st = new StringTokenizer(new String(baos.toByteArray()), ",");
				while (st.hasMoreTokens()) {
					String name = st.nextToken();
					if (name != null && name.trim().length() > 0) {
						nameList.put(name.trim(), "true");
					}
				}
			}
		}
		return nameList;
	}

	/**
	 * Checks the active component list which has both online and mixed
	 * resource(s), to remove key from online to offline encryption mode
	 * 
	 * @return resourceIds List of component id to switch key (mixed)
	 */
	public final Set<String> getResourcesForSwitchKey() {
		Set<String> resourceIds = resourceStore.getComponentsByEncryptionFlag("1");
		// Result is components flagged online in the store that the session list has since marked
		// offline, for example stored {A,B} and offline {B,C} gives {B}.
		resourceIds.retainAll(this.offlineComponents);
		logger.debug("Resources for switch key : %s", resourceIds);
		return resourceIds;
	}

	/**
	 * This method is called when all update activites are done then to ensure
	 * that, the resources loaded into a component(s) are accessible for
	 * component to have fresh download (encryption flag = 1) if resource is not
	 * listed in the active change list, set 0 ,to use offline key.
	 * 
	 * @param resourceId
	 *            that requires key switch
	 */
	public final void switchKeyForResource(String resourceId, CryptoKeys cryptoKeys) {
		logger.debug("ResourceEncryptionHandler :: swithKeyForResource : start %s", resourceId);
		byte[] onlineKey = CryptoKeys.getOnlineKey();
		byte[] offlineKey = CryptoKeys.getBaseKey();
		Set<String> resourceList = resourceStore.getResourcePaths(resourceId);
		for (String resPath : resourceList) {
			try {
				// The flag moves to "0" only after a successful re-encryption; a failure for one
				// path is logged and the remaining paths are still processed.
				if (switchKey(resPath, onlineKey, offlineKey)) {
					resourceStore.setEncryptionFlag(resourceId, resPath, "0");
				}
			} catch (Exception ex) {
				logger.error("Exception : swithKeyForResource() : %s", ex, resPath);
			}
		}
	}

	/**
	 * Moves the given file path from Default Key to Offline Key
	 * 
	 * @param resUrl
	 *            file path
	 * @param readKey
	 *            key to decrypt the file
	 * @param writeKey
	 *            key to encrypt the file
	 */
	protected final boolean switchKey(String resUrl, byte[] readKey, byte[] writeKey) throws IOException,
			URISyntaxException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException,
			InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		logger.debug("ResourceEncryptionHandler :: switchKey : path = %s", resUrl);
		// The whole file is read and decrypted into memory before the same path is opened for
		// writing, since opening the FileOutputStream first would truncate it.
		InputStream is = fileStore.readFile(resUrl, readKey, logger);
		byte[] b = FileUtils.readBytes(is, logger);
		OutputStream os = new FileOutputStream(toResourcePath(resUrl));
		boolean status = FileCrypter.process(writeKey, b, os, logger);
		logger.debug("ResourceEncryptionHandler :: switchKey : path = %s, isSuccess=%b", resUrl, status);
		return status;
	}

	/**
	 * Unzips the patch file to temp location from there a patch unzipper will
	 * pick it up for applying to the App
	 * 
	 * @param srcFile
	 *            actual temp file path of the patch
	 * @param outputFolder
	 *            contents are to be extracted to there
	 * @param patchVer
	 *            version of patch
	 * @param compId
	 *            component assigned
	 * @param levelKey
	 *            current
	 * @param keyFile
	 *            to be used for encryption of each files
	 */
	public final JSONArray unzipPatch(File srcFile, String outputFolder, String patchVer, String compId, String levelKey,
			byte[] keyFile) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException,
			NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException,
			NoSuchPaddingException, JSONException {
		logger.debug("InstallationManager : unzipPatch : start");
		JSONArray filesChanged = new JSONArray();
		InputStream is = null;
		ZipFile zip = new ZipFile(srcFile);
		// The archive is closed whether the patch unzips or fails.
		try {
			for (Enumeration<?> e = zip.entries(); e.hasMoreElements();) {
				ZipEntry entry = (ZipEntry) e.nextElement();
				File file = new File(outputFolder, entry.getName());
				checkInsideFolder(new File(outputFolder), file, entry.getName());
				// Directory entries that already exist are not skipped here; the isDirectory check
				// below filters them.
				if (entry.isDirectory() && file.exists() == false) {
					// Make any necessary directories.
					file.mkdirs();
					continue;
				}
				if (file.isDirectory() == false) {
					// Make sure we have created sub directories
					if (file.getParentFile().exists() == false) {
						file.getParentFile().mkdirs();
					}
					String unzipped = toResourceUrl(file.getAbsolutePath());
					logger.debug("InstallationManager : unzipPatch : unzipped %s , exists : %b", file, file.exists());
					File backupPatch = null;
					if (file.exists()) {
						String patchBackUpId = resourceStore.getPreviousPatchVersion(unzipped, patchVer);
						logger.debug("InstallationManager : unzipPatch : previousVersion %s", patchBackUpId);
						// With no earlier patch version, the backup gets the suffix ".PATCH0".
						if (patchBackUpId == null) {
							patchBackUpId = "0";
						}
						// For example "a.js" with previous version 3 is renamed to "a.js.PATCH3"
						// before the new content is written at the original path.
						String exitingFileZipName = file + ".PATCH" + patchBackUpId;
						backupPatch = new File(exitingFileZipName);
						boolean backupDone = file.renameTo(backupPatch);
						logger.debug("InstallationManager : unzipPatch : backupFile %s renameDone %s unzipped %s", backupPatch,
								backupDone, file);
						file = new File(outputFolder, entry.getName());
					}
					is = zip.getInputStream(entry);
					// Without a backup, the literal string "null" is what gets stored as the backup
					// path.
					String backupPath = "null";
					if (backupPatch != null) {
						backupPath = toResourceUrl(backupPatch.getAbsolutePath());
					}
					boolean encrypt = false;
					// Only files already known to the resource store are encrypted; new files from the
					// patch are saved plain.
					if (resourceStore.getResourceEntry(unzipped) != null) {
						encrypt = true;
					}
					boolean encryptDone = fileStore.saveFile(is, file.getAbsolutePath(), keyFile, encrypt, false, logger);
					if (encryptDone && encrypt) {
						// The flag is set against the newly written file, which the given key encrypted.
						resourceStore.setEncryptionFlag(compId, unzipped, levelKey);
					}
					FileUtils.closeQuitely(is, logger);
					logger.debug("InstallationManager : unzipPatch : backupPatch %s", backupPath);
					resourceStore.insertPatchFileEntry(compId, patchVer, unzipped, backupPath);
					logger.debug(
							"InstallationManager : unzipPatch : insertPatchFileEntry for - %s patchVersion %s backup for Patch %s",
							unzipped, patchVer, backupPath);
					filesChanged.put(unzipped);
				}
			}
		} finally {
			zip.close();
		}
		logger.debug("unzipPatch filesChanged %s", filesChanged);
		logger.debug("InstallationManager : unzipPatch : end");
		return filesChanged;
	}

	/**
	 * Verifies that a file extracted from a zip entry lies within the output
	 * folder.
	 * 
	 * @param folder
	 *            the output folder
	 * @param file
	 *            the file built from the entry name
	 * @param entryName
	 *            the zip entry name
	 * @throws IOException
	 *             if the file lies outside the output folder
	 */
	private static void checkInsideFolder(File folder, File file, String entryName) throws IOException {
		String base = new File(folder, "").getCanonicalPath();
		String target = file.getCanonicalPath();
		// The separator is appended so that a sibling such as "/out2" does not pass as lying
		// inside "/out".
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		if (!target.equals(base) && !target.startsWith(prefix)) {
			throw new IOException("Zip entry outside of output folder: " + entryName);
		}
	}

	/**
	 * Generates Resource URL
	 * 
	 * @param path
	 *            to modifiy as URL
	 * @return path with modified (/) and (resource://) based on OS
	 */
	private static String toResourceUrl(String path) {
		return path.replace(PathUtils.getResourcePath() + File.separator, "resource://").replace("\\", "/");
	}

	/**
	 * Generates Resource Path
	 * 
	 * @param url
	 *            to modify as resource path
	 * @return url with resource path
	 */
	public static String toResourcePath(String url) {
		// Only the scheme is replaced; '/' separators in the rest of the URL are kept as they are.
		return url.replace("resource://", PathUtils.getResourcePath() + File.separator);
	}

	/**
	 * Get the corresponding key either customer or current key
	 * 
	 * @param encFlag
	 *            0 offline;1 online + mixed;
	 * @param cryptoKeys
	 *            instance
	 * @return the customer key for "1", otherwise the current key
	 */
	public static byte[] getKeyForOffline(String encFlag, CryptoKeys cryptoKeys) {
		// Any flag other than "1", case-insensitive, selects the current key; a null flag throws.
		return encFlag.equalsIgnoreCase("1") ? CryptoKeys.getCustomerKey() : CryptoKeys.getCurrentKey();
	}

	/**
	 * Get the current key, or the customer key when there is no current key
	 * 
	 * @param cryptoKeys
	 *            instance
	 * @return the current key, or else the customer key
	 */
	public static byte[] getActiveKey(CryptoKeys cryptoKeys) {
		return CryptoKeys.getCurrentKey() != null ? CryptoKeys.getCurrentKey() : CryptoKeys.getCustomerKey();
	}

	/**
	 * Get the corresponding key either online or base key
	 * 
	 * @param encFlag
	 *            0 offline;1 online + mixed;
	 * @param cryptoKeys
	 *            instance
	 * @return the online key for "1", otherwise the base key
	 */
	public static byte[] getKeyForOnline(String encFlag, CryptoKeys cryptoKeys) {
		return encFlag.equalsIgnoreCase("1") ? CryptoKeys.getOnlineKey() : CryptoKeys.getBaseKey();
	}

	/**
	 * Gets the legacy key
	 * 
	 * @param cryptoKeys
	 *            instance
	 * @return the legacy key
	 */
	public static byte[] getLegacyKey(CryptoKeys cryptoKeys) {
		return CryptoKeys.getBaseKey();
	}

	/**
	 * return original key
	 * 
	 * @param cryptoKeys
	 *            instance
	 * @return original key
	 */
	public static byte[] getBaseKey(CryptoKeys cryptoKeys) {
		return CryptoKeys.getBaseKey();
	}
}
