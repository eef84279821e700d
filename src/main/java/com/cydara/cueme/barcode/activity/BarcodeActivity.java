/*
 * Barcode activity whose parameter-map onCreate hook is overridden to do nothing, adding no
 * behavior to the inherited activity.
 */
package com.cydara.cueme.barcode.activity;

import com.cydara.mmi.gui.CuemeActivity;

import java.util.HashMap;

public final class BarcodeActivity extends CuemeActivity {

	
	@Override
	@SuppressWarnings({"unchecked", "OverridableMethodCallInConstructor"})
	protected final void onCreate(final HashMap<String, Object> parameters)
	{
		// Intentionally does nothing.
	}
}
