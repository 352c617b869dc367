/*
 * The parameter an executable ScriptCommand carries in its args slot; ScriptCommand.execute
 * requires one. No file of the tree builds one yet.
 */
package app.exec;

public final class ExecutionParam {
}
