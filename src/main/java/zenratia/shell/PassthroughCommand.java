package zenratia.shell;

import zenratia.net.client.GameSessionClientService;

/**
 *  A command that the server runs: the command line is sent to the
 *  server's shell through the game session and the server's output comes
 *  back as console messages.
 */
public class PassthroughCommand extends AbstractShellCommand {

    private GameSessionClientService session;
    private String name;

    public PassthroughCommand( GameSessionClientService session, String name, String[] help ) {
        // Each help line becomes one line of the help text; Help indents the lines after the
        // first.
        super(String.join("\n", help));
        this.session = session;
        this.name = name;
    }

    @Override
    public Object execute( CommandShell shell, String args ) {
        // The line is rebuilt from the name this command was made with. Without arguments only the
        // name is sent.
        session.executeShell(args.isEmpty() ? name : name + " " + args);
        return null;
    }
}
