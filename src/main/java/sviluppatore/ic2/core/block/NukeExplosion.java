/*
 * Carries out a large explosion by casting rays from a centre point. Each ray walks one block per
 * step, takes each block's absorption off its power, marks blocks for removal, and adds damage and
 * push to collected entities near its path. explode runs in a fixed order: a cancellable
 * ExplosionEvent, entity collection and sorting, the ray sweep, the summed entity damage and
 * knockback, radiation effects, a particle and a sound, then block removal with bucketed drops.
 * Blocks are only gathered during the sweep and removed at the end, so every ray sees the world as
 * it was before the blast. The sets and the entity list are never cleared, so a second explode
 * call would start from the first call's results.
 */
package sviluppatore.ic2.core.block;

import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;

import org.jetbrains.annotations.Nullable;

import sviluppatore.ic2.core.event.ExplosionEvent;
import sviluppatore.ic2.core.init.IC2Registries;
import sviluppatore.ic2.core.item.armor.HazmatArmor;

public class NukeExplosion {

    /**
     * A ray that reaches a block with more than 8 power left marks it as giving no drops, so only
     * blocks at the weakened edge of the blast can drop items.
     */
    private static final double DROP_POWER_LIMIT = 8.0;
    /**
     * Caps the length of an entity's summed push vector at 60.
     */
    private static final double MOTION_LIMIT_SQUARED = 60.0 * 60.0;
    private static final int SECONDARY_RAY_COUNT = 5;

    protected ServerLevel level;

    @Nullable
    protected Entity source;

    @Nullable
    protected LivingEntity igniter;

    protected double x;
    protected double y;
    protected double z;

    protected float power;
    protected float dropRate;
    protected double maxDistance;

    protected int radiationRange;
    protected int radiationCoreRange;

    /**
     * Packed positions, held in a set so that a block crossed by many rays is stored once.
     */
    protected LongOpenHashSet destroyedBlocks = new LongOpenHashSet();
    protected LongOpenHashSet noDropBlocks = new LongOpenHashSet();
    /**
     * Sorted by distanceSquared in ascending order once collection is done; the binary search in
     * damageEntities depends on that order.
     */
    protected List<EntityDamage> entitiesInRange = new ArrayList<>();

    protected RandomSource random;
    /**
     * A fresh source used only for the directions of secondary rays. random, taken from the level,
     * drives pitch, particles and drops.
     */
    protected RandomSource explosionRandom;
    /**
     * Never exploded itself; it is only passed to the resistance and onBlockExploded calls.
     */
    protected Explosion explosionContext;

    protected DamageSource damageSource;

    protected boolean knockbackEnabled = true;

    public NukeExplosion(ServerLevel level, @Nullable Entity source, @Nullable LivingEntity igniter, double x, double y, double z, float power, float dropRate, int radiationRange) {
        // The core range defaults to a third of the range by integer division: a range of 10 gives
        // a core of 3.
        this(level, source, igniter, x, y, z, power, dropRate, radiationRange, radiationRange / 3);
    }

    public NukeExplosion(ServerLevel level, @Nullable Entity source, @Nullable LivingEntity igniter, double x, double y, double z, float power, float dropRate, int radiationRange, int radiationCoreRange) {
        this.level = level;
        this.source = source;
        this.igniter = igniter;
        this.x = x;
        this.y = y;
        this.z = z;
        this.power = power;
        this.dropRate = dropRate;
        // Sets both the entity collection box and the ray count: power 20 gives a maxDistance of
        // 50.
        this.maxDistance = power / 0.4;
        this.radiationRange = Math.max(0, radiationRange);
        // The core range is clamped to between 0 and the radiation range.
        this.radiationCoreRange = Math.max(0, Math.min(this.radiationRange, radiationCoreRange));
        this.random = level.m_213780_();
        this.explosionRandom = RandomSource.m_216327_();
        this.explosionContext = new Explosion(level, source, x, y, z, power, List.of());
        this.damageSource = level.m_269111_().m_269036_(source, igniter);
    }

    public void explode(boolean knockbackEnabled) {
        this.knockbackEnabled = knockbackEnabled;
        this.explode();
    }

