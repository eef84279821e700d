/*
 * Builds a fingerprint prompt dialog entirely in code and then lets callers change its status line
 * and fallback button while it is showing. onCreate creates the title, description, icon, status
 * text and a cancel/fallback button row, giving the status text and fallback button the ids that
 * the other methods later look up with findViewById. The status methods recolor that text and post
 * a delayed action object on it, with two seconds for errors and one second for success.
 * showFallbackButton acts only when onCreate has found non-blank fallback text. Because the views
 * and the fallbackEnabled flag come into being in onCreate, the public methods rely on the dialog
 * having been created first.
 */
package com.cydara.cueme.device.biometrics.fingerprint;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cydara.android.view.ViewHelper;
import com.cydara.cueme.device.biometrics.res.R;
import com.cydara.mmi.log.Logger;

/**
 * A final Dialog whose texts are fixed at construction. Clicks on the cancel and fallback buttons
 * are handed to listener objects that receive this dialog.
 */
public final class FingerprintDialog extends Dialog {
    
    /**
     * Color codes of the resources in the fingerprint-dialog.
     */
    private static String colorBackground  = "#FFFFFF";
    /**
     * These hex strings are parsed by Color.parseColor each time they are used. A malformed value
     * would throw IllegalArgumentException at that point rather than when the class loads.
     */
    private static String colorTitle       = "#000000"; 
    private static String colorDescription = "#3C3C3C"; 
    private static String colorError       = "#F4511E"; 
    private static String colorSuccess     = "#009688"; 
    private static String colorButton      = "#1866A3"; 
    
    /**
     * Parsed once, and equal to the description color. onCreate and resetStatus both use it, so a
     * status that has been recolored for an error or a success can be put back to this exact
     * color.
     */
    private static int statusColor = Color.parseColor("#3C3C3C");
    
    /**
     * Used without a null check in onCreate, loadImage and showFallbackButton, so a null logger
     * passed to the constructor would cause a NullPointerException there.
     */
    Logger logger = null;    
    
    /**
     * Listener to notify fingerprint dialog activties. 
     */
    public interface Listener {
        
        public void onFingerprintDialogFallback(boolean intermediate);
        
        public void onFingerprintDialogCanceled(boolean intermediate);
        
    }
    
    private String  title = null;
    private String  description = null;
    /**
     * The constructor overwrites this initializer with its own argument, even when that argument
     * is null.
     */
    private String  defaultStatus = "Touch the sensor";
    private String  fallbackText = null;
    /**
     * Stays false until onCreate finds non-blank fallback text. Until then showFallbackButton
     * changes nothing.
     */
    private boolean fallbackEnabled = false;
    
    private Context context = null;
    
    /**
     * Fingerprint dialog listener 
     */
    Listener listener = null;
        
    /**
     * @param context
     * @param title
     * @param description
     * @param defaultStatus
     * @param fallbackText
     * @param listener
     * @param logger
     */

    public FingerprintDialog(Context context, String title, String description, String defaultStatus, String fallbackText, FingerprintDialog.Listener listener, Logger logger) {
        // The constructor only stores its values. No view exists until Dialog runs onCreate.
        super(context);
        this.context       = context;
        this.logger        = logger;
        this.title         = title;
        this.description   = description;
        this.defaultStatus = defaultStatus;
        this.listener      = listener;
        this.fallbackText  = fallbackText;
    }
    
    /**
     * Utility method to convert dp value to pixel value. 
     * @param v Source value in dp
     * @param scale Screen density scale.
     */
    private static int dpToPx(int v, float scale) {
        // Adding 0.5 before the int cast rounds non-negative results to the nearest pixel. For
        // example, 20dp at density 2.625 gives 52.5 + 0.5 = 53, and 16dp at density 1.5 gives
        // 24.5, which truncates to 24.
        return (int) (v * scale + 0.5f);
    }
    
