/*
 * Projectile that carries a shot's range, power, remaining block breaks and its explosive and
 * smelt flags, and spends them as it flies. On each server tick m_8119_ traces along the motion
 * and loses 0.5 power on a miss. On a hit it either explodes (explosive shots), damages an entity
 * and ends, or mines the block through handleBlockHit, which may smelt or drop the block's loot.
 * moveForward then advances it and takes the distance moved off its range. The shot ends once
 * range falls below 1, power reaches 0 or blockBreaks reaches 0. Each hit and explosion posts a
 * LaserEvent whose fields applyEvent copies back, so listeners can alter or cancel the shot at
 * every stage. When f_46443_ is set, m_8119_ only moves the entity.
 */
package sviluppatore.ic2.core.item.tool;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SmeltingRecipe;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.network.NetworkHooks;

import sviluppatore.ic2.core.config.IC2Config;
import sviluppatore.ic2.core.event.LaserEvent;
import sviluppatore.ic2.core.heat.HeatExplosion;
import sviluppatore.ic2.core.init.IC2Registries;

public class MiningLaserEntity extends Projectile {
    /**
     * Starting drop chance put into each LaserHitsBlockEvent. In dropBlockResources each drop is
     * kept when a random float is at most this value, about 90 percent of the time.
     */
    private static final float DEFAULT_DROP_CHANCE = 0.9f;

    /**
     * None of these fields is written by m_7380_ or read by m_7378_. An entity restored from saved
     * data therefore starts with zero range and power and is discarded on its first server tick.
     */
    protected LivingEntity owner;
    protected float range;
    protected float power;
    protected int blockBreaks;
    protected boolean explosive;
    protected boolean smelt;
    /**
     * Counts server ticks since spawn; the hit filter ignores the owner until this reaches 5.
     */
    protected int ticksInAir;

    public MiningLaserEntity(EntityType<? extends MiningLaserEntity> type, Level level) {
        super(type, level);
    }

    /**
     * The start point is shifted 0.16 sideways from the shooter using the yaw: at yaw 0 x drops by
     * 0.16 and z is unchanged. Height comes from the caller rather than from the shooter.
     */
    public void initialize(LivingEntity shooter, float range, float power, int blockBreaks, boolean explosive, boolean smelt, float yaw, float pitch, double shotY) {
        this.owner = shooter;
        this.m_5602_((Entity)shooter);
        this.range = range;
        this.power = power;
        this.blockBreaks = blockBreaks;
        this.explosive = explosive;
        this.smelt = smelt;
        double yawRadians = Math.toRadians(yaw);
        this.m_6034_(shooter.m_20185_() - Math.cos(yawRadians) * 0.16, shotY, shooter.m_20189_() - Math.sin(yawRadians) * 0.16);
        this.setLaserHeading(yaw, pitch);
    }

    /**
     * All fields are copied even from a canceled event. On cancel the entity is discarded and
     * false is returned, and every caller stops processing the shot on false.
     */
    public boolean applyEvent(LaserEvent eventLaser) {
        this.owner = eventLaser.owner;
        this.m_5602_((Entity)eventLaser.owner);
        this.range = eventLaser.range;
        this.power = eventLaser.power;
        this.blockBreaks = eventLaser.blockBreaks;
        this.explosive = eventLaser.explosive;
        this.smelt = eventLaser.smelt;
        if (eventLaser.isCanceled()) {
            this.m_146870_();
            return false;
        }
        return true;
    }

