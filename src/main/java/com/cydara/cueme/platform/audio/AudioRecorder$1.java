package com.cydara.cueme.platform.audio;

/**
 * Empty placeholder class with no members.
 */
class AudioRecorder$1 {

}
