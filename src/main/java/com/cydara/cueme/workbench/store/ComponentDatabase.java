/*
 * Keeps the workbench's SQLite store of installed applications, components, resource-file
 * encryption flags, patches and settings, together with an in-memory picture of the update in
 * progress. Every read goes through query and first, which return each column as text; application
 * and component definitions are stored as JSON text and parsed back by json. The applications
 * array is loaded lazily by apps(), then setUpdateInfo merges the server's offer into it,
 * selectUpdates marks the user's choice and fills pendingUpdates, and computeRemovals drops the
 * applications marked "D". setUpdateInfo has to run before selectUpdates and getPendingPatch,
 * because those read the offered components and patches from updateInfo. Components are looked up
 * by name, but resource and patch rows point at them through their numeric id stored as text.
 */
package com.cydara.cueme.workbench.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.cydara.cueme.workbench.encryption.InstallationManager;
import com.cydara.cueme.workbench.platform.InstallStatusListener;
import com.cydara.mmi.util.PathUtils;
import com.cydara.mmi.util.VersionUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The workbench database (workbench.db): installed applications and components, the resource
 * files of each component with their encryption flag ("1" online, "0" offline), installed patches
 * with the files they changed and their backups, and the settings. During an update it also
 * holds the update information offered by the server: the applications it lists (status "N" new,
 * "U" upgrade, "I" installed, "D" to delete; "userSelected" once the user chose them) and the
 * components still to install. getApplications and getPendingUpdates hand out the same objects
 * for the whole update, so marks an installer puts on them (status "F") last until it ends.
 */
public class ComponentDatabase extends SQLiteOpenHelper {
    /**
     * Cache of application definitions, null until apps() first fills it from the table;
     * setUpdateInfo sets it back to null so it reloads. getApplications returns this same array,
     * so callers read and change the live entries.
     */
    private JSONArray applications;
    /**
     * selectUpdates and clearPendingUpdates replace this array rather than emptying it, so an
     * array fetched earlier through getPendingUpdates keeps its old entries.
     */
    private JSONArray pendingUpdates = new JSONArray();
    /**
     * Last info passed to setUpdateInfo; while it is null, offeredComponent finds nothing and
     * getPendingPatch returns null.
     */
    private JSONObject updateInfo;

