/*
 * Holds a count, an enabled flag and two untyped slots; createDefault gives an enabled command
 * with count 0, and execute derives a child command from the current one.
 */
package app.journal;

import app.exec.ExecutionParam;
import app.net.ScriptParam;
import app.util.Assertions;

public final class ScriptCommand {
    public int count;
    public boolean enabled;
    public Object args;
    public Object parent;

    public ScriptCommand(int count, boolean enabled, String args, String parent) {
        this.count = count;
        this.enabled = enabled;
        this.args = args;
        this.parent = parent;
    }

    public static ScriptCommand createDefault() {
        ScriptCommand command = new ScriptCommand();
        command.enabled = true;
        command.count = 0;
        return command;
    }

    /**
     * args must be an ExecutionParam or null, or the cast throws; the child points back to this
     * command, takes parent's ScriptParam array as args, copies count, and is enabled only if that
     * array is non-null and this command is enabled.
     */
    public ScriptCommand execute() {
        Assertions.require("execute parameter required", (ExecutionParam) this.args != null);
        ScriptParam[] childParams = (ScriptParam[]) this.parent;
        boolean canExecute = this.enabled;
        int count = this.count;

        ScriptCommand result = new ScriptCommand();
        result.parent = this;
        result.args = childParams;
        result.enabled = childParams != null && canExecute;
        result.count = count;
        return result;
    }

    public ScriptCommand() {
    }
}