    public void m_8119_() {
        super.m_8119_();
        // Turning the config switch off removes lasers already in flight, not just new shots.
        if (!IC2Config.ENABLE_MINING_LASER.get()) {
            this.m_146870_();
            return;
        }
        if (this.m_9236_().f_46443_) {
            this.moveForward();
            return;
        }
        // Recovers the owner from m_19749_ when the field is empty, as long as that entity is
        // living.
        if (this.owner == null && this.m_19749_() instanceof LivingEntity) {
            LivingEntity entityOwner = (LivingEntity)this.m_19749_();
            this.owner = entityOwner;
        }
        // A spent shot is removed. An explosive one with a known owner still explodes where it
        // stands.
        if (this.owner == null || this.range < 1.0f || this.power <= 0.0f || this.blockBreaks <= 0) {
            if (this.explosive && this.owner != null) {
                this.explode();
            }
            this.m_146870_();
            return;
        }
        ++this.ticksInAir;
        // Hits are considered only on entities that pass m_6087_ and fail m_5833_. The owner is
        // excluded during the first four ticks so a fresh shot does not hit its shooter.
        HitResult hit = ProjectileUtil.m_278158_((Entity)this, entity -> entity.m_6087_() && !entity.m_5833_() && (entity != this.owner || this.ticksInAir >= 5));
        if (hit.m_6662_() != HitResult.Type.MISS) {
            // Explosive shots explode on the first hit of any kind and do no mining or direct
            // damage.
            if (this.explosive) {
                this.explode();
                this.m_146870_();
                return;
            }
            if (hit instanceof EntityHitResult) {
                EntityHitResult entityHit = (EntityHitResult)hit;
                // handleEntityHit always returns false, so an entity hit ends the tick without
                // moving.
                if (!this.handleEntityHit(entityHit)) return;
            } else if (hit instanceof BlockHitResult && !this.handleBlockHit((BlockHitResult)hit)) {
                return;
            }
        } else {
            // Flying through air costs 0.5 power per tick. For example, power 6 reaches 0 after 12
            // misses, and the next tick's check removes the shot.
            this.power -= 0.5f;
        }
        this.moveForward();
        // The shot is discarded once m_20069_ reports true after the move.
        if (this.m_20069_()) {
            this.m_146870_();
        }
    }

    /**
     * NetworkHooks builds the spawn packet so the client creates a matching entity.
     */
    public Packet<ClientGamePacketListener> m_5654_() {
        return NetworkHooks.getEntitySpawningPacket((Entity)this);
    }

    protected void m_8097_() {
    }

    protected void m_7380_(CompoundTag nbt) {
        super.m_7380_(nbt);
    }

    protected void m_7378_(CompoundTag nbt) {
        super.m_7378_(nbt);
    }

    /**
     * Listeners may swap the target through eventHit.hitentity. Fire is set on the traced entity
     * and damage goes to the event's entity. The damage is power truncated: power 7.8 gives 7
     * damage and 7 seconds of fire, doubled to 14 with smelt. Power below 1 deals nothing, and the
     * laser is discarded in every case.
     */
    protected boolean handleEntityHit(EntityHitResult res) {
        Entity entity = res.m_82443_();
        LaserEvent.LaserHitsEntityEvent eventHit = new LaserEvent.LaserHitsEntityEvent(this.m_9236_(), this, this.owner, this.range, this.power, this.blockBreaks, this.explosive, this.smelt, entity);
        MinecraftForge.EVENT_BUS.post(eventHit);
        if (!this.applyEvent((LaserEvent)eventHit)) {
            return false;
        }
        Entity entitydamage = eventHit.hitentity;
        int damage = (int)this.power;
        if (damage > 0) {
            entity.m_20254_(damage * (this.smelt ? 2 : 1));
            entitydamage.m_6469_(this.m_9236_().m_269111_().m_269390_((Projectile)this, (Entity)this.owner), (float)damage);
        }
        this.m_146870_();
        return false;
    }

