/*
 * Runs as a Robolectric test that starts LauncherActivity the way Android would, with dmserver.url
 * pointing at a DmServer over a new temporary folder, and prints what the program shows. It prints
 * the server URL and the class of Application.getContext(), then the whole view tree under the
 * window's decor view. It asserts nothing.
 */
package com.cydara.cueme.launcher;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.cydara.mmi.gui.Application;
import com.cydara.mmi.util.PropertyReader;

import dmserver.DmServer;

import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/**
 * Starts the program as Android would (the README's start command) and prints what it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartProgram {

    @Test
    public void start() throws Exception {
        DmServer server = new DmServer(Files.createTempDirectory("dmserver").toFile());
        // Set before the activity is built, so the start already sees this server.
        PropertyReader.setProperty("dmserver.url", server.getUrl());
        Robolectric.buildActivity(LauncherActivity.class).setup();
        System.out.println("DM server stand-in: " + server.getUrl());
        System.out.println("Started: " + Application.getContext().getClass().getName());
        print(Application.getContext().getWindow().getDecorView(), "");
    }

    /**
     * Walks the tree depth-first, adding two spaces of indent per level; for example, the decor
     * view prints at "" and its children at "  ", and each WebView also shows the URL it last
     * loaded.
     */
    private static void print(View view, String indent) {
        String text = view.getClass().getSimpleName();
        if (view instanceof WebView) {
            text += " showing " + Shadows.shadowOf((WebView) view).getLastLoadedUrl();
        }
        System.out.println(indent + text);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
