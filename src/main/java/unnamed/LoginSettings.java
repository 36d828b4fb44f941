/*
 * Holds two key and secret byte pairs, decoded from hex when the class loads, and builds the
 * account service configuration from whichever pair matches the service's auth server.
 * createConfig obtains the service instance for a sign-out listener and picks a pair by comparing
 * the auth server name with one fixed host name. It decodes both arrays with
 * MiscUtils.decodeWithNoise, fills an AccountSettings with the results and the UI flags, then
 * initializes the service. If any step throws, the service obtained so far is closed and null is
 * returned, so callers must handle a null result.
 */
package unnamed;

public final class LoginSettings {
	/**
	 * Default keys.
	 */
	private static byte[] defaultKeyBytes = MiscUtils.hexToBytes("9afb230871bd52d0dcb24b8668e40a472ae5098f9f19da64f95701f8826ca15b6da702ad219d0ef3af158c7c33d0639640aed12a8751a43d814ddee1fdd0f30ec6d4e5db221fea96c9e5ab319964ba45b2d3c9f3ead2342c7ef35dd4b506e1a0c2995ec2dcf0ff87e82b9b26b855a245d0d9f3f5ea8b8ba2a8874f3818143b34668dd1b5f2d6c83520ff039d5037debefd82e5119945ba76f6f41f4b3c7de43d0d732e0aef9736cc15aa8e6e6dca4efc1a9fc289e1b970808c56af364abcd7d5f488");

	/**
	 * Default shared secrets.
	 */
	private static byte[] defaultSecretBytes = MiscUtils.hexToBytes("21dcdb5e823059e2182c833b58ab95141371c8f1c027ac7b04c12a4ac0799b011963dfb3b250bf5d896441165b1d1e13ba2348e62ca2384c0eaf781561c2a8b580fd4b04e0b78072c0e345a5bf08b6b0e05efd824c23d400606c5d01b9c1c4050df1929523c45c9029ea6fe7642529a070a343c733f4ee0bd0d7476cdecd1a9e4e3b7d3df0c7ce84e88ff3a5d0cb148a3ec284d874ad76f91ee215d27ef91b33608a073995f03a5de7d1ab6c1c44966db17ad67ea5ec980b0889207e26b284dd15f2a6827e1584ec07fc2b49ee8ba860c9deac099acc77b7ac7d516a1f79169640c4dbb5e8b71f086f2795250fa34bb2bd24f8717ce8bfd96b45f438f668f429cbf40e3f1845313dbce34c7b79a7d6a335ad0e7dce910c5f5e6b7526483a0df6ed4afd0a3d836e27fa8a8647982bc1d8e509b2d73e40a02d1472777202eb53c5b9bc4e12c5618d16fc08bae5ce3a291ee9b951e71ce26c1972d3ad85f4450e23e523595cad3bb61ad4f3feb3bad5e183d4a033458c227c2c0116fd9e14eee0154305");

	/**
	 * Production server keys.
	 */
	private static final byte[] nokiaKeyBytes = MiscUtils.hexToBytes("73b523ecbb7b98a83bc2a62b85a9d17b2ce60f3f2628ea90c941055102c221433c6645f46675bfb0825ba1dfa9d09052b3df90ce7a545984443b73be506bf9fff6fed544cbc0aada891b3d1267ec4429e2c0328e11193dfa0ac62905022962f7412f5ab0af5d8c95edf6239f005b5d5829000acb6dfcaeef8d23eca2010d22c44ee298e1bb641e733eca1d4bef700cf92f7510c358757ba1de0d777554a7acc8a19982064a820dc32e45f854caa2e9755004ea32c9b5997b45b366605b70aeec8d57");

	/**
	 * Production server shared secrets.
	 */
	private static final byte[] nokiaSecretBytes = MiscUtils.hexToBytes("40397e76e4239aa388a7b4aaca02925aa9dbd7239ead4302e9bfafbf5bd89bf565ddc638b019ca5b943877a30702a629071981c67ef99c2cf25cc6e1715714ffc3e4c48efacacc296348dd10ea4212cfdb5f6fb368b68c5abc8d32257a8dc7be87160ebd02234f059a051ef85bc89ab5cf40618b8d38570b088e3a7bd191db6c763fe7fb5d86c572359824c0a235b5088de94abc47bb70c16a54bc4c76bb9d71946646542d4e77924d091ecd849601f84908278fc1f508663257bfe740ef3234d4861b888d379d7e06d45bc9704b256947d845de922a20e1e0a47e84c2f509b1a8be53069242858ba325b25d957d27e083eb735578aa0e5b5ad55942dbb02674458ddb39699763dc263c96596854df262220211ee9ceaff9f6102ec05fc29e7c363d1ba9c24de7f499f7b280f40d769819f536a871a0341ebf6e5613ecacca3ee5f17669ad7425daac923179ee8fa330ccd63722904b45271b03a63f9c121787feaaf7e86de03c99cd235d93907bded516a97bae87cc1fa3b7ca286d4b9700846c1e");
	
	/**
	 * Registers the account service and configures it with the credentials
	 * matching its auth server. Returns null if registration fails.
	 */
	public static AccountService createConfig(boolean aInteractiveMode, SignOutListener  aListener) {
		// Declared outside the try so the catch block can reach a service obtained before the
		// failure.
		AccountService accountService = null;
		
		// Every exception is swallowed, including one from initialize, and the caller then gets
		// null rather than a service that is registered but not initialized.
		try {
			accountService = AccountService.getInstance(aListener);
			// If getInstance returns null, nothing is configured and null is returned without
			// entering the catch.
			if (accountService != null) {
				byte[] keyBytes = null;
				byte[] secretBytes = null;

				// The name is compared through RecordReader.objectsEqual; any name that does not
				// match selects the default pair.
				if (RecordReader.objectsEqual("st-account.vendor.example",
						accountService.getAuthServerName())) {
					// Keys for the production auth server
					keyBytes = nokiaKeyBytes;
					secretBytes = nokiaSecretBytes;
				} else {
					keyBytes = defaultKeyBytes;
					secretBytes = defaultSecretBytes;
				}

				AccountSettings settings = new AccountSettings();
				// Key and secret are both decoded from the pair chosen above, so they always
				// belong to the same auth server.
				settings.consumerKey = MiscUtils.decodeWithNoise(keyBytes);
				settings.consumerSecret = MiscUtils.decodeWithNoise(secretBytes);
				settings.serviceId = "YOUR_SERVICE_ID";
				settings.nokiaAccountUi = true;
				settings.nwConnectionUi = true;

				// Initialize account service
				accountService.initialize(settings);
			}
		}  catch (Exception e) {
			if (accountService != null) {
				// The service obtained before the failure is closed before the reference is
				// dropped.
				accountService.close();
			}
			accountService = null;
		}

		// Null here means getInstance returned null or some step threw.
		return accountService;
	}
}
