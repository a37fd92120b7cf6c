/*
 * Tells a link which reply it awaits after a command.
 */
package pcmm;

/**
 * The kinds of reply the glasses give.
 */
public enum ReplyType {
    TIME, VERSION, ON_TIME, OFF_TIME, AD, YESNO, UNLOCK
}
