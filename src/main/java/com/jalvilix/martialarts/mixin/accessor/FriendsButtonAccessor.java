/*
 * Exposes FriendsButton's private incomingRequestCount field through a generated getter, reached
 * by casting a FriendsButton to this interface.
 */
package com.jalvilix.martialarts.mixin.accessor;

import net.minecraft.client.gui.components.FriendsButton;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(FriendsButton.class)
public interface FriendsButtonAccessor {
	@Accessor("incomingRequestCount")
	int woti$getIncomingRequestCount();
}
