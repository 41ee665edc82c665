/*
 * Defines a particle that starts motionless, is nudged by a y offset of 0.02 on each update and
 * removes itself after a fixed count. A client-only subscriber on the mod bus registers Provider
 * as the sprite-set factory for the chargepad particle type. The game then asks a Provider, which
 * holds the SpriteSet, to build each particle at a given position.
 */
package sviluppatore.ic2.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterParticleProvidersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import sviluppatore.ic2.core.init.IC2Registries;

@Mod.EventBusSubscriber(modid = "ic2", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public class ChargepadParticle extends TextureSheetParticle
{
    protected ChargepadParticle(ClientLevel level, double posX, double posY, double posZ, SpriteSet sprites) {
        super(level, posX, posY, posZ, 0.0, 0.0, 0.0);

        this.f_107215_ = 0.0;
        this.f_107216_ = 0.0;
        this.f_107217_ = 0.0;
        float redGreen = 0.2f;
        this.f_107227_ = redGreen;
        this.f_107228_ = redGreen;
        this.f_107229_ = 1.0f;
        this.f_107230_ = 0.6f;
        // f_107224_ is post-incremented and compared with this 60 on every update, so m_107274_
        // runs on the 61st call, when the count reads 60.
        this.f_107225_ = 60;
        this.f_107219_ = false;
        this.m_107250_(0.02f, 0.02f);
        // Gives each particle its own f_107663_ factor: a random draw of 0.5 gives 0.5 * 0.6 + 0.5
        // = 0.8.
        this.f_107663_ *= this.f_107223_.m_188501_() * 0.6f + 0.5f;
        this.m_108335_(sprites);
    }

    @SubscribeEvent
    public static void registerParticleProviders(RegisterParticleProvidersEvent event) {
        event.registerSpriteSet(IC2Registries.CHARGEPAD_PARTICLE.get(), Provider::new);
    }

    /**
     * Copies f_107212_ to f_107214_ into f_107209_ to f_107211_ before m_6257_ applies the offset,
     * so both sets of fields hold the position from before this update.
     */
    public void m_5989_() {
        this.f_107209_ = this.f_107212_;
        this.f_107210_ = this.f_107213_;
        this.f_107211_ = this.f_107214_;
        this.m_6257_(0.0, 0.02, 0.0);

        if (this.f_107224_++ >= this.f_107225_)
            m_107274_();
    }

    public ParticleRenderType m_7556_() {
        return ParticleRenderType.f_107431_;
    }

    protected static class Provider implements ParticleProvider<SimpleParticleType>
    {
        protected SpriteSet sprites;

        protected Provider(SpriteSet sprites) {
            this.sprites = sprites;
        }

        /**
         * The type and the three velocity arguments are ignored, so every particle starts at rest
         * whatever the spawner passes.
         */
        public Particle m_6966_(SimpleParticleType type, ClientLevel level, double posX, double posY, double posZ, double x, double y, double z) {
            return new ChargepadParticle(level, posX, posY, posZ, sprites);
        }
    }
}
