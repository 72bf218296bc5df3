// Stand-in for Brigadier: a text shown to the user (error messages).
package com.mojang.brigadier;

/** A piece of text, as carried by command exceptions. */
public interface Message {
    String getString();
}
