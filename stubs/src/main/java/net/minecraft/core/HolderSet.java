// Stand-in for the host's (Minecraft) class net.minecraft.core.HolderSet: only what the mod calls.
package net.minecraft.core;

import java.util.Iterator;
import java.util.List;
import net.minecraft.tags.TagKey;

public interface HolderSet<T> extends Iterable<Holder<T>> {
    int m_203632_();

    /** The holders of one tag. */
    class Named<T> implements HolderSet<T> {
        protected final TagKey<T> key;
        protected final List<Holder<T>> contents;

        public Named(TagKey<T> key, List<Holder<T>> contents) {
            this.key = key;
            this.contents = List.copyOf(contents);
        }

        public TagKey<T> m_205839_() { return key; }
        public int m_203632_() { return contents.size(); }
        public Iterator<Holder<T>> iterator() { return contents.iterator(); }
    }
}
