// Stand-in for the host's (Minecraft) class net.minecraft.world.level.block.Blocks: only what the mod calls.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.piston.PistonBaseBlock;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;
import net.minecraft.world.level.material.Fluids;

/** The vanilla blocks the mod names, registered under their ids (ids "block_N" are not known from the callers). */
public class Blocks {
    public static final LiquidBlock f_49990_ = reg("water", new LiquidBlock(() -> Fluids.f_76193_, liquid()));
    /**
     * No light level is set here, unlike the game, where lava and fire glow at level 15.
     */
    public static final LiquidBlock f_49991_ = reg("lava", new LiquidBlock(() -> Fluids.f_76195_, liquid()));
    /**
     * Sand and gravel are plain Block instances, so unlike the game's falling blocks they do not
     * drop when unsupported; likewise stone, ores and the others get default properties with no
     * strength, sound or tool requirement set.
     */
    public static final Block f_49992_ = reg("sand", new Block(new Properties()));
    public static final Block f_49994_ = reg("gravel", new Block(new Properties()));
    public static final Block f_49995_ = reg("gold_ore", new Block(new Properties()));
    public static final Block f_49996_ = reg("iron_ore", new Block(new Properties()));
    public static final Block f_49999_ = reg("oak_log", new Block(flammable()));
    public static final Block f_50000_ = reg("spruce_log", new Block(flammable()));
    public static final Block f_50001_ = reg("birch_log", new Block(flammable()));
    public static final Block f_50002_ = reg("jungle_log", new Block(flammable()));
    public static final Block f_50016_ = reg("air", new Block(air()));
    public static final PistonBaseBlock f_50032_ = reg("sticky_piston", new PistonBaseBlock(new Properties()));
    public static final Block f_50034_ = reg("grass", new Block(plant()));
    public static final PistonBaseBlock f_50039_ = reg("piston", new PistonBaseBlock(new Properties()));
    public static final Block f_50041_ = reg("white_wool", new Block(flammable()));
    public static final Block f_50042_ = reg("orange_wool", new Block(flammable()));
    public static final LeavesBlock f_50050_ = reg("oak_leaves", new LeavesBlock(flammable().m_60955_()));
    public static final LeavesBlock f_50051_ = reg("spruce_leaves", new LeavesBlock(flammable().m_60955_()));
    public static final LeavesBlock f_50052_ = reg("birch_leaves", new LeavesBlock(flammable().m_60955_()));
    public static final LeavesBlock f_50053_ = reg("jungle_leaves", new LeavesBlock(flammable().m_60955_()));
    public static final Block f_50058_ = reg("glass", new Block(new Properties().m_60955_()));
    public static final DispenserBlock f_50061_ = reg("dispenser", new DispenserBlock(new Properties()));
    public static final Block f_50069_ = reg("stone", new Block(new Properties()));
    public static final MushroomBlock f_50072_ = reg("brown_mushroom", new MushroomBlock(plant()));
    public static final MushroomBlock f_50073_ = reg("red_mushroom", new MushroomBlock(plant()));
    public static final Block f_50076_ = reg("block_50076", new Block(new Properties()));
    public static final Block f_50077_ = reg("block_50077", new Block(new Properties()));
    public static final Block f_50080_ = reg("block_50080", new Block(new Properties()));
    /**
     * Fire is a plain replaceable Block here, not the game's fire block, so it neither spreads nor
     * burns out.
     */
    public static final Block f_50083_ = reg("fire", new Block(replaceable()));
    public static final CropBlock f_50092_ = reg("wheat", new CropBlock(plant()));
    public static final Block f_50093_ = reg("farmland", new Block(new Properties()));
    public static final Block f_50096_ = reg("magenta_wool", new Block(flammable()));
    public static final Block f_50097_ = reg("light_blue_wool", new Block(flammable()));
    public static final Block f_50098_ = reg("yellow_wool", new Block(flammable()));
    public static final Block f_50099_ = reg("lime_wool", new Block(flammable()));
    public static final Block f_50100_ = reg("pink_wool", new Block(flammable()));
    public static final Block f_50101_ = reg("gray_wool", new Block(flammable()));
    public static final Block f_50102_ = reg("light_gray_wool", new Block(flammable()));
    public static final Block f_50103_ = reg("cyan_wool", new Block(flammable()));
    public static final Block f_50104_ = reg("purple_wool", new Block(flammable()));
    public static final Block f_50105_ = reg("blue_wool", new Block(flammable()));
    public static final Block f_50106_ = reg("brown_wool", new Block(flammable()));
    public static final Block f_50107_ = reg("green_wool", new Block(flammable()));
    public static final Block f_50108_ = reg("red_wool", new Block(flammable()));
    public static final Block f_50109_ = reg("black_wool", new Block(flammable()));
    public static final Block f_50111_ = reg("poppy", new Block(plant()));
    public static final Block f_50112_ = reg("dandelion", new Block(plant()));
    public static final Block f_50125_ = reg("snow", new Block(replaceable()));
    public static final Block f_50126_ = reg("ice", new Block(new Properties()));
    public static final Block f_50127_ = reg("snow_block", new Block(new Properties()));
    /**
     * A plain Block: cactus has no age property, does not grow and does no contact damage as it
     * does in the game.
     */
    public static final Block f_50128_ = reg("cactus", new Block(new Properties()));
    public static final Block f_50130_ = reg("block_50130", new Block(new Properties()));
    public static final Block f_50133_ = reg("pumpkin", new Block(new Properties()));
    public static final Block f_50134_ = reg("netherrack", new Block(new Properties()));
    public static final Block f_50135_ = reg("soul_sand", new Block(new Properties()));
    public static final Block f_50142_ = reg("block_50142", new Block(new Properties()));
    public static final Block f_50147_ = reg("white_stained_glass", new Block(new Properties().m_60955_()));
    public static final Block f_50148_ = reg("orange_stained_glass", new Block(new Properties().m_60955_()));
    public static final Block f_50180_ = reg("brown_mushroom_block", new Block(new Properties()));
    public static final Block f_50181_ = reg("red_mushroom_block", new Block(new Properties()));
    public static final Block f_50185_ = reg("glass_pane", new Block(new Properties().m_60955_()));
    public static final Block f_50195_ = reg("mycelium", new Block(new Properties()));
    public static final Block f_50196_ = reg("lily_pad", new Block(plant()));
    public static final Block f_50202_ = reg("magenta_stained_glass", new Block(new Properties().m_60955_()));
    public static final Block f_50203_ = reg("light_blue_stained_glass", new Block(new Properties().m_60955_()));
    public static final Block f_50204_ = reg("yellow_stained_glass", new Block(new Properties().m_60955_()));
    public static final Block f_50205_ = reg("lime_stained_glass", new Block(new Properties().m_60955_()));
    public static final Block f_50206_ = reg("pink_stained_glass", new Block(new Properties().m_60955_()));
    public static final Block f_50207_ = reg("gray_stained_glass", new Block(new Properties().m_60955_()));
    public static final Block f_50208_ = reg("light_gray_stained_glass", new Block(new Properties().m_60955_()));
    public static final Block f_50209_ = reg("cyan_stained_glass", new Block(new Properties().m_60955_()));
    public static final Block f_50210_ = reg("purple_stained_glass", new Block(new Properties().m_60955_()));
    public static final Block f_50211_ = reg("blue_stained_glass", new Block(new Properties().m_60955_()));
    public static final Block f_50212_ = reg("brown_stained_glass", new Block(new Properties().m_60955_()));
    public static final Block f_50213_ = reg("green_stained_glass", new Block(new Properties().m_60955_()));
    public static final Block f_50214_ = reg("red_stained_glass", new Block(new Properties().m_60955_()));
    public static final Block f_50215_ = reg("black_stained_glass", new Block(new Properties().m_60955_()));
    public static final Block f_50257_ = reg("block_50257", new Block(new Properties()));
    public static final Block f_50287_ = reg("white_terracotta", new Block(new Properties()));
    public static final Block f_50288_ = reg("orange_terracotta", new Block(new Properties()));
    public static final Block f_50289_ = reg("magenta_terracotta", new Block(new Properties()));
    public static final Block f_50290_ = reg("light_blue_terracotta", new Block(new Properties()));
    public static final Block f_50291_ = reg("yellow_terracotta", new Block(new Properties()));
    public static final Block f_50292_ = reg("lime_terracotta", new Block(new Properties()));
    public static final Block f_50293_ = reg("pink_terracotta", new Block(new Properties()));
    public static final Block f_50294_ = reg("gray_terracotta", new Block(new Properties()));
    public static final Block f_50295_ = reg("light_gray_terracotta", new Block(new Properties()));
    public static final Block f_50296_ = reg("cyan_terracotta", new Block(new Properties()));
    public static final Block f_50297_ = reg("purple_terracotta", new Block(new Properties()));
    public static final Block f_50298_ = reg("blue_terracotta", new Block(new Properties()));
    public static final Block f_50299_ = reg("brown_terracotta", new Block(new Properties()));
    public static final Block f_50300_ = reg("green_terracotta", new Block(new Properties()));
    public static final Block f_50301_ = reg("red_terracotta", new Block(new Properties()));
    public static final Block f_50302_ = reg("black_terracotta", new Block(new Properties()));
    public static final Block f_50303_ = reg("white_stained_glass_pane", new Block(new Properties().m_60955_()));
    public static final Block f_50304_ = reg("orange_stained_glass_pane", new Block(new Properties().m_60955_()));
    public static final Block f_50305_ = reg("magenta_stained_glass_pane", new Block(new Properties().m_60955_()));
    public static final Block f_50306_ = reg("light_blue_stained_glass_pane", new Block(new Properties().m_60955_()));
    public static final Block f_50307_ = reg("yellow_stained_glass_pane", new Block(new Properties().m_60955_()));
    public static final Block f_50352_ = reg("terracotta", new Block(new Properties()));
    public static final Block f_50361_ = reg("lime_stained_glass_pane", new Block(new Properties().m_60955_()));
    public static final Block f_50362_ = reg("pink_stained_glass_pane", new Block(new Properties().m_60955_()));
    public static final Block f_50363_ = reg("gray_stained_glass_pane", new Block(new Properties().m_60955_()));
    public static final Block f_50364_ = reg("light_gray_stained_glass_pane", new Block(new Properties().m_60955_()));
    public static final Block f_50365_ = reg("cyan_stained_glass_pane", new Block(new Properties().m_60955_()));
    public static final Block f_50366_ = reg("purple_stained_glass_pane", new Block(new Properties().m_60955_()));
    public static final Block f_50367_ = reg("blue_stained_glass_pane", new Block(new Properties().m_60955_()));
    public static final Block f_50368_ = reg("brown_stained_glass_pane", new Block(new Properties().m_60955_()));
    public static final Block f_50369_ = reg("green_stained_glass_pane", new Block(new Properties().m_60955_()));
    public static final Block f_50370_ = reg("red_stained_glass_pane", new Block(new Properties().m_60955_()));
    public static final Block f_50371_ = reg("black_stained_glass_pane", new Block(new Properties().m_60955_()));
    /**
     * A plain Block without the game's snowy property, and grass does not spread to dirt as it
     * does in the game.
     */
    public static final Block f_50440_ = reg("grass_block", new Block(new Properties()));
    public static final Block f_50446_ = reg("block_50446", new Block(new Properties()));
    public static final Block f_50454_ = reg("block_50454", new Block(new Properties()));
    public static final Block f_50493_ = reg("dirt", new Block(new Properties()));
    public static final Block f_50546_ = reg("dirt_path", new Block(new Properties()));
    public static final Block f_50599_ = reg("coarse_dirt", new Block(new Properties()));
    public static final Block f_50705_ = reg("oak_planks", new Block(flammable()));
    public static final Block f_50741_ = reg("spruce_planks", new Block(flammable()));
    public static final Block f_50742_ = reg("birch_planks", new Block(flammable()));
    public static final Block f_50743_ = reg("jungle_planks", new Block(flammable()));
    public static final Block f_50744_ = reg("acacia_planks", new Block(flammable()));
    public static final Block f_50745_ = reg("dark_oak_planks", new Block(flammable()));
    public static final SaplingBlock f_50746_ = reg("oak_sapling", new SaplingBlock(plant()));
    public static final SaplingBlock f_50747_ = reg("spruce_sapling", new SaplingBlock(plant()));
    public static final SaplingBlock f_50748_ = reg("birch_sapling", new SaplingBlock(plant()));
    public static final SaplingBlock f_50749_ = reg("jungle_sapling", new SaplingBlock(plant()));
    public static final SaplingBlock f_50750_ = reg("acacia_sapling", new SaplingBlock(plant()));
    public static final SaplingBlock f_50751_ = reg("dark_oak_sapling", new SaplingBlock(plant()));
    public static final Block f_50752_ = reg("bedrock", new Block(new Properties().m_60913_(-1.0F, 3600000.0F)));
    public static final Block f_152550_ = reg("deepslate", new Block(new Properties()));

    private static <T extends Block> T reg(String id, T block) {
        return Registry.m_122965_(BuiltInRegistries.f_256975_, new ResourceLocation("minecraft", id), block);
    }

    private static Properties air() {
        Properties p = replaceable().m_60910_();
        p.isAir = true;
        return p;
    }

    private static Properties replaceable() {
        Properties p = new Properties().m_60910_();
        p.replaceable = true;
        return p;
    }

    private static Properties liquid() {
        return replaceable().m_60913_(100.0F, 100.0F);
    }

    /**
     * Every plant here is made replaceable and lava-ignitable, whereas in the game flowers,
     * saplings, mushrooms, wheat and lily pads are not replaceable.
     */
    private static Properties plant() {
        Properties p = flammable().m_60910_();
        p.replaceable = true;
        return p;
    }

    private static Properties flammable() {
        Properties p = new Properties();
        p.ignitedByLava = true;
        return p;
    }
}
