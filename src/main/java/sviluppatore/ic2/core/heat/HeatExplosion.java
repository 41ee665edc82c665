/*
 * Simulates a ray-traced explosion on a server level. explode posts an ExplosionEvent and stops if
 * the post returns true. Otherwise it gathers living and item entities into a list sorted by
 * squared distance and casts a sphere of rays that lose power for each block they cross. Last, it
 * applies the summed entity damage and push, then removes the marked blocks and spawns grouped
 * drops. Rays only record packed positions in destroyedBlocks and noDropBlocks and add to
 * EntityDamage entries, so blocks stay in place until every ray is done.
 */
package sviluppatore.ic2.core.heat;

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
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;

import sviluppatore.ic2.core.block.ExplosionWhitelist;
import sviluppatore.ic2.core.event.ExplosionEvent;

public class HeatExplosion {
    /**
     * The test uses the ray's remaining power, not the block's resistance: a block reached with
     * power 9 is broken without drops, while one reached with 7 may drop.
     */
    private static final double DROP_POWER_LIMIT = 8.0D; // Sopra questa potenza i blocchi esplosi non fanno più drop
    /**
     * Square of the largest push speed, 60, that applyEntityDamage lets the summed motion reach.
     */
    private static final double MOTION_LIMIT_SQUARED = 3600.0D;
    private static final int SECONDARY_RAY_COUNT = 5; // Numero di rami secondari quando si colpisce un blocco molto duro

    protected ServerLevel level;
    protected Entity source;
    protected double x;
    protected double y;
    protected double z;
    protected float power;
    protected float dropRate; // Probabilità di drop (0.0 - 1.0)
    protected double maxDistance;
    /**
     * Packed BlockPos longs, kept in a set so a position hit by many rays is broken and dropped
     * once.
     */
    protected LongOpenHashSet destroyedBlocks = new LongOpenHashSet();
    /**
     * Subset of destroyedBlocks reached by a ray with power above DROP_POWER_LIMIT; these are
     * broken but give no drops.
     */
    protected LongOpenHashSet noDropBlocks = new LongOpenHashSet();
    /**
     * Sorted by distanceSquared once explode has run; damageEntities depends on that order for its
     * binary search and early stop.
     */
    protected List<EntityDamage> entitiesInRange = new ArrayList<>();
    protected RandomSource random;
    protected RandomSource explosionRandom;
    protected Explosion explosionContext;
    protected DamageSource damageSource;

    public HeatExplosion(ServerLevel level, double x, double y, double z, float power, float dropRate) {
        this(level, null, x, y, z, power, dropRate);
    }

    public HeatExplosion(ServerLevel level, Entity source, double x, double y, double z, float power, float dropRate) {
        this.level = level;
        this.source = source;
        this.x = x;
        this.y = y;
        this.z = z;
        this.power = power;
        this.dropRate = dropRate;
        // Reach of the explosion in blocks: power 4 gives 10. It is also the half-size of the
        // entity collection box and sets the ray count.
        this.maxDistance = power / 0.4D;
        this.random = level.m_213780_();
        this.explosionRandom = RandomSource.m_216327_();
        this.explosionContext = new Explosion(level, source, x, y, z, power, List.of());
        this.damageSource = level.m_269111_().m_269036_(source, source);
    }

    public void explode() {
        ExplosionEvent event = new ExplosionEvent(this.level, this.source, this.x, this.y, this.z, this.power, null, 0, this.maxDistance);
        if (MinecraftForge.EVENT_BUS.post(event)) return;

        this.collectEntities();
        boolean checkForDamage = !this.entitiesInRange.isEmpty();
        if (checkForDamage) this.entitiesInRange.sort(Comparator.comparingInt(entry -> entry.distanceSquared));

        // Tracciamento dei raggi primari
        int horizontalAngles = Math.max(1, (int) Math.ceil(Math.PI / Math.atan(1.0D / this.maxDistance)));
        // The angular step is the angle one block subtends at maxDistance, so neighbouring rays
        // stay about a block apart at full reach. For power 4, maxDistance 10 gives ceil(pi /
        // atan(0.1)) = 32, so 64 azimuths times 32 polar angles make 2048 rays.
        for(int i = 0; i < horizontalAngles * 2; ++i) {
            double horizontalAngle = Math.PI / horizontalAngles * i;
            for(int j = 0; j < horizontalAngles; ++j) {
                double verticalAngle = Math.PI / horizontalAngles * j;
                // Only rays on every eighth azimuth and every eighth polar step test entities: on
                // the 64 by 32 grid that is 8 times 4 = 32 rays.
                shootRay(this.x, this.y, this.z, horizontalAngle, verticalAngle, this.power, checkForDamage && (i % 8 == 0) && (j % 8 == 0));
            }
        }

        // Runs after all rays, so each entity's damage and push are summed across every ray that
        // reached it.
        this.applyEntityDamage();
        this.destroyBlocks();

        this.level.m_6263_(null, this.x, this.y, this.z, SoundEvents.f_11913_, SoundSource.BLOCKS, 4.0F, (1.0F + (this.random.m_188501_() - this.random.m_188501_()) * 0.2F) * 0.7F);
        this.level.m_8767_(ParticleTypes.f_123812_, this.x, this.y, this.z, 1, 0.0D, 0.0D, 0.0D, 0.0D);
    }

