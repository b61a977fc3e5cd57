// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.server.level;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;

/** What a kind of chunk ticket does: flags 2 = loads the chunk, 16 = may expire while unloaded; timeout 0 = never. */
public class TicketType {
    private static final int FLAG_LOADING = 2;
    private static final int FLAG_CAN_EXPIRE_IF_UNLOADED = 16;

    public static final TicketType FORCED = BuiltInRegistries.registry(Registries.TICKET_TYPE)
            .register(Identifier.withDefaultNamespace("forced"), new TicketType(0L, FLAG_LOADING));

    private final long timeout;
    private final int flags;

    public TicketType(long timeout, int flags) {
        this.timeout = timeout;
        this.flags = flags;
    }

    public boolean doesLoad() {
        return (flags & FLAG_LOADING) != 0;
    }

    public boolean hasTimeout() {
        return timeout != 0L;
    }

    public boolean canExpireIfUnloaded() {
        return (flags & FLAG_CAN_EXPIRE_IF_UNLOADED) != 0;
    }
}
