package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Random;

/**
 * This class is used to build the probe request XML document
 */
public final class ProbeRequest {

	/**
	 * Create a new Probe Request instance
	 * @param mcc Mobile Country Code value of the connection
	 * @param mnc Mobile Network code value of the connection
	 * @param apn APN of the connection
	 * @param appId Application id which will be sent 
	 * @param appVersion Application version which will be sent
	 * @param seed The request id seed or 0 to generate it
	 * @param thisTime Time in milliseconds sent as the "this" state value
	 * @param goodTime Time in milliseconds sent as the "good" state value
	 * @param failTime Time in milliseconds sent as the "fail" state value
	 * @param count Sample probe count
	 * @throws ProbeException
	 */
	public ProbeRequest(String  mcc,String mnc,String apn, String appId, String appVersion, int seed, long thisTime, long goodTime, long failTime, int count) throws ProbeException {
		this.goodTime = 0L;
		this.failTime = 0L;
		this.thisTime = 0L;
		this.count = 0;
		if(apn == null || apn.trim().length() == 0)
			throw new ProbeException(2);
		if(mnc == null || mnc.trim().length() == 0)
			throw new ProbeException(8);
		if(mcc == null || mcc.trim().length() == 0)
			throw new ProbeException(7);
		if(seed == 0)
			generateId(new Random(System.currentTimeMillis()).nextInt());
		else
			generateId(seed);
		String nonce = null;
		if((nonce = makeNonce()) == null || nonce.trim().length() == 0)
			throw new ProbeException(9);
		this.nonce = nonce;
		timestamp = System.currentTimeMillis() / 1000L;
		this.apn = apn;
		this.mnc = Short.parseShort(mnc);
		this.mcc = Short.parseShort(mcc);
		this.appVersion = appVersion;
		this.appId = appId;
		this.thisTime = thisTime;
		this.goodTime = goodTime;
		this.failTime = failTime;
		this.count = count;
	}

	/**
	 * The id of the current request
	 *
	 * @return int Return the id of the current request
	 */
	public final int getId() {
		return id;
	}

	private void generateId(int seed) {
		id = Math.abs(seed);
	}

	/**
	 * Creates the Probe Request Message, with the signature if one is given
	 * @param outputStream
	 * @param xmlWriter
	 * @param signature
	 * @return The required message
	 * byte[] Return the created probe request message
	 * @throws IOException
	 */
	private byte[] buildRequest(ByteArrayOutputStream outputStream, XmlWriter xmlWriter, String signature)
	            throws IOException
	{
		if(signature != null)
			xmlWriter.writeDeclaration();
		xmlWriter.writeStartTag("probeRequest");
		xmlWriter.writeAttribute("xmlns", "http://omb.ovi.com/protocols/probe/v1_0");
		xmlWriter.writeAttribute("version", "1.0");
		xmlWriter.closeStartTag();
		xmlWriter.writeElement("nonce", nonce);
		xmlWriter.writeElement("timestamp", Long.toString(timestamp));
		xmlWriter.writeStartTag("appid");
		xmlWriter.writeAttribute("version", appVersion);
		
		String rmCode= MiscUtils.loadRmCode();
		xmlWriter.writeAttribute("rmcode", rmCode.substring(3));
		
		String sw = System.getProperty("microedition.platform");
		sw = MiscUtils.urlEncode(sw,true);

		xmlWriter.writeAttribute("sw",sw);
		xmlWriter.closeStartTag();
		xmlWriter.writeValue(appId);
		xmlWriter.writeEndTag("appid");
		xmlWriter.writeStartTag("state");
		xmlWriter.closeStartTag();
		xmlWriter.writeElement("id", Integer.toString(id));
		xmlWriter.writeElement("apn", apn);
		xmlWriter.writeElement("mcc", String.valueOf(mcc));
		xmlWriter.writeElement("mnc", String.valueOf(mnc));
		String s1;
		if((s1 = NetworkAddress.getLocalAddress2()) != null)
			xmlWriter.writeElement("ip", s1);
		xmlWriter.writeEndTag("state");
		xmlWriter.writeStartTag("capability");
		xmlWriter.closeStartTag();
		xmlWriter.writeValue("delay_reconnect");
		xmlWriter.writeEndTag("capability");
		xmlWriter.writeStartTag("signature");
		xmlWriter.writeAttribute("method", "RSA-SHA256");
		xmlWriter.closeStartTag();
		if(signature != null)
			xmlWriter.writeValue(signature);
		xmlWriter.writeEndTag("signature");
		xmlWriter.writeEndTag("probeRequest");
		xmlWriter.flush();
		return outputStream.toByteArray();
	}