    protected void collectEntities() {
        AABB collectArea = new AABB(this.x - this.maxDistance, this.y - this.maxDistance, this.z - this.maxDistance, this.x + this.maxDistance, this.y + this.maxDistance, this.z + this.maxDistance);
        // The box is a cube of half-size maxDistance, so its corners, which lie beyond
        // maxDistance, are collected too.
        for(Entity victim : level.m_6249_((Entity) null, collectArea, entity -> entity instanceof LivingEntity || entity instanceof ItemEntity)) {
            double dx = victim.m_20185_() - this.x;
            double dy = victim.m_20186_() - this.y;
            double dz = victim.m_20189_() - this.z;
            // Floored to an int so it can be sorted and compared with the squared step counts in
            // damageEntities.
            int distanceSquared = Mth.m_14107_(dx*dx + dy*dy + dz*dz);
            // Becomes EntityDamage.health: items get a budget of 5 and can be used up during the
            // ray pass, while the infinite budget of other entities never runs out.
            double maxDamage = victim instanceof ItemEntity ? 5.0D : Double.POSITIVE_INFINITY;
            entitiesInRange.add(new EntityDamage(victim, distanceSquared, maxDamage));
        }
    }

    /**
     * Avanza lungo il raggio (ray-marching). Se l'assorbimento del blocco supera 10,
     * si ramifica generando raggi secondari.
     */
    protected void shootRay(double x, double y, double z, double horizontalAngle, double verticalAngle, double power, boolean checkForDamage) {
        // Unit direction from spherical angles: verticalAngle 0 points along +y and pi along -y,
        // so each step moves one block length.
        double dx = Math.sin(verticalAngle) * Math.cos(horizontalAngle);
        double dy = Math.cos(verticalAngle);
        double dz = Math.sin(verticalAngle) * Math.sin(horizontalAngle);

        int currentStep = 0;
        while (power > 0.0D) { // Passo del raggio nel mondo
            int blockY = Mth.m_14107_(y);
            if (level.m_151562_(blockY)) return;

            int blockX = Mth.m_14107_(x);
            int blockZ = Mth.m_14107_(z);
            BlockPos pos = new BlockPos(blockX, blockY, blockZ);
            BlockState state = level.m_8055_(pos);

            double damage = this.getAbsorption(pos, state);

            // I blocchi con assorbimento enorme non in whitelist vengono attraversati
            if (damage > 1000.0D && !ExplosionWhitelist.isBlockWhitelisted(state.m_60734_())) {
                // These blocks are never marked, because the else-if chain skips the marking
                // branch, and the ray pays only 0.5 to cross them.
                damage = 0.5D;
            } else if (damage > power) {
                return; // Il blocco ferma il raggio
            } else if (!state.m_60795_()) {
                long index = pos.m_121878_();
                this.destroyedBlocks.add(index);
                if (power > DROP_POWER_LIMIT) this.noDropBlocks.add(index);
            }

            // Danno alle entità ogni 8 passi
            if (checkForDamage && (currentStep + 4) % 8 == 0 && !this.entitiesInRange.isEmpty() && power >= 0.25D) {
                // Runs at steps 4, 12, 20 and so on; checks sit 8 blocks apart and each reaches 5
                // blocks, so the spheres they test overlap.
                damageEntities(x, y, z, currentStep, power);
            }

            // Raggi secondari
            if (damage > 10.0D) {
                for (int i = 0; i < SECONDARY_RAY_COUNT; i++) {
                    double newH = this.explosionRandom.m_188500_() * Math.PI * 2.0D;
                    double newV = this.explosionRandom.m_188500_() * Math.PI;
                    // Each branch gets 40% of the block's cost. A block costing 18.5 spawns five
                    // rays of power 7.4 that start one block from its centre in random directions,
                    // and branches never test entities.
                    double pSecondary = damage * 0.4d;
                    shootRay(blockX + 0.5D + Math.sin(newV) * Math.cos(newH), blockY + 0.5D + Math.cos(newV), blockZ + 0.5D + Math.sin(newV) * Math.sin(newH), newH, newV, pSecondary, false);
                }
            }

            // Riduzione della potenza dopo un blocco
            power -= damage;

            // Power has already been reduced by the block's cost; a ray crossing only 0.5-cost
            // cells lasts 2 × power steps.
            x += dx;
            y += dy;
            z += dz;
            ++currentStep;
        }
    }

