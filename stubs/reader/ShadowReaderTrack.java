// Plain stand-in for the card-reader device: an AudioTrack shadow that hands the
// reader's short writes (which Robolectric's own shadow drops) to ReaderDevice.
package reader;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

@Implements(AudioTrack.class)
public class ShadowReaderTrack extends ShadowAudioTrack {

    @Implementation
    protected int native_write_short(short[] data, int offset, int size,
            int format, boolean blocking) {
        ReaderDevice device = ReaderDevice.current;
        if (device != null) {
            device.play(data, offset, size);
        }
        try {
            // About the time 44.1 kHz stereo takes to play
            Thread.sleep(size / 88);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return size;
    }
}