    public void explode() {
        ExplosionEvent event = new ExplosionEvent(this.level, this.source, this.x, this.y, this.z, this.power, this.igniter, this.radiationRange, this.maxDistance);
		// A cancelled event stops the whole explosion before any entity or block is touched.
		if (MinecraftForge.EVENT_BUS.post(event)) {
			return;
		}

        this.collectEntities();
        boolean damageEntities = !this.entitiesInRange.isEmpty();

        if (damageEntities) {
            this.entitiesInRange.sort(Comparator.comparingInt(entry -> entry.distanceSquared));
        }

        // Picks the angle step so that neighbouring rays lie about one block apart at maxDistance:
        // for 50, atan(0.02) is about 0.02, π divided by that is about 157.1, which rounds up to
        // 158 steps, giving 316 × 158 = 49928 rays.
        int steps = (int)Math.ceil(Math.PI / Math.atan(1.0 / this.maxDistance));

        for (int phiIndex = 0; phiIndex < steps * 2; phiIndex++) {
            double phi = Math.PI / steps * phiIndex;
            for (int thetaIndex = 0; thetaIndex < steps; thetaIndex++) {
                double theta = Math.PI / steps * thetaIndex;
                // Only every 8th phi and every 8th theta carries entity damage, which is one ray
                // in 64.
                this.shootRay(this.x, this.y, this.z, phi, theta, this.power, damageEntities && phiIndex % 8 == 0 && thetaIndex % 8 == 0);
            }
        }

        this.applyEntityDamage();
        this.applyRadiation();

        this.level.m_8767_(ParticleTypes.f_123812_, this.x, this.y, this.z, 1, 0D, 0D, 0D, 0D);
        this.level.m_6263_(null, this.x, this.y, this.z, SoundEvents.f_11913_, SoundSource.BLOCKS, 4f, (1f + (this.random.m_188501_() - this.random.m_188501_()) * 0.2f) * 0.7f);

        this.destroyBlocks();
    }

    protected void collectEntities() {
        AABB bounds = new AABB(this.x - this.maxDistance, this.y - this.maxDistance, this.z - this.maxDistance, this.x + this.maxDistance, this.y + this.maxDistance, this.z + this.maxDistance);

        for (Entity entity : this.level.m_6249_(null, bounds, candidate -> candidate instanceof LivingEntity || candidate instanceof ItemEntity)) {
            double dx = entity.m_20185_() - this.x;
            double dy = entity.m_20186_() - this.y;
            double dz = entity.m_20189_() - this.z;
            int distanceSquared = (int)(dx * dx + dy * dy + dz * dz);
            double health = entity instanceof ItemEntity ? 5D : Double.POSITIVE_INFINITY;

            this.entitiesInRange.add(new EntityDamage(entity, distanceSquared, health));
        }
    }

    protected void shootRay(double rayX, double rayY, double rayZ, double phi, double theta, double remainingPower, boolean damageEntities) {
        double deltaX = Math.sin(theta) * Math.cos(phi);
        double deltaY = Math.cos(theta);
        double deltaZ = Math.sin(theta) * Math.sin(phi);

        for (int step = 0; ; step++) {
            int blockY = Mth.m_14107_(rayY);
            // The ray ends when m_151562_ is true for its current row.
            if (this.level.m_151562_(blockY)) {
                return;
            }

            BlockPos pos = new BlockPos(Mth.m_14107_(rayX), blockY, Mth.m_14107_(rayZ));
            BlockState state = this.level.m_8055_(pos);
            double absorption = this.getAbsorption(pos, state);

            // A block above 1000 absorption that is not whitelisted costs the ray only 0.5.
            // Because of the else-if chain, it is never marked for removal, so rays pass through
            // it and leave it standing.
            if (absorption > 1000D && !ExplosionWhitelist.isBlockWhitelisted(state.m_60734_())) {
                absorption = 0.5;
            } else if (absorption > remainingPower) {
                // A ray stops at the first block that absorbs more than the power it has left.
                return;
            } else if (!state.m_60795_()) {
                long packed = pos.m_121878_();
                this.destroyedBlocks.add(packed);

                if (remainingPower > DROP_POWER_LIMIT) {
                    this.noDropBlocks.add(packed);
                }
            }

            // Entity checks run at steps 4, 12, 20 and so on, and only while at least 0.25 power
            // remains.
            if (damageEntities && (step + 4) % 8 == 0 && !this.entitiesInRange.isEmpty() && remainingPower >= 0.25D) {
                this.damageEntities(rayX, rayY, rayZ, step, remainingPower);
            }

            // Strongly absorbing blocks scatter part of the energy into random secondary rays
            if (absorption > 10D) {
                // Absorption above 10 needs a resistance above about 27.7, because 0.5 + (r + 4) ×
                // 0.3 > 10. Each secondary ray starts one block from the block centre in its own
                // direction, carries 40% of the absorption (20 gives 8) and never damages
                // entities. It can split again when it meets such a block.
                for (int i = 0; i < SECONDARY_RAY_COUNT; i++) {
                    double secondaryPhi = this.explosionRandom.m_188500_() * Math.PI * 2D;
                    double secondaryTheta = this.explosionRandom.m_188500_() * Math.PI;
                    this.shootRay(pos.m_123341_() + 0.5 + Math.sin(secondaryTheta) * Math.cos(secondaryPhi), blockY + 0.5 + Math.cos(secondaryTheta), pos.m_123343_() + 0.5 + Math.sin(secondaryTheta) * Math.sin(secondaryPhi), secondaryPhi, secondaryTheta, absorption * 0.4, false);
                }
            }

            // Air also costs 0.5 per step, so in open air a ray of power 20 ends after 40 steps.
            remainingPower -= absorption;
            rayX += deltaX;
            rayY += deltaY;
            rayZ += deltaZ;
		}
    }

