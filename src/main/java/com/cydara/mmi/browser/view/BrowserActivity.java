/*
 * Shows the render view of the BrowserViewComponent passed in at creation, and forwards hardware
 * keys, menu preparation and orientation changes to that component. Key handling rests on three
 * disable flags: back is seeded from a property, and all three can be changed by name through
 * disableButton and enableButton. The flags and any fixed orientation are written to JSON by
 * onSaveState, read back by onRestoreState, and onApplicationForeground re-applies the stored
 * orientation. Many methods use mViewComponent_ and mLogger_ without a null check, so onCreate
 * must have set them first.
 */
package com.cydara.mmi.browser.view;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.cydara.mmi.browser.ui.IBrowserUI;
import com.cydara.mmi.gui.CuemeActivity;
import com.cydara.mmi.util.PropertyReader;
import com.cydara.mmi.util.StringUtil;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Activity hosting the browser view; handles key events, orientation and
 * state saving.
 */
public class BrowserActivity extends CuemeActivity {

	/**
	 * Names accepted case-insensitively by setOrientation; the Up and Down forms lock one
	 * direction, while the plain forms follow the sensor within that axis.
	 */
	private final String ORIENTATION_LANDSCAPE_UP = "landscapeUp";
	private final String ORIENTATION_LANDSCAPE_DOWN = "landscapeDown";
	private static final String ORIENTATION_LANDSCAPE = "landscape";
	private final String ORIENTATION_PORTRAIT_UP = "portraitUp";
	private final String ORIENTATION_PORTRAIT_DOWN = "portraitDown";
	private static final String ORIENTATION_PORTRAIT = "portrait";
	private final String ORIENTATION_UNSPECIFIED = "unspecified";

	/**
	 * Taken from the "component" entry of the onCreate params and receives the key, menu and
	 * orientation events.
	 */
	private BrowserViewComponent mViewComponent_ = null;
	/**
	 * Passed to raiseKeyPressedEvent for the back key; the menu and search flags start false and
	 * change only through setButtonStatus or onRestoreState.
	 */
	private boolean disableBackKey = false;
	private boolean disableMenuKey = false;
	private boolean disableSearchKey = false;
	/**
	 * Name of the last fixed orientation, or null when none is fixed; saved in state and
	 * re-applied on foreground.
	 */
	private String mRequestOrientation_ = null;

	@Override
	public void onCreate(HashMap<String, Object> params) {
		try {

			// If the params lack a component, the next line throws before any logger exists, so
			// the catch below prints the stack trace instead.
			mViewComponent_ = (BrowserViewComponent) params.get("component");
			mLogger_ = mViewComponent_.getLogger("com.cydara.mmi.browser");

			mLogger_.debug("BrowserActivity : onCreate() : begin");
			mViewComponent_.registerBrowserActivity(this, this.getActivity());

			// The current value false is the default when the property is absent.
			disableBackKey = PropertyReader.getBooleanProperty(
					"disable.application.backButton", disableBackKey);
			mLogger_.debug("BrowserActivity : onCreate() : disable.backButton="
					+ disableBackKey);

			View contentView = mViewComponent_.getRenderView();
			this.setContentView(contentView);

			this.saveContainerView(contentView);

			mLogger_.debug("BrowserActivity : onCreate() : end");
		} catch (Exception e) {
			if (mLogger_ != null) {
				mLogger_.error("BrowserActivity : onCreate() : exception %s", e);
			} else {
				e.printStackTrace();
			}
		}
	}

	public void setcontentview(View contentView) {
		this.setContentView(contentView);
		this.saveContainerView(contentView);
	}

