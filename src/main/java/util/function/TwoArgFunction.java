/*
 * A generic function type that takes two separately typed arguments and returns one result.
 */
package util.function;

public interface TwoArgFunction<T1, T2, R> {
   R apply(T1 first, T2 second);
}
