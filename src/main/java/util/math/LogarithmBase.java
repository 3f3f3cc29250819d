package util.math;

class LogarithmBase extends MathBase {
   // Undefined (NaN) for non-positive bases and for base 1.
   public static double computeLogarithm(double value, double base) {
      // Change of base: value 8 with base 2 gives 3.0; negative values give NaN.
      return !(base <= 0.0) && base != 1.0 ? Math.log(value) / Math.log(base) : Double.NaN;
   }
}
