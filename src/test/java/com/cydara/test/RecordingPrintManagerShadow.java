package com.cydara.test;

import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The device's print service: it keeps each print job's adapter, for the test to run it. */
@Implements(PrintManager.class)
public class RecordingPrintManagerShadow {
    /**
     * Static, so adapters from every print call pile up until a test clears the list.
     */
    public static final List<PrintDocumentAdapter> adapters = new ArrayList<>();

    @Implementation
    protected PrintJob print(String printJobName, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
        adapters.add(documentAdapter);
        // No print job is made; callers always get null.
        return null;
    }
}
