// Stand-in for the host's (Minecraft) class net.minecraft.world.entity.Entity: only what the mod calls.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public abstract class Entity {
    private final Level level;
    private final UUID uuid = UUID.randomUUID();
    private double x, y, z;
    private float yRot, xRot;
    private Vec3 deltaMovement = Vec3.f_82478_;
    private boolean removed;
    private int remainingFireTicks;
    private Entity vehicle;
    private final List<Entity> passengers = new ArrayList<>();
    protected float width = 0.6F, height = 1.8F;
    /** random */
    protected final RandomSource f_19796_ = RandomSource.m_216327_();
    /** previous position and rotation */
    public double f_19854_, f_19855_, f_19856_;
    public float f_19859_, f_19860_;
    /** hurtMarked */
    public boolean f_19864_;
    /** fallDistance */
    public float f_19789_;
    /** flight/walk distance counter reset by the jetpacks */
    public float f_19787_;
    /** tickCount */
    public int f_19797_;
    /** noPhysics */
    public boolean f_19794_;
    /** horizontalCollision */
    public boolean f_19862_;
    private boolean noGravity, sprinting, onGround, shiftKeyDown;
    private int airSupply = 300;

    /**
     * This constructor never calls m_8097_, unlike Minecraft's, in which each entity defines its
     * synched data there.
     */
    public Entity(EntityType<?> type, Level level) {
        this.level = level;
        if (type != null) {
            width = type.width;
            height = type.height;
        }
    }

    /** level */
    public Level m_9236_() {
        return level;
    }

    public double m_20185_() {
        return x;
    }

    public double m_20186_() {
        return y;
    }

    public double m_20189_() {
        return z;
    }

    /** position */
    public Vec3 m_20182_() {
        return new Vec3(x, y, z);
    }

    /** blockPosition */
    public BlockPos m_20183_() {
        return BlockPos.m_274561_(x, y, z);
    }

    /** setPos */
    public void m_6034_(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** teleportTo */
    public void m_6021_(double x, double y, double z) {
        // This only moves this entity; Minecraft's teleport on a server level also carries its
        // passengers along.
        m_6034_(x, y, z);
    }

    /** getBoundingBox */
    public AABB m_20191_() {
        return new AABB(x - width / 2, y, z - width / 2, x + width / 2, y + height, z + width / 2);
    }

    /** distanceToSqr */
    public double m_20275_(double x, double y, double z) {
        double dx = this.x - x, dy = this.y - y, dz = this.z - z;
        return dx * dx + dy * dy + dz * dz;
    }

    /** getEyeHeight */
    public float m_20192_() {
        return height * 0.85F;
    }

    /** getEyeY */
    public double m_20188_() {
        return y + m_20192_();
    }

    /** getEyePosition */
    public Vec3 m_146892_() {
        return new Vec3(x, m_20188_(), z);
    }

    /** getViewVector */
    public Vec3 m_20252_(float partialTicks) {
        // partialTicks is ignored here; Minecraft blends the previous and current rotation by it.
        double pitch = Math.toRadians(xRot), yaw = Math.toRadians(-yRot);
        return new Vec3(Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
    }

    /** getLookAngle */
    public Vec3 m_20154_() {
        return m_20252_(1.0F);
    }

    public float m_146908_() {
        return yRot;
    }

    public float m_146909_() {
        return xRot;
    }

    public void m_146922_(float yRot) {
        this.yRot = yRot;
    }

    public void m_146926_(float xRot) {
        this.xRot = xRot;
    }

    /** getDeltaMovement */
    public Vec3 m_20184_() {
        return deltaMovement;
    }

    public void m_20256_(Vec3 motion) {
        this.deltaMovement = motion;
    }

    public void m_20334_(double x, double y, double z) {
        this.deltaMovement = new Vec3(x, y, z);
    }

    /** move: applies the movement; a fall stops on top of a non-air block (no other collision here), then steps on it. */
    public void m_6478_(MoverType type, Vec3 movement) {
        double ny = y + movement.f_82480_;
        onGround = false;
        if (!f_19794_ && movement.f_82480_ < 0 && !level.m_8055_(BlockPos.m_274561_(x + movement.f_82479_, ny, z + movement.f_82481_)).m_60795_()) {
            ny = Math.floor(ny) + 1.0;
            onGround = true;
        }
        m_6034_(x + movement.f_82479_, ny, z + movement.f_82481_);
        // An entity on the ground steps on the block under its feet.
        BlockPos on = BlockPos.m_274561_(x, y - 0.2, z);
        if (onGround) level.m_8055_(on).m_60734_().m_141947_(level, on, level.m_8055_(on), this);
    }

    /** tick: remembers the previous position and rotation, then each block whose cell the bounding box touches gets its entity-inside call. */
    public void m_8119_() {
        f_19854_ = x;
        f_19855_ = y;
        f_19856_ = z;
        f_19859_ = yRot;
        f_19860_ = xRot;
        f_19797_++;
        // Fire only counts down here, while in Minecraft a burning entity also takes fire damage
        // once a second.
        if (remainingFireTicks > 0) remainingFireTicks--;
        AABB box = m_20191_();
        for (int bx = (int) Math.floor(box.f_82288_ + 1.0E-7); bx <= (int) Math.floor(box.f_82291_ - 1.0E-7); bx++) {
            for (int by = (int) Math.floor(box.f_82289_ + 1.0E-7); by <= (int) Math.floor(box.f_82292_ - 1.0E-7); by++) {
                for (int bz = (int) Math.floor(box.f_82290_ + 1.0E-7); bz <= (int) Math.floor(box.f_82293_ - 1.0E-7); bz++) {
                    BlockPos pos = new BlockPos(bx, by, bz);
                    BlockState state = level.m_8055_(pos);
                    state.m_60734_().m_7892_(state, level, pos, this);
                }
            }
        }
    }

    /** discard */
    public void m_146870_() {
        removed = true;
    }

    /** isRemoved */
    public boolean m_213877_() {
        return removed;
    }

    /** isAlive */
    public boolean m_6084_() {
        return !removed;
    }

    /** hurt: plain entities take no damage. */
    public boolean m_6469_(DamageSource source, float amount) {
        return false;
    }

    /** damageSources */
    public DamageSources m_269291_() {
        return level.m_269111_();
    }

    /** setSecondsOnFire */
    public void m_20254_(int seconds) {
        // No fire protection shortens the time here, unlike Minecraft, which dampens it for a
        // living entity.
        remainingFireTicks = Math.max(remainingFireTicks, seconds * 20);
    }

    /** clearFire */
    public void m_20095_() {
        remainingFireTicks = 0;
    }

    /** lavaHurt: sets the entity on fire. */
    public void m_20093_() {
        // Minecraft also deals lava damage here unless the entity is fire-immune; this stub does
        // not.
        m_20254_(15);
    }

    /** isInWater: the fluid at the block position is water */
    public boolean m_20069_() {
        // Only the block at the feet counts here; Minecraft checks water across the bounding box
        // on each tick.
        return level.m_6425_(m_20183_()).m_205070_(FluidTags.f_13131_);
    }

    /** onGround: the last move ended on a block */
    public boolean m_20096_() {
        return onGround;
    }

    /** isPassenger */
    public boolean m_20159_() {
        return vehicle != null;
    }

    /** first passenger */
    public Entity m_146895_() {
        return passengers.isEmpty() ? null : passengers.get(0);
    }

    /** isPickable */
    public boolean m_6087_() {
        return false;
    }

    /** isSpectator */
    public boolean m_5833_() {
        return false;
    }

    /** isNoGravity */
    public boolean m_20068_() {
        return noGravity;
    }

    /** isShiftKeyDown: sneaking */
    public boolean m_6144_() {
        return shiftKeyDown;
    }

    /** setShiftKeyDown */
    public void m_20260_(boolean down) {
        shiftKeyDown = down;
    }

    /** isSprinting */
    public boolean m_20142_() {
        return sprinting;
    }

    /** getAirSupply */
    public int m_20146_() {
        return airSupply;
    }

    /** setAirSupply */
    public void m_20301_(int air) {
        airSupply = air;
    }

    /** resetFallDistance */
    public void m_183634_() {
        f_19789_ = 0.0F;
    }

    /** getRandom */
    public RandomSource m_217043_() {
        return f_19796_;
    }

    /** getVehicle */
    public Entity m_20202_() {
        return vehicle;
    }

    /** getControllingPassenger */
    public LivingEntity m_6688_() {
        // Minecraft's base entity always returns null here; this stub hands back a living first
        // passenger.
        return m_146895_() instanceof LivingEntity living ? living : null;
    }

    /** ejectPassengers */
    public void m_20153_() {
        for (Entity passenger : passengers) passenger.vehicle = null;
        passengers.clear();
    }

    /** moveRelative: adds the input, turned by the yaw and scaled to speed, to the motion. */
    public void m_19920_(float speed, Vec3 input) {
        double length = input.m_82553_();
        if (length < 1.0E-7) return;
        double scale = speed / Math.max(1.0, length);
        double sin = Math.sin(Math.toRadians(yRot)), cos = Math.cos(Math.toRadians(yRot));
        double dx = input.f_82479_ * scale, dz = input.f_82481_ * scale;
        m_20334_(deltaMovement.f_82479_ + dx * cos - dz * sin, deltaMovement.f_82480_ + input.f_82480_ * scale, deltaMovement.f_82481_ + dz * cos + dx * sin);
    }

    /** getServer */
    public MinecraftServer m_20194_() {
        return level instanceof ServerLevel serverLevel ? serverLevel.m_7654_() : null;
    }

    /** getPickRadius */
    public float m_6143_() {
        return 0.0F;
    }

    /** getUUID */
    public UUID m_20148_() {
        return uuid;
    }

    /** interact */
    public InteractionResult m_6096_(Player player, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    /** playSound: no sound here. */
    public void m_5496_(SoundEvent sound, float volume, float pitch) {
    }

    /** spawnAtLocation */
    public ItemEntity m_19998_(ItemLike item) {
        return m_5552_(new ItemStack(item), 0.0F);
    }

    /** spawnAtLocation: drops the stack as an item entity offset upwards. */
    public ItemEntity m_5552_(ItemStack stack, float yOffset) {
        if (stack.m_41619_() || level.f_46443_) return null;
        // No pickup delay is set here, unlike Minecraft, which gives a dropped item the default
        // delay.
        ItemEntity entity = new ItemEntity(level, x, y + yOffset, z, stack);
        level.m_7967_(entity);
        return entity;
    }

    /** getAddEntityPacket */
    public Packet<ClientGamePacketListener> m_5654_() {
        return null;
    }

    /** defineSynchedData */
    protected void m_8097_() {
    }

    /** addAdditionalSaveData */
    protected void m_7380_(CompoundTag tag) {
    }

    /** readAdditionalSaveData */
    protected void m_7378_(CompoundTag tag) {
    }
}
