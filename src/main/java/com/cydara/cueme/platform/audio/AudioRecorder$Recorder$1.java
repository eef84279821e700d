package com.cydara.cueme.platform.audio;

import com.cydara.mmi.gui.IRuntimePermissionsResult;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Permission-result listener that carries the beep configuration through the request in the values
 * map and resumes recording on its Recorder.
 */
class AudioRecorder$Recorder$1
    implements IRuntimePermissionsResult {
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int grantResults[], HashMap values) {
        // Key must match the "beepConfig" entry put in by Recorder.startRecording.
        JSONObject beepConfig = (JSONObject)values.get("beepConfig");
        recorder.handlePermissionsResult(permissions, grantResults, beepConfig);
    }

    private AudioRecorder$Recorder recorder;

    AudioRecorder$Recorder$1(AudioRecorder$Recorder recorder) {
        super();
        this.recorder = recorder;
    }
}