    protected boolean handleBlockHit(BlockHitResult res) {
        LaserEvent.LaserHitsBlockEvent eventHit;
        BlockPos pos = res.m_82425_();
        // Carries the hit coordinates, face id, a drop chance of 0.9 and removeBlock and dropBlock
        // both true, all of which listeners may change.
        eventHit = new LaserEvent.LaserHitsBlockEvent(this.m_9236_(), this, this.owner, this.range, this.power, this.blockBreaks, this.explosive, this.smelt, pos.m_123341_(), pos.m_123342_(), pos.m_123343_(), res.m_82434_().m_122411_(), DEFAULT_DROP_CHANCE, true, true);
        MinecraftForge.EVENT_BUS.post(eventHit);
        if (!this.applyEvent((LaserEvent)eventHit)) {
            return false;
        }
        // The position is re-read from the event, so a listener can redirect the hit to another
        // block.
        pos = new BlockPos(eventHit.x, eventHit.y, eventHit.z);
        BlockState state = this.m_9236_().m_8055_(pos);
        // Blocks.f_50058_, Blocks.f_50185_ and reinforced glass let the laser pass without costing
        // power or a block break.
        if (state.m_60713_(Blocks.f_50058_) || state.m_60713_(Blocks.f_50185_) || state.m_60713_(IC2Registries.REINFORCED_GLASS.get())) {
            return true;
        }
        if (!this.canMine(state)) {
            this.m_146870_();
            return false;
        }
        // Zero-size explosion built only to satisfy the resistance query below; it is never
        // detonated.
        Explosion resistanceProbe = new Explosion(this.m_9236_(), (Entity)this, this.m_20185_(), this.m_20186_(), this.m_20189_(), 0.0f, List.of());
        // The power cost is the block's explosion resistance plus 0.3, divided by 10: resistance 6
        // costs 0.63. A shot driven below zero keeps the block intact and is removed on its next
        // tick.
        this.power -= (state.getExplosionResistance(this.m_9236_(), pos, resistanceProbe) + 0.3f) / 10.0f;
        if (this.power < 0.0f) {
            return true;
        }
        boolean removeBlock = eventHit.removeBlock;
        boolean dropBlock = eventHit.dropBlock;
        SmeltResult smeltResult = null;
        // Blocks.f_50077_ gets its onBlockExploded handler run with a size-1 explosion instead of
        // being smelted.
        if (state.m_60713_(Blocks.f_50077_)) {
            Explosion tntExplosion = new Explosion(this.m_9236_(), (Entity)this, pos.m_123341_(), pos.m_123342_(), pos.m_123343_(), 1.0f, List.of());
            state.onBlockExploded(this.m_9236_(), pos, tntExplosion);
        } else if (this.smelt) {
            // Blocks with SoundType.f_56736_ yield no drops when smelted. For other blocks, any
            // smelted drop zeroes power, which ends the shot next tick. A block that is replaced
            // in place is not also removed.
            if (state.getSoundType(this.m_9236_(), pos, (Entity)this.owner) == SoundType.f_56736_) {
                dropBlock = false;
            } else if (this.m_9236_() instanceof ServerLevel) {
                ServerLevel serverLevel = (ServerLevel)this.m_9236_();
                smeltResult = this.smeltDrops(serverLevel, pos, state);
                if (smeltResult.smelted) {
                    this.power = 0.0f;
                    dropBlock = false;
                    if (smeltResult.replacedBlock) {
                        removeBlock = false;
                    }
                }
            }
        }
        // Flammability is read before removal because the state is gone afterwards.
        boolean flammable = state.m_278200_();
        if (removeBlock) {
            if (dropBlock && this.m_9236_() instanceof ServerLevel) {
                ServerLevel serverLevel = (ServerLevel)this.m_9236_();
                this.dropBlockResources(serverLevel, pos, state, eventHit.dropChance);
            }
            this.m_9236_().m_7471_(pos, false);
            // A flammable block leaves Blocks.f_50083_ behind with a 1 in 10 chance, and only
            // where m_46859_ holds for the cleared position.
            if (flammable && this.m_9236_().m_213780_().m_188503_(10) == 0 && this.m_9236_().m_46859_(pos)) {
                this.m_9236_().m_7731_(pos, Blocks.f_50083_.m_49966_(), Block.UPDATE_ALL);
            }
        }
        // A break is counted even when a listener or smelting left the block in place.
        --this.blockBreaks;
        return true;
    }

