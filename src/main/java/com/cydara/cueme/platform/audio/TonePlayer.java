package com.cydara.cueme.platform.audio;

import android.media.ToneGenerator;

import com.cydara.mmi.log.Logger;
import com.cydara.mmi.util.JSONUtils;
import com.cydara.mmi.util.StringUtil;

import org.json.JSONObject;

/**
 * This class can be used to play tones through {@link ToneGenerator}.
 */
public class TonePlayer {
  private static ToneGenerator beepObj = null;

  /**
   * Plays beeps based on provided beep configurations.<br>
   * Supported parameters in beep configurations:
   * <ul>
   * <li>beep - valid string values are beep1, beep2..., beep6 - beep configuration to use</li>
   * <li>beepDuration - int duration passed to {@link ToneGenerator#startTone(int, int)}, -1 if not given</li>
   * </ul>
   * 
   * @param beepConfig beep configuration, may be empty
   * @param logger logger used for debug and error output
   */
  protected static void playBeep(JSONObject beepConfig, Logger logger) {
    // Best-effort: any failure is logged and never propagated, so recording continues without a
    // beep.
    logger.debug("Recorder :: playBeep : start :: beepConfig : %s", beepConfig);
    try {
      if (JSONUtils.isNotEmpty(beepConfig)) {
        if (beepConfig.has("beep")
            && StringUtil.isBlankOrNull(beepConfig.optString("beep")) == false) {
          String beep = beepConfig.optString("beep");
          int tone = 0;
          if (StringUtil.equals(beep, "beep1")) {
            tone = 24;
          } else if (StringUtil.equals(beep, "beep2")) {
            tone = 28;
          } else if (StringUtil.equals(beep, "beep3")) {
            tone = 27;
          } else if (StringUtil.equals(beep, "beep4")) {
            tone = 25;
          } else if (StringUtil.equals(beep, "beep5")) {
            tone = 32;
          } else if (StringUtil.equals(beep, "beep6")) {
            tone = 97;
          } else {
            // An unknown beep name plays nothing.
            return;
          }
          int duration = -1;
          if (beepConfig.has("beepDuration")
              && StringUtil.isBlankOrNull(beepConfig.optString("beepDuration")) == false) {
            // A non-numeric value throws NumberFormatException, caught below, and no tone plays.
            // The default of -1 makes startTone play until stopped, or the tone's natural length.
            duration = Integer.parseInt(beepConfig.optString("beepDuration"));
          }
          logger.debug("Recorder : beepType : %s :: beepDuration : %s", tone, duration);
          // One generator serves every beep, so none is left unreleased.
          if (beepObj == null) {
            beepObj = new ToneGenerator(3, 100);
          }
          beepObj.startTone(tone, duration);
        } else {
          logger.debug("AudioRecorder : beep attribute is not taken");
        }
      } else {
        logger.debug("AudioRecorder : no beep");
      }
    } catch (Exception e) {
      logger.error(e);
    }
    logger.debug("Recorder :: playBeep : end");
  }



}
