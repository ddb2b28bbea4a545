/*
 * Shows an error message and its stack trace in a Swing window. The window is built lazily on the
 * event dispatch thread the first time setVisible is called. Its report button writes a zip on a
 * background daemon thread and posts progress and the result back to the event thread. The
 * window's close box and its Close/Exit button both go through close(), which disposes the window
 * and, when a latch was given, starts a thread that waits for the latch before ending the process
 * with status 1. Without a display, setVisible logs the error instead and, on a show request with
 * a latch, goes straight to close() so the process still exits.
 */
package zenratia.client;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GraphicsEnvironment;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  A desktop window that shows an error message and its stack trace and
 *  can pack up a report zip of the log, the system info and the log's
 *  errors.  When given a latch, the window is the last thing left of a
 *  failed program: closing it waits for the latch (the game systems
 *  shutting down) and then exits.
 */
public class ErrorDialog {

    static Logger log = LoggerFactory.getLogger(ErrorDialog.class);

    /**
     * Both paths are relative to the working directory, and the report includes each file only if
     * it exists when the zip is written.
     */
    public static final File LOG_FILE = new File("zenratia.log");
    public static final File SYSTEM_INFO = new File("system-info.txt");

    private final String message;
    private final Throwable error;
    /**
     * A null latch makes this a plain window. A non-null latch makes closing it end the process
     * once the latch reaches zero, and it also picks the button label.
     */
    private final CountDownLatch canExit;
    /**
     * Stays null until the first setVisible on a display. Headless runs never create it, which is
     * why close() checks for null.
     */
    private JFrame frame;

    public ErrorDialog( String message, Throwable error, CountDownLatch canExit ) {
        this.message = message;
        this.error = error;
        this.canExit = canExit;
    }

    public void setVisible( boolean visible ) {
        if( GraphicsEnvironment.isHeadless() ) {
            log.error("No display for the error dialog:" + message, error);
            if( canExit != null && visible ) {
                close();
            }
            return;
        }
        // Swing components must be built and changed on the event dispatch thread, so both the
        // lazy creation and the visibility change are queued there, and setVisible can be called
        // from any thread.
        SwingUtilities.invokeLater(() -> {
            if( frame == null ) {
                frame = createFrame();
            }
            frame.setVisible(visible);
        });
    }

    protected String getStackTrace() {
        // With no throwable the trace is empty, so the text area and the report's errors text show
        // nothing after the message.
        if( error == null ) {
            return "";
        }
        StringWriter sw = new StringWriter();
        // printStackTrace writes the whole chain, causes included, into the string buffer.
        error.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    protected JFrame createFrame() {
        JFrame result = new JFrame("Zenratia Error");
        // DO_NOTHING_ON_CLOSE stops the close box from just hiding the frame and hands the event
        // to the listener. The close box then takes the same path as the button, latch wait and
        // exit included.
        result.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        result.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing( WindowEvent e ) {
                close();
            }
        });

        // The label renders HTML, so the message is escaped first. Otherwise '<' or '&' in it
        // would be read as markup and its line breaks would be lost.
        result.add(new JLabel("<html>An error occurred:<br>" + escape(message) + "</html>"), BorderLayout.NORTH);

        JTextArea trace = new JTextArea(getStackTrace());
        trace.setEditable(false);
        JScrollPane scroll = new JScrollPane(trace);
        // Gives the trace area a fixed 800x400 preferred size so pack() yields a readable window
        // even for a very long trace; scrolling covers the rest.
        scroll.setPreferredSize(new Dimension(800, 400));
        result.add(scroll, BorderLayout.CENTER);

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        JProgressBar progress = new JProgressBar(0, 100);
        // Shown only while a report is being written.
        progress.setVisible(false);
        buttons.add(progress);

        JButton report = new JButton("Generate Report");
        report.addActionListener(e -> {
            // Disabled so a second click can't start another report while one runs. The done
            // callback turns it back on.
            report.setEnabled(false);
            progress.setVisible(true);
            // The zip is written off the event thread so the window keeps responding. Each
            // progress value and the final message are posted back with invokeLater because Swing
            // components may only be touched on that thread.
            Thread t = new Thread(() -> generateReportZip(
                    p -> SwingUtilities.invokeLater(() -> progress.setValue(p)),
                    (msg, ex) -> SwingUtilities.invokeLater(() -> {
                        progress.setVisible(false);
                        report.setEnabled(true);
                        // A null throwable means success and shows an information box; a failure
                        // shows an error box.
                        JOptionPane.showMessageDialog(result, msg, "Generate Report",
                                ex == null ? JOptionPane.INFORMATION_MESSAGE : JOptionPane.ERROR_MESSAGE);
                    })), "ErrorReport");
            // Marked daemon so an unfinished report never keeps the JVM alive on its own.
            t.setDaemon(true);
            t.start();
        });
        buttons.add(report);

