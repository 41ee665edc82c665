package sviluppatore.ic2.core.crop;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Crop of a plain game plant, planted from its base seed; each harvested drop is one of the
 * item named by gainId.
 */
public class BaseCrop extends CropCard {

    protected final ResourceLocation gainId;

    public BaseCrop(String name, int tier, int maxSize, ResourceLocation gainId, String... attributes) {
        super(name, tier, maxSize, "Minecraft", attributes);
        this.gainId = gainId;
    }

    /**
     * The item is looked up at harvest; an id the registry lacks gives an empty stack.
     */
    @Override
    public ItemStack getGain(CropBE crop) {
        Item item = ForgeRegistries.ITEMS.getValue(gainId);
        return item == null ? ItemStack.f_41583_ : new ItemStack(item);
    }
}
