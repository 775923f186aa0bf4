package com.obvario.audiojack;

import android.annotation.SuppressLint;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Build;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Queue;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AudioJackReader {

    /**
     * The card state is unknown.
     */
    public static final int CARD_UNKNOWN = 0x0000;

    /**
     * Card absent value.
     */
    public static final int CARD_ABSENT = 0x0001;

    /**
     * Card present but not powered up.
     */
    public static final int CARD_PRESENT = 0x0002;

    /**
     * Card swallowed.
     */
    public static final int CARD_SWALLOWED = 0x0003;

    /**
     * Card powered up.
     */
    public static final int CARD_POWERED = 0x0004;

    /**
     * Card with negotiable mode, but not specific mode.
     */
    public static final int CARD_NEGOTIABLE = 0x0005;

    /**
     * Card in specific mode.
     */
    public static final int CARD_SPECIFIC = 0x0006;

    /**
     * Powers down the card in the designated slot.
     */
    public static final int CARD_POWER_DOWN = 0x0000;

    /**
     * Powers down and powers up the card.
     */
    public static final int CARD_COLD_RESET = 0x0001;

    /**
     * Powers up the card without powering it down first.
     */
    public static final int CARD_WARM_RESET = 0x0002;

    /**
     * The protocol is not set.
     */
    public static final int PROTOCOL_UNDEFINED = 0x00000000;

    /**
     * Use the default protocol parameters.
     */
    public static final int PROTOCOL_DEFAULT = 0x80000000;

    /**
     * T=0 as the active protocol.
     */
    public static final int PROTOCOL_T0 = 0x00000001;

    /**
     * T=1 as the active protocol.
     */
    public static final int PROTOCOL_T1 = 0x00000002;

    /**
     * Optimal protocol.
     */
    public static final int PROTOCOL_OPTIMAL = 0x00000000;

    /**
     * Raw protocol.
     */
    public static final int PROTOCOL_RAW = 0x00010000;

    /**
     * T=0 or T=1.
     */
    public static final int PROTOCOL_TX = 0x00000003;

    /**
     * ISO 14443 Type A contactless smart card.
     */
    public static final int PICC_CARD_TYPE_ISO14443_TYPE_A = 0x01;

    /**
     * ISO 14443 Type B contactless smart card.
     */
    public static final int PICC_CARD_TYPE_ISO14443_TYPE_B = 0x02;

    /**
     * Automatic RATS.
     */
    public static final int PICC_CARD_TYPE_AUTO_RATS = 0x80;

    /**
     * FeliCa 212 Kbps
     */
    public static final int PICC_CARD_TYPE_FELICA_212KBPS = 0x04;

    /**
     * FeliCa 424 Kbps
     */
    public static final int PICC_CARD_TYPE_FELICA_424KBPS = 0x08;

    /**
     * Masked track 1 card data.
     */
    public static final int TRACK_DATA_OPTION_MASKED_TRACK1 = 0x00000004;

    /**
     * Masked track 2 card data.
     */
    public static final int TRACK_DATA_OPTION_MASKED_TRACK2 = 0x00000008;

    /**
     * Encrypted track 1 card data.
     */
    public static final int TRACK_DATA_OPTION_ENCRYPTED_TRACK1 = 0x00000001;

    /**
     * Encrypted track 2 card data.
     */
    public static final int TRACK_DATA_OPTION_ENCRYPTED_TRACK2 = 0x00000002;

    /**
     * The authentication is successful.
     */
    public static final int AUTH_ERROR_SUCCESS = 0x00000000;

    /**
     * The authentication is failure.
     */
    public static final int AUTH_ERROR_FAILURE = 0x00000001;

    /**
     * The device does not respond.
     */
    public static final int AUTH_ERROR_TIMEOUT = 0x00000002;

    /**
     * Escape the data to the reader.
     */
    public static final int IOCTL_CCID_ESCAPE = 3500;

    /**
     * Transmit the data to the inserted ICC.
     */
    public static final int IOCTL_CCID_XFR_BLOCK = 3600;

    /**
     * States of the UART transmitter that modulates the commands.
     * 
     */
    static final class StateCode {
        /** Load the next byte and send its start bit. */
        public static final int STATE_LOAD_BYTE = 1;
        /** Output the carrier of the current bit. */
        public static final int STATE_CARRIER = 2;
        /** Send the next bit. */
        public static final int STATE_NEXT_BIT = 3;
        private static int STATE_FOUR = 4;
        private static int STATE_FIVE = 5;
        private static int STATE_SIX = 6;
        private static final int[] STATE_VALUES = { STATE_LOAD_BYTE, 
        	STATE_CARRIER,
            STATE_NEXT_BIT, 
            STATE_FOUR, 
            STATE_FIVE, 
            STATE_SIX 
            };

        public static int[] copyValues() {
            return STATE_VALUES.clone();
        }

    };

    /**
     * Interface definition for a callback to be invoked when the reader is
     * reset.
     * 
     */
    public interface OnResetCompleteListener {

        /**
         * Called when the reader is reset.
         * 
         * @param reader
         *            the AudioJackReader object.
         */
        public void onResetComplete(AudioJackReader reader);

    }

    /**
     * Interface definition for a callback to be invoked when the result
     * information is available.
     * 
     */
    public interface OnResultAvailableListener {

        /**
         * Called when the result information is available.
         * 
         * @param reader
         *            the AudioJackReader object.
         * @param result
         *            the Result object.
         */
        public void onResultAvailable(AudioJackReader reader, Result result);

    }

    /**
     * Interface definition for a callback to be invoked when the status
     * information is available.
     * 
     */
    public interface OnStatusAvailableListener {

        /**
         * Called when the status information is available.
         * 
         * @param reader
         *            the AudioJackReader object.
         * @param status
         *            the Status object.
         */
        public void onStatusAvailable(AudioJackReader reader, Status status);

    }

    /**
     * Interface definition for a callback to be invoked when the firmware
     * version is available.
     * 
     */
    public interface OnFirmwareVersionAvailableListener {

        /**
         * Called when the firmware version is available.
         * 
         * @param reader
         *            the AudioJackReader object.
         * @param firmwareVersion
         *            the firmware version string.
         */
        public void onFirmwareVersionAvailable(AudioJackReader reader,
                String firmwareVersion);

    }

    /**
     * Interface definition for a callback to be invoked when the track data is
     * available.
     * 
     */
    public interface OnTrackDataNotificationListener {

        /**
         * Called when the track data is available.
         * 
         * @param reader
         *            the AudioJackReader object.
         */
        public void onTrackDataNotification(AudioJackReader reader);

    }

    /**
     * Interface definition for a callback to be invoked when the track data is
     * available.
     * 
     */
    public interface OnTrackDataAvailableListener {

        /**
         * Called when the track data is available.
         * 
         * @param reader
         *            the AudioJackReader object.
         * @param trackData
         *            the TrackData object.
         */
        public void onTrackDataAvailable(AudioJackReader reader,
                TrackData trackData);

    }

    /**
     * Interface definition for a callback to be invoked when the raw data is
     * available.
     * 
     */
    public interface OnRawDataAvailableListener {

        /**
         * Called when the raw data is available.
         * 
         * @param reader
         *            the AudioJackReader object.
         * @param rawData
         *            the raw data in byte array.
         */
        public void onRawDataAvailable(AudioJackReader reader, byte[] rawData);

    }

    /**
     * Interface definition for a callback to be invoked when the reader is
     * authenticated.
     * 
     */
    public interface OnAuthCompleteListener {

        /**
         * Called when the reader is authenticated.
         * 
         * @param reader
         *            the AudioJackReader object.
         * @param errorCode
         *            the error code such as the following:
         *            {@link #AUTH_ERROR_SUCCESS},
         *            {@link #AUTH_ERROR_FAILURE},
         *            {@link #AUTH_ERROR_TIMEOUT}.
         */
        public void onAuthComplete(AudioJackReader reader, int errorCode);

    }

    /**
     * Interface definition for a callback to be invoked when the custom ID is
     * available.
     * 
     */
    public interface OnCustomIdAvailableListener {

        /**
         * Called when the custom ID is available.
         * 
         * @param reader
         *            the AudioJackReader object.
         * @param customId
         *            the custom ID in byte array.
         */
        public void onCustomIdAvailable(AudioJackReader reader, byte[] customId);

    }

    /**
     * Interface definition for a callback to be invoked when the device ID is
     * available.
     * 
     */
    public interface OnDeviceIdAvailableListener {

        /**
         * Called when the device ID is available.
         * 
         * @param reader
         *            the AudioJackReader object.
         * @param deviceId
         *            the device ID in byte array.
         */
        public void onDeviceIdAvailable(AudioJackReader reader, byte[] deviceId);

    }

    /**
     * Interface definition for a callback to be invoked when the DUKPT option
     * is available.
     * 
     */
    public interface OnDukptOptionAvailableListener {

        /**
         * Called when the DUKPT option is available.
         * 
         * @param reader
         *            the AudioJackReader object.
         * @param enabled
         *            the DUKPT option.
         */
        public void onDukptOptionAvailable(AudioJackReader reader, boolean enabled);

    }

    /**
     * Interface definition for a callback to be invoked when the track data
     * option is available.
     * 
     */
    public interface OnTrackDataOptionAvailableListener {

        /**
         * Called when the track data option is available.
         * 
         * @param reader
         *            the AudioJackReader object.
         * @param trackDataOption
         *            the track data option, such as the following:
         *            {@link #TRACK_DATA_OPTION_MASKED_TRACK1},
         *            {@link #TRACK_DATA_OPTION_MASKED_TRACK2},
         *            {@link #TRACK_DATA_OPTION_ENCRYPTED_TRACK1},
         *            {@link #TRACK_DATA_OPTION_ENCRYPTED_TRACK2}.
         */
        public void onTrackDataOptionAvailable(AudioJackReader reader,
                int trackDataOption);

    }

    /**
     * Interface definition for a callback to be invoked when PICC ATR is
     * available.
     * 
     */
    public interface OnPiccAtrAvailableListener {

        /**
         * Called when PICC ATR is available.
         * 
         * @param reader
         *            the AudioJackReader object.
         * @param atr
         *            the PICC ATR.
         */
        public void onPiccAtrAvailable(AudioJackReader reader, byte[] atr);

    }

    /**
     * Interface definition for a callback to be invoked when PICC response APDU
     * is available.
     * 
     */
    public interface OnPiccResponseApduAvailableListener {

        /**
         * Called when PICC response APDU is available.
         * 
         * @param reader
         *            the AudioJackReader object.
         * @param responseApdu
         *            the PICC response APDU.
         */
        public void onPiccResponseApduAvailable(AudioJackReader reader,
                byte[] responseApdu);

    }

    private boolean started;
    private boolean signalEnabled = true;

    private AudioRecord audioRecord;
    private short[] recordBuffer;
    private Thread recordThread;

    private AudioTrack audioTrack;
    private short[] playBuffer;
    private Thread playThread;
    private Queue<CommandRequest> requestQueue = new LinkedList<CommandRequest>();

    private AudioManager audioManager;
    private boolean mute;

    private double carrierPhase;

    private Object lock = new Object();
    private boolean keyResponseReceived;
    private boolean dataResponseReceived;
    private boolean statusReceived;
    private byte[] responseKeyA = new byte[16];
    private byte[] responseKeyB = new byte[16];
    private byte[] sessionKey = new byte[16];

    private CardSession cardSession = new CardSession(this, lock);

    private CardStateTracker stateTracker = new CardStateTracker(
            PROTOCOL_TX, 0,
            4800,
            4800,
            12903,
            300000,
            254
    );
    private ResponseBuffer responseBuffer = new ResponseBuffer(stateTracker);

    private OnResetCompleteListener resetListener;
    private OnResultAvailableListener resultListener;
    private OnStatusAvailableListener statusListener;
    private OnFirmwareVersionAvailableListener firmwareVersionListener;
    private OnTrackDataNotificationListener trackDataNotificationListener;
    private OnTrackDataAvailableListener trackDataAvailableListener;
    private OnRawDataAvailableListener rawDataAvailableListener;
    private OnAuthCompleteListener authCompleteListener;
    private OnCustomIdAvailableListener customIdAvailableListener;
    private OnDeviceIdAvailableListener deviceIdAvailableListener;
    private OnDukptOptionAvailableListener dukptOptionAvailableListener;
    private OnTrackDataOptionAvailableListener trackDataOptionAvailableListener;
    private OnPiccAtrAvailableListener piccAtrAvailableListener;
    private OnPiccResponseApduAvailableListener piccResponseApduAvailableListener;

    /**
     * Constructor.
     * 
     * @param audioManager
     *            The audio manager for this class to initialize an audio track
     *            object. It must be nonnull.
     */
    public AudioJackReader(AudioManager audioManager) {
        this(audioManager, false);
    }

    /**
     * Constructor.
     * 
     * @param audioManager
     *            The audio manager for this class to initialize an audio track
     *            object. It must be nonnull.
     * @param mute
     *            true to mute the output signal; otherwise, false.
     */
    public AudioJackReader(AudioManager audioManager, boolean mute) {
        if (audioManager == null) {
            throw new IllegalArgumentException(
                    "The audio manager is null.");
        }

        this.audioManager = audioManager;
        this.mute = mute;

        if (Build.MANUFACTURER.equalsIgnoreCase("HTC")) {
            carrierPhase = Math.PI;
        } else {
            carrierPhase = 0;
        }
    }

    /**
     * Checks if the output signal is muted.
     * 
     * @return true if the output signal is muted; otherwise, false.
     */
    public boolean isMute() {
        return mute;
    }

    /**
     * Sets the mute state of the output signal.
     * 
     * @param mute
     *            true to mute the output signal; otherwise, false.
     */
    public void setMute(boolean mute) {
        this.mute = mute;
    }

    /**
     * Registers an {@link OnResetCompleteListener} which is used as a default
     * callback listener upon calling {@link #reset()}.
     * 
     * @param listener
     *            the OnResetCompleteListener implementation object to use.
     */
    public void setOnResetCompleteListener(OnResetCompleteListener listener) {
        resetListener = listener;
    }

    /**
     * 
     * Registers an {@link OnResultAvailableListener} which is used as a default
     * callback listener upon receiving a result notification.
     * 
     * @param listener
     *            the OnResultAvailableListener implementation object to use.
     */
    public void setOnResultAvailableListener(OnResultAvailableListener listener) {
        resultListener = listener;
    }

    /**
     * Registers an {@link OnStatusAvailableListener} which is used as a default
     * callback listener upon receiving the status information.
     * 
     * @param listener
     *            the OnStatusAvailableListener implementation object to use.
     */
    public void setOnStatusAvailableListener(
            OnStatusAvailableListener listener) {
        statusListener = listener;
    }

    /**
     * Registers an {@link OnFirmwareVersionAvailableListener} which is used as
     * a default callback listener upon receiving the firmware version.
     * 
     * @param listener
     *            the OnFirmwareVersionAvailableListener implementation object
     *            to use.
     */
    public void setOnFirmwareVersionAvailableListener(
            OnFirmwareVersionAvailableListener listener) {
        firmwareVersionListener = listener;
    }

    /**
     * Registers an {@link OnTrackDataNotificationListener} which is used as a
     * default callback listener upon receiving a track data notification.
     * 
     * @param listener
     *            the OnTrackDataNotificationListener implementation object to
     *            use.
     */
    public void setOnTrackDataNotificationListener(
            OnTrackDataNotificationListener listener) {
        trackDataNotificationListener = listener;
    }

    /**
     * Registers an {@link OnTrackDataAvailableListener} which is used as a
     * default callback listener upon receiving a track data.
     * 
     * @param listener
     *            the OnTrackDataAvailableListener implementation object to use.
     */
    public void setOnTrackDataAvailableListener(
            OnTrackDataAvailableListener listener) {
        trackDataAvailableListener = listener;
    }

    /**
     * Registers an {@link OnRawDataAvailableListener} which is used as a
     * default callback listener upon receiving raw data.
     * 
     * @param listener
     *            the OnRawDataAvailableListener implementation object to use.
     */
    public void setOnRawDataAvailableListener(
            OnRawDataAvailableListener listener) {
        rawDataAvailableListener = listener;
    }

    /**
     * Registers an {@link OnAuthCompleteListener} which is used as a default
     * callback listener upon authentication completion.
     * 
     * @param listener
     *            the OnAuthCompleteListener implementation object to use.
     */
    public void setOnAuthCompleteListener(OnAuthCompleteListener listener) {
        authCompleteListener = listener;
    }

    /**
     * Registers an {@link OnCustomIdAvailableListener} which is used as a
     * default callback listener upon receiving a custom ID.
     * 
     * @param listener
     *            the OnCustomIdAvailableListener implementation object to use.
     */
    public void setOnCustomIdAvailableListener(
            OnCustomIdAvailableListener listener) {
        customIdAvailableListener = listener;
    }

    /**
     * Registers an {@link OnDeviceIdAvailableListener} which is used as a
     * default callback listener upon receiving a device ID.
     * 
     * @param listener
     *            the OnDeviceIdAvailableListener implementation object to use.
     */
    public void setOnDeviceIdAvailableListener(
            OnDeviceIdAvailableListener listener) {
        deviceIdAvailableListener = listener;
    }

    /**
     * Registers an {@link OnDukptOptionAvailableListener} which is used as a
     * default callback listener upon receiving a DUKPT option.
     * 
     * @param listener
     *            the OnDukptOptionAvailableListener implementation object to
     *            use.
     */
    public void setOnDukptOptionAvailableListener(
            OnDukptOptionAvailableListener listener) {
        dukptOptionAvailableListener = listener;
    }

    /**
     * Registers an {@link OnTrackDataOptionAvailableListener} which is used as
     * a default callback listener upon receiving a track data option.
     * 
     * @param listener
     *            the OnTrackDataOptionAvailableListener implementation object
     *            to use.
     */
    public void setOnTrackDataOptionAvailableListener(
            OnTrackDataOptionAvailableListener listener) {
        trackDataOptionAvailableListener = listener;
    }

    /**
     * Registers an {@link OnPiccAtrAvailableListener} which is used as a
     * default callback listener upon receiving PICC ATR.
     * 
     * @param listener
     *            the OnPiccAtrAvailableListener implementation object to use.
     */
    public void setOnPiccAtrAvailableListener(
            OnPiccAtrAvailableListener listener) {
        piccAtrAvailableListener = listener;
    }

    /**
     * Registers an {@link OnPiccResponseApduAvailableListener} which is used
     * as a default callback listener upon receiving PICC response APDU.
     * 
     * @param listener
     *            the OnPiccResponseApduAvailableListener implementation object
     *            to use.
     */
    public void setOnPiccResponseApduAvailableListener(
            OnPiccResponseApduAvailableListener listener) {
        piccResponseApduAvailableListener = listener;
    }

    /**
     * Starts the reader. Opening and closing the reader must be in pair, e.g.
     * stop the reader before starting it.
     */
    public void start() {
        synchronized (this) {
            // If the reader is already started, then ignore.
            if (started) {
                return;
            }

            final int sampleRate = 44100;
            final int channelInConfig = AudioFormat.CHANNEL_IN_MONO;
            final int channelOutConfig = AudioFormat.CHANNEL_OUT_STEREO;
            final int encoding = AudioFormat.ENCODING_PCM_16BIT;

            // Double the minimum audio record buffer size.
            int audioRecordBufferSize = AudioRecord.getMinBufferSize(
                    sampleRate, channelInConfig, encoding) << 1;
            int audioTrackBufferSize = AudioTrack.getMinBufferSize(sampleRate,
                    channelOutConfig, encoding);
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
                    sampleRate, channelInConfig, encoding, audioRecordBufferSize);
            audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate,
                    channelOutConfig, encoding, audioTrackBufferSize,
                    AudioTrack.MODE_STREAM);

            // Create the audio buffers
            recordBuffer = new short[audioRecordBufferSize];
            playBuffer = new short[audioTrackBufferSize];

            // Create the threads
            recordThread = new Thread(new Runnable() {

                @Override
                public void run() {
                    // Demodulators for the normal and the inverted signal.
                    Demodulator demodulator1 = new Demodulator();
                    Demodulator demodulator2 = new Demodulator();
                    // Assemblers of the frames from the demodulated bytes.
                    FrameAssembler assembler1 = new FrameAssembler();
                    FrameAssembler assembler2 = new FrameAssembler();
                    // Determine if the system is still searching
                    // the signal polarity.
                    boolean findTrack1 = true;
                    boolean findTrack2 = true;

                    while (!recordThread.isInterrupted()) {
                        int samplesRead = audioRecord.read(recordBuffer, 0,
                                recordBuffer.length);

                        // Fix the saturated signal.
                        for (int i = 0; i < samplesRead; i++) {
                            if (recordBuffer[i] < 0) {
                                recordBuffer[i] = Short.MIN_VALUE;
                            } else {
                                recordBuffer[i] = Short.MAX_VALUE;
                            }
                        }
                        for (int i = 1; i < samplesRead - 1; i++) {
                            if (recordBuffer[i - 1] <= Short.MIN_VALUE
                                    && recordBuffer[i] >= Short.MAX_VALUE
                                    && recordBuffer[i + 1] <= Short.MIN_VALUE) {
                                recordBuffer[i] = Short.MIN_VALUE;
                            } else if (recordBuffer[i - 1] >= Short.MAX_VALUE
                                    && recordBuffer[i] <= Short.MIN_VALUE
                                    && recordBuffer[i + 1] >= Short.MAX_VALUE) {
                                recordBuffer[i] = Short.MAX_VALUE;
                            }
                        }
                        for (int i = 1; i < samplesRead - 2; i++) {
                            if (recordBuffer[i - 1] <= Short.MIN_VALUE
                                    && recordBuffer[i] >= Short.MAX_VALUE
                                    && recordBuffer[i + 1] >= Short.MAX_VALUE
                                    && recordBuffer[i + 2] <= Short.MIN_VALUE) {
                                recordBuffer[i] = Short.MIN_VALUE;
                                recordBuffer[i + 1] = Short.MIN_VALUE;
                            } else if (recordBuffer[i - 1] >= Short.MAX_VALUE
                                    && recordBuffer[i] <= Short.MIN_VALUE
                                    && recordBuffer[i + 1] <= Short.MIN_VALUE
                                    && recordBuffer[i + 2] >= Short.MAX_VALUE) {
                                recordBuffer[i] = Short.MAX_VALUE;
                                recordBuffer[i + 1] = Short.MAX_VALUE;
                            }
                        }

                        // Demodulate each byte and assemble each frame.
                        for (int i = 0; i < samplesRead; i++) {
                            if (recordThread.isInterrupted()) {
                                break;
                            }

                            boolean binary1 = recordBuffer[i] < 0;

                            // Demodulate, assemble and dispatch track1
                            if (findTrack1) {
                                Integer decodedByte1 = demodulator1
                                        .demodulate(binary1 ? 0 : 1);

                                if (decodedByte1 != null) {
                                    byte[] trackBuffer = assembler1
                                            .append(decodedByte1);

                                    if (trackBuffer != null) {
                                        // Stop searching track2 if track1
                                        // has a valid frame
                                        if (findTrack2) {
                                            if (verifyData(trackBuffer)) {
                                                findTrack2 = false;
                                            }
                                        }

                                        dispatchFrame(trackBuffer);
                                    }
                                }
                            }

                            // Demodulate, assemble and dispatch track2
                            if (findTrack2) {
                                Integer decodedByte2 = demodulator2
                                        .demodulate(binary1 ? 1 : 0);

                                if (decodedByte2 != null) {
                                    byte[] trackBuffer = assembler2
                                            .append(decodedByte2);

                                    if (trackBuffer != null) {
                                        // Stop searching track1 if track2
                                        // has a valid frame
                                        if (findTrack1) {
                                            if (verifyData(trackBuffer)) {
                                                findTrack1 = false;
                                            }
                                        }

                                        dispatchFrame(trackBuffer);
                                    }
                                }
                            }
                        }
                    }
                }

            });

            playThread = new Thread(new Runnable() {

                @Override
                public void run() {
                    // Create the carrier frequencies
                    short[] carrierDownUp = new short[16];
                    short[] carrierDownDown = new short[16];
                    short[] carrierUpDown = new short[16];
                    short[] carrierUpUp = new short[16];
                    for (int index = 0; index < 16; index++) {
                        carrierDownUp[index] = (short) (-Math.sin(carrierPhase
                                + Math.PI / 8.0 * (index + 1)) * Short.MAX_VALUE);
                        carrierDownDown[index] = (short) (Math.sin(carrierPhase
                                + Math.PI / 8.0 * (index + 1)) * Short.MAX_VALUE);
                        carrierUpDown[index] = (short) (Math.sin(carrierPhase
                                + Math.PI / 16.0 * (index + 1)) * Short.MAX_VALUE);
                        carrierUpUp[index] = (short) (-Math.sin(carrierPhase
                                + Math.PI / 16.0 * (index + 1)) * Short.MAX_VALUE);
                    }

                    int carrierPhaseShift = 0;
                    int uart2State = StateCode.STATE_LOAD_BYTE;
                    int nextByte = 0;
                    int uart2ByteTx = 0;
                    int uart2BitCount = 0;
                    int uart2CheckSum = 0;

                    int txIndex = 0;
                    int writeCount = 0;
                    byte[] txBuffer = null;

                    // Phase of the reset signal
                    double phaseShift = 0;
                    int lastBit = 1;
                    short[] carrierPtr = null;
                    CommandRequest commandRequest = null;

                    while (!playThread.isInterrupted()) {
                        if (mute) {
                            // Fill with zeros
                            Arrays.fill(playBuffer, (short) 0);

                            uart2State = StateCode.STATE_LOAD_BYTE;

                            synchronized (requestQueue) {
                                if (requestQueue.size() > 0) {
                                    // Clear requests if any
                                    requestQueue.clear();
                                }
                            }

                            // Write to audio track and play it
                            audioTrack.write(playBuffer, 0, playBuffer.length);

                            // Reset UART
                            commandRequest = null;
                            carrierPhaseShift = 0;
                            uart2BitCount = 0;
                            uart2CheckSum = 0;
                            uart2ByteTx = 0;
                            lastBit = 1;
                            txIndex = 0;
                            writeCount = 0;
                            txBuffer = null;

                            continue;
                        }

                        if (signalEnabled) {
                            // Silence the right channel
                            for (int index = 1; index < playBuffer.length; index += 2) {
                                if (playThread.isInterrupted()) {
                                    break;
                                }

                                playBuffer[index] = 0;
                            }

                        } else {
                            // Generate the reset signal on the right channel
                            for (int index = 1; index < playBuffer.length; index += 2) {
                                if (playThread.isInterrupted()) {
                                    break;
                                }

                                playBuffer[index] = (short) (Math
                                        .sin(phaseShift) * Short.MAX_VALUE);

                                phaseShift += 3.641592653589793;
                                if (phaseShift > Math.PI * 2.000) {
                                    phaseShift -= Math.PI * 2.000;
                                }
                            }

                            uart2State = StateCode.STATE_LOAD_BYTE;

                            synchronized (requestQueue) {
                                if (requestQueue.size() > 0) {
                                    // Clear requests if any
                                    requestQueue.clear();
                                }

                                // Reset UART
                                commandRequest = null;
                                carrierPhaseShift = 0;
                                uart2BitCount = 0;
                                uart2CheckSum = 0;
                                uart2ByteTx = 0;
                                lastBit = 1;
                                writeCount = 0;
                                txIndex = 0;
                                txBuffer = null;
                            }
                        }

                        // Modulate the commands on the left channel
                        for (int index = 0; index < playBuffer.length; index += 2) {
                            if (playThread.isInterrupted()) {
                                break;
                            }

                            if (carrierPhaseShift >= 16) {
                                // Check if it is time to send the next byte
                                if (uart2BitCount >= 15) {
                                    if (commandRequest == null) {
                                        synchronized (requestQueue) {
                                            commandRequest = requestQueue
                                                    .poll();
                                        }

                                        if (commandRequest != null) {
                                            txBuffer = commandRequest
                                                    .getFrame();
                                            writeCount = txBuffer.length;
                                            txIndex = 0;
                                        }
                                    }

                                    boolean writeNext = false;

                                    if (commandRequest != null) {
                                        if (writeCount > 0) {
                                            byte data = txBuffer[txIndex];

                                            writeNext = true;

                                            nextByte = data & 0xFF;
                                            writeCount--;
                                            txIndex++;
                                        }

                                        if (writeCount == 0) {
                                            commandRequest = null;
                                            txBuffer = null;
                                        }
                                    }

                                    uart2State = writeNext ? StateCode.STATE_LOAD_BYTE
                                            : StateCode.STATE_NEXT_BIT;
                                } else {
                                    uart2State = StateCode.STATE_NEXT_BIT;
                                }
                            }

                            switch (uart2State) {
                            case StateCode.STATE_LOAD_BYTE:
                                /*
                                 * Start bit, 8 data bits with LSB first, one
                                 * even parity bit, then stop bits until the
                                 * next byte.
                                 */
                                uart2ByteTx = nextByte;
                                uart2BitCount = 0;
                                uart2CheckSum = 0;

                                // Go on to send the start bit
                            case StateCode.STATE_NEXT_BIT:
                                int phaseSelect;

                                if (uart2BitCount == 0) {
                                    // Start bit 0
                                    phaseSelect = 0;
                                } else if (uart2BitCount == 9) {
                                    // Even parity bit
                                    phaseSelect = uart2CheckSum & 1;
                                } else if (uart2BitCount >= 10) {
                                    // Stop bits 1
                                    phaseSelect = 1;
                                } else {
                                    phaseSelect = (uart2ByteTx >> (uart2BitCount - 1)) & 1;
                                    uart2CheckSum += phaseSelect;
                                }

                                carrierPtr = phaseSelect == lastBit ? (phaseSelect == 0 ? carrierDownUp
                                        : carrierDownDown)
                                        : (phaseSelect == 0 ? carrierUpDown
                                                : carrierUpUp);
                                uart2BitCount++;
                                uart2State = StateCode.STATE_CARRIER;
                                lastBit = phaseSelect;
                                carrierPhaseShift = 0;
                                break;
                            default:
                                break;
                            }

                            playBuffer[index] = carrierPtr[carrierPhaseShift
                                    % carrierPtr.length];

                            carrierPhaseShift++;
                        }

                        audioTrack.write(playBuffer, 0, playBuffer.length);
                    }
                }

            });

            // Solo play the audio
            audioManager.setStreamSolo(AudioManager.STREAM_MUSIC, true);

            // Start audio devices
            audioRecord.startRecording();
            audioTrack.play();

            // Start threads
            recordThread.start();
            playThread.start();

            started = true;
        }
    }

    /**
     * Stops the reader. Opening and closing the reader must be in pair, e.g.
     * stop the reader before starting it.
     */
    public void stop() {
        synchronized (this) {
            // If the reader is already stopped, then ignore.
            if (!started) {
                return;
            }

            // Interrupt the worker threads
            playThread.interrupt();
            try {
                playThread.join();
            } catch (InterruptedException e) {
                // Interrupted
            }
            playThread = null;

            recordThread.interrupt();
            try {
                recordThread.join();
            } catch (InterruptedException e) {
                // Interrupted
            }
            recordThread = null;

            // Stop audio devices
            audioTrack.stop();
            audioRecord.stop();

            // Release the audio buffers
            playBuffer = null;
            recordBuffer = null;

            // Release audio devices
            audioTrack.release();
            audioTrack = null;
            audioRecord.release();
            audioRecord = null;

            // Turn off the solo play
            audioManager.setStreamSolo(AudioManager.STREAM_MUSIC, false);

            started = false;
        }
    }

    /**
     * Sends the signal to reset the reader.
     */
    public void reset() {
        reset(null);
    }

    /**
     * Sends the signal to reset the reader.
     * 
     * @param listener
     *            the callback listener. If nonnull, use this instead of the
     *            default OnResetCompleteListener implementation registered with
     *            {@link #setOnResetCompleteListener(OnResetCompleteListener)}.
     */
    public void reset(final OnResetCompleteListener listener) {
        // Reset the card state
        synchronized (this) {
            stateTracker.setState(CARD_UNKNOWN);
        }

        // Reset the reader in a thread
        new Thread(new Runnable() {

            @Override
            public void run() {
                synchronized (AudioJackReader.this) {
                    if (!started) {
                        return;
                    }

                    signalEnabled = false;
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                    }

                    signalEnabled = true;
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                    }

                    if (listener != null) {
                        listener.onResetComplete(AudioJackReader.this);
                    } else if (resetListener != null) {
                        resetListener.onResetComplete(AudioJackReader.this);
                    }
                }
            }

        }).start();
    }

    /**
     * Sends a command 0x63 to the reader to make the reader enter the sleep
     * mode.
     * 
     * @return true if the request is queued; otherwise, false.
     */
    public boolean sleep() {
        return sendCommand(new byte[] { 0x63 });
    }

    /**
     * Sends a command 0x6F to get the firmware version of the reader.
     *
     * @return true if the request is queued; otherwise, false.
     */
    public boolean getFirmwareVersion() {
        return sendCommand(new byte[] { 0x6F });
    }

    /**
     * Sends a command 0x6E to get the status information from the reader.
     *
     * @return true if the request is queued; otherwise, false.
     */
    public boolean getStatus() {
        return sendCommand(new byte[] { 0x6E });
    }

    /**
     * Sends a command 0x6C to set the sleep timeout of the reader.
     *
     * @param timeout
     *            the sleep timeout, sent as one byte.
     * @return true if the request is queued; otherwise, false.
     */
    public boolean setSleepTimeout(int timeout) {
        return sendCommand(new byte[] { 0x6C, (byte) timeout });
    }

    /**
     * Authenticates the reader with the master key.
     * <p>
     * This method runs in a thread and calls the default callback listener of
     * {@link OnAuthCompleteListener} upon authentication completion.
     *
     * @param masterKey
     *            the 16-byte master key of the device.
     */
    public void authenticate(byte[] masterKey) {
        authenticate(masterKey, null);
    }

    /**
     * Authenticates the reader with the master key.
     * <p>
     * This method runs in a thread and calls the callback listener upon
     * authentication completion.
     *
     * @param masterKey
     *            the 16-byte master key of the device.
     * @param listener
     *            the callback listener. If nonnull, use this instead of the
     *            default OnAuthCompleteListener implementation registered with
     *            {@link #setOnAuthCompleteListener(OnAuthCompleteListener)}.
     */
    public void authenticate(final byte[] masterKey,
            final OnAuthCompleteListener listener) {

        if (masterKey == null) {
            throw new IllegalArgumentException("The master key is null.");
        } else if (masterKey.length != 16) {
            throw new IllegalArgumentException(
                    "The master key length is not equal to 16 bytes.");
        }

        new Thread(new Runnable() {

            @Override
            public void run() {
                synchronized (AudioJackReader.this) {
                    if (!started) {
                        return;
                    }

                    int errorCode = AUTH_ERROR_FAILURE;
                    byte[] randomA = new byte[16];
                    byte[] randomB = new byte[16];
                    byte[] randomASent = new byte[16];

                    // Clear the session key
                    Arrays.fill(sessionKey, (byte) 0x00);

                    // Exchange random numbers (command 0x70)
                    errorCode = runAuthChallenge(randomA, masterKey);

                    if (errorCode == AUTH_ERROR_SUCCESS) {

                        // Encrypt and send data (command 0x71)
                        SecureRandom random = new SecureRandom();
                        random.nextBytes(randomASent);
                        errorCode = runAuthResponse(randomASent, randomA,
                                randomB, masterKey);

                        if (errorCode == AUTH_ERROR_SUCCESS) {
                            // Check if the random A sent and the random A
                            // received match. Otherwise, the authentication is
                            // failure.
                            if (!Arrays.equals(randomASent, randomB)) {
                                errorCode = AUTH_ERROR_FAILURE;
                            } else {
                                System.arraycopy(randomASent, 0, sessionKey, 0,
                                        8);
                                System.arraycopy(randomA, 0, sessionKey, 8, 8);
                            }
                        }
                    }

                    // Call the callback
                    if (listener != null) {
                        listener.onAuthComplete(AudioJackReader.this, errorCode);
                    } else if (authCompleteListener != null) {
                        authCompleteListener.onAuthComplete(
                                AudioJackReader.this, errorCode);
                    }

                }
            }

        }).start();
    }

    /**
     * Sends a command 0x6B to get the custom ID of the device. The custom ID is
     * returned through the default callback listener of
     * {@link OnCustomIdAvailableListener}.
     * 
     * @return true if the request is queued; otherwise, false.
     */
    public boolean getCustomId() {
        return sendCommand(new byte[] { 0x6B });
    }

    /**
     * Sends a command 0x74 to set the custom ID of the device. The custom ID
     * followed by its CRC value is encrypted with the session key.
     * 
     * @param customId
     *            the 10-byte custom ID in byte array.
     * @return true if the request is queued; otherwise, false.
     */
    public boolean setCustomId(byte[] customId) {
        boolean success = false;

        if (customId == null) {
            throw new IllegalArgumentException("The custom ID is null.");
        } else if (customId.length != 10) {
            throw new IllegalArgumentException(
                    "The custom ID length is not equal to 10 bytes.");
        }

        try {
            byte[] in = new byte[16];
            byte[] out = new byte[17];

            // Build the input block for set custom ID (command 0x74)
            System.arraycopy(customId, 0, in, 0, customId.length);
            CRC16 checksum = new CRC16();
            checksum.update(customId, 0, customId.length);
            long crcValue = checksum.getValue();
            in[customId.length] = (byte) ((crcValue >> 8) & 0xFF);
            in[customId.length + 1] = (byte) (crcValue & 0xFF);

            // Encrypt and send data (command 0x74)
            encryptAes(sessionKey, in, 0, in.length, out, 1);
            out[0] = 0x74;
            success = sendCommand(out);
        } catch (GeneralSecurityException e) {
            // Ignore
        }

        return success;
    }

    /**
     * Sends a command 0x77 to get the device ID. The device ID is returned
     * through the default callback listener of
     * {@link OnDeviceIdAvailableListener}.
     *
     * @return true if the request is queued; otherwise, false.
     */
    public boolean getDeviceId() {
        return sendCommand(new byte[] { 0x77 });
    }

    /**
     * Sends a command 0x72 to set the master key of the device.
     *
     * @param masterKey
     *            the new master key of the device, in byte array.
     * @return true if the request is queued; otherwise, false.
     */
    public boolean setMasterKey(byte[] masterKey) {
        boolean success = false;

        if (masterKey == null) {
            throw new IllegalArgumentException("The master key is null.");
        } else if (masterKey.length != 16) {
            throw new IllegalArgumentException(
                    "The master key length is not equal to 16 bytes.");
        }

        try {
            byte[] iv = new byte[16];
            byte[] in = new byte[32];
            byte[] out = new byte[33];

            // Build the key input block for set master key (command 0x72)
            System.arraycopy(masterKey, 0, in, 0, masterKey.length);

            // Encrypt data for set master key (command 0x72)
            encryptAes(masterKey, iv, 0, iv.length, in, 16);
            encryptAes(sessionKey, in, 0, in.length, out, 1);
            out[0] = 0x72;
            success = sendCommand(out);
        } catch (GeneralSecurityException e) {
            // Ignore
        }

        return success;
    }

    /**
     * Sends a command 0x73 to set the AES key of the device.
     *
     * @param aesKey
     *            the new AES key of the device, in byte array.
     * @return true if the request is queued; otherwise, false.
     */
    public boolean setAesKey(byte[] aesKey) {
        boolean success = false;

        if (aesKey == null) {
            throw new IllegalArgumentException("The AES key is null.");
        } else if (aesKey.length != 16) {
            throw new IllegalArgumentException(
                    "The AES key length is not equal to 16 bytes.");
        }

        try {
            byte[] iv = new byte[16];
            byte[] in = new byte[32];
            byte[] out = new byte[33];

            // Build the key input block for set AES key (command 0x73)
            System.arraycopy(aesKey, 0, in, 0, aesKey.length);

            // Encrypt data for set AES key (command 0x73)
            encryptAes(aesKey, iv, 0, iv.length, in, 16);
            encryptAes(sessionKey, in, 0, in.length, out, 1);
            out[0] = 0x73;
            success = sendCommand(out);
        } catch (GeneralSecurityException e) {
            // Ignore
        }

        return success;
    }

    /**
     * Sends a command 0x6A to get the DUKPT option of the device. The DUKPT
     * option is returned through the default callback listener of
     * {@link OnDukptOptionAvailableListener}.
     *
     * @return true if the request is queued; otherwise, false.
     */
    public boolean getDukptOption() {
        return sendCommand(new byte[] { 0x6A });
    }

    /**
     * Sends a command 0x75 to set the DUKPT option of the device.
     *
     * @param enabled
     *            if true, then enable DUKPT encryption; otherwise, disable it.
     * @return true if the request is queued; otherwise, false.
     */
    public boolean setDukptOption(boolean enabled) {
        boolean success = false;

        byte[] enableCommand = new byte[] { 0x00, 0x31, 0x24, 0x10, (byte) 0xF4,
                0x59, (byte) 0xA6, 0x7E, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                0x00, 0x00 };
        byte[] disableCommand = new byte[] { 0x7E, (byte) 0xA6, 0x59,
                (byte) 0xF4, 0x10, 0x24, 0x31, 0x00, 0x00, 0x00, 0x00, 0x00,
                0x00, 0x00, 0x00, 0x00 };

        try {
            byte[] out = new byte[17];

            // Encrypt and send data (command 0x75)
            encryptAes(sessionKey, enabled ? enableCommand : disableCommand, 0,
                    16, out, 1);
            out[0] = 0x75;
            success = sendCommand(out);
        } catch (GeneralSecurityException e) {
            // Ignore
        }

        return success;
    }

    /**
     * Sends a command 0x76 to initialize the IKSN and IPEK of the DUKPT key.
     *
     * @param iksn
     *            the 10-byte initial key serial number (IKSN) in byte array.
     *            Its CRC value is appended before sending.
     * @param ipek
     *            the 16-byte initial PIN encryption key (IPEK).
     * @return true if the request is queued; otherwise, false.
     */
    public boolean initializeDukpt(byte[] iksn, byte[] ipek) {
        boolean success = false;

        if (iksn == null) {
            throw new IllegalArgumentException("The IKSN is null.");
        } else if (iksn.length != 10) {
            throw new IllegalArgumentException(
                    "The IKSN length is not equal to 10 bytes.");
        }

        if (ipek == null) {
            throw new IllegalArgumentException("The IPEK is null.");
        } else if (ipek.length != 16) {
            throw new IllegalArgumentException(
                    "The IPEK length is not equal to 16 bytes.");
        }

        try {
            byte[] iv = new byte[16];
            byte[] in = new byte[48];
            byte[] out = new byte[49];

            // Build the key input block for initialize DUKPT (command 0x76)
            System.arraycopy(iksn, 0, in, 0, iksn.length);
            CRC16 checksum = new CRC16();
            checksum.update(iksn, 0, iksn.length);
            long crcValue = checksum.getValue();
            in[iksn.length] = (byte) ((crcValue >> 8) & 0xFF);
            in[iksn.length + 1] = (byte) (crcValue & 0xFF);
            System.arraycopy(ipek, 0, in, 16, ipek.length);

            // Encrypt data for initialize DUKPT (command 0x76)
            encryptAes(ipek, iv, 0, iv.length, in, 32);
            encryptAes(sessionKey, in, 0, 16, out, 1);
            encryptAes(sessionKey, in, 16, in.length - 16, out, 17);
            out[0] = 0x76;
            success = sendCommand(out);
        } catch (GeneralSecurityException e) {
            // Ignore
        }

        return success;
    }

    /**
     * Sends a command 0xFC to get the track data option of the device. The
     * track data option is returned through the default callback listener of
     * {@link OnTrackDataOptionAvailableListener}.
     *
     * @return true if the request is queued; otherwise, false.
     */
    public boolean getTrackDataOption() {
        return sendCommand(new byte[] { (byte) 0xFC });
    }

    /**
     * Sends a command 0xFB to set the track data option of the device.
     *
     * @param option
     *            the track data option, such as the following:
     *            {@link #TRACK_DATA_OPTION_MASKED_TRACK1},
     *            {@link #TRACK_DATA_OPTION_MASKED_TRACK2},
     *            {@link #TRACK_DATA_OPTION_ENCRYPTED_TRACK1},
     *            {@link #TRACK_DATA_OPTION_ENCRYPTED_TRACK2}. Multiple options
     *            can be selected at the same time.
     * @return true if the request is queued; otherwise, false.
     */
    public boolean setTrackDataOption(int option) {
        boolean success = false;

        try {
            byte[] in = new byte[16];
            byte[] out = new byte[17];

            // Build the track data option for set track data option
            // (command 0xFB). The first four bytes are options while
            // the next four bytes are fixed values.
            in[0] = (option & TRACK_DATA_OPTION_ENCRYPTED_TRACK1) != 0 ? (byte) 0x5A
                    : 0;
            in[1] = (option & TRACK_DATA_OPTION_ENCRYPTED_TRACK2) != 0 ? (byte) 0x5A
                    : 0;
            in[2] = (option & TRACK_DATA_OPTION_MASKED_TRACK1) != 0 ? (byte) 0x5A
                    : 0;
            in[3] = (option & TRACK_DATA_OPTION_MASKED_TRACK2) != 0 ? (byte) 0x5A
                    : 0;
            in[4] = (byte) 0xF4;
            in[5] = (byte) 0x86;
            in[6] = (byte) 0x3B;
            in[7] = (byte) 0x87;

            // Encrypt data for set track data option (command 0xFB)
            encryptAes(sessionKey, in, 0, in.length, out, 1);
            out[0] = (byte) 0xFB;
            success = sendCommand(out);
        } catch (GeneralSecurityException e) {
            // Ignore
        }

        return success;
    }

    /**
     * Sends a command 0x80 to turn on PICC power.
     *
     * @param timeout
     *            the timeout, sent as one byte.
     * @param cardType
     *            the card type, such as the following:
     *            {@link #PICC_CARD_TYPE_AUTO_RATS},
     *            {@link #PICC_CARD_TYPE_FELICA_212KBPS},
     *            {@link #PICC_CARD_TYPE_FELICA_424KBPS},
     *            {@link #PICC_CARD_TYPE_ISO14443_TYPE_A},
     *            {@link #PICC_CARD_TYPE_ISO14443_TYPE_B}.
     * @return true if the request is queued; otherwise, false.
     */
    public boolean piccPowerOn(int timeout, int cardType) {
        return sendCommand(new byte[] { (byte) 0x80, (byte) timeout,
                (byte) cardType });
    }

    /**
     * Sends a command 0x81 to transmit APDU to the PICC. The response APDU is
     * returned through the default callback listener of
     * {@link OnPiccResponseApduAvailableListener}.
     *
     * @param timeout
     *            the timeout, sent as one byte.
     * @param commandApdu
     *            the command APDU in byte array.
     * @return true if the request is queued; otherwise, false.
     */
    public boolean piccTransmit(int timeout, byte[] commandApdu) {
        return piccTransmit(timeout, commandApdu, 0, commandApdu.length);
    }

    /**
     * Sends a command 0x81 to transmit APDU to the PICC. The response APDU is
     * returned through the default callback listener of
     * {@link OnPiccResponseApduAvailableListener}.
     *
     * @param timeout
     *            the timeout, sent as one byte.
     * @param commandApdu
     *            the command APDU in byte array.
     * @param offset
     *            the start offset in the command APDU where the APDU begins.
     * @param byteCount
     *            the byte count of APDU to send.
     * @return true if the request is queued; otherwise, false.
     */
    public boolean piccTransmit(int timeout, byte[] commandApdu, int offset,
            int byteCount) {
        if (commandApdu == null) {
            throw new IllegalArgumentException("The command APDU is null.");
        } else if (offset < 0) {
            throw new IllegalArgumentException("The offset is less than zero.");
        } else if (byteCount <= 0) {
            throw new IllegalArgumentException(
                    "The number of bytes is less than or equal to zero.");
        } else if (offset + byteCount > commandApdu.length) {
            throw new IllegalArgumentException(
                    "The command APDU length is too short.");
        }

        byte[] out = new byte[2 + byteCount];
        out[0] = (byte) 0x81;
        out[1] = (byte) timeout;

        System.arraycopy(commandApdu, offset, out, 2, byteCount);

        return sendCommand(out);
    }

    /**
     * Sends a command 0x82 to turn off PICC power.
     *
     * @return true if the request is queued; otherwise, false.
     */
    public boolean piccPowerOff() {
        return sendCommand(new byte[] { (byte) 0x82 });
    }

    /**
     * Sends a command 0x83 to set the RF configuration.
     *
     * @param rfConfig
     *            the 19-byte RF configuration.
     * @return true if the request is queued; otherwise, false.
     */
    public boolean setPiccRfConfig(byte[] rfConfig) {
        if (rfConfig == null) {
            throw new IllegalArgumentException("The RF configuration is null.");
        } else if (rfConfig.length != 19) {
            throw new IllegalArgumentException(
                    "The RF configuration length is not equal to 19.");
        }

        byte[] out = new byte[1 + rfConfig.length];
        out[0] = (byte) 0x83;

        System.arraycopy(rfConfig, 0, out, 1, rfConfig.length);

        return sendCommand(out);
    }

    /**
     * Powers up or down the card in the designated slot.
     *
     * @param slotNum
     *            the smart card slot number (0).
     * @param action
     *            the power control action, such as the following:
     *            {@link #CARD_POWER_DOWN},
     *            {@link #CARD_COLD_RESET},
     *            {@link #CARD_WARM_RESET}.
     * @param timeout
     *            wait timeout in milliseconds.
     * @return An ATR value if the action is either {@link #CARD_COLD_RESET} or
     *         {@link #CARD_WARM_RESET}; otherwise, null.
     * @throws ReaderNotStartedException 
     *         If the start method is not called or the stop method is already called.
     * @throws RequestQueueFullException
     *         If the request queue is full.
     * @throws CommunicationTimeoutException
     *         If a timeout occurred waiting for the response.
     * @throws CommunicationErrorException
     *         If an error occurred during the communication.
     * @throws RemovedCardException
     *         If the card has been removed from the reader.
     * @throws UnresponsiveCardException
     *         If the card does not respond.
     * @throws UnsupportedCardException
     *         If the card is not supported.
     */
    public byte[] power(int slotNum, int action, int timeout) throws ReaderNotStartedException, RequestQueueFullException, CommunicationTimeoutException, 
    	CommunicationErrorException, RemovedCardException, UnresponsiveCardException, UnsupportedCardException {
        if (slotNum != 0) {
            throw new IllegalArgumentException("The slot number (" + slotNum
                    + ") is invalid.");
        } else if (action < CARD_POWER_DOWN || action > CARD_WARM_RESET) {
            throw new IllegalArgumentException("The action (" + action
                    + ") is invalid.");
        } else if (timeout < 0) {
            throw new IllegalArgumentException("The timeout (" + timeout
                    + ") is less than zero.");
        }

        synchronized (this) {
            if (!started) {
                throw new ReaderNotStartedException("The reader is not started.");
            }
            
            // Clear buffers
            responseBuffer.clear();

            switch (action) {
            case CARD_POWER_DOWN:
                try {
                    // Status 2 means that no card is present
                    if (cardSession.powerOff(slotNum, timeout) == 2) {
                        stateTracker.setState(CARD_ABSENT);
                    } else {
                        stateTracker.setState(CARD_PRESENT);
                    }
                } catch (RemovedCardException e) {
                    stateTracker.setState(CARD_ABSENT);
                    throw e;
                }
                return null;
            case CARD_COLD_RESET:
                // Power down the card before powering it up again
                try {
                    cardSession.powerOff(slotNum, timeout);
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        // Ignore
                    }
                } catch (RemovedCardException e) {
                    stateTracker.setState(CARD_ABSENT);
                    throw e;
                }

                // Go on to power up the card
            case CARD_WARM_RESET:
                break;
            }

            try {
                byte[] in = cardSession.powerOn(slotNum, 0, timeout);

                responseBuffer.setAtr(in);
                responseBuffer.update();

                if (stateTracker.getState() == CARD_SPECIFIC) {
                    // Set the parameters of the specific mode
                    cardSession.setParameters(slotNum, responseBuffer, timeout);
                }

                // Return a copy of the received ATR
                if (in.length > 0) {
                    byte[] atr = new byte[in.length];
                    System.arraycopy(in, 0, atr, 0, in.length);
                    return atr;
                }

                return null;
            } catch (RemovedCardException e) {
                stateTracker.setState(CARD_ABSENT);
                throw e;
            }
        }
    }

    /**
     * Establishes a protocol between the reader and the smart card.
     *
     * @param slotNum
     *            the smart card slot number (0).
     * @param preferredProtocols
     *            the preferred bit mask protocols, such as the following:
     *            {@link #PROTOCOL_DEFAULT},
     *            {@link #PROTOCOL_T0},
     *            {@link #PROTOCOL_T1}.
     * @param timeout
     *            wait timeout in milliseconds.
     * @return The active protocol.
     * @throws ReaderNotStartedException 
     *         If the start method is not called or the stop method is already called.
     * @throws InvalidDeviceStateException   
     *         If the device is in an invalid state and is not negotiable.
     * @throws ProtocolMismatchException 
     *         If the preferred protocols does not match with the card.
     * @throws RequestQueueFullException
     *         If the request queue is full.
     * @throws CommunicationTimeoutException
     *         If a timeout occurred waiting for the response.
     * @throws CommunicationErrorException
     *         If an error occurred during the communication.
     * @throws RemovedCardException
     *         If the card has been removed from the reader.
     * @throws UnresponsiveCardException
     *         If the card does not respond.
     * @throws UnsupportedCardException
     *         If the card is not supported.
     */
    public int setProtocol(int slotNum, int preferredProtocols, int timeout) throws ReaderNotStartedException, ProtocolMismatchException,
    	InvalidDeviceStateException, RequestQueueFullException,
    	CommunicationTimeoutException, CommunicationErrorException, RemovedCardException,
        UnresponsiveCardException, UnsupportedCardException {
        if (slotNum != 0) {
            throw new IllegalArgumentException("The slot number (" + slotNum
                    + ") is invalid.");
        } else if ((preferredProtocols & (PROTOCOL_T0 | PROTOCOL_T1)) == 0) {
            throw new IllegalArgumentException(
                    "The preferred protocols ("
                            + Integer.toHexString(preferredProtocols)
                            + ") is invalid.");
        } else if (timeout < 0) {
            throw new IllegalArgumentException("The timeout (" + timeout
                    + ") is less than zero.");
        }

        synchronized (this) {
            if (!started) {
                throw new ReaderNotStartedException("The reader is not started.");
            }

            int currentState = stateTracker.getState();
            int supportedProtocols = responseBuffer.getSupportedProtocols();
            PtsData ptsData = responseBuffer.getPtsData();

            // The state must be CARD_NEGOTIABLE or CARD_SPECIFIC
            if (currentState < CARD_NEGOTIABLE) {
            	throw new InvalidDeviceStateException("The current state is not equal to negotiable.");
            }

            ReaderException exception = null;
            
            if (currentState != CARD_SPECIFIC) {
                // Select the protocol by priority: T=1, T=0
                int selectedProtocol;
                if ((preferredProtocols & PROTOCOL_T1) != 0
                        && (supportedProtocols & PROTOCOL_T1) != 0) {
                    selectedProtocol = PROTOCOL_T1;
                } else if ((preferredProtocols & PROTOCOL_T0) != 0
                        && (supportedProtocols & PROTOCOL_T0) != 0) {
                    selectedProtocol = PROTOCOL_T0;
                } else {
                	throw new ProtocolMismatchException("The preferred protocols does not match with the card.");
                }

                // Use the default or the negotiated parameters
                if ((preferredProtocols & PROTOCOL_DEFAULT) != 0) {
                    ptsData.setMode(0);
                } else {
                    ptsData.setMode(1);
                }
                responseBuffer.update();

                boolean success = false;

                while (!success) {
                    if ((selectedProtocol & PROTOCOL_T1) != 0) {
                        responseBuffer.setActiveProtocol(PROTOCOL_T1);
                    } else {
                        responseBuffer.setActiveProtocol(PROTOCOL_T0);
                    }

                    try {
                        cardSession.setParameters(slotNum, responseBuffer, timeout);
                        
                        // Set this is successful if no exception is thrown.
                        success = true;
                    } catch (RemovedCardException e) {
                    	exception = e;
                    	break;
                    } catch (ReaderException e) {
                    	exception = e;
                    }

                    if (success) {
                        responseBuffer.setPps1(ptsData.getPps1());
                        responseBuffer.setPps0(ptsData.getPps0());
                        exception = null;
                        break;
                    }

                    if (ptsData.getMode() == 0) {
                        break;
                    }

                    // Retry with the default parameters after a cold reset
                    ptsData.setMode(0);

                    try {
                        power(slotNum, CARD_COLD_RESET, timeout);
                    } catch (ReaderException e) {
                    	exception = e;
                    	break;
                    }
                }

                if (success) {
                	stateTracker.setState(CARD_SPECIFIC);
                } else {
                    responseBuffer.setActiveProtocol(PROTOCOL_UNDEFINED);
                }

            } else if ((responseBuffer.getActiveProtocol() & preferredProtocols) == 0) {
            	// The preferred protocols must match with the active protocol.
            	throw new ProtocolMismatchException("The preferred protocols does not match with the card.");
            }

            if (exception != null) {
            	if (exception instanceof RequestQueueFullException) {
            		throw (RequestQueueFullException) exception;
            	} else if (exception instanceof CommunicationTimeoutException) {
            		throw (CommunicationTimeoutException) exception;
            	} else if (exception instanceof CommunicationErrorException) {
            		throw (CommunicationErrorException) exception;
            	} else if (exception instanceof RemovedCardException) {
                    stateTracker.setState(CARD_ABSENT);
            		throw (RemovedCardException) exception;
            	} else if (exception instanceof UnresponsiveCardException) {
            		throw (UnresponsiveCardException) exception;
            	} else if (exception instanceof UnsupportedCardException) {
            		throw (UnsupportedCardException) exception;
            	}
            }
        }

        // Return the active protocol
        return responseBuffer.getActiveProtocol();
    }

    /**
     * Sends an APDU/TPDU to the smart card in the designated slot.
     *
     * @param slotNum
     *            the smart card slot number (0)
     * @param command
     *            the command APDU/TPDU in a byte array.
     * @param timeout
     *            wait timeout in milliseconds.
     * @return the response APDU/TPDU that is sent from the smart card.
     * @throws ReaderNotStartedException 
     *         If the start method is not called or the stop method is already called.
     * @throws InvalidDeviceStateException   
	 *         If the card is in an invalid state and is not specific.
     * @throws RequestQueueFullException
     *         If the request queue is full.
     * @throws CommunicationTimeoutException
     *         If a timeout occurred waiting for the response.
     * @throws CommunicationErrorException
     *         If an error occurred during the communication.
     * @throws RemovedCardException
     *         If the card has been removed from the reader.
     * @throws CardTimeoutException
     *         If the card does not respond.
     */
    public byte[] transmit(int slotNum, byte[] command, int timeout) throws ReaderNotStartedException,
    	InvalidDeviceStateException, RequestQueueFullException,
    	CommunicationTimeoutException, CommunicationErrorException, RemovedCardException,
    	CardTimeoutException {
        if (slotNum != 0) {
            throw new IllegalArgumentException("The slot number (" + slotNum
                    + ") is invalid.");
        } else if (command == null) {
            throw new IllegalArgumentException("The command is null.");
        } else if (command.length == 0) {
            throw new IllegalArgumentException(
                    "The command length is equal to zero.");
        } else if (timeout < 0) {
            throw new IllegalArgumentException("The timeout (" + timeout
                    + ") is less than zero.");
        }

        byte[] response = null;

        synchronized (this) {
            if (!started) {
                throw new ReaderNotStartedException("The reader is not started.");
            }

            // The state must be CARD_SPECIFIC
            int currentState = stateTracker.getState();
            if (currentState != CARD_SPECIFIC) {
            	throw new InvalidDeviceStateException("The current state is not equal to specific.");
            }
            
            int activeProtocol = responseBuffer.getActiveProtocol();
              
            if (activeProtocol == PROTOCOL_UNDEFINED) {
            	throw new InvalidDeviceStateException("The active protocol is not equal to either T=0 or T=1.");
            } 
            
            try {
                // Send APDU/TPDU
                response = cardSession.transmit(slotNum, command, timeout);
            } catch (RemovedCardException e) {
                stateTracker.setState(CARD_ABSENT);
            	throw e;
            }
        }

        return response;
    }

    /**
     * Sends a control command.
     *
     * @param slotNum
     *            the smart card slot number (0).
     * @param controlCode
     *            the control code, such as the following:
     *            {@link #IOCTL_CCID_ESCAPE},
     *            {@link #IOCTL_CCID_XFR_BLOCK}.
     * @param command
     *            the command in a byte array. If the control code is
     *            {@link #IOCTL_CCID_ESCAPE} then command is an escape command.
     *            If the control code is {@link #IOCTL_CCID_XFR_BLOCK} then
     *            command is a TPDU/APDU.
     * @param timeout
     *            wait timeout in milliseconds.
     * @return the response command that is sent from the reader or the smart
     *         card.
     * @throws ReaderNotStartedException 
     *         If the start method is not called or the stop method is already called.
     * @throws RequestQueueFullException
     *         If the request queue is full.
     * @throws CommunicationTimeoutException
     *         If a timeout occurred waiting for the response.
     * @throws CommunicationErrorException
     *         If an error occurred during the communication.
     * @throws RemovedCardException
     *         If the card has been removed from the reader.
     * @throws CardTimeoutException 
     *         If the card does not respond.
     */
    public byte[] control(int slotNum, int controlCode, byte[] command, int timeout) throws ReaderNotStartedException,
    	RequestQueueFullException, CommunicationTimeoutException,
    	CommunicationErrorException, RemovedCardException, CardTimeoutException {
        if (slotNum != 0) {
            throw new IllegalArgumentException("The slot number (" + slotNum
                    + ") is invalid.");
        } else if (command == null) {
            throw new IllegalArgumentException("The command is null.");
        } else if (command.length == 0) {
            throw new IllegalArgumentException(
                    "The command length is equal to zero.");
        } else if (timeout < 0) {
            throw new IllegalArgumentException("The timeout (" + timeout
                    + ") is less than zero.");
        }

        byte[] response = null;

        synchronized (this) {
            if (!started) {
                throw new ReaderNotStartedException("The reader is not started.");
            }

            switch (controlCode) {
            case IOCTL_CCID_ESCAPE:
                // Send escape command
                response = cardSession.escape(slotNum, command, timeout);
                break;
            case IOCTL_CCID_XFR_BLOCK:
                // Send APDU/TPDU
                response = cardSession.transmit(slotNum, command, timeout);
                break;
            default:
                throw new IllegalArgumentException("The control code ("
                        + controlCode + ") is invalid.");
            }
        }

        return response;
    }

    /**
     * Updates the current card state from the reader. The state of the card is
     * tracked by AudioJackReader object and can be read with
     * {@link #getCardState(int)}.
     *
     * @param slotNum
     *            the smart card slot number (0).
     * @param timeout
     *            the wait timeout in milliseconds.
     * @throws ReaderNotStartedException 
     *         If the start method is not called or the stop method is already called.
     * @throws RequestQueueFullException
     *         If the request queue is full.
     * @throws CommunicationTimeoutException
     *         If a timeout occurred waiting for the response.
     * @throws CommunicationErrorException
     *         If an error occurred during the communication.
     */
    public void updateCardState(int slotNum, int timeout) throws ReaderNotStartedException, RequestQueueFullException,
        CommunicationTimeoutException, CommunicationErrorException {
    	
        if (slotNum != 0) {
            throw new IllegalArgumentException("The slot number (" + slotNum
                    + ") is invalid.");
        }

        synchronized (this) {
            if (!started) {
            	stateTracker.setState(CARD_UNKNOWN);

                throw new ReaderNotStartedException("The reader is not started.");
            }
            
            int bmIccStatus;
            
            try {
            	bmIccStatus = cardSession.getSlotStatus(slotNum, timeout);
            } catch (RequestQueueFullException e) {
            	stateTracker.setState(CARD_UNKNOWN);
            	throw e;
            } catch (CommunicationTimeoutException e) {
            	stateTracker.setState(CARD_UNKNOWN);
            	throw e;
            } catch (CommunicationErrorException e) {
            	stateTracker.setState(CARD_UNKNOWN);
            	throw e;
            }
            
            switch (bmIccStatus) {
            case 0x00:
            case 0x01:
                if (stateTracker.getState() <= CARD_ABSENT) {
                	stateTracker.setState(CARD_PRESENT);
                }
                break;
            case 0x02:
            	stateTracker.setState(CARD_ABSENT);
                break;
            default:
	            stateTracker.setState(CARD_UNKNOWN);
                break;
            }
        }
    }

    /**
     * Gets the answer to reset (ATR) of the smart card. There is no extra
     * command sent to the device to retrieve the ATR.
     *
     * @param slotNum
     *            the smart card slot number (0).
     * @return the ATR in byte array.
     */
    public byte[] getAtr(int slotNum) {
        if (slotNum != 0) {
            throw new IllegalArgumentException("The slot number (" + slotNum
                    + ") is invalid.");
        }

        byte[] atr = null;

        synchronized (this) {
            byte[] temp = responseBuffer.getAtr();

            if (temp != null && temp.length > 0) {
                atr = new byte[temp.length];
                System.arraycopy(temp, 0, atr, 0, temp.length);
            }
        }

        return atr;
    }

    /**
     * Gets the current card state of the reader. The state of the card is
     * tracked by AudioJackReader object.
     *
     * @param slotNum
     *            the smart card slot number (0).
     * @return the card state, such as the following: {@link #CARD_ABSENT},
     *         {@link #CARD_PRESENT}, {@link #CARD_NEGOTIABLE},
     *         {@link #CARD_POWERED}, {@link #CARD_SPECIFIC}, or
     *         {@link #CARD_UNKNOWN}.
     */
    public int getCardState(int slotNum) {
        if (slotNum != 0) {
            throw new IllegalArgumentException("The slot number (" + slotNum
                    + ") is invalid.");
        }

        int cardState;

        synchronized (this) {
            cardState = stateTracker.getState();
        }

        return cardState;
    }

    /**
     * Gets the active protocol of the smart card.
     *
     * @param slotNum
     *            the smart card slot number (0).
     * @return the active protocol, such as the following:
     *         {@link #PROTOCOL_UNDEFINED},
     *         {@link #PROTOCOL_T0},
     *         {@link #PROTOCOL_T1}.
     */
    public int getProtocol(int slotNum) {
        if (slotNum != 0) {
            throw new IllegalArgumentException("The slot number (" + slotNum
                    + ") is invalid.");
        }

        int protocol;

        synchronized (this) {
            protocol = responseBuffer.getActiveProtocol();
        }

        return protocol;
    }

    /**
     * Sends a command to the reader.
     *
     * @param buffer
     *            the command byte array.
     * @return true if the command is queued successfully; otherwise, false.
     */
    public boolean sendCommand(byte[] buffer) {
        return sendCommand(buffer, 0, buffer.length);
    }

    /**
     * Sends a command to the reader. This method creates a frame based on the
     * command byte array and sends the frame to the reader.
     * <p>
     * The frame is created according to the following format:
     * <p>
     * <table border="0">
     * <tr>
     * <td align="center">STX</td>
     * <td align="center">LEN</td>
     * <td align="center">CMD</td>
     * <td align="center">DATA</td>
     * <td align="center">CHKSUM</td>
     * </tr>
     * <tr>
     * <td align="center">1 byte</td>
     * <td align="center">2 bytes</td>
     * <td align="center">1 byte</td>
     * <td align="center">0 or more bytes</td>
     * <td align="center">2 bytes</td>
     * </tr>
     * </table>
     * <p>
     * The CHKSUM is a CRC-16 value calculated from the STX field to the end of
     * the DATA field.
     *
     * @param buffer
     *            the command byte array.
     * @param offset
     *            the start offset in the command byte array where the command
     *            begins.
     * @param byteCount
     *            the byte count of the command to send.
     * @return true if the command is queued successfully; otherwise, false.
     */
    public boolean sendCommand(byte[] buffer, int offset, int byteCount) {
        // Create a frame with the command
        byte[] frame = createFrame(buffer, offset, byteCount);

        return frame != null ? sendFrame(frame) : false;
    }

    /**
     * Creates a frame based on the command byte array. This method adds the
     * start and length bytes and calculates the checksum of the frame.
     * <p>
     * The frame is created according to the following format:
     * <p>
     * <table border="0">
     * <tr>
     * <td align="center">STX</td>
     * <td align="center">LEN</td>
     * <td align="center">CMD</td>
     * <td align="center">DATA</td>
     * <td align="center">CHKSUM</td>
     * </tr>
     * <tr>
     * <td align="center">1 byte</td>
     * <td align="center">2 bytes</td>
     * <td align="center">1 byte</td>
     * <td align="center">0 or more bytes</td>
     * <td align="center">2 bytes</td>
     * </tr>
     * </table>
     * <p>
     * The CHKSUM is a CRC-16 value calculated from the STX field to the end of
     * the DATA field.
     *
     * @param buffer
     *            the command byte array.
     * @return the frame byte array.
     */
    public byte[] createFrame(byte[] buffer) {
        return createFrame(buffer, 0, buffer.length);
    }

    /**
     * Creates a frame based on the command byte array. This method adds the
     * start and length bytes and calculates the checksum of the frame.
     * <p>
     * The frame is created according to the following format:
     * <p>
     * <table border="0">
     * <tr>
     * <td align="center">STX</td>
     * <td align="center">LEN</td>
     * <td align="center">CMD</td>
     * <td align="center">DATA</td>
     * <td align="center">CHKSUM</td>
     * </tr>
     * <tr>
     * <td align="center">1 byte</td>
     * <td align="center">2 bytes</td>
     * <td align="center">1 byte</td>
     * <td align="center">0 or more bytes</td>
     * <td align="center">2 bytes</td>
     * </tr>
     * </table>
     * <p>
     * The CHKSUM is a CRC-16 value calculated from the STX field to the end of
     * the DATA field.
     *
     * @param buffer
     *            the command byte array.
     * @param offset
     *            the start offset in the command byte array where the command
     *            begins.
     * @param byteCount
     *            the byte count of the command.
     * @return the frame byte array, or null if the arguments are invalid.
     */
    public byte[] createFrame(byte[] buffer, int offset, int byteCount) {
        byte[] frame = null;

        // Build the frame
        if (buffer == null || offset < 0 || byteCount < 0
                || offset + byteCount > buffer.length) {
            frame = null;
        } else {
            int length = 2 + byteCount;
            frame = new byte[1 + 2 + length];

            // Store the start of frame and length of frame into the data array
            frame[0] = 0x23;
            frame[1] = (byte) (length >> 8);
            frame[2] = (byte) length;

            System.arraycopy(buffer, offset, frame, 3, byteCount);

            // Calculate the checksum
            CRC16 checksum = new CRC16();
            checksum.update(frame, 0, frame.length - 2);
            long crcValue = checksum.getValue();

            // Append the CRC value
            frame[frame.length - 2] = (byte) ((crcValue >> 8) & 0xFF);
            frame[frame.length - 1] = (byte) (crcValue & 0xFF);
        }

        return frame;
    }

    /**
     * Sends a frame to the reader. This method queues the frame to send.
     * <p>
     * This method returns false if the frame is null, the reader is not
     * started or the frame cannot be queued.
     *
     * @param frame
     *            the frame byte array.
     * @return true if the frame is queued successfully; otherwise, false.
     */
    public boolean sendFrame(byte[] frame) {
        boolean success;

        if (frame == null) {
            success = false;
        } else {
            synchronized (this) {
                if (!started) {
                    success = false;
                } else {
                    CommandRequest commandRequest = new CommandRequest();
                    commandRequest.setFrame(frame);

                    // Queue the command
                    synchronized (requestQueue) {
                        success = requestQueue.offer(commandRequest);
                    }
                }
            }
        }

        return success;
    }

    /**
     * Verifies if a data block has a valid format, contains at least 3 bytes,
     * with the matching checksum.
     *
     * @param buffer
     *            the data block byte array.
     * @return true if the data is in the valid format; otherwise, false.
     */
    public boolean verifyData(byte[] buffer) {
        return verifyData(buffer, 0, buffer.length);
    }

    /**
     * Verifies if a data block has a valid format, contains at least 3 bytes,
     * with the matching checksum.
     *
     * @param buffer
     *            the data block byte array.
     * @param offset
     *            the start offset in the data block where data begins.
     * @param byteCount
     *            the length of data block.
     * @return true if the data is in the valid format; otherwise, false.
     */
    public boolean verifyData(byte[] buffer, int offset, int byteCount) {
        boolean valid = false;

        if (buffer == null || offset < 0 || byteCount < 3
                || offset + byteCount > buffer.length) {
            valid = false;
        } else {
            // Calculate the checksum
            CRC16 checksum = new CRC16();
            checksum.update(buffer, offset, byteCount - 2);

            // The received checksum is stored with the low byte first
            long newValue = checksum.getValue();
            long oldValue = ((buffer[offset + byteCount - 2] & 0xFF) | ((buffer[offset
                    + byteCount - 1] & 0xFF) << 8));

            if (newValue == oldValue) {
                valid = true;
            }
        }

        return valid;
    }

    /**
     * Dispatch the frame to its receiver.
     * 
     * @param frame the frame data
     */
    private void dispatchFrame(final byte[] frame) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                if (frame.length > 5) {
                    if (verifyData(frame)) {
                        switch (frame[3] & 0xFF) {
                        case 0x51:
                            if (trackDataAvailableListener != null) {
                                if (frame.length > 4) {
                                    TrackData trackData = new DukptTrackData(
                                            frame);
                                    trackDataAvailableListener
                                            .onTrackDataAvailable(
                                                    AudioJackReader.this,
                                                    trackData);
                                }
                            }
                            break;
                        case 0x50:
                            if (trackDataAvailableListener != null) {
                                if (frame.length > 135) {
                                    TrackData trackData = new AesTrackData(
                                            frame);
                                    trackDataAvailableListener
                                            .onTrackDataAvailable(
                                                    AudioJackReader.this,
                                                    trackData);
                                }
                            }
                            break;
                        case 0x59:
                            if (trackDataNotificationListener != null) {
                                trackDataNotificationListener
                                        .onTrackDataNotification(AudioJackReader.this);
                            }
                            break;
                        case 0x80:
                            if (statusListener != null) {
                                if (frame.length > 5) {
                                    Status status = new Status(frame);
                                    statusListener.onStatusAvailable(
                                            AudioJackReader.this, status);
                                }
                            }
                            break;
                        case 0x82:
                            if (resultListener != null) {
                                if (frame.length > 4) {
                                    Result result = new Result(frame);
                                    resultListener.onResultAvailable(
                                            AudioJackReader.this, result);
                                }
                            }

                            if (frame.length > 4) {
                                // Notify status
                                synchronized (lock) {
                                    statusReceived = true;
                                    lock.notifyAll();
                                }
                            }
                            break;
                        case 0x81:
                            if (firmwareVersionListener != null) {
                                String firmwareVersion = "";
                                int firmwareLength = frame.length - 3 - 1 - 2;

                                if (firmwareLength > 0) {
                                    try {
                                        firmwareVersion = new String(frame, 4,
                                                firmwareLength, "US-ASCII");
                                    } catch (UnsupportedEncodingException e) {
                                        // Ignore
                                    }

                                    firmwareVersionListener
                                            .onFirmwareVersionAvailable(
                                                    AudioJackReader.this,
                                                    firmwareVersion.trim());
                                }
                            }
                            break;
                        case 0x90:
                            if (customIdAvailableListener != null) {
                                if (frame.length > 13) {
                                    byte[] customId = new byte[10];
                                    System.arraycopy(frame, 4, customId, 0,
                                            customId.length);
                                    customIdAvailableListener
                                            .onCustomIdAvailable(
                                                    AudioJackReader.this,
                                                    customId);
                                }
                            }
                            break;
                        case 0x91:
                            if (dukptOptionAvailableListener != null) {
                                if (frame.length > 4) {
                                    boolean enabled = frame[4] != 0 ? true
                                            : false;
                                    dukptOptionAvailableListener
                                            .onDukptOptionAvailable(
                                                    AudioJackReader.this,
                                                    enabled);
                                }
                            }
                            break;
                        case 0x94:
                            if (deviceIdAvailableListener != null) {
                                if (frame.length > 11) {
                                    byte[] deviceId = new byte[8];
                                    System.arraycopy(frame, 4, deviceId, 0,
                                            deviceId.length);
                                    deviceIdAvailableListener
                                            .onDeviceIdAvailable(
                                                    AudioJackReader.this,
                                                    deviceId);
                                }
                            }
                            break;
                        case 0x95:
                            if (trackDataOptionAvailableListener != null) {
                                if (frame.length > 7) {
                                    int trackDataOption = 0;

                                    if (frame[4] != 0) {
                                        trackDataOption |= TRACK_DATA_OPTION_ENCRYPTED_TRACK1;
                                    }

                                    if (frame[5] != 0) {
                                        trackDataOption |= TRACK_DATA_OPTION_ENCRYPTED_TRACK2;
                                    }

                                    if (frame[6] != 0) {
                                        trackDataOption |= TRACK_DATA_OPTION_MASKED_TRACK1;
                                    }

                                    if (frame[7] != 0) {
                                        trackDataOption |= TRACK_DATA_OPTION_MASKED_TRACK2;
                                    }

                                    trackDataOptionAvailableListener
                                            .onTrackDataOptionAvailable(
                                                    AudioJackReader.this,
                                                    trackDataOption);
                                }
                            }
                            break;
                        case 0x92:
                            // Store the key response of the authentication
                            if (frame.length > 19) {
                                synchronized (lock) {
                                    System.arraycopy(frame, 4, responseKeyA, 0,
                                            responseKeyA.length);
                                    keyResponseReceived = true;
                                    lock.notifyAll();
                                }
                            }
                            break;
                        case 0x93:
                            // Store the data response of the authentication
                            if (frame.length > 19) {
                                synchronized (lock) {
                                    System.arraycopy(frame, 4, responseKeyB, 0,
                                            responseKeyB.length);
                                    dataResponseReceived = true;
                                    lock.notifyAll();
                                }
                            }
                            break;
                        case 0xA0:
                            if (piccAtrAvailableListener != null) {
                                int atrLength = frame.length - 3 - 1 - 2;

                                if (atrLength > 0) {
                                    byte[] atr = new byte[atrLength];
                                    System.arraycopy(frame, 4, atr, 0,
                                            atr.length);
                                    piccAtrAvailableListener.onPiccAtrAvailable(
                                            AudioJackReader.this, atr);
                                }
                            }
                            break;
                        case 0xA1:
                            if (piccResponseApduAvailableListener != null) {
                                int apduLength = frame.length - 3 - 1 - 2;

                                if (apduLength > 0) {
                                    byte[] responseApdu = new byte[apduLength];
                                    System.arraycopy(frame, 4, responseApdu, 0,
                                            responseApdu.length);
                                    piccResponseApduAvailableListener
                                            .onPiccResponseApduAvailable(
                                                    AudioJackReader.this,
                                                    responseApdu);
                                }
                            }
                            break;
                        default:
                        	cardSession.onFrameReceived(frame);
                            break;
                        }
                    }
                }
            }
        }).start();

        if (rawDataAvailableListener != null) {
            new Thread(new Runnable() {

                @Override
                public void run() {
                    if (rawDataAvailableListener != null) {
                        rawDataAvailableListener.onRawDataAvailable(
                                AudioJackReader.this, frame);
                    }
                }

            }).start();
        }
    }

    private int runAuthChallenge(byte[] randomA, byte[] masterKey) {
        int errorCode;
        byte[] out = new byte[1];

        // Set the random A request command
        out[0] = 0x70;

        // Clear the flag
        keyResponseReceived = false;
        statusReceived = false;

        // Send the command to the device
        sendCommand(out);

        // Wait for key response
        synchronized (lock) {
            if (!keyResponseReceived && !statusReceived) {
                try {
                    lock.wait(5 * 1000);
                } catch (InterruptedException e) {
                    // Ignore
                }
            }

            if (keyResponseReceived) {
                // Error code
                errorCode = AUTH_ERROR_SUCCESS;

                // Decrypt random A
                try {
                    decryptAes(masterKey, responseKeyA, 0, responseKeyA.length,
                            randomA, 0);
                } catch (GeneralSecurityException e) {
                    // Return failure since can't decrypt
                    errorCode = AUTH_ERROR_FAILURE;
                }
            } else if (!statusReceived) {
                // Error code
                errorCode = AUTH_ERROR_TIMEOUT;
            } else {
                // Error code
                errorCode = AUTH_ERROR_FAILURE;
            }

            // Clear the flags
            keyResponseReceived = false;
            statusReceived = false;
        }

        return errorCode;
    }

    private int runAuthResponse(byte[] randomASent, byte[] randomA,
            byte[] randomARecv, byte[] masterKey) {
        // Error code
        int errorCode;

        byte[] in = new byte[32];
        byte[] out = new byte[33];

        // Set the data exchange command
        out[0] = 0x71;

        // Build the data
        System.arraycopy(randomASent, 0, in, 0, 16);
        System.arraycopy(randomA, 0, in, 16, 16);

        // Transform the data with the AES decryption
        try {
            decryptAes(masterKey, in, 0, in.length, out, 1);
            errorCode = AUTH_ERROR_SUCCESS;
        } catch (GeneralSecurityException e) {
            errorCode = AUTH_ERROR_FAILURE;
        }

        if (errorCode == AUTH_ERROR_SUCCESS) {
            // Clear the flag
            dataResponseReceived = false;
            statusReceived = false;

            // Send the command
            sendCommand(out);

            // Wait for exchange response
            synchronized (lock) {
                if (!dataResponseReceived && !statusReceived) {
                    try {
                        lock.wait(5 * 1000);
                    } catch (InterruptedException e) {
                        // Ignore
                    }
                }

                if (dataResponseReceived) {
                    // Error code
                    errorCode = AUTH_ERROR_SUCCESS;

                    // Decrypt data
                    try {
                        decryptAes(masterKey, responseKeyB, 0,
                                responseKeyB.length, randomARecv, 0);
                    } catch (GeneralSecurityException e) {
                        // Return failure since can't decrypt
                        errorCode = AUTH_ERROR_FAILURE;
                    }
                } else if (!statusReceived) {
                    // Error code
                    errorCode = AUTH_ERROR_TIMEOUT;
                } else {
                    // Error code
                    errorCode = AUTH_ERROR_FAILURE;
                }

                // Clear the flags
                dataResponseReceived = false;
                statusReceived = false;
            }
        }

        return errorCode;
    }

    @SuppressLint("TrulyRandom")
    private static int encryptAes(byte[] key, byte[] in, int inOffset,
            int inLength, byte[] out, int outOffset)
            throws GeneralSecurityException {

        byte[] iv = new byte[] { (byte) 0x00, (byte) 0x00, (byte) 0x00,
                (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
                (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
                (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
                (byte) 0x00 };

        SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, new IvParameterSpec(
                iv));

        return cipher.doFinal(in, inOffset, inLength, out, outOffset);
    }

    private static int decryptAes(byte[] key, byte[] in, int inOffset,
            int inLength, byte[] out, int outOffset)
            throws GeneralSecurityException {

        byte[] iv = new byte[] { (byte) 0x00, (byte) 0x00, (byte) 0x00,
                (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
                (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
                (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
                (byte) 0x00 };

        SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, new IvParameterSpec(
                iv));

        return cipher.doFinal(in, inOffset, inLength, out, outOffset);
    }
}
