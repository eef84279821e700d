package com.cydara.mmi.browser.ui;

import com.cydara.mmi.log.Logger;

/**
 * What an IBrowserUI asks of x-html.
 */
public interface IBrowserUIDelegate {
    /**
     * A logger for the category the UI names.
     */
    Logger getLogger(String category);

    /** Raises a UIEvent from the UI to the app. */
    void raiseUIEvent(String target, String data);
}
