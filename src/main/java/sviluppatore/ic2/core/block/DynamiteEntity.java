/*
 * Simulates a thrown or dispensed dynamite charge that counts down a fuse and then triggers a
 * PointExplosion. Each m_8119_ call lowers the fuse and traces the movement step against block
 * colliders. The charge then either bounces off a hit block, recording it in stickPos, or moves to
 * the end of the step, after which drag and a downward pull of about 0.04 are applied. A sticky
 * charge resting in the ground burns its fuse faster and holds still while the m_46859_ test on
 * stickPos is false.
 */
package sviluppatore.ic2.core.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ItemSupplier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

import org.jetbrains.annotations.Nullable;

import sviluppatore.ic2.core.PointExplosion;
import sviluppatore.ic2.core.config.IC2Config;
import sviluppatore.ic2.core.init.IC2Registries;

public class DynamiteEntity extends Entity implements ItemSupplier {


  /**
   * Each new entity starts with this fuse until setFuse or loaded NBT replaces it.
   */
  private static final int DEFAULT_FUSE = 100;
  /**
   * After this many calls in the ground, the entity is removed without exploding.
   */
  private static final int MAX_GROUND_TICKS = 200;
  private static final float PI = 3.141593F;
  private static final double RAD_TO_DEG = 57.29577791868205D;
  private static final float GRAVITY = 0.04F;
  protected boolean sticky;
  protected BlockPos stickPos;
  protected int fuse;
  protected boolean inGround;
  @Nullable
  protected LivingEntity owner;
  protected int ticksInGround;

  public DynamiteEntity(EntityType<? extends DynamiteEntity> type, Level level) {
    super(type, level);
    this.stickPos = BlockPos.f_121853_;
    this.fuse = DEFAULT_FUSE;
  }

  public DynamiteEntity(EntityType<? extends DynamiteEntity> type, Level level, double x, double y, double z, @Nullable LivingEntity owner) {
    this(type, level);
    this.m_6034_(x, y, z);
    this.owner = owner;
  }

  /**
   * Yaw and pitch are converted from degrees to radians as degrees / 180 × PI. The start point is
   * shifted 0.16 horizontally by yaw and placed 0.1 below the owner's m_20186_ plus m_20192_. This
   * constructor needs a non-null owner.
   */
  public DynamiteEntity(EntityType<? extends DynamiteEntity> type, Level level, LivingEntity owner, boolean sticky) {
    this(type, level);
    this.owner = owner;
    this.sticky = sticky;
    float yaw = owner.m_146908_();
    float pitch = owner.m_146909_();
    float yawRadians = yaw / 180.0F * PI;
    this.m_6034_(owner.m_20185_() - (double)(Mth.m_14089_(yawRadians) * 0.16F), owner.m_20186_() + (double)owner.m_20192_() - 0.10000000149011612D, owner.m_20189_() - (double)(Mth.m_14031_(yawRadians) * 0.16F));
    float pitchRadians = pitch / 180.0F * PI;
    double motionX = (double)(-Mth.m_14031_(yawRadians) * Mth.m_14089_(pitchRadians));
    double motionY = (double)(-Mth.m_14031_(pitchRadians));
    double motionZ = (double)(Mth.m_14089_(yawRadians) * Mth.m_14089_(pitchRadians));
    this.shoot(motionX, motionY, motionZ, 1.0F, 1.0F);
  }

  public void setFuse(int fuse) {
    this.fuse = fuse;
  }

  public int getFuse() {
    return this.fuse;
  }

  public void setSticky(boolean sticky) {
    this.sticky = sticky;
  }

  public boolean isSticky() {
    return this.sticky;
  }

  @Nullable
  public LivingEntity getOwner() {
    return this.owner;
  }

  public void shoot(double x, double y, double z, float velocity, float inaccuracy) {
    // The direction must be non-zero, since each component is divided by its length. For example,
    // (3, 0, 4) becomes (0.6, 0, 0.8), and velocity 1.1 then gives (0.66, 0, 0.88) before jitter.
    float length = (float)Math.sqrt(x * x + y * y + z * z);
    x /= length;
    y /= length;
    z /= length;
    // The jitter is added after normalising, per axis, as an m_188583_ value × 0.0075 ×
    // inaccuracy.
    x += this.f_19796_.m_188583_() * 0.007499999832361937D * (double)inaccuracy;
    y += this.f_19796_.m_188583_() * 0.007499999832361937D * (double)inaccuracy;
    z += this.f_19796_.m_188583_() * 0.007499999832361937D * (double)inaccuracy;
    x *= (double)velocity;
    y *= (double)velocity;
    z *= (double)velocity;
    this.m_20334_(x, y, z);
    this.updateRotationFromMovement();
    // ticksInGround is reset only here, so only a new launch clears the in-ground count.
    this.ticksInGround = 0;
  }

