/*
 * Fade-in gain curve that squares the fraction of the fade elapsed.
 */
package app.audio;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

final class FadeInCurve extends Lambda implements Function1 {
    final long offsetMs;
    final long lengthMs;

    FadeInCurve(long offsetMs, long lengthMs) {
        super(1);
        this.offsetMs = offsetMs;
        this.lengthMs = lengthMs;
    }

    @Override
    public Object invoke(Object time) {
        return this.invoke(((Number) time).longValue());
    }

    public final Double invoke(long timeMs) {
        // Example: offset 0 and length 1000 give 0.25 at 500 ms.
        double ratio = (double) (this.offsetMs + timeMs) / this.lengthMs;
        return ratio * ratio;
    }
}
