/*
 * Defines a consumable item that, when a player uses it or a dispenser fires it, gives one stack
 * picked at random from a weighted table. bootstrap builds the table in a ScrapboxRecipeManager
 * and publishes it through the static Recipes.scrapboxDrops. It then fills the table through
 * addDrop and registers the dispenser behavior. Both use paths read that same static field and
 * skip the roll while it is null. Each weight is added to a running total, so a roll is a uniform
 * float over the total, matched to an entry by binary search over the cumulative bounds.
 */
package sviluppatore.ic2.core.item;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockSource;
import net.minecraft.core.Direction;
import net.minecraft.core.Position;
import net.minecraft.core.dispenser.DefaultDispenseItemBehavior;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DispenserBlock;

import sviluppatore.ic2.core.IC2;
import sviluppatore.ic2.core.init.IC2Registries;
import sviluppatore.ic2.core.recipe.IScrapBox;
import sviluppatore.ic2.core.recipe.Recipes;

public class ScrapBox extends Item {

    public ScrapBox(Item.Properties properties) {
        super(properties);
    }

    /**
     * Bootstrap method to initialize the scrapbox drops.
     */
    public static void bootstrap() {
        ScrapboxRecipeManager recipes = new ScrapboxRecipeManager();
        // Set the static reference so other systems (Dispenser) can access it
        Recipes.scrapboxDrops = recipes;

        // Month times 100 plus day falls strictly between 400 and 404 only for days 1 to 3 of
        // month 4. On those days the first entry weighs 9001 against about 46.7 for all the others
        // combined, so it wins about 99.5% of rolls. Otherwise it weighs 5.01 and wins about 9.7%.
        LocalDate now = LocalDate.now();
        // April 1st-3rd luck (simple implementation based on date)
        int luckyChance = now.getMonthValue() * 100 + now.getDayOfMonth();
        float diamondChance = (luckyChance > 400) && (luckyChance < 404) ? 9001.0F : 5.01F;

        // Each entry's upper bound is the running total up to and including it. The order of these
        // calls therefore decides which float interval picks which stack, but not the odds.
        addDrop(new ItemStack(Items.f_42424_), diamondChance);
        addDrop(new ItemStack(Blocks.f_50493_), 5.0F);
        addDrop(new ItemStack(Items.f_42398_), 4.0F);
        addDrop(new ItemStack(Blocks.f_50440_), 3.0F);
        addDrop(new ItemStack(Blocks.f_49994_), 3.0F);
        addDrop(new ItemStack(Blocks.f_50134_), 2.0F);
        addDrop(new ItemStack(Items.f_42583_), 2.0F);
        addDrop(new ItemStack(Items.f_42410_), 1.5F);
        addDrop(new ItemStack(Items.f_42406_), 1.5F);
        addDrop(new ItemStack((ItemLike) IC2Registries.FILLED_TIN_CAN.get()), 1.5F);
        addDrop(new ItemStack(Items.f_42420_), 1.0F);
        addDrop(new ItemStack(Items.f_42421_), 1.0F);
        addDrop(new ItemStack(Items.f_42422_), 1.0F);
        addDrop(new ItemStack(Blocks.f_50135_), 1.0F);
        addDrop(new ItemStack(Items.f_42438_), 1.0F);
        addDrop(new ItemStack(Items.f_42454_), 1.0F);
        addDrop(new ItemStack(Items.f_42402_), 1.0F);
        addDrop(new ItemStack(Items.f_42500_), 1.0F);
        addDrop(new ItemStack(Items.f_42486_), 0.9F);
        addDrop(new ItemStack(Items.f_42580_), 0.9F);
        addDrop(new ItemStack(Blocks.f_50133_), 0.9F);
        addDrop(new ItemStack(Items.f_42582_), 0.9F);
        addDrop(new ItemStack(Items.f_42449_), 0.01F);
        addDrop(new ItemStack(Items.f_42451_), 0.9F);
        addDrop(new ItemStack((ItemLike) IC2Registries.RUBBER.get()), 0.8F);
        addDrop(new ItemStack(Items.f_42525_), 0.8F);
        addDrop(new ItemStack((ItemLike) IC2Registries.COAL_DUST.get()), 0.8F);
        addDrop(new ItemStack((ItemLike) IC2Registries.COPPER_DUST.get()), 0.8F);
        addDrop(new ItemStack((ItemLike) IC2Registries.TIN_DUST.get()), 0.8F);
        addDrop(new ItemStack((ItemLike) IC2Registries.SINGLE_USE_BATTERY.get()), 0.7F);
        addDrop(new ItemStack((ItemLike) IC2Registries.IRON_DUST.get()), 0.7F);
        addDrop(new ItemStack((ItemLike) IC2Registries.GOLD_DUST.get()), 0.7F);
        addDrop(new ItemStack(Items.f_42518_), 0.6F);
        addDrop(new ItemStack(Blocks.f_49996_), 0.5F);
        addDrop(new ItemStack(Items.f_42476_), 0.01F);
        addDrop(new ItemStack(Blocks.f_49995_), 0.5F);
        addDrop(new ItemStack(Items.f_42502_), 0.5F);
        addDrop(new ItemStack(Items.f_42415_), 0.1F);
        addDrop(new ItemStack(Items.f_42616_), 0.05F);
        addDrop(new ItemStack(Items.f_42584_), 0.08F);
        addDrop(new ItemStack(Items.f_42585_), 0.04F);
        addDrop(new ItemStack(Items.f_42521_), 0.8F);

        // IC2 Ores
        addDrop(new ItemStack((ItemLike) IC2Registries.COPPER_ORE.get()), 0.7F);
        addDrop(new ItemStack((ItemLike) IC2Registries.TIN_ORE.get()), 0.7F);

        // Register dispenser behavior
        DispenserBlock.m_52672_((ItemLike) IC2Registries.SCRAP_BOX.get(), new ScrapBoxDispenseBehavior());
    }

