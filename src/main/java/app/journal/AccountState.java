/*
 * The hover handler a ComponentDef keeps. It starts null, and no file of the tree sets or reads
 * one yet.
 */
package app.journal;

public final class AccountState {
}
