/*
 * Primed industrial TNT that runs its own tick. Each tick it applies gravity and drag and counts
 * the fuse down. When the fuse runs out, it removes itself and builds an ITNTExplosion on a
 * ServerLevel. The igniter given at spawn is kept and returned by m_19749_.
 */
package sviluppatore.ic2.core.block;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

import org.jetbrains.annotations.Nullable;

import sviluppatore.ic2.core.config.IC2Config;

public class ITNTEntity extends PrimedTnt {
    @Nullable
    protected LivingEntity igniter;

    public ITNTEntity(EntityType<? extends ITNTEntity> type, Level level) {
        super(type, level);
        // Every instance starts with a fuse of 60. ITNTBlock.spawnPrimed sets the fuse again after
        // construction.
        m_32085_(60);
    }

    public ITNTEntity(EntityType<? extends ITNTEntity> type, Level level, double x, double y, double z, @Nullable LivingEntity igniter) {
        this(type, level);
        m_6034_(x, y, z);
        // An angle drawn from [0, 2π) gives a horizontal push of Mth.m_14031_ and Mth.m_14089_ of
        // that angle, scaled by -0.02, plus 0.2 upward.
        float angle = (float)(Math.random() * 3.141592653589793D * 2.0D);
        float f = angle;
        m_20334_((double)(-Mth.m_14031_(f) * 0.02F), (double)0.2F, (double)(-Mth.m_14089_(f) * 0.02F));
        // The f_19854_ to f_19856_ fields start at the spawn point, matching what m_8119_ writes
        // at the start of each tick.
        this.f_19854_ = x;
        this.f_19855_ = y;
        this.f_19856_ = z;
        this.igniter = igniter;
    }

    @Override
    public void m_8119_() {
        this.f_19854_ = m_20185_();
        this.f_19855_ = m_20186_();
        this.f_19856_ = m_20189_();
        // Vertical motion drops by 0.04 each tick unless m_20068_() is true.
        if (!m_20068_()) m_20256_(m_20184_().m_82520_(0.0D, -0.04D, 0.0D));

        m_6478_(MoverType.SELF, m_20184_());
        m_20256_(m_20184_().m_82490_(0.98D));
        if (m_20096_()) {
            Vec3 movement = m_20184_();
            // When m_20096_() holds, horizontal motion is scaled by 0.7 and vertical motion is
            // flipped and halved.
            m_20334_(movement.f_82479_ * 0.7D, movement.f_82480_ * -0.5D, movement.f_82481_ * 0.7D);
        }

        int fuse = m_32100_();
        m_32085_(fuse - 1);
        // The check uses the value read before the decrement. Starting from 60, the ticks that
        // read 60 down to 1 spawn particles, and the tick that reads 0 removes the entity: 61
        // ticks in all.
        if (fuse <= 0) {
            m_146870_();
            if (!m_9236_().f_46443_) m_32103_();

        } else {
            m_9236_().m_7106_(ParticleTypes.f_123762_, m_20185_(), m_20186_() + 0.5D, m_20189_(), 0.0D, 0.0D, 0.0D);
        }

    }

    protected void m_32103_() {
        // Nothing happens when ENABLE_DYNAMITE is false or the level isn't a ServerLevel, but the
        // entity has already been removed by m_8119_.
        if (IC2Config.ENABLE_DYNAMITE.get() && m_9236_() instanceof ServerLevel) {
            ITNTExplosion explosion = new ITNTExplosion((ServerLevel)m_9236_(), this, igniter, m_20185_(), m_20186_(), m_20189_(), 5.5F, 0.9F);
            explosion.explode();
        }

    }

    @Override
    @Nullable
    public LivingEntity m_19749_() {
        // This returns the entity passed at construction, which is null when the TNT was primed by
        // redstone or by placement.
        return igniter;
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }
}
