/*
 * Checks that MrvInputStream passes bytes through unchanged except for the character reference
 * &#32;, which comes out as the six ASCII characters backslash, u, 0, 0, 2, 0. The tests cover
 * single-byte reads, buffered reads, and a mix of both, and they check that the rewrite is never
 * lost, repeated or written past the caller's length.
 */
package beldetia.marvin.io.formats.cml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import org.junit.Test;

public class MrvInputStreamTest {

    private static MrvInputStream stream(byte[] data) throws IOException {
        return new MrvInputStream(new ByteArrayInputStream(data));
    }

    /** Reads the whole stream with single-byte reads, each byte as a char. */
    private static String readBytes(MrvInputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        // The loop ends only on -1, so a byte returned as a negative number would end it early;
        // the non-ASCII case below depends on this.
        for (int c = in.read(); c != -1; c = in.read()) {
            sb.append((char) c);
        }
        return sb.toString();
    }

    @Test
    public void bufferReadEndingInsideAnOldSpaceKeepsTheRestForTheNextRead() throws Exception {
        MrvInputStream in = stream("ab&#32;cd".getBytes("US-ASCII"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The two spare bytes after the requested length of 4 stay zero only if no read writes
        // past buf[3].
        byte[] buf = new byte[6];
        // The 9 input bytes become 10 output characters, and the expanded reference is longer than
        // one 4-byte read, so the stream has to hold back part of it for later calls.
        for (int n = in.read(buf, 0, 4); n != -1; n = in.read(buf, 0, 4)) {
            assertTrue(n <= 4);
            assertEquals(0, buf[4] | buf[5]);
            out.write(buf, 0, n);
        }
        assertEquals("ab\\u0020cd", out.toString("US-ASCII"));
    }

    @Test
    public void singleByteReadsGiveEachByteOnce() throws Exception {
        assertEquals("a&b", readBytes(stream("a&b".getBytes("US-ASCII"))));
        // Only the numeric reference is rewritten; &lt; passes through as its four literal
        // characters.
        assertEquals("&lt;\\u0020x", readBytes(stream("&lt;&#32;x".getBytes("US-ASCII"))));
        // A buffered read first takes a, b and &; then 0xff and 0xe9 must come back as 255 and
        // 233, each read once, and the & must not be examined again together with them.
        MrvInputStream in = stream(new byte[] {'a', 'b', '&', (byte) 0xff, (byte) 0xe9, 'x', 'y'});
        assertEquals(3, in.read(new byte[3], 0, 3));
        assertEquals("\u00ff\u00e9xy", readBytes(in));
    }
}
