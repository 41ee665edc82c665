// Stand-in for the host's (JEI) class mezz.jei.api.gui.drawable.IDrawableStatic: only what the mod calls.
package mezz.jei.api.gui.drawable;

public interface IDrawableStatic extends IDrawable {
}
