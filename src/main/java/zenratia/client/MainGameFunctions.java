/*
 * Declares the input function ids and their default bindings. Eleven of them are in the "In Game"
 * group and three are ungrouped. initializeDefaultMappings maps a function only when it has no
 * mappings yet, so bindings that already exist are left alone. Main calls it once Lemur's globals
 * are initialized.
 */
package zenratia.client;

import com.jme3.input.KeyInput;
import com.simsilica.lemur.input.Button;
import com.simsilica.lemur.input.FunctionId;
import com.simsilica.lemur.input.InputMapper;

public class MainGameFunctions {

    public static final String IN_GAME = "In Game";
    public static final FunctionId F_IN_GAME_MENU = new FunctionId(IN_GAME, "Game Menu");
    public static final FunctionId F_IN_GAME_HELP = new FunctionId(IN_GAME, "In-Game Help");
    public static final FunctionId F_PLAYER_MENU = new FunctionId(IN_GAME, "Player Menu");
    public static final FunctionId F_CHAT_CONSOLE = new FunctionId(IN_GAME, "Chat");
    public static final FunctionId F_INVENTORY = new FunctionId(IN_GAME, "Player Inventory");
    public static final FunctionId F_PLAYER_EQUIPMENT = new FunctionId(IN_GAME, "Player Equipment");
    public static final FunctionId F_THIRD_PERSON = new FunctionId(IN_GAME, "Third Person");
    public static final FunctionId F_MAP = new FunctionId(IN_GAME, "Show Map");
    public static final FunctionId F_JOURNAL = new FunctionId(IN_GAME, "Show Journal");
    public static final FunctionId F_DETAIL = new FunctionId(IN_GAME, "Detail View");
    public static final FunctionId F_DEBUG_HUD = new FunctionId(IN_GAME, "Debug HUD");
    /**
     * Main binds this one to StatsAppState.toggleStats.
     */
    public static final FunctionId F_JME_STATS = new FunctionId("JME Frame Stats");
    public static final FunctionId F_TIME_DEBUG = new FunctionId("Time Debug");
    /**
     * Main binds this one to Main.forceToggleCursor.
     */
    public static final FunctionId F_CURSOR_RESET = new FunctionId("Forced Cursor Toggle");

    public static void initializeDefaultMappings( InputMapper inputMapper ) {

        // Help is mapped inside the game menu's check, so it gets F1 only when the game menu had
        // no mappings either.
        if( !inputMapper.hasMappings(F_IN_GAME_MENU) ) {
            inputMapper.map(F_IN_GAME_MENU, KeyInput.KEY_ESCAPE);
            // Several mappings on one function mean that any of these inputs triggers it.
            inputMapper.map(F_IN_GAME_MENU, Button.JOYSTICK_SELECT);
            inputMapper.map(F_IN_GAME_MENU, Button.JOYSTICK_BUTTON8);
            
            inputMapper.map(F_IN_GAME_HELP, KeyInput.KEY_F1);
        }

        if( !inputMapper.hasMappings(F_PLAYER_MENU) ) {
            inputMapper.map(F_PLAYER_MENU, KeyInput.KEY_TAB);
            // additional joystick key
            Button pad = new Button("joystick_14", "Button 14");
            inputMapper.map( F_PLAYER_MENU, pad );
        }

        if( !inputMapper.hasMappings(F_PLAYER_EQUIPMENT) ) {
            inputMapper.map(F_PLAYER_EQUIPMENT, KeyInput.KEY_E);
        }
        if( !inputMapper.hasMappings(F_INVENTORY) ) {
            inputMapper.map(F_INVENTORY, KeyInput.KEY_I);
        }
        if( !inputMapper.hasMappings(F_DETAIL) ) {
            inputMapper.map(F_DETAIL, KeyInput.KEY_F);
        }
        if( !inputMapper.hasMappings(F_MAP) ) {
            inputMapper.map(F_MAP, KeyInput.KEY_M);
        }
        if( !inputMapper.hasMappings(F_JOURNAL) ) {
            inputMapper.map(F_JOURNAL, KeyInput.KEY_J);
        }
        if( !inputMapper.hasMappings(F_CHAT_CONSOLE) ) {
            // Both Enter keys open the chat.
            inputMapper.map(F_CHAT_CONSOLE, KeyInput.KEY_RETURN);
            inputMapper.map(F_CHAT_CONSOLE, KeyInput.KEY_NUMPADENTER);
        }
        if( !inputMapper.hasMappings(F_THIRD_PERSON) ) {
            inputMapper.map(F_THIRD_PERSON, KeyInput.KEY_F5);
        }
        if( !inputMapper.hasMappings(F_DEBUG_HUD) ) {
            inputMapper.map(F_DEBUG_HUD, KeyInput.KEY_F9);
        }
        if( !inputMapper.hasMappings(F_JME_STATS) ) {
            inputMapper.map(F_JME_STATS, KeyInput.KEY_F10);
        }
        if( !inputMapper.hasMappings(F_TIME_DEBUG) ) {
            inputMapper.map(F_TIME_DEBUG, KeyInput.KEY_T);
        }
            
        if( !inputMapper.hasMappings(F_CURSOR_RESET) ) {
            // The first key is the primary and the rest are modifiers that must be held with it,
            // so all four keys have to be down together.
            inputMapper.map(F_CURSOR_RESET, 
                            KeyInput.KEY_LCONTROL, 
                            KeyInput.KEY_LSHIFT, 
                            KeyInput.KEY_TAB,
                            KeyInput.KEY_BACK );
        }
    }
}
