/*
 * A single-item lathe workpiece whose profile is five positions, each a width stored as an int
 * under keys l0 to l4 inside a "state" compound tag. getCurrentState reads them and defaults
 * missing ones to the material's full width, while setState writes one clamped position.
 * getStackForState applies a whole profile to a copy, and the static helpers pack a profile into
 * one int, which the tooltip matches against known profiles. Output item, chance, hardness and
 * texture come only from the LatheMaterial.
 */
package sviluppatore.ic2.core.item.resources;

import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

import org.jetbrains.annotations.Nullable;

import sviluppatore.ic2.client.render.item.LatheRenderer;
import sviluppatore.ic2.core.init.IC2Registries;
import sviluppatore.ic2.core.item.ILathe;

public class Lathe extends Item implements ILathe {

    protected LatheMaterial material;

    private static final String STATE_TAG = "state";

    public Lathe(Properties properties, LatheMaterial material) {
        super(properties.m_41487_(1));
        this.material = material;
    }

    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        consumer.accept(new IClientItemExtensions() {
            LatheRenderer renderer;

            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                // The renderer is created on first request and reused afterwards by this extension
                // instance.
                if (this.renderer == null)
                    this.renderer = new LatheRenderer();
                return this.renderer;
            }
        });
    }

    @Override
    public int getWidth(ItemStack stack) { return this.material.width; }

    /**
     * The material name is appended with no separator, giving for example
     * "ic2.itemTurningBlanksWOOD".
     */
    public String m_5671_(ItemStack stack) { return "ic2.itemTurningBlanks" + this.material.name(); }

    public int[] getCurrentState(ItemStack stack) {
        int[] ret = new int[5];
        int maxWidth = this.getWidth(stack);

        CompoundTag root = stack.m_41783_();
        CompoundTag stateTag = null;
        if (root != null && root.m_128425_(STATE_TAG, Tag.TAG_COMPOUND))
            stateTag = root.m_128469_(STATE_TAG);

        for(int i = 0; i < ret.length; ++i) {
            String key = "l" + i;
            // Positions with no int entry, including every one on a stack without a state
            // compound, read as untouched at full width, so a fresh WOOD stack yields {3,3,3,3,3}.
            ret[i] = stateTag != null && stateTag.m_128425_(key, Tag.TAG_INT) ? stateTag.m_128451_(key) : maxWidth;
        }

        return ret;
    }

    public void setState(ItemStack stack, int id, int metaData) {
        // Ids outside 0 to 4 are ignored without touching the stack.
        if (id < 0 || id >= 5) return;

        CompoundTag root = stack.m_41784_();
        CompoundTag stateTag;
        if (root.m_128425_(STATE_TAG, Tag.TAG_COMPOUND)) {
            stateTag = root.m_128469_(STATE_TAG);
        } else {
            stateTag = new CompoundTag();
        }

        int maxWidth = this.getWidth(stack);
        // Clamped to 1..width: on IRON, 0 becomes 1 and 9 becomes 5.
        metaData = Math.max(1, Math.min(metaData, maxWidth));

        stateTag.m_128405_("l" + id, metaData);
        // Written back so that a newly created compound is attached to the stack.
        root.m_128365_(STATE_TAG, stateTag);
    }

    public ItemStack getOutputItem(ItemStack stack, int id) {
        // The id is ignored; only the material decides the output.
        return (switch(this.material) {
            case WOOD -> new ItemStack(Items.f_42398_);
            case IRON -> new ItemStack((ItemLike) IC2Registries.TINY_IRON_DUST.get());
        });
    }

    public float getOutputChance(ItemStack stack, int id) {
        return this.material.chance;
    }

    public ResourceLocation getTexture(ItemStack stack) {
        // WOOD maps to textures/item/turnables/wood.png.
        return new ResourceLocation("ic2", "textures/item/turnables/" + this.material.name().toLowerCase(Locale.ROOT) + ".png");
    }

    public int getHardness(ItemStack stack) {
        return this.material.hardness;
    }

    public void m_7373_(ItemStack stack, @Nullable Level world, List<Component> tooltip, TooltipFlag advanced) {
        // Tracing the packing, {3,2,3,2,3} gives 205603, so only these four exact profiles get
        // their own key. Every other profile, including a fresh blank, falls to the default.
        String key = switch (getNumericState(this.getCurrentState(stack))) {
            case 205603 -> "ic2.itemTurningBlanks.tooltip.32323";
            case 274978 -> "ic2.itemTurningBlanks.tooltip.43222";
            case 275508 -> "ic2.itemTurningBlanks.tooltip.43434";
            case 344865 -> "ic2.itemTurningBlanks.tooltip.54321";
            default -> "ic2.itemTurningBlanks.tooltip.blank";
        };

        tooltip.add(Component.m_237115_(key).m_130940_(ChatFormatting.GRAY));
    }

    public static ItemStack getStackForState(ItemStack stack, int[] state) {
        // Works on a copy, leaving the given stack unchanged; each value passes through setState
        // and so is clamped to the material width.
        ItemStack ret = stack.m_41777_();
        if (state != null && state.length == 5 && ret.m_41720_() instanceof ILathe lathe) {
            for(int i = 0; i < state.length; ++i) {
                lathe.setState(ret, i, state[i]);
            }
        }

        return ret;
    }

    public static ItemStack getStackForState(ItemStack stack, int numericState) {
        return getStackForState(stack, getStateFromNumeric(numericState));
    }

    // Packs the five positions into one int, four bits each, first position highest.
    public static int getNumericState(int[] state) {
        if (state != null && state.length == 5) {
            int ret = 0;

            for(int i = 0; i < state.length; ++i) {
                if (state[i] < 16) {
                    ret += state[i];
                    if (i != state.length - 1) {
                        ret <<= 4;
                    }
                }
            }

            return ret;
        }
        return -1;
    }

    /**
     * Inverse of getNumericState: the lowest four bits go to the last position, so 205603 unpacks
     * to {3,2,3,2,3}, while -1 yields all zeros.
     */
    public static int[] getStateFromNumeric(int state) {
        int[] ret = new int[5];
        if (state == -1) {
            return ret;
        }
        for(int i = ret.length - 1; i >= 0; --i) {
            ret[i] = state & 15;
            if (i != 0) {
                state >>= 4;
            }
        }

        return ret;
    }
    /**
     * Per-material chance, width and hardness; IRON allows widths up to 5 and WOOD up to 3.
     */
    public enum LatheMaterial {
        WOOD(0.1F, 3, 0),
        IRON(0.5F, 5, 2);

        protected float chance;
        protected int width;
        protected int hardness;

        LatheMaterial(float chance, int width, int hardness) {
            this.chance = chance;
            this.width = width;
            this.hardness = hardness;
        }
    }
}
