package zenratia.shell;

import com.simsilica.net.client.ChatClientService;

import java.util.List;

/**
 *  Lists the players that are in the chat, which is every player that
 *  is logged in.
 */
public class ChatWho extends AbstractShellCommand {

    private ChatClientService chat;

    public ChatWho( ChatClientService chat ) {
        super("Lists the players who are online.");
        this.chat = chat;
    }

    @Override
    public Object execute( CommandShell shell, String args ) {
        // The arguments are ignored. The list is also returned as the result, so callers of
        // execute() can use the names.
        List<String> names = chat.getPlayerNames();
        shell.echo("Online (" + names.size() + "):");
        for( String name : names ) {
            shell.echo("  " + name);
        }
        return names;
    }
}
