/*
 * Plays a short fixed tone sequence through one shared instance, holding the most recently created
 * player in a field. Each new tone closes any earlier player first, and the listener callback
 * closes a player once it reports stopped or end of media.
 */
package unnamed;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.ToneControl;

public final class TonePlayer implements PlayerListener {
    
    private static TonePlayer instance = null;
    private Player             player;
    public static synchronized TonePlayer getInstance() {
        if (instance == null) {
            instance = new TonePlayer();
        }
        return instance;
    }
    public static synchronized void stopPlayback() {
        if (instance != null) {
            TonePlayer sms = instance;
            // Does nothing until getInstance has created the shared instance.
            instance.closePlayer(sms.player);
        }
    }
    private synchronized void closePlayer(Player p) {
        if (p != null) {
            // The field is cleared only when closing the current player, so a late event from an
            // older player leaves a newer one set.
            if (player == p) {
                player = null;
            }
            p.close();
        }
    }
    public synchronized final void playTone() {
        if (player != null) {
            closePlayer(player);
        }
        // Header pairs set version, tempo, resolution and volume; then note and duration pairs
        // follow, ending in a silence.
        final byte[] TONE_SEQUENCE = {
                ToneControl.VERSION, 1,
                ToneControl.TEMPO, 30,
                ToneControl.RESOLUTION, 40,
                ToneControl.SET_VOLUME, 100,

                84, 1,
                77, 1,
                ToneControl.SILENCE, 1,};
        try {
            player = Manager.createPlayer("device://tone");
            if (player == null) {
                return;
            }
            try {
                player.addPlayerListener(this);
                player.realize();
                ToneControl control = (ToneControl)
                        player.getControl("ToneControl");
                control.setSequence(TONE_SEQUENCE);
                player.start();
            } catch (Throwable e) {
                // Any setup failure, including a missing tone control, closes the half-built
                // player and clears the field.
                closePlayer(player);
                return;
            }
        } catch (Exception e) {}
    }
    /**
     * Not synchronized itself; the locking happens inside closePlayer.
     */
    public final void playerUpdate(Player p, String evt, Object evtData) {
        if ("stopped".equals(evt)) {
            closePlayer(p);
        } else if ("endOfMedia".equals(evt)) {
            closePlayer(p);
        }
    }
}
