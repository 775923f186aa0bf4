// Plain stand-in for the card-reader device: decodes the frames the phone plays
// on the left channel, counts the reset tone on the right, and answers through
// Robolectric's AudioRecord source with frames in the phone's own line code.
package reader;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.LinkedList;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.robolectric.shadows.ShadowAudioRecord;

/**
 * Every reply in this stub comes from constants or from state held in the object rather than from
 * hardware: the firmware string, device ID, ATRs and swiped tracks are fixed, and the card only
 * changes when a caller sets atr or cardInserted.
 */
public class ReaderDevice implements ShadowAudioRecord.AudioRecordSource {

    public static final String FIRMWARE = "STANDIN-1.0";
    public static final byte[] DEVICE_ID = { 1, 2, 3, 4, 5, 6, 7, 8 };
    // T=0 and T=1, TA1 0x96 (Fi 512, Di 32), historical bytes "ABC", TCK
    public static final byte[] ATR = { 0x3B, (byte) 0x93, (byte) 0x96,
            (byte) 0x80, 0x01, 0x41, 0x42, 0x43, (byte) 0xC4 };
    public static final byte[] PICC_ATR = { 0x3B, (byte) 0x80, (byte) 0x80,
            0x01, 0x01 };
    private static final byte[] TRACKS = Arrays.copyOf(
            "%B4111111111111111^CARD/TEST^2512101?;4111111111111111=2512101?"
                    .getBytes(StandardCharsets.US_ASCII), 128);
    private static final int E = Cipher.ENCRYPT_MODE;
    private static final int D = Cipher.DECRYPT_MODE;

    static volatile ReaderDevice current;

    public volatile byte[] atr = ATR;
    public volatile boolean cardInserted = true;
    public volatile int resets;

    private final LinkedList<short[]> out = new LinkedList<>();
    private int outPos;
    private final SecureRandom random = new SecureRandom();
    private byte[] masterKey;
    private byte[] aesKey = new byte[16];
    private final byte[] sessionKey = new byte[16];
    private final byte[] randomA = new byte[16];
    private byte[] customId = new byte[10];
    private byte[] trackOption = new byte[4];
    private byte[] ksn;
    private byte[] ipek;
    private boolean dukpt;
    private boolean powered;
    private int sleepTimeout;

    // Left-channel UART decoder and frame parser
    private boolean tone;
    private boolean positive;
    private int plus;
    private int bit = -1;
    private int sample;
    private int value;
    private final byte[] rx = new byte[512];
    private int count;

    /** Plugs the device in: the reader's audio goes to it from now on. */
    public ReaderDevice(byte[] masterKey) {
        this.masterKey = masterKey.clone();
        current = this;
        ShadowAudioRecord.setSourceProvider(record -> this);
    }

    /** A card swipe: 0x59, then the tracks under DUKPT (0x51) or the AES key (0x50). */
    public void swipe() {
        send(0x59);
        // Track lengths, the KSN under DUKPT, then the tracks
        byte[] data = new byte[dukpt ? 140 : 130];
        data[0] = 37;
        data[1] = 26;
        if (dukpt) {
            System.arraycopy(ksn, 0, data, 2, 10);
        }
        System.arraycopy(aes(E, dukpt ? ipek : aesKey, TRACKS, 0, 128), 0, data,
                data.length - 128, 128);
        send(dukpt ? 0x51 : 0x50, data);
    }

