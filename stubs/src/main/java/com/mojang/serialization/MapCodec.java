// Working replacement for DataFixerUpper (not served here): only the members this mod calls.
package com.mojang.serialization;

public abstract class MapCodec<T> {
}
