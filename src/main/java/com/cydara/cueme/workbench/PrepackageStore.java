package com.cydara.cueme.workbench;

import android.content.Context;

import com.cydara.cueme.workbench.platform.CryptoUtil;
import com.cydara.cueme.workbench.store.ComponentDatabase;
import com.cydara.mmi.log.CuemeLogger;
import com.cydara.mmi.log.Logger;
import com.cydara.mmi.util.FileUtils;
import com.cydara.mmi.util.PathUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The prepackage shipped in the assets: prepackage.json lists its "version", its "archive" and
 * the "applications" and "components" in it; each one's "url" names its entry in the archive (an
 * application's XML, a component's jar, a resource component's zip). When it is first read, the
 * workbench application's resources are unpacked into their folders, and, with the start-up
 * optimisation on and this prepackage version not yet installed, the other resource components
 * are unpacked into the temporary storage, ready to be moved into place by an update.
 */
public class PrepackageStore {
    private final Context context;
    private final ComponentDatabase database;
    private final Logger logger = CuemeLogger.getLogger("com.cydara");
    /**
     * Paths written for an update. cleanup deletes them together.
     */
    private final List<String> entries = new ArrayList<>();
    private JSONObject prepackage;

    public PrepackageStore(Context context, ComponentDatabase database) {
        this.context = context;
        this.database = database;
    }

    /** The contents of prepackage.json, or null when there is none. */
    public synchronized JSONObject loadPrepackageJson() {
        // Parsed once and cached, so start-up unpacking runs only on the first load that succeeds.
        // A failed load is tried again on the next call.
        if (prepackage == null) {
            try (InputStream in = context.getAssets().open("prepackage.json")) {
                prepackage = new JSONObject(FileUtils.readFileStringData(in, logger));
            } catch (IOException | JSONException e) {
                logger.error("PrepackageStore : loadPrepackageJson() : %s", e);
                return null;
            }
            // Runs under this object's lock, so other callers wait until the unpacking ends.
            extractOnStartup();
        }
        return prepackage;
    }

    public String getPrepackageVersion() {
        JSONObject json = loadPrepackageJson();
        // Null when the file or its "version" is missing.
        return json == null ? null : json.optString("version", null);
    }

    private void extractOnStartup() {
        JSONArray components = prepackage.optJSONArray("components");
        // Names of the components of the application named WorkbenchApplication. These are
        // unpacked straight into place.
        Set<String> workbench = new HashSet<>();
        JSONArray applications = prepackage.optJSONArray("applications");
        for (int i = 0; applications != null && i < applications.length(); i++) {
            JSONArray names = applications.optJSONObject(i).optJSONArray("components");
            for (int c = 0; names != null && "WorkbenchApplication".equals(applications.optJSONObject(i).optString("name"))
                    && c < names.length(); c++) {
                workbench.add(names.optString(c));
            }
        }
        // The other components are unpacked only when the optimisation is on and the stored
        // PREPACKAGE_VERSION differs from this file's version.
        boolean extractAll = CryptoUtil.isFirstLaunchOptimization()
                && !prepackage.optString("version").equals(database.getSetting("PREPACKAGE_VERSION"));
        for (int i = 0; components != null && i < components.length(); i++) {
            JSONObject component = components.optJSONObject(i);
            String folder = component.optString("class_name");
            if (!folder.startsWith("resource://")) {
                continue;
            }
            File destination = new File(PathUtils.getResourcePath(), folder.substring("resource://".length()));
            if (workbench.contains(component.optString("name"))) {
                // A folder that already exists is kept, so workbench resources are unpacked only
                // when their folder is missing.
                if (!destination.exists()) {
                    unzip(component.optString("url"), destination);
                }
            } else if (extractAll) {
                // For example, name "ui" with version "2.0" goes to extracted/ui_2.0 in the
                // temporary storage.
                unzip(component.optString("url"), extractedFolder(component.optString("name"), component.optString("version")));
            }
        }
    }

    private File extractedFolder(String name, String version) {
        return new File(PathUtils.getPrepackageTemporaryStoragePath(), "extracted" + File.separator + name + "_" + version);
    }

    /** The folder a resource component was unpacked into at start-up, or null. */
    public String getExtractedResourcePath(String name, String version) {
        File folder = extractedFolder(name, version);
        // Null when start-up unpacking made no folder for this name and version.
        return folder.isDirectory() ? folder.getAbsolutePath() : null;
    }

