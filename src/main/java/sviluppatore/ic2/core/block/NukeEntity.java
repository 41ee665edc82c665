/*
 * A primed explosive entity that falls, slows and bounces on its own each time m_8119_ runs, and
 * counts its fuse down by one per call. When the fuse has run out it removes itself and, if
 * m_9236_().f_46443_ is false, hands its stored power and radiation range to a NukeExplosion.
 * Power and range are written to the saved tag and read back from it next to the parent's data. A
 * main-hand interaction with a wrench that can take one point of damage costs that point and
 * removes the entity without an explosion.
 */
package sviluppatore.ic2.core.block;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

import org.jetbrains.annotations.Nullable;

import sviluppatore.ic2.core.item.tool.Wrench;

public class NukeEntity extends PrimedTnt {

    protected float explosivePower;
    protected int radiationRange;
    @Nullable
    protected LivingEntity igniter;

    public NukeEntity(EntityType<? extends NukeEntity> type, Level level) {
        super(type, level);
        // The fuse starts at 300. m_8119_ reads it with m_32100_ and stores one less with this
        // same setter, so the entity detonates on the 301st call.
        m_32085_(300);
    }

    public NukeEntity(EntityType<? extends NukeEntity> type, Level level, double x, double y, double z, float explosivePower, int radiationRange, @Nullable LivingEntity igniter) {
        this(type, level);
        m_6034_(x, y, z);
        // The random angle gives a horizontal push of 0.02 in a random direction, and the vertical
        // part is fixed at 0.2.
        float angle = (float)(Math.random() * Math.PI * 2.0);
        float radians = angle;
        this.m_20334_((double)(-Mth.m_14031_(radians) * 0.02F), 0.2F, (double)(-Mth.m_14089_(radians) * 0.02F));
        // These fields start at the spawn point, the same fields m_8119_ refreshes from the
        // current position at the start of each call.
        this.f_19854_ = x;
        this.f_19855_ = y;
        this.f_19856_ = z;
        this.explosivePower = explosivePower;
        this.radiationRange = radiationRange;
        this.igniter = igniter;
    }

    public float getExplosivePower() {
        return this.explosivePower;
    }

    public int getRadiationRange() {
        return this.radiationRange;
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        // The keys must match the ones read back in m_7378_.
        tag.m_128350_("explosivePower", this.explosivePower);
        tag.m_128405_("radiationRange", this.radiationRange);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // The igniter is never saved, so after loading it stays null and the explosion gets no
        // igniter.
        this.explosivePower = tag.m_128457_("explosivePower");
        this.radiationRange = tag.m_128451_("radiationRange");
    }

    @Override
    public void m_8119_() {
        this.f_19854_ = m_20185_();
        this.f_19855_ = m_20186_();
        this.f_19856_ = m_20189_();

        // While m_20068_ is false, 0.04 is taken off the vertical motion before the move, and
        // motion is then scaled by 0.98.
        if (!this.m_20068_()) {
            this.m_20256_(this.m_20184_().m_82520_(0D, -0.04D, 0D));
        }

        this.m_6478_(MoverType.SELF, this.m_20184_());
        this.m_20256_(this.m_20184_().m_82490_(0.98D));

        // On m_20096_, horizontal motion keeps 70% and vertical motion flips at half strength: a
        // vertical speed of -0.4 becomes 0.2.
        if (this.m_20096_()) {
            Vec3 motion = this.m_20184_();
            this.m_20334_(motion.f_82479_ * 0.7D, motion.f_82480_ * -0.5D, motion.f_82481_ * 0.7D);
        }

        // fuse holds the value from before the decrement, so the check below sees 0 on the call
        // that stores -1.
        int fuse = this.m_32100_();
        this.m_32085_(fuse - 1);

        if (fuse <= 0) {
            this.m_146870_();

            if (!this.m_9236_().f_46443_) {
                this.m_32103_();
            }
        } else {
            this.m_9236_().m_7106_(ParticleTypes.f_123762_, this.m_20185_(), this.m_20186_() + 0.5D, this.m_20189_(), 0D, 0D, 0D);
        }
    }

    protected void m_32103_() {
        // Nothing explodes when power is 0 or less or the level is not a ServerLevel. The
        // radiation range is then ignored too.
        if (this.m_9236_() instanceof ServerLevel serverLevel && this.explosivePower > 0) {
            // A drop rate of 0.05 keeps each dropped stack with a chance of about one in twenty.
            new NukeExplosion(serverLevel, this, this.igniter, this.m_20185_(), this.m_20186_(), this.m_20189_(), this.explosivePower, 0.05f, this.radiationRange).explode();
        }
    }

    @Override
    public InteractionResult m_6096_(Player player, InteractionHand hand) {
        if (!m_9236_().f_46443_ && hand == InteractionHand.MAIN_HAND) {
            ItemStack stack = player.m_21120_(hand);
            if (stack.m_41720_() instanceof Wrench wrench && wrench.canTakeDamage(stack, 1)) {
                wrench.damage(stack, 1, player);
                m_146870_();
            }
        }
        // PASS is returned whether or not the wrench removed the entity.
        return InteractionResult.PASS;
    }

    @Override
    @Nullable
    public LivingEntity m_19749_() {
        // Null for entities built only through the two-argument constructor, which never sets it.
        return this.igniter;
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }
}
