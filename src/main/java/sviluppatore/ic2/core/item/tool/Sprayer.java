package sviluppatore.ic2.core.item.tool;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.capabilities.ICapabilityProvider;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.capability.IFluidHandler;
import net.minecraftforge.fluids.capability.IFluidHandlerItem;
import net.minecraftforge.fluids.capability.templates.FluidHandlerItemStack;

import org.jetbrains.annotations.Nullable;

import sviluppatore.ic2.core.block.ScaffoldBlock;
import sviluppatore.ic2.core.block.wiring.CableBE;
import sviluppatore.ic2.core.init.IC2Registries;
import sviluppatore.ic2.core.item.IBoxable;
import sviluppatore.ic2.core.item.armor.CFPack;

/**
 * Sprays construction foam: into free space beside the clicked face as wet foam, onto scaffolds
 * as reinforced foam and around cables as wet cable foam. The foam comes from a worn CF pack
 * first, then from the sprayer's own tank. Single mode sprays one block; normal mode covers the
 * connected sprayable blocks in the plane of the clicked face, up to two blocks from the first.
 */
public class Sprayer extends Item implements IBoxable {
    public static final int FLUID_CAPACITY = 8_000;
    public static final int FOAM_PER_BLOCK = 100;
    public static final int AREA_RANGE = 2;

    private static final String SINGLE_MODE_TAG = "singleMode";

    public Sprayer(Item.Properties properties) {
        super(properties.m_41487_(1));
    }

    @Override
    public ICapabilityProvider initCapabilities(ItemStack stack, @Nullable CompoundTag nbt) {
        // Only construction foam goes in or out of the tank.
        return new FluidHandlerItemStack(stack, FLUID_CAPACITY) {
            @Override
            public boolean canFillFluidType(FluidStack fluid) {
                return fluid.getFluid() == IC2Registries.CONSTRUCTION_FOAM_SOURCE.get();
            }

            @Override
            public boolean canDrainFluidType(FluidStack fluid) {
                return fluid.getFluid() == IC2Registries.CONSTRUCTION_FOAM_SOURCE.get();
            }
        };
    }

    public boolean isSingleMode(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        return tag != null && tag.m_128471_(SINGLE_MODE_TAG);
    }

    /**
     * Flips between single and normal mode; true means single.
     */
    public boolean toggleMode(ItemStack stack) {
        boolean single = !isSingleMode(stack);
        stack.m_41784_().m_128379_(SINGLE_MODE_TAG, single);
        return single;
    }

    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        Level level = context.m_43725_();
        Player player = context.m_43723_();
        ItemStack stack = context.m_43722_();
        if (player == null) {
            return InteractionResult.PASS;
        }

        // A scaffold or an unfoamed cable is sprayed itself; anything else gets foam beside it.
        Direction face = context.m_43719_();
        BlockPos start = isSprayable(level, context.m_8083_()) && !level.m_8055_(context.m_8083_()).m_247087_()
                ? context.m_8083_() : context.m_8083_().m_121945_(face);
        int affordable = getAvailableFoam(player, stack) / FOAM_PER_BLOCK;
        if (affordable <= 0 || !isSprayable(level, start) || !level.m_7966_(player, start)) {
            return InteractionResult.PASS;
        }
        if (level.f_46443_) {
            return InteractionResult.SUCCESS;
        }

