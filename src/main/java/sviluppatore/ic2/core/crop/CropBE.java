package sviluppatore.ic2.core.crop;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.capability.IFluidHandler;

import sviluppatore.ic2.core.block.machine.CropmatronBE;
import sviluppatore.ic2.core.init.IC2Registries;
import sviluppatore.ic2.core.item.CropSeed;

/**
 * Crop sticks and what grows on them. An empty stick holds no crop (getCrop() is null); a
 * cross-crop stick (block property UPGRADED) breeds a new crop from its planted neighbours. A
 * planted crop grows by growth points every crop tick, helped by stored water and nutrients and
 * held back by weeds and infestation; weed-ex keeps both away.
 */
public class CropBE extends BlockEntity {

    /**
     * Game ticks between two crop ticks.
     */
    public static final int TICK_RATE = 256;
    public static final int MAX_STAT = 31;
    public static final int MAX_VISUAL_LEVEL = 5;
    public static final int WATER_CAPACITY = 200;

    protected CropCard crop;
    /**
     * 1-based growth stage of the crop, 0 while the stick is empty.
     */
    protected int size;
    protected int statGrowth;
    protected int statGain;
    protected int statResistance;
    protected int scanLevel;
    protected int growthPoints;
    protected int nutrientStorage;
    protected int waterStorage;
    protected int exStorage;
    protected int visualWeedLevel;
    protected int visualInfestedLevel;
    protected int ticker;

    public CropBE(BlockPos pos, BlockState state) {
        super(IC2Registries.CROP_BLOCK_ENTITY.get(), pos, state);
    }

    public CropCard getCrop() {
        return crop;
    }

    public int getSize() {
        return size;
    }

    public int getStatGrowth() {
        return statGrowth;
    }

    public int getStatGain() {
        return statGain;
    }

    public int getStatResistance() {
        return statResistance;
    }

    public boolean isUpgraded() {
        return m_58900_().m_61143_(CropBlock.UPGRADED);
    }

    public int getVisualWeedLevel() {
        return visualWeedLevel;
    }

    public void setVisualWeedLevel(int level) {
        this.visualWeedLevel = level;
        changed();
    }

    public int getVisualInfestedLevel() {
        return visualInfestedLevel;
    }

    // ========== Ticking ==========

    public void serverTick() {
        if (++ticker % TICK_RATE == 0)
            cropTick(f_58857_.m_213780_());
    }

    /**
     * An empty stick may breed (cross-crop only) or catch a weed; a planted crop grows, and either
     * spreads (weed) or gathers weeds and pests. The stores run down by one each crop tick.
     */
    protected void cropTick(RandomSource random) {
        if (crop == null) {
            boolean crossed = isUpgraded() && attemptCrossing(random);
            // Weed-ex in the stick keeps weeds from sprouting.
            if (!crossed && exStorage <= 0 && random.m_188503_(50) == 0)
                plant(Crops.weed, 0, 0, 0, 0);
        } else {
            if (crop.canGrow(this)) {
                growthPoints += calcGrowthRate(random);
                if (growthPoints >= crop.growthDuration(this)) {
                    growthPoints = 0;
                    size++;
                }
            }
            if (crop == Crops.weed)
                spreadWeed(random);
            else
                gatherPests(random);
        }
        if (nutrientStorage > 0) nutrientStorage--;
        if (waterStorage > 0) waterStorage--;
        if (exStorage > 0) exStorage--;
        changed();
    }

    /**
     * 3..9 points plus the growth stat, 4 more each for stored water and nutrients, 1 less for each
     * weed and pest level; never below 0.
     */
    protected int calcGrowthRate(RandomSource random) {
        int points = 3 + random.m_188503_(7) + statGrowth;
        if (waterStorage > 0) points += 4;
        if (nutrientStorage > 0) points += 4;
        points -= visualWeedLevel + visualInfestedLevel;
        return Math.max(0, points);
    }

