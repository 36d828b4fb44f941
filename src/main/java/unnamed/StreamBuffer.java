/*
 * State for moving bytes from a Source into an output array, with counters for the bytes copied
 * and the space left. transform and read delegate to the attached transformer or source.
 */
package unnamed;

public final class StreamBuffer
{

    public StreamBuffer()
    {
        queue = new Adler32Checksum();
    }

    public final int transform(int i)
    {
        // -2 signals that no transformer is attached.
        if(transformer == null)
            return -2;
        else
            return Transformer.transform(this, i);
    }

    public final int read(int i)
    {
        // -2 signals that no source is attached.
        if(source == null)
            return -2;
        else
            return source.read(this, i);
    }

    // Moves pending bytes from the source into the output buffer
    final void copyFromSource()
    {
        int i;
        // Copies the smaller of what the source holds and the space left; for example, 100 pending
        // with 30 remaining copies 30 and leaves 70 in the source.
        if((i = source.count) > remaining)
            i = remaining;
        if(i == 0)
            return;
        if(source.data.length > source.position && buffer.length > offset && source.data.length >= source.position + i)
        {
            byte target[] = buffer;
            int targetOffset = offset;
        }
        System.arraycopy(source.data, source.position, buffer, offset, i);
        // The output offset and the source position both advance by the copied count, and
        // remaining and source.count shrink by it.
        offset = offset + i;
        source.position = source.position + i;
        bytesCopied = bytesCopied + (long)i;
        remaining = remaining - i;
        source.count = source.count - i;
        // Once the source is drained, its position resets to 0 so that its next data fills from
        // the start.
        if(source.count == 0)
            source.position = 0;
    }

    public byte tempBuffer[];
    public int limit;
    public int length;
    public long size;
    public byte buffer[];
    public int offset;
    public int remaining;
    public long bytesCopied;
    public String name;
    Source source;
    Transformer transformer;
    public long timestamp;
    Adler32Checksum queue;
}
