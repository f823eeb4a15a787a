// Stand-in for the game's Permission: a check that needs at least one op level.
package net.minecraft.server.permissions;

public record Permission(PermissionLevel required) {
}
