// Stand-in for authlib (not served here): only the members this mod calls.
package com.mojang.authlib;

public class GameProfile {
}
