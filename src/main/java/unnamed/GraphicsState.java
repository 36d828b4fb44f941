/*
 * Saves a Graphics translation and clip into six ints and restores them after drawing has changed
 * both.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class GraphicsState
{

    private int[] state;

    public GraphicsState()
    {
        this.state = new int[6];
    }
    
    public final void save(final Graphics graphics)
    {
        this.state[0] = graphics.getTranslateX();
        this.state[1] = graphics.getTranslateY();
        this.state[2] = graphics.getClipX();
        this.state[3] = graphics.getClipY();
        this.state[4] = graphics.getClipWidth();
        this.state[5] = graphics.getClipHeight();
    }
    
    public final void restore(final Graphics graphics)
    {
        // translate is relative, so this moves by the difference from the current origin; the clip
        // is then set in the restored coordinates.
        graphics.translate(this.state[0] - graphics.getTranslateX(), this.state[1] - graphics.getTranslateY());
        graphics.setClip(this.state[2], this.state[3], this.state[4], this.state[5]);
    }

}
