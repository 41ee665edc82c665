// Stand-in for the host's (Minecraft) class net.minecraft.world.entity.vehicle.Boat: only what the mod calls.
package net.minecraft.world.entity.vehicle;

import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.FluidState;
import net.minecraftforge.common.ForgeMod;
import net.minecraftforge.fluids.FluidType;

public class Boat extends Entity {
    private final boolean[] paddleState = new boolean[2];

    public Boat(EntityType<? extends Boat> type, Level level) {
        super(type, level);
        width = 1.375F;
        height = 0.5625F;
    }

    /** tick: moves by the current motion. */
    public void m_8119_() {
        super.m_8119_();
        m_6478_(MoverType.SELF, m_20184_());
    }

    /** setInput: left, right, forward, back; paddles follow left/right or forward. */
    public void m_38342_(boolean left, boolean right, boolean forward, boolean back) {
        paddleState[0] = right && !left || forward;
        paddleState[1] = left && !right || forward;
    }

    /** getPaddleState */
    public boolean m_38313_(int side) {
        return paddleState[side];
    }

    /** getHurtTime, getDamage, getHurtDir: the hit wobble, none here */
    public int m_38385_() {
        return 0;
    }

    public float m_38384_() {
        return 0.0F;
    }

    public int m_38386_() {
        return 1;
    }

    /** Forge: the boat floats on water. */
    public boolean canBoatInFluid(FluidState state) {
        return state.m_205070_(FluidTags.f_13131_);
    }

    /** Forge: the boat floats on water. */
    public boolean canBoatInFluid(FluidType type) {
        return type == ForgeMod.WATER_TYPE.get();
    }

    /** getDropItem */
    public Item m_38369_() {
        return Items.f_41852_;
    }

    /** getPickResult */
    public ItemStack m_142340_() {
        return new ItemStack(m_38369_());
    }

    /** getMaxPassengers */
    protected int m_213801_() {
        return 2;
    }
}
