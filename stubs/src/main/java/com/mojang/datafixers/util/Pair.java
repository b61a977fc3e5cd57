// Working replacement for DataFixerUpper (not served here): only the members this mod calls.
package com.mojang.datafixers.util;

public class Pair<T, S> {
}
