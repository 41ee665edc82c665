package sviluppatore.ic2.core;

import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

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

/**
 * Small explosion from one point, in the vanilla manner (used by dynamite): rays leave the centre
 * through the surface of a raysPerEdge-sided cube, each with power × 0.7..1.3, lose 0.225 per
 * 0.3-block step plus (resistance + 0.3) × 0.3 in every block, and break the blocks they still
 * have power for. Entities within 2 × power blocks are hurt and pushed.
 */
public class PointExplosion {
    private static final double STEP = 0.3D;

    protected ServerLevel level;
    @Nullable
    protected Entity source;
    @Nullable
    protected LivingEntity igniter;
    protected double x;
    protected double y;
    protected double z;
    protected float power;
    protected float dropRate; // Chance (0.0 - 1.0) that each dropped stack is kept
    protected int raysPerEdge;
    protected double maxDistance;
    protected LongOpenHashSet destroyedBlocks = new LongOpenHashSet();
    protected RandomSource random;
    protected Explosion explosionContext;
    protected DamageSource damageSource;

    public PointExplosion(ServerLevel level, @Nullable Entity source, @Nullable LivingEntity igniter, double x, double y, double z, float power, float dropRate, int raysPerEdge) {
        this.level = level;
        this.source = source;
        this.igniter = igniter;
        this.x = x;
        this.y = y;
        this.z = z;
        this.power = power;
        this.dropRate = dropRate;
        // At least 2, so the cube has corners to aim at.
        this.raysPerEdge = Math.max(2, raysPerEdge);
        // Entity reach; no ray gets further than about 1.73 × power.
        this.maxDistance = power * 2.0D;
        this.random = level.m_213780_();
        this.explosionContext = new Explosion(level, source, x, y, z, power, List.of());
        this.damageSource = level.m_269111_().m_269036_(source, igniter);
    }

    public void explode() {
        ExplosionEvent event = new ExplosionEvent(this.level, this.source, this.x, this.y, this.z, this.power, this.igniter, 0, this.maxDistance);
        // A cancelled event stops everything: no damage, blocks, sound or particles.
        if (MinecraftForge.EVENT_BUS.post(event)) return;

        int last = this.raysPerEdge - 1;
        for (int i = 0; i <= last; i++) {
            for (int j = 0; j <= last; j++) {
                for (int k = 0; k <= last; k++) {
                    // Only the cells on the cube's surface send a ray.
                    if (i != 0 && i != last && j != 0 && j != last && k != 0 && k != last) continue;
                    this.shootRay(i * 2.0D / last - 1.0D, j * 2.0D / last - 1.0D, k * 2.0D / last - 1.0D);
                }
            }
        }

        // Entities are hit while the blocks still stand, before destroyBlocks removes them.
        this.damageEntities();
        this.destroyBlocks();

        this.level.m_6263_(null, this.x, this.y, this.z, SoundEvents.f_11913_, SoundSource.BLOCKS, 4.0F, (1.0F + (this.random.m_188501_() - this.random.m_188501_()) * 0.2F) * 0.7F);
        this.level.m_8767_(ParticleTypes.f_123812_, this.x, this.y, this.z, 1, 0.0D, 0.0D, 0.0D, 0.0D);
    }

    protected void shootRay(double dx, double dy, double dz) {
        double length = Math.sqrt(dx * dx + dy * dy + dz * dz);
        dx = dx / length * STEP;
        dy = dy / length * STEP;
        dz = dz / length * STEP;
        double rayX = this.x, rayY = this.y, rayZ = this.z;
        // For example, power 1 crosses at most 1.3 / 0.225 = 5 steps (1.7 blocks) of air.
        for (double left = this.power * (0.7D + this.random.m_188501_() * 0.6D); left > 0.0D; left -= 0.225D) {
            BlockPos pos = BlockPos.m_274561_(rayX, rayY, rayZ);
            // Leaving the build height ends the ray.
            if (this.level.m_151562_(pos.m_123342_())) return;
            BlockState state = this.level.m_8055_(pos);
            if (!state.m_60795_()) {
                left -= (state.getExplosionResistance(this.level, pos, this.explosionContext) + 0.3D) * STEP;
                if (left > 0.0D) this.destroyedBlocks.add(pos.m_121878_());
            }
            rayX += dx;
            rayY += dy;
            rayZ += dz;
        }
    }

    /**
     * Damage falls off linearly with distance: impact 1 at the centre gives 7 × 2 × power + 1,
     * impact 0 at maxDistance gives 1. Items are hurt as well.
     */
    protected void damageEntities() {
        AABB area = new AABB(this.x - this.maxDistance, this.y - this.maxDistance, this.z - this.maxDistance, this.x + this.maxDistance, this.y + this.maxDistance, this.z + this.maxDistance);
        for (Entity victim : this.level.m_6249_(this.source, area, entity -> entity instanceof LivingEntity || entity instanceof ItemEntity)) {
            double dx = victim.m_20185_() - this.x;
            double dy = victim.m_20186_() - this.y;
            double dz = victim.m_20189_() - this.z;
            double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
            // The box is a cube; only entities inside the sphere are hit.
            if (distance > this.maxDistance) continue;
            double impact = 1.0D - distance / this.maxDistance;
            victim.m_6469_(this.damageSource, (float) ((impact * impact + impact) / 2.0D * 7.0D * this.maxDistance + 1.0D));
            // An entity exactly at the centre gets no push.
            if (distance > 0.0D) {
                Vec3 motion = victim.m_20184_();
                victim.m_20334_(motion.f_82479_ + dx / distance * impact, motion.f_82480_ + dy / distance * impact, motion.f_82481_ + dz / distance * impact);
                victim.f_19864_ = true;
            }
        }
    }

    protected void destroyBlocks() {
        // With drops turned off by the game rule, the blocks are still exploded.
        boolean doDrops = this.level.m_46469_().m_46207_(GameRules.f_46136_);
        LongIterator itr = this.destroyedBlocks.iterator();
        while (itr.hasNext()) {
            BlockPos pos = BlockPos.m_122022_(itr.nextLong());
            BlockState state = this.level.m_8055_(pos);
            // Already removed, for example by an earlier block's onBlockExploded.
            if (state.m_60795_()) continue;
            if (doDrops) {
                BlockEntity te = state.m_155947_() ? this.level.m_7702_(pos) : null;
                for (ItemStack stack : Block.m_49874_(state, this.level, pos, te, this.source, ItemStack.f_41583_)) {
                    // Each stack rolls against dropRate on its own.
                    if (!stack.m_41619_() && this.random.m_188501_() <= this.dropRate) Block.m_49840_(this.level, pos, stack);
                }
            }
            state.onBlockExploded(this.level, pos, this.explosionContext);
        }
    }
}
