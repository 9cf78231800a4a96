package me.angeschossen.lands.api.land;

/** Stand-in for the Lands plug-in's ChunkCoordinate. */
public record ChunkCoordinate(int getX, int getZ) {
}
