package unnamed;

/**
 * Stand-in for the device-activation client library's failure, with an HTTP-like status.
 */
public final class DabClientException extends Exception {
	private final int status;

	public DabClientException(int status) {
		super("DAB status " + status);
		this.status = status;
	}

	public int getStatus() {
		return status;
	}
}
