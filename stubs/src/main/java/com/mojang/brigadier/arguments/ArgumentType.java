// Working replacement for brigadier (not served here): only the members this mod calls.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** Reads one argument value of type T at the reader's cursor (leaving the cursor after it). */
public interface ArgumentType<T> {
    T parse(StringReader reader) throws CommandSyntaxException;
}
