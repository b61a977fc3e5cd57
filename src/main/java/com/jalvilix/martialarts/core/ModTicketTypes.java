/*
 * Registers one chunk ticket type in the "martialarts" namespace for loading chunks during
 * location searches; it becomes usable only after TICKET_TYPES is registered.
 */
package com.jalvilix.martialarts.core;

import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.TicketType;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModTicketTypes {

	/**
	 * LOCATION_SEARCH below is created by this register's supplier at registration time.
	 */
	public static final DeferredRegister<TicketType> TICKET_TYPES =
			DeferredRegister.create(Registries.TICKET_TYPE, "martialarts");

	/** Chunk ticket type used during location searches. */
	public static final DeferredHolder<TicketType, TicketType> LOCATION_SEARCH =
			TICKET_TYPES.register("location_search", () -> new TicketType(0L, 2));

	private ModTicketTypes() {
	}
}
