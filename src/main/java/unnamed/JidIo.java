package unnamed;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Reads and writes a Jid as its text: a UTF-16 field in Conv-BEB and a nullable string in stored
 * records. A null Jid is written as an empty field or an absent string, and reads back as null.
 */
public final class JidIo
{
	private JidIo()
	{
	}

	public static Jid readJid(String field, ConvBEBReader reader)
	{
		String text = FieldReader.readPrimary(field, reader);
		return text == null ? null : new Jid(text);
	}

	public static void writeJid(String field, ConvBEBWriter writer, Jid jid)
	{
		writer.writeUtf16String(field, jid == null ? null : jid.toString());
	}

	public static Jid readFrom(DataInput in) throws IOException
	{
		String text = FileUtil.readNullableString(in);
		return text == null ? null : new Jid(text);
	}

	public static void writeTo(DataOutput out, Jid jid) throws IOException
	{
		FileUtil.writeNullableString(jid == null ? null : jid.toString(), out);
	}
}
