/*
 * Runs ICC commands as blocking request and reply exchanges. Each public method builds [command,
 * slot, data], sends it through the reader, and waits on the shared lock until onFrameReceived
 * stores a 0xB0 reply or the timeout passes. The card helper turns a failed reply with absent
 * status into RemovedCardException, and each caller maps any other failure to its own exception.
 * The reply field is shared state guarded by lock.
 */
package com.obvario.audiojack;

import java.util.Arrays;

/**
 * ICC commands 0x64-0x69: [slot, data]. The reply, type 0xB0, is [status,
 * data]: ICC status in bits 0-1 (0 active, 1 present, 2 absent), bit 6 if
 * the command failed.
 */
final class CardSession {

    private final AudioJackReader reader;
    private final Object lock;
    /**
     * Holds the latest reply payload and is null while waiting; onFrameReceived writes it and
     * exchange reads it, both under lock.
     */
    private byte[] reply;

    CardSession(AudioJackReader reader, Object lock) {
        this.reader = reader;
        this.lock = lock;
    }

    byte[] powerOn(int slot, int voltage, int timeout)
            throws RequestQueueFullException, CommunicationTimeoutException,
            RemovedCardException, UnresponsiveCardException {
        byte[] r = card(0x64, slot, timeout, (byte) voltage);
        if (failed(r)) {
            throw new UnresponsiveCardException("The card does not respond.");
        }
        // Drops the status byte, so a reply [0x00, a, b] yields [a, b].
        return Arrays.copyOfRange(r, 1, r.length);
    }

    int powerOff(int slot, int timeout) throws RequestQueueFullException,
            CommunicationTimeoutException, CommunicationErrorException,
            RemovedCardException {
        byte[] r = card(0x65, slot, timeout);
        if (failed(r)) {
            throw new CommunicationErrorException("The card is not powered off.");
        }
        // Masks the status byte to the ICC status; for example, 0x01 gives 1 (present).
        return r[0] & 3;
    }

    int getSlotStatus(int slot, int timeout) throws RequestQueueFullException,
            CommunicationTimeoutException, CommunicationErrorException {
        // Calls exchange directly rather than card, so a failed reply with absent status raises
        // CommunicationErrorException here, not RemovedCardException.
        byte[] r = exchange(0x66, slot, timeout);
        if (failed(r)) {
            throw new CommunicationErrorException("The slot status is not read.");
        }
        return r[0] & 3;
    }

    void setParameters(int slot, ResponseBuffer buffer, int timeout)
            throws RequestQueueFullException, CommunicationTimeoutException,
            RemovedCardException, UnsupportedCardException {
        PtsData pts = buffer.getPtsData();
        // T1 sets PPS0's low bit; for example, pps0 0x10 with T1 sends 0x11, and with any other
        // protocol it sends 0x10.
        int t = buffer.getActiveProtocol() == AudioJackReader.PROTOCOL_T1 ? 1 : 0;
        if (failed(card(0x67, slot, timeout, (byte) (pts.getPps0() | t),
                (byte) pts.getPps1()))) {
            throw new UnsupportedCardException("The card rejects the parameters.");
        }
    }

    byte[] transmit(int slot, byte[] apdu, int timeout)
            throws RequestQueueFullException, CommunicationTimeoutException,
            RemovedCardException, CardTimeoutException {
        byte[] r = card(0x68, slot, timeout, apdu);
        if (failed(r)) {
            throw new CardTimeoutException("The card does not respond.");
        }
        return Arrays.copyOfRange(r, 1, r.length);
    }

    byte[] escape(int slot, byte[] command, int timeout)
            throws RequestQueueFullException, CommunicationTimeoutException,
            CommunicationErrorException, RemovedCardException {
        byte[] r = card(0x69, slot, timeout, command);
        if (failed(r)) {
            throw new CommunicationErrorException("The reader rejects the command.");
        }
        return Arrays.copyOfRange(r, 1, r.length);
    }

    void onFrameReceived(byte[] frame) {
        // Only type 0xB0 frames are replies; the payload drops the 4-byte header and the trailing
        // 2-byte CRC.
        if ((frame[3] & 0xFF) == 0xB0) {
            synchronized (lock) {
                reply = Arrays.copyOfRange(frame, 4, frame.length - 2);
                // Wakes the thread blocked in exchange.
                lock.notifyAll();
            }
        }
    }

    private static boolean failed(byte[] r) {
        return (r[0] & 0x40) != 0;
    }

    private byte[] card(int command, int slot, int timeout, byte... data)
            throws RequestQueueFullException, CommunicationTimeoutException,
            RemovedCardException {
        byte[] r = exchange(command, slot, timeout, data);
        // Only a failed reply with status 2 (absent) becomes RemovedCardException; other failures
        // go back to the caller to map.
        if (failed(r) && (r[0] & 3) == 2) {
            throw new RemovedCardException("The card is removed.");
        }
        return r;
    }

    // The caller holds the reader's monitor, so one exchange runs at a time.
    private byte[] exchange(int command, int slot, int timeout, byte... data)
            throws RequestQueueFullException, CommunicationTimeoutException {
        // For example, transmit on slot 0 with APDU 00 A4 sends 68 00 00 A4.
        byte[] out = new byte[2 + data.length];
        out[0] = (byte) command;
        out[1] = (byte) slot;
        System.arraycopy(data, 0, out, 2, data.length);
        synchronized (lock) {
            // Cleared before sending so that a reply left from an earlier exchange is not
            // returned.
            reply = null;
            // A false return means the command was not queued.
            if (!reader.sendCommand(out)) {
                throw new RequestQueueFullException("The command is not queued.");
            }
            // The deadline is absolute, so repeated or spurious wakeups wait only for the
            // remaining time. A timeout of 0 or less never waits and always ends in
            // CommunicationTimeoutException, because onFrameReceived cannot run while this thread
            // holds the lock.
            long end = System.currentTimeMillis() + timeout;
            long left;
            try {
                while (reply == null
                        && (left = end - System.currentTimeMillis()) > 0) {
                    lock.wait(left);
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag and falls through, so an interrupt before any reply
                // ends as CommunicationTimeoutException.
                Thread.currentThread().interrupt();
            }
            if (reply == null) {
                throw new CommunicationTimeoutException("The reader does not respond.");
            }
            return reply;
        }
    }
}
