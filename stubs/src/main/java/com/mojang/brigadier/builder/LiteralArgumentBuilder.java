// Working replacement for brigadier (not served here): only the members this mod calls.
package com.mojang.brigadier.builder;

public class LiteralArgumentBuilder<T> {
}
