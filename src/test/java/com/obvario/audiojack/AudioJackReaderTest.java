/*
 * Robolectric tests for AudioJackReader against a ReaderDevice fake, with ShadowReaderTrack
 * installed as a shadow. setUp points every listener at one shared queue and starts the reader,
 * and tearDown stops it after each test. Each test sends a command and then pulls the answer by
 * type with next, so a value of another type that arrives first is thrown away. The tests cover
 * mute and stop, reset, sleep and status, and authentication with the settings it gates. They also
 * cover card swipes under AES and DUKPT, PICC and ICC power, protocol and APDU exchange, control
 * codes and raw frames.
 */
package com.obvario.audiojack;

import static com.obvario.audiojack.AudioJackReader.*;
import static org.junit.Assert.*;

import android.content.Context;
import android.media.AudioManager;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import reader.ReaderDevice;
import reader.ShadowReaderTrack;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowReaderTrack.class)
public class AudioJackReaderTest {

    /**
     * Sixteen ASCII bytes, so it serves as a 128-bit AES key; the fake device is built with it,
     * and authenticate succeeds with it.
     */
    private static final byte[] KEY = bytes("0123456789ABCDEF");
    private static final byte[] SELECT = { 0, (byte) 0xA4, 4, 0, 2, 0x3F, 0 };
    private static final byte[] OK = { (byte) 0x90, 0 };
    /**
     * Timeout in milliseconds, used both for queue polls and for the reader's blocking ICC calls.
     */
    private static final int MS = 5000;

    /**
     * Every listener adds to this one queue, so its order is the order in which callbacks fired,
     * whatever thread they ran on.
     */
    private final BlockingQueue<Object> events = new LinkedBlockingQueue<>();
    private ReaderDevice device;
    private AudioJackReader reader;

