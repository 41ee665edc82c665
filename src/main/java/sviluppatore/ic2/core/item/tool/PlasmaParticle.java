/*
 * Moves a plasma projectile in 8-block steps along its shooter's look, with world effects only
 * where f_46443_ is false. Each m_8119_ call traces blocks over the step, finds the nearest entity
 * crossing the traced part, and runs applyInfluence. Its rings of short rays hand reached blocks
 * to onInfluence to smelt, clear or ignite. On any hit, explodeAt raises a HeatExplosion at the
 * nearer point and the particle is discarded; otherwise it advances and counts down lifeTime.
 */
package sviluppatore.ic2.core.item.tool;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SmeltingRecipe;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

import org.jetbrains.annotations.Nullable;

import sviluppatore.ic2.core.heat.HeatExplosion;

public class PlasmaParticle extends Projectile {

    private static final double SPEED = 8.0D;
    /**
     * Padding on each entity box before clipping, so paths passing within 1 block of an entity
     * still hit it.
     */
    private static final double CORE_SIZE = 1.0D;
    /**
     * Used both to pad the entity search box and as the length of each influence ray.
     */
    private static final double INFLUENCE_SIZE = 2.0D;
    private static final int LIFE_TIME = 6000;
    private static final double RADIAL_SAMPLE_SPACING = 0.5D;

    /**
     * Counted down only on server steps without impact; m_7380_ and m_7378_ only call super, so a
     * reloaded particle restarts from LIFE_TIME.
     */
    protected int lifeTime = LIFE_TIME;

    public PlasmaParticle(EntityType<? extends PlasmaParticle> type, Level level) {
        super(type, level);
        this.f_19794_ = true;
    }

    public void initialize(LivingEntity shooter) {
        this.m_5602_(shooter);
        this.m_6034_(shooter.m_20185_(), shooter.m_20188_(), shooter.m_20189_());
        Vec3 look = shooter.m_20154_().m_82541_();
        // The look vector is normalized first, so every step is exactly SPEED long.
        this.m_20256_(look.m_82490_(SPEED));
    }

    @Override
    public void m_8119_() {
        super.m_8119_();

        Vec3 start = this.m_20182_();
        Vec3 motion = this.m_20184_();
        Vec3 intendedEnd = start.m_82549_(motion);

        // Here the particle only advances; tracing, influence and explosions are skipped.
        if (this.m_9236_().f_46443_) {
            this.m_6034_(intendedEnd.f_82479_, intendedEnd.f_82480_, intendedEnd.f_82481_);
            return;
        }

        BlockHitResult blockHit = this.m_9236_().m_45547_(new net.minecraft.world.level.ClipContext(
                start,
                intendedEnd,
                net.minecraft.world.level.ClipContext.Block.COLLIDER,
                net.minecraft.world.level.ClipContext.Fluid.ANY,
                this));
        // The step is cut at the first collider block or any fluid, so entity search and influence
        // stop at that point.
        Vec3 influenceEnd = blockHit.m_6662_() == HitResult.Type.MISS ? intendedEnd : blockHit.m_82450_();
        this.m_6034_(influenceEnd.f_82479_, influenceEnd.f_82480_, influenceEnd.f_82481_);

        EntityImpact entityImpact = this.findEntityImpact(start, influenceEnd);
        Vec3 impactLocation = null;
        if (entityImpact != null) {
            impactLocation = entityImpact.location();
        }

        if (blockHit.m_6662_() != HitResult.Type.MISS) {
            double blockDistance = start.m_82557_(blockHit.m_82450_());
            // The block hit replaces the entity hit only when it is strictly nearer to start.
            if (impactLocation == null || blockDistance < start.m_82557_(impactLocation)) {
                impactLocation = blockHit.m_82450_();
            }
        }

        // Influence covers the whole traced segment even if an entity was hit earlier on it.
        this.applyInfluence(start, influenceEnd);

        if (impactLocation != null) {
            this.explodeAt(impactLocation);
            this.m_146870_();
            return;
        }

        // Only reached without a block hit, where influenceEnd already equals intendedEnd.
        this.m_6034_(intendedEnd.f_82479_, intendedEnd.f_82480_, intendedEnd.f_82481_);

        this.lifeTime--;
        // 6000 steps of 8 blocks caps travel at 48000 blocks.
        if (this.lifeTime <= 0) {
            this.m_146870_();
        }
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        // Forge's spawning packet lets clients create the entity and then move it locally.
        return NetworkHooks.getEntitySpawningPacket(this);
    }

    @Override
    protected void m_8097_() {}

