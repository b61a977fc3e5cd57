/*
 * Generated getter for ModsButton's showNotification field, a version-checker status that may be
 * null, reached by casting a ModsButton to this interface.
 */
package com.jalvilix.martialarts.mixin.accessor;

import net.neoforged.fml.VersionChecker;
import net.neoforged.neoforge.client.gui.widget.ModsButton;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(ModsButton.class)
public interface ModsButtonAccessor {
	@Accessor("showNotification")
	VersionChecker.@Nullable Status woti$getShowNotification();
}