    /**
     * Loads necessary images. 
     * 
     * @param imageResLoc
     * @param applyDensityRule
     * @return the loaded image, or null if loading failed
     */
    private BitmapDrawable loadImage(String imageResLoc, boolean applyDensityRule) {
        
        // Any exception while loading is logged, its stack trace is printed, and null is returned.
        // onCreate passes that null straight to setImageDrawable, so a failed load leaves the icon
        // button without an image instead of aborting dialog creation.
        BitmapDrawable image = null;
        
        try {
            
            //FIXME optimize with applyDensityRule, is it really needed?
            image = ViewHelper.getBitmapDrawable(imageResLoc, R.class, context, true);
            logger.debug("InkComponent#ResourceUtil :  getBitmapDrawable() : resourceLoc=" + imageResLoc + " applyDensityRule=" + "true" + " image=" + image);

        } catch (Exception exception) {
            logger.debug("InkComponent#ResourceUtil :  getBitmapDrawable() : exception while loading image=" + imageResLoc + " " 
                       + "exception " + exception.toString());
            exception.printStackTrace();
            image = null;
        }

        return image;
    }
    
    /**
     * Puts back the text and color that onCreate gave the status view. The view is found by id, so
     * this needs onCreate to have run.
     */
    public final void resetStatus() {
        
        final TextView status = (TextView) findViewById(R.id.fingerprint_status);
        
        status.setTextColor(statusColor);
        status.setText(defaultStatus);
    }
    
    /**
     * 
     * @param message
     */
    public final void showError(final String message) {
        
        final TextView status = (TextView) findViewById(R.id.fingerprint_status);
        
        status.setTextColor(Color.parseColor(FingerprintDialog.colorError));
        status.setText(message);        
        // The action is posted on the status view's handler, so it runs on the UI thread two
        // seconds later. Calling this again posts another action and does not remove the earlier
        // ones.
        status.postDelayed(new ErrorDelayedAction(this), 2000L);
    }
    
    /**
     * Shows the error message and schedules a follow-up action after two seconds. 
     * 
     * @param message Display message. 
     * @param durationMillis Unused. 
     */
    public final void showTransientError(final String message, boolean durationMillis) {
        
        final TextView status = (TextView) findViewById(R.id.fingerprint_status);
        
        status.setTextColor(Color.parseColor(FingerprintDialog.colorError));
        status.setText(message);
        // The same two-second delay as showError, but with a different action type built with a
        // false flag.
        status.postDelayed(new TransientErrorDelayedAction(this, false), 2000L);
        
    }
    
    /**
     * @param value
     */
    public final void showFallbackButton(final boolean value) {
        
    logger.debug("FingerprintDialog : showFallbackButton() : begin : show=" + value + " isFallbackButtonEnabled=" + fallbackEnabled);
    
        /* make the fallback button visible only if its enabled. */
        if (fallbackEnabled) {
            
            // Looked up on every call and checked for null below, so a missing view is skipped
            // instead of throwing.
            final Button fallbackButton = (Button) findViewById(R.id.fingerprint_fallback);
            
            if (value && fallbackButton != null) {
                logger.debug("FingerprintDialog : showFallbackButton() : showing fallback button...");
                fallbackButton.setVisibility(View.VISIBLE);
                logger.debug("FingerprintDialog : showFallbackButton() : showing fallback button...done");
            }
            else if (fallbackButton != null) {
                logger.debug("FingerprintDialog : showFallbackButton() : hiding fallback button...done");
                // INVISIBLE keeps the button's space in the layout, so hiding it does not change
                // the width of the button row.
                fallbackButton.setVisibility(View.INVISIBLE);
                logger.debug("FingerprintDialog : showFallbackButton() : hiding fallback button...done");
            }
        }
        
        logger.debug("FingerprintDialog : showFallbackButton() : end");
    }
    
    /**
     * Uses a one-second delay, half that of the error paths, and builds its action with a true
     * flag.
     */
    public final void showSuccess(final String successmessage, boolean durationMillis) {
        final TextView status = (TextView) findViewById(R.id.fingerprint_status);
        
        status.setTextColor(Color.parseColor(FingerprintDialog.colorSuccess));
        status.setText(successmessage);        
        status.postDelayed(new SuccessDelayedAction(this, true), 1000L);
    }
    
