/*
 * Rotor generator whose output depends on water in the area the rotor sweeps in front of the
 * block. computeKuOutput first calls checkSpace with the rotor's diameter, treating any non-water
 * block as an obstruction through isObstruction. If the sweep is clear, findWaterType decides
 * between still and flowing water. The type selects a base KU from KU_BY_WATER_TYPE, which is
 * scaled by rotor efficiency. The last type found is kept for getWaterType.
 */
package sviluppatore.ic2.core.block.kineticgenerator;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

import org.jetbrains.annotations.Nullable;

import sviluppatore.ic2.core.init.IC2Registries;

/**
 * Water kinetic generator: a water rotor turns when its whole sweep is under water, faster in a
 * current (any flowing water in the sweep) than in still water.
 */
public class WaterKineticBE extends RotorKineticBE {
    /**
     * Indices into KU_BY_WATER_TYPE.
     */
    public static final int WATER_NONE = 0;
    public static final int WATER_STILL = 1;
    public static final int WATER_FLOWING = 2;
    /**
     * KU per tick at efficiency 1.0, by water type.
     */
    protected static final int[] KU_BY_WATER_TYPE = {0, 20, 50};

    /**
     * Set on each computeKuOutput call and not saved here.
     */
    protected int waterType;

    public WaterKineticBE(BlockPos pos, BlockState state) {
        super(IC2Registries.WATER_KINETIC_GENERATOR_BLOCK_ENTITY.get(), pos, state);
    }

    @Override
    protected IKineticRotor.GearboxType getGearboxType() {
        return IKineticRotor.GearboxType.WATER;
    }

    @Override
    protected DirectionProperty getFacingProperty() {
        return WaterKineticBlock.FACING;
    }

    @Override
    protected int computeKuOutput(IKineticRotor rotor, ItemStack stack) {
        int diameter = rotor.getDiameter(stack);
        // Any nonzero result from checkSpace means blocked, giving WATER_NONE and 0 KU.
        this.waterType = checkSpace(diameter, false) != 0 ? WATER_NONE : findWaterType(diameter);
        return (int) (KU_BY_WATER_TYPE[this.waterType] * rotor.getEfficiency(stack));
    }

    /**
     * Anything but water (source or flowing) stops the blades.
     */
    @Override
    protected boolean isObstruction(Level level, BlockPos pos) {
        return !level.m_6425_(pos).m_76152_().m_6212_(Fluids.f_76193_);
    }

    /**
     * WATER_FLOWING if any block of the sweep is flowing water, else WATER_STILL.
     */
    protected int findWaterType(int diameter) {
        Level level = m_58904_();
        if (level == null) {
            return WATER_NONE;
        }
        Direction facing = getFacingDirection();
        // Scans the plane across the facing: along SOUTH when facing lies on the X axis, otherwise
        // along EAST, and vertically with up.
        Direction across = facing.m_122434_() == Direction.Axis.X ? Direction.SOUTH : Direction.EAST;
        BlockPos centre = this.f_58858_.m_121945_(facing);
        // The sweep is a square centred one block in front. Diameter 5 gives radius 2 and a 5x5
        // square; diameter 4 also gives radius 2.
        int radius = diameter / 2;
        for (int side = -radius; side <= radius; side++) {
            for (int up = -radius; up <= radius; up++) {
                FluidState fluid = level.m_6425_(centre.m_5484_(across, side).m_6630_(up));
                // The scan stops at the first block that passes both checks.
                if (!fluid.m_76178_() && !fluid.m_76170_()) {
                    return WATER_FLOWING;
                }
            }
        }
        return WATER_STILL;
    }

    public int getWaterType() {
        // Without a rotor this reports WATER_NONE, whatever value was last stored.
        return hasRotor() ? this.waterType : WATER_NONE;
    }

    @Override
    protected Item getWrenchDropItem() {
        return IC2Registries.WATER_KINETIC_GENERATOR.get().m_5456_();
    }

    @Override
    public Component m_5446_() {
        return Component.m_237115_("ic2.WaterKineticGenerator.gui.name");
    }

    @Nullable
    @Override
    public AbstractContainerMenu m_7208_(int containerId, Inventory playerInventory, Player player) {
        return new WaterKineticMu(containerId, playerInventory, this);
    }
}
