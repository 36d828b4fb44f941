package unnamed;

/**
 * Pseudo-random bytes from a digest: seeds are hashed into a state, and each output block is the
 * digest of the state and a counter.
 */
public final class SeededRandom implements RandomGenerator {
	private final ByteStore digest;
	private final byte[] state;
	private long counter = 1;

	public SeededRandom(ByteStore digest) {
		this.digest = digest;
		this.state = new byte[digest.size()];
	}

	public final void setSeed(long seed) {
		addSeed(toBytes(seed));
	}

	public final void addSeed(byte[] seed) {
		digest.write(seed, 0, seed.length);
		digest.write(state, 0, state.length);
		digest.readInto(state, 0);
	}

	public final void nextBytes(byte[] out) {
		final byte[] block = new byte[state.length];
		for (int offset = 0; offset < out.length; offset += block.length) {
			digest.write(state, 0, state.length);
			final byte[] c = toBytes(counter++);
			digest.write(c, 0, c.length);
			digest.readInto(block, 0);
			System.arraycopy(block, 0, out, offset, Math.min(block.length, out.length - offset));
		}
		addSeed(toBytes(counter));
	}

	private static byte[] toBytes(long value) {
		final byte[] b = new byte[8];
		for (int i = 7; i >= 0; i--) {
			b[i] = (byte) value;
			value >>>= 8;
		}
		return b;
	}
}
