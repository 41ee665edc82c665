/*
 * Recolors sheep and blocks with a fixed color index, one Painter instance per color. Block use
 * first posts a PaintEvent for other handlers and, only if none paints, swaps between 16-entry
 * block tables indexed by color. Each successful paint then goes through damagePainter. It
 * subtracts one use or, on the last use, refills from a tag-matched dye when the stack's
 * autoRefill flag is set, or else replaces the stack with a fresh IC2Registries.PAINTER item.
 */
package sviluppatore.ic2.core.item.tool;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Sheep;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.DyeItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.Tags;

import org.jetbrains.annotations.Nullable;

import sviluppatore.ic2.core.event.PaintEvent;
import sviluppatore.ic2.core.init.IC2Registries;
import sviluppatore.ic2.core.item.IBoxable;

/**
 * Painter used to recolor wool, terracotta, and stained glass.
 *
 * - Auto-refill mode: when durability runs out, consumes a matching dye
 * - Other handlers can paint blocks via PaintEvent
 */
public class Painter extends Item implements IBoxable {

    /**
     * Highest color index: color indexes the 16-entry tables and DYE_TAGS directly, while DyeColor
     * lookups use MAX_COLOR - color instead.
     */
    public static final int MAX_COLOR = 15;
    /**
     * With 32, the use made while damage is 31 is the last one and triggers refill or replacement
     * in damagePainter.
     */
    public static final int MAX_USES = 32;

    /** NBT key for the auto-refill toggle. */
    private static final String AUTO_REFILL_TAG = "autoRefill";

    /** Dye item tags indexed by color. */
    private static final List<TagKey<Item>> DYE_TAGS = List.of(
            Tags.Items.DYES_BLACK, Tags.Items.DYES_RED, Tags.Items.DYES_GREEN, Tags.Items.DYES_BROWN,
            Tags.Items.DYES_BLUE, Tags.Items.DYES_PURPLE, Tags.Items.DYES_CYAN, Tags.Items.DYES_LIGHT_GRAY,
            Tags.Items.DYES_GRAY, Tags.Items.DYES_PINK, Tags.Items.DYES_LIME, Tags.Items.DYES_YELLOW,
            Tags.Items.DYES_LIGHT_BLUE, Tags.Items.DYES_MAGENTA, Tags.Items.DYES_ORANGE, Tags.Items.DYES_WHITE);

    /**
     * Each table has exactly 16 entries, one per color index; getTargetBlock returns entry [color]
     * of whichever table holds the clicked block.
     */
    private static final Block[] WOOL = {
            Blocks.f_50109_, Blocks.f_50108_, Blocks.f_50107_, Blocks.f_50106_,
            Blocks.f_50105_, Blocks.f_50104_, Blocks.f_50103_, Blocks.f_50102_,
            Blocks.f_50101_, Blocks.f_50100_, Blocks.f_50099_, Blocks.f_50098_,
            Blocks.f_50097_, Blocks.f_50096_, Blocks.f_50042_, Blocks.f_50041_
    };

    private static final Block[] TERRACOTTA = {
            Blocks.f_50302_, Blocks.f_50301_, Blocks.f_50300_,
            Blocks.f_50299_, Blocks.f_50298_, Blocks.f_50297_, Blocks.f_50296_,
            Blocks.f_50295_, Blocks.f_50294_, Blocks.f_50293_, Blocks.f_50292_,
            Blocks.f_50291_, Blocks.f_50290_, Blocks.f_50289_, Blocks.f_50288_,
            Blocks.f_50287_
    };

    private static final Block[] STAINED_GLASS = {
            Blocks.f_50215_, Blocks.f_50214_, Blocks.f_50213_, Blocks.f_50212_,
            Blocks.f_50211_, Blocks.f_50210_, Blocks.f_50209_, Blocks.f_50208_,
            Blocks.f_50207_, Blocks.f_50206_, Blocks.f_50205_, Blocks.f_50204_,
            Blocks.f_50203_, Blocks.f_50202_, Blocks.f_50148_, Blocks.f_50147_
    };

