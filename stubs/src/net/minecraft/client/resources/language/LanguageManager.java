// Stand-in for the game's LanguageManager: the client plays in English.
package net.minecraft.client.resources.language;

public class LanguageManager {
    public String getSelected() {
        return "en_us";
    }
}
