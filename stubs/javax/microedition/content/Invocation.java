/*
 * Stand-in for JSR-211's javax.microedition.content.Invocation: a request to a content handler,
 * chosen by ID or by type, with a URL and arguments.
 */
package javax.microedition.content;

public class Invocation {

	String type;
	String id;
	String url;
	String[] args = new String[0];

	public Invocation() {
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setID(String id) {
		this.id = id;
	}

	public void setURL(String url) {
		this.url = url;
	}

	public void setArgs(String[] args) {
		this.args = args == null ? new String[0] : args;
	}
}
