/*
 * Block entity for a redstone-gated tesla coil. While the block is powered and holds energy,
 * serverTick drains one unit per tick and every 32 counted ticks converts stored energy into
 * damage against one living entity nearby. The active ("sound") state is sent to clients in two
 * ways: in the update tag, and as block events handled in m_7531_, which also calls an optional
 * static client hook. It only accepts energy, and a wrench can remove it but cannot turn it.
 */
package sviluppatore.ic2.core.block.machine;

import java.util.List;
import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

import sviluppatore.ic2.core.ElectricDamage;
import sviluppatore.ic2.core.IC2;
import sviluppatore.ic2.core.block.EnergyBE;
import sviluppatore.ic2.core.block.IWrenchable;
import sviluppatore.ic2.core.energy.EnergyAccess;
import sviluppatore.ic2.core.energy.EnergyBuffer;
import sviluppatore.ic2.core.init.IC2Registries;
import sviluppatore.ic2.core.item.armor.HazmatArmor;
import sviluppatore.ic2.core.network.IC2Network;

public class TeslaCoilBE extends EnergyBE implements IWrenchable {

    // Client side events
    public static final int EVENT_START = 0;
    /**
     * The stop event id is 2, not 1; m_7531_ only handles 0 and 2 and passes every other id to the
     * parent.
     */
    public static final int EVENT_STOP = 2;


    /**
     * Together with ENERGY_PER_DAMAGE, a full buffer of 10,000 allows at most 25 damage in one
     * shock.
     */
    public static final int ENERGY_CAPACITY = 10_000;
    public static final int ENERGY_TIER = 2;
    public static final int SCAN_RATE = 32; // Only scan for targets every SCAN_RATE ticks
    public static final int RANGE = 4;
    public static final int IDLE_ENERGY_PER_TICK = 1;
    public static final int ENERGY_PER_DAMAGE = 400;

    /**
     * A blue dust particle of size 1, shared by every shock.
     */
    private static final DustParticleOptions ELECTRIC_PARTICLE = new DustParticleOptions(new Vector3f(0.1F, 0.1F, 1F), 1F);

    /**
     * The ticker only advances on ticks where the idle draw succeeded. A scan runs whenever it is
     * a multiple of 32, so the random start spreads different coils' scans over different ticks.
     */
    protected int ticker = IC2.random.nextInt(SCAN_RATE); // Stagger the ticks
    protected boolean soundActive = false;
    @Nullable
    protected static BiConsumer<TeslaCoilBE, Integer> clientEventHandler;

    public boolean isSoundActive() {
        return this.soundActive;
    }

    // Sync the sound state to clients
    @Override
    public CompoundTag m_5995_() {
        CompoundTag tag = super.m_5995_();
        tag.m_128379_("soundActive", this.soundActive);
        return tag;
    }

    @Override
    public void handleUpdateTag(CompoundTag tag) {
        super.handleUpdateTag(tag);
        this.soundActive = tag.m_128471_("soundActive");
    }

    public static void setClientEventHandler(@Nullable BiConsumer<TeslaCoilBE, Integer> handler) {
        TeslaCoilBE.clientEventHandler = handler;
    }

    public TeslaCoilBE(BlockPos pos, BlockState state) {
        // The arguments give a capacity of 10,000 and tier 2. Access is then limited to INPUT, so
        // the coil only receives energy.
        super(IC2Registries.TESLA_COIL_BLOCK_ENTITY.get(), pos, state, ENERGY_CAPACITY, ENERGY_TIER, 0);
        (this.getEnergyComponent()).setAccess(EnergyAccess.INPUT);
    }

    public void serverTick() {
        // Only active while powered by redstone

        Level level = this.m_58904_();
        // This starts false each tick, so losing power or energy turns the sound state off on the
        // next tick.
        boolean newSoundActive = false;
        if (level != null && level.m_276867_(this.f_58858_)) {
            EnergyBuffer energy = this.getEnergyComponent().getBuffer();

            // The active state depends only on having at least the idle amount stored, checked
            // before the draw.
            if (energy.getEnergy() >= IDLE_ENERGY_PER_TICK) {
                newSoundActive = true;
                // The && short-circuits, so a failed draw neither counts a tick nor triggers a
                // scan.
                if (energy.useEnergy(IDLE_ENERGY_PER_TICK) && ticker++ % SCAN_RATE == 0) {
                    // The energy is cast to int before dividing. For example, 1,000 stored after
                    // the draw gives 2 damage, costing 800 and leaving 200. Anything below 400
                    // gives 0, and no scan is made.
                    int damage = (int)energy.getEnergy() / ENERGY_PER_DAMAGE;
                    // Energy is only spent when shock reports a hit, so a scan that finds no
                    // target costs nothing beyond the idle draw.
                    if (damage > 0 && this.shock(damage)) {
                        energy.useEnergy((double)(damage * ENERGY_PER_DAMAGE));
                    }
                }
            }
        }

        // An event is sent only when the state changes, not every tick.
        if (newSoundActive != this.soundActive) {
            this.soundActive = newSoundActive;
            this.sendMachineEvent(soundActive ? EVENT_START : EVENT_STOP);
        }
    }

