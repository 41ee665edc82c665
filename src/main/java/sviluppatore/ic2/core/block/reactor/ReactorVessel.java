/*
 * A plain Block that adds no behaviour; everything comes from the properties passed in.
 */
package sviluppatore.ic2.core.block.reactor;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

public class ReactorVessel
extends Block {
    public ReactorVessel(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
