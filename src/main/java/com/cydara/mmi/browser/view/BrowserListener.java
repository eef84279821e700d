package com.cydara.mmi.browser.view;

import com.cydara.mmi.util.StringUtil;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Listener information
 */
public class BrowserListener implements Serializable {

	private static final long serialVersionUID = 1L;
	private String eventType;
	/**
	 * Listener event target
	 */
	private String nodeId;
	/**
	 * Viewid
	 */
	private String viewId;

	/**
	 * derived target.
	 */
	private String derivedNodeId;

	/**
	 * Create BrowserListener object
	 * 
	 * @param eventType
	 * @param nodeId
	 * @param viewId
	 * @param derivedNodeId
	 */
	public BrowserListener(String eventType, String nodeId, String viewId,
			String derivedNodeId) {
		this.eventType = eventType;
		this.nodeId = nodeId;
		this.viewId = viewId;
		this.derivedNodeId = derivedNodeId;
	}

	/**
	 * Create BrowserListener object
	 * 
	 * @param eventType
	 * @param nodeId
	 */
	public BrowserListener(String eventType, String nodeId) {
		// With no view given, the derived target is the node itself.
		this.eventType = eventType;
		this.nodeId = nodeId;
		this.viewId = null;
		this.derivedNodeId = nodeId;
	}

	/**
	 * Get the event type
	 * 
	 * @return event type
	 */
	public String getEventType() {
		return eventType;

	}

	/**
	 * Get the nodeid
	 * 
	 * @return nodeId
	 */
	public String getNodeId() {
		return nodeId;
	}

	/**
	 * Get the viewId
	 * 
	 * @return viewId
	 */
	public String getViewId() {
		return viewId;

	}

	/**
	 * Get derived target
	 * 
	 * @return derived target
	 */
	public String getDerivedNodeId() {
		return this.derivedNodeId;

	}

	/**
	 * Whether the listener belongs to a view other than the main web view
	 * 
	 * @return true if the view id is set and is not the main web view
	 */
	public boolean isChildEvent() {

		// A listener with no view id or the main web view's name counts as belonging to the main
		// view.
		return !StringUtil.isBlankOrNull(this.viewId)
				&& !StringUtil.equals(this.viewId,
						CuemeWebView.MAIN_WEBVIEW_NAME);
	}

	/**
	 * To support serialization
	 * 
	 * @throws IOException
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		// Fields are written and read back in this exact order; changing one side without the
		// other corrupts every stored listener.
		out.writeObject(eventType);
		out.writeObject(nodeId);
		out.writeObject(viewId);
		out.writeObject(derivedNodeId);
	}

	/**
	 * To support serialization
	 * 
	 * @throws IOException
	 */
	private void readObject(ObjectInputStream in) throws IOException,
			ClassNotFoundException {
		eventType = (String) in.readObject();
		nodeId = (String) in.readObject();
		viewId = (String) in.readObject();
		derivedNodeId = (String) in.readObject();
	}

	@Override
	public String toString() {
		StringBuffer buff = new StringBuffer();
		buff.append("event=").append(eventType).append(" nodeId=")
				.append(nodeId);

		// Null view and derived ids are left out of the text.
		if (viewId != null) {
			buff.append(" viewId=").append(viewId);
		}

		if (derivedNodeId != null) {
			buff.append(" derivedNodeId=").append(derivedNodeId);
		}

		buff.append(" isChildEvent=").append(isChildEvent());

		return buff.toString();
	}
}
