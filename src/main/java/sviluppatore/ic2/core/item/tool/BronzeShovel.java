/*
 * Defines a shovel item on a single shared anonymous Tier whose Ingredient draws from the
 * forge:ingots/bronze item tag. The constructor passes that tier along with the fixed values 1.0
 * and -3.0 to ShovelItem, so all BronzeShovel instances share these numbers.
 */
package sviluppatore.ic2.core.item.tool;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ShovelItem;
import net.minecraft.world.item.Tier;
import net.minecraft.world.item.crafting.Ingredient;

public class BronzeShovel extends ShovelItem {
    
    /**
     * Matching goes by tag name, so any item carrying forge:ingots/bronze qualifies, wherever it
     * is registered.
     */
    private static final TagKey<Item> BRONZE_INGOTS = TagKey.m_203882_(Registries.f_256913_, new ResourceLocation("forge", "ingots/bronze"));
    
    private static final Tier TIER = new Tier() {
        
        @Override
        public int m_6609_() {
            return 250;
        }
        
        @Override
        public float m_6624_() {
            return 5.0f;
        }
        
        @Override
        public float m_6631_() {
            return 2.0f;
        }
        
        @Override
        public int m_6604_() {
            return 2;
        }
        
        @Override
        public int m_6601_() {
            return 13;
        }
        
        @Override
        public Ingredient m_6282_() {
            // The Ingredient is built over the tag, so its matches change whenever the tag's
            // members change.
            return Ingredient.m_204132_(BRONZE_INGOTS);
        }
    };
    
    public BronzeShovel(final Item.Properties props) {
        super(TIER, 1.0f, -3.0f, props);
    }
}
