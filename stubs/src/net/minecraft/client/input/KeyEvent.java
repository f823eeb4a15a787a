// Stand-in for the game's KeyEvent: a key (SDL scancode numbering, e.g. 40 Enter, 41 Escape,
// 42 Backspace, 43 Tab) with its scancode and modifiers.
package net.minecraft.client.input;

public record KeyEvent(int key, int scancode, int modifiers) {
}
