/*
 * Connects the in-game console to a local command shell, the server shell and chat. Initialization
 * fetches the game session and chat services, registers the local commands, and sends local shell
 * output in cyan and server console messages in green to the message view. Enabling swaps the
 * console's command entry for one that dispatches by first character and adds the chat-console key
 * delegate; disabling undoes both and restores the previous entry. Incoming chat is shown with the
 * sender's name, NPC names are translated through npcAliases, and a sound plays.
 */
package zenratia.client.view.input;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.math.ColorRGBA;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.input.InputMapper;
import com.simsilica.net.ChatSessionListener;
import com.simsilica.net.client.ChatClientService;
import com.simsilica.state.CommandConsoleState;
import com.simsilica.state.CommandEntry;
import com.simsilica.state.MessageState;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import zenratia.client.MainGameFunctions;
import zenratia.client.net.ConnectionState;
import zenratia.client.sound.SoundState;
import zenratia.net.DefaultGameSessionListener;
import zenratia.net.client.GameSessionClientService;
import zenratia.shell.ChatWho;
import zenratia.shell.CommandShell;
import zenratia.shell.Echo;
import zenratia.shell.Help;
import zenratia.shell.PassthroughCommand;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ShellState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(ShellState.class);

    /**
     * Sound name registered in initialize and played for every chat line that is shown.
     */
    public static final String SOUND_NEW_CHAT = "New Chat";
 
    private GameSessionClientService session;
    private CommandEntry originalCommandEntry;
    private ChatClientService chatService;
    private ChatObserver chatObserver = new ChatObserver();
    private ShellOutputObserver outputObserver = new ShellOutputObserver(); 
    private CommandShell clientShell = new CommandShell();
    private SoundState sounds;
    /**
     * Maps NPC chat names to displayed names and is filled by outside callers through
     * getNpcAliases; NPC messages with no entry are not shown.
     */
    private Map<String,String> npcAliases = new ConcurrentHashMap<>();
    
    public ShellState() {
    }
 
    public CommandShell getClientShell() {
        return clientShell;
    }   
    
    public Map<String,String> getNpcAliases() {
        return npcAliases;
    }
    
    @Override
    protected void initialize( Application app ) {
 
        // The true flag makes getState fail if ConnectionState is missing; the second lookup
        // relies on this first one having succeeded.
        session = getState(ConnectionState.class, true).getService(GameSessionClientService.class);
        chatService = getState(ConnectionState.class).getService(ChatClientService.class);
        session.addGameSessionListener(outputObserver);
        
        clientShell.setOutput((line)->getState(MessageState.class).addMessage(line, ColorRGBA.Cyan));
        clientShell.addCommand("help", new Help());
        clientShell.addCommand("echo", new Echo());
        clientShell.addCommand("who", new ChatWho(chatService));
        clientShell.addCommand("ping", new PassthroughCommand(session, "ping",
                                                              new String[] { "- Shows stats about this client connection." }));
        
        // Stores the connection state in the shell under the key connection.
        clientShell.put("connection", getState(ConnectionState.class) );
        
        sounds = getState(SoundState.class, true);
        
        sounds.registerSound(SOUND_NEW_CHAT, "Sounds/Effects/sh-blink.ogg");
    }

    @Override
    protected void cleanup( Application app ) {
        session.removeGameSessionListener(outputObserver);
    }

    @Override
    protected void onEnable() {
        CommandConsoleState console = getState(CommandConsoleState.class, true);
        // Kept so that onDisable can put the console back as it was.
        originalCommandEntry = console.getCommandEntry();
        console.setCommandEntry(new GameCommandEntry());
        
        chatService.addChatSessionListener(chatObserver);  
        InputMapper inputMapper = GuiGlobals.getInstance().getInputMapper();
        inputMapper.addDelegate(MainGameFunctions.F_CHAT_CONSOLE, console, "toggleConsole");        
    }

    @Override
    protected void onDisable() {
        // Undoes onEnable in reverse order.
        CommandConsoleState console = getState(CommandConsoleState.class, true);
        InputMapper inputMapper = GuiGlobals.getInstance().getInputMapper();
        inputMapper.removeDelegate(MainGameFunctions.F_CHAT_CONSOLE, console, "toggleConsole");
        chatService.removeChatSessionListener(chatObserver);
        console.setCommandEntry(originalCommandEntry);
    }

    private class GameCommandEntry implements CommandEntry {
        private String lastCommand;
        
        @Override
        public boolean runCommand( String cmd ) {
            // Anything without a command prefix is just chat
            if( cmd.length() == 0 ) {
                return false;
            }            
            switch( cmd.charAt(0) ) {
                case '/':
                    // Client-side command
                    log.info("local cmd:" + cmd.substring(1));
                    try {
                        clientShell.execute(cmd.substring(1));
                    } catch( Exception e ) {
                        log.error("Error running command:" + cmd, e);
                        getState(MessageState.class).addMessage(e.getMessage(), ColorRGBA.Red);                        
                    }
                    lastCommand = cmd;
                    return true;
                case '~':
                    // Remote shell command
                    log.info("remote cmd:" + cmd.substring(1));
                    session.executeShell(cmd.substring(1));
                    lastCommand = cmd;
                    return true;
                case '.':
                    // lastCommand only ever holds '/' or '~' commands, so this recursion goes just
                    // one level deep.
                    if( lastCommand != null ) {
                        log.info("Running previous command:" + lastCommand);
                        return runCommand(lastCommand);
                    }
                    return false;                    
            }
            chatService.sendMessage(cmd);
            return false;
        }
    }

    private class ShellOutputObserver extends DefaultGameSessionListener {
    
        public void newConsoleMessage( String msg ) {
            getState(MessageState.class).addMessage(msg, ColorRGBA.Green);
        }        
    }
    
    private class ChatObserver implements ChatSessionListener {
        
        @Override
        public void playerJoined(int clientId, String playerName) {
            log.info("playerJoined(" + clientId + ", " + playerName + ")");
            getState(MessageState.class).addMessage(playerName + " has joined.", ColorRGBA.Yellow);
        }

        @Override
        public void newMessage(int clientId, String playerName, String message) {
            ColorRGBA color = ColorRGBA.White;
            // Client id -1 marks an NPC sender.
            if( clientId == -1 ) {
                // It's an NPC... localize the name
                playerName = npcAliases.get(playerName);
                if( playerName == null ) {
                    // Just don't display them
                    return;
                }
                color = ColorRGBA.Cyan;
            }
            
            getState(MessageState.class).addMessage(playerName + ">" + message, color);
            // The sound is queued onto the application's update thread rather than played inside
            // the listener callback.
            getApplication().enqueue(()->sounds.playEffect(SOUND_NEW_CHAT));
        }

        @Override
        public void playerLeft(int clientId, String playerName) {
            log.info("playerLeft(" + clientId + ", " + playerName + ")");
            getState(MessageState.class).addMessage(playerName + " has left.", ColorRGBA.Yellow);
        }        
    }

}
