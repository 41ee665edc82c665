// Stand-in for the host's (JEI) class mezz.jei.api.gui.drawable.IDrawableAnimated: only what the mod calls.
package mezz.jei.api.gui.drawable;

public interface IDrawableAnimated extends IDrawable {
    enum StartDirection { LEFT, BOTTOM }
}
