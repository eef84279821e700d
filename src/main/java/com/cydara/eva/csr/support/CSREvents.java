/*
 * Defines the string vocabulary for a speech recognition component: event names, attribute key
 * names, and coded status strings, each paired with a human-readable message constant. Each code
 * string has the form "xe-csrvoice:<event>:<code>", where the middle segment matches the value of
 * one of the event-name constants (setupFail, startSuccess, stopFail, speechError and so on).
 * statusMap is built empty when the class loads and is only filled once init() runs, so a lookup
 * made before that returns null for every code.
 */
package com.cydara.eva.csr.support;

import java.util.HashMap;

/**
 * Holds only static members; every value is a compile-time string constant except statusMap.
 */
public class CSREvents {

    // start
    public static final String S_EventStart = "start";
    public static final String S_EventStartSuccess = "startSuccess";
    public static final String S_EventStartFail = "startFail";

    // stop
    public static final String S_EventStop = "stop";
    public static final String S_EventStopSuccess = "stopSuccess";
    public static final String S_EventStopFail = "stopFail";

    // stopSession
    public static final String S_EventStopSession = "stopSession";
    public static final String S_EventStopSessionSuccess = "stopSessionSuccess";
    public static final String S_EventStopSessionFail = "stopSessionFail";

    // setup
    public static final String S_EventSetup = "setup";
    public static final String S_EventSetupSuccess = "setupSuccess";
    public static final String S_EventSetupFail = "setupFail";

    // error
    public static final String S_EventSpeechError = "speechError";


    /**
     * Partial and final result events are distinct names, so a listener can tell an interim
     * hypothesis from the finished result by the event name alone.
     */
    public static final String S_EventPartialSpeechResult = "partialSpeechResult";
    public static final String S_EventFinalSpeechResult = "finalSpeechResult";

    /**
     * Key names for the code and description carried with an event; the description value would be
     * the matching _Msg text.
     */
    public static final String S_SuccessAttrCode = "successCode";
    public static final String S_SuccessAttrDescription = "successDescription";

    public static final String S_ErrorAttrCode = "errorCode";
    public static final String S_ErrorAttrDescription = "errorDescription";

    /**
     * Key names for the setup event's parameters; timeoutsInSeconds indicates the timeout values
     * are in seconds.
     */
    public static final String S_SetupAttrVersion = "version";
    public static final String S_SetupAttrRecoMode = "recoMode";
    public static final String S_SetupAttrAPIKey = "apiKey";
    public static final String S_SetupAttrSpeechRegion = "speechRegion";
    public static final String S_SetupAttrNoInput = "noInput";
    public static final String S_SetupAttrTooMuchInput = "tooMuchInput";
    public static final String S_SetupAttrtimeoutsInSeconds = "timeoutsInSeconds";

    public static final String S_SpeechResultAttrResultText = "resultText";
    public static final String S_SpeechResultAttrDisplayText = "displayText";
    public static final String S_SpeechResultAttrResultConfidence = "confidence";

    /**
     * Codes starting with E are failures and codes starting with S are successes, and the numeric
     * part is grouped by event: 110xx setup, 1105x–1109x start, 111xx stop, 1115x–1119x speech
     * errors.
     */
    public static final String S_SetupFailInvalidOrMissingEventData = "xe-csrvoice:setupFail:E11000";
    public static final String S_SetupFailInvalidOrMissingEventData_Msg = "Invalid or missing event data";

    public static final String S_SetupFailUnknownVersion = "xe-csrvoice:setupFail:E11001";
    public static final String S_SetupFailUnknownVersion_Msg = "Unknown version";

    public static final String S_SetupFailUnsupportedOrObsoleteVersion = "xe-csrvoice:setupFail:E11002";
    public static final String S_SetupFailUnsupportedOrObsoleteVersion_Msg = "Version unsupported or obsolete";

    public static final String S_SetupFailUnknownDefaultRecoMode = "xe-csrvoice:setupFail:E11003";
    public static final String S_SetupFailUnknownDefaultRecoMode_Msg = "Unknown recognition mode";

    /**
     * E11050 also appears in the startFail code, but the two full strings differ in their event
     * segment, so both can be keys in statusMap without clashing.
     */
    public static final String S_SetupFailInvalidOrMissingApiKey = "xe-csrvoice:setupFail:E11050";
    public static final String S_SetupFailInvalidOrMissingApiKey_Msg = "Invalid or missing api key";

    /**
     * Ends in 49 rather than following E11003 in order, so codes within a group are not
     * consecutive.
     */
    public static final String S_SetupFailInternalError = "xe-csrvoice:setupFail:E11049";
    public static final String S_SetupFailInternalError_Msg = "Internal error";