    /** The archive entry's bytes, or null. */
    private byte[] readEntry(String name) {
        // The archive is scanned from its start on every call. The first entry with exactly this
        // name wins.
        try (ZipInputStream zip = new ZipInputStream(context.getAssets().open(loadPrepackageJson().optString("archive")))) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                if (entry.getName().equals(name)) {
                    // ZipInputStream stops each read at the end of the current entry, so only this
                    // entry is read.
                    return FileUtils.readBytes(zip, logger);
                }
            }
        } catch (IOException e) {
            logger.error("PrepackageStore : readEntry() : %s : %s", name, e);
        }
        return null;
    }

    private void unzip(String entryName, File folder) {
        // The component's zip is itself an entry of the prepackage archive, so it is read whole
        // and unpacked from memory.
        byte[] archive = readEntry(entryName);
        if (archive == null) {
            logger.error("PrepackageStore : no entry %s in the prepackage", entryName);
            return;
        }
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(archive))) {
            // The trailing separator stops a sibling such as folder2 from passing the prefix
            // check.
            String base = folder.getCanonicalPath() + File.separator;
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                File file = new File(folder, entry.getName());
                // An entry whose canonical path leaves the folder, e.g. ../x, stops the unpacking.
                if (!file.getCanonicalPath().startsWith(base)) {
                    throw new IOException("Zip entry outside of output folder: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    file.mkdirs();
                } else {
                    // Zips may hold files without entries for their folders, so the parents are
                    // made here.
                    file.getParentFile().mkdirs();
                    try (OutputStream out = new FileOutputStream(file)) {
                        byte[] buffer = new byte[8192];
                        for (int read = zip.read(buffer); read != -1; read = zip.read(buffer)) {
                            out.write(buffer, 0, read);
                        }
                    }
                }
            }
        } catch (IOException e) {
            // A failure is only logged. Files unpacked before it stay.
            logger.error("PrepackageStore : unzip() : %s : %s", entryName, e);
        }
    }

    /**
     * The prepackage's entry for the module, or null. A resource component's "url" is where
     * extractResource puts its zip; its archive entry stays under "entry".
     */
    public JSONObject findPrepackageEntry(String name, String version, boolean resource) {
        JSONObject json = loadPrepackageJson();
        if (json == null) {
            return null;
        }
        for (String list : new String[] {"applications", "components"}) {
            JSONArray modules = json.optJSONArray(list);
            for (int i = 0; modules != null && i < modules.length(); i++) {
                JSONObject module = modules.optJSONObject(i);
                // The first match on both name and version wins. Applications are searched before
                // components.
                if (name.equals(module.optString("name")) && version.equals(module.optString("version"))) {
                    try {
                        // Copied through its text so the changes below leave the cached prepackage
                        // as it was.
                        JSONObject entry = new JSONObject(module.toString());
                        if (resource) {
                            // Keeps the archive entry's name. "url" then points to entries/<entry>
                            // in the temporary storage.
                            entry.put("entry", module.optString("url"));
                            entry.put("url", entryFile(module.optString("url")).getAbsolutePath());
                        }
                        return entry;
                    } catch (JSONException e) {
                        return null;
                    }
                }
            }
        }
        return null;
    }

    private File entryFile(String entryName) {
        return new File(PathUtils.getPrepackageTemporaryStoragePath(), "entries" + File.separator + entryName);
    }

    /** Writes a resource entry's zip to the path in its "url". */
    public void extractResource(JSONObject entry) {
        byte[] data = readEntry(entry.optString("entry"));
        if (data != null) {
            // Only an entry that was found is written and recorded for cleanup.
            FileUtils.writeToFile(entry.optString("url"), data, logger);
            entries.add(entry.optString("url"));
        }
    }

    /** Writes the archive entry to the temporary storage and gives its path, or null. */
    public String getResourceEntry(String url) {
        byte[] data = readEntry(url);
        if (data == null) {
            return null;
        }
        File file = entryFile(url);
        // Not added to the cleanup list here; registerResourceEntry does that.
        FileUtils.writeToFile(file.getAbsolutePath(), data, logger);
        return file.getAbsolutePath();
    }

    /** Remembers an entry written for the module, to remove it at cleanup. */
    public void registerResourceEntry(JSONObject module, String entryPath) {
        // Only the path is kept.
        entries.add(entryPath);
    }

    /** Removes the entries written for the update. */
    public void cleanup() {
        for (String path : entries) {
            FileUtils.deleteFile(path);
        }
        // Cleared so a later cleanup does not delete the same paths again.
        entries.clear();
    }
}
