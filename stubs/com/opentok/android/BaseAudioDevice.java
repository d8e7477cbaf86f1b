package com.opentok.android;

/**
 * Stand-in for the OpenTok SDK's BaseAudioDevice. No audio device is driven here: the device only
 * keeps the output route it was set to.
 */
public class BaseAudioDevice {

    public enum OutputMode {
        SpeakerPhone,
        Handset
    }

    private OutputMode outputMode = OutputMode.SpeakerPhone;

    BaseAudioDevice() {
    }

    public boolean setOutputMode(OutputMode outputMode) {
        this.outputMode = outputMode;
        return true;
    }
}
