package sviluppatore.ic2.core.item.tool;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.Nullable;

import sviluppatore.ic2.client.render.item.ObscureRenderer;
import sviluppatore.ic2.core.block.IObscurable;
import sviluppatore.ic2.core.block.RetextureRef;
import sviluppatore.ic2.core.block.wiring.CableBE;
import sviluppatore.ic2.core.event.RetextureEvent;
import sviluppatore.ic2.core.item.BaseEnergy;

/**
 * The Obscurator copies a block state and face by scanning (sneak) and applies it to other blocks
 * by printing. Stored energy is shown on the durability bar.
 */
public class Obscurator extends BaseEnergy {

    public static final int DISPLAY_MAX_DAMAGE = 27; // The durability bar rendering - does not effect anything based on damage.
    public static final int ENERGY_CAPACITY = 100_000;
    public static final int ENERGY_TRANSFER_LIMIT = 250;
    public static final int ENERGY_TIER = 2;
    public static final int SCAN_ENERGY_COST = 20_000; // Scanning a block as a reference for printing
    public static final int PRINT_ENERGY_COST = 5_000; // Printing a texture on a block

    private static final String REFERENCED_BLOCK_TAG = "referencedBlock";
    private static final String REFERENCED_META_TAG = "referencedMeta";

    private static final String REFERENCED_STATE_TAG = "referencedState";
    private static final String REFERENCED_SIDE_TAG = "referencedSide";

