/*
 * Moves two bottom-of-screen HUD texts, the overlay message and the selected-item name, when the
 * HUD profile is BOTTOM_CENTER. Each injection gets its offset from HudNotificationLayout, using
 * the scaled GUI height and the bounds that HudLayoutGeometry computes. Any other profile keeps
 * the vanilla value. Both injections declare require = 0, so a target that cannot be found does
 * not make mixin application fail.
 */
package com.jalvilix.martialarts.mixin;

import com.jalvilix.martialarts.client.HudLayoutGeometry;
import com.jalvilix.martialarts.client.HudNotificationLayout;
import com.jalvilix.martialarts.client.HudPreferences;
import com.jalvilix.martialarts.client.HudProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Hud;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

@Mixin(Hud.class)
public abstract class HudNotificationMixin {
    /**
     * Shadowed client instance, used for the window's scaled size and the HUD's rightHeight.
     */
    @Shadow
    @Final
    private Minecraft minecraft;

    /** Replaces the vanilla overlay offset of 68 pixels above the bottom edge. */
    @ModifyConstant(
            method = "extractOverlayMessage(Lnet/minecraft/client/gui/GuiGraphicsExtractor;Lnet/minecraft/client/DeltaTracker;)V",
            constant = @Constant(intValue = 68),
            require = 0)
    private int woti$placeOverlayAboveLotus(int original) {
        // The profile is read on each call, so bounds are only computed when BOTTOM_CENTER is
        // active.
        if (HudPreferences.profile() != HudProfile.BOTTOM_CENTER) return original;
        HudLayoutGeometry.Bounds bounds = bottomBounds();
        return HudNotificationLayout.overlayOffset(guiHeight(), bounds);
    }

    /** Replaces the selected-item label offset passed to extractSelectedItemName. */
    @ModifyArg(
            method = "maybeExtractSelectedItemName(Lnet/minecraft/client/gui/GuiGraphicsExtractor;Lnet/minecraft/client/DeltaTracker;)V",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/client/gui/Hud;extractSelectedItemName(Lnet/minecraft/client/gui/GuiGraphicsExtractor;I)V"),
            index = 1,
            require = 0)
    private int woti$placeSelectedItemAboveLotus(int originalOffset) {
        if (HudPreferences.profile() != HudProfile.BOTTOM_CENTER) return originalOffset;
        HudLayoutGeometry.Bounds bounds = bottomBounds();
        return HudNotificationLayout.selectedItemOffset(guiHeight(), bounds);
    }

    /**
     * Takes 8 pixels off the HUD's rightHeight to get the status reserve, then
     * computes the bottom-center layout bounds from it.
     */
    private HudLayoutGeometry.Bounds bottomBounds() {
        // The reduced height goes through boundedStatusReserve before use. For example, a
        // rightHeight of 49 gives 41 before bounding.
        int reserve = HudLayoutGeometry.boundedStatusReserve(minecraft.gui.hud.rightHeight - 8);
        return HudLayoutGeometry.calculate(
                HudProfile.BOTTOM_CENTER, guiWidth(), guiHeight(), reserve, false);
    }

    private int guiWidth() {
        return minecraft.getWindow().getGuiScaledWidth();
    }

    /**
     * Both dimensions are in GUI-scaled units, the same units as the offsets the injections
     * replace.
     */
    private int guiHeight() {
        return minecraft.getWindow().getGuiScaledHeight();
    }
}
