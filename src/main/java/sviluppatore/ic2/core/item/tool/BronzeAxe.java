/*
 * Defines an axe item built on a single shared anonymous Tier whose Ingredient comes from the
 * forge:ingots/bronze item tag. The constructor hands that tier, with fixed values 2.0 and -3.1,
 * to AxeItem, so every BronzeAxe shares the same numbers.
 */
package sviluppatore.ic2.core.item.tool;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Tier;
import net.minecraft.world.item.crafting.Ingredient;

public class BronzeAxe extends AxeItem {

	/**
	 * The tag is looked up by name, so an item from any mod that carries forge:ingots/bronze
	 * matches.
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
           // The Ingredient is built from the tag rather than a fixed item list, so what it
           // accepts follows the tag's contents.
           return Ingredient.m_204132_(BRONZE_INGOTS);
       }
   };
   
   public BronzeAxe(final Item.Properties props) {
       super(TIER, 2.0F, -3.1F, props);
   }
}
