/*
 * Implements the shell's help command, echoing a header and then one line per command in name
 * order, from a sorted snapshot of the shell's commands.
 */
package zenratia.shell;

import java.util.Map;

/**
 *  Lists the shell's commands with their help.
 */
public class Help extends AbstractShellCommand {

    public Help() {
        super("Lists the commands.");
    }

    @Override
    public Object execute( CommandShell shell, String args ) {
        shell.echo("Commands:");
        for( Map.Entry<String, AbstractShellCommand> e : shell.getCommands().entrySet() ) {
            String help = e.getValue().getHelp();
            // Continuation lines of multi-line help, such as a passthrough command's joined lines,
            // get four spaces of indent; null help prints the name alone.
            shell.echo("  " + e.getKey() + (help == null ? "" : " " + help.replace("\n", "\n    ")));
        }
        return null;
    }
}
