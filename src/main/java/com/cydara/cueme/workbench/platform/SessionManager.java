package com.cydara.cueme.workbench.platform;

import com.cydara.cueme.config.CuemeConfigurator;
import com.cydara.cueme.workbench.store.ComponentDatabase;
import com.cydara.cueme.workbench.ui.WorkbenchView;
import com.cydara.mmi.log.CuemeLogger;
import com.cydara.mmi.log.Logger;
import com.cydara.mmi.util.PropertyReader;
import com.cydara.mmi.util.StringUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The user's session with the DM server: signing in (online, or offline with the access code
 * when the server cannot be reached), the sign-in that ends on an external authentication page,
 * reconnecting and signing out. The page names the workbench events that tell it the outcome:
 * {"success": ..., "failure": ..., "error": ...}.
 */
public class SessionManager {
    private final Logger logger = CuemeLogger.getLogger("com.cydara");
    private final ClientService client;
    private final ComponentDatabase database;
    private final WorkbenchView workbenchView;
    private String pendingUser;
    private JSONObject pendingEvents;

    public SessionManager(ClientService client, ComponentDatabase database, WorkbenchView workbenchView) {
        this.client = client;
        this.database = database;
        this.workbenchView = workbenchView;
    }

    private void raise(JSONObject events, String outcome, JSONObject data) {
        String event = events == null ? null : events.optString(outcome, null);
        workbenchView.raiseWorkbenchEvent(event == null ? outcome : event, data == null ? null : data.toString());
    }

    private void save(String key, String value) {
        Map<String, String> settings = new HashMap<>();
        settings.put(key, value);
        database.saveSettings(settings, null);
    }

    /**
     * Signs in with the user parameters ({"user", "password"}) at the URL (relative to the DM
     * server); the password of a successful sign-in is kept (hashed). An unreachable server allows
     * an offline sign-in of the user signed in before, with that password, when offline
     * authentication is on.
     */
    public void handleEvent(String url, String eventsJson, JSONObject userParams) {
        JSONObject events = null;
        try {
            events = StringUtil.isBlank(eventsJson) ? new JSONObject() : new JSONObject(eventsJson);
            String user = userParams == null ? null : userParams.optString("user", null);
            String password = userParams == null ? null : userParams.optString("password", null);
            JSONObject body = new JSONObject().put("user", user).put("password", password);
            JSONObject answer;
            try {
                answer = client.requestJson("POST", url, body);
            } catch (IOException e) {
                signInOffline(user, password, events);
                return;
            }
            int status = answer.optInt("httpStatus");
            if (status == 200 && answer.has("authenticationUrl")) {
                pendingUser = answer.optString("userId", user);
                pendingEvents = events;
                workbenchView.openAuthenticationPage(answer.getString("authenticationUrl"), answer.getString("returnUrl"));
            } else if (status == 200) {
                client.setUserAuthParam(password);
                signedIn(answer.optString("userId", user), answer, events);
            } else {
                refused(events);
            }
        } catch (Exception e) {
            logger.error("SessionManager : handleEvent() : %s", e);
            raise(events, "error", null);
        }
    }

    /**
     * Refused credentials count as a failed attempt; at online.authentication.maxFailAttempts the
     * user data is wiped.
     */
    private void refused(JSONObject events) throws Exception {
        int failed = Integer.parseInt(database.getSetting("ONLINE_FAILED_ATTEMPTS") == null ? "0"
                : database.getSetting("ONLINE_FAILED_ATTEMPTS")) + 1;
        save("ONLINE_FAILED_ATTEMPTS", String.valueOf(failed));
        if (failed >= Integer.parseInt(PropertyReader.getProperty("online.authentication.maxFailAttempts"))) {
            client.clearUserData();
        }
        raise(events, "failure", new JSONObject().put("attempts", failed));
    }

    private void signedIn(String userId, JSONObject answer, JSONObject events) throws Exception {
        save("USER_ID", userId);
        save("ONLINE_FAILED_ATTEMPTS", "0");
        client.setSignedIn(true);
        JSONObject authInfo = answer.optJSONObject("authInfo");
        JSONObject token = new JSONObject().putOpt("token", answer.optString("token", null));
        workbenchView.setAuthInfo(authInfo == null ? new JSONObject().put("userId", userId) : authInfo, token);
        raise(events, "success", new JSONObject().put("userId", userId).put("offline", client.isOffline()));
        workbenchView.showApplicationPage();
    }

    private void signInOffline(String user, String password, JSONObject events) throws Exception {
        if (client.verifyOfflineAuthParams() && StringUtil.equals(user, client.getCuemeDmUser())) {
            if (client.isUserAuthParam(password)) {
                signedIn(user, new JSONObject(), events);
            } else {
                refused(events);
            }
        } else {
            raise(events, "error", new JSONObject().put("code", 110)
                    .put("message", CuemeConfigurator.getErrorCodes().get("110")));
        }
    }

    /** The external authentication page reached its return URL: the device registers with the server. */
    public void reRegister() {
        new Thread(new Runnable() {
            public void run() {
                try {
                    JSONObject answer = client.requestJson("POST", "register", new JSONObject().put("user", pendingUser));
                    if (answer.optInt("httpStatus") == 200) {
                        signedIn(answer.optString("userId", pendingUser), answer, pendingEvents);
                    } else {
                        raise(pendingEvents, "failure", null);
                    }
                } catch (Exception e) {
                    logger.error("SessionManager : reRegister() : %s", e);
                    raise(pendingEvents, "error", null);
                }
            }
        }).start();
    }

    /** Tries the server again and tells the page whether it is "online" or "offline". */
    public void sync() {
        workbenchView.raiseWorkbenchEvent(client.ping() ? "online" : "offline", null);
    }

    /** Signs the user out: the server is told, the applications end, and the login page shows. */
    public void logout() {
        try {
            client.requestJson("POST", "logout", new JSONObject().put("user", client.getCuemeDmUser()));
        } catch (Exception e) {
            logger.error("SessionManager : logout() : %s", e);
        }
        workbenchView.loggedOut();
    }
}
