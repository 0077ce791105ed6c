/*
 * Declares a one-method contract whose implementers supply createWaveConverter, taking no
 * arguments and returning nothing.
 */
package in.quasafen.voicemessage.media.audio;

public interface IAudioRecorder {

    void createWaveConverter();
}