    // Send a machine event from the server to clients
    protected void sendMachineEvent(int event) {
        Level level = this.m_58904_();
        // Events are only sent from the server side. On a client this does nothing.
        if (level != null && !level.f_46443_) {
            IC2Network.sendBlockEntityEvent(level, this.f_58858_, event, 0);
        }
    }

    /**
     * Runs on the client for the coil's start and stop events: it records the new state and tells
     * the hook. Every other event, and every call on the server, goes to the parent.
     */
    public boolean m_7531_(int id, int type) {
        Level level = this.m_58904_();
        if (level != null && level.f_46443_ && (id == EVENT_START || id == EVENT_STOP)) {
            this.soundActive = id == EVENT_START;
            if (clientEventHandler != null) {
                clientEventHandler.accept(this, id);
            }

            return true;
        } else {
            return super.m_7531_(id, type);
        }
    }

    // Damages the first vulnerable entity in range and sends particles for it
    protected boolean shock(int damage) {
        Level level = this.m_58904_();
        if (level == null) return false;
        // The box spans RANGE blocks on each side of the coil plus the coil's own block, a 9×9×9
        // cube. The +1 on the upper corner covers the far face of the last block.
        AABB bounds = new AABB(this.f_58858_.m_123341_() - RANGE, this.f_58858_.m_123342_() - RANGE, this.f_58858_.m_123343_() - RANGE, this.f_58858_.m_123341_() + RANGE + 1, this.f_58858_.m_123342_() + RANGE + 1, this.f_58858_.m_123343_() + RANGE + 1);
        List<LivingEntity> entities = level.m_45976_(LivingEntity.class, bounds);

        for (LivingEntity entity : entities) {
            // Entities wearing complete hazmat are skipped. If the damage call returns false, the
            // loop tries the next entity, so at most one entity is hit per scan.
            if (!HazmatArmor.hasCompleteHazmat(entity) && entity.m_6469_(ElectricDamage.electricity(level), (float) damage)) {
                // Particles are spawned only on a ServerLevel; the hit still counts without them.
                if (level instanceof ServerLevel) {
                    spawnElectricParticles((ServerLevel) level, entity, damage);
                }

                return true;
            }
        }

        return false;
    }

    protected static void spawnElectricParticles(ServerLevel level, LivingEntity entity, int damage) {
        // One particle is spawned per point of damage, each at a random offset around the entity's
        // position.
        for (int i = 0; i < damage; i++) {
            level.m_8767_(ELECTRIC_PARTICLE, entity.m_20185_() + level.f_46441_.m_188501_() - (double)0.5F, entity.m_20186_() + (double)(level.f_46441_.m_188501_() * 2F) - (double)1F, entity.m_20189_() + level.f_46441_.m_188501_() - (double)0.5F, 1, (double)0F, (double)0F, (double)0F, (double)0F);
        }
    }


    // The facing can't be changed with a wrench
    public boolean wrenchCanSetFacing(Player player, int side) {
        return false;
    }

    public short getFacing() {
        BlockState state = this.m_58900_();
        // If the state lacks the facing property, NORTH's index is returned.
        return state.m_61138_(TeslaCoilBlock.f_54117_) ? (short) state.m_61143_(TeslaCoilBlock.f_54117_).m_122411_() : (short)Direction.NORTH.m_122411_();
    }

    public void setFacing(short side) {
        Direction direction = Direction.m_122376_(side);
        // A side is applied only if its axis passes this check. The state is rewritten only when
        // the facing actually differs, which avoids a needless full block update.
        if (direction.m_122434_().m_122479_()) {
            Level level = this.m_58904_();
            BlockState state = this.m_58900_();
            if (level != null && state.m_61138_(TeslaCoilBlock.f_54117_) && state.m_61143_(TeslaCoilBlock.f_54117_) != direction) {
                level.m_7731_(this.f_58858_, state.m_61124_(TeslaCoilBlock.f_54117_, direction), Block.UPDATE_ALL);
            }

        }
    }

    public boolean wrenchCanRemove(Player player) {
        return true;
    }

    @Override
    public float getWrenchDropRate() {
        // A rate of 1 means the wrench drop is always given.
        return 1F;
    }

    @Override
    @Nullable
    public ItemStack getWrenchDrop(Player player) {
        // The drop is a fresh single coil item.
        return new ItemStack(IC2Registries.TESLA_COIL_ITEM.get());
    }
}
