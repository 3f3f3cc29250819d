/*
 * Fade-out gain curve computed as minus half the base-10 logarithm of the fraction elapsed.
 */
package app.audio;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;
import kotlin.math.MathKt;

final class FadeOutCurve extends Lambda implements Function1 {
    final long offsetMs;
    final long lengthMs;

    FadeOutCurve(long offsetMs, long lengthMs) {
        super(1);
        this.offsetMs = offsetMs;
        this.lengthMs = lengthMs;
    }

    @Override
    public Object invoke(Object time) {
        return this.invoke(((Number) time).longValue());
    }

    public final Double invoke(long timeMs) {
        double ratio = (double) (this.offsetMs + timeMs) / this.lengthMs;
        // Examples: ratio 1 gives 0, ratio 0.1 gives 0.5 and ratio 0.01 gives 1.
        return MathKt.log(ratio, 10.0) * 20.0 / -40.0;
    }
}
