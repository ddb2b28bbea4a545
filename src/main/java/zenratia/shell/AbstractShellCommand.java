package zenratia.shell;

/**
 *  A command of a CommandShell with its help text.
 */
public abstract class AbstractShellCommand {

    /**
     * May be null. Help then lists the command's name alone.
     */
    private String help;

    protected AbstractShellCommand( String help ) {
        this.help = help;
    }

    /**
     *  Returns the help text shown by the shell's help command.
     */
    public String getHelp() {
        return help;
    }

    /**
     *  Runs the command with the rest of the command line (trimmed, empty
     *  when there is none) and returns its result, which may be null.
     */
    public abstract Object execute( CommandShell shell, String args );
}