    /**
     * Delegates to the static manager, so it relies on bootstrap having assigned
     * Recipes.scrapboxDrops first.
     */
    protected static void addDrop(ItemStack item, float originalChance) {
        Recipes.scrapboxDrops.addDrop(item, originalChance);
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);

        // Rolls only when level.f_46443_ is false and a table has been published; the returned
        // holder is still built from that same flag.
        if (!level.f_46443_ && Recipes.scrapboxDrops != null) {
            // The consume argument is the negation of the f_35937_ flag on the player's abilities,
            // so while that flag is set the held box is not reduced.
            ItemStack result = Recipes.scrapboxDrops.getDrop(stack, !player.m_150110_().f_35937_);
            // getDrop returns an empty stack only for an empty table, and in that case nothing is
            // handed to the player.
            if (!result.m_41619_()) {
                player.m_36176_(result, false);
            }
        }

        return InteractionResultHolder.m_19092_(stack, level.f_46443_);
    }

    /**
     * upperChanceBound is the cumulative weight through this entry; for example, weights 2 and 3
     * give bounds 2 and 5.
     */
    protected record Drop(ItemStack item, float originalChance, float upperChanceBound) {
    }

    protected static class ScrapboxRecipeManager implements IScrapBox {
        protected List<Drop> drops = new ArrayList<>();
        protected float totalWeight;

        @Override
        public void addDrop(ItemStack item, float originalChance) {
            // The total is raised before the record is built, so the bound includes the entry's
            // own weight. A zero-weight entry shares the previous bound and can never be selected.
            this.totalWeight += originalChance;
            this.drops.add(new Drop(item.m_41777_(), originalChance, this.totalWeight));
        }

        @Override
        public ItemStack getDrop(ItemStack input, boolean consumeInput) {
            // An empty table returns at once, before the input is touched.
            if (this.drops.isEmpty()) {
                return ItemStack.f_41583_;
            }

            // The input is reduced before the roll, whichever entry is then picked.
            if (consumeInput) {
                input.m_41774_(1);
            }

            // nextFloat lies in [0, 1), so rand lies in [0, totalWeight).
            float rand = IC2.random.nextFloat() * this.totalWeight;

            // Binary search
            int left = 0;
            int right = this.drops.size() - 1;
            // Finds the smallest index whose bound exceeds rand. With bounds 2 and 5, rand 1.9
            // gives index 0 and rand 2.0 gives index 1. The loop ends with left equal to right
            // inside the list, and the last bound equals totalWeight.
            while (left < right) {
                int mid = (left + right) >>> 1;
                if (rand < this.drops.get(mid).upperChanceBound) {
                    right = mid;
                } else {
                    left = mid + 1;
                }
            }

            return this.drops.get(left).item.m_41777_();
        }

        @Override
        public Map<ItemStack, Float> getDrops() {
            // Turns weights into shares of the total; for example, weights 2 and 3 map to 0.4 and
            // 0.6.
            Map<ItemStack, Float> drops = new HashMap<>(this.drops.size());
            // A total of zero or less yields an empty map and avoids dividing by it.
            if (this.totalWeight <= 0) {
                return drops;
            }

            for (Drop drop : this.drops) {
                drops.put(drop.item.m_41777_(), drop.originalChance / this.totalWeight);
            }
            return drops;
        }
    }

    protected static class ScrapBoxDispenseBehavior extends DefaultDispenseItemBehavior {
        @Override
        protected ItemStack m_7498_(BlockSource source, ItemStack stack) {
            // With no table, the stack comes back unchanged and nothing is emitted.
            if (Recipes.scrapboxDrops == null) {
                return stack;
            }

            // The consume step acts on the dispensed stack itself, and that same stack is
            // returned.
            ItemStack result = Recipes.scrapboxDrops.getDrop(stack, true);

            if (!result.m_41619_()) {
                Direction dispenserFacing = source.m_6414_().m_61143_(DispenserBlock.f_52659_);
                Position position = DispenserBlock.m_52720_(source);
                // Passes the result, speed 6, the block's facing and its output position to the
                // inherited m_123378_.
                m_123378_(source.m_7727_(), result, 6, dispenserFacing, position);
            }

            return stack;
        }
    }
}
