/*
 * Lets one item link dynamite blocks to itself and detonate them together. Using it on plain
 * dynamite records the block position in a coordinate list on the stack and swaps the block for
 * the remote-linked variant. Using it on a linked block whose position is in that list swaps the
 * block back and drops the entry. Using it in the air plays a sound, ignites every listed position
 * that still holds linked dynamite, then empties the list. The list size drives both the damage
 * value and the tooltip.
 */
package sviluppatore.ic2.core.item.tool;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

import sviluppatore.ic2.core.block.DynamiteBlock;
import sviluppatore.ic2.core.init.IC2Registries;

public class RemoteDynamite extends Item {

    private static final String COORDS_TAG = "coords";
    private static final String X_TAG = "x";
    private static final String Y_TAG = "y";
    private static final String Z_TAG = "z";

    /**
     * The stack size is capped at one, so each list of linked positions belongs to exactly one
     * remote.
     */
    public RemoteDynamite(Properties properties) {
        super(properties.m_41487_(1));
    }

    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        Level level = context.m_43725_();
        BlockPos pos = context.m_8083_();
        BlockState state = level.m_8055_(pos);
        boolean normal = state.m_60713_(IC2Registries.DYNAMITE_BLOCK.get());
        boolean remote = state.m_60713_(IC2Registries.DYNAMITE_REMOTE_BLOCK.get());

        // On the client only the result is chosen. All world and tag changes below run on the
        // server.
        if (level.f_46443_) {
            return normal || remote ? InteractionResult.SUCCESS : InteractionResult.PASS;
        }

        Player player = context.m_43723_();
        if (player == null) {
            return InteractionResult.PASS;
        }

        ItemStack stack = context.m_43722_();
        // The link is added to the stack's list first. The block is swapped only when the remote
        // variant returns a placement state for this position.
        if (normal) {
            addRemote(pos, stack);
            DynamiteBlock block = (DynamiteBlock) IC2Registries.DYNAMITE_REMOTE_BLOCK.get();
            BlockState replacement = block.findPlacementState(level, pos);
            if (replacement != null) {
                level.m_7731_(pos, replacement, Block.UPDATE_ALL);
            }
            // Marks the inventory changed so the edited tag on the held stack is saved and synced.
            player.m_150109_().m_6596_();
            return InteractionResult.CONSUME;
        }

        if (remote) {
            // A remote can unlink only a position it holds itself. A stick linked to another
            // remote gets the chat message and is left as it is.
            int index = hasRemote(pos, stack);
            if (index >= 0) {
                DynamiteBlock block = (DynamiteBlock) IC2Registries.DYNAMITE_BLOCK.get();
                BlockState replacement = block.findPlacementState(level, pos);
                if (replacement != null) {
                    level.m_7731_(pos, replacement, Block.UPDATE_ALL);
                }
                removeRemote(index, stack);
                player.m_150109_().m_6596_();
            } else {
                player.m_5661_(Component.m_237113_("This dynamite stick is not linked to this remote, cannot unlink."), false);
            }
            return InteractionResult.CONSUME;
        }

