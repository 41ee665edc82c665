/*
 * Contract for blocks whose faces can take on the look of a face of another block state.
 * FoamWallBE implements it with one stored reference per side.
 */
package sviluppatore.ic2.core.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public interface IObscurable {
    boolean retexture(Direction side, BlockState referencedState, Direction referencedSide);

    @Nullable BlockState getReferencedState(Direction side);

    Direction getReferencedSide(Direction side);
}