    /**
     * Air costs 0.5 and the two listed blocks cost 1.5. Every other block costs 0.5 + (resistance
     * + 4) × 0.3, so a resistance of 6 gives 3.5.
     */
    protected double getAbsorption(BlockPos pos, BlockState state) {
        if (state.m_60795_()) {
            return 0.5;
        }
        if (!state.m_60713_(Blocks.f_49990_) && !state.m_60713_(Blocks.f_49991_)) {
            return 0.5 + (state.getExplosionResistance(this.level, pos, this.explosionContext) + 4.0) * 0.3;
        }
        return 1.5;
    }

    protected void damageEntities(double rayX, double rayY, double rayZ, int step, double remainingPower) {
        int index;
        if (step != 4) {
            // Binary search for the first entity that may be within reach of this ray step
            int minimumDistance = square(step - 5);
            int start = 0;
            int end = this.entitiesInRange.size() - 1;

            // start and end close in on the first entry at or above the minimum, or on the last
            // entry if none qualifies. The reach check below still filters the result.
            do {
                index = (start + end) / 2;
                int distance = this.entitiesInRange.get(index).distanceSquared;
                if (distance < minimumDistance) {
                    start = index + 1;
                } else if (distance > minimumDistance) {
                    end = index;
                } else {
                    end = index;
                }
            } while (start < end);
            index = start;
        } else {
            index = 0;
        }

        // The scan stops at the first entry at or beyond (step + 5) squared, which is 289 at step
        // 12.
        int maximumDistance = square(step + 5);

        for (int i = index; i < this.entitiesInRange.size(); i++) {
            EntityDamage entry = this.entitiesInRange.get(i);
            if (entry.distanceSquared >= maximumDistance) {
                return;
            }

            Entity entity = entry.entity;
            double localX = entity.m_20185_() - rayX;
            double localY = entity.m_20186_() - rayY;
            double localZ = entity.m_20189_() - rayZ;

            // Only entities within 5 blocks of the current ray point are hit.
            if (localX * localX + localY * localY + localZ * localZ <= 25D) {
                // The damage is 4 times the remaining power. It is summed per entity and mostly
                // applied later.
                double damage = remainingPower * 4D;
                entry.damage += damage;
                entry.health -= damage;

                if (this.knockbackEnabled) {
                    double dx = entity.m_20185_() - this.x;
                    double dy = entity.m_20186_() - this.y;
                    double dz = entity.m_20189_() - this.z;
                    double distanceSquared = dx * dx + dy * dy + dz * dz;

                    // Skips an entity sitting at the centre, which has no direction to push along
                    // and would make the division fail.
                    if (distanceSquared > 1e-12) {
                        // dx × impulse is the unit direction times 0.0875 × power, so a hit with
                        // 20 power adds 1.75 to the push.
                        double impulse = 0.0875 * remainingPower / Math.sqrt(distanceSquared);
                        entry.motionX += dx * impulse;
                        entry.motionY += dy * impulse;
                        entry.motionZ += dz * impulse;
                    }
                }

                // Living entities start with infinite health and never get here; only items, which
                // start at 5, are hurt mid-sweep. An entry whose entity stops passing m_6084_ is
                // removed, and i-- keeps the loop on the entry that moved into its place.
                if (entry.health <= 0D) {
                    entity.m_6469_(this.damageSource, (float) entry.damage);

                    if (!entity.m_6084_()) {
                        this.entitiesInRange.remove(i);
                        i--;
                    }
                }
            }
        }
    }

