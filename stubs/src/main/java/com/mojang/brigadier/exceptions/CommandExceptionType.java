// Stand-in for com.mojang.brigadier.exceptions.CommandExceptionType (Brigadier): marks a kind of command error.
package com.mojang.brigadier.exceptions;

public interface CommandExceptionType {
}