        List<BlockPos> targets = isSingleMode(stack) ? List.of(start) : findArea(level, start, face, affordable);
        int sprayed = 0;
        for (BlockPos pos : targets) {
            if (sprayed < affordable && level.m_7966_(player, pos) && spray(level, pos)) {
                sprayed++;
            }
        }
        drainFoam(player, stack, sprayed * FOAM_PER_BLOCK);
        return sprayed > 0 ? InteractionResult.SUCCESS : InteractionResult.PASS;
    }

    /**
     * Free space, a scaffold, or a cable without foam.
     */
    protected static boolean isSprayable(Level level, BlockPos pos) {
        BlockState state = level.m_8055_(pos);
        return state.m_247087_() && state.m_60819_().m_76178_()
                || state.m_60734_() instanceof ScaffoldBlock
                || level.m_7702_(pos) instanceof CableBE cable && !cable.isFoamed();
    }

    protected static boolean spray(Level level, BlockPos pos) {
        BlockState state = level.m_8055_(pos);
        if (state.m_60734_() instanceof ScaffoldBlock) {
            return level.m_7731_(pos, IC2Registries.REINFORCED_FOAM.get().m_49966_(), Block.UPDATE_ALL);
        }
        if (level.m_7702_(pos) instanceof CableBE cable) {
            return cable.setFoamState(CableBE.FOAM_STATE_WET);
        }
        return isSprayable(level, pos) && level.m_7731_(pos, IC2Registries.WET_CONSTRUCTION_FOAM.get().m_49966_(), Block.UPDATE_ALL);
    }

    /**
     * Sprayable blocks connected to start within the plane of face, nearest first, at most limit
     * of them and at most AREA_RANGE blocks from start on either plane axis.
     */
    protected static List<BlockPos> findArea(Level level, BlockPos start, Direction face, int limit) {
        List<BlockPos> found = new ArrayList<>();
        Set<BlockPos> seen = new HashSet<>(List.of(start));
        ArrayDeque<BlockPos> queue = new ArrayDeque<>(List.of(start));
        while (!queue.isEmpty() && found.size() < limit) {
            BlockPos pos = queue.poll();
            found.add(pos);
            for (Direction dir : Direction.values()) {
                BlockPos next = pos.m_121945_(dir);
                if (dir.m_122434_() != face.m_122434_()
                        && Math.abs(next.m_123341_() - start.m_123341_()) <= AREA_RANGE
                        && Math.abs(next.m_123342_() - start.m_123342_()) <= AREA_RANGE
                        && Math.abs(next.m_123343_() - start.m_123343_()) <= AREA_RANGE
                        && seen.add(next) && isSprayable(level, next)) {
                    queue.add(next);
                }
            }
        }
        return found;
    }

    /**
     * Foam in a worn CF pack plus foam in the sprayer's own tank, in mB.
     */
    public int getAvailableFoam(Player player, ItemStack stack) {
        ItemStack pack = player.m_6844_(EquipmentSlot.CHEST);
        int packFoam = pack.m_41720_() instanceof CFPack cfPack ? cfPack.getStoredFluid(pack) : 0;
        IFluidHandlerItem tank = getFluidHandler(stack);
        return packFoam + (tank == null ? 0 : tank.getFluidInTank(0).getAmount());
    }

    /**
     * Drains amount mB, from the worn CF pack first and the rest from the own tank.
     */
    protected void drainFoam(Player player, ItemStack stack, int amount) {
        ItemStack pack = player.m_6844_(EquipmentSlot.CHEST);
        if (amount > 0 && pack.m_41720_() instanceof CFPack) {
            IFluidHandlerItem packTank = getFluidHandler(pack);
            if (packTank != null) {
                amount -= packTank.drain(amount, IFluidHandler.FluidAction.EXECUTE).getAmount();
            }
        }
        IFluidHandlerItem tank = getFluidHandler(stack);
        if (amount > 0 && tank != null) {
            tank.drain(amount, IFluidHandler.FluidAction.EXECUTE);
        }
    }

    @Nullable
    protected static IFluidHandlerItem getFluidHandler(ItemStack stack) {
        return stack.getCapability(ForgeCapabilities.FLUID_HANDLER_ITEM).resolve().orElse(null);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        super.m_7373_(stack, level, tooltip, flag);
        IFluidHandlerItem tank = getFluidHandler(stack);
        tooltip.add(Component.m_237113_((tank == null ? 0 : tank.getFluidInTank(0).getAmount()) + " / " + FLUID_CAPACITY + " mB"));
        tooltip.add(Component.m_237110_("ic2.tooltip.mode", Component.m_237115_(isSingleMode(stack) ? "ic2.tooltip.mode.single" : "ic2.tooltip.mode.normal")));
    }

    @Override
    public boolean canBeStoredInToolbox(ItemStack stack) {
        return stack.m_150930_(this);
    }
}
