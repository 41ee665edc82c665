// Stand-in for the host's (Minecraft) class net.minecraft.core.NonNullList: only what the mod calls.
package net.minecraft.core;

import java.util.*;

/** A list that holds no nulls; one made by withSize has a fixed size and a default for empty slots. */
public class NonNullList<E> extends AbstractList<E> {
    protected final List<E> list;
    protected final E defaultValue;

    protected NonNullList(List<E> list, E defaultValue) {
        this.list = list;
        this.defaultValue = defaultValue;
    }

    /** create */
    public static <E> NonNullList<E> m_122779_() { return new NonNullList<>(new ArrayList<>(), null); }

    /** withSize */
    public static <E> NonNullList<E> m_122780_(int size, E defaultValue) {
        Object[] values = new Object[size];
        Arrays.fill(values, Objects.requireNonNull(defaultValue));
        @SuppressWarnings("unchecked") List<E> list = (List<E>) Arrays.asList(values);
        return new NonNullList<>(list, defaultValue);
    }

    public E get(int i) { return list.get(i); }

    public E set(int i, E value) { return list.set(i, Objects.requireNonNull(value)); }

    public void add(int i, E value) { list.add(i, Objects.requireNonNull(value)); }

    public E remove(int i) { return list.remove(i); }

    public int size() { return list.size(); }

    public void clear() {
        if (defaultValue == null) super.clear();
        else for (int i = 0; i < size(); i++) set(i, defaultValue);
    }
}
