/*
 * An ordered queue of pending register, refresh and unregister actions, at most one per block
 * entity, keyed by identity. A later action for a queued owner overwrites its slot in place,
 * keeping the owner's first position. Index and owner lookups return null or 0 when nothing is
 * queued.
 */
package sviluppatore.ic2.core.energy;

import java.util.Arrays;
import java.util.IdentityHashMap;

import sviluppatore.ic2.core.block.EnergyNetBE;

public class ChangeQueue {
    /**
     * Action codes start at 1, so 0 can mean nothing queued or out of range.
     */
    static final byte REGISTER = 1;
    static final byte REFRESH = 2;
    static final byte UNREGISTER = 3;
    private static final int INITIAL_CAPACITY = 8;
    protected EnergyNetBE[] owners = new EnergyNetBE[INITIAL_CAPACITY];
    protected byte[] actions = new byte[INITIAL_CAPACITY];
    protected IdentityHashMap<EnergyNetBE, Integer> indices = new IdentityHashMap<>();
    protected int size;

    protected int size() {
        return this.size;
    }

    protected boolean isEmpty() {
        return this.size == 0;
    }

    protected EnergyNetBE getOwner(int index) {
        if (index < 0 || index >= this.size) {
            return null;
        }
        return this.owners[index];
    }

    protected byte getAction(int index) {
        if (index < 0 || index >= this.size) {
            return 0;
        }
        return this.actions[index];
    }

    protected byte getAction(EnergyNetBE owner) {
        Integer index = this.indices.get(owner);
        return index == null ? (byte)0 : this.actions[index];
    }

    protected void addRegister(EnergyNetBE owner) {
        this.add(owner, REGISTER);
    }

    protected void addRefresh(EnergyNetBE owner) {
        this.add(owner, REFRESH);
    }

    protected void addUnregister(EnergyNetBE owner) {
        this.add(owner, UNREGISTER);
    }

    protected void clear() {
        // Owner slots are nulled so the queue keeps no block entity alive. Old action bytes stay
        // in place because size now hides them.
        Arrays.fill(this.owners, 0, this.size, null);
        this.indices.clear();
        this.size = 0;
    }

    protected void add(EnergyNetBE owner, byte action) {
        Integer existing = this.indices.get(owner);
        if (existing != null) {
            byte current = this.actions[existing];
            // REGISTER on an owner queued with another action becomes REFRESH. For example,
            // UNREGISTER then REGISTER leaves REFRESH, REGISTER twice stays REGISTER, and any
            // other action replaces the old one.
            this.actions[existing] = action == REGISTER && current != REGISTER ? REFRESH : action;
            return;
        }
        this.ensureCapacity(this.size + 1);
        this.owners[this.size] = owner;
        this.actions[this.size] = action;
        this.indices.put(owner, this.size);
        ++this.size;
    }

    protected void ensureCapacity(int required) {
        if (required <= this.owners.length) {
            return;
        }
        int current = this.owners.length;
        // Capacity grows by half plus one, so 8 becomes 13 and then 20. A negative result from int
        // overflow falls back to exactly the required size.
        int next = current + (current >> 1) + 1;
        if (next < required) {
            next = required;
        }
        if (next < 0) {
            next = required;
        }
        this.owners = Arrays.copyOf(this.owners, next);
        this.actions = Arrays.copyOf(this.actions, next);
    }
}
