// Stand-in for the host's (Minecraft) class net.minecraft.world.item.Items: only what the mod calls.
// Registry names come from the callers' context where it names the item; the rest are registered under
// their field name (minecraft:f_...) until their real name is known.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.material.Fluids;

public class Items {
    public static final Item f_41830_ = r("sand", new BlockItem(Blocks.f_49992_, new Item.Properties()));
    /**
     * Registered here as a plain item, whereas the game's red sand item is a BlockItem that places
     * red sand.
     */
    public static final Item f_41831_ = r("red_sand");
    public static final Item f_41852_ = r("air");
    /**
     * Registered here as a plain item, whereas the game's sugar cane item places the sugar cane
     * block.
     */
    public static final Item f_41909_ = r("sugar_cane");
    /**
     * Fields registered under their own field name get ids that no item in the game has, so a
     * lookup by the game's id for these items fails here.
     */
    public static final Item f_42390_ = r("f_42390_");
    public static final Item f_42398_ = r("stick");
    public static final Item f_42400_ = r("f_42400_");
    public static final Item f_42402_ = r("f_42402_");
    public static final Item f_42405_ = r("wheat");
    public static final Item f_42406_ = r("f_42406_");
    public static final Item f_42409_ = r("f_42409_");
    public static final Item f_42410_ = r("f_42410_");
    public static final Item f_42415_ = r("diamond");
    public static final Item f_42416_ = r("iron_ingot");
    public static final Item f_42420_ = r("f_42420_");
    public static final Item f_42421_ = r("f_42421_");
    public static final Item f_42422_ = r("f_42422_");
    public static final Item f_42424_ = r("f_42424_");
    public static final Item f_42438_ = r("f_42438_");
    public static final Item f_42446_ = r("bucket");
    public static final Item f_42447_ = r("water_bucket", new BucketItem(() -> Fluids.f_76193_, new Item.Properties().m_41495_(f_42446_).m_41487_(1)));
    public static final Item f_42448_ = r("lava_bucket", new BucketItem(() -> Fluids.f_76195_, new Item.Properties().m_41495_(f_42446_).m_41487_(1)));
    public static final Item f_42449_ = r("f_42449_");
    public static final Item f_42451_ = r("redstone");
    public static final Item f_42454_ = r("f_42454_");
    public static final Item f_42467_ = r("f_42467_");
    public static final Item f_42471_ = r("f_42471_");
    public static final Item f_42476_ = r("f_42476_");
    public static final Item f_42479_ = r("f_42479_");
    public static final Item f_42485_ = r("f_42485_");
    public static final Item f_42486_ = r("f_42486_");
    public static final Item f_42499_ = r("bone_meal", new BoneMealItem(new Item.Properties()));
    public static final Item f_42500_ = r("f_42500_");
    public static final Item f_42502_ = r("f_42502_");
    public static final Item f_42518_ = r("f_42518_");
    public static final Item f_42521_ = r("f_42521_");
    public static final Item f_42525_ = r("f_42525_");
    public static final Item f_42526_ = r("f_42526_");
    public static final Item f_42530_ = r("f_42530_");
    public static final Item f_42572_ = r("f_42572_");
    public static final Item f_42574_ = r("shears");
    public static final Item f_42575_ = r("f_42575_");
    public static final Item f_42579_ = r("f_42579_");
    public static final Item f_42580_ = r("f_42580_");
    public static final Item f_42581_ = r("f_42581_");
    public static final Item f_42582_ = r("f_42582_");
    public static final Item f_42583_ = r("f_42583_");
    public static final Item f_42584_ = r("f_42584_");
    public static final Item f_42585_ = r("f_42585_");
    public static final Item f_42616_ = r("f_42616_");
    public static final Item f_42619_ = r("f_42619_");
    public static final Item f_42620_ = r("f_42620_");
    public static final Item f_42674_ = r("f_42674_");
    public static final Item f_42675_ = r("f_42675_");
    public static final Item f_42687_ = r("f_42687_");
    public static final Item f_42702_ = r("f_42702_");
    public static final Item f_42703_ = r("f_42703_");
    public static final Item f_42704_ = r("f_42704_");
    public static final Item f_42705_ = r("f_42705_");
    public static final Item f_42706_ = r("f_42706_");
    public static final Item f_42707_ = r("f_42707_");
    public static final Item f_42708_ = r("f_42708_");
    public static final Item f_42709_ = r("f_42709_");
    public static final Item f_42710_ = r("f_42710_");
    public static final Item f_42711_ = r("f_42711_");

    static {
        // The crops' base seeds and gains the mod names by id.
        for (String id : new String[] {"wheat_seeds", "carrot", "potato", "pumpkin_seeds", "melon_seeds", "melon"}) r(id);
        // The block item of each vanilla block, under the block's id; air, the fluids, fire and the wheat crop have none.
        for (Block block : BuiltInRegistries.f_256975_) {
            ResourceLocation id = BuiltInRegistries.f_256975_.m_7981_(block);
            // Each minecraft block not yet in the block-to-item map, and not air, a liquid or one
            // of the two named blocks, gets a plain BlockItem under its own id here, whereas the
            // game leaves blocks such as potted plants without any item.
            if (id.m_135827_().equals("minecraft") && !Item.f_41373_.containsKey(block) && !block.m_49966_().m_60795_()
                    && !(block instanceof LiquidBlock) && block != Blocks.f_50083_ && block != Blocks.f_50092_)
                r(id.m_135815_(), new BlockItem(block, new Item.Properties()));
        }
    }

    private static Item r(String path) { return r(path, new Item(new Item.Properties())); }

    private static Item r(String path, Item item) {
        return Registry.m_122965_(BuiltInRegistries.f_257033_, new ResourceLocation("minecraft", path), item);
    }
}