    @Override
    public synchronized int readInShortArray(short[] buffer, int offset,
            int size, boolean blocking) {
        try {
            if (out.isEmpty()) {
                wait(10);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        short[] s = out.peek();
        if (s == null) {
            size = Math.min(size, 441);
            Arrays.fill(buffer, offset, offset + size, (short) 0);
            return size;
        }
        // Short reads, so that frames span several of them
        size = Math.min(size, Math.min(2048, s.length - outPos));
        System.arraycopy(s, outPos, buffer, offset, size);
        outPos += size;
        if (outPos == s.length) {
            out.poll();
            outPos = 0;
        }
        return size;
    }

    void play(short[] data, int offset, int size) {
        boolean loud = false;
        for (int i = offset; i + 1 < offset + size; i += 2) {
            left(data[i]);
            loud |= Math.abs(data[i + 1]) > 1000;
        }
        if (loud && !tone) {
            resets++;
            powered = false;
        }
        tone = loud;
    }

    // Each bit's second half is + for 0 and - for 1; a start bit (0 after the
    // 1s) is + for all 16 samples; a 0 sample keeps the level.
    private void left(short s) {
        if (s != 0) {
            positive = s > 0;
        }
        if (bit < 0) {
            plus = positive ? plus + 1 : 0;
            if (plus == 12) {
                // The first data bit starts 5 samples on
                bit = 0;
                sample = -5;
                value = 0;
            }
        } else if (++sample % 16 == 12) {
            int b = positive ? 0 : 1;
            if (++bit <= 8) {
                value |= b << (bit - 1);
            } else {
                bit = -1;
                plus = 0;
                receive(value);
            }
        }
    }

    private void receive(int b) {
        if (count == 0 && b != 0x23) {
            return;
        }
        rx[count++] = (byte) b;
        if (count < 3) {
            return;
        }
        int total = 3 + ((rx[1] & 0xFF) << 8 | rx[2] & 0xFF);
        if (total < 6 || total > rx.length) {
            count = 0;
        } else if (count == total) {
            count = 0;
            int crc = crc(rx, total - 2);
            if (rx[total - 2] == (byte) (crc >> 8) && rx[total - 1] == (byte) crc) {
                handle(rx[3] & 0xFF, Arrays.copyOfRange(rx, 4, total - 2));
            }
        }
    }

    private void handle(int command, byte[] d) {
        byte[] p;
        byte[] key;
        switch (command) {
        case 0x6F:
            send(0x81, FIRMWARE.getBytes(StandardCharsets.US_ASCII));
            break;
        case 0x6E:
            // Battery level in percent, sleep timeout
            send(0x80, (byte) 100, (byte) sleepTimeout);
            break;
        case 0x6C:
            sleepTimeout = d[0];
            result(true);
            break;
        case 0x63:
        // These three commands change no state here and are always acknowledged with success.
        case 0x82:
        case 0x83:
            result(true);
            break;
        case 0x70:
            random.nextBytes(randomA);
            send(0x92, aes(E, masterKey, randomA, 0, 16));
            break;
        case 0x71:
            p = aes(E, masterKey, d, 0, 32);
            if (!Arrays.equals(Arrays.copyOfRange(p, 16, 32), randomA)) {
                result(false);
                break;
            }
            System.arraycopy(p, 0, sessionKey, 0, 8);
            System.arraycopy(randomA, 0, sessionKey, 8, 8);
            send(0x93, aes(E, masterKey, p, 0, 16));
            break;
        case 0x6B:
            send(0x90, customId);
            break;
        case 0x74:
            p = aes(D, sessionKey, d, 0, 16);
            if (result(crcOk(p))) {
                customId = Arrays.copyOf(p, 10);
            }
            break;
        case 0x77:
            send(0x94, DEVICE_ID);
            break;
        case 0x72:
        case 0x73:
            key = key(aes(D, sessionKey, d, 0, 32));
            if (result(key != null)) {
                if (command == 0x72) {
                    masterKey = key;
                } else {
                    aesKey = key;
                }
            }
            break;
        case 0x6A:
            send(0x91, (byte) (dukpt ? 1 : 0));
            break;
        case 0x75:
            // The enable block starts 00 31, the disable block 7E
            p = aes(D, sessionKey, d, 0, 16);
            if (result(p[1] == 0x31 || p[0] == 0x7E)) {
                dukpt = p[1] == 0x31;
            }
            break;
        case 0x76:
            p = aes(D, sessionKey, d, 0, 16);
            key = key(aes(D, sessionKey, d, 16, 32));
            if (result(crcOk(p) && key != null)) {
                ksn = Arrays.copyOf(p, 10);
                ipek = key;
            }
            break;
        case 0xFC:
            send(0x95, trackOption);
            break;
        case 0xFB:
            p = aes(D, sessionKey, d, 0, 16);
            if (result(p[4] == (byte) 0xF4 && p[7] == (byte) 0x87)) {
                trackOption = Arrays.copyOf(p, 4);
            }
            break;
        case 0x80:
            send(0xA0, PICC_ATR);
            break;
        case 0x81:
            send(0xA1, apdu(Arrays.copyOfRange(d, 1, d.length)));
            break;
        case 0x64:
        case 0x65:
        case 0x66:
        case 0x67:
        case 0x68:
        case 0x69:
            icc(command, d);
            break;
        // An unknown command is dropped without any reply frame, so a caller waiting for one reads
        // only zero samples from readInShortArray.
        default:
            break;
        }
    }

    // ICC commands [slot, data]; reply 0xB0 [status, data]: ICC status in
    // bits 0-1 (0 active, 1 present, 2 absent), bit 6 if the command failed.
    private void icc(int command, byte[] d) {
        byte[] r = null;
        byte[] data = Arrays.copyOfRange(d, 1, d.length);
        powered &= cardInserted && command != 0x65;
        if (command == 0x65 || command == 0x66) {
            r = new byte[0];
        } else if (command == 0x69) {
            r = data;
        } else if (command == 0x64 && cardInserted) {
            powered = true;
            r = atr;
        } else if (command == 0x67 && powered) {
            r = new byte[0];
        } else if (command == 0x68 && powered) {
            r = apdu(data);
        }
        int status = !cardInserted ? 2 : powered ? 0 : 1;
        byte[] f = new byte[1 + (r == null ? 0 : r.length)];
        f[0] = (byte) (r == null ? 0x40 | status : status);
        if (r != null) {
            System.arraycopy(r, 0, f, 1, r.length);
        }
        send(0xB0, f);
    }

    // READ BINARY gives Le bytes (0 for 256), SELECT 90 00, others 6D 00.
    private static byte[] apdu(byte[] c) {
        // Neither the contact slot nor the contactless path reaches a card in this stub; every
        // APDU gets this canned answer, and READ BINARY data just counts 0, 1, 2 and so on.
        if (c[1] == (byte) 0xB0) {
            byte[] r = new byte[(c.length > 4 ? (c[4] - 1 & 0xFF) + 1 : 256) + 2];
            for (int i = 0; i < r.length - 2; i++) {
                r[i] = (byte) i;
            }
            r[r.length - 2] = (byte) 0x90;
            return r;
        }
        return new byte[] { c[1] == (byte) 0xA4 ? (byte) 0x90 : 0x6D, 0 };
    }

    private boolean result(boolean ok) {
        send(0x82, (byte) (ok ? 0 : 1));
        return ok;
    }

    // Frame 23 LEN TYPE DATA CRC (low byte first), sent as start bit, 8 data
    // bits, even parity and 2 stop bits, between 20 idle bits either side.
    private void send(int type, byte... data) {
        int n = data.length + 6;
        byte[] f = new byte[n];
        f[0] = 0x23;
        f[1] = (byte) ((n - 3) >> 8);
        f[2] = (byte) (n - 3);
        f[3] = (byte) type;
        System.arraycopy(data, 0, f, 4, data.length);
        int crc = crc(f, n - 2);
        f[n - 2] = (byte) crc;
        f[n - 1] = (byte) (crc >> 8);
        int[] bits = new int[40 + 12 * n];
        Arrays.fill(bits, 1);
        for (int i = 0; i < n; i++) {
            int at = 20 + 12 * i;
            bits[at] = 0;
            for (int k = 0; k < 8; k++) {
                bits[at + 1 + k] = f[i] >> k & 1;
            }
            bits[at + 9] = Integer.bitCount(f[i] & 0xFF) & 1;
        }
        short[] s = new short[bits.length * 16];
        int prev = 1;
        for (int i = 0; i < bits.length; i++) {
            for (int x = 0; x < 16; x++) {
                s[i * 16 + x] = (short) ((prev == 1 ? 1 : -1) * Short.MAX_VALUE
                        * Math.sin(Math.PI / (bits[i] == prev ? 8 : 16) * (x + 1)));
            }
            prev = bits[i];
        }
        synchronized (this) {
            out.add(s);
            notifyAll();
        }
    }

    // The key block is key || E_key(0^16)
    private static byte[] key(byte[] p) {
        byte[] k = Arrays.copyOf(p, 16);
        return Arrays.equals(aes(E, k, new byte[16], 0, 16),
                Arrays.copyOfRange(p, 16, 32)) ? k : null;
    }

    // 10 bytes, then their CRC high byte first
    private static boolean crcOk(byte[] p) {
        int crc = crc(p, 10);
        return p[10] == (byte) (crc >> 8) && p[11] == (byte) crc;
    }

    // CRC-16/CCITT-FALSE, as the reader library uses
    private static int crc(byte[] b, int length) {
        int crc = 0xFFFF;
        for (int i = 0; i < length; i++) {
            crc ^= (b[i] & 0xFF) << 8;
            for (int k = 0; k < 8; k++) {
                crc = ((crc & 0x8000) != 0 ? crc << 1 ^ 0x1021 : crc << 1) & 0xFFFF;
            }
        }
        return crc;
    }

    private static byte[] aes(int mode, byte[] key, byte[] in, int off, int length) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(mode, new SecretKeySpec(key, "AES"),
                    new IvParameterSpec(new byte[16]));
            return cipher.doFinal(in, off, length);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