    @Override
    protected void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
    }

    @Nullable
    protected EntityImpact findEntityImpact(Vec3 start, Vec3 end) {
        AABB searchArea = new AABB(start, end).m_82400_(INFLUENCE_SIZE);
        List<Entity> entities = this.m_9236_().m_6249_(
                this,
                searchArea,
                entity -> entity != this.m_19749_() && entity.m_6087_());

        EntityImpact closest = null;
        // Starting from the squared segment length, only hits strictly before the segment end can
        // win.
        double closestDistance = start.m_82557_(end);
        for (Entity entity : entities) {
            Optional<Vec3> clipped = entity.m_20191_().m_82400_(CORE_SIZE).m_82371_(start, end);
            if (clipped.isEmpty()) {
                continue;
            }
            Vec3 hitLocation = clipped.get();
            double distance = start.m_82557_(hitLocation);
            if (distance < closestDistance) {
                closestDistance = distance;
                closest = new EntityImpact(hitLocation);
            }
        }

        return closest;
    }

    protected void applyInfluence(Vec3 start, Vec3 end) {
        Vec3 forward = end.m_82546_(start);
        double length = forward.m_82553_();
        if (length <= 0.0D) {
            return;
        }

        Vec3 axis = forward.m_82490_(1.0D / length);
        // The radial offset is axis × +Y; for shots straight up or down that is near zero, so +X
        // is used instead.
        Vec3 radial = axis.m_82537_(new Vec3(0.0D, 1.0D, 0.0D));
        if (radial.m_82556_() < 1.0E-12D) {
            radial = axis.m_82537_(new Vec3(1.0D, 0.0D, 0.0D));
        }
        radial = radial.m_82541_().m_82490_(INFLUENCE_SIZE);

        // Sample rays around the path, spaced RADIAL_SAMPLE_SPACING apart at the influence radius.
        double angleStep = Math.atan(RADIAL_SAMPLE_SPACING / INFLUENCE_SIZE) * 2.0D;
        // angleStep is 2·atan(0.25) ≈ 0.490 rad, so steps = ceil(2π / 0.490) = 13 rays per ring,
        // with the last gap slightly smaller than the rest.
        int steps = (int)Math.ceil((Math.PI * 2.0D) / angleStep);
        Vec3 origin = start;

        // Rings sit at whole-block distances below length: a full 8-block step gets 8 rings at
        // 0..7, a step under 1 block gets only the ring at start, and one block can be reported by
        // several rays.
        for (int distance = 0; distance < length; distance++) {
            for (int i = 0; i < steps; i++) {
                Vec3 sample = rotateAroundAxis(radial, axis, angleStep * i);
                BlockHitResult influence = this.m_9236_().m_45547_(new net.minecraft.world.level.ClipContext(
                        origin,
                        origin.m_82549_(sample),
                        net.minecraft.world.level.ClipContext.Block.COLLIDER,
                        net.minecraft.world.level.ClipContext.Fluid.ANY,
                        this));
                if (influence.m_6662_() == HitResult.Type.BLOCK) {
                    this.onInfluence(influence);
                }
            }
            origin = origin.m_82549_(axis);
        }
    }

    protected void onInfluence(BlockHitResult hit) {
        if (!(this.m_9236_() instanceof ServerLevel serverLevel)) {
            return;
        }

        BlockPos pos = hit.m_82425_();
        BlockState state = serverLevel.m_8055_(pos);
        // Blocks matching f_49990_ go to m_7471_ and get no other handling.
        if (state.m_60713_(Blocks.f_49990_)) {
            serverLevel.m_7471_(pos, false);
            return;
        }

        // The block's own item is the sole smelting input; a block without an item skips to the
        // fire check.
        ItemStack inputStack = new ItemStack(state.m_60734_().m_5456_());
        if (!inputStack.m_41619_()) {
            SimpleContainer input = new SimpleContainer(inputStack);
            SmeltingRecipe recipe = serverLevel.m_7465_()
                    .m_44015_(RecipeType.f_44108_, input, serverLevel)
                    .orElse(null);
            if (recipe != null) {
                ItemStack output = recipe.m_5874_(input, serverLevel.m_9598_());
                // Only a BlockItem result is placed, as its block's default state; anything else
                // falls through.
                if (!output.m_41619_() && output.m_41720_() instanceof BlockItem blockItem) {
                    serverLevel.m_7731_(pos, blockItem.m_40614_().m_49966_(), Block.UPDATE_ALL);
                    return;
                }
            }
        }

        Direction side = hit.m_82434_();
        // A flammable hit face gets f_50083_ placed in the neighbouring position on that side,
        // replacing what is there.
        if (state.isFlammable(serverLevel, pos, side)) {
            BlockPos firePos = pos.m_121945_(side);
            serverLevel.m_7731_(firePos, Blocks.f_50083_.m_49966_(), Block.UPDATE_ALL);
        }
    }

    protected void explodeAt(Vec3 location) {
        if (!(this.m_9236_() instanceof ServerLevel serverLevel)) {
            return;
        }

        new HeatExplosion(
                        serverLevel,
                        this.m_19749_(),
                        location.f_82479_,
                        location.f_82480_,
                        location.f_82481_,
                        18.0F,
                        0.95F)
                .explode();
    }

    /**
     * Rodrigues' rotation about a unit axis; applyInfluence passes a radial perpendicular to the
     * axis, so dot is 0 and the last term adds nothing.
     */
    protected static Vec3 rotateAroundAxis(Vec3 vector, Vec3 axis, double angle) {
        double cos = Math.cos(angle);
        double sin = Math.sin(angle);
        Vec3 cross = axis.m_82537_(vector);
        double dot = axis.m_82526_(vector);
        return vector.m_82490_(cos)
                .m_82549_(cross.m_82490_(sin))
                .m_82549_(axis.m_82490_(dot * (1.0D - cos)));
    }

    protected record EntityImpact(Vec3 location) {}
}
