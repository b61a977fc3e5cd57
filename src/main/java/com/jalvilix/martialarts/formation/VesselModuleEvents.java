/*
 * When a living entity riding a SpiritVesselEntity is about to take damage, the amount is replaced
 * by whatever VesselModuleService.absorbDamage returns.
 */
package com.jalvilix.martialarts.formation;

import com.jalvilix.martialarts.entity.SpiritVesselEntity;

import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

@EventBusSubscriber(modid = "martialarts")
public final class VesselModuleEvents {
	private VesselModuleEvents() { }

	/**
	 * LOWEST priority runs after other listeners have adjusted the amount, so absorption applies
	 * to the final value.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void onIncomingDamage(LivingIncomingDamageEvent event) {
		if (!(event.getEntity().getVehicle() instanceof SpiritVesselEntity vessel)) return;
		event.setAmount(VesselModuleService.absorbDamage(vessel, event.getSource(), event.getAmount()));
	}
}
