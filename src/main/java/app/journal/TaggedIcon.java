/*
 * An icon entry of the lists DeviceKeyUtil.pairAsList, tripleAsList and quadAsList build; those
 * lists only hold the entries, and no caller reads a member of one.
 */
package app.journal;

public final class TaggedIcon {
}
