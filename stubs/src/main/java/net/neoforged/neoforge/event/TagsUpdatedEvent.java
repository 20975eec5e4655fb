// Stand-in for the host, NeoForge: fired when tags change, on a server data reload or when a client receives them.
package net.neoforged.neoforge.event;

import net.neoforged.bus.api.Event;

public abstract class TagsUpdatedEvent extends Event {
    public static class ServerDataLoad extends TagsUpdatedEvent {
    }

    public static class ClientPacketReceived extends TagsUpdatedEvent {
    }
}
