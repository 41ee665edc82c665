/*
 * Tests how a cable behaves on the client next to another mod's block entity. Foreign plays such a
 * Forge Energy block on the chargepad's block state, and cableOnForeign puts a cable on top of it,
 * makes the cable notice its new neighbour and returns the client level's copy. The tests then
 * read the baked model's quads and render types, the cable's extension and outline toward that
 * block, a client ray trace through the cell below the cable, and the quads that CableRender
 * records while a foreign renderer draws.
 */
package sviluppatore.ic2.client;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Set;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.ModelEvent;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.energy.EnergyStorage;
import net.minecraftforge.fml.ModLoader;
import org.junit.jupiter.api.Test;

import sviluppatore.ic2.client.model.CableBakedModel;
import sviluppatore.ic2.client.model.CableRender;
import sviluppatore.ic2.core.block.wiring.CableBE;
import sviluppatore.ic2.core.block.wiring.CableType;
import sviluppatore.ic2.core.init.IC2Registries;

/** Cable model, cable alignment to another mod's energy block and to the shapes its renderer draws, ray hit on cable extensions. */
class CableCtTest {
    /** Another mod's Forge Energy block whose shape is the chargepad's (a cube 0.95 high). */
    static class Foreign extends BlockEntity {
        /**
         * The same storage of capacity 1000 is handed out for the energy capability on every side,
         * so whichever side the cable queries finds Forge Energy.
         */
        final LazyOptional<EnergyStorage> cap = LazyOptional.of(() -> new EnergyStorage(1000));

        Foreign(BlockEntityType<?> type, BlockPos pos) {
            // The chargepad's default state gives this entity the shape the cable measures
            // against; cableOnForeign passes a null type because it adds the entity straight to
            // the level.
            super(type, pos, IC2Registries.CHARGEPAD_BATBOX.get().m_49966_());
        }

        @Override
        public <T> LazyOptional<T> getCapability(Capability<T> c, Direction side) {
            // Any other capability falls through to the default lookup.
            return c == ForgeCapabilities.ENERGY ? cap.cast() : super.getCapability(c, side);
        }
    }

    static CableBE cable(int dx, CableType type) {
        ItemStack stack = new ItemStack(IC2Registries.CABLE_ITEM.get());
        // The cable type is written onto the stack before placing, so the placed cable takes that
        // type.
        IC2Registries.CABLE_ITEM.get().setCableType(stack, type);
        return Cl.place(dx, stack);
    }

    /** A cable on top of the foreign block; returns the client's copy. */
    static CableBE cableOnForeign(int dx, CableType type) {
        ModLoader h = Cl.h();
        CableBE cable = cable(dx, type);
        BlockPos below = cable.m_58899_().m_7495_();
        // A chargepad block goes under the cable first, and the next line swaps its block entity
        // for a Foreign one that offers energy.
        h.level.m_7731_(below, IC2Registries.CHARGEPAD_BATBOX.get().m_49966_(), Block.UPDATE_ALL);
        h.level.m_151523_(new Foreign(null, below));
        h.level.m_7731_(cable.m_58899_(), h.level.m_8055_(cable.m_58899_()), Block.UPDATE_ALL); // neighbour update
        // Two ticks let the server cable's new connection reach the client copy, which is what
        // gets returned.
        h.tick(2);
        return (CableBE) h.clientLevel.m_7702_(cable.m_58899_());
    }

    @Test
    void bakedCableModelBuildsQuadsFromTheClientCableState() {
        ModLoader h = Cl.h();
        // These are the models the mod's ModifyBakingResult handler saw: the block variant (empty
        // string) must be a CableBakedModel, while the inventory variant is left alone.
        var baked = ((ModelEvent.ModifyBakingResult) h.clientEvents.get(ModelEvent.ModifyBakingResult.class)).getModels();
        BakedModel model = baked.get(new ModelResourceLocation(IC2Registries.CABLE_ID, ""));
        assertInstanceOf(CableBakedModel.class, model);
        assertFalse(baked.get(new ModelResourceLocation(IC2Registries.CABLE_ID, "inventory")) instanceof CableBakedModel);
        // Offsets 40 and 42 are two blocks apart, so the two cables never connect; copper gets an
        // arm down to the foreign block, glass has no neighbours.
        CableBE copper = cableOnForeign(40, CableType.INSULATED_COPPER), glass = cable(42, CableType.GLASS_FIBER);
        h.tick(1);
        // cable returns the server's copy; the client copy carries the model data used below.
        glass = (CableBE) h.clientLevel.m_7702_(glass.m_58899_());
        RandomSource random = RandomSource.m_216335_(0);
        // A null side asks for the general quad list, where this model puts its geometry, which is
        // why the UP list below must be empty.
        var armed = model.getQuads(copper.m_58900_(), null, random, copper.getModelData(), null);
        var lone = model.getQuads(glass.m_58900_(), null, random, glass.getModelData(), null);
        // The connected copper must draw more quads than the lone glass, and the lone glass must
        // still draw something.
        assertTrue(armed.size() > lone.size() && !lone.isEmpty());
        assertTrue(model.getQuads(copper.m_58900_(), Direction.UP, random, copper.getModelData(), null).isEmpty());
        // Bare glass fibre is cut out, the insulated copper solid.
        assertNotEquals(model.getRenderTypes(copper.m_58900_(), random, copper.getModelData()), model.getRenderTypes(glass.m_58900_(), random, glass.getModelData()));
    }

