// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.server.level;

/** A hold on a chunk: its type and ticket level. */
public record Ticket(TicketType type, int ticketLevel) {
    public TicketType getType() {
        return type;
    }

    public int getTicketLevel() {
        return ticketLevel;
    }
}