    /**
     * Loot is rolled for the owner with an empty tool. Each non-empty drop is looked up as a
     * smelting input. A result that is a block item for a different block replaces the mined block
     * in place (update flag 7). Any other result spawns at a random point 0.15 to 0.85 inside the
     * block (a random float times 0.7, plus 0.15) with m_32010_ set to 10.
     */
    protected SmeltResult smeltDrops(ServerLevel serverLevel, BlockPos pos, BlockState state) {
        BlockEntity blockEntity = state.m_155947_() ? serverLevel.m_7702_(pos) : null;
        boolean smelted = false;
        boolean replacedBlock = false;
        List<ItemStack> drops = Block.m_49874_(state, serverLevel, pos, blockEntity, (Entity)this.owner, ItemStack.f_41583_);
        for (ItemStack drop : drops) {
            if (drop.m_41619_()) continue;
            SimpleContainer container = new SimpleContainer(new ItemStack[]{drop});
            var recipe = serverLevel.m_7465_().m_44015_(RecipeType.f_44108_, container, (Level)serverLevel);
            SmeltingRecipe smeltingRecipe = recipe.orElse(null);
            if (smeltingRecipe == null) continue;
            ItemStack output = smeltingRecipe.m_5874_(container, serverLevel.m_9598_());
            if (output.m_41619_()) continue;
            smelted = true;
            if (output.m_41720_() instanceof BlockItem) {
                BlockItem blockItem = (BlockItem)output.m_41720_();
                if (blockItem.m_40614_() != state.m_60734_()) {
                    serverLevel.m_7731_(pos, blockItem.m_40614_().m_49966_(), 7);
                    replacedBlock = true;
                    continue;
                }
            }
            float spread = 0.7f;
            double offsetX = (double)serverLevel.m_213780_().m_188501_() * (double)spread + (double)((1.0f - spread) * 0.5f);
            double offsetY = (double)serverLevel.m_213780_().m_188501_() * (double)spread + (double)((1.0f - spread) * 0.5f);
            double offsetZ = (double)serverLevel.m_213780_().m_188501_() * (double)spread + (double)((1.0f - spread) * 0.5f);
            ItemEntity itemEntity = new ItemEntity((Level)serverLevel, (double)pos.m_123341_() + offsetX, (double)pos.m_123342_() + offsetY, (double)pos.m_123343_() + offsetZ, output.m_41777_());
            itemEntity.m_32010_(10);
            serverLevel.m_7967_((Entity)itemEntity);
        }
        return new SmeltResult(smelted, replacedBlock);
    }

    /**
     * Each non-empty drop rolls separately against dropChance, so some drops of one block can be
     * lost while others appear.
     */
    protected void dropBlockResources(ServerLevel serverLevel, BlockPos pos, BlockState state, float dropChance) {
        BlockEntity blockEntity = state.m_155947_() ? serverLevel.m_7702_(pos) : null;
        List<ItemStack> drops = Block.m_49874_(state, serverLevel, pos, blockEntity, (Entity)this.owner, ItemStack.f_41583_);
        for (ItemStack itemstack : drops) {
            if (itemstack.m_41619_() || !(serverLevel.m_213780_().m_188501_() <= dropChance)) continue;
            Block.m_49840_((Level)serverLevel, pos, itemstack);
        }
    }

