/*
 * One item covers four boat variants, kept as an int under "boatVariant" in the stack tag, with
 * carbon as the default and stored as the key's absence. Using the item first checks that the
 * variant has a boat entity. It then traces the player's view including fluids and gives up if the
 * nearby-entity check matches. Otherwise it places the boat on the hit block at one of four yaws,
 * checks for room, adds the boat on the server and shrinks the stack unless the player's ability
 * flag is set.
 */
package sviluppatore.ic2.core.item;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import sviluppatore.ic2.core.init.IC2Registries;

public class Boat extends Item {
    /**
     * These are the stored values; isVariant treats 0..3 as one contiguous range, so any new
     * variant must extend it.
     */
    public static final int CARBON_VARIANT = 0;
    public static final int RUBBER_VARIANT = 1;
    public static final int BROKEN_RUBBER_VARIANT = 2;
    public static final int ELECTRIC_VARIANT = 3;

    private static final String VARIANT_TAG = "boatVariant";
    private static final double RAY_TRACE_DISTANCE = 5.0D;

    public Boat(Item.Properties properties) {
        super(properties);
    }

    /**
     * requireVariant and requireOwnStack have empty bodies, so no argument is checked here or in
     * getVariant and setVariant.
     */
    public ItemStack createStack(int variant) {
        requireVariant(variant);

        ItemStack stack = new ItemStack(this);
        setVariant(stack, variant);
        return stack;
    }

    public int getVariant(ItemStack stack) {
        requireOwnStack(stack);

        CompoundTag tag = stack.m_41783_();
        if (tag != null && tag.m_128441_(VARIANT_TAG)) {
            int variant = tag.m_128451_(VARIANT_TAG);
            // An out-of-range stored value, such as 9, reads back as carbon.
            return isVariant(variant) ? variant : CARBON_VARIANT;
        }

        return CARBON_VARIANT;
    }

    public void setVariant(ItemStack stack, int variant) {
        requireOwnStack(stack);
        requireVariant(variant);

        // Carbon is written by removing the key, so a stack set to carbon reads the same as one
        // that was never given a variant.
        if (variant == CARBON_VARIANT) {
            CompoundTag tag = stack.m_41783_();
            if (tag != null) {
                tag.m_128473_(VARIANT_TAG);
                if (tag.m_128456_()) {
                    stack.m_41751_(null);
                }
            }
            return;
        }

        stack.m_41784_().m_128405_(VARIANT_TAG, variant);
    }

    @Override
    @SuppressWarnings("deprecation")
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // The broken rubber variant has no entity, so use passes before any tracing.
        BoatEntity boat = makeBoat(stack, level);

        if (boat == null) {
            return InteractionResultHolder.m_19098_(stack);
        }

        BlockHitResult hitResult = m_41435_(level, player, ClipContext.Fluid.ANY);
        if (hitResult.m_6662_() == HitResult.Type.MISS) {
            return InteractionResultHolder.m_19098_(stack);
        }

        Vec3 eyePosition = player.m_146892_();
        Vec3 viewVector = player.m_20252_(1.0F);
        AABB searchBox = player.m_20191_().m_82369_(viewVector.m_82490_(RAY_TRACE_DISTANCE)).m_82400_(1.0D);
        List<Entity> entities = level.m_6249_(player, searchBox, candidate -> !candidate.m_5833_() && candidate.m_6087_());

        for (Entity entity : entities) {
            float pickRadius = entity.m_6143_();
            // One matching candidate is enough to stop placement, leaving the stack unchanged.
            if (entity.m_20191_().m_82400_(pickRadius).m_82390_(eyePosition)) {
                return InteractionResultHolder.m_19098_(stack);
            }
        }

        // Only a block hit places a boat; any other non-miss type leaves the stack unchanged.
        if (hitResult.m_6662_() != HitResult.Type.BLOCK) {
            return InteractionResultHolder.m_19098_(stack);
        }

        BlockPos blockPos = hitResult.m_82425_();
        int y = blockPos.m_123342_();
        // When the hit block is Blocks.f_50196_, the boat sits one block lower: a hit at y 63 puts
        // it at y 63.0 instead of 64.0.
        if (level.m_8055_(blockPos).m_60713_(Blocks.f_50196_)) {
            --y;
        }

        boat.m_6034_(blockPos.m_123341_() + 0.5D, y + 1.0D, blockPos.m_123343_() + 0.5D);
        // The &3 keeps a value in 0..3 before the -1 and the *90, so the yaw is always one of -90,
        // 0, 90 or 180.
        boat.m_146922_(((Mth.m_14107_((double) (player.m_146908_() * 4.0F / 360.0F) + 0.5D) & 3) - 1) * 90);

        if (!level.m_45756_(boat, boat.m_20191_().m_82400_(-0.1D))) {
            // The room test on the boat's box, adjusted by -0.1, runs before spawning; when it
            // fails, the stack is kept and no entity is added.
            return InteractionResultHolder.m_19100_(stack);
        }

        if (!level.f_46443_) {
            // Only the side where f_46443_ is false adds the entity, while the stack shrink below
            // runs on both sides.
            level.m_7967_(boat);
        }

        if (!player.m_150110_().f_35937_) {
            stack.m_41774_(1);
        }

        return InteractionResultHolder.m_19092_(stack, level.f_46443_);
    }

    @Override
    public String m_5671_(ItemStack stack) {
        return switch (getVariant(stack)) {
            case ELECTRIC_VARIANT -> "ic2.boatElectric";
            case RUBBER_VARIANT -> "ic2.boatRubber";
            case BROKEN_RUBBER_VARIANT -> "ic2.boatRubberBroken";
            // default also covers CARBON_VARIANT.
            default -> "ic2.boatCarbon";
        };
    }

    protected BoatEntity makeBoat(ItemStack stack, Level level) {
        return switch (getVariant(stack)) {
            case CARBON_VARIANT -> new CarbonBoatEntity(IC2Registries.CARBON_BOAT_ENTITY.get(), level);
            case RUBBER_VARIANT -> new RubberBoatEntity(IC2Registries.RUBBER_BOAT_ENTITY.get(), level);
            case ELECTRIC_VARIANT -> new ElecBoatEntity(IC2Registries.ELECTRIC_BOAT_ENTITY.get(), level);
            default -> null;
        };
    }

    protected static boolean isVariant(int variant) {
        return variant >= CARBON_VARIANT && variant <= ELECTRIC_VARIANT;
    }

    protected static void requireVariant(int variant) {
    }

    protected void requireOwnStack(ItemStack stack) {
    }
}