    private static final Block[] STAINED_GLASS_PANE = {
            Blocks.f_50371_, Blocks.f_50370_, Blocks.f_50369_, Blocks.f_50368_,
            Blocks.f_50367_, Blocks.f_50366_, Blocks.f_50365_, Blocks.f_50364_,
            Blocks.f_50363_, Blocks.f_50362_, Blocks.f_50361_, Blocks.f_50307_,
            Blocks.f_50306_, Blocks.f_50305_, Blocks.f_50304_, Blocks.f_50303_
    };

    /**
     * Not stored on the ItemStack, so a painter's color is fixed by which instance it is.
     */
    public int color;

    public Painter(int color) {
        super(new Properties().m_41503_(MAX_USES));
        this.color = color;
    }

    @Override
    public boolean canBeStoredInToolbox(ItemStack itemstack) {
        return true;
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag advanced) {
        super.m_7373_(stack, level, tooltip, advanced);
        // The tooltip names the DyeItem for index MAX_COLOR - color: color 0 looks up 15 and color
        // 15 looks up 0, the reverse of DYE_TAGS order.
        tooltip.add(DyeItem.m_41082_(DyeColor.m_41053_(MAX_COLOR - color)).m_41466_().m_6881_().m_130940_(ChatFormatting.GRAY));
    }

    @Override
    public InteractionResult m_6880_(ItemStack stack, Player player, LivingEntity target, InteractionHand hand) {
        if (target instanceof Sheep sheep) {
            DyeColor dyeColor = DyeColor.m_41053_(MAX_COLOR - this.color);
            // A sheep whose m_29874_ value already equals this color is skipped, so no use is
            // spent.
            if (sheep.m_29874_() == dyeColor) {
                return InteractionResult.PASS;
            }
            // Color and damage change only when m_5776_ is false, so one click costs one use.
            if (!sheep.m_9236_().m_5776_()) {
                sheep.m_29855_(dyeColor);
                damagePainter(stack, player, hand);
            }
            return InteractionResult.m_19078_(sheep.m_9236_().m_5776_());
        }
        return InteractionResult.PASS;
    }

    @Override
    public InteractionResult onItemUseFirst(ItemStack stack, UseOnContext context) {
        Player player = context.m_43723_();
        // damagePainter needs a player's hand and inventory, so uses without a player pass.
        if (player == null) return InteractionResult.PASS;

        Level level = context.m_43725_();
        BlockPos pos = context.m_8083_();

        // Let event handlers paint the block first; fall back to vanilla recoloring.
        PaintEvent paintEvent = new PaintEvent(level, pos, context.m_43719_(), color);
        MinecraftForge.EVENT_BUS.post(paintEvent);

        boolean handled = paintEvent.isPainted();

        if (!handled) {
            // Vanilla recoloring runs only when no handler painted, so one click paints once.
            handled = colorVanillaBlock(level, pos);
        }

        if (!handled) return InteractionResult.PASS;

        // The sound plays where m_5776_ is true and damage is applied on the other side.
        if (level.m_5776_()) {
            level.m_7785_(player.m_20185_(), player.m_20186_(), player.m_20189_(),
                    IC2Registries.PAINTER_SOUND.get(), SoundSource.PLAYERS, 1.2f, 1f, false);
        } else {
            damagePainter(stack, player, context.m_43724_());
        }
        return InteractionResult.SUCCESS;
    }

    /** Recolors vanilla terracotta, stained glass, stained glass pane, and wool. */
    protected boolean colorVanillaBlock(Level level, BlockPos pos) {
        BlockState state = level.m_8055_(pos);
        Block current = state.m_60734_();
        Block target = getTargetBlock(current);
        // Unknown blocks and blocks already in the target color return false, so onItemUseFirst
        // passes and no use is spent.
        if (target == null || target == current) return false;

        // True is returned on both sides so the sound and SUCCESS still happen, but the block is
        // set only when m_5776_ is false.
        if (!level.m_5776_()) {
            level.m_7731_(pos, target.m_152465_(state), Block.UPDATE_ALL);
        }
        return true;
    }

