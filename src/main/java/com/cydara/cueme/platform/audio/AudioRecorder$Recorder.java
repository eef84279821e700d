package com.cydara.cueme.platform.audio;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.Build;

import com.cydara.mmi.gui.Application;
import com.cydara.mmi.util.FileUtils;
import com.cydara.mmi.util.PathUtils;

import java.io.File;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Wraps one MediaRecorder session and its temporary file for an AudioRecorder owner; it reports
 * through owner.callback and owner.logger.
 */
final class AudioRecorder$Recorder {

    /**
     * Errors from stop (e.g. stopping before any data was captured) are logged and swallowed so
     * that release always runs and the field is always cleared.
     */
    private void stopAndReleaseMedia() {
        if(mediaRecorder != null) {
            owner.logger.debug("Recorder :: stopping and releasing Recorder.");
            try {
                mediaRecorder.stop();
            }
            catch(Throwable throwable) {
                owner.logger.error("Failed to stop Media Recoder.");
            }
            try {
                mediaRecorder.release();
            }
            catch(Throwable throwable) {
                owner.logger.error("Failed to release Media Recoder.");
            }
            mediaRecorder = null;
        }
    }

    private void deleteAudioFile() {
        if(audioFile != null) {
            owner.logger.debug("Recorder :: Reading Audio File : %s", new Object[] {
                audioFile.getAbsolutePath()
            });
            FileUtils.deleteFile(audioFile);
            audioFile = null;
        }
    }

    public int cancelRecording() {
        owner.logger.debug("Recorder :: cancelRecording");
        // Cancelling discards both the file and any audio already read.
        return release();
    }

    public byte[] getAudio() {
        return audioData;
    }

    public void handlePermissionsResult(String permissions[], int grantResults[], JSONObject beepConfig) {
        owner.logger.debug("AudioRecorder : handlePermissionsResult() : begin");
        // Only the first permission and its result are examined; empty or null arrays count as a
        // refusal.
        if(permissions != null && permissions.length > 0 && grantResults != null && grantResults.length > 0) {
            String permission = permissions[0];
            int grantResult = grantResults[0];
            // A grant result of 0 means granted; recording is retried with the original beep
            // configuration.
            if(permission != null && permission.equalsIgnoreCase("android.permission.RECORD_AUDIO") && grantResult == 0) {
                owner.logger.error("AudioRecorder : handlePermissionsResult() : User granted RECORD_AUDIO permission");
                startRecording(beepConfig);
            } else {
                owner.logger.error("AudioRecorder : handlePermissionsResult() : User denied RECORD_AUDIO permission.");
                if(owner.callback != null)
                    owner.callback.errorInRecording("NO_RECORD_AUDIO_PERMISSION_GRANTED");
            }
        } else if(owner.callback != null) {
            owner.callback.errorInRecording("NO_RECORD_AUDIO_PERMISSION_GRANTED");
        }
        owner.logger.debug("AudioRecorder : handlePermissionsResult() : end");
    }

    public int release() {
        owner.logger.debug("Recorder :: release : start");
        int status;
        try {
            stopAndReleaseMedia();
            deleteAudioFile();
            audioData = null;
            status = 0;
        }
        catch(Exception exception) {
            status = -1;
            owner.logger.error(exception);
        }
        owner.logger.debug("Recorder :: release : end : status=%d", new Object[] {
            Integer.valueOf(status)
        });
        return status;
    }

    public boolean shouldAskPermission(String permissions[]) {
        boolean shouldAsk = false;
        // Runtime permissions exist only from API 23; below that, permission is never requested
        // here.
        if(android.os.Build.VERSION.SDK_INT >= 23) {
            Context context = Application.getContext();
            if(context != null && permissions != null && permissions.length > 0) {
                for(int i = 0; i < permissions.length; i++) {
                    int permissionStatus = context.checkSelfPermission(permissions[i]);
                    // A status of 0 means granted; any missing permission triggers a request.
                    if(permissionStatus == 0)
                        continue;
                    shouldAsk = true;
                    break;
                }

            }
        }
        return shouldAsk;
    }

