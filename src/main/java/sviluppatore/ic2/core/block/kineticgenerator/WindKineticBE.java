package sviluppatore.ic2.core.block.kineticgenerator;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DirectionProperty;

import org.jetbrains.annotations.Nullable;

import sviluppatore.ic2.core.WindSimulation;
import sviluppatore.ic2.core.init.IC2Registries;

/**
 * Wind kinetic generator: a wind rotor turns in the wind WindSimulation gives at the block's
 * height, as long as nothing stands in its sweep. Wind above the rotor's maximum overloads it.
 */
public class WindKineticBE extends RotorKineticBE {
    /**
     * KU per tick for each unit of wind at efficiency 1.0.
     */
    public static final double KU_PER_WIND = 2.5D;
    /**
     * An overloaded rotor wears this many times faster.
     */
    public static final int OVERLOAD_WEAR = 4;

    protected double windStrength;

    public WindKineticBE(BlockPos pos, BlockState state) {
        super(IC2Registries.WIND_KINETIC_GENERATOR_BLOCK_ENTITY.get(), pos, state);
    }

    @Override
    protected IKineticRotor.GearboxType getGearboxType() {
        return IKineticRotor.GearboxType.WIND;
    }

    @Override
    protected DirectionProperty getFacingProperty() {
        return WindKineticBlock.FACING;
    }

    /**
     * Wind x efficiency x KU_PER_WIND when the sweep is free and the wind reaches the rotor's
     * minimum.
     */
    @Override
    protected int computeKuOutput(IKineticRotor rotor, ItemStack stack) {
        this.windStrength = m_58904_() instanceof ServerLevel level ? WindSimulation.get(level).getWindAt(this.f_58858_.m_123342_()) : 0.0D;
        if (!hasMinimumWindStrength() || checkSpace(rotor.getDiameter(stack), false) != 0) {
            return 0;
        }
        return (int) (this.windStrength * rotor.getEfficiency(stack) * KU_PER_WIND);
    }

    @Override
    protected int getWearPerTick() {
        return isOverloaded() ? OVERLOAD_WEAR : 1;
    }

    /**
     * Only air lets the blades through.
     */
    @Override
    protected boolean isObstruction(Level level, BlockPos pos) {
        return !level.m_8055_(pos).m_60795_();
    }

    public boolean hasMinimumWindStrength() {
        ItemStack stack = this.inventory.getStackInSlot(ROTOR_SLOT);
        return stack.m_41720_() instanceof IKineticRotor rotor && this.windStrength >= rotor.getMinWindStrength(stack);
    }

    public boolean isOverloaded() {
        ItemStack stack = this.inventory.getStackInSlot(ROTOR_SLOT);
        return stack.m_41720_() instanceof IKineticRotor rotor && this.windStrength > rotor.getMaxWindStrength(stack);
    }

    @Override
    protected Item getWrenchDropItem() {
        return IC2Registries.WIND_KINETIC_GENERATOR.get().m_5456_();
    }

    @Override
    public Component m_5446_() {
        return Component.m_237115_("ic2.WindKineticGenerator.gui.name");
    }

    @Nullable
    @Override
    public AbstractContainerMenu m_7208_(int containerId, Inventory playerInventory, Player player) {
        return new WindKineticMu(containerId, playerInventory, this);
    }
}
