package unnamed;

/**
 * A seeded pseudo-random byte generator.
 */
public interface RandomGenerator {
	void setSeed(long seed);

	void addSeed(byte[] seed);

	void nextBytes(byte[] out);
}
