// Stand-in for the host's (Forge) class net.minecraftforge.event.TagsUpdatedEvent: only what the mod calls.
package net.minecraftforge.event;

import net.minecraftforge.eventbus.api.Event;

/** Tags were (re)loaded, on the server from data or on a client from a packet. */
public class TagsUpdatedEvent extends Event {
    private final UpdateCause updateCause;
    private final boolean integratedServer;

    public TagsUpdatedEvent(UpdateCause updateCause, boolean integratedServer) {
        this.updateCause = updateCause;
        this.integratedServer = integratedServer;
    }

    public UpdateCause getUpdateCause() {
        return updateCause;
    }

    /** False only for a client packet in the same process as the server, which already updated. */
    public boolean shouldUpdateStaticData() {
        return updateCause == UpdateCause.SERVER_DATA_LOAD || !integratedServer;
    }

    public enum UpdateCause {
        SERVER_DATA_LOAD, CLIENT_PACKET_RECEIVED
    }
}
