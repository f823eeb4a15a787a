// Stand-in for the game's CharacterEvent: one typed code point.
package net.minecraft.client.input;

public record CharacterEvent(int codepoint) {
}
