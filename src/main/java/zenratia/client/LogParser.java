/*
 * Pulls ERROR entries out of a log file. A line that fits the timestamped pattern starts a new
 * entry, and lines that do not fit, such as stack trace lines, are appended to the open ERROR
 * entry until the next matching line. Entries accumulate across calls to parse, and getErrors
 * returns them as strings.
 */
package zenratia.client;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogParser {

    static Logger log = LoggerFactory.getLogger(LogParser.class);

    /**
     * Group 3 is the word just before the whitespace and "[" and is read as the level. For
     * "12:30:01,123 main zenratia.Foo ERROR [x] msg", the groups are "main", "zenratia.Foo" and
     * "ERROR".
     */
    private Pattern logPattern = Pattern.compile("^[\\d:,]+ (.*?) (.+?) (\\w+?)\\s+\\[.*");

    private List<StringBuilder> errors = new ArrayList<StringBuilder>();

    public LogParser() {
    }

    public List<String> getErrors() {
        List<String> results = new ArrayList<>();
        for( StringBuilder sb : errors ) {
            results.add(sb.toString());
        }
        return results;
    }

    public void parse( File f ) throws IOException {
        // Read as UTF-8; the try block closes the stream after the whole file is parsed.
        try( FileInputStream fIn = new FileInputStream(f) ) {
            InputStreamReader in = new InputStreamReader(fIn, StandardCharsets.UTF_8);
            parse( new BufferedReader(in) );
        }
    }

    public void parse( BufferedReader in ) throws IOException {
        String line = null;
        StringBuilder lastSection = null;
        while( (line = in.readLine()) != null ) {
            Matcher m = logPattern.matcher(line);
            if( m.matches() ) {
                if( "ERROR".equals(m.group(3)) ) {
                    lastSection = new StringBuilder(line);
                    errors.add(lastSection);
                    continue;
                } 
                // A matching line at any other level ends the open section, so its following lines
                // are dropped.
                lastSection = null;                
                continue;
            }
            // Lines before the first ERROR line, or after a non-error entry, are skipped.
            if( lastSection != null ) {
                // Continuation of multi-line
                lastSection.append("\n" + line);
            }
        }
        System.out.println("errors:" + errors);
    }

}
