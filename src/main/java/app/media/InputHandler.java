/*
 * Declares an empty class; GameData keeps a static field of it.
 */
package app.media;

public final class InputHandler {
}