    /**
     * Without weed-ex, weeds and pests creep up one level at a time, each with chance 1/100 per
     * crop tick; the resistance stat gives a chance to fend off pests. With weed-ex, pests die
     * back one level each crop tick.
     */
    protected void gatherPests(RandomSource random) {
        if (exStorage > 0) {
            if (visualInfestedLevel > 0) visualInfestedLevel--;
            return;
        }
        if (visualWeedLevel < MAX_VISUAL_LEVEL && random.m_188503_(100) == 0)
            visualWeedLevel++;
        if (visualInfestedLevel < MAX_VISUAL_LEVEL && random.m_188503_(100) == 0 && random.m_188503_(MAX_STAT + 1) >= statResistance)
            visualInfestedLevel++;
    }

    /**
     * A weed past its first size tries one horizontal neighbour without weed-ex: an empty stick
     * gets a weed, a planted crop turns to weed unless its resistance holds.
     */
    protected void spreadWeed(RandomSource random) {
        if (size < 2)
            return;
        // Direction indices 2..5 are the four horizontal sides.
        Direction side = Direction.values()[2 + random.m_188503_(4)];
        if (!(f_58857_.m_7702_(f_58858_.m_121945_(side)) instanceof CropBE other) || other.exStorage > 0)
            return;
        if (other.crop == null || other.crop != Crops.weed && random.m_188503_(MAX_STAT + 1) >= other.statResistance) {
            other.reset();
            other.plant(Crops.weed, 0, 0, 0, 0);
        }
    }

    /**
     * With at least two planted neighbours (weeds don't count), a cross happens with chance
     * neighbours / 8. The new crop is drawn by weight: 4 for each parent of that kind, 1 for each
     * parent within one tier; its stats are the parents' average, each moved by -1..+1.
     */
    protected boolean attemptCrossing(RandomSource random) {
        List<CropBE> parents = new ArrayList<>();
        for (int i = 2; i < 6; i++)
            if (f_58857_.m_7702_(f_58858_.m_121945_(Direction.values()[i])) instanceof CropBE other
                    && other.crop != null && other.crop != Crops.weed)
                parents.add(other);
        if (parents.size() < 2 || random.m_188503_(8) >= parents.size())
            return false;

        List<CropCard> candidates = new ArrayList<>();
        List<Integer> weights = new ArrayList<>();
        int total = 0;
        for (CropCard card : Crops.instance.getCrops()) {
            if (card.tier() < 1)
                continue;
            int weight = 0;
            for (CropBE parent : parents)
                weight += parent.crop == card ? 4 : Math.abs(parent.crop.tier() - card.tier()) <= 1 ? 1 : 0;
            if (weight > 0) {
                candidates.add(card);
                weights.add(weight);
                total += weight;
            }
        }
        int pick = random.m_188503_(total);
        CropCard child = candidates.get(0);
        for (int i = 0; i < candidates.size(); i++) {
            pick -= weights.get(i);
            if (pick < 0) {
                child = candidates.get(i);
                break;
            }
        }

        int growth = 0, gain = 0, resistance = 0;
        for (CropBE parent : parents) {
            growth += parent.statGrowth;
            gain += parent.statGain;
            resistance += parent.statResistance;
        }
        int n = parents.size();
        setUpgraded(false);
        plant(child, mutate(growth / n, random), mutate(gain / n, random), mutate(resistance / n, random), 0);
        return true;
    }

    protected static int mutate(int stat, RandomSource random) {
        return Mth.m_14045_(stat + random.m_188503_(3) - 1, 0, MAX_STAT);
    }

    /**
     * Puts a size-1 crop on the stick with the given stats and scan level.
     */
    protected void plant(CropCard card, int growth, int gain, int resistance, int scan) {
        crop = card;
        size = 1;
        statGrowth = growth;
        statGain = gain;
        statResistance = resistance;
        scanLevel = scan;
        growthPoints = 0;
        changed();
    }

    /**
     * Takes the crop off: the stick is empty again, its stores kept.
     */
    public void reset() {
        crop = null;
        size = 0;
        statGrowth = statGain = statResistance = scanLevel = 0;
        growthPoints = 0;
        visualWeedLevel = visualInfestedLevel = 0;
        changed();
    }

