package com.cydara.mmi.browser.view;

import static org.junit.Assert.assertTrue;

import com.cydara.test.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** x-html in a launched app, its page played through the page's bridge. */
@RunWith(RobolectricTestRunner.class)
public class BrowserViewComponentTest {

    @Test
    public void pageEventIsRoutedByTheDocumentAndTheResultReachesThePage() throws Exception {
        TestApp app = TestApp.launch(TestApp.scxml("ping", "x-html", "execute", "_eventdata.target", "_eventdata.data"));
        assertTrue(app.awaitScript("cueme.internal.init("));
        app.page.raiseEvent("ping", "onPong", "hello");
        assertTrue(app.awaitScript("javascript:onPong('hello')"));
    }
}