    @Test
    void cableReachesIntoAForeignBlocksCellUpToItsShape() {
        CableBE shown = cableOnForeign(44, CableType.INSULATED_COPPER);
        // The foreign block ends 0.05 below the cable's cell: the client cable shows an arm that long (plus overlap).
        double extension = shown.getExtension(Direction.DOWN);
        // The foreign block's top lies 0.05 below the cable's cell, so the arm is at least 0.05
        // and, with its overlap, still under 0.1.
        assertTrue(extension >= 0.05 && extension < 0.1, "extension " + extension);
        assertEquals(0.0, shown.getExtension(Direction.UP));
        BlockPos pos = shown.m_58899_();
        // The client shape's lower bound must sit exactly at minus the extension, so the outline
        // reaches into the cell below by the arm's length.
        assertEquals(-extension, shown.m_58900_().m_60808_(Cl.h().clientLevel, pos).m_83215_().f_82289_, 1e-9);
    }

    @Test
    void clientLevelRayThroughTheNeighbourCellHitsTheCableExtensionUnlessSomethingIsNearer() {
        ModLoader h = Cl.h();
        CableBE shown = cableOnForeign(46, CableType.INSULATED_COPPER);
        // before is the cell west of and below the cable, which the ray crosses before it reaches
        // the arm.
        BlockPos pos = shown.m_58899_(), before = pos.m_7918_(-1, -1, 0);
        // A ray level with the arm, in the cell below the cable, above the foreign block's top.
        Vec3 from = new Vec3(pos.m_123341_() - 1.1, pos.m_123342_() - 0.02, pos.m_123343_() + 0.5);
        // The ray starts 1.1 west of the cable's cell and runs east, so it enters the arm from the
        // west, hence the WEST face expected.
        Vec3 to = new Vec3(pos.m_123341_() + 3, pos.m_123342_() - 0.02, pos.m_123343_() + 0.5);
        ClipContext clip = new ClipContext(from, to, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, null);
        BlockHitResult hit = h.clientLevel.m_45547_(clip);
        assertEquals(HitResult.Type.BLOCK, hit.m_6662_());
        // The hit is reported at the cable's own position although the point lies in the cell
        // below.
        assertEquals(pos, hit.m_82425_());
        assertEquals(Direction.WEST, hit.m_82434_());
        // The server level is left to the vanilla trace; a block hit before the arm stays.
        assertNotEquals(pos, h.level.m_45547_(clip).m_82425_());
        // Stone in before is crossed first and must win the trace; the finally resets the cell so
        // later tests sharing the client level find it as before.
        h.clientLevel.m_7731_(before, Blocks.f_50069_.m_49966_(), Block.UPDATE_ALL);
        try {
            assertEquals(before, h.clientLevel.m_45547_(clip).m_82425_());
        } finally {
            h.clientLevel.m_7731_(before, Blocks.f_50016_.m_49966_(), Block.UPDATE_ALL);
        }
    }

    @Test
    void foreignBlockEntityRenderedNextToACableLeavesItsDrawnShapesForTheCable() {
        ModLoader h = Cl.h();
        // The cable is placed and ticked once before the Foreign entity is added under it, on the
        // client level only.
        BlockPos below = cable(48, CableType.INSULATED_COPPER).m_58899_().m_7495_();
        h.tick(1);
        // Another mod's block entity under the cable, with its own renderer: the top face of a half slab.
        BlockEntityType<Foreign> type = new BlockEntityType<>((p, s) -> new Foreign(null, p), Set.of(), null);
        Foreign foreign = new Foreign(type, below);
        h.clientLevel.m_151523_(foreign);
        ((EntityRenderersEvent.RegisterRenderers) h.clientEvents.get(EntityRenderersEvent.RegisterRenderers.class))
                .registerBlockEntityRenderer(type, context -> (be, partialTick, pose, buffers, light, overlay) -> {
                    // The renderer writes the four corners of a 1 by 1 square at height 0.5
                    // through the pose's matrix.
                    VertexConsumer consumer = buffers.m_6299_(RenderType.m_110451_());
                    for (float[] v : new float[][] {{0, 0.5f, 0}, {0, 0.5f, 1}, {1, 0.5f, 1}, {1, 0.5f, 0}}) {
                        consumer.m_252986_(pose.m_85850_().m_252922_(), v[0], v[1], v[2]).m_5752_();
                    }
                });
        PoseStack pose = new PoseStack();
        pose.m_85837_(3, -2, 5); // the block entity's place relative to the camera
        // This proxy returns itself from chained calls and null from the rest, so every vertex is
        // discarded and only what CableRender records can be checked.
        VertexConsumer sink = (VertexConsumer) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {VertexConsumer.class},
                (proxy, method, args) -> method.getReturnType() == VertexConsumer.class ? proxy : null);
        // The foreign entity is rendered through the dispatcher with the camera offset (3, -2, 5)
        // in the pose.
        h.client.m_167982_().m_112267_(foreign, 0, pose, renderType -> sink);
        List<CableRender.RecordedQuad> quads = CableRender.getRecordedQuads(foreign);
        assertNotNull(quads);
        assertEquals(1, quads.size());
        CableRender.RecordedQuad quad = quads.get(0);
        // Exactly one quad is expected, spanning x and z from 0 to 1 at y 0.5: the drawn square in
        // block space, without the camera offset.
        assertArrayEquals(new double[] {0, 0.5, 0, 1, 0.5, 1}, new double[] {quad.minX(), quad.minY(), quad.minZ(), quad.maxX(), quad.maxY(), quad.maxZ()}, 1e-6);
    }
}