    /**
     * Creates the whole view tree in code. The ids set here are the only link to the lookups in
     * the status and fallback methods.
     */
    @Override
    protected final void onCreate(Bundle savedInstanceState) {

    logger.debug("Dialog : oncreate() :  begin");

    super.onCreate(savedInstanceState);

    /* [1.1] configure the dialog window */
    setCanceledOnTouchOutside (false); /* prevent canceling the dialog when touched on outside of it. */
    // Android requires window features to be requested before any content is added, so this must
    // come before setContentView.
    requestWindowFeature      (Window.FEATURE_NO_TITLE); /* remove title, this is the item that overlaps with our title-text */
    getWindow().addFlags      (WindowManager.LayoutParams.FLAG_DIM_BEHIND); /* dims (fades) the background */
    getWindow().setDimAmount  (0.4f); /* adjust dim level */
    WindowManager.LayoutParams wlp = getWindow().getAttributes();
    wlp.gravity = Gravity.CENTER;
    getWindow().setAttributes (wlp);
    // With a transparent window background, only the white content layout is drawn opaque, and its
    // side margins show the dimmed screen behind.
    getWindow().setBackgroundDrawable (new ColorDrawable (Color.TRANSPARENT)); /* show the background clearly */


    /* [2.0] initialization. */
    float density = getContext().getResources().getDisplayMetrics().density; /* get screen density for different UI objects width. */

    /* [3.0] create dialog content layout */

    /* [3.1]  top most linear layout */
    LinearLayout topmostll = new LinearLayout(context);
    // The view is attached before getLayoutParams is called because the parent creates the params
    // only when the view is added; before that the call would return null. The same order is
    // followed for each child below.
    setContentView(topmostll);
    FrameLayout.LayoutParams topmostllLayoutParams = (FrameLayout.LayoutParams) topmostll.getLayoutParams();
    topmostllLayoutParams.width = FrameLayout.LayoutParams.MATCH_PARENT;
    topmostllLayoutParams.height = FrameLayout.LayoutParams.WRAP_CONTENT;
    // The 20dp side margins keep the match-parent card away from the screen edges.
    topmostllLayoutParams.setMargins(FingerprintDialog.dpToPx(20, density), FingerprintDialog.dpToPx(0, density), FingerprintDialog.dpToPx(20, density), FingerprintDialog.dpToPx(0, density));
    topmostll.setBackgroundColor (Color.parseColor(FingerprintDialog.colorBackground));
    topmostll.setOrientation(android.widget.LinearLayout.VERTICAL);
    topmostll.setPadding(FingerprintDialog.dpToPx(24, density), FingerprintDialog.dpToPx(24, density), FingerprintDialog.dpToPx(24, density), FingerprintDialog.dpToPx(8, density));

    /* [4.0] create title layout */
    LinearLayout titleLayout = new LinearLayout(context);
    topmostll.addView(titleLayout);
    LinearLayout.LayoutParams titleLayoutParams =(LinearLayout.LayoutParams) titleLayout.getLayoutParams();
    titleLayoutParams.width = LinearLayout.LayoutParams.WRAP_CONTENT;
    titleLayoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
    titleLayoutParams.setMargins(FingerprintDialog.dpToPx(0, density), FingerprintDialog.dpToPx(0, density), FingerprintDialog.dpToPx(0, density), FingerprintDialog.dpToPx(20, density));

    /* [4.1] create dialog's title text */
    TextView dialogTitle = new TextView(context);
    titleLayout.addView(dialogTitle);
    dialogTitle.setId   (R.id.fingerprint_title);
    dialogTitle.setText (title);
    // setTextAppearance(int) exists only from API 23 onward. Older versions get an explicit size
    // and style instead.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        dialogTitle.setTextAppearance(android.R.style.TextAppearance_Material_Title);
    }
    else {
        dialogTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24.0f);
        dialogTitle.setTypeface(null, Typeface.BOLD);
    }
    // The color is set after the text appearance so that it overrides the appearance's own color.
    dialogTitle.setTextColor(Color.parseColor(FingerprintDialog.colorTitle));

    /* [5.0] create description layout */
    LinearLayout dialogDescLayout = new LinearLayout(context);
    topmostll.addView(dialogDescLayout);
    LinearLayout.LayoutParams dialogDescLayoutParams =(LinearLayout.LayoutParams) dialogDescLayout.getLayoutParams();
    dialogDescLayoutParams.width = LinearLayout.LayoutParams.WRAP_CONTENT;
    dialogDescLayoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
    dialogDescLayoutParams.setMargins(FingerprintDialog.dpToPx(0, density), FingerprintDialog.dpToPx(0, density), FingerprintDialog.dpToPx(0, density), FingerprintDialog.dpToPx(20, density));
    // This local variable hides the field of the same name, which is why the next line reads
    // this.description.
    TextView description = new TextView(context);
    description.setId (R.id.fingerprint_description);
    description.setText (this.description);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        description.setTextAppearance(android.R.style.TextAppearance_Material_Subhead);
    }
    else {
        description.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0f);
        description.setTypeface(null, Typeface.NORMAL);
    }
    description.setTextColor(Color.parseColor(FingerprintDialog.colorDescription));
    dialogDescLayout.addView(description);

    /* [6.0] create fingerprint icon and message layout */
    RelativeLayout fpIconMessageLayout = new RelativeLayout(context);
    topmostll.addView(fpIconMessageLayout);
    LinearLayout.LayoutParams fpIconMessageLayoutParams = (LinearLayout.LayoutParams) fpIconMessageLayout.getLayoutParams();
    fpIconMessageLayoutParams.width = LinearLayout.LayoutParams.WRAP_CONTENT;
    fpIconMessageLayoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
    fpIconMessageLayoutParams.setMargins(FingerprintDialog.dpToPx(0, density), FingerprintDialog.dpToPx(0, density), FingerprintDialog.dpToPx(0, density), FingerprintDialog.dpToPx(16, density));

    /* [6.1]  icon view */
    ImageButton icon = new ImageButton(context);
    icon.setId (R.id.fingerprint_icon);
    fpIconMessageLayout.addView(icon);
    // The loadImage result may be null; see loadImage.
    icon.setImageDrawable(loadImage("/drawable/fingerprint.png", true));
    icon.setBackgroundDrawable(null); /* no back ground, need to be transparent to show the image */
    /* layout parameters for icon view under message layout */
    RelativeLayout.LayoutParams iconRelativeLayoutParams = (RelativeLayout.LayoutParams) icon.getLayoutParams();
    iconRelativeLayoutParams.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
    iconRelativeLayoutParams.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
    iconRelativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_START);
    iconRelativeLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
    icon.setPadding(FingerprintDialog.dpToPx(0,density), FingerprintDialog.dpToPx(0, density), FingerprintDialog.dpToPx(16, density), FingerprintDialog.dpToPx(0, density));

    /* [6.2]  message view */
    TextView message = new TextView(context);
    // This id is the one that resetStatus, showError, showTransientError and showSuccess look up.
    message.setId (R.id.fingerprint_status);
    fpIconMessageLayout.addView(message);
    message.setText (this.defaultStatus);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        message.setTextAppearance(android.R.style.TextAppearance_Material_Body1);
    }
    else {
        message.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0f);
        message.setTypeface(null, Typeface.NORMAL);
    }
    // These minimums keep the status area from collapsing when a status message is short or empty.
    message.setMinimumWidth(dpToPx(120, density));
    message.setMinHeight(dpToPx(54, density));
    message.setTextColor(FingerprintDialog.statusColor);
    /* layout parameters for message view under message layout */
    RelativeLayout.LayoutParams messageRelativelayoutParams = (RelativeLayout.LayoutParams) message.getLayoutParams();
    messageRelativelayoutParams.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
    messageRelativelayoutParams.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
    // Places the status text after the icon. This works because the icon's id was assigned before
    // this rule is set.
    messageRelativelayoutParams.addRule(RelativeLayout.END_OF, R.id.fingerprint_icon);
    messageRelativelayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
    message.setGravity(Gravity.CENTER_VERTICAL);


    /* [7.0] create button layout */
    RelativeLayout buttonLayout = new RelativeLayout(context);
    topmostll.addView(buttonLayout);
    // The width and height are set through the generic params, and the same object is then cast to
    // LinearLayout params to set its margins.
    buttonLayout.getLayoutParams().width = LayoutParams.WRAP_CONTENT;
    buttonLayout.getLayoutParams().height = LayoutParams.WRAP_CONTENT;
    LinearLayout.LayoutParams buttonLayoutParams = (LinearLayout.LayoutParams) buttonLayout.getLayoutParams();
    buttonLayoutParams.setMargins(FingerprintDialog.dpToPx(0, density), FingerprintDialog.dpToPx(0, density), FingerprintDialog.dpToPx(0, density), FingerprintDialog.dpToPx(0, density));

    /* [7.1] create cancel button */
    Button cancelButton = new Button(getContext(), null, android.R.attr.buttonBarNegativeButtonStyle);
    buttonLayout.addView (cancelButton);
    cancelButton.setId(R.id.fingerprint_cancel);
    cancelButton.setText ("CANCEL");
    cancelButton.setHeight(dpToPx(48, density)); 
    cancelButton.setPadding(FingerprintDialog.dpToPx(16,density), FingerprintDialog.dpToPx(0,density), FingerprintDialog.dpToPx(0,density), FingerprintDialog.dpToPx(0,density));
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        cancelButton.setTextAppearance(android.R.style.TextAppearance_Material_Button);
    }
    // These calls come after setTextAppearance, so the color, bold style and 18sp size win on
    // every API level.
    cancelButton.setTextColor (Color.parseColor(FingerprintDialog.colorButton));
    cancelButton.setTypeface (null, Typeface.BOLD);
    cancelButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0f);
    cancelButton.setBackgroundDrawable(null);

    RelativeLayout.LayoutParams cancelButtonLayoutParams = (RelativeLayout.LayoutParams) cancelButton.getLayoutParams();    
    // The cancel button is pinned to the right edge, and the fallback button is placed relative to
    // it further down.
    cancelButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    cancelButton.setOnClickListener(new CancelButtonListener(this));    

    /* [7.2] create fallback button */
    Button fallbackButton = new Button(getContext(), null, android.R.attr.buttonBarNegativeButtonStyle);
    buttonLayout.addView (fallbackButton);
    fallbackButton.setId(R.id.fingerprint_fallback);
    // The button starts invisible even when fallback text is present. It becomes visible only
    // through showFallbackButton.
    fallbackButton.setVisibility(View.INVISIBLE);    
    /* enable the fallback button if the fallback text available. */
    if (fallbackText==null || fallbackText.trim().equals("")) {
        logger.debug("FingerprintDialog : fallbackButton#setOnClickListener() : fallback button is disabled.");
        fallbackButton.setText ("");
        fallbackEnabled = false;
    }
    else {
        logger.debug("FingerprintDialog : fallbackButton#setOnClickListener() : fallback button is enabled.");
        fallbackButton.setText (fallbackText);
        fallbackEnabled = true;        
    }
    fallbackButton.setHeight(dpToPx(48, density)); 
    fallbackButton.setPadding(FingerprintDialog.dpToPx(0,density), FingerprintDialog.dpToPx(0,density), FingerprintDialog.dpToPx(0,density), FingerprintDialog.dpToPx(0,density));
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        fallbackButton.setTextAppearance(android.R.style.TextAppearance_Material_Button);
    }
    fallbackButton.setTextColor (Color.parseColor(FingerprintDialog.colorButton));
    fallbackButton.setTypeface (null, Typeface.BOLD);
    fallbackButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0f);
    fallbackButton.setBackgroundDrawable(null);

    RelativeLayout.LayoutParams layoutParam = (RelativeLayout.LayoutParams) fallbackButton.getLayoutParams();    
    layoutParam.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
    // Puts the fallback button immediately to the left of the cancel button, using the cancel
    // button's id.
    layoutParam.addRule(RelativeLayout.LEFT_OF, R.id.fingerprint_cancel);

    // The click listener is attached whether or not fallback is enabled; the button stays
    // invisible unless showFallbackButton reveals it.
    fallbackButton.setOnClickListener(new FallbackButtonListener(this));    

    logger.debug("FingerprintDialog : oncreate() :  end.");
    
    }
}
