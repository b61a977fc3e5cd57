// Stand-in for authlib (not served here): only the members this mod calls.
package com.mojang.authlib;

import java.util.UUID;

/** A player's account: UUID and name. */
public record GameProfile(UUID id, String name) {
}
