// Stand-in for com.mojang.brigadier.Message (Brigadier): a text that an error or a suggestion carries.
package com.mojang.brigadier;

public interface Message {
    String getString();
}