    protected void setUpgraded(boolean upgraded) {
        f_58857_.m_7731_(f_58858_, m_58900_().m_61124_(CropBlock.UPGRADED, upgraded), Block.UPDATE_ALL);
    }

    // ========== Players and entities ==========

    /**
     * Right click: a stick on an empty plain stick makes it a cross-crop; a seed on an empty plain
     * stick plants it (base seeds with stats 1/1/1); fertilizer and weed-ex are applied; else a
     * ripe crop is harvested. True when something was done.
     */
    public boolean rightClick(Player player, InteractionHand hand) {
        ItemStack held = player.m_21120_(hand);
        boolean creative = player.m_150110_().f_35937_;
        if (crop == null && !isUpgraded()) {
            if (held.m_150930_(Items.f_42398_)) {
                setUpgraded(true);
                if (!creative) held.m_41774_(1);
                return true;
            }
            CropCard card = Crops.instance.getCropCard(held);
            if (card != null) {
                if (held.m_150930_(IC2Registries.CROP_SEED.get()))
                    plant(card, CropSeed.getGrowthFromStack(held), CropSeed.getGainFromStack(held),
                            CropSeed.getResistanceFromStack(held), CropSeed.getScannedFromStack(held));
                else
                    plant(card, 1, 1, 1, 4);
                if (!creative) held.m_41774_(1);
                return true;
            }
        }
        if (held.m_150930_(IC2Registries.FERTILIZER.get())) {
            if (applyFertilizer(true) && !creative) held.m_41774_(1);
            return true;
        }
        if (held.m_150930_(IC2Registries.WEED_EX.get())) {
            if (applyWeedEx(true) && !creative) held.m_41622_(1, player, p -> p.m_21190_(hand));
            return true;
        }
        if (crop == null || !crop.canBeHarvested(this))
            return false;
        for (ItemStack drop : harvest())
            Block.m_49840_(f_58857_, f_58858_, drop);
        return true;
    }

    /**
     * Left click picks the crop: its drops and perhaps its seed, then the stick is empty.
     */
    public void leftClick(Player player) {
        if (crop == null)
            return;
        pick();
        reset();
    }

    /**
     * A sprinting living entity tramples a grown crop back one size, 1 in 100 touches.
     */
    public void onEntityCollision(Entity entity) {
        if (f_58857_ == null || f_58857_.f_46443_ || crop == null || size < 2)
            return;
        if (entity instanceof LivingEntity && entity.m_20142_() && f_58857_.m_213780_().m_188503_(100) == 0) {
            size--;
            changed();
        }
    }

    /**
     * The block is going: a cross-crop gives back its extra stick and a crop is picked.
     */
    public void onBlockDestroyed() {
        if (f_58857_ == null || f_58857_.f_46443_)
            return;
        if (isUpgraded())
            Block.m_49840_(f_58857_, f_58858_, new ItemStack(Items.f_42398_));
        if (crop != null)
            pick();
    }

    public int emitRedstone() {
        return crop == null ? 0 : crop.emitRedstone(this);
    }

    public int getEmittedLight() {
        return crop == null ? 0 : crop.getEmittedLight(this);
    }

    // ========== Harvest ==========

    /**
     * Drops a ripe crop's harvest, and (weeds aside) a seed bag with the crop's stats: sure at
     * full size, else with chance size / maxSize, by the size the crop had when picked.
     */
    protected void pick() {
        if (crop == Crops.weed)
            return;
        int picked = size;
        if (crop.canBeHarvested(this))
            for (ItemStack drop : harvest())
                Block.m_49840_(f_58857_, f_58858_, drop);
        if (f_58857_.m_213780_().m_188503_(crop.maxSize()) < picked)
            Block.m_49840_(f_58857_, f_58858_, CropSeed.generateItemStackFromValues(crop, statGrowth, statGain, statResistance, scanLevel));
    }