    public Obscurator(Item.Properties properties) {
        super(properties
                .m_41503_(DISPLAY_MAX_DAMAGE) // Sets the durability bar max to the set variable
                .setNoRepair(), // No anvil repairs and such
                ENERGY_CAPACITY, ENERGY_TRANSFER_LIMIT, ENERGY_TIER, false);
    }

    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        // The renderer is built on the first request and reused after that.
        consumer.accept(new IClientItemExtensions() {
            private ObscureRenderer renderer;
            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                if (this.renderer == null) {
                    this.renderer = new ObscureRenderer();
                }

                return this.renderer;
            }
        });
    }

    @Override
    public InteractionResult onItemUseFirst(ItemStack stack, UseOnContext context) {
        if (!stack.m_150930_(this)) {
            return InteractionResult.PASS;
        }

        Player player = context.m_43723_();
        if (player == null) {
            return InteractionResult.PASS;
        }

        // Sneaking + right click scans blocks for textures later to be used for printing
        if (player.m_6144_()) {
            return this.scan(stack, context, player);
        }

        // Right clicking normally prints the saved texture, or fails if none is saved.
        return this.print(stack, context, player);
    }

    @Override
    public boolean isDamageable(ItemStack stack) {
        return false; // The item never takes damage; the bar only shows stored energy.
    }

    @Override
    public boolean m_6832_(ItemStack stack, ItemStack otherStack) {
        return false; // No anvil repairs with this item
    }

    @Override
    public boolean m_8120_(ItemStack stack) {
        return false; // Cannot be enchanted
    }

    @Override
    public boolean isBookEnchantable(ItemStack stack, ItemStack book) {
        return false; // Cannot use enchanted books on this item to add enchantments
    }

    // Technical

    @Override
    public boolean m_142522_(ItemStack stack) { // Whether to show the durability bar
        return stack.m_150930_(this); // Yes we are adding a durability bar to this item.
    }

    @Override
    public int m_142158_(ItemStack stack) { // The width of the fill when rendering the durability bar
        if (!stack.m_150930_(this)) {
            return 0;
        }

        // We're basically piggybacking forge energy to MC damage with this override.

        int damage = this.getDisplayDamage(stack);
        // Display damage 1 gives round(13 - 13/27) = round(12.52) = 13 pixels. Damage 26 gives
        // round(0.48) = 0 pixels.
        return Math.max(0, Math.min(13, Math.round(13.0F - damage * 13.0F / DISPLAY_MAX_DAMAGE)));
    }

    @Override
    public int m_142159_(ItemStack stack) { // The color of the fill on the durability bar
        if (!stack.m_150930_(this)) {
            return 0;
        }

        // Same as the last thing, uses the forge energy fill to determine the damage numbers in a lerp type function.

        double health = this.getDisplayDamage(stack) / (double) DISPLAY_MAX_DAMAGE;
        // Green falls as damage rises and red takes the remainder, packed as 0xRRGG00. Damage 1
        // gives green 246 and red 9; damage 26 gives green 9 and red 246.
        int green = (int) Math.round(255.0D - health * 255.0D);
        return (255 - green) << 16 | green << 8;
    }

    @Override
    public List<String> getHudInfo(ItemStack stack) {
        return List.of(this.getStoredEnergy(stack) + "/" + ENERGY_CAPACITY + " FE");
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        super.m_7373_(stack, level, tooltip, flag);

        RetextureRef ref = this.getReference(stack);

        // Displays what block and face is saved in the item so that it is more obvious what is saved.
        if (ref != null) {
            ResourceLocation id = ForgeRegistries.BLOCKS.getKey(ref.getState().m_60734_());
            if (id != null) {
                tooltip.add(Component.m_237110_("ic2.obscurator.reference", id.toString(), ref.getSide().m_122433_()).m_130940_(ChatFormatting.GRAY));
            }
        }
    }

    // Getter/Setter

    @Nullable
    public RetextureRef getReference(ItemStack stack) {
        if (!stack.m_150930_(this)) {
            return null;
        }

        CompoundTag tag = stack.m_41783_();
        if (tag == null || !tag.m_128425_(REFERENCED_STATE_TAG, Tag.TAG_COMPOUND)) { // 10 = compound tag
            return null;
        }

        // The reference is rebuilt in the "state"/"side" layout that RetextureRef.load reads. Only
        // the state and side tags are used here.
        CompoundTag savedData = new CompoundTag();
        savedData.m_128365_("state", tag.m_128469_(REFERENCED_STATE_TAG).m_6426_());
        savedData.m_128344_("side", tag.m_128445_(REFERENCED_SIDE_TAG)); // The parameter side is the reference block side.

        return RetextureRef.load(savedData);
    }

    // Actions defined on being used

    protected InteractionResult scan(ItemStack stack, UseOnContext context, Player player) {
        // The energy check runs on both sides, so the client does not show a scan the server would
        // refuse.
        if (!this.canUseEnergy(stack, SCAN_ENERGY_COST)) {
            return InteractionResult.PASS;
        }

        Level level = context.m_43725_();
        BlockPos pos = context.m_8083_();

        BlockState state = level.m_8055_(pos);

        Direction side = context.m_43719_();

        if (!this.isBlockSuitable(level, pos, state)) {
            return InteractionResult.PASS;
        }

        RetextureRef current = this.getReference(stack);
        RetextureRef scanned = new RetextureRef(state, side);

        // Rescanning the same state and face already stored passes and costs nothing.
        if (scanned.equals(current)) {
            return InteractionResult.PASS;
        }

        // Only the server spends energy and writes the tag. The client just reports success.
        if (!level.f_46443_) {
            if (!this.useEnergy(stack, SCAN_ENERGY_COST)) {
                return InteractionResult.PASS;
            }

            this.saveReference(stack, scanned);
        }

        return InteractionResult.m_19078_(level.f_46443_);
    }

    protected InteractionResult print(ItemStack stack, UseOnContext context, Player player) {
        if (!this.canUseEnergy(stack, PRINT_ENERGY_COST)) {
            return InteractionResult.PASS;
        }

        RetextureRef ref = this.getReference(stack);

        if (ref == null || ref.getState().m_60795_()) { // Nothing to print without a saved non-air reference.
            return InteractionResult.PASS;
        }

        Level level = context.m_43725_();

        // The client only predicts the outcome from the block entity. The real printing is left to
        // handlers of the event on the server.
        if (level.f_46443_) {
            BlockEntity be = level.m_7702_(context.m_8083_()); // Skipping block get, no need for it

            if (!(be instanceof IObscurable)) {
                return InteractionResult.PASS;
            }

            // Cables can only be printed on in foam state 2.
            if (be instanceof CableBE cable && cable.getFoamState() != 2) {
                return InteractionResult.PASS;
            }

            return InteractionResult.SUCCESS;
        }

        RetextureEvent event = new RetextureEvent(level, context.m_8083_(), context.m_43719_(), ref.getState(), ref.getSide());
        MinecraftForge.EVENT_BUS.post(event);

        // Energy is charged only after a handler applied the texture and nothing cancelled the
        // event, so a failed print is free.
        if (event.isCanceled() || !event.isApplied()) {
            return InteractionResult.PASS;
        }

        if (!this.useEnergy(stack, PRINT_ENERGY_COST)) {
            return InteractionResult.PASS;
        }

        return InteractionResult.CONSUME;
    }

    // Helpers

    protected static boolean isBlockSuitable(Level level, BlockPos pos, BlockState state) {
        return !state.m_60795_() // Can't be air, why would you want air?
                && state.m_60799_() == RenderShape.MODEL // Only blocks rendered as a plain model have a texture to copy
                // And whatever doesn't have a solid face is also not suitable
                && Block.m_49916_(state.m_60808_(level, pos));
    }

    protected static void saveReference(ItemStack stack, RetextureRef ref) {
        CompoundTag tag = stack.m_41784_();
        BlockState state = ref.getState();

        ResourceLocation id = ForgeRegistries.BLOCKS.getKey(state.m_60734_());
        // Nothing is written for a block with no registry name, and any previous reference stays
        // in place.
        if (id == null) {
            return;
        }

        tag.m_128359_(REFERENCED_BLOCK_TAG, id.toString());
        tag.m_128405_(REFERENCED_META_TAG, state.m_60734_().m_49965_().m_61056_().indexOf(state)); // Index of the state among the block's possible states.
        tag.m_128365_(REFERENCED_STATE_TAG, NbtUtils.m_129202_(state));
        // The side is stored as its direction index, which fits in a byte.
        tag.m_128344_(REFERENCED_SIDE_TAG, (byte) ref.getSide().m_122411_());
    }

    // Maps the stored energy to a display damage from 1 (full) to 26 (empty).
    protected int getDisplayDamage(ItemStack stack) {
        // The sum is done in long. For example, 50,000 stored gives 50,000 * 25 / 100,000 = 12, so
        // the display damage is 27 - 1 - 12 = 14.
        int charge = (int) (this.getStoredEnergy(stack) * 25L / ENERGY_CAPACITY);
        return DISPLAY_MAX_DAMAGE - 1 - charge;
    }
}