	/**
	 * Creates the Probe Request Message, with the signature if one is given.
	 * The difference with the previous message is that the state also contains
	 * the count, this, good and fail values when they are not 0
 	 * @param outputStream
	 * @param xmlWriter
	 * @param signature
	 * @return The required message
	 * byte[] Return the created probe request message
	 * @throws IOException
	 */
	private byte[] buildDetailedRequest(ByteArrayOutputStream outputStream, XmlWriter xmlWriter, String signature)
	            throws IOException
	{
		if(signature != null)
			xmlWriter.writeDeclaration();
		xmlWriter.writeStartTag("probeRequest");
		xmlWriter.writeAttribute("xmlns", "http://omb.ovi.com/protocols/probe/v1_0");
		xmlWriter.writeAttribute("version", "1.0");
		xmlWriter.closeStartTag();
		xmlWriter.writeElement("nonce", nonce);
		xmlWriter.writeElement("timestamp", Long.toString(timestamp));
		xmlWriter.writeStartTag("appid");
		xmlWriter.writeAttribute("version", appVersion);
		String rmCode= MiscUtils.loadRmCode();
		xmlWriter.writeAttribute("rmcode", rmCode.substring(3));
		
		String sw = System.getProperty("microedition.platform");
		sw = MiscUtils.urlEncode(sw,true);
		
		xmlWriter.writeAttribute("sw",sw);
		xmlWriter.closeStartTag();
		xmlWriter.writeValue(appId);
		xmlWriter.writeEndTag("appid");
		xmlWriter.writeStartTag("state");
		xmlWriter.closeStartTag();
		xmlWriter.writeElement("id", Integer.toString(id));
		if(count != 0)
			xmlWriter.writeElement("count", Integer.toString(count));
		xmlWriter.writeElement("apn", apn);
		xmlWriter.writeElement("mcc", String.valueOf(mcc));
		xmlWriter.writeElement("mnc", String.valueOf(mnc));
		String s1;
		if((s1 = NetworkAddress.getLocalAddress2()) != null)
			xmlWriter.writeElement("ip", s1);
		if(thisTime != 0L)
			xmlWriter.writeElement("this", String.valueOf(thisTime / 1000L));
		if(goodTime != 0L)
			xmlWriter.writeElement("good", String.valueOf(goodTime / 1000L));
		if(failTime != 0L)
			xmlWriter.writeElement("fail", String.valueOf(failTime / 1000L));
		xmlWriter.writeEndTag("state");
		xmlWriter.writeStartTag("capability");
		xmlWriter.closeStartTag();
		xmlWriter.writeValue("delay_reconnect");
		xmlWriter.writeEndTag("capability");
		xmlWriter.writeStartTag("signature");
		xmlWriter.writeAttribute("method", "RSA-SHA256");
		xmlWriter.closeStartTag();
		if(signature != null)
			xmlWriter.writeValue(signature);
		xmlWriter.writeEndTag("signature");
		xmlWriter.writeEndTag("probeRequest");
		xmlWriter.flush();
		return outputStream.toByteArray();
	}

	/**
	 * Converts the probe request to a byte array
	 *
	 * @return 
	 * byte[] Return the probe request message
	 */
	public final byte[] toBytes(boolean detailed) {
		byte[] arrayOfByte = null;
		ByteArrayOutputStream outputStream1= null;
		XmlWriter xmlWriter1= null;
		
		try {
			outputStream1 = new ByteArrayOutputStream();
		    xmlWriter1 = new XmlWriter(outputStream1, "UTF-8");
		    byte[] message = null;
		    if(detailed)
					message = buildDetailedRequest(outputStream1, xmlWriter1, null);
				else
				    message = buildRequest(outputStream1, xmlWriter1, null);
				String signature = KeyedDecoder.decryptToString(message);
				FileUtil.closeQuietly(outputStream1);
				FileUtil.closeQuietly(xmlWriter1);
				outputStream1 = null;
				xmlWriter1= null;
			
				outputStream1 = new ByteArrayOutputStream();
				xmlWriter1 = new XmlWriter(outputStream1, "UTF-8");
				if(detailed)
					arrayOfByte = buildDetailedRequest(outputStream1, xmlWriter1, signature);
				else
					arrayOfByte = buildRequest(outputStream1, xmlWriter1, signature);
		} catch(Exception _ex) {
			return null;
		} finally {
			FileUtil.closeQuietly(xmlWriter1);
			FileUtil.closeQuietly(outputStream1);
		}
		
		return arrayOfByte;
	}

	/**
	 * Creates a random nonce, base64 encoded with '+' replaced by '-'
	 *
	 * @return The nonce which should identify the packet
	 * String Return a base64 encoded nonce
	 */
	private static final String makeNonce() {
		String nonce = null;
		byte nonceBytes[] = new byte[21];
		RandomGenerator drng = new SeededRandom(new ByteBuffer());
		drng.setSeed(System.currentTimeMillis());
		drng.nextBytes(nonceBytes);
		try {
			nonce = Base64.encode(nonceBytes, false);
		} catch(IOException _ex) {
			return null;
		}
		nonce = nonce.replace('+', '-');
		return nonce;
	}

	private int count;
	private long timestamp;
	private int id;
	private String appVersion;
	private String appId;
	private String apn;
	private short mcc;
	private short mnc;
	private String nonce;
	private long thisTime;
	private long goodTime;
	private long failTime;
	
}