    public ComponentDatabase(Context context) {
        // Schema version 1 with an empty onUpgrade: raising this number alone would leave the
        // existing tables as they are.
        super(context, "workbench.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Name is the primary key, so registerApplication's CONFLICT_REPLACE overwrites the row of
        // an application that is registered again.
        db.execSQL("CREATE TABLE applications (name TEXT PRIMARY KEY, version TEXT, user_id TEXT, definition TEXT)");
        // The UNIQUE name lets registerComponent update by name and keep the AUTOINCREMENT id,
        // which resources, patches and patch_files store as text in comp_id.
        db.execSQL("CREATE TABLE components (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT UNIQUE, version TEXT,"
                + " definition TEXT)");
        // With url as the primary key, each file belongs to one component at a time;
        // setEncryptionFlag's replace moves a url to the new comp_id.
        db.execSQL("CREATE TABLE resources (url TEXT PRIMARY KEY, comp_id TEXT, enc_flag TEXT)");
        // Neither patch table has a key, so inserting the same patch or file entry twice adds a
        // second row.
        db.execSQL("CREATE TABLE patches (comp_id TEXT, patch_version TEXT, definition TEXT)");
        db.execSQL("CREATE TABLE patch_files (comp_id TEXT, patch_version TEXT, name TEXT, backup_entry TEXT)");
        db.execSQL("CREATE TABLE settings (key TEXT PRIMARY KEY, value TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    // ---------------------------------------------------------------- queries

    private List<String[]> query(String sql, String... args) {
        List<String[]> rows = new ArrayList<>();
        // try-with-resources closes the cursor even when reading throws; a query with no match
        // returns an empty list.
        try (Cursor cursor = getReadableDatabase().rawQuery(sql, args)) {
            while (cursor.moveToNext()) {
                String[] row = new String[cursor.getColumnCount()];
                for (int i = 0; i < row.length; i++) {
                    // getString turns every column into text, so the integer id comes back as "3",
                    // not 3.
                    row[i] = cursor.getString(i);
                }
                rows.add(row);
            }
        }
        return rows;
    }

    private String first(String sql, String... args) {
        List<String[]> rows = query(sql, args);
        // Only the first column of the first row; null both when nothing matches and when that
        // value is SQL NULL.
        return rows.isEmpty() ? null : rows.get(0)[0];
    }

    private static JSONObject json(String text) {
        try {
            // Null or unparsable text gives null instead of an exception, so callers receive null
            // for a missing or malformed definition.
            return text == null ? null : new JSONObject(text);
        } catch (JSONException e) {
            return null;
        }
    }

    private static Set<String> names(JSONArray array) {
        Set<String> names = new HashSet<>();
        // A null array gives an empty set; optString turns non-string entries into text and
        // duplicates collapse.
        for (int i = 0; array != null && i < array.length(); i++) {
            names.add(array.optString(i));
        }
        return names;
    }

    // ---------------------------------------------------------------- components

    public JSONObject getComponent(String name) {
        // Parsed definition of the component with that name, or null when it is not registered.
        return json(first("SELECT definition FROM components WHERE name = ?", name));
    }

    public String getComponentId(String name) {
        // The id as text (for example "3"), the form stored in comp_id columns.
        return first("SELECT id FROM components WHERE name = ?", name);
    }

    private String getComponentName(String id) {
        return first("SELECT name FROM components WHERE id = ?", id);
    }

    /** Adds the component or replaces its definition, keeping its id. */
    public synchronized void registerComponent(JSONObject definition, boolean isUpdate) {
        ContentValues values = new ContentValues();
        values.put("version", definition.optString("version"));
        values.put("definition", definition.toString());
        SQLiteDatabase db = getWritableDatabase();
        String name = definition.optString("name");
        // update returns the number of rows changed; 0 means no component of that name exists, so
        // the name is added and a fresh row with a new id is inserted.
        if (db.update("components", values, "name = ?", new String[] {name}) == 0) {
            values.put("name", name);
            db.insert("components", null, values);
        }
    }

    /** Removes the component with its resource and patch entries. */
    public synchronized void removeComponent(String name) {
        // The id is looked up before the component row goes, because after that its resource and
        // patch rows could no longer be found; without an id only the component row delete runs.
        String id = getComponentId(name);
        SQLiteDatabase db = getWritableDatabase();
        if (id != null) {
            db.delete("resources", "comp_id = ?", new String[] {id});
            db.delete("patches", "comp_id = ?", new String[] {id});
            db.delete("patch_files", "comp_id = ?", new String[] {id});
        }
        db.delete("components", "name = ?", new String[] {name});
    }

    /**
     * Returns those of the given names that have a component row; a null array gives an empty set.
     */
    public Set getInstalledComponentNames(JSONArray names) {
        Set<String> installed = new HashSet<>();
        for (String name : names(names)) {
            if (getComponentId(name) != null) {
                installed.add(name);
            }
        }
        return installed;
    }

    /** The bundle names (name and impl_version) of every installed component. */
    public Set getInstalledComponentNamesAll() {
        Set<String> names = new HashSet<>();
        for (String[] row : query("SELECT definition FROM components")) {
            JSONObject definition = json(row[0]);
            // Name and impl_version are joined without a separator, so name "maps" with
            // impl_version "2.1" gives "maps2.1".
            names.add(definition.optString("name") + definition.optString("impl_version"));
        }
        return names;
    }

    /** Resource path (class_name) to the names of the installed components kept there. */
    public HashMap getResourceSharers() {
        HashMap<String, Set<String>> sharers = new HashMap<>();
        for (String[] row : query("SELECT definition FROM components")) {
            JSONObject definition = json(row[0]);
            String path = definition.optString("class_name");
            if (path.startsWith("resource://")) {
                if (!sharers.containsKey(path)) {
                    sharers.put(path, new HashSet<String>());
                }
                sharers.get(path).add(definition.optString("name"));
            }
        }
        return sharers;
    }

    /** True when the content at that URL is on the device already (an installed resource folder). */
    public boolean isAvailableOffline(String url) {
        return url != null && url.startsWith("resource://")
                && new File(PathUtils.getResourcePath(), url.substring("resource://".length())).exists();
    }

    /** Installed components that no installed application and none of the given applications uses. */
    public JSONArray getUnusedComponents(Set appNames) {
        Set<String> used = new HashSet<>();
        // Components count as used when their application is installed ("I") or named in appNames;
        // applications in status "U", "N" or "D" count only when named.
        for (JSONObject app : apps()) {
            if ("I".equals(app.optString("status")) || appNames.contains(app.optString("name"))) {
                used.addAll(names(app.optJSONArray("components")));
            }
        }
        JSONArray unused = new JSONArray();
        for (String[] row : query("SELECT definition FROM components")) {
            JSONObject definition = json(row[0]);
            if (!used.contains(definition.optString("name"))) {
                // Unused entries are the full stored definitions, not just names.
                unused.put(definition);
            }
        }
        return unused;
    }

    // ---------------------------------------------------------------- applications

    private synchronized List<JSONObject> apps() {
        // The table is read only on the first call after construction or after setUpdateInfo;
        // later calls reuse the cached array.
        if (applications == null) {
            applications = new JSONArray();
            for (String[] row : query("SELECT definition, version FROM applications")) {
                JSONObject app = json(row[0]);
                try {
                    // Every application loaded from the table starts as installed and chosen;
                    // "userSelected" is the string "true", not a boolean.
                    app.put("status", "I");
                    app.put("userSelected", "true");
                } catch (JSONException e) {
                    // keys are never null
                }
                applications.put(app);
            }
        }
        // The list is new but holds the cached JSONObjects themselves, so changes made through it
        // reach the cache, and removing from the cache while iterating the list leaves the
        // iteration intact.
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < applications.length(); i++) {
            list.add(applications.optJSONObject(i));
        }
        return list;
    }

    private JSONObject app(String name) {
        // Linear search by name; the first match wins.
        for (JSONObject app : apps()) {
            if (app.optString("name").equals(name)) {
                return app;
            }
        }
        return null;
    }

    /** The installed application (or, with pending, one the update offers), or null. */
    public JSONObject getApplication(String name, boolean pending) {
        JSONObject app = app(name);
        // Without pending only status "I" counts, so during an update an installed application
        // marked "U", "D" or "F" is not returned.
        return app != null && (pending || "I".equals(app.optString("status"))) ? app : null;
    }

    /** The installed applications and those the update offers. */
    public JSONArray getApplications() {
        // Called first so the field is loaded before it is returned.
        apps();
        return applications;
    }

    public synchronized void registerApplication(JSONObject app, String userId) {
        ContentValues values = new ContentValues();
        values.put("name", app.optString("name"));
        values.put("version", app.optString("version"));
        values.put("user_id", userId);
        values.put("definition", app.toString());
        // Replaces any existing row of the same name, so the stored definition is the whole of
        // app.
        getWritableDatabase().insertWithOnConflict("applications", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        // Brings the cache in line: an unknown name gets a copy added, a different cached object
        // gets app's keys copied onto it, and when app is the cached object nothing needs copying.
        JSONObject cached = app(app.optString("name"));
        try {
            if (cached == null) {
                // A copy made through toString, so later changes to the caller's object do not
                // reach the cache.
                cached = new JSONObject(app.toString());
                applications.put(cached);
            } else if (cached != app) {
                Iterator<String> keys = app.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    cached.put(key, app.get(key));
                }
            }
            // Whatever status the entry had during the update ("N" or "U"), it is installed and
            // chosen once registered.
            cached.put("status", "I");
            cached.put("userSelected", "true");
        } catch (JSONException e) {
            // keys are never null
        }
    }

    public void updateApplication(JSONObject app, String userId) {
        JSONObject merged = app;
        // The stored definition is overlaid with app's keys, so keys app leaves out survive:
        // stored {version "1", configuration {...}} plus app {version "2"} registers version "2"
        // with the configuration kept.
        JSONObject installed = json(first("SELECT definition FROM applications WHERE name = ?", app.optString("name")));
        if (installed != null) {
            try {
                Iterator<String> keys = app.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    installed.put(key, app.get(key));
                }
                merged = installed;
            } catch (JSONException e) {
                // If copying fails, app is registered as it is.
                merged = app;
            }
        }
        registerApplication(merged, userId);
    }

    private synchronized void removeApplication(String name) {
        // The row is deleted first, then every cache entry of that name.
        getWritableDatabase().delete("applications", "name = ?", new String[] {name});
        // Walking backwards keeps the indexes of entries not yet checked valid after a remove.
        for (int i = applications.length() - 1; i >= 0; i--) {
            if (name.equals(applications.optJSONObject(i).optString("name"))) {
                applications.remove(i);
            }
        }
    }

    public boolean isComponentOf(String component, String appName) {
        // Only installed ("I") applications are checked; any other status gives false.
        JSONObject app = getApplication(appName, false);
        return app != null && names(app.optJSONArray("components")).contains(component);
    }

    public JSONArray getRequiredComponents(String appName) {
        JSONObject app = getApplication(appName, false);
        JSONArray components = app == null ? null : app.optJSONArray("components");
        // Never null: an unknown application or one without "components" gives a new empty array;
        // otherwise the cached application's own array is returned.
        return components == null ? new JSONArray() : components;
    }

    // ---------------------------------------------------------------- updates

    /**
     * Takes the server's update information: its "applications" (each with its "components"
     * names), "components" and "patches". Offered applications not installed become "N", those
     * installed with another version "U".
     */
    public synchronized void setUpdateInfo(JSONObject info) {
        updateInfo = info;
        // Resetting the cache drops entries of an earlier offer and reloads every stored
        // application as "I" before the new offer is merged.
        applications = null;
        apps();
        JSONArray offered = info.optJSONArray("applications");
        for (int i = 0; offered != null && i < offered.length(); i++) {
            JSONObject app = offered.optJSONObject(i);
            JSONObject installed = app(app.optString("name"));
            try {
                // An offered application not installed is added as a copy with status "N" and
                // "userSelected" "false".
                if (installed == null) {
                    JSONObject entry = new JSONObject(app.toString());
                    entry.put("isApplication", true);
                    entry.put("status", "N");
                    entry.put("userSelected", "false");
                    applications.put(entry);
                } else if (VersionUtils.compareVersion(app.optString("version"), installed.optString("version")) != 0) {
                    // The offered components are copied through their text, so the cached entry
                    // does not share the array in updateInfo.
                    String components = app.optJSONArray("components") == null ? null : app.optJSONArray("components").toString();
                    installed.put("version", app.optString("version"));
                    installed.put("url", app.optString("url"));
                    installed.put("isApplication", true);
                    // putOpt skips a null value, so when the offer lists no components the
                    // installed list stays.
                    installed.putOpt("components", components == null ? null : new JSONArray(components));
                    installed.put("status", "U");
                }
            } catch (JSONException e) {
                // keys are never null
            }
        }
    }

    private JSONObject offeredComponent(String name) {
        // First offered component with that name, or null when there is no update info or no
        // match.
        JSONArray components = updateInfo == null ? null : updateInfo.optJSONArray("components");
        for (int i = 0; components != null && i < components.length(); i++) {
            if (name.equals(components.optJSONObject(i).optString("name"))) {
                return components.optJSONObject(i);
            }
        }
        return null;
    }

    /**
     * Marks the named applications as the user's choice and the other offered ones as not chosen;
     * installed applications the user left out are marked "D". The
     * components the chosen ones still need become the pending updates. Returns the chosen
     * applications to install, and the workbench application when it is chosen.
     */
    public synchronized JSONArray selectUpdates(String commaList, String userId) {
        Set<String> chosen = new HashSet<>();
        // Names are split on commas, trimmed and blanks dropped, so " A, ,B" gives {A, B}; a null
        // or empty list chooses nothing, which marks every installed application "D".
        for (String name : (commaList == null ? "" : commaList).split(",")) {
            if (name.trim().length() > 0) {
                chosen.add(name.trim());
            }
        }
        JSONArray selected = new JSONArray();
        // A fresh array each call, so a second selectUpdates replaces the first choice's pending
        // list.
        pendingUpdates = new JSONArray();
        // Each component name is looked at once, even when several chosen applications list it.
        Set<String> queued = new HashSet<>();
        try {
            for (JSONObject app : apps()) {
                String name = app.optString("name");
                String status = app.optString("status");
                // Every application, chosen or not, gets "userSelected" as the text "true" or
                // "false".
                app.put("userSelected", String.valueOf(chosen.contains(name)));
                // Installed and left out becomes "D"; an upgrade ("U") left out keeps "U" and is
                // neither removed nor upgraded, and a chosen one still "I" falls through every
                // branch.
                if ("I".equals(status) && !chosen.contains(name)) {
                    app.put("status", "D");
                } else if (chosen.contains(name) && "WorkbenchApplication".equals(name)) {
                    selected.put(app);
                } else if (chosen.contains(name) && ("N".equals(status) || "U".equals(status))) {
                    selected.put(app);
                    JSONArray components = app.optJSONArray("components");
                    for (int c = 0; components != null && c < components.length(); c++) {
                        String componentName = components.optString(c);
                        JSONObject component = offeredComponent(componentName);
                        JSONObject installed = getComponent(componentName);
                        // queued.add runs only for offered components and returns false for a name
                        // already seen, ending the test; a new component or one whose offered
                        // version differs is queued, so installed 1.0 offered 1.0 is skipped.
                        if (component != null && queued.add(componentName) && (installed == null
                                || VersionUtils.compareVersion(component.optString("version"), installed.optString("version")) != 0)) {
                            // A copy, so the status written next does not change updateInfo.
                            JSONObject update = new JSONObject(component.toString());
                            update.put("status", installed == null ? "N" : "U");
                            pendingUpdates.put(update);
                        }
                    }
                }
            }
        } catch (JSONException e) {
            // keys are never null
        }
        return selected;
    }

    /**
     * Removes the applications marked "D" and returns their components that no remaining
     * application uses; each removal is reported to the listener.
     */
    public JSONArray computeUpdateDeletions(String userId, JSONArray selected, InstallationManager manager,
            InstallStatusListener listener) {
        // Same as computeRemovals with nothing extra to keep.
        return computeRemovals(selected, null, manager, listener);
    }

    public synchronized JSONArray computeRemovals(JSONArray selected, Set keep, InstallationManager manager,
            InstallStatusListener listener) {
        Set<String> removedComponents = new HashSet<>();
        // First pass: each "D" application's components are collected, its row and cache entry
        // removed and the removal reported as SUCCESS.
        for (JSONObject app : apps()) {
            if ("D".equals(app.optString("status"))) {
                removedComponents.addAll(names(app.optJSONArray("components")));
                removeApplication(app.optString("name"));
                listener.reportUninstallStatus(app.optString("name"), app.optString("version"), "SUCCESS", "");
            }
        }
        // Second pass: any remaining application protects its components unless it is an offered
        // "N" the user did not choose; A ("D") using x and y with B ("U") using y gives {x}.
        for (JSONObject app : apps()) {
            if (!"N".equals(app.optString("status")) || "true".equals(app.optString("userSelected"))) {
                removedComponents.removeAll(names(app.optJSONArray("components")));
            }
        }
        // Names in keep are never returned, even if no application uses them.
        if (keep != null) {
            removedComponents.removeAll(keep);
        }
        JSONArray removals = new JSONArray();
        for (String name : removedComponents) {
            // Names without a component row are skipped; each result is the stored definition.
            JSONObject component = getComponent(name);
            if (component != null) {
                removals.put(component);
            }
        }
        return removals;
    }

    public JSONArray getPendingUpdates() {
        // The same array for the whole update, so marks an installer puts on its entries stay
        // visible to later callers.
        return pendingUpdates;
    }

    public synchronized void clearPendingUpdates() {
        pendingUpdates = new JSONArray();
    }

    /** "FAILED" when an application of the update failed, else "SUCCESS". */
    public String getUpdateStatus() {
        // A single application marked "F" is enough.
        for (JSONObject app : apps()) {
            if ("F".equals(app.optString("status"))) {
                return "FAILED";
            }
        }
        return "SUCCESS";
    }

    /**
     * The patches to apply: "install", the offered patches of installed components not yet
     * installed; "delete", installed patches the server no longer offers. Null when there are none.
     */
    public synchronized JSONObject getPendingPatch() {
        List<JSONObject> install = new ArrayList<>();
        List<JSONObject> delete = new ArrayList<>();
        Set<String> offered = new HashSet<>();
        JSONArray patches = updateInfo == null ? null : updateInfo.optJSONArray("patches");
        for (int i = 0; patches != null && i < patches.length(); i++) {
            JSONObject patch = patches.optJSONObject(i);
            // A component that is not installed has no id, so its patch is never installed, but it
            // still counts as offered below.
            String id = getComponentId(patch.optString("name"));
            // Offered patches are compared as "name/patchVersion", for example "maps/3".
            offered.add(patch.optString("name") + "/" + patch.optString("patchVersion"));
            // A patch is pending when the component is installed and no patches row has its id and
            // patchVersion.
            if (id != null && first("SELECT comp_id FROM patches WHERE comp_id = ? AND patch_version = ?", id,
                    patch.optString("patchVersion")) == null) {
                install.add(patch);
            }
        }
        // Without update info nothing is deleted, since every installed patch would otherwise look
        // unoffered.
        if (updateInfo != null) {
            for (String[] row : query("SELECT comp_id, patch_version, definition FROM patches")) {
                JSONObject patch = json(row[2]);
                // An installed patch whose component row is gone gets the name "null", so its key
                // never matches and it is listed for delete.
                if (!offered.contains(getComponentName(row[0]) + "/" + row[1])) {
                    delete.add(patch);
                }
            }
        }
        // Null rather than an empty object when there is nothing to install or delete.
        if (install.isEmpty() && delete.isEmpty()) {
            return null;
        }
        JSONObject pending = new JSONObject();
        try {
            pending.put("install", install);
            pending.put("delete", delete);
        } catch (JSONException e) {
            // keys are never null
        }
        return pending;
    }

    // ---------------------------------------------------------------- settings

    public void saveSettings(Map settings, Object unused) {
        SQLiteDatabase db = getWritableDatabase();
        for (Object key : settings.keySet()) {
            // A null value removes the key; other values are stored with String.valueOf and
            // replace any earlier value of that key.
            if (settings.get(key) == null) {
                db.delete("settings", "key = ?", new String[] {String.valueOf(key)});
                continue;
            }
            ContentValues values = new ContentValues();
            values.put("key", String.valueOf(key));
            values.put("value", String.valueOf(settings.get(key)));
            db.insertWithOnConflict("settings", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    public String getSetting(String key) {
        // Null when the key was never saved or has been removed.
        return first("SELECT value FROM settings WHERE key = ?", key);
    }

    public void setPrepackageVersion(String version) {
        // singletonMap accepts a null value, so a null version deletes the setting.
        saveSettings(Collections.singletonMap("PREPACKAGE_VERSION", version), null);
    }

    public void saveUpdateOwner(String userId) {
        saveSettings(Collections.singletonMap("UPDATE_OWNER", userId), null);
    }

    // ---------------------------------------------------------------- resources

    public void addResourceEntry(String compId, String resUrl, String encFlag) {
        // The entry is written with a replace on url, so adding a known url again overwrites its
        // component and flag.
        setEncryptionFlag(compId, resUrl, encFlag);
    }

    public void setEncryptionFlag(String compId, String resUrl, String flag) {
        ContentValues values = new ContentValues();
        values.put("url", resUrl);
        values.put("comp_id", compId);
        values.put("enc_flag", flag);
        getWritableDatabase().insertWithOnConflict("resources", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** The encryption flag of a known resource file, or null. */
    public Object getResourceEntry(String resUrl) {
        // Returns the flag text or null; the declared type is Object.
        return first("SELECT enc_flag FROM resources WHERE url = ?", resUrl);
    }

    public void deleteFileEntry(String resUrl) {
        getWritableDatabase().delete("resources", "url = ?", new String[] {resUrl});
    }

    public void deleteSecureResourceEntries(String name) {
        String id = getComponentId(name);
        if (id != null) {
            // Removes every resource row of the component, whatever its flag; an unknown name does
            // nothing.
            getWritableDatabase().delete("resources", "comp_id = ?", new String[] {id});
        }
    }

    /** Names of the components with a resource file of that flag. */
    public Set<String> getComponentsByEncryptionFlag(String flag) {
        Set<String> names = new HashSet<>();
        // DISTINCT lists a component once however many of its files carry the flag.
        for (String[] row : query("SELECT DISTINCT c.name FROM resources r JOIN components c ON c.id = r.comp_id"
                + " WHERE r.enc_flag = ?", flag)) {
            names.add(row[0]);
        }
        return names;
    }

    public Set<String> getResourcePaths(String compId) {
        Set<String> urls = new HashSet<>();
        for (String[] row : query("SELECT url FROM resources WHERE comp_id = ?", compId)) {
            urls.add(row[0]);
        }
        return urls;
    }

    /** Component id to "1" when any of its files is online, else "0". */
    public Map getMigrationFlags() {
        Map<String, String> flags = new HashMap<>();
        // MAX compares the flags as text, so files "0", "1", "0" of one component give "1"; keys
        // are comp_id text.
        for (String[] row : query("SELECT comp_id, MAX(enc_flag) FROM resources GROUP BY comp_id")) {
            flags.put(row[0], row[1]);
        }
        return flags;
    }

    // ---------------------------------------------------------------- patches

    public void insertPatchEntry(String compId, JSONObject patch, JSONArray files) {
        ContentValues values = new ContentValues();
        values.put("comp_id", compId);
        values.put("patch_version", patch.optString("patchVersion"));
        values.put("definition", patch.toString());
        // The whole patch definition is stored; getPendingPatch reads it back for patches to
        // delete.
        getWritableDatabase().insert("patches", null, values);
    }

    public void insertPatchFileEntry(String compId, String patchVer, String resUrl, String backupUrl) {
        ContentValues values = new ContentValues();
        values.put("comp_id", compId);
        values.put("patch_version", patchVer);
        values.put("name", resUrl);
        values.put("backup_entry", backupUrl);
        // Records that the patch changed this file and where the file's content from before the
        // patch was backed up.
        getWritableDatabase().insert("patch_files", null, values);
    }

    /** The files a patch changed: their "name" and "backup_entry". */
    public JSONArray getPatchEntries(String patchVer, String compId) {
        JSONArray entries = new JSONArray();
        // Matches both the patch version and the component.
        for (String[] row : query("SELECT name, backup_entry FROM patch_files WHERE patch_version = ? AND comp_id = ?",
                patchVer, compId)) {
            JSONObject entry = new JSONObject();
            try {
                entry.put("name", row[0]);
                entry.put("backup_entry", row[1]);
            } catch (JSONException e) {
                // keys are never null
            }
            entries.put(entry);
        }
        return entries;
    }

    /** The newest patch version below the given one that changed the file, or null. */
    public String getPreviousPatchVersion(String resUrl, String patchVer) {
        String previous = null;
        // Searches the file's rows of every patch: changed by 1, 3 and 5, asking with 5 gives 3,
        // asking with 1 gives null.
        for (String[] row : query("SELECT patch_version FROM patch_files WHERE name = ?", resUrl)) {
            if (VersionUtils.compareVersion(row[0], patchVer) < 0
                    && (previous == null || VersionUtils.compareVersion(row[0], previous) > 0)) {
                previous = row[0];
            }
        }
        return previous;
    }

    /**
     * The backup a later patch of the file made (it holds this patch's content), or null when no
     * later patch changed the file.
     */
    public String findBackupEntry(String file, String patchVer, String backup) {
        String next = null;
        String nextBackup = null;
        // Keeps the lowest version above patchVer: for versions 1, 3 and 5, asking with 3 returns
        // the backup recorded by 5.
        for (String[] row : query("SELECT patch_version, backup_entry FROM patch_files WHERE name = ?", file)) {
            if (VersionUtils.compareVersion(row[0], patchVer) > 0
                    && (next == null || VersionUtils.compareVersion(row[0], next) < 0)) {
                next = row[0];
                nextBackup = row[1];
            }
        }
        return nextBackup;
    }

    public void deletePatchEntry(String file, String patchVer) {
        // Removes that file's row for that patch version, whichever component recorded it.
        getWritableDatabase().delete("patch_files", "name = ? AND patch_version = ?", new String[] {file, patchVer});
    }

    public void deletePatchVersion(String compId, String patchVer) {
        getWritableDatabase().delete("patches", "comp_id = ? AND patch_version = ?", new String[] {compId, patchVer});
    }

    public void deletePatchEntries(String name) {
        String id = getComponentId(name);
        if (id != null) {
            // Removes both the patch rows and the patch file rows of the component; its resource
            // rows stay.
            getWritableDatabase().delete("patches", "comp_id = ?", new String[] {id});
            getWritableDatabase().delete("patch_files", "comp_id = ?", new String[] {id});
        }
    }
}
