package sviluppatore.ic2.core.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import sviluppatore.ic2.core.init.IC2Registries;
import sviluppatore.ic2.core.item.BoozeMug;

/**
 * Booze barrel. While open (no treetap) it takes water buckets and one kind of ingredient: wheat
 * brews beer, sugar cane rum. Attaching a treetap seals it; a sealed barrel with beer or rum
 * matures one stage every STAGE_TICKS, and mugs draw from the tap side. The whole state packs
 * into one value (BoozeMug.encode) that the barrel item and the mugs carry.
 */
public class BarrelBE extends BlockEntity {
    /** Units one water bucket adds; a mug takes one. */
    public static final int BUCKET_AMOUNT = 8;
    public static final int MAX_AMOUNT = 32;
    public static final int STAGE_TICKS = 6000;
    protected static final int MAX_AGE = BoozeMug.MAX_STAGE * STAGE_TICKS;

    protected int amount;
    protected int type = BoozeMug.TYPE_WATER;
    protected int solids;
    /** Ticks matured while sealed; only whole stages travel in the packed value. */
    protected int age;

    public BarrelBE(BlockPos pos, BlockState state) {
        super(IC2Registries.BARREL_BLOCK_ENTITY.get(), pos, state);
    }

    /**
     * Matures a sealed barrel holding beer or rum, up to the last stage.
     */
    public void serverTick() {
        if (this.getTreetapSide() > 1 && this.amount > 0 && this.type != BoozeMug.TYPE_WATER && this.age < MAX_AGE) {
            this.age++;
            this.m_6596_();
        }
    }

    /**
     * Items a right-click puts into the barrel; the client predicts the click's result from this.
     */
    public static boolean isDirectInput(ItemStack stack) {
        return stack.m_150930_(Items.f_42447_) || getIngredientType(stack) != BoozeMug.TYPE_WATER;
    }

    /**
     * Pours a water bucket in or adds one ingredient, only while no treetap is attached. An
     * ingredient of the other kind than the one already brewing is refused. Returns true if the
     * barrel took the held item.
     */
    public boolean rightClick(Player player, InteractionHand hand) {
        ItemStack held = player.m_21120_(hand);
        if (held.m_41619_() || this.getTreetapSide() > 1) {
            return false;
        }
        boolean creative = player.m_150110_().f_35937_;
        if (held.m_150930_(Items.f_42447_)) {
            if (this.amount + BUCKET_AMOUNT > MAX_AMOUNT) {
                return false;
            }
            this.amount += BUCKET_AMOUNT;
            if (!creative) {
                player.m_21008_(hand, new ItemStack(Items.f_42446_));
            }
        } else {
            int ingredientType = getIngredientType(held);
            if (ingredientType == BoozeMug.TYPE_WATER || this.solids >= BoozeMug.MAX_SOLIDS
                    || this.type != BoozeMug.TYPE_WATER && this.type != ingredientType) {
                return false;
            }
            this.type = ingredientType;
            this.solids++;
            if (!creative) {
                held.m_41774_(1);
            }
        }
        this.m_6596_();
        return true;
    }

    /**
     * The tap's side as a 3D direction id (2-5), or 0 when none is attached. Read from the block
     * state, so client and server agree.
     */
    public int getTreetapSide() {
        BlockState state = this.m_58900_();
        return state.m_61138_(BarrelBlock.TAP_SIDE) ? state.m_61143_(BarrelBlock.TAP_SIDE).getSideId() : 0;
    }

    /**
     * A treetap fits on a horizontal side of a barrel that has none yet.
     */
    public boolean canUseTreetap(ItemStack stack, Direction side) {
        return stack.m_150930_(IC2Registries.TREETAP.get()) && side.m_122434_().m_122479_() && this.getTreetapSide() <= 1;
    }

    /**
     * Attaches the held treetap on the side, which seals the barrel. The tap is taken from the
     * hand unless the player is in creative; breaking it off gives a fresh one back.
     */
    public boolean useTreetapOn(Player player, InteractionHand hand, Direction side) {
        ItemStack held = player.m_21120_(hand);
        if (!this.canUseTreetap(held, side) || !this.setTreetapSide(BarrelBlock.TapSide.fromSideId(side.m_122411_()))) {
            return false;
        }
        if (!player.m_150110_().f_35937_) {
            held.m_41774_(1);
        }
        return true;
    }

    /**
     * Takes the tap off; the barrel is opened through the tap hole, so its contents run out.
     */
    public void removeTreetapAndDrain() {
        this.setTreetapSide(BarrelBlock.TapSide.NONE);
        this.empty();
    }

    /**
     * Takes units out; the solids leave in proportion, so the strength stays. An emptied barrel
     * starts over as plain water. False (and nothing taken) if fewer units are held.
     */
    public boolean drainLiquid(int units) {
        if (units <= 0 || units > this.amount) {
            return false;
        }
        this.solids -= this.solids * units / this.amount;
        this.amount -= units;
        if (this.amount == 0) {
            this.empty();
        }
        this.m_6596_();
        return true;
    }

    /**
     * The state packed by BoozeMug.encode: amount, type, solids and the whole stages matured.
     */
    public int calculateMetaValue() {
        return BoozeMug.encode(this.amount, this.type, this.solids, this.age / STAGE_TICKS);
    }

    /**
     * Restores the state from a packed value, e.g. the damage of a placed barrel item.
     */
    public void set(int meta) {
        this.amount = Math.min(MAX_AMOUNT, BoozeMug.getAmountOfValue(meta));
        this.type = BoozeMug.getTypeOfValue(meta);
        this.solids = BoozeMug.getSolidsOfValue(meta);
        this.age = BoozeMug.getStageOfValue(meta) * STAGE_TICKS;
        this.m_6596_();
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        this.amount = tag.m_128451_("amount");
        this.type = tag.m_128451_("type");
        this.solids = tag.m_128451_("solids");
        this.age = tag.m_128451_("age");
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128405_("amount", this.amount);
        tag.m_128405_("type", this.type);
        tag.m_128405_("solids", this.solids);
        tag.m_128405_("age", this.age);
    }

    /** BoozeMug.TYPE_WATER for anything that is no ingredient. */
    protected static int getIngredientType(ItemStack stack) {
        if (stack.m_150930_(Items.f_42405_)) {
            return BoozeMug.TYPE_BEER;
        }
        return stack.m_150930_(Items.f_41909_) ? BoozeMug.TYPE_RUM : BoozeMug.TYPE_WATER;
    }

    protected void empty() {
        this.amount = 0;
        this.type = BoozeMug.TYPE_WATER;
        this.solids = 0;
        this.age = 0;
        this.m_6596_();
    }

    /**
     * Writes the tap side into the block state (flag 3, so clients see the tap). False when the
     * level is missing or the state has no TAP_SIDE.
     */
    protected boolean setTreetapSide(BarrelBlock.TapSide tapSide) {
        Level level = this.m_58904_();
        BlockState state = this.m_58900_();
        if (level == null || !state.m_61138_(BarrelBlock.TAP_SIDE)) {
            return false;
        }
        if (state.m_61143_(BarrelBlock.TAP_SIDE) != tapSide) {
            level.m_7731_(this.f_58858_, state.m_61124_(BarrelBlock.TAP_SIDE, tapSide), Block.UPDATE_ALL);
        }
        return true;
    }
}