    /**
     * Returns 0 when recording started or the permission request was issued, -1 otherwise. In the
     * permission case recording starts asynchronously through handlePermissionsResult.
     */
    public int startRecording(final JSONObject beepConfig) {
        int status = -1;
        owner.logger.debug("Recorder :: startRecording : start :: beepConfig : %s", new Object[] {
            beepConfig
        });
        String permissions[] = {
            "android.permission.RECORD_AUDIO"
        };
        if(!shouldAskPermission(permissions)) {
            try {
                owner.logger.debug("Recorder :: startRecording : matching lock.");
                // Drops any previous session and file before starting a new one.
                release();
                // The beep plays before the recorder starts, which keeps it out of the captured
                // audio.
                TonePlayer.playBeep(beepConfig, owner.logger);
                String audioDirPath = (new StringBuilder()).append(PathUtils.getUserBasePath()).append(File.separator).append("audio").toString();
                FileUtils.createDirectory(audioDirPath, false);
                File file = new File(audioDirPath);
                audioFile = File.createTempFile("cueme", (new StringBuilder()).append(".").append(owner.encoding.getExtention()).toString(), file);
                audioFile.deleteOnExit();
                owner.logger.debug("Recorder :: Audio File : %s", new Object[] {
                    audioFile.getAbsolutePath()
                });
                owner.logger.debug("Recorder :: startRecording : preparing ");
                mediaRecorder = new MediaRecorder();
                // Source 1 is MediaRecorder.AudioSource.MIC. The setters must run in the order
                // source, format, encoder, output, prepare, start, or MediaRecorder throws
                // IllegalStateException.
                mediaRecorder.setAudioSource(1);
                mediaRecorder.setOutputFormat(owner.encoding.getOutputFormat());
                mediaRecorder.setAudioEncoder(owner.encoding.getEncodingFormat());
                mediaRecorder.setOutputFile(audioFile.getAbsolutePath());
                mediaRecorder.prepare();
                mediaRecorder.start();
                owner.logger.debug("Recorder :: startRecording : Recording is now started %d ", new Object[] {
                    Integer.valueOf(owner.encoding.getOutputFormat())
                });
                if(owner.callback != null)
                    owner.callback.recordStarted();
                status = 0;
            }
            catch(Exception exception) {
                owner.logger.error(exception);
                stopAndReleaseMedia();
                deleteAudioFile();
                if(owner.callback != null)
                    owner.callback.errorInRecording(exception.getMessage());
            }
            owner.logger.debug("Recorder :: startRecording : end : status=%d", new Object[] {
                Integer.valueOf(status)
            });
        } else {
            owner.logger.error((new StringBuilder()).append("Recorder : startRecording() : requires RECORD_AUDIO permissions : ").append(permissions).toString());
            try {
                owner.logger.debug("AudioRecorder : requestRecordAudioPermission() : begin");
                if(android.os.Build.VERSION.SDK_INT >= 23)
                    try {
                        HashMap values = new HashMap();
                        values.put("beepConfig", beepConfig);
                        owner.logger.debug("AudioRecorder : requestRecordAudioPermission() :  runtime permission handler is available");
                        com.cydara.mmi.gui.Application.requestPermissions(permissionRequestCode, new String[] {
                            "android.permission.RECORD_AUDIO"
                        }, values, new AudioRecorder$Recorder$1(this), owner.logger);
                    }
                catch(Error error)
                {
                    // Errors from a missing permission API are wrapped so the catch below reports
                    // them as a permission failure.
                    throw new Exception(error);
                }
                owner.logger.debug("AudioRecorder : requestRecordAudioPermission() : end");
                status = 0;
            }
            catch(Exception exception)
            {
                owner.logger.error("Recorder : startRecording() : requesting permission failed : exception : %s", exception, new Object[0]);
                owner.logger.error(exception);
                if(owner.callback != null)
                    owner.callback.errorInRecording("NO_RECORD_AUDIO_PERMISSION_GRANTED");
            }
        }
        return status;
    }

    /**
     * With no prior start, audioFile is null and the read throws, so this returns -1 and reports
     * errorInRecording.
     */
    public int stopRecording(JSONObject beepConfig) {
        owner.logger.debug("Recorder :: stopRecording : start : beepConfig : %s", new Object[] {
            beepConfig
        });
        int status;
        try {
            stopAndReleaseMedia();
            // The media is stopped first so the closing beep is not recorded.
            TonePlayer.playBeep(beepConfig, owner.logger);
            owner.logger.debug("Recorder :: Reading Audio File : %s", new Object[] {
                audioFile.getAbsolutePath()
            });
            // Audio is kept in memory and the file is deleted right away, so getAudio serves the
            // bytes until the next release.
            audioData = FileUtils.readFileData(audioFile, owner.logger);
            deleteAudioFile();
            if(audioData != null)
                owner.logger.debug("Recorder :: Audio Stream : %d", new Object[] {
                    Integer.valueOf(audioData.length)
                });
            if(owner.callback != null)
                owner.callback.recordStopped();
            status = 0;
        }
        catch(Exception exception)
        {
            status = -1;
            owner.logger.error(exception);
            if(owner.callback != null)
                owner.callback.errorInRecording(exception.getMessage());
        }
        owner.logger.debug("Recorder :: stopRecording : end : status=%d", new Object[] {
            Integer.valueOf(status)
        });
        return status;
    }

    private AudioRecorder owner;
    private MediaRecorder mediaRecorder;
    private byte audioData[];
    private File audioFile;
    private int permissionRequestCode;


    private AudioRecorder$Recorder(AudioRecorder owner) {
        super();
        this.owner = owner;
        // The request code identifies this RECORD_AUDIO permission request.
        permissionRequestCode = 10001;
        mediaRecorder = null;
        audioData = null;
        audioFile = null;
    }

    // The byte argument is unused; it only selects this constructor.
    AudioRecorder$Recorder(AudioRecorder owner, byte accessMarker) {
        this(owner);
    }
}
