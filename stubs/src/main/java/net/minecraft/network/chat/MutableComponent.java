// Stand-in for the host's (Minecraft) class net.minecraft.network.chat.MutableComponent: only what the mod calls.
package net.minecraft.network.chat;

import java.util.*;
import net.minecraft.ChatFormatting;

/**
 * A literal text or a translation key with arguments, plus formatting and appended siblings.
 * No language is loaded here, so a translatable part reads as its key (as the host does for a missing key).
 */
public class MutableComponent implements Component {
    protected final String text;
    protected final String key;
    protected final Object[] args;
    protected final List<ChatFormatting> style = new ArrayList<>();
    protected final List<Component> siblings = new ArrayList<>();

    protected MutableComponent(String text, String key, Object[] args) {
        this.text = text;
        this.key = key;
        this.args = args;
    }

    public String getString() {
        StringBuilder b = new StringBuilder(key != null ? key : text);
        for (Component c : siblings) b.append(c.getString());
        return b.toString();
    }

    public MutableComponent m_6881_() {
        MutableComponent c = new MutableComponent(text, key, args.clone());
        c.style.addAll(style);
        c.siblings.addAll(siblings);
        return c;
    }

    /** append */
    public MutableComponent m_7220_(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    /** append a literal */
    public MutableComponent m_130946_(String s) { return m_7220_(Component.m_237113_(s)); }

    /** withStyle */
    public MutableComponent m_130940_(ChatFormatting format) {
        style.add(format);
        return this;
    }

    public boolean equals(Object o) {
        return o instanceof MutableComponent c && Objects.equals(c.text, text) && Objects.equals(c.key, key)
            && Arrays.equals(c.args, args) && c.style.equals(style) && c.siblings.equals(siblings);
    }

    public int hashCode() { return Objects.hash(text, key, Arrays.hashCode(args), style, siblings); }

    public String toString() { return key != null ? "translation{key='" + key + "', args=" + Arrays.toString(args) + "}" : "literal{" + text + "}"; }
}
