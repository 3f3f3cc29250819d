/*
 * Stand-in for the phone's codecs, a device that does not run here: Robolectric's pass-through
 * MediaCodec shadow, whose output format is the format the codec was configured with, and which,
 * as a device does, runs asynchronously also when the callback is set after configure.
 */
package wav;

import android.media.MediaCodec;
import android.media.MediaFormat;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers;

/**
 * Gives the configured format, unlike a real codec, whose output format describes the data it
 * produces.
 */
@Implements(MediaCodec.class)
public class WavMediaCodec extends ShadowMediaCodec {
    @Implementation
    @Override
    protected void native_setCallback(MediaCodec.Callback callback) {
        super.native_setCallback(callback);
        ReflectionHelpers.setField(ShadowMediaCodec.class, this, "isAsync", callback != null);
    }

    @Implementation
    @Override
    protected MediaFormat getOutputFormat() {
        return getInputFormat();
    }

    @Implementation
    protected MediaFormat getOutputFormat(int index) {
        return getInputFormat();
    }
}