    /**
     * Every remaining entry gets its summed damage, including entries whose total is zero.
     */
    protected void applyEntityDamage() {
        for (EntityDamage entry : this.entitiesInRange) {
            Entity entity = entry.entity;
            entity.m_6469_(this.damageSource, (float) entry.damage);

            if (!this.knockbackEnabled) {
                continue;
            }

            Vec3 movement = entity.m_20184_();
            double motionSquared = entry.motionX * entry.motionX + entry.motionY * entry.motionY + entry.motionZ * entry.motionZ;
            // A summed push of length 120 gives a reduction of 0.5, which brings it down to 60.
            double reduction = motionSquared > MOTION_LIMIT_SQUARED ? Math.sqrt(MOTION_LIMIT_SQUARED / motionSquared) : 1D;

            entity.m_20334_(movement.f_82479_ + entry.motionX * reduction, movement.f_82480_ + entry.motionY * reduction, movement.f_82481_ + entry.motionZ * reduction);
            entity.f_19864_ = true;
        }
    }

    protected void applyRadiation() {
        if (this.radiationRange < 1) {
            return;
        }

        // The box is a cube, so corner entities can lie farther than the range. Their length comes out
        // negative and they get no effect.
        AABB bounds = new AABB(x - radiationRange, y - radiationRange, z - radiationRange, x + radiationRange, y + radiationRange, z + radiationRange);

        for (LivingEntity entity : this.level.m_45976_(LivingEntity.class, bounds)) {
            if (HazmatArmor.hasCompleteHazmat(entity)) {
                continue;
            }

            double distance = entity.m_20275_(this.x, this.y, this.z);
            distance = Math.sqrt(distance);

            // Durations shrink by 120 ticks per block for hungerLength and by 80 for
            // radiationLength: with a range of 30, a core of 10 and a distance of 4, that gives
            // 3120 and 480. Entities beyond the core get a negative radiationLength and no
            // radiation effect.
            int hungerLength = (int)(120D * (this.radiationRange - distance));
            int radiationLength = (int)(80D * (this.radiationCoreRange - distance));

            if (hungerLength >= 0) {
                entity.m_7292_(new MobEffectInstance(MobEffects.f_19612_, hungerLength, 0));
            }

            // Full hazmat skips both effects above; radiation protection alone skips only this
            // one.
            if (radiationLength >= 0 && !HazmatArmor.hasRadiationProtection(entity)) {
                entity.m_7292_(new MobEffectInstance(IC2Registries.RADIATION.get(), radiationLength, 0));
            }
        }
    }

    protected void destroyBlocks() {
        // Drops depend on the game rule read here, taken once per explosion.
        boolean doDrops = this.level.m_46469_().m_46207_(GameRules.f_46136_);
        List<DropBucket> drops = new ArrayList<>();
        List<BlockPos> positions = new ArrayList<>(this.destroyedBlocks.size());

        LongIterator iterator = this.destroyedBlocks.iterator();
        while (iterator.hasNext()) {
            positions.add(BlockPos.m_122022_(iterator.nextLong()));
        }

        // Removal goes upward by y, then z, then x.
        positions.sort(Comparator.comparingInt(BlockPos::m_123342_).thenComparingInt(BlockPos::m_123343_).thenComparingInt(BlockPos::m_123341_));

        for (BlockPos pos : positions) {
            BlockState state = this.level.m_8055_(pos);

            // Positions that are air by the time they are reached are skipped.
            if (state.m_60795_()) {
                continue;
            }

            // Per-block particles are only spawned for blasts below 20 power.
            if (this.power < 20D) {
                this.spawnBlockParticles(pos);
            }

            long packed = pos.m_121878_();

            if (doDrops && !this.noDropBlocks.contains(packed)) {
                BlockEntity blockEntity = state.m_155947_() ? this.level.m_7702_(pos) : null;
                // Drops are worked out before removal, while the state and any block entity are
                // still in place. Each non-empty stack is kept with probability dropRate.
                List<ItemStack> stacks = Block.m_49874_(state, this.level, pos, blockEntity, null, ItemStack.f_41583_);

                for (ItemStack stack : stacks) {
                    if (!stack.m_41619_() && this.random.m_188501_() <= this.dropRate) {
                        this.addDrop(drops, pos, stack);
                    }
                }
            }

            state.onBlockExploded(this.level, pos, this.explosionContext);
        }

        // Drops are spawned only after every block has been removed.
        this.spawnDrops(drops);
    }

