package com.cydara.cueme.im;

import com.cydara.cueme.queue.MessageProcessor;
import com.cydara.cueme.queue.MessageQueue;
import com.cydara.cueme.workbench.helper.IApplicationContext;
import com.cydara.mmi.gui.Application;
import com.cydara.mmi.log.Logger;
import com.cydara.mmi.util.JSONUtils;

import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.scxml.EventDispatcher;
import org.apache.commons.scxml.SCXMLExecutor;
import org.apache.commons.scxml.TriggerEvent;
import org.apache.commons.scxml.env.SimpleErrorHandler;
import org.apache.commons.scxml.env.SimpleErrorReporter;
import org.apache.commons.scxml.env.jexl.JexlContext;
import org.apache.commons.scxml.env.jexl.JexlEvaluator;
import org.apache.commons.scxml.io.SCXMLParser;
import org.apache.commons.scxml.model.SCXML;
import org.apache.commons.scxml.model.TransitionTarget;
import org.json.JSONObject;
import org.xml.sax.InputSource;

/**
 * An app's interaction manager. It runs the app's SCXML document: each event a component adds is
 * triggered in the document (the event's name is its type, its data the IMEvent, so the document
 * reads _eventdata.target and _eventdata.data), and the document's send elements with a
 * targettype other than scxml reach the component whose source id is the send's target, as an
 * IMEvent of the send's event with the namelist's "target" and "data" values (datamodel
 * variables the document assigns before the send). Events are handled
 * one at a time on the IM's own queue. The container events showWorkbench and logoutWorkbench of
 * x-html go to onContainerEvent.
 */
public class IM implements MessageProcessor, EventDispatcher {
    public static final String SOURCE_ID = "im";
    private static final String X_HTML = "x-html";

    private final String appName;
    private final IApplicationContext appContext;
    private final Logger logger;
    /**
     * Insertion order is kept. A component with a source id already present replaces the earlier
     * one.
     */
    private final Map<String, IIMComponent> components = new LinkedHashMap<>();
    private final MessageQueue queue = new MessageQueue(this);
    private SCXMLExecutor executor;
    private String documentUrl;

    public IM(String appName, IApplicationContext appContext) {
        this.appName = appName;
        this.appContext = appContext;
        this.logger = appContext.getLogger("com.cydara.cueme.im");
        // The queue runs from construction. Events that arrive before a document starts are
        // dropped with a warning in processMessage.
        queue.startRunning();
    }

    /** The name of the app this IM belongs to. */
    public String getAppContext() {
        return appName;
    }

    public synchronized void addComponent(IIMComponent component) {
        components.put(component.getSourceId(), component);
    }

    public synchronized List<IIMComponent> getComponents() {
        // A copy, so callers can iterate it without holding the lock.
        return new ArrayList<>(components.values());
    }

    /** Queues an event raised by a component. */
    public void addEvent(String sourceId, String eventType, String target, Object data) {
        logger.debug("IM : addEvent() : app=%s, source=%s, type=%s, target=%s", appName, sourceId, eventType, target);
        queue.addMessageToQueue(new IMEvent(sourceId, eventType, target, data, false));
    }

    /** Loads the app's SCXML document from the URL and starts it, in the given state if one is named. */
    public void processSCXML(String url, String cuemeState) {
        logger.debug("IM : processSCXML() : url=%s, state=%s", url, cuemeState);
        // The stream is closed after parsing. If reading or parsing fails, it is logged and any
        // document already running keeps its executor.
        try (InputStream in = appContext.readFile(url, null, logger)) {
            start(SCXMLParser.parse(new InputSource(in), new SimpleErrorHandler()), cuemeState, url);
        } catch (Exception e) {
            logger.error("IM : processSCXML() : failed to run %s : %s", url, e);
        }
    }

