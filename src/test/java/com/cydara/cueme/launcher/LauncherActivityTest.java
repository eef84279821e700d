package com.cydara.cueme.launcher;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.cydara.mmi.gui.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

    @Test
    public void startMakesTheLauncherTheHost() {
        LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        assertSame(activity, Application.getContext());
        assertNull(Application.getCurrentAppName());
        assertNull(Application.getDelegateContext());
    }
}
