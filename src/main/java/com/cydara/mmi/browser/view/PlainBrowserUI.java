/*
 * Implements the browser UI callbacks with a minimal surface: it wraps a supplied browser view in
 * a fresh RelativeLayout for rendering and shows help text in a cancelable, scrollable dialog,
 * while most other callbacks only log. setBrowserUIDelegate has to run first because it creates
 * the logger that every other method uses. setBrowserView and startRender have to run before
 * showHelp, since the help dialog is built from the context that startRender stores.
 */
package com.cydara.mmi.browser.view;

import android.app.Dialog;
import android.content.Context;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cydara.mmi.browser.ui.IBrowserUI;
import com.cydara.mmi.browser.ui.IBrowserUIDelegate;
import com.cydara.mmi.gui.Application;
import com.cydara.mmi.log.Logger;

public class PlainBrowserUI
		implements IBrowserUI {

	private IBrowserUIDelegate mBrowserDelegate_;
	private View mBrowserView_;
	private Context mContext_;

	private Logger mLogger_ = null;

	/**
	 * Obtains the logger from the delegate; until this runs mLogger_ is null and every method that
	 * logs would fail.
	 */
	public void setBrowserUIDelegate(IBrowserUIDelegate pBrowserDelegate_) {
		mBrowserDelegate_ = pBrowserDelegate_;
		mLogger_ = mBrowserDelegate_.getLogger("com.cydara.mmi.browser");
		mLogger_.debug("PlainBrowserUI : setView %s",
						pBrowserDelegate_);
	}

	public void handleUIEvent(String pType,
								  String pData) {
		mLogger_.debug("PlainBrowserUI : handleUIEvent :: target %s data %s ",
						pType, pData);
	}
	
	public void setBrowserView(View pBrowserView) {
		mBrowserView_ = pBrowserView;
	}

	public View startRender(Context pContext) {
		mLogger_.debug("PlainBrowserUI : startRender started ");
		mContext_ = pContext;
		mLogger_.debug("PlainBrowserUI : startRender %s",
						mContext_);
		// An Android view can have only one parent, so the browser view is detached from the
		// layout built by the previous call before being added to the new one; otherwise addView
		// would throw.
		if (mBrowserLayout_ != null) {
			mBrowserLayout_.removeView(mBrowserView_);
		}
		mBrowserLayout_ = new RelativeLayout(mContext_); 
		mBrowserLayout_.addView(mBrowserView_, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		mLogger_.debug("PlainBrowserUI : startRender ended ");
		return mBrowserLayout_;
	}

	/**
	 * Holds the layout from the last startRender so the next call can detach the browser view from
	 * it.
	 */
	private RelativeLayout mBrowserLayout_ = null;

	public void showHelp(String pHelpText) {
		mLogger_.debug("PlainBrowserUI : showHelp started ");
		try {
			mLogger_.debug("Show help message");

			StringBuffer    helpBuf = new StringBuffer("");

			// Null or empty help text yields an apology instead of the prompt, e.g. null gives
			// "Sorry\nNo help available!\n".
			if (pHelpText != null && pHelpText.length() > 0) {
				helpBuf.append("You can say :\n");
				helpBuf.append(pHelpText);
			} else {
				helpBuf.append("Sorry\n");
				helpBuf.append("No help available!\n");
			}

			String  helpText = helpBuf.toString();
			// Carriage returns become spaces, so "open\r\nclose" is shown as "open \nclose" with
			// only the newline breaking the line.
			helpText = helpText.replace('\r', ' ');

			final String text = new String(helpText);

			// Dialog and view creation must happen on the UI thread, so this work is wrapped in a
			// Runnable and handed to Application.runOnUiThread; the dialog closes on back or on a
			// touch outside it.
			Runnable r = new Runnable() {
				public void run() {
					Dialog dialog = new Dialog(mContext_);

					dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					dialog.setCancelable(true);
					dialog.setCanceledOnTouchOutside(true);

					ViewGroup.LayoutParams ll = new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT,
						ViewGroup.LayoutParams.FILL_PARENT
					);

					TextView v = new TextView(dialog.getContext());

					// Lets long help text scroll inside the TextView instead of being clipped.
					v.setMovementMethod(new ScrollingMovementMethod());
					v.setText(text);

					dialog.addContentView(v, ll);

					dialog.show();
				}
			};

			mLogger_.debug("PlainBrowserUI : showHelp ended ");
			Application.runOnUiThread(r);
		} catch (Exception e) {
			mLogger_.error(e);
		}
	}

	public void showMessage(String pMessage) {
		mLogger_.debug("PlainBrowserUI : showMessage");
	}

	public void closeView() {
		mLogger_.debug("PlainBrowserUI : closeView");
	}

	@Override
	public void pageLoadProgress(String currentUrl, int newProgress) {
		mLogger_.debug("page load progress:%s,  %d", currentUrl, newProgress);

	}

	@Override
			public boolean handleKeyPress(int keyCode){
		mLogger_.debug("PlainBrowserUI : handleKeyPress started");
		switch (keyCode) {
			case KeyEvent.KEYCODE_HOME: {
				mLogger_.debug(" home button pressed");
				break;
			}

			case KeyEvent.KEYCODE_MENU: {
				mLogger_.debug(" menu button pressed");
				break;
			}

			case KeyEvent.KEYCODE_SEARCH: {
				mLogger_.debug(" search button pressed");
				break;
			}
			case KeyEvent.KEYCODE_BACK: {
				mLogger_.debug(" back button pressed");
				break;
			}
		}
		mLogger_.debug("PlainBrowserUI : handleKeyPress ended");
		// Every key, including the four logged above, is reported as not handled.
		return false;
	}

	@Override
	public void onWindowOpened(String viewId) {
		mLogger_.debug("PlainBrowserUI : onWindowOpened() : viewId=" + viewId);
		
	}

	@Override
	public void onWindowClosed(String viewId) {
		mLogger_.debug("PlainBrowserUI : onWindowClosed() : viewId=" + viewId);
		
	}

	@Override
	public void onWindowVisible(String viewId) {
		mLogger_.debug("PlainBrowserUI : onWindowVisible() : viewId=" + viewId);
		
	}

	@Override
	public void onWindowHidden(String viewId) {
		mLogger_.debug("PlainBrowserUI : onWindowHidden() : viewId=" + viewId);
		
	}
}
