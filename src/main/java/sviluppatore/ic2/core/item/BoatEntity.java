/*
 * Base for the variant boat entities. It caps self-driven horizontal speed at getTopSpeed. It
 * breaks the boat on the server when a tick ends with f_19862_ set after starting faster than
 * getBreakMotion. Its drop and pick result come from getBoatStack, which each subclass supplies
 * along with its texture.
 */
package sviluppatore.ic2.core.item;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

public abstract class BoatEntity extends net.minecraft.world.entity.vehicle.Boat {
    protected BoatEntity(EntityType<? extends BoatEntity> entityType, Level level) {
        super(entityType, level);
    }

    @Override
    public void m_8119_() {
        // Speed is measured before the parent tick, which changes the motion this check depends
        // on.
        double speedBeforeMove = this.m_20184_().m_165924_();
        super.m_8119_();

        // A boat removed during the parent tick is not broken a second time.
        if (this.m_213877_()) {
            return;
        }

        if (!this.m_9236_().f_46443_ && this.f_19862_ && speedBeforeMove > getBreakMotion()) {
            this.m_20153_();
            breakBoat(speedBeforeMove);
            this.m_146870_();
        }
    }

    @Override
    public void m_6478_(MoverType moverType, Vec3 movement) {
        // Only MoverType.SELF is capped; other movement passes unchanged.
        if (moverType == MoverType.SELF) {
            double horizontalSpeed = Math.sqrt(movement.f_82479_ * movement.f_82479_ + movement.f_82481_ * movement.f_82481_);
            double topSpeed = getTopSpeed();

            if (horizontalSpeed > topSpeed) {
                // Movement (0.3, y, 0.4) has speed 0.5, above 0.35, so scale 0.7 gives (0.21, y,
                // 0.28); the scaled vector is also written back with m_20256_.
                double scale = topSpeed / horizontalSpeed;
                movement = new Vec3(movement.f_82479_ * scale, movement.f_82480_, movement.f_82481_ * scale);
                this.m_20256_(movement);
            }
        }

        super.m_6478_(moverType, movement);
    }

    @Override
    public Item m_38369_() {
        return this.getBoatStack().m_41720_();
    }

    @Override
    public ItemEntity m_19998_(ItemLike itemLike) {
        // A request for this boat's own item drops the getBoatStack stack instead of a plain stack
        // of that item.
        if (itemLike == this.m_38369_()) {
            return super.m_5552_(this.getBoatStack(), 0.0F);
        }

        return super.m_19998_(itemLike);
    }

    @Override
    public ItemStack m_142340_() {
        return this.getBoatStack();
    }

    @Override
    protected int m_213801_() {
        return 1;
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        // Forge's NetworkHooks spawn packet is used so the client can create this mod entity type.
        return NetworkHooks.getEntitySpawningPacket(this);
    }

    protected abstract ItemStack getBoatStack();

    public abstract ResourceLocation getBoatTexture();

    protected double getBreakMotion() {
        return 0.2D;
    }

    protected void breakBoat(double motion) {
        this.m_5552_(this.getBoatStack(), 0.0F);
    }

    protected double getTopSpeed() {
        return 0.35D;
    }
}
