/*
 * Reports, on the server, one line about the block a player uses the item on, sent to that player
 * after its coordinates. Which line is built depends on a mode index kept as a byte in the stack's
 * tag. getMode reads that index, cycleMode advances it, and onItemUseFirst builds the report for
 * the current mode. describeEnergyNode looks the block up in the level's energy net.
 */
package sviluppatore.ic2.core.item.tool;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.entity.BlockEntity;

import sviluppatore.ic2.core.block.EnergyNetBE;
import sviluppatore.ic2.core.energy.EnergyNetEvents;
import sviluppatore.ic2.core.energy.EnergyNetwork;
import sviluppatore.ic2.core.energy.LevelEnergyNet;
import sviluppatore.ic2.core.item.IDebuggable;

/**
 * Reports the block it is used on, in one of its modes; the mode switch key cycles the modes.
 */
public class Debug extends Item {
    private static final String MODE_TAG = "mode";

    public Debug(Item.Properties properties) {
        // Stack size is capped at one, so each stack carries its own mode tag.
        super(properties.m_41487_(1));
    }

    public Mode getMode(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        // A stack without a tag reads index 0, the BLOCK mode.
        int index = tag == null ? 0 : tag.m_128445_(MODE_TAG);
        // An index out of range reads as the first mode.
        return index >= 0 && index < Mode.values().length ? Mode.values()[index] : Mode.BLOCK;
    }

    /**
     * Moves to the next mode (after the last, back to the first) and returns its name.
     */
    public String cycleMode(ItemStack stack) {
        // Wraps by modulo: from ENERGY_NET (ordinal 2) it gives (2 + 1) % 3 = 0, back to BLOCK.
        Mode next = Mode.values()[(getMode(stack).ordinal() + 1) % Mode.values().length];
        // Written as a byte, matching the byte read in getMode; the tag is created if the stack
        // has none.
        stack.m_41784_().m_128344_(MODE_TAG, (byte) next.ordinal());
        return next.name();
    }

    @Override
    public InteractionResult onItemUseFirst(ItemStack stack, UseOnContext context) {
        // On the client the use is answered as a success with no report; a server use with no
        // player passes.
        if (!(context.m_43725_() instanceof ServerLevel level) || context.m_43723_() == null) {
            return context.m_43725_().f_46443_ ? InteractionResult.SUCCESS : InteractionResult.PASS;
        }
        Player player = context.m_43723_();
        BlockPos pos = context.m_8083_();
        BlockEntity be = level.m_7702_(pos);
        // The switch covers all three modes, so a new Mode constant needs its own case here.
        String report = switch (getMode(stack)) {
            case BLOCK -> level.m_8055_(pos).toString();
            // Without a block entity the report says so. Otherwise it gives the class's simple
            // name and the block entity's saved data, plus the IDebuggable text only when the
            // block entity reports itself debuggable.
            case BLOCK_ENTITY -> be == null ? "no block entity"
                    : be.getClass().getSimpleName() + " " + be.m_187482_()
                    + (be instanceof IDebuggable debuggable && debuggable.isDebuggable() ? " " + debuggable.getDebugText() : "");
            case ENERGY_NET -> describeEnergyNode(level, pos);
        };
        // The report goes to the using player only, after the position as [x, y, z].
        player.m_213846_(Component.m_237113_("[" + pos.m_123341_() + ", " + pos.m_123342_() + ", " + pos.m_123343_() + "] " + report));
        return InteractionResult.SUCCESS;
    }

    /**
     * The energy net's last readings of the block: energy in, energy out and voltage.
     */
    protected static String describeEnergyNode(ServerLevel level, BlockPos pos) {
        // A level with no energy net gives null here, which is reported as text rather than
        // failing.
        LevelEnergyNet levelNet = EnergyNetEvents.find(level);
        if (levelNet == null) {
            return "no energy net";
        }
        EnergyNetwork network = levelNet.getNetwork();
        // Null when the position holds no block entity known to the net.
        EnergyNetBE be = network.getBlockEntity(pos);
        return be == null ? "not an energy net tile"
                : "in " + network.getEnergyIn(be) + ", out " + network.getEnergyOut(be) + ", voltage " + network.getVoltage(be);
    }

    /**
     * The ordinal is what the tag stores, so reordering the constants changes the mode of existing
     * stacks.
     */
    public enum Mode {
        BLOCK,
        BLOCK_ENTITY,
        ENERGY_NET
    }
}
