/*
 * Reads text lines from a byte stream, decoding it with the named charset through a
 * PrefetchInputStream that holds up to bufSize bytes.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

public final class LineReader extends InputStreamReader {

    public LineReader(InputStream in, String charsetName, int bufSize) throws UnsupportedEncodingException {
        super(new PrefetchInputStream(in, bufSize), charsetName);


    }


    /**
     * Either \r or \n ends a line, so "a\r\nb" gives "a", then "", then "b"; null comes back only
     * at end of stream when no characters are pending.
     */
    public final String readLine() throws IOException {
        StringBuffer sb = null;
        boolean done = false;
        while (!done) {
            int c = this.read();
            if (c == -1) {
                done = true;
                if ((sb == null) || (sb.length() == 0)) {
                    return null;
                }
            } else {
                if ((c == '\n') || (c == '\r')) {
                    done = true;
                } else {
                    if (sb == null) {
                        sb = new StringBuffer();
                    }
                    sb.append((char) c);
                }
            }
        }

        return (sb != null) ? sb.toString() : "";
    }
}
