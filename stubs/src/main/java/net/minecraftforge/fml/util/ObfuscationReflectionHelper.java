// Stand-in for the host's (Forge) class net.minecraftforge.fml.util.ObfuscationReflectionHelper: only what the mod calls.
package net.minecraftforge.fml.util;

import java.lang.reflect.Field;

public class ObfuscationReflectionHelper {
    /** Sets the named field of instance; the stand-in host may not model it, then nothing happens. */
    public static <T, E> void setPrivateValue(Class<? super T> classToAccess, T instance, E value, String fieldName) {
        try {
            Field field = classToAccess.getDeclaredField(fieldName);
            field.setAccessible(true);
            field.set(instance, value);
        } catch (NoSuchFieldException e) {
            // not modelled by the stand-in
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