    private static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }

    @Before
    public void setUp() {
        device = new ReaderDevice(KEY);
        reader = new AudioJackReader((AudioManager) RuntimeEnvironment
                .getApplication().getSystemService(Context.AUDIO_SERVICE));
        reader.setOnResultAvailableListener((r, x) -> events.add(x));
        reader.setOnStatusAvailableListener((r, x) -> events.add(x));
        reader.setOnFirmwareVersionAvailableListener((r, x) -> events.add(x));
        // The notification carries no value, so it is queued as the string "swiped". As a result,
        // next(String.class) can return it as well as a firmware version.
        reader.setOnTrackDataNotificationListener(r -> events.add("swiped"));
        reader.setOnTrackDataAvailableListener((r, x) -> events.add(x));
        reader.setOnCustomIdAvailableListener((r, x) -> events.add(x));
        reader.setOnDeviceIdAvailableListener((r, x) -> events.add(x));
        reader.setOnDukptOptionAvailableListener((r, x) -> events.add(x));
        reader.setOnTrackDataOptionAvailableListener((r, x) -> events.add(x));
        reader.setOnPiccAtrAvailableListener((r, x) -> events.add(x));
        reader.setOnPiccResponseApduAvailableListener((r, x) -> events.add(x));
        reader.start();
    }

    @After
    public void tearDown() {
        reader.stop();
    }

    // The next callback value of that type; others are skipped.
    private <T> T next(Class<T> type) throws InterruptedException {
        // Each poll waits up to MS, so an answer that never comes fails after 5 s with an
        // AssertionError naming the type. Skipped values are lost to later calls.
        for (Object o; (o = events.poll(MS, TimeUnit.MILLISECONDS)) != null;) {
            if (type.isInstance(o)) {
                return type.cast(o);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    // The next Result's error code
    private int result() throws InterruptedException {
        return next(Result.class).getErrorCode();
    }

    // Decrypts the tracks and cuts them by their lengths.
    private static void assertTracks(byte[] key, TrackData trackData) throws Exception {
        // CBC without padding needs the data to be whole 16-byte blocks; the IV here is sixteen
        // zero bytes.
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
                new IvParameterSpec(new byte[16]));
        String tracks = new String(cipher.doFinal(trackData.getTrackData()),
                StandardCharsets.US_ASCII);
        // Track 1 comes first and track 2 right after it. The expected track 1 has 37 characters
        // and track 2 has 26, so track 2 is read from 37 to 63.
        int track1 = trackData.getTrack1Length();
        assertEquals("%B4111111111111111^CARD/TEST^2512101?", tracks.substring(0, track1));
        assertEquals(";4111111111111111=2512101?",
                tracks.substring(track1, track1 + trackData.getTrack2Length()));
    }

    private void authenticate(byte[] key, int expected) throws InterruptedException {
        // Each frame is handled on a thread of its own, after its listener: let the last one end,
        // or its status flag would fall into this authentication.
        Thread.sleep(300);
        // The code comes back through this callback as an Integer and is taken from the shared
        // queue like any other event.
        reader.authenticate(key, (r, code) -> events.add(code));
        assertEquals(expected, (int) next(Integer.class));
    }

    @Test
    public void muteDropsCommandsAndStopEndsThem() throws Exception {
        // While muted, getFirmwareVersion still returns true, but no answer arrives within a
        // second. After stop it returns false, and the blocking power call throws
        // ReaderNotStartedException.
        reader.setMute(true);
        Thread.sleep(100);
        assertTrue(reader.getFirmwareVersion());
        assertNull(events.poll(1, TimeUnit.SECONDS));
        reader.setMute(false);
        reader.getFirmwareVersion();
        assertEquals(ReaderDevice.FIRMWARE, next(String.class));
        reader.stop();
        assertFalse(reader.getFirmwareVersion());
        assertThrows(ReaderNotStartedException.class,
                () -> reader.power(0, CARD_COLD_RESET, MS));
    }

    @Test
    public void resetPlaysToneThenCallsBack() throws Exception {
        reader.reset(r -> events.add("reset"));
        assertEquals("reset", next(String.class));
        // The fake counts the resets it received; after one reset, the reader reports slot 0 as
        // CARD_UNKNOWN.
        assertEquals(1, device.resets);
        assertEquals(CARD_UNKNOWN, reader.getCardState(0));
    }

    @Test
    public void sleepTimeoutShowsInStatusAndSleepGetsResult() throws Exception {
        // The timeout set here is read back in Status, next to a battery level of 100.
        assertTrue(reader.setSleepTimeout(30));
        assertEquals(0, result());
        reader.getStatus();
        Status status = next(Status.class);
        assertEquals(100, status.getBatteryLevel());
        assertEquals(30, status.getSleepTimeout());
        assertTrue(reader.sleep());
        assertEquals(0, result());
    }

    @Test
    public void firmwareVersionAndDeviceId() throws Exception {
        reader.getFirmwareVersion();
        assertEquals(ReaderDevice.FIRMWARE, next(String.class));
        reader.getDeviceId();
        assertArrayEquals(ReaderDevice.DEVICE_ID, next(byte[].class));
    }

    @Test
    public void authenticatesOnlyWithTheMasterKey() throws Exception {
        authenticate(KEY, AUTH_ERROR_SUCCESS);
        // A key that differs from KEY must be refused.
        authenticate(new byte[16], AUTH_ERROR_FAILURE);
    }

    @Test
    public void customIdRoundTrip() throws Exception {
        authenticate(KEY, AUTH_ERROR_SUCCESS);
        byte[] id = bytes("CUSTOMER01");
        reader.setCustomId(id);
        assertEquals(0, result());
        reader.getCustomId();
        assertArrayEquals(id, next(byte[].class));
        // Refused after a failed authentication
        authenticate(new byte[16], AUTH_ERROR_FAILURE);
        reader.setCustomId(bytes("REJECTED-1"));
        // After the failed attempt, setCustomId gets a nonzero error code and the stored ID stays
        // the first one.
        assertNotEquals(0, result());
        reader.getCustomId();
        assertArrayEquals(id, next(byte[].class));
    }

    @Test
    public void newMasterKeyReplacesTheOld() throws Exception {
        authenticate(KEY, AUTH_ERROR_SUCCESS);
        byte[] key = bytes("FEDCBA9876543210");
        // The AES key and the master key are both set to the new value. Afterwards the old KEY
        // fails and the new one succeeds.
        reader.setAesKey(key);
        assertEquals(0, result());
        reader.setMasterKey(key);
        assertEquals(0, result());
        authenticate(KEY, AUTH_ERROR_FAILURE);
        authenticate(key, AUTH_ERROR_SUCCESS);
    }

    @Test
    public void dukptOptionAndSwipeUnderDukpt() throws Exception {
        authenticate(KEY, AUTH_ERROR_SUCCESS);
        reader.setDukptOption(true);
        assertEquals(0, result());
        reader.getDukptOption();
        assertTrue(next(Boolean.class));
        byte[] ipek = bytes("IPEK0123456789AB");
        // The swipe must yield DukptTrackData whose KSN matches the one given here and whose
        // tracks decrypt with the IPEK itself. The cast fails if plain AES track data comes
        // instead.
        reader.initializeDukpt(bytes("KSN0000001"), ipek);
        assertEquals(0, result());
        device.swipe();
        DukptTrackData trackData = (DukptTrackData) next(TrackData.class);
        assertArrayEquals(bytes("KSN0000001"), trackData.getKsn());
        assertTracks(ipek, trackData);
        reader.setDukptOption(false);
        assertEquals(0, result());
        reader.getDukptOption();
        assertFalse(next(Boolean.class));
    }

    @Test
    public void trackDataOptionRoundTrip() throws Exception {
        authenticate(KEY, AUTH_ERROR_SUCCESS);
        // Two option flags are ORed together, and getTrackDataOption must return the same combined
        // value.
        int option = TRACK_DATA_OPTION_ENCRYPTED_TRACK1
                | TRACK_DATA_OPTION_MASKED_TRACK2;
        reader.setTrackDataOption(option);
        assertEquals(0, result());
        reader.getTrackDataOption();
        assertEquals(option, (int) next(Integer.class));
    }

    @Test
    public void swipedCardNotifiesAndSendsAesTrackData() throws Exception {
        authenticate(KEY, AUTH_ERROR_SUCCESS);
        byte[] key = bytes("FEDCBA9876543210");
        reader.setAesKey(key);
        assertEquals(0, result());
        device.swipe();
        // The notification and the track data may arrive in either order, so two events are taken
        // and the AES one is picked by type.
        List<Object> got = Arrays.asList(next(Object.class), next(Object.class));
        assertTrue(got.contains("swiped"));
        assertTracks(key, (AesTrackData) got.get(got.get(0) instanceof AesTrackData ? 0 : 1));
    }

    @Test
    public void piccPowerTransmitAndConfig() throws Exception {
        reader.piccPowerOn(1, PICC_CARD_TYPE_ISO14443_TYPE_A);
        assertArrayEquals(ReaderDevice.PICC_ATR, next(byte[].class));
        reader.piccTransmit(1, SELECT);
        assertArrayEquals(OK, next(byte[].class));
        reader.setPiccRfConfig(new byte[19]);
        assertEquals(0, result());
        reader.piccPowerOff();
        assertEquals(0, result());
    }

    @Test
    public void iccPowerAndCardState() throws Exception {
        // ICC calls block and return their values directly rather than through the queue, with MS
        // as their timeout.
        reader.updateCardState(0, MS);
        assertEquals(CARD_PRESENT, reader.getCardState(0));
        byte[] atr = reader.power(0, CARD_COLD_RESET, MS);
        assertArrayEquals(ReaderDevice.ATR, atr);
        assertArrayEquals(atr, reader.getAtr(0));
        assertEquals(CARD_NEGOTIABLE, reader.getCardState(0));
        // Powering down returns no ATR and moves the state from CARD_NEGOTIABLE back to
        // CARD_PRESENT.
        assertNull(reader.power(0, CARD_POWER_DOWN, MS));
        assertEquals(CARD_PRESENT, reader.getCardState(0));
        // Removing the card in the fake shows only after updateCardState. After that, power throws
        // RemovedCardException and the cached ATR is cleared.
        device.cardInserted = false;
        reader.updateCardState(0, MS);
        assertEquals(CARD_ABSENT, reader.getCardState(0));
        assertThrows(RemovedCardException.class,
                () -> reader.power(0, CARD_WARM_RESET, MS));
        assertNull(reader.getAtr(0));
    }

    @Test
    public void iccProtocolAndApdus() throws Exception {
        reader.power(0, CARD_COLD_RESET, MS);
        // In CARD_NEGOTIABLE no APDU may be sent until a protocol is set. Offering T0 and T1
        // yields T1 and moves the card to CARD_SPECIFIC.
        assertThrows(InvalidDeviceStateException.class,
                () -> reader.transmit(0, SELECT, MS));
        assertEquals(PROTOCOL_T1,
                reader.setProtocol(0, PROTOCOL_T0 | PROTOCOL_T1, MS));
        assertEquals(CARD_SPECIFIC, reader.getCardState(0));
        assertEquals(PROTOCOL_T1, reader.getProtocol(0));
        assertArrayEquals(OK, reader.transmit(0, SELECT, MS));
        // A reply longer than one audio read
        byte[] data = reader.transmit(0, new byte[] { 0, (byte) 0xB0, 0, 0, 0 }, MS);
        assertEquals(258, data.length);
        device.cardInserted = false;
        assertThrows(RemovedCardException.class,
                () -> reader.transmit(0, SELECT, MS));
        assertEquals(CARD_ABSENT, reader.getCardState(0));
    }

    @Test
    public void iccInSpecificModeFromTheAtr() throws Exception {
        // TA2 0x01: specific mode, T=1
        device.atr = new byte[] { 0x3B, (byte) 0x92, (byte) 0x96, 0x11, 0x01,
                0x41, 0x42, 0x17 };
        reader.power(0, CARD_COLD_RESET, MS);
        assertEquals(CARD_SPECIFIC, reader.getCardState(0));
        assertEquals(PROTOCOL_T1, reader.getProtocol(0));
        assertThrows(ProtocolMismatchException.class,
                () -> reader.setProtocol(0, PROTOCOL_T0, MS));
        assertArrayEquals(OK, reader.transmit(0, SELECT, MS));
    }

    @Test
    public void iccControlEscapesAndTransmits() throws Exception {
        byte[] escape = { 0x12, 0x34 };
        // The escape code works without a powered card and echoes its data back, while XFR_BLOCK
        // is sent after power-up and carries an APDU.
        assertArrayEquals(escape, reader.control(0, IOCTL_CCID_ESCAPE, escape, MS));
        reader.power(0, CARD_COLD_RESET, MS);
        assertArrayEquals(OK, reader.control(0, IOCTL_CCID_XFR_BLOCK, SELECT, MS));
    }

    @Test
    public void rawFramesGoToTheRawListener() throws Exception {
        BlockingQueue<byte[]> raw = new LinkedBlockingQueue<>();
        // The raw listener gets every frame, and only frames that pass verifyData are kept. Index
        // 3 is masked with 0xFF so that a byte such as 0x81 compares as the unsigned value 129.
        reader.setOnRawDataAvailableListener((r, frame) -> {
            if (r.verifyData(frame, 0, frame.length)) {
                raw.add(frame);
            }
        });
        assertTrue(reader.sendFrame(reader.createFrame(new byte[] { 0x6F })));
        assertEquals(0x81, raw.poll(MS, TimeUnit.MILLISECONDS)[3] & 0xFF);
        assertTrue(reader.sendCommand(new byte[] { 0, 0x77, 0 }, 1, 1));
        assertEquals(0x94, raw.poll(MS, TimeUnit.MILLISECONDS)[3] & 0xFF);
    }
}
