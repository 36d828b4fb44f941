/*
 * Waits while the session is disconnected: connection event 3 moves on to ActiveState, and a
 * power-saving value of Disabled returns to IdleState.
 */
package unnamed;

final class EnabledState extends SessionState implements
        PowerSavingListener,
        Callback2 {
    public void onChange(int param0, int param1) {
        if (param0 == 3) {
            handoff(new ActiveState());
        }
    }

    public void onPowerSavingChanged(String param0) {
        if ("Disabled".equalsIgnoreCase(param0)) {
            handoff(new IdleState());
        }
    }

    public void start() {
        super.start();
        NidSession.disconnect(owner);
        ConnectionController.getInstance().addListener(this);
        // The returned value is ignored, and any failure is swallowed so the state stays enabled.
        try {
            SettingsManager.getInstance().getPowerSaving(this);
        } catch (Exception e) {
        }
    }

    public void stop() {
        super.stop();
        ConnectionController.getInstance().removeListener(this);
        SettingsManager.getInstance().removePowerSavingListener(this);
    }

    EnabledState() {
    }

}
