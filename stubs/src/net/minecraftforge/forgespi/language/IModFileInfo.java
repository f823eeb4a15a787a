// Stand-in for Forge's mod file info.
package net.minecraftforge.forgespi.language;

import java.nio.file.Path;

public interface IModFileInfo {
    ModFile getFile();

    interface ModFile {
        Path findResource(String path);
    }
}