  public void m_8119_() {
    super.m_8119_();
    // While both angles are still 0, the angles are snapped to the heading and copied into the
    // previous-angle fields, so smoothing starts from the real direction.
    if (this.m_146909_() == 0.0F && this.m_146908_() == 0.0F) {
      this.updateRotationFromMovement();
      this.f_19860_ = this.m_146909_();
      this.f_19859_ = this.m_146908_();
    }

    // The fuse is compared before it is decremented. A fuse of 1 becomes 0 on one call, and the
    // next call finds 0 and detonates. A fuse of N therefore goes off on call N + 1.
    if (this.fuse-- <= 0) {
      this.m_146870_();
      // m_146870_ has already run, and the explosion happens only where f_46443_ is false,
      // ENABLE_DYNAMITE is on and the level is a ServerLevel.
      if (!this.m_9236_().f_46443_ && IC2Config.ENABLE_DYNAMITE.get() && this.m_9236_() instanceof ServerLevel serverLevel) {

        new PointExplosion(serverLevel, this, this.owner, this.m_20185_(), this.m_20186_(), this.m_20189_(), 1.0F, 1.0F, 20).explode();
      }

    } else {
      // Fuses below 100 emit particles on even values. A default fuse of 100 drops to 99, which is
      // odd and emits nothing; 98 emits.
      if (this.fuse < 100 && this.fuse % 2 == 0) {
        this.m_9236_().m_7106_(ParticleTypes.f_123762_, this.m_20185_(), this.m_20186_() + 0.5D, this.m_20189_(), 0.0D, 0.0D, 0.0D);
      }

      if (this.inGround) {
        // The count is not reset on leaving the ground, so the 200 limit totals every in-ground
        // call across bounces.
        ++this.ticksInGround;
        if (this.ticksInGround >= MAX_GROUND_TICKS) {
          this.m_146870_();
          return;
        }

        if (this.sticky) {
          // Together with the decrement above, a sticky charge in the ground loses 4 per call, so
          // a fuse of 40 lasts about 10 calls.
          this.fuse -= 3;
          this.m_20256_(Vec3.f_82478_);
          // While m_46859_ on stickPos is false, the rest of the call is skipped, which leaves the
          // charge stationary.
          if (!this.m_9236_().m_46859_(this.stickPos)) {
            return;
          }
        }
      }

      Vec3 movement = this.m_20184_();
      Vec3 start = this.m_20182_();
      Vec3 end = start.m_82549_(movement);
      // The ray runs from the current position to position plus velocity, against block colliders,
      // ignoring fluids.
      BlockHitResult hit = this.m_9236_().m_45547_(new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
      if (hit.m_6662_() == HitResult.Type.BLOCK) {
        Vec3 hitPos = hit.m_82450_();
        double dx = hitPos.f_82479_ - this.m_20185_();
        double dy = hitPos.f_82480_ - this.m_20186_();
        double dz = hitPos.f_82481_ - this.m_20189_();
        double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
        this.stickPos = hit.m_82425_();
        // The charge is placed 0.05 back from the hit point toward the charge's current position.
        // The dist > 0 check avoids dividing by zero when the charge already sits on the hit
        // point.
        if (dist > 0.0D) {
          this.m_6034_(hitPos.f_82479_ - dx / dist * 0.05000000074505806D, hitPos.f_82480_ - dy / dist * 0.05000000074505806D, hitPos.f_82481_ - dz / dist * 0.05000000074505806D);
        } else {
          this.m_6034_(hitPos.f_82479_, hitPos.f_82480_, hitPos.f_82481_);
        }

        // The vertical speed reverses and shrinks: -0.5 becomes 0.15. Each horizontal axis is
        // scaled by 0.75 minus an m_188501_ value.
        movement = new Vec3(movement.f_82479_ * (double)(0.75F - this.f_19796_.m_188501_()), movement.f_82480_ * -0.30000001192092896D, movement.f_82481_ * (double)(0.75F - this.f_19796_.m_188501_()));
        this.m_20256_(movement);
        this.inGround = true;
      } else {
        this.m_6034_(end.f_82479_, end.f_82480_, end.f_82481_);
        this.inGround = false;
      }

      this.updateRotationSmooth();
      float drag = 0.98F;
      if (this.m_20069_()) {
        // Each call in water adds 2000 to the fuse, so the fuse keeps growing while the charge
        // stays there. Drag also drops to 0.75.
        this.fuse += 2000;
        Vec3 currentMovement = this.m_20184_();

        for(int i = 0; i < 4; ++i) {
          float factor = 0.25F;
          this.m_9236_().m_7106_(ParticleTypes.f_123795_, this.m_20185_() - currentMovement.f_82479_ * (double)factor, this.m_20186_() - currentMovement.f_82480_ * (double)factor, this.m_20189_() - currentMovement.f_82481_ * (double)factor, currentMovement.f_82479_, currentMovement.f_82480_, currentMovement.f_82481_);
        }

        drag = 0.75F;
      }

      // Drag is applied first, then the pull. A vertical speed of -0.04 becomes -0.04 × 0.98 -
      // 0.04 ≈ -0.0792.
      Vec3 currentMovement = this.m_20184_().m_82490_((double)drag).m_82520_(0.0D, -0.03999999910593033D, 0.0D);
      this.m_20256_(currentMovement);
    }
  }

  public ItemStack m_7846_() {
    return new ItemStack((ItemLike)IC2Registries.DYNAMITE_ITEM.get());
  }

  public Packet<ClientGamePacketListener> m_5654_() {
    return NetworkHooks.getEntitySpawningPacket(this);
  }

  protected void m_8097_() {
  }

  protected void m_7380_(CompoundTag nbt) {
    // inGround, fuse, sticky and stickPos are persisted. Every other field takes the value set
    // by the two-argument constructor when loaded.
    nbt.m_128344_("inGround", (byte)(this.inGround ? 1 : 0));
    nbt.m_128405_("fuse", this.fuse);
    nbt.m_128379_("sticky", this.sticky);
    nbt.m_128356_("stickPos", this.stickPos.m_121878_());
  }

  protected void m_7378_(CompoundTag nbt) {
    this.inGround = nbt.m_128445_("inGround") == 1;
    // Missing fuse or sticky keys leave the constructor values, 100 and false, in place. inGround
    // and stickPos are read without a presence check.
    if (nbt.m_128441_("fuse")) {
      this.fuse = nbt.m_128451_("fuse");
    }
    if (nbt.m_128441_("sticky")) {
      this.sticky = nbt.m_128471_("sticky");
    }
    this.stickPos = BlockPos.m_122022_(nbt.m_128454_("stickPos"));
  }

  protected void updateRotationFromMovement() {
    Vec3 vec3d = this.m_20184_();
    double horizontalDist = Math.sqrt(vec3d.f_82479_ * vec3d.f_82479_ + vec3d.f_82481_ * vec3d.f_82481_);
    // The first atan2 term goes to m_146922_ and the second to m_146926_. For example, velocity
    // (1, 0, 0) gives 90 for the first and 0 for the second.
    this.m_146922_((float)(Math.atan2(vec3d.f_82479_, vec3d.f_82481_) * RAD_TO_DEG));
    this.m_146926_((float)(Math.atan2(vec3d.f_82480_, horizontalDist) * RAD_TO_DEG));
  }

  protected void updateRotationSmooth() {
    Vec3 vec3d = this.m_20184_();
    double horizontalDist = Math.sqrt(vec3d.f_82479_ * vec3d.f_82479_ + vec3d.f_82481_ * vec3d.f_82481_);
    float targetYaw = (float)(Math.atan2(vec3d.f_82479_, vec3d.f_82481_) * RAD_TO_DEG);
    float targetPitch = (float)(Math.atan2(vec3d.f_82480_, horizontalDist) * RAD_TO_DEG);

    // The previous angles are shifted by 360 until the gap to the target lies in [-180, 180). A
    // previous angle of 170 against a target of -170 becomes -190, and the new angle is -190 + 20
    // × 0.2 = -186.
    while(targetPitch - this.f_19860_ < -180.0F) {
      this.f_19860_ -= 360.0F;
    }

    while(targetPitch - this.f_19860_ >= 180.0F) {
      this.f_19860_ += 360.0F;
    }

    while(targetYaw - this.f_19859_ < -180.0F) {
      this.f_19859_ -= 360.0F;
    }

    while(targetYaw - this.f_19859_ >= 180.0F) {
      this.f_19859_ += 360.0F;
    }

    this.m_146926_(this.f_19860_ + (targetPitch - this.f_19860_) * 0.2F);
    this.m_146922_(this.f_19859_ + (targetYaw - this.f_19859_) * 0.2F);
  }
}