    @org.jetbrains.annotations.Nullable
    protected Block getTargetBlock(Block current) {
        // Three blocks found in none of the tables are checked first and map into the terracotta,
        // glass and pane tables; otherwise a block keeps its own table, so wool stays wool and a
        // pane stays a pane.
        if (current == Blocks.f_50352_) return TERRACOTTA[this.color];
        if (current == Blocks.f_50058_) return STAINED_GLASS[this.color];
        if (current == Blocks.f_50185_) return STAINED_GLASS_PANE[this.color];
        if (contains(WOOL, current)) return WOOL[this.color];
        if (contains(TERRACOTTA, current)) return TERRACOTTA[this.color];
        if (contains(STAINED_GLASS, current)) return STAINED_GLASS[this.color];
        if (contains(STAINED_GLASS_PANE, current)) return STAINED_GLASS_PANE[this.color];
        return null;
    }

    protected static boolean contains(Block[] array, Block block) {
        for (Block b : array) if (b == block) return true;
        return false;
    }

    // ── Auto-refill ──────────────────────────────────────────────────

    /**
     * Returns true if auto-refill is enabled for this painter stack.
     */
    public boolean isAutoRefillEnabled(ItemStack stack) {
        // A stack with no tag reads as disabled, so new painters start with auto-refill off.
        return stack.m_41782_() && stack.m_41783_().m_128471_(AUTO_REFILL_TAG);
    }

    /**
     * Toggles auto-refill on this painter stack.
     * Returns the new state (true = enabled).
     */
    public boolean toggleAutoRefill(ItemStack stack) {
        // Since a missing tag reads false, the first toggle on a fresh stack enables it.
        boolean newState = !isAutoRefillEnabled(stack);
        stack.m_41784_().m_128379_(AUTO_REFILL_TAG, newState);
        return newState;
    }

    /**
     * Damages the painter. If it breaks (max damage) and auto-refill is on,
     * tries to consume a matching color dye from the player's inventory.
     * If no dye is found, the painter breaks as normal.
     */
    protected void damagePainter(ItemStack stack, Player player, InteractionHand hand) {
        // Compares damage before this use: at MAX_USES 32 a stack at 31 is on its final use, so it
        // is refilled or replaced instead of damaged.
        if (stack.m_41773_() >= stack.m_41776_() - 1) {
            // Painter is about to break — check auto-refill
            if (isAutoRefillEnabled(stack) && consumeDye(player)) {
                // Damage goes back to 0, giving MAX_USES fresh uses, and the inventory is marked
                // changed.
                stack.m_41721_(0);
                player.m_150109_().m_6596_();
                return;
            }
            player.m_21008_(hand, new ItemStack(IC2Registries.PAINTER.get()));
        } else {
            stack.m_41622_(1, player, user -> user.m_21190_(hand));
        }
    }

    /**
     * Attempts to consume one dye item matching this painter's color from the
     * player's inventory, matched by dye tag.
     *
     * @return true if a dye was consumed
     */
    protected boolean consumeDye(Player player) {
        Inventory inv = player.m_150109_();
        // Tags are indexed by color directly, e.g. color 4 searches DYES_BLUE.
        TagKey<Item> targetTag = DYE_TAGS.get(color);

        // The last matching slot of the main inventory is used.
        int bestSlot = -1;
        for (int i = 0; i < 36; i++) {
            ItemStack slot = inv.f_35974_.get(i);
            if (!slot.m_41619_() && slot.m_204117_(targetTag)) {
                bestSlot = i;
            }
        }

        // No matching dye leaves the inventory untouched and returns false.
        if (bestSlot < 0) return false;
        ItemStack fuel = inv.f_35974_.get(bestSlot);
        // One item is taken; an emptied stack is replaced by ItemStack.f_41583_ in its slot.
        fuel.m_41774_(1);
        if (fuel.m_41619_()) {
            inv.f_35974_.set(bestSlot, ItemStack.f_41583_);
        }
        inv.m_6596_();
        return true;
    }
}
