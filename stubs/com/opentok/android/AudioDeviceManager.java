package com.opentok.android;

/**
 * Stand-in for the OpenTok SDK's AudioDeviceManager: hands out the one audio device of the process.
 */
public class AudioDeviceManager {

    private static final BaseAudioDevice AUDIO_DEVICE = new BaseAudioDevice();

    public static BaseAudioDevice getAudioDevice() {
        return AUDIO_DEVICE;
    }
}
