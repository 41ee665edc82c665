/*
 * Simulates an explosion by casting rays from a centre point over a full sphere, each losing power
 * block by block according to an absorption cost derived from explosion resistance. explode()
 * first posts an ExplosionEvent and stops if it is cancelled; it then gathers nearby entities,
 * shoots the rays, applies the damage and knockback gathered along the way, plays effects and
 * finally breaks the marked blocks. The ray pass fills destroyedBlocks, noDropBlocks and the
 * per-entity totals in entitiesInRange, and the later steps read them. Item drops are merged per
 * two-by-two column before being spawned as stacks.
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
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;

import org.jetbrains.annotations.Nullable;

import sviluppatore.ic2.core.event.ExplosionEvent;

public class ITNTExplosion {
    /**
     * Rays carrying more than this power mark the blocks they break as giving no drops.
     */
    private static final double DROP_POWER_LIMIT = 8.0D;
    /**
     * Squared cap on added knockback: 3600 allows a vector of length at most 60.
     */
    private static final double MOTION_LIMIT_SQUARED = 3600.0D;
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
    /**
     * Packed block positions to break; as a set, a block crossed by many rays is broken once.
     */
    protected LongOpenHashSet destroyedBlocks = new LongOpenHashSet();
    protected LongOpenHashSet noDropBlocks = new LongOpenHashSet();
    /**
     * Sorted by distanceSquared before any ray is cast, which the binary search in damageEntities
     * depends on.
     */
    protected List<EntityDamage> entitiesInRange = new ArrayList<>();
    protected RandomSource random;
    /**
     * Only used to pick secondary ray directions.
     */
    protected RandomSource explosionRandom;
    protected Explosion explosionContext;
    protected DamageSource damageSource;

    protected ITNTExplosion(ServerLevel level, @Nullable Entity source, @Nullable LivingEntity igniter, double x, double y, double z, float power, float dropRate) {
        this.level = level;
        this.source = source;
        this.igniter = igniter;
        this.x = x;
        this.y = y;
        this.z = z;
        this.power = power;
        this.dropRate = dropRate;
        // For example, power 20 gives 50 blocks, which sizes both the entity search box and the
        // ray count.
        this.maxDistance = power / 0.4D;
        this.random = level.m_213780_();
        this.explosionRandom = RandomSource.m_216327_();
        // Carries no affected blocks; it only serves as context for resistance lookups and
        // onBlockExploded.
        this.explosionContext = new Explosion(level, source, x, y, z, power, List.of());
        this.damageSource = level.m_269111_().m_269036_(source, igniter);
    }

    protected void explode() {
        ExplosionEvent event = new ExplosionEvent(this.level, this.source, this.x, this.y, this.z, this.power, this.igniter, 0, this.maxDistance);
        if (MinecraftForge.EVENT_BUS.post(event)) {
            return;
        }

        this.collectEntities();
        boolean damageEntities = !this.entitiesInRange.isEmpty();
        if (damageEntities) {
            this.entitiesInRange.sort(Comparator.comparingInt(entry -> entry.distanceSquared));
        }

        // The angular step pi/steps is at most atan(1/maxDistance), so neighbouring rays end about
        // a block apart; maxDistance 50 gives atan(0.02) ≈ 0.019997, pi over that ≈ 157.1, ceil
        // 158, so 316 × 158 = 49,928 rays.
        int steps = (int) Math.ceil(Math.PI / Math.atan(1.0D / this.maxDistance));
        for (int phiIndex = 0; phiIndex < steps * 2; phiIndex++) {
            double phi = Math.PI / steps * phiIndex;
            for (int thetaIndex = 0; thetaIndex < steps; thetaIndex++) {
                double theta = Math.PI / steps * thetaIndex;
                // Only every eighth ray in both angles tests entities, which cuts the cost while
                // entities within five blocks of its path are still reached.
                this.shootRay(this.x, this.y, this.z, phi, theta, this.power, damageEntities && phiIndex % 8 == 0 && thetaIndex % 8 == 0);
            }
        }

        this.applyEntityDamage();
        this.level.m_8767_(ParticleTypes.f_123812_, this.x, this.y, this.z, 1, 0.0D, 0.0D, 0.0D, 0.0D);
        // Pitch is 0.7 times a value spread around 1 by up to 0.2.
        this.level.m_6263_(null, this.x, this.y, this.z, SoundEvents.f_11913_, SoundSource.BLOCKS, 4.0F, (1.0F + (this.random.m_188501_() - this.random.m_188501_()) * 0.2F) * 0.7F);
        // Blocks are broken last, after entities are damaged and the effects played.
        this.destroyBlocks();
    }

    protected void collectEntities() {
        AABB bounds = new AABB(this.x - this.maxDistance, this.y - this.maxDistance, this.z - this.maxDistance, this.x + this.maxDistance, this.y + this.maxDistance, this.z + this.maxDistance);
        // Only living and item entities are gathered; the squared distance is truncated to an int
        // for sorting and searching.
        for (Entity entity : this.level.m_6249_(null, bounds, candidate -> candidate instanceof LivingEntity || candidate instanceof ItemEntity)) {
            double dx = entity.m_20185_() - this.x;
            double dy = entity.m_20186_() - this.y;
            double dz = entity.m_20189_() - this.z;
            int distanceSquared = (int) (dx * dx + dy * dy + dz * dz);
            // Items get 5 health so they can be hit and removed during the rays; living entities
            // get infinite health and are hurt once, in applyEntityDamage.
            double health = entity instanceof ItemEntity ? 5.0D : Double.POSITIVE_INFINITY;
            this.entitiesInRange.add(new EntityDamage(entity, distanceSquared, health));
        }
    }

    protected void shootRay(double rayX, double rayY, double rayZ, double phi, double theta, double remainingPower, boolean damageEntities) {
        // Unit direction from the angles, with theta measured from the +Y axis; one step moves one
        // block.
        double deltaX = Math.sin(theta) * Math.cos(phi);
        double deltaY = Math.cos(theta);
        double deltaZ = Math.sin(theta) * Math.sin(phi);
        // After n steps the ray is n blocks from its start, which damageEntities uses to bound
        // entity distance.
        int step = 0;

        while (true) {
            int blockY = Mth.m_14107_(rayY);
            if (this.level.m_151562_(blockY)) {
                return;
            }

            int blockX = Mth.m_14107_(rayX);
            int blockZ = Mth.m_14107_(rayZ);
            BlockPos pos = new BlockPos(blockX, blockY, blockZ);
            BlockState state = this.level.m_8055_(pos);
            double absorption = this.getAbsorption(pos, state);

            // Cost above 1000 on a block not in the whitelist becomes 0.5, so the ray passes
            // through without marking it; whitelisted blocks take the normal path.
            if (absorption > 1000.0D && !ExplosionWhitelist.isBlockWhitelisted(state.m_60734_())) {
                absorption = 0.5D;
            } else {
                // A block costing more than the remaining power ends the ray and is not broken.
                if (absorption > remainingPower) {
                    return;
                }

                if (!state.m_60795_()) {
                    long packed = pos.m_121878_();
                    this.destroyedBlocks.add(packed);
                    if (remainingPower > DROP_POWER_LIMIT) {
                        this.noDropBlocks.add(packed);
                    }
                }
            }

            // Entities are checked at steps 4, 12, 20 and so on, and only while the ray keeps at
            // least 0.25 power.
            if (damageEntities && (step + 4) % 8 == 0 && !this.entitiesInRange.isEmpty() && remainingPower >= 0.25D) {
                this.damageEntities(rayX, rayY, rayZ, step, remainingPower);
            }

            // Costly blocks spawn five recursive rays from a point one block from the block centre
            // in random directions, each starting with 40% of the cost; a cost of 30 gives 12
            // each.
            if (absorption > 10.0D) {
                for (int i = 0; i < SECONDARY_RAY_COUNT; i++) {
                    double secondaryPhi = this.explosionRandom.m_188500_() * Math.PI * 2.0D;
                    double secondaryTheta = this.explosionRandom.m_188500_() * Math.PI;
                    this.shootRay(blockX + 0.5D + Math.sin(secondaryTheta) * Math.cos(secondaryPhi), blockY + 0.5D + Math.cos(secondaryTheta), blockZ + 0.5D + Math.sin(secondaryTheta) * Math.sin(secondaryPhi), secondaryPhi, secondaryTheta, absorption * 0.4D, false);
                }
            }

            // The cost is paid after the block is marked, so a block the ray could just afford
            // still drains it.
            remainingPower -= absorption;
            rayX += deltaX;
            rayY += deltaY;
            rayZ += deltaZ;
            step++;
        }
    }

    /**
     * Example: resistance 6 gives 0.5 + (6 + 4) × 0.3 = 3.5.
     */
    protected double getAbsorption(BlockPos pos, BlockState state) {
        if (state.m_60795_()) {
            return 0.5D;
        }
        return 0.5D + (state.getExplosionResistance(this.level, pos, this.explosionContext) + 4.0D) * 0.3D;
    }

    protected void damageEntities(double rayX, double rayY, double rayZ, int step, double remainingPower) {
        int index;
        // At step 4 the inner bound step-5 is negative; squaring -1 would give 1 and skip entities
        // at distance 0, so the search starts at 0 instead.
        if (step != 4) {
            // Binary search over the distance-sorted list for the first entity near the ray's inner bound.
            int minimumDistance = square(step - 5);
            int start = 0;
            int end = this.entitiesInRange.size() - 1;
            // Narrows to the first entry whose squared distance is at least (step-5)²; the caller
            // ensures the list is not empty.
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

        // The list is sorted, so the first entry at (step+5)² or beyond ends the scan.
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
            // Hits entities within 5 blocks of the current ray point.
            if (localX * localX + localY * localY + localZ * localZ <= 25.0D) {
                // Damage is four times the remaining power, e.g. power 3 adds 12.
                double damage = 4.0D * remainingPower;
                entry.damage += damage;
                entry.health -= damage;

                double dx = entity.m_20185_() - this.x;
                double dy = entity.m_20186_() - this.y;
                double dz = entity.m_20189_() - this.z;
                double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
                // Knockback points away from the centre, 0.0875 per unit of remaining power.
                entry.motionX += dx / distance * 0.0875D * remainingPower;
                entry.motionY += dy / distance * 0.0875D * remainingPower;
                entry.motionZ += dz / distance * 0.0875D * remainingPower;

                // Only items, with their finite health, can reach this; they are hurt at once with
                // all damage gathered so far.
                if (entry.health <= 0.0D) {
                    entity.m_6469_(this.damageSource, (float) entry.damage);
                    if (!entity.m_6084_()) {
                        // Stepping i back keeps the scan on the entry that moved into this slot.
                        this.entitiesInRange.remove(i);
                        i--;
                    }
                }
            }
        }
    }

    protected void applyEntityDamage() {
        for (EntityDamage entry : this.entitiesInRange) {
            Entity entity = entry.entity;
            // Every remaining entry is hurt here with its total, even entries no ray reached.
            entity.m_6469_(this.damageSource, (float) entry.damage);

            Vec3 movement = entity.m_20184_();
            double motionSquared = entry.motionX * entry.motionX + entry.motionY * entry.motionY + entry.motionZ * entry.motionZ;
            // Too-large knockback is scaled down along its direction; length 120 gives
            // motionSquared 14400 and a reduction of sqrt(0.25) = 0.5.
            double reduction = motionSquared > MOTION_LIMIT_SQUARED ? Math.sqrt(MOTION_LIMIT_SQUARED / motionSquared) : 1.0D;
            entity.m_20334_(movement.f_82479_ + entry.motionX * reduction, movement.f_82480_ + entry.motionY * reduction, movement.f_82481_ + entry.motionZ * reduction);
            entity.f_19864_ = true;
        }
    }

    protected void destroyBlocks() {
        boolean doDrops = this.level.m_46469_().m_46207_(GameRules.f_46136_);
        List<DropBucket> drops = new ArrayList<>();
        List<BlockPos> positions = new ArrayList<>(this.destroyedBlocks.size());
        for (LongIterator iterator = this.destroyedBlocks.iterator(); iterator.hasNext(); ) {
            positions.add(BlockPos.m_122022_(iterator.nextLong()));
        }

        // Ordered by Y, then Z, then X, so lower layers are handled first.
        positions.sort(Comparator.comparingInt(BlockPos::m_123342_).thenComparingInt(BlockPos::m_123343_).thenComparingInt(BlockPos::m_123341_));
        for (BlockPos pos : positions) {
            // The state is read again now, so positions that m_60795_ matches at this point are
            // skipped.
            BlockState state = this.level.m_8055_(pos);
            if (state.m_60795_()) {
                continue;
            }

            // Block particles are only spawned for explosions below power 20.
            if (this.power < 20.0F) {
                this.spawnBlockParticles(pos);
            }

            long packed = pos.m_121878_();
            // No items come from blocks marked by a strong ray or when the game rule disables
            // drops.
            if (doDrops && !this.noDropBlocks.contains(packed)) {
                BlockEntity blockEntity = state.m_155947_() ? this.level.m_7702_(pos) : null;
                for (ItemStack stack : Block.m_49874_(state, this.level, pos, blockEntity, null, ItemStack.f_41583_)) {
                    // Each non-empty stack is kept only if a random float is at most dropRate.
                    if (!stack.m_41619_() && this.random.m_188501_() <= this.dropRate) {
                        this.addDrop(drops, pos, stack);
                    }
                }
            }

            // Runs for every marked block whether or not it dropped anything.
            state.onBlockExploded(this.level, pos, this.explosionContext);
        }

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
        // Speed drops with distance relative to power: at a distance equal to power it is 0.5 /
        // 1.1 ≈ 0.45 before the random factor.
        double speed = 0.5D / (effectDistance / this.power + 0.1D);
        speed *= this.random.m_188501_() * this.random.m_188501_() + 0.3F;
        dx *= speed;
        dy *= speed;
        dz *= speed;
        // One particle at the midpoint between the block point and the centre, one at the block
        // point, both with the same velocity.
        this.level.m_8767_(ParticleTypes.f_123813_, (effectX + this.x) / 2.0D, (effectY + this.y) / 2.0D, (effectZ + this.z) / 2.0D, 0, dx, dy, dz, 1.0D);
        this.level.m_8767_(ParticleTypes.f_123762_, effectX, effectY, effectZ, 0, dx, dy, dz, 1.0D);
    }

    protected void addDrop(List<DropBucket> drops, BlockPos pos, ItemStack stack) {
        // Groups drops into two-by-two columns; floorDiv maps x = -1 to -1 and x = 3 to 1.
        int bucketX = Math.floorDiv(pos.m_123341_(), 2);
        int bucketZ = Math.floorDiv(pos.m_123343_(), 2);
        for (DropBucket bucket : drops) {
            // A matching bucket only gains the count and raises its spawn height to the highest
            // source block.
            if (bucket.bucketX == bucketX && bucket.bucketZ == bucketZ && ItemStack.m_150942_(bucket.stack, stack)) {
                bucket.count += stack.m_41613_();
                if (pos.m_123342_() > bucket.maxY) {
                    bucket.maxY = pos.m_123342_();
                }
                return;
            }
        }

        // Keeps a one-item form of the stack from m_255036_(1); the real total is held in count.
        drops.add(new DropBucket(bucketX, bucketZ, pos.m_123342_(), stack.m_255036_(1), stack.m_41613_()));
    }

    protected void spawnDrops(List<DropBucket> drops) {
        for (DropBucket bucket : drops) {
            int remaining = bucket.count;
            while (remaining > 0) {
                // Counts are split into stacks of at most the item's maximum stack size, e.g. 150
                // with a limit of 64 gives 64, 64 and 22.
                int stackSize = Math.min(remaining, bucket.stack.m_41741_());
                ItemEntity entity = new ItemEntity(
                        this.level,
                        (bucket.bucketX + this.random.m_188501_()) * 2.0D,
                        bucket.maxY + 0.5D,
                        (bucket.bucketZ + this.random.m_188501_()) * 2.0D,
                        bucket.stack.m_255036_(stackSize)
                );
                entity.m_32060_();
                this.level.m_7967_(entity);
                remaining -= stackSize;
            }
        }
    }

    protected static int square(int value) {
        return value * value;
    }

    /**
     * Per-entity totals gathered from all rays: damage, knockback and the health left before an
     * item is hurt early.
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
     * Merged drop total for one item within one two-by-two column, spawned at the highest block it
     * came from.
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
