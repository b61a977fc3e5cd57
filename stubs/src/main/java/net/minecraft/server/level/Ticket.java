// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.server.level;

import java.util.Objects;

/** A hold on a chunk: its type and ticket level. */
public class Ticket {
    private final TicketType type;
    private final int ticketLevel;

    public Ticket(TicketType type, int ticketLevel) {
        this.type = type;
        this.ticketLevel = ticketLevel;
    }

    public TicketType getType() {
        return type;
    }

    public int getTicketLevel() {
        return ticketLevel;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Ticket t && t.type == type && t.ticketLevel == ticketLevel;
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, ticketLevel);
    }
}
