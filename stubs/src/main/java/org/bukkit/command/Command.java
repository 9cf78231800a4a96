package org.bukkit.command;

/** Stand-in for the game server's Command. */
public class Command {
}
