/*
 * Exercises a command shell three ways: a registered local command receiving its argument text, an
 * unregistered name giving an error line and a null result, and a pass-through command that sends
 * its text to a real game server over loopback and waits for the server's console reply. The local
 * tests collect output by handing the shell a list's add method. The remote test builds a world in
 * a JUnit temporary directory, logs in with a fixed token and selects a new character before it
 * runs the command.
 */
package zenratia.shell;

import com.jme3.network.Client;
import com.jme3.network.Network;
import com.jme3.network.service.rmi.RmiClientService;
import com.jme3.network.service.rpc.RpcClientService;
import com.simsilica.net.client.ChatClientService;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import zenratia.net.AccountListener;
import zenratia.net.AccountSession;
import zenratia.net.DefaultGameSessionListener;
import zenratia.net.GameMessages;
import zenratia.net.client.AccountClientService;
import zenratia.net.client.GameSessionClientService;
import zenratia.server.GameServer;
import zenratia.world.WorldManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

public class CommandShellTest {

    @TempDir
    Path temp;

    @Test
    public void runsALocalCommandWithItsArguments() {
        List<String> output = new CopyOnWriteArrayList<>();
        CommandShell shell = new CommandShell();
        shell.setOutput(output::add);
        shell.addCommand("echo", new Echo());

        // Leading and trailing spaces and the run after the name are dropped, but the double space
        // between the two words must survive, so Echo is expected to get the raw text after the
        // command name rather than re-joined tokens.
        shell.execute("  echo   hello  world ");

        assertEquals(List.of("hello  world"), output);
    }

    @Test
    public void reportsAnUnknownCommand() {
        List<String> output = new CopyOnWriteArrayList<>();
        CommandShell shell = new CommandShell();
        shell.setOutput(output::add);
        shell.addCommand("echo", new Echo());

        // execute returns null for a name with no command, and the message joins "Unknown
        // command:" and the first word with no space; the argument "high" does not appear.
        assertNull(shell.execute("jump high"));

        assertEquals(List.of("Unknown command:jump"), output);
    }

    @Test
    public void passesARemoteCommandToTheSession() throws Exception {
        WorldManager world = WorldManager.createWorld(temp.resolve("world").toFile(), "Shell", 3);
        int port;
        // Port 0 lets the system pick a free loopback port; the socket closes at the end of the
        // block so the server can bind that number.
        try( ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()) ) {
            port = s.getLocalPort();
        }
        // The token supplier returns "token", the same value the listener sends as its credential
        // below, so the login is expected to succeed.
        GameServer server = new GameServer(world, () -> "token", InetAddress.getLoopbackAddress(), port, "Shell Test",
                                           Collections.emptyMap());
        server.start();
        // The one port number is given for both the TCP and the UDP connection.
        Client client = Network.connectToServer(GameMessages.GAME_NAME, GameMessages.PROTOCOL_VERSION,
                                                InetAddress.getLoopbackAddress().getHostAddress(), port, port);
        try {
            AccountClientService account = new AccountClientService();
            GameSessionClientService session = new GameSessionClientService();
            // These services are added before client.start(), so they are already registered when
            // the connection begins.
            client.getServices().addServices(new RpcClientService(), new RmiClientService(),
                                             account, session, new ChatClientService());
            BlockingQueue<Boolean> logins = new LinkedBlockingQueue<>();
            account.addAccountListener(new AccountListener() {
                // The server's challenge triggers the login; the salt and capabilities are ignored
                // and the only credential sent is the token.
                public void challenge( String salt, List<String> caps ) {
                    Map<String, Object> credentials = new HashMap<>();
                    credentials.put(AccountSession.KEY_TOKEN, "token");
                    account.login("tester", credentials);
                }
                // Queues each login result so the test thread can wait for it with a timeout.
                public void loginStatus( boolean loggedIn, String message ) {
                    logins.add(loggedIn);
                }
                public void accountStatus( boolean success, String message ) {
                }
            });
            BlockingQueue<String> console = new LinkedBlockingQueue<>();
            session.addGameSessionListener(new DefaultGameSessionListener() {
                public void newConsoleMessage( String msg ) {
                    console.add(msg);
                }
            });
            client.start();
            // poll returns null after 10 seconds without a result, so a failed or missing login
            // fails the assertion instead of hanging the test.
            assertEquals(Boolean.TRUE, logins.poll(10, TimeUnit.SECONDS));
            // Creates a character named "Shell Tester" and selects it, so the session has a
            // selected character when the command is sent.
            account.selectCharacter(account.createCharacter("Shell", "Tester"));

            CommandShell shell = new CommandShell();
            // This shell has no output sink set; the answer is expected through the console
            // listener instead.
            shell.addCommand("ping", new PassthroughCommand(session, "ping", new String[] { "- Pings." }));
            shell.execute("ping");

            String reply = console.poll(10, TimeUnit.SECONDS);
            assertNotNull(reply, "no answer from the server's shell");
            // The reply only has to begin with "Connection:" and the client's id, so any trailing
            // text is accepted; the reply itself is the failure message.
            assertTrue(reply.startsWith("Connection:" + client.getId()), reply);
        } finally {
            // Runs even when an assertion fails, closing the client, then the server, then the
            // world.
            client.close();
            server.close("Test done.");
            world.close();
        }
    }
}