    /**
     * Refuses the listed vanilla and reinforced blocks, plus any state whose fluid is in either of
     * the two fluid tags.
     */
    protected boolean canMine(BlockState state) {
        return !state.m_60713_(Blocks.f_50076_) && !state.m_60713_(Blocks.f_50080_) && !state.m_60713_(Blocks.f_50752_) && !state.m_60713_(IC2Registries.REINFORCED_STONE.get()) && !state.m_60713_(IC2Registries.REINFORCED_DOOR_BLOCK.get()) && !state.m_60819_().m_205070_(FluidTags.f_13131_) && !state.m_60819_().m_205070_(FluidTags.f_13132_);
    }

    /**
     * Nothing happens when the level is not a ServerLevel or no owner is known. The event starts
     * from 5.0, 0.85 and 0.55, and HeatExplosion uses the event's explosionpower and
     * explosiondroprate as listeners left them.
     */
    protected void explode() {
        if (!(this.m_9236_() instanceof ServerLevel)) return;
        ServerLevel serverLevel = (ServerLevel)this.m_9236_();
        if (this.owner == null) {
            return;
        }
        LaserEvent.LaserExplodesEvent eventExplode = new LaserEvent.LaserExplodesEvent(this.m_9236_(), this, this.owner, this.range, this.power, this.blockBreaks, this.explosive, this.smelt, 5.0f, 0.85f, 0.55f);
        MinecraftForge.EVENT_BUS.post(eventExplode);
        if (!this.applyEvent((LaserEvent)eventExplode)) {
            return;
        }
        new HeatExplosion(serverLevel, this.m_20185_(), this.m_20186_(), this.m_20189_(), eventExplode.explosionpower, eventExplode.explosiondroprate).explode();
    }

    /**
     * Yaw and pitch become a motion of length 1 per tick, so the zero-speed guard and the division
     * change nothing for real angles. Yaw 0 with pitch 0 gives (0, 0, 1). The stored rotation is
     * recomputed from the motion rather than copied, so yaw 90 gives motion (-1, 0, 0) and
     * rotation -90. It is also copied into f_19859_ and f_19860_.
     */
    protected void setLaserHeading(float yaw, float pitch) {
        double yawRadians = Math.toRadians(yaw);
        double pitchRadians = Math.toRadians(pitch);
        double horizontal = Math.cos(pitchRadians);
        double motionX = -Math.sin(yawRadians) * horizontal;
        double motionY = -Math.sin(pitchRadians);
        double motionZ = Math.cos(yawRadians) * horizontal;
        double speed = Math.sqrt(motionX * motionX + motionY * motionY + motionZ * motionZ);
        if (speed <= 0.0) {
            this.m_20256_(Vec3.f_82478_);
            return;
        }
        motionX /= speed;
        motionY /= speed;
        motionZ /= speed;
        this.m_20334_(motionX, motionY, motionZ);
        float rotationYaw = (float)Math.toDegrees(Math.atan2(motionX, motionZ));
        float rotationPitch = (float)Math.toDegrees(Math.atan2(motionY, Math.sqrt(motionX * motionX + motionZ * motionZ)));
        this.m_146922_(rotationYaw);
        this.m_146926_(rotationPitch);
        this.f_19859_ = rotationYaw;
        this.f_19860_ = rotationPitch;
    }

    /**
     * Range falls by the distance moved, one unit per tick for a unit heading. A range of 20
     * reaches 0 after 20 moves and is then below the limit of 1 that m_8119_ checks.
     */
    protected void moveForward() {
        Vec3 movement = this.m_20184_();
        this.m_6034_(this.m_20185_() + movement.f_82479_, this.m_20186_() + movement.f_82480_, this.m_20189_() + movement.f_82481_);
        this.range -= (float)movement.m_82553_();
        this.m_37283_();
    }

    /**
     * smelted records whether any drop had a non-empty smelting result, and replacedBlock whether
     * a result was placed back as a block.
     */
    protected static class SmeltResult {
        protected boolean smelted;
        protected boolean replacedBlock;

        protected SmeltResult(boolean smelted, boolean replacedBlock) {
            this.smelted = smelted;
            this.replacedBlock = replacedBlock;
        }
    }
}
