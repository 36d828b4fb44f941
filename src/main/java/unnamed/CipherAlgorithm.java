package unnamed;

/**
 * Names the signature scheme CipherEngine2 signs with.
 */
public class CipherAlgorithm {
	final String name;

	CipherAlgorithm(String name) {
		this.name = name;
	}
}
