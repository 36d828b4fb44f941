/*
 * Reads a probe reply whose root element is either probeError or probeResponse; both are parsed by
 * the same body reader into the same fields. The body must start with a timestamp and may then
 * carry a params block, a detect block and delay_reconnect elements. Code 2 is required on an
 * element's opening and 3 on its closing, and a closing event from next() ends each loop.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class ProbeResponse {

	/**
	 * A value of -1 marks a parameter that the reply did not send; delayReconnect defaults to 0.
	 */
	public ProbeResponse() {
		period = -1;
		valid = -1;
		probe = -1;
		decFactor = -1F;
		incFactor = -1F;
		retryCount = -1;
		delayReconnect = 0L;
	}

	public final short getPeriod() {
		return period;
	}

	public final int getValid() {
		return valid;
	}

	public final short getProbe() {
		return probe;
	}

	public final float getDecFactor() {
		return decFactor;
	}

	public final float getIncFactor() {
		return incFactor;
	}

	public final short getRetryCount() {
		return retryCount;
	}

	public final long getDelayReconnect() {
		return delayReconnect;
	}

	public final void parse(InputStream inputstream)
			throws IOException, XmlParseException {
		XmlParser2 xmlparser;
		(xmlparser = new XmlParser2()).parse(inputstream, "UTF-8");
		// The first next() moves onto the root element, and its name chooses which end tag is
		// required.
		xmlparser.next();
		if(RecordReader.objectsEqual("probeError", xmlparser.getName())) {
			xmlparser.require(2, null, "probeError");
			xmlparser.next();
			parseBody(xmlparser);
			xmlparser.require(3, null, "probeError");
		} else {
			xmlparser.require(2, null, "probeResponse");
			xmlparser.next();
			parseBody(xmlparser);
			xmlparser.require(3, null, "probeResponse");
		}
	}

	private void parseBody(XmlParser2 xmlparser)
			throws IOException, XmlParseException {
		xmlparser.require(2, null, "timestamp");
		String s = xmlparser.getText();
		// The timestamp is parsed only to check that it is numeric, and the value is thrown away.
		// Text that is not a number raises NumberFormatException.
		Long.parseLong(s);
		xmlparser.require(3, null, "timestamp");
		if(xmlparser.next() != 3) {
			xmlparser.require(2, null, "params");
			
			for(; xmlparser.next() != 3;) {
				xmlparser.require(2, null, null);
				String s1 = xmlparser.getName();
				String s2 = xmlparser.getText();
				// Unknown names are accepted and ignored. Both "valid" and "retry" write the valid
				// field, so whichever comes later wins. max_period is parsed and then discarded.
				if("period".equals(s1))
					period = Short.parseShort(s2);
				else
				if("max_period".equals(s1))
					Short.parseShort(s2);
				else
				if("valid".equals(s1))
					valid = Integer.parseInt(s2);
				else
				if("probe".equals(s1))
					probe = Short.parseShort(s2);
				else
				if("dec".equals(s1))
					decFactor = Float.parseFloat(s2);
				else
				if("inc".equals(s1))
					incFactor = Float.parseFloat(s2);
				else
				if("count".equals(s1))
					retryCount = Short.parseShort(s2);
				else
				if("retry".equals(s1))
					valid = Short.parseShort(s2);
				// Each parameter must close with its own name, so a parameter that contains nested
				// elements fails here.
				xmlparser.require(3, null, s1);
			}

			xmlparser.require(3, null, "params");
		}
		if(xmlparser.next() != 3) {
			xmlparser.require(2, null, "detect");
			// The children of detect are read and discarded.
			while(xmlparser.next() != 3) {
				xmlparser.require(2, null, null);
				String s3 = xmlparser.getName();
				String s4 = xmlparser.getText();
				xmlparser.require(3, null, s3);
			}
			xmlparser.require(3, null, "detect");
		}
		// Several delay_reconnect elements may follow, and the value of the last one is kept.
		while(xmlparser.next() != 3) {
			xmlparser.require(2, null, "delay_reconnect");
			String s5 = xmlparser.getText();
			delayReconnect = Long.parseLong(s5);
			xmlparser.require(3, null, "delay_reconnect");
		}
	}

	private float incFactor;
	private float decFactor;
	private int valid;
	private short period;
	private short probe;
	private short retryCount;
	private long delayReconnect;
}
