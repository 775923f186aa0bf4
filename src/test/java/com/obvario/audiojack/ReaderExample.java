/*
 * Runs one reader session in a fixed order (start, firmware version, authentication, card
 * power-on, protocol choice, one APDU exchange, stop) and prints each result. The firmware version
 * and the authentication code arrive through listeners. Both listeners put their value into one
 * blocking queue, and the test thread takes each value with a five-second poll, so every wait
 * matches the call just made.
 */
package com.obvario.audiojack;

import static com.obvario.audiojack.AudioJackReader.*;

import android.content.Context;
import android.media.AudioManager;

import java.util.HexFormat;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import reader.ReaderDevice;
import reader.ShadowReaderTrack;

/** The reader as a caller uses it, against the stand-in device. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowReaderTrack.class)
public class ReaderExample {

    @Test
    public void run() throws Exception {
        byte[] key = "0123456789ABCDEF".getBytes("US-ASCII");
        // The device is built with the same key that authenticate is given below. The constructed
        // object is not kept.
        new ReaderDevice(key);
        HexFormat hex = HexFormat.ofDelimiter(" ");
        // The queue holds Object because the two listeners deliver values of different types.
        BlockingQueue<Object> replies = new LinkedBlockingQueue<>();
        AudioJackReader reader = new AudioJackReader((AudioManager) RuntimeEnvironment
                .getApplication().getSystemService(Context.AUDIO_SERVICE));
        reader.setOnFirmwareVersionAvailableListener((r, version) -> replies.add(version));

        reader.start();
        System.out.println("started");
        reader.getFirmwareVersion();
        // If no version arrives within five seconds, poll returns null and "firmware: null" is
        // printed.
        System.out.println("firmware: " + replies.poll(5, TimeUnit.SECONDS));
        reader.authenticate(key, (r, code) -> replies.add(code));
        Object code = replies.poll(5, TimeUnit.SECONDS);
        System.out.println("authenticated: " + code.equals(AUTH_ERROR_SUCCESS));
        byte[] atr = reader.power(0, CARD_COLD_RESET, 5000);
        System.out.println("ATR: " + hex.formatHex(atr));
        int protocol = reader.setProtocol(0, PROTOCOL_T0 | PROTOCOL_T1, 5000);
        // Any value other than PROTOCOL_T1 is printed as T=0.
        System.out.println("protocol: T=" + (protocol == PROTOCOL_T1 ? 1 : 0));
        byte[] apdu = { 0x00, (byte) 0xA4, 0x04, 0x00, 0x02, 0x3F, 0x00 };
        System.out.println("APDU: " + hex.formatHex(apdu) + " -> "
                + hex.formatHex(reader.transmit(0, apdu, 5000)));
        reader.stop();
        System.out.println("stopped");
    }
}
