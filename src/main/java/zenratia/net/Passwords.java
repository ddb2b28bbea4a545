package zenratia.net;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 *  The hashing that the login uses so that passwords never cross the
 *  wire as they were typed: see AccountSession.
 */
public final class Passwords {

    private Passwords() {
    }

    /**
     *  Returns the SHA-256 of the parts joined with ':' as lower case hex.
     */
    public static String hash( String... parts ) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // All parts go through one digest joined by ':', so hash("a:b") and hash("a", "b")
            // give the same result.
            byte[] bytes = digest.digest(String.join(":", parts).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for( byte b : bytes ) {
                // Masking keeps negative bytes from sign-extending, so each byte gives exactly two
                // digits: 32 bytes give 64 characters.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch( NoSuchAlgorithmException e ) {
            throw new RuntimeException("SHA-256 is not available", e);
        }
    }
}
