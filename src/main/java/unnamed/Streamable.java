package unnamed;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Objects implementing this interface know how to write their fields to a
 * stream and how to read them back.
 */
public interface Streamable
{

  /**
   * Reads the fields from a stream.
   * @param source <code>DataInput</code> to read the fields from.
   *
   * @exception IOException if the fields cannot be read correctly
   * from <code>source</code>.
   */
  void readFields(DataInput source) throws IOException;

  /**
   * Writes the fields to a stream.
   * @param destination <code>DataOutput</code> to write the fields to.
   *
   * @exception IOException if the fields cannot be written correctly
   * to <code>destination</code>.
   */
  void writeFields(DataOutput destination) throws IOException;
}
