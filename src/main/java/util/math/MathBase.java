package util.math;

/**
 * Common base of the package's math helpers.
 */
abstract class MathBase {
}
