/*
 * Declares an empty final class with no fields or methods.
 */
package game.util;

public final class BufferPool {
}