    public static final String S_SpeechErrorNoInputTimeout = "xe-csrvoice:speechError:E11150";
    public static final String S_SpeechErrorNoInputTimeout_Msg = "Timed out, no input";

    public static final String S_SpeechErrorTooMuchInputTimeout = "xe-csrvoice:speechError:E11151";
    public static final String S_SpeechErrorTooMuchInputTimeout_Msg = "Timed out, too much input";

    public static final String S_SpeechErrorInternalError = "xe-csrvoice:speechError:E11199";
    public static final String S_SpeechErrorInternalError_Msg = "Internal error";

    /**
     * Both S11100 and S11101 are stop successes; "nothing to stop" still counts as success, not as
     * a stopFail.
     */
    public static final String S_StopSuccess = "xe-csrvoice:stopSuccess:S11100";
    public static final String S_StopSuccess_Msg = "Stop success";

    public static final String S_StopFailSetupNotComplete = "xe-csrvoice:stopFail:E11100";
    public static final String S_StopFailSetupNotComplete_Msg = "Setup not complete";

    public static final String S_StopFailInternalError = "xe-csrvoice:stopFail:E11149";
    public static final String S_StopFailInternalError_Msg = "Internal error";

    public static final String S_StartSuccess = "xe-csrvoice:startSuccess:S11050";
    public static final String S_StartSuccess_Msg = "Start success";

    /**
     * "Start success" and "Nothing to start" use the same numeric part, 11050, under different
     * prefixes (S11050 and E11050), so the letter is needed to tell them apart.
     */
    public static final String S_StartFailNothingToStart = "xe-csrvoice:startFail:E11050";
    public static final String S_StartFailNothingToStart_Msg = "Nothing to start";

    public static final String S_StartFailDeviceOffline = "xe-csrvoice:startFail:E11051";
    public static final String S_StartFailDeviceOffline_Msg = "Device is offline";

    public static final String S_StartFailInternalError = "xe-csrvoice:startFail:E11099";
    public static final String S_StartFailInternalError_Msg = "Internal error";

    public static final String S_StopSuccessNothingToStop = "xe-csrvoice:stopSuccess:S11101";
    public static final String S_StopSuccessNothingToStop_Msg = "Nothing to stop";

    /**
     * Public, mutable and non-final, so any caller can add, remove or replace entries, and the
     * lookup results depend on whatever was put there last.
     */
    public static HashMap<String, String> statusMap = null;

    static {
        // The map is created here and not in init(), so it is never null after class loading, even
        // if init() is never called.
        statusMap = new HashMap<String, String>();
    }

    /**
     * Fills statusMap with code-to-message pairs. Running it again just overwrites the same keys.
     */
    public static void init() {
        // Adds 17 distinct keys. Several keys share the message "Internal error", so a message
        // cannot be mapped back to a single code. No code string carries the stopSession event.
        statusMap.put(S_SetupFailInvalidOrMissingEventData, S_SetupFailInvalidOrMissingEventData_Msg);
        statusMap.put(S_SetupFailInvalidOrMissingApiKey, S_SetupFailInvalidOrMissingApiKey_Msg);
        statusMap.put(S_SetupFailUnknownVersion, S_SetupFailUnknownVersion_Msg);
        statusMap.put(S_SetupFailUnsupportedOrObsoleteVersion, S_SetupFailUnsupportedOrObsoleteVersion_Msg);
        statusMap.put(S_SetupFailUnknownDefaultRecoMode, S_SetupFailUnknownDefaultRecoMode_Msg);
        statusMap.put(S_SetupFailInternalError, S_SetupFailInternalError_Msg);
        statusMap.put(S_StartSuccess, S_StartSuccess_Msg);
        statusMap.put(S_StartFailNothingToStart, S_StartFailNothingToStart_Msg);
        statusMap.put(S_StartFailDeviceOffline, S_StartFailDeviceOffline_Msg);
        statusMap.put(S_StartFailInternalError, S_StartFailInternalError_Msg);
        statusMap.put(S_StopSuccess, S_StopSuccess_Msg);
        statusMap.put(S_StopSuccessNothingToStop, S_StopSuccessNothingToStop_Msg);
        statusMap.put(S_StopFailSetupNotComplete, S_StopFailSetupNotComplete_Msg);
        statusMap.put(S_StopFailInternalError, S_StopFailInternalError_Msg);
        statusMap.put(S_SpeechErrorNoInputTimeout, S_SpeechErrorNoInputTimeout_Msg);
        statusMap.put(S_SpeechErrorTooMuchInputTimeout, S_SpeechErrorTooMuchInputTimeout_Msg);
        statusMap.put(S_SpeechErrorInternalError, S_SpeechErrorInternalError_Msg);
    }
}
