/*
 * Implements the component interface by recording what it is given. Lifecycle calls are appended
 * as strings to calls, and events to events; awaitEvent blocks until a given event index exists.
 * Each instance adds itself to a static list as it is constructed.
 */
package com.cydara.test;

import com.cydara.cueme.im.IIMComponent;
import com.cydara.cueme.im.IM;
import com.cydara.cueme.im.IMEvent;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONObject;

/** A test's x-html: it records how the container drives it. */
public class RecordingComponent implements IIMComponent {
    /**
     * Static and never cleared here, so it holds instances from every earlier test until a test
     * clears it.
     */
    public static final List<RecordingComponent> created = new ArrayList<>();
    /**
     * Lifecycle calls appear in the order they happened; setBase records its argument, such as
     * "setBase x".
     */
    public final List<String> calls = new ArrayList<>();
    public final List<IMEvent> events = new ArrayList<>();
    /**
     * Holds the very table passed to init, not a copy.
     */
    public Hashtable<String, Object> config;
    public IM im;

    public RecordingComponent() {
        created.add(this);
    }

    public void init(Hashtable<String, Object> properties) {
        config = properties;
        calls.add("init");
    }

    public void unInit() {
        calls.add("unInit");
    }

    public void setBase(String base) {
        calls.add("setBase " + base);
    }

    public String getBase() {
        return null;
    }

    /**
     * "x-html" is the id the app documents address with their send target.
     */
    public String getSourceId() {
        return "x-html";
    }

    public void setIMHandler(IM handler) {
        im = handler;
        calls.add("setIMHandler");
    }

    public void imReady() {
        calls.add("imReady");
    }

    public void onContainerBackground() {
        calls.add("onContainerBackground");
    }

    public void onContainerForeground() {
        calls.add("onContainerForeground");
    }

    public void onApplicationBackground() {
        calls.add("onApplicationBackground");
    }

    public void onApplicationForeground() {
        calls.add("onApplicationForeground");
    }

    public JSONObject onSaveState() {
        return null;
    }

    public boolean onRestoreState(Hashtable<String, Object> data, JSONObject state) {
        return false;
    }

    /**
     * notifyAll wakes any thread blocked in awaitEvent. Both methods hold this object's monitor
     * while touching events.
     */
    public synchronized void handleEvent(IMEvent event) {
        events.add(event);
        notifyAll();
    }

    /** Waits for the next event (up to 5 s) after the first n. */
    public synchronized IMEvent awaitEvent(int n) throws InterruptedException {
        // n counts from 0: awaitEvent(0) waits for the first event. The loop re-checks every 100
        // ms until the deadline and returns null if event n has not come within 5 s.
        long end = System.currentTimeMillis() + 5000;
        while (events.size() <= n && System.currentTimeMillis() < end) {
            wait(100);
        }
        return events.size() > n ? events.get(n) : null;
    }

    public boolean addEventListener(String event, String callback) {
        return false;
    }

    public boolean removeEventListener(String event, String callback) {
        return false;
    }

    public boolean removeEventListeners() {
        return false;
    }

    public void clearStateInfo() {
    }
}
