/*
 * Stand-in for JSR-211's javax.microedition.content.ContentHandler: a MIDlet registered to handle
 * a content type (see Registry).
 */
package javax.microedition.content;

public interface ContentHandler {

	String getID();
}
