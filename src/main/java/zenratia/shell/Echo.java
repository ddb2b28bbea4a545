package zenratia.shell;

/**
 *  Writes its arguments to the shell's output.
 */
public class Echo extends AbstractShellCommand {

    public Echo() {
        super("Writes its arguments to the output.");
    }

    @Override
    public Object execute( CommandShell shell, String args ) {
        // An empty argument string writes an empty line.
        shell.echo(args);
        return null;
    }
}
