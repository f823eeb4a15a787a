// Stand-in for the game's ClickEvent: what a click on styled text does.
package net.minecraft.network.chat;

import java.net.URI;

/**
 * Only five of the game's click actions exist in this stub.
 */
public interface ClickEvent {
    record RunCommand(String command) implements ClickEvent {
    }

    record SuggestCommand(String command) implements ClickEvent {
    }

    record OpenUrl(URI uri) implements ClickEvent {
    }

    record OpenFile(String path) implements ClickEvent {
        public OpenFile(java.io.File file) {
            this(file.toString());
        }

        public OpenFile(java.nio.file.Path file) {
            this(file.toString());
        }

        public java.io.File file() {
            return new java.io.File(path);
        }
    }

    record CopyToClipboard(String value) implements ClickEvent {
    }
}