    protected void spawnBlockParticles(BlockPos pos) {
        double effectX = pos.m_123341_() + this.random.m_188501_();
        double effectY = pos.m_123342_() + this.random.m_188501_();
        double effectZ = pos.m_123343_() + this.random.m_188501_();
        double dx = effectX - this.x;
        double dy = effectY - this.y;
        double dz = effectZ - this.z;
        double effectDistance = Math.sqrt(dx * dx + dy * dy + dz * dz);

        dx /= effectDistance;
        dy /= effectDistance;
        dz /= effectDistance;

        // The speed falls with distance relative to power: at a distance of 10 with power 10 it is
        // 0.5 / 1.1, about 0.45, and it is then scaled by a random factor between 0.3 and 1.3.
        double speed = 0.5 / (effectDistance / this.power + 0.1);
        speed *= this.random.m_188501_() * this.random.m_188501_() + 0.3F;
        dx *= speed;
        dy *= speed;
        dz *= speed;

        // One particle goes halfway between the centre and the block, and one goes at the block
        // point, both moving away from the centre.
        this.level.m_8767_(ParticleTypes.f_123813_, (effectX + this.x) / 2D, (effectY + this.y) / 2D, (effectZ + this.z) / 2D, 0, dx, dy, dz, 1D);
        this.level.m_8767_(ParticleTypes.f_123762_, effectX, effectY, effectZ, 0, dx, dy, dz, 1D);
    }

    // Merges equal drops within 2x2 column buckets to limit the number of item entities
    protected void addDrop(List<DropBucket> drops, BlockPos pos, ItemStack stack) {
        // Floor division keeps two columns per bucket on both sides of zero: -2 and -1 share bucket -1.
        int bucketX = Math.floorDiv(pos.m_123341_(), 2);
        int bucketZ = Math.floorDiv(pos.m_123343_(), 2);

        // Linear scan: a bucket matches when its column pair is the same and m_150942_ accepts
        // both stacks.
        for (DropBucket bucket : drops) {
            if (bucket.bucketX == bucketX && bucket.bucketZ == bucketZ && ItemStack.m_150942_(bucket.stack, stack)) {
                // The count grows by the full stack size, and maxY tracks the highest block that
                // dropped into this bucket.
                bucket.count += stack.m_41613_();
                if (pos.m_123342_() > bucket.maxY) {
                    bucket.maxY = pos.m_123342_();
                }
                return;
            }
        }

        // The stored stack is m_255036_(1) of the first drop; count holds the real total.
        drops.add(new DropBucket(bucketX, bucketZ, pos.m_123342_(), stack.m_255036_(1), stack.m_41613_()));
    }

    protected void spawnDrops(List<DropBucket> drops) {
        for (DropBucket bucket : drops) {
            for (int remaining = bucket.count; remaining > 0; ) {
                // Totals are split into stacks of at most the item's maximum stack size: 150 with a
                // limit of 64 becomes 64, 64 and 22.
                int stackSize = Math.min(remaining, bucket.stack.m_41741_());
                // The item lands at a random point in the bucket's two-by-two area, half a block
                // above its highest block.
                ItemEntity entity = new ItemEntity(this.level, (bucket.bucketX + this.random.m_188501_()) * 2D, bucket.maxY + 0.5D, (bucket.bucketZ + this.random.m_188501_()) * 2D, bucket.stack.m_255036_(stackSize));
                entity.m_32060_();
                this.level.m_7967_(entity);
                remaining -= stackSize;
            }
        }
    }

    /**
     * Used to square the step ± 5 bounds, so they can be compared with the stored squared
     * distances.
     */
    protected static int square(int value) {
        return value * value;
    }

    /**
     * A per-entity accumulator for the sweep. health is infinite for living entities and 5 for
     * items, while damage and the motion parts sum every ray hit until applyEntityDamage.
     */
    protected static class EntityDamage {

        protected Entity entity;
        protected int distanceSquared;
        protected double health;
        protected double damage;
        protected double motionX;
        protected double motionY;
        protected double motionZ;

        protected EntityDamage(Entity entity, int distanceSquared, double health) {
            this.entity = entity;
            this.distanceSquared = distanceSquared;
            this.health = health;
        }
    }

    /**
     * Holds the summed count of one kind of item for one two-by-two column area, along with the
     * highest block y where it dropped.
     */
    protected static class DropBucket {

        protected int bucketX;
        protected int bucketZ;
        protected int maxY;
        protected ItemStack stack;
        protected int count;

        protected DropBucket(int bucketX, int bucketZ, int maxY, ItemStack stack, int count) {
            this.bucketX = bucketX;
            this.bucketZ = bucketZ;
            this.maxY = maxY;
            this.stack = stack;
            this.count = count;
        }
    }
}
