/*
 * Defines an owned block: an access check for a profile that may be null, and an owner that may be
 * null.
 */
package sviluppatore.ic2.core.block.personal;

import com.mojang.authlib.GameProfile;

import org.jetbrains.annotations.Nullable;

public interface IPersonalBlock {
    
    public boolean permitsAccess(@Nullable GameProfile player);


    @Nullable 
    public GameProfile getOwner();
}