    /**
     * Cost a block takes from a ray: 0.5 where m_60795_ holds, 1.5 for Blocks.f_49990_, otherwise
     * 0.5 + (resistance + 4) × 1.8. Resistance 0 costs 7.7 and resistance 6 costs 18.5; anything
     * above a resistance of about 1.28 costs more than 10 and can branch.
     */
    protected double getAbsorption(BlockPos pos, BlockState state) {
        if(state.m_60795_()) {
            return 0.5D;
        } else if(state.m_60713_(Blocks.f_49990_)) {
            return 1.5D;
        } else {
            // Attinge alle Explosion Resistances di Minecraft
            return 0.5D + (state.getExplosionResistance(this.level, pos, this.explosionContext) + 4.0D) * 0.3D * 6.0D;
        }
    }

    // Applica danno e spinta alle entità entro 5 blocchi dal punto corrente del raggio.
    protected void damageEntities(double x, double y, double z, int ticksWalked, double power) {
        // At step 4 the whole list is scanned. Later steps binary-search for the first entry whose
        // distanceSquared is at least (step - 5)², so step 12 skips entries below 49.
        int start = 0;
        if(ticksWalked != 4) {
            int minSquaredDist = square(ticksWalked - 5);
            int low = 0;
            int high = entitiesInRange.size() - 1;
            while(low < high) {
                int mid = (low + high) >>> 1;
                EntityDamage danmakuDamage = entitiesInRange.get(mid);
                if(danmakuDamage.distanceSquared < minSquaredDist) low = mid + 1;
                else high = mid;
            }
            start = low;
        }

        // The sorted order lets the loop stop at the first entry at or beyond (step + 5)², which
        // is 289 at step 12.
        int maxSquaredDist = square(ticksWalked + 5);
        for(int i = start; i < entitiesInRange.size(); ++i) {
            EntityDamage danmakuDamage = entitiesInRange.get(i);
            if(danmakuDamage.distanceSquared >= maxSquaredDist) return;

            Entity victim = danmakuDamage.entity;
            double rX = victim.m_20185_() - x;
            double rY = victim.m_20186_() - y;
            double rZ = victim.m_20189_() - z;
            // Only entities within 5 blocks of the current point on the ray are hit.
            if(rX * rX + rY * rY + rZ * rZ > 25D) continue;

            // Applicazione del danno
            double damage = 4.0D * power;
            danmakuDamage.damage += damage;
            danmakuDamage.health -= damage;

            // Spinta fisica dal centro dell'esplosione
            double distance = victim.m_20185_() - this.x;
            double moveY = victim.m_20186_() - this.y;
            double moveZ = victim.m_20189_() - this.z;
            double applyDistance = Math.sqrt(distance * distance + moveY * moveY + moveZ * moveZ);
            if(applyDistance > 0D) {
                // Push points away from the explosion centre with length 0.0875 × power whatever
                // the distance; an entity exactly at the centre gets no push.
                double apply = 0.0875D * power / applyDistance;
                danmakuDamage.motionX += distance * apply;
                danmakuDamage.motionY += moveY * apply;
                danmakuDamage.motionZ += moveZ * apply;
            }
            // Only items can reach zero health, since infinity minus any finite sum stays
            // infinite. An item is hurt at once with its summed damage, and when m_213877_ is true
            // it leaves the list so later rays skip it. Decrementing i keeps the entry that
            // shifted into this slot from being skipped.
            if(danmakuDamage.health <= 0D) {
                victim.m_6469_(this.damageSource, (float) danmakuDamage.damage);
                if(victim.m_213877_()) {
                    entitiesInRange.remove(i);
                    --i;
                }
            }
        }
    }

