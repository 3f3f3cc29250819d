/*
 * Each method wraps one primitive in a newly allocated wrapper through its constructor, so every
 * call returns a distinct object rather than a cached instance.
 */
package util.boxing;

public final class Boxing {
   public static Object boxBoolean(boolean value) {
      return new Boolean(value);
   }

   public static Object boxByte(byte value) {
      return new Byte(value);
   }

   public static Object boxDouble(double value) {
      return new Double(value);
   }

   public static Object boxFloat(float value) {
      return new Float(value);
   }

   public static Object boxInt(int value) {
      return new Integer(value);
   }

   public static Object boxLong(long value) {
      return new Long(value);
   }
}