	/**
	 * Runs on the UI thread; the catch only covers posting the Runnable, not failures inside run.
	 */
	public void switchView(final IBrowserUI parentView, View view) {
		final View browserView = view;
		try {
			runOnUiThread(new Runnable() {
				// The browser view is detached from its current parent first, since a view that
				// already has a parent cannot be added to the new layout.
				public void run() {
					((ViewGroup) browserView.getParent())
							.removeView(browserView);

					parentView.setBrowserView(browserView);
					mViewComponent_.setDelegate(parentView);
					setcontentview(parentView.startRender(BrowserActivity.this
							.getActivity()));
					// Marks the component's thread as complete only after the new layout is set as
					// content.
					mViewComponent_.setThreadComplete(true);
				}

			});

		} catch (Exception e) {
			mLogger_.error(e);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		mLogger_.debug("Browser View onSaveInstanceState called.");
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		mLogger_.debug("Browser View onRestoreInstanceState called.");
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Only the new orientation value is forwarded; the component decides how to react.
		mViewComponent_.handleScreenOrientationChange(newConfig.orientation);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		mLogger_.debug("BrowserView onPrepareOptionsMenu called.");
		// Sent each time the menu is about to show, with empty data; returning true lets the menu
		// open.
		mViewComponent_.sendUIEventToScreen("menuPressed", "");
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returning false means no menu item is handled here.
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent resultIntent) {
		mLogger_.debug("View : onActivityResult : %s reqCode %d", resultIntent,
				requestCode);

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		mLogger_.debug("BrowserActivity : onKeydown started");
		boolean isHandled = false;

		// For back, menu and search the disable flag goes to the component, whose return decides
		// if the key is consumed; home is always raised with false and its result ignored.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			isHandled = handleEvent(disableBackKey, keyCode);
			break;
		case KeyEvent.KEYCODE_MENU:
			isHandled = handleEvent(disableMenuKey, keyCode);
			// Invalidating the menu makes onPrepareOptionsMenu run again, which sends another
			// "menuPressed" event.
			getActivity().invalidateOptionsMenu();
			break;
		case KeyEvent.KEYCODE_SEARCH:
			isHandled = handleEvent(disableSearchKey, keyCode);
			break;
		case KeyEvent.KEYCODE_HOME:
			mViewComponent_.raiseKeyPressedEvent(false, keyCode); // home button cannot be disabled.
			break;
		default:
			break;
		}

		mLogger_.debug("BrowserActivity : onKeydown completed : %s", isHandled);
		// Keys the component did not consume fall through to the default activity handling.
		if (!isHandled)
			isHandled = super.onKeyDown(keyCode, event);
		return isHandled;
	}

	private boolean handleEvent(boolean keyStatus, int keyCode) {
		// With no component the key counts as unhandled and reaches super.onKeyDown.
		return (mViewComponent_ != null) ? mViewComponent_
				.raiseKeyPressedEvent(keyStatus, keyCode) : false;
	}