    protected void applyEntityDamage() {
        for(EntityDamage danmakuDamage : this.entitiesInRange) {
            if(danmakuDamage.damage > 0.0D) {
                danmakuDamage.entity.m_6469_(this.damageSource, (float) danmakuDamage.damage);
            }
            double speedSquared = danmakuDamage.motionX * danmakuDamage.motionX + danmakuDamage.motionY * danmakuDamage.motionY + danmakuDamage.motionZ * danmakuDamage.motionZ;
            // Caps the summed push at speed 60 and keeps its direction: (80, 0, 0) gives
            // multiplier 0.75 and adds (60, 0, 0).
            double multiplier = (speedSquared > MOTION_LIMIT_SQUARED) ? Math.sqrt(MOTION_LIMIT_SQUARED / speedSquared) : 1.0D;
            Vec3 deltaMovement = danmakuDamage.entity.m_20184_();
            danmakuDamage.entity.m_20334_(deltaMovement.f_82479_ + danmakuDamage.motionX * multiplier, deltaMovement.f_82480_ + danmakuDamage.motionY * multiplier, deltaMovement.f_82481_ + danmakuDamage.motionZ * multiplier);
            danmakuDamage.entity.f_19864_ = true;
        }
    }

    protected void destroyBlocks() {
        // Drops are only collected when this game rule is on; blocks are removed either way.
        boolean doDrops = this.level.m_46469_().m_46207_(GameRules.f_46136_);
        List<DropBucket> drops = new ArrayList<>();
        LongIterator itr = this.destroyedBlocks.iterator();

        while(itr.hasNext()) {
            long index = itr.nextLong();
            BlockPos pos = BlockPos.m_122022_(index);
            BlockState state = this.level.m_8055_(pos);
            if(state.m_60795_()) continue;

            if(doDrops && !this.noDropBlocks.contains(index)) {
                // Drops are computed before onBlockExploded is called for the position.
                BlockEntity te = state.m_155947_() ? this.level.m_7702_(pos) : null;
                List<ItemStack> droplist = Block.m_49874_(state, this.level, pos, te, null, ItemStack.f_41583_);
                for(ItemStack stack : droplist) {
                    // Each non-empty stack is kept with probability dropRate, tested separately
                    // for each stack.
                    if(!stack.m_41619_() && this.random.m_188501_() <= this.dropRate) {
                        this.addDrop(drops, pos, stack);
                    }
                }
            }
            state.onBlockExploded(this.level, pos, this.explosionContext);
        }
        this.spawnDrops(drops);
    }

    /**
     * Groups drops by 2×2 block columns: floorDiv maps x 0 and 1 to bucket 0, and x -1 and -2 to
     * bucket -1. A linear scan merges the stack into a bucket whose stack matches by m_150942_ and
     * keeps the highest y. If no bucket matches, a new one stores a one-item template and the
     * count.
     */
    protected void addDrop(List<DropBucket> drops, BlockPos pos, ItemStack stack) {
        int bx = Math.floorDiv(pos.m_123341_(), 2);
        int bz = Math.floorDiv(pos.m_123343_(), 2);

        for(DropBucket bucket : drops) {
            if(bucket.bucketX == bx && bucket.bucketZ == bz && ItemStack.m_150942_(bucket.stack, stack)) {
                bucket.count += stack.m_41613_();
                bucket.maxY = Math.max(bucket.maxY, pos.m_123342_());
                return;
            }
        }
        drops.add(new DropBucket(bx, bz, pos.m_123342_(), stack.m_255036_(1), stack.m_41613_()));
    }

    protected void spawnDrops(List<DropBucket> drops) {
        for(DropBucket bucket : drops) {
            int count = bucket.count;
            while(count > 0) {
                // Piles are split into at most the item's maximum stack size. For example, 150 with
                // a limit of 64 gives 64, 64 and 22.
                int stackSize = Math.min(count, bucket.stack.m_41741_());
                ItemStack stack = bucket.stack.m_255036_(stackSize);
                // The spawn point is random within the bucket's 2×2 area, so bucket -1 covers x
                // from -2 up to 0. It sits half a block above the highest source block.
                ItemEntity ent = new ItemEntity(this.level, (bucket.bucketX + this.random.m_188501_()) * 2D, bucket.maxY + 0.5D, (bucket.bucketZ + this.random.m_188501_()) * 2D, stack);
                ent.m_32060_();
                this.level.m_7967_(ent);
                count -= stackSize;
            }
        }
    }

    protected static int square(int value) {
        return value * value;
    }

    /**
     * Per-entity total shared by damageEntities and applyEntityDamage. distanceSquared is fixed at
     * collection, health is the remaining budget, and damage and motion are summed over rays.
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
     * Merged drops for one 2×2 column and item type; count may go past the stack limit and is
     * split when spawned.
     */
    protected static class DropBucket {
        protected int bucketX;
        protected int bucketZ;
        protected int maxY;
        protected ItemStack stack;
        protected int count;

        protected DropBucket(int bx, int bz, int y, ItemStack stack, int count) {
            this.bucketX = bx;
            this.bucketZ = bz;
            this.maxY = y;
            this.stack = stack;
            this.count = count;
        }
    }
}
