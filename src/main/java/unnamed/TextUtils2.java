/*
 * Static string helpers: substring replacement, splitting on one character, joining with a glue
 * string, removing given characters or spaces, and reducing an address to a host part.
 */
package unnamed;

import java.util.Vector;

public class TextUtils2 {

    int f,s,t,fo,fi = 0;

    TextUtils2(int f, int s, int t, int fo, int fi) {
        this.f = f;
        this.s = s;
        this.t = t;
        this.fo = fo;
        this.fi = fi;
    }
    public TextUtils2() {
    }

    /**
     * Copies the text between matches and appends replace for each one; searching resumes one
     * character after the start of a match. Trace: a-b-c with - replaced by + gives a, +, b, +,
     * then the tail c, so a+b+c.
     */
    public static String replaceAll(String src, String search, String replace) {
        int exclen = search.length();
        int chk = -exclen;
        int idx = src.indexOf(search);
        StringBuffer buffer = new StringBuffer();
        while (idx != -1) {
            buffer.append(src.substring(chk + exclen, idx));
            buffer.append(replace);
            if (idx + 1 >= src.length()) break;
            chk = idx;
            idx = src.indexOf(search, idx + 1);
        }
        if (idx == -1 && chk < src.length())
            buffer.append(src.substring(chk + exclen, src.length()));
        return buffer.toString();
    }

    /**
     * Always returns one more piece than there are separators, keeping empty pieces: a;;b gives a,
     * empty, b, and an empty string gives one empty piece; null gives null.
     */
    public static String[] split(String text, char chr) {
        if(text == null)
            return null;

        Vector chunks = new Vector(2);
        int previousIndex = 0;

        for(int i=0;i<text.length();i++)
            if(text.charAt(i) == chr) {
                chunks.addElement(text.substring(previousIndex,i));
                previousIndex = i+1;
            }

        chunks.addElement(text.substring(previousIndex));

        String[] output = new String[chunks.size()];
        chunks.copyInto(output);

        return output;
    }
    /**
     * A null element adds nothing, but its glue is still placed, so a, null, b joined with a comma
     * gives a,,b.
     */
    public static String join(String[] parts, String glue) {
        if(parts == null) {
            return null;
        } else {
            StringBuffer ret = new StringBuffer();

            for(int i = 0; i < parts.length; ++i) {
                if(i > 0) {
                    ret.append(glue);
                }

                if(parts[i] != null) {
                    ret.append(parts[i]);
                }
            }

            return ret.toString();
        }
    }

    public static String joinWithChar(String[] parts, char glue) {
        return join(parts, (new Character(glue)).toString());
    }


    /**
     * The range check uses the first and last entries of rem after sorting, and rem is scanned
     * only for characters inside that range. The buffer is created at the first removed character,
     * so the same string instance is returned when nothing is removed; an empty rem throws.
     */
    public static String removeChars(String str, char[] rem) {
        MiscUtils.sortChars(rem);
        char rstart = rem[0];
        char rend = rem[rem.length - 1];
        StringBuffer ret = null;

        for(int i = 0; i < str.length(); ++i) {
            char chr = str.charAt(i);
            boolean found = false;
            if(chr >= rstart && chr <= rend) {
                for(int j = 0; j < rem.length; ++j) {
                    if(rem[j] == chr) {
                        found = true;
                        break;
                    }
                }
            }

            if(found) {
                if(ret == null) {
                    ret = new StringBuffer();
                    ret.append(str.substring(0, i));
                }
            } else if(ret != null) {
                ret.append(chr);
            }
        }

        if(ret != null) {
            return ret.toString();
        } else {
            return str;
        }
    }

    public static String removeSpaces(String str) {
        if(MiscUtils.isNotBlank(str)) {
            str = replaceAll(str, " ", "");
        }

        return str;
    }
    /**
     * Keeps the text after the last dot, cuts it at the first colon and strips spaces: a.b.c:9
     * gives c; blank input is returned unchanged.
     */
    public static String getHostname(String to_url) {
        if(MiscUtils.isNotBlank(to_url)) {
            String hostname = to_url;
            int at_pos;
            String http_user;
            // keep the part after the last '.', then cut off anything from ':'
            if(MiscUtils.isNotBlank(to_url) && (at_pos = hostname.indexOf(".")) >= 0) {
                http_user = hostname.substring(hostname.lastIndexOf('.') + 1);
                hostname = http_user.trim();
            }

            if(MiscUtils.isNotBlank(hostname) && (at_pos = hostname.indexOf(":")) >= 0) {
                http_user = hostname.substring(0, at_pos);
                hostname = http_user.trim();
            }

            to_url = removeSpaces(hostname);
        }

        return to_url;
    }
}
