package unnamed;

/**
 * Task that changes the connection state of the controller.
 */
final class ConnectionTask implements Runnable {

	private final int type;
	private final Integer reason;
	private final boolean trySignIn;
	private final ConnectionController owner;
	
	/**
	 * Constructor.
	 * 
	 * @param type desired connection mode
	 * @param reason reason to the new connection state
	 * @param trySignIn try signing in from current account
	 */
	ConnectionTask(ConnectionController owner,
			final int type, final Integer reason, final boolean trySignIn) {
		this.owner = owner;
		this.type = type;
		this.reason = reason;
		this.trySignIn = trySignIn;
	}
	
	/**
	 * On multi-SIM in the foreground, every task except a disconnect is parked until pause.
	 * Exceptions end here, so a failing task never reaches the scheduler.
	 */
	public final void run() {
		try {
			if (MiscUtils.isMultiSim() && ConnectionController.isForeground(owner) && this.type != 2) {
				ConnectionController.schedulePendingTask(owner, this.type, this.reason.intValue(), this.trySignIn);
				return;
			}
			switch (this.type) {
			case 1:
			case 4: {
				// Type 4 forces the login; type 1 respects the controller mode.
				ConnectionController.attemptLoginOn(owner, this.trySignIn, this.type == 4);
				return;
			}
				case 2: { 
					ConnectionController.applyStateOn(owner, this.reason);
					return;
				}
				case 3: {
					ConnectionController.runSyncCheck(owner);
				}
			}
		} catch (Exception ex2) {
			; 
		}
	}
	
	public final String toString() {
		final StringBuffer sb = new StringBuffer();
		sb.append("AsyncTask[");
		sb.append("type=").append(this.type).append(", ");
		sb.append("reason=").append(this.reason).append(", ");
		sb.append("trySignIn=").append(this.trySignIn);
		sb.append("]");
		return sb.toString();
	}
	
	static int getType(ConnectionTask task) {
		return task.type;
	}
}