    /** Starts the SCXML document given as text. */
    public void processState(String doc) {
        try {
            // No URL is kept for a document given as text, so onSaveState returns null for it.
            start(SCXMLParser.parse(new InputSource(new StringReader(doc)), new SimpleErrorHandler()), null, null);
        } catch (Exception e) {
            logger.error("IM : processState() : failed : %s", e);
        }
    }

    private synchronized void start(SCXML document, String state, String url) throws Exception {
        // An unknown state name is ignored, and the document starts at its own initial state.
        if (state != null && document.getTargets().get(state) != null) {
            document.setInitialTarget((TransitionTarget) document.getTargets().get(state));
        }
        // This IM is the dispatcher, so the document's send elements arrive in send().
        SCXMLExecutor newExecutor = new SCXMLExecutor(new JexlEvaluator(), this, new SimpleErrorReporter());
        newExecutor.setStateMachine(document);
        newExecutor.setRootContext(new JexlContext());
        // The new executor replaces the old one only once it is set up. From then on, events go to
        // the new document.
        executor = newExecutor;
        documentUrl = url;
        executor.go();
    }

    /** The URL of the document running and its state ({url, state}), or null without one. */
    public synchronized JSONObject onSaveState() {
        if (executor == null || documentUrl == null) {
            return null;
        }
        JSONObject saved = new JSONObject();
        JSONUtils.addValue(saved, "url", documentUrl, logger);
        // Every active state is added under "state".
        for (Object state : executor.getCurrentStatus().getStates()) {
            JSONUtils.addValue(saved, "state", ((TransitionTarget) state).getId(), logger);
        }
        return saved;
    }

    /** Runs the document of onSaveState again, in the state it was in. */
    public void onRestoreState(JSONObject saved) {
        // Without a saved state, optString gives null and the document starts at its initial
        // state.
        processSCXML(saved.optString("url"), saved.optString("state", null));
    }

    /** Stops the queue; later events are dropped. */
    public void stop() {
        queue.stopQueue();
    }

    @Override
    public int processMessage(Object message) {
        IMEvent event = (IMEvent) message;
        // These container events skip the document, so they work even when no document has
        // started.
        if (X_HTML.equals(event.getSourceId())
                && ("showWorkbench".equals(event.getTypeStr()) || "logoutWorkbench".equals(event.getTypeStr()))) {
            onContainerEvent(event);
            return 0;
        }
        // Holding the lock keeps start from swapping the executor while an event is being
        // triggered.
        synchronized (this) {
            if (executor == null) {
                logger.warn("IM : no interaction document for %s : %s dropped", appName, event);
                return 0;
            }
            try {
                // The event's type names the SCXML event. The IMEvent itself is its payload, read
                // as _eventdata.
                executor.triggerEvent(new TriggerEvent(event.getTypeStr(), TriggerEvent.SIGNAL_EVENT, event));
            } catch (Exception e) {
                // One failing event is logged, and later events still run.
                logger.error("IM : processMessage() : %s : %s", event, e);
            }
        }
        return 0;
    }

    /** A container event of x-html: the workbench comes to the front. */
    protected void onContainerEvent(IMEvent event) {
        // Both container events bring the workbench forward on the UI thread. Subclasses may
        // override this.
        Application.runOnUiThread(new Runnable() {
            public void run() {
                Application.host().showWorkbench();
            }
        });
    }

    @Override
    @SuppressWarnings("rawtypes")
    public void send(String sendId, String target, String targetType, String event, Map params, Object hints,
            long delay, List externalNodes) {
        IIMComponent component;
        synchronized (this) {
            component = components.get(target);
        }
        if (component == null) {
            logger.error("IM : send() : no component %s for event %s", target, event);
            return;
        }
        // target and data come from the send's namelist. With no params, both are null, and a
        // target is passed on as its text.
        Object eventTarget = params == null ? null : params.get("target");
        // The receiver sees "im" as the source.
        component.handleEvent(new IMEvent(SOURCE_ID, event, eventTarget == null ? null : eventTarget.toString(),
                params == null ? null : params.get("data"), false));
    }

    @Override
    public void cancel(String sendId) {
    }
}