	/**
	 * New requested orientation
	 * 
	 * @param requestedOrientation
	 */
	public synchronized void setOrientation(String requestedOrientation) {

		mLogger_.debug(
				"BrowserActivity : setOrientation() : Begin : "
						+ "requested.orientation=%s, device.build.version=%d",
				requestedOrientation, Build.VERSION.SDK_INT);

		// A blank or null name becomes "unspecified", which matches no branch below and ends in
		// the else case.
		if (StringUtil.isBlankOrNull(requestedOrientation)) {
			requestedOrientation = ORIENTATION_UNSPECIFIED;
		}

		// Store the requested orientation
		mRequestOrientation_ = requestedOrientation;

		// set the orientation
		if (requestedOrientation.equalsIgnoreCase(ORIENTATION_PORTRAIT)) {
			// Sensor portrait allows both portrait directions; "Portrait" or "PORTRAIT" would also
			// match here.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		} else if (requestedOrientation.equalsIgnoreCase(ORIENTATION_LANDSCAPE)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		} else if (requestedOrientation.equalsIgnoreCase(ORIENTATION_PORTRAIT_UP)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else if (requestedOrientation.equalsIgnoreCase(ORIENTATION_PORTRAIT_DOWN)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
		} else if (requestedOrientation.equalsIgnoreCase(ORIENTATION_LANDSCAPE_UP)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else if (requestedOrientation.equalsIgnoreCase(ORIENTATION_LANDSCAPE_DOWN)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
		} else {
			// no fixed orientation
			mRequestOrientation_ = null;
			// Any unknown name, such as "auto", clears the stored orientation, so onSaveState
			// omits it.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}

		mLogger_.debug("BrowserActivity : setOrientation() : End");
	}

	@Override
	protected void onPause() {
		mLogger_.debug("BrowserActivity: onPause");
		super.onPause();

	}

	@Override
	protected void onStop() {
		mLogger_.debug("BrowserActivity: onStop");
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		mLogger_.debug("BrowserActivity : onDestroy() : begin");
		if (mViewComponent_ != null) {
			mViewComponent_.exitRenderer();
		}
		super.onDestroy();
		mLogger_.debug("BrowserActivity : onDestroy() : end");
	}

	@Override
	public void finishActivity() {
		mLogger_.debug("BrowserActivity : finishActivity() : begin");
		if (mViewComponent_ != null) {
			mViewComponent_.exitRenderer();
		}
		super.finish();
		mLogger_.debug("BrowserActivity : finishActivity() : end");
	}

	public void disableButton(String buttonName) {
		mLogger_.debug("BrowserActivity: disableButton");
		setButtonStatus(buttonName, true);

	}

	public void enableButton(String buttonName) {
		mLogger_.debug("BrowserActivity: enableButton");
		setButtonStatus(buttonName, false);

	}

	/**
	 * True disables and false enables; "all" sets the three flags together, while null or any
	 * other name changes nothing.
	 */
	private void setButtonStatus(String buttonName, boolean isDisable) {
		mLogger_.debug("BrowserActivity: inside setButtonStatus ");
		if (buttonName != null) {
			if (buttonName.equalsIgnoreCase("back")) {
				disableBackKey = isDisable;
			} else if (buttonName.equalsIgnoreCase("menu")) {
				disableMenuKey = isDisable;
			} else if (buttonName.equalsIgnoreCase("search")) {
				disableSearchKey = isDisable;
			} else if (buttonName.equalsIgnoreCase("all")) {
				disableBackKey = isDisable;
				disableMenuKey = isDisable;
				disableSearchKey = isDisable;
			}
		}
	}

	/**
	 * Save the current state
	 * 
	 * @return current state
	 * @throws Exception
	 */
	public JSONObject onSaveState() throws Exception {
		mLogger_.debug("BrowserActivity : onSaveState() : start");

		JSONObject returnValue = new JSONObject();
		// These keys match the ones onRestoreState reads back.
		returnValue.put("back", disableBackKey);
		returnValue.put("menu", disableMenuKey);
		returnValue.put("search", disableSearchKey);

		// The orientation key is omitted when no orientation is fixed.
		if (mRequestOrientation_ != null) {
			returnValue.put("requestOrientation", mRequestOrientation_);
		}

		mLogger_.debug("BrowserActivity : onSaveState() : end: %s",
				returnValue);

		return returnValue;
	}

	/**
	 * Restore a previously saved state
	 * 
	 * @return result
	 * @param data
	 *            previous saved data
	 * @throws Exception
	 */
	public boolean onRestoreState(JSONObject data) throws Exception {
		mLogger_.debug("BrowserActivity : onRestoreState() : start: %s", data);
		if (data != null) {
			try {
				// optBoolean yields false for a missing key, so an absent entry enables that key.
				disableBackKey = data.optBoolean("back");
				disableMenuKey = data.optBoolean("menu");
				disableSearchKey = data.optBoolean("search");
				// When the key is absent optString gives an empty string, not null;
				// onApplicationForeground then passes it to setOrientation, which maps it to
				// unspecified and resets the field to null.
				mRequestOrientation_ = data.optString("requestOrientation");

			} catch (Exception e) {
				mLogger_.error(
						"BrowserActivity : onRestoreState() : Exception while restoring BrowserActivity state %s",
						e);
			}
		}

		mLogger_.debug("BrowserActivity : onRestoreState() : end");
		// Returns true even when data is null or reading it failed.
		return true;
	}

	/**
	 * Called when the application goes to the background
	 * 
	 * @throws Exception
	 */
	public void onApplicationBackground() throws Exception {
		mLogger_.debug("BrowserActivity : onApplicationBackground :: BrowserActivity ");

	}

	/**
	 * Called when the application comes to the foreground; re-applies the
	 * requested orientation
	 * 
	 * @throws Exception
	 */
	public void onApplicationForeground() throws Exception {
		mLogger_.debug("BrowserActivity : onApplicationForeground :: BrowserActivity ");

		// Null means no fixed orientation to re-apply, so the current setting is left alone.
		if (mRequestOrientation_ != null) {
			setOrientation(mRequestOrientation_);
		}
	}

}
