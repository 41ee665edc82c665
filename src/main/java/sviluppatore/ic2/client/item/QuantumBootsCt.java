/*
 * At the END of each client tick, reads the jump and boost keys, records the jump flag in
 * KeyboardState, and sends both keys to the server when they or the player object change. When
 * QuantumBoots are in the feet slot, it also runs a client-side boosted jump. jumpCharge refills
 * when stored energy is at least 4000 and m_20096_ is true, and it is spent over the following
 * boosted ticks. jumpCharge, lastPlayer and lastKeyState are static and persist across ticks.
 */
package sviluppatore.ic2.client.item;

import com.mojang.blaze3d.platform.InputConstants;

import org.lwjgl.glfw.GLFW;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.util.Lazy;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import sviluppatore.ic2.core.item.armor.QuantumBoots;
import sviluppatore.ic2.core.network.IC2Network;
import sviluppatore.ic2.core.util.KeyboardState;

@Mod.EventBusSubscriber(modid = "ic2", value = Dist.CLIENT)
public class QuantumBootsCt {

    private static final int JUMP_KEY_MASK = 1;
    private static final int BOOST_KEY_MASK = 2;

    static final Lazy<KeyMapping> BOOST_KEY = Lazy.of(() -> new KeyMapping(
        "key.ic2.boost",
        InputConstants.Type.KEYSYM,
        GLFW.GLFW_KEY_LEFT_CONTROL,
        "key.categories.ic2"
    ));

    protected static LocalPlayer lastPlayer = null;
    protected static int lastKeyState = -1;
    /**
     * 1 means a full charge is ready; each boosted tick multiplies it by 0.75, and a partial
     * charge drops to 0 when the keys are released.
     */
    protected static float jumpCharge = 0;

    protected QuantumBootsCt() {
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        Minecraft minecraft = Minecraft.m_91087_();
        LocalPlayer player = minecraft.f_91074_;
        if (player == null) {
            // Clears the jump flag recorded for the previous player so KeyboardState is not left
            // holding a pressed key.
            if (lastPlayer != null) {
                KeyboardState.setJumpKeyDown(lastPlayer, false);
            }
            lastPlayer = null;
            lastKeyState = -1;
            return;
        }

        int keyState = 0;
        boolean jumpKeyDown = false;
        boolean boostKeyDown = false;
        if (minecraft.f_91080_ == null) {
            jumpKeyDown = minecraft.f_91066_.f_92089_.m_90857_();
            boostKeyDown = BOOST_KEY.get().m_90857_();

            if (jumpKeyDown) {
                keyState |= JUMP_KEY_MASK;
            }
            if (boostKeyDown) {
                keyState |= BOOST_KEY_MASK;
            }
        }

        KeyboardState.setJumpKeyDown(player, jumpKeyDown);

        // Only send the key state to the server when it changed
        if (player != lastPlayer || keyState != lastKeyState) {
            IC2Network.sendQuantumBootsKeyState(jumpKeyDown, boostKeyDown);
            lastPlayer = player;
            lastKeyState = keyState;
        }

        ItemStack stack = player.m_6844_(EquipmentSlot.FEET);
        if (!(stack.m_41720_() instanceof QuantumBoots boots)) {
            return;
        }
        // Recharge the boosted jump while standing on the ground with enough energy
        if (boots.getStoredEnergy(stack) >= 4000 && player.m_20096_()) {
            jumpCharge = 1;
        }

        Vec3 movement = player.m_20184_();
        // Boosting happens only while f_82480_ is zero or positive; on a falling tick the
        // remaining charge is kept but unused.
        if (movement.f_82480_ < 0 || jumpCharge <= 0 || player.m_20069_()) {
            return;
        }

        if (jumpKeyDown && boostKeyDown) {
            double x = movement.f_82479_;
            double z = movement.f_82481_;
            // Horizontal motion is multiplied only on the first boosted tick, while the charge is
            // still exactly 1; for example x = 0.2 becomes 0.7.
            if (jumpCharge == 1) {
                x *= 3.5;
                z *= 3.5;
            }

            // Adds the charge times 0.3 to vertical motion: 0.3 on the first tick, then 0.225,
            // then about 0.169 as the charge shrinks by 0.75 each tick.
            double y = movement.f_82480_ + jumpCharge * 0.3f;
            player.m_20334_(x, y, z);

            jumpCharge *= 0.75;
        } else if (jumpCharge < 1.0f) {
            jumpCharge = 0;
        }
    }
}
