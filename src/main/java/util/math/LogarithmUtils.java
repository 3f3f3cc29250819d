/*
 * A public entry point that forwards to the inherited change-of-base logarithm unchanged.
 */
package util.math;

public final class LogarithmUtils extends LogarithmBase {
   public static double computeLogarithm(double v, double base) {
      return LogarithmBase.computeLogarithm(v, base);
   }
}