    /**
     * One gain item, plus a second with chance (gain + 1) / 32; the crop goes back to its size
     * after harvest. Empty gains are left out.
     */
    protected List<ItemStack> harvest() {
        int count = 1 + (f_58857_.m_213780_().m_188503_(MAX_STAT + 1) <= statGain ? 1 : 0);
        List<ItemStack> drops = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            ItemStack drop = crop.getGain(this);
            if (!drop.m_41619_())
                drops.add(drop);
        }
        size = crop.getSizeAfterHarvest(this);
        growthPoints = 0;
        changed();
        return drops;
    }

    /**
     * Harvest by a crop harvester. With a cropnalyzer (optimal) it waits for the crop's optimal
     * size. Null when there is nothing to harvest.
     */
    public ItemStack[] harvest_automated(boolean optimal) {
        if (crop == null || !crop.canBeHarvested(this) || optimal && size != crop.getOptimalHarvestSize(this))
            return null;
        return harvest().toArray(new ItemStack[0]);
    }

    // ========== Care ==========

    /**
     * Adds 90 nutrients if the store is below 100 (by hand) or 20 (by machine, so it tops up only
     * a nearly empty store). True when taken.
     */
    public boolean applyFertilizer(boolean manual) {
        if (nutrientStorage >= (manual ? 100 : 20))
            return false;
        nutrientStorage += 90;
        changed();
        return true;
    }

    /**
     * Fills the water store up to WATER_CAPACITY from the cropmatron's tank, if it is below 180.
     * True when water was taken.
     */
    public boolean applyHydration(CropmatronBE source) {
        if (waterStorage >= WATER_CAPACITY - 20)
            return false;
        FluidStack drained = source.getFluidTank().drain(WATER_CAPACITY - waterStorage, IFluidHandler.FluidAction.EXECUTE);
        if (drained.isEmpty())
            return false;
        waterStorage += drained.getAmount();
        changed();
        return true;
    }

    /**
     * Weed-ex kills a weed outright; otherwise it adds 50 to the store if that is below 100 (by
     * hand) or 20 (by machine) and clears the weeds. True when taken.
     */
    public boolean applyWeedEx(boolean manual) {
        if (crop == Crops.weed) {
            reset();
            return true;
        }
        if (exStorage >= (manual ? 100 : 20))
            return false;
        exStorage += 50;
        visualWeedLevel = 0;
        changed();
        return true;
    }

    // ========== Save, load and client sync ==========

    protected void changed() {
        m_6596_();
        if (f_58857_ != null)
            f_58857_.m_7260_(f_58858_, m_58900_(), m_58900_(), 3);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        // An unknown crop id loads as an empty stick.
        crop = tag.m_128441_("crop") ? Crops.instance.getCropCard(tag.m_128461_("crop")) : null;
        size = crop == null ? 0 : tag.m_128451_("size");
        statGrowth = tag.m_128451_("growth");
        statGain = tag.m_128451_("gain");
        statResistance = tag.m_128451_("resistance");
        scanLevel = tag.m_128451_("scan");
        growthPoints = tag.m_128451_("growthPoints");
        nutrientStorage = tag.m_128451_("nutrients");
        waterStorage = tag.m_128451_("water");
        exStorage = tag.m_128451_("weedEx");
        visualWeedLevel = tag.m_128451_("weeds");
        visualInfestedLevel = tag.m_128451_("infested");
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        if (crop != null)
            tag.m_128359_("crop", crop.getId());
        tag.m_128405_("size", size);
        tag.m_128405_("growth", statGrowth);
        tag.m_128405_("gain", statGain);
        tag.m_128405_("resistance", statResistance);
        tag.m_128405_("scan", scanLevel);
        tag.m_128405_("growthPoints", growthPoints);
        tag.m_128405_("nutrients", nutrientStorage);
        tag.m_128405_("water", waterStorage);
        tag.m_128405_("weedEx", exStorage);
        tag.m_128405_("weeds", visualWeedLevel);
        tag.m_128405_("infested", visualInfestedLevel);
    }

    /**
     * The client gets the whole saved state, which the renderer reads.
     */
    @Override
    public CompoundTag m_5995_() {
        return m_187482_();
    }

    @Override
    public Packet<ClientGamePacketListener> m_58483_() {
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }
}
