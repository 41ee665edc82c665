package sviluppatore.ic2.integration.jei;

import mezz.jei.api.gui.drawable.IDrawable;

import net.minecraft.client.gui.GuiGraphics;

/**
 * A category background of its own size that draws a smaller drawable inside it, shifted by
 * (innerX, innerY); the rest of the area stays empty.
 */
public class JeiBackground implements IDrawable {
	protected IDrawable inner;
	protected int width;
	protected int height;
	protected int innerX;
	protected int innerY;

	public JeiBackground(IDrawable inner, int width, int height, int innerX, int innerY) {
		this.inner = inner;
		this.width = width;
		this.height = height;
		this.innerX = innerX;
		this.innerY = innerY;
	}

	@Override
	public int getWidth() {
		return this.width;
	}

	@Override
	public int getHeight() {
		return this.height;
	}

	@Override
	public void draw(GuiGraphics guiGraphics, int xOffset, int yOffset) {
		this.inner.draw(guiGraphics, xOffset + this.innerX, yOffset + this.innerY);
	}
}