        JButton close = new JButton(canExit == null ? "Close" : "Exit");
        close.addActionListener(e -> close());
        buttons.add(close);
        result.add(buttons, BorderLayout.SOUTH);

        result.pack();
        result.setLocationRelativeTo(null);
        return result;
    }

    protected static String escape( String s ) {
        // String.valueOf turns a null message into the text "null" instead of throwing. '&' must
        // be replaced first, or the "&lt;" made next would become "&amp;lt;". For example, "a<b"
        // followed by a newline and "c" becomes "a&lt;b<br>c".
        return String.valueOf(s).replace("&", "&amp;").replace("<", "&lt;").replace("\n", "<br>");
    }

    /**
     *  Closes the window.  With a latch, waits on another thread for the
     *  program to finish shutting down and then exits.
     */
    protected void close() {
        if( frame != null ) {
            // The window goes away at once, before the thread that may wait a long time for
            // shutdown is started.
            frame.dispose();
        }
        if( canExit == null ) {
            return;
        }
        // The wait runs on its own thread because blocking the event thread would freeze every
        // Swing window until the latch is counted down.
        Thread t = new Thread(() -> {
            try {
                canExit.await();
            } catch( InterruptedException e ) {
                log.error("Interrupted waiting for shutdown", e);
            }
            System.exit(1);
        }, "ErrorDialogExit");
        t.start();
    }

    /**
     *  Writes a report zip to the working directory with the log file,
     *  the system info, and the errors found in the log together with
     *  this dialog's error.  Runs on the calling thread; progress gets
     *  percentages and done gets the result message and any failure.
     */
    public void generateReportZip( Consumer<Integer> progress, BiConsumer<String, Throwable> done ) {
        // The stamp is year, month and day, then hour, minute and second, so reports made in
        // different seconds never overwrite each other.
        String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date());
        File zip = new File("zenratia-report-" + stamp + ".zip");
        try {
            progress.accept(0);
            StringBuilder errors = new StringBuilder();
            // The dialog's own error comes first, then the errors found in the log, all in one
            // text entry.
            errors.append("Error: ").append(message).append("\n").append(getStackTrace()).append("\n");
            // The log is parsed before the zip is opened, so a failure here leaves no zip file
            // behind.
            if( LOG_FILE.exists() ) {
                LogParser parser = new LogParser();
                parser.parse(LOG_FILE);
                errors.append("Errors in ").append(LOG_FILE.getName()).append(":\n");
                for( String s : parser.getErrors() ) {
                    errors.append(s).append("\n");
                }
            }
            // Progress steps are fixed rather than measured in bytes: 0 at the start, 25 after
            // parsing, 50 after the errors entry, 75 after the log, and 100 once the zip is
            // closed.
            progress.accept(25);
            // try-with-resources closes the zip before success is reported, so the reported file
            // is complete.
            try( ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip)) ) {
                addEntry(out, "errors.txt", errors.toString().getBytes(StandardCharsets.UTF_8));
                progress.accept(50);
                // The existence check is repeated here, and a missing log or system-info file is
                // simply left out of the zip.
                if( LOG_FILE.exists() ) {
                    addEntry(out, LOG_FILE.getName(), Files.readAllBytes(LOG_FILE.toPath()));
                }
                progress.accept(75);
                if( SYSTEM_INFO.exists() ) {
                    addEntry(out, SYSTEM_INFO.getName(), Files.readAllBytes(SYSTEM_INFO.toPath()));
                }
            }
            progress.accept(100);
            done.accept("Report written to:\n" + zip.getAbsolutePath(), null);
        } catch( IOException | RuntimeException e ) {
            done.accept("Error writing report:" + zip.getAbsolutePath(), e);
        }
    }

    /**
     * Each entry is opened, written in full from a byte array and closed before the next one
     * starts, so every file is read whole into memory first.
     */
    protected void addEntry( ZipOutputStream out, String name, byte[] data ) throws IOException {
        out.putNextEntry(new ZipEntry(name));
        out.write(data);
        out.closeEntry();
    }
}