        return InteractionResult.CONSUME;
    }

    /**
     * Detonation happens on the server only. The returned holder reports success on the client and
     * consume on the server, with the same stack.
     */
    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        if (!level.f_46443_) {
            level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                    IC2Registries.DYNAMITE_REMOTE_SOUND.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
            launchRemotes(level, stack, player);
            player.m_150109_().m_6596_();
        }
        return InteractionResultHolder.m_19092_(stack, level.f_46443_);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        // An unlinked remote adds no tooltip line.
        int count = getRemoteCount(stack);
        if (count > 0) {
            tooltip.add(Component.m_237110_("ic2.tooltip.remote_dynamite.linked", count).m_130940_(ChatFormatting.GRAY));
        }
    }

    /**
     * Appends without checking for duplicates. For example, an empty remote gains one entry and
     * its damage becomes 1.
     */
    public static void addRemote(BlockPos pos, ItemStack remote) {
        CompoundTag nbt = remote.m_41784_();
        // 10 = compound tag type id
        ListTag list = nbt.m_128437_(COORDS_TAG, Tag.TAG_COMPOUND);
        CompoundTag coord = new CompoundTag();
        coord.m_128405_(X_TAG, pos.m_123341_());
        coord.m_128405_(Y_TAG, pos.m_123342_());
        coord.m_128405_(Z_TAG, pos.m_123343_());
        list.add(coord);
        // Stores the list back so that a list newly created by the lookup is attached to the tag.
        nbt.m_128365_(COORDS_TAG, list);
        // the damage value mirrors the number of linked sticks
        remote.m_41721_(list.size());
    }

    public static void launchRemotes(Level level, ItemStack remote, Player player) {
        CompoundTag nbt = remote.m_41783_();
        // 9 = list tag type id
        if (nbt == null || !nbt.m_128425_(COORDS_TAG, Tag.TAG_LIST)) {
            return;
        }
        ListTag list = nbt.m_128437_(COORDS_TAG, Tag.TAG_COMPOUND);
        // Each entry is rebuilt into a position and its block is checked again, because a linked
        // block may have been broken or unlinked since it was recorded.
        for (int i = 0; i < list.size(); i++) {
            CompoundTag coord = list.m_128728_(i);
            BlockPos pos = new BlockPos(coord.m_128451_(X_TAG), coord.m_128451_(Y_TAG), coord.m_128451_(Z_TAG));
            if (level.m_8055_(pos).m_60713_(IC2Registries.DYNAMITE_REMOTE_BLOCK.get())) {
                ((DynamiteBlock) IC2Registries.DYNAMITE_REMOTE_BLOCK.get()).igniteFromRemote(level, pos, player);
            }
        }
        // The list is cleared whether or not any entry still pointed at linked dynamite, so one
        // right-click fires a set only once.
        nbt.m_128365_(COORDS_TAG, new ListTag());
        remote.m_41721_(0);
    }

    /**
     * Returns the index of the first entry that matches all three coordinates. Returns -1 when the
     * stack has no tag, no list or no match.
     */
    public static int hasRemote(BlockPos pos, ItemStack remote) {
        CompoundTag nbt = remote.m_41783_();
        if (nbt == null || !nbt.m_128425_(COORDS_TAG, Tag.TAG_LIST)) {
            return -1;
        }
        ListTag list = nbt.m_128437_(COORDS_TAG, Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag coord = list.m_128728_(i);
            if (coord.m_128451_(X_TAG) == pos.m_123341_()
                    && coord.m_128451_(Y_TAG) == pos.m_123342_()
                    && coord.m_128451_(Z_TAG) == pos.m_123343_()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Builds a new list of copies that leaves out one entry, rather than removing it in place. An
     * index outside the list keeps every entry. For example, entries A, B, C with index 1 become
     * A, C, and the damage becomes 2.
     */
    public static void removeRemote(int index, ItemStack remote) {
        CompoundTag nbt = remote.m_41783_();
        if (nbt == null || !nbt.m_128425_(COORDS_TAG, Tag.TAG_LIST)) {
            return;
        }
        ListTag list = nbt.m_128437_(COORDS_TAG, Tag.TAG_COMPOUND);
        ListTag replacement = new ListTag();
        for (int i = 0; i < list.size(); i++) {
            if (i != index) {
                replacement.add(list.m_128728_(i).m_6426_());
            }
        }
        nbt.m_128365_(COORDS_TAG, replacement);
        remote.m_41721_(replacement.size());
    }

    /**
     * Reads the list the same way the other helpers do and returns 0 when the tag or the list is
     * absent.
     */
    protected static int getRemoteCount(ItemStack remote) {
        CompoundTag nbt = remote.m_41783_();
        if (nbt == null || !nbt.m_128425_(COORDS_TAG, Tag.TAG_LIST)) {
            return 0;
        }
        return nbt.m_128437_(COORDS_TAG, Tag.TAG_COMPOUND).size();
    }
}
