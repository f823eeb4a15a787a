package standin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.io.TempDir;

import standin.launch.Launcher;

/** Runs a script through the stand-in host, as the README starts it, in a fresh game dir. */
abstract class HostScriptTest {
    @TempDir
    Path dir;

    String run(String script, String... options) {
        String[] args = new String[options.length + 2];
        args[0] = "--dir";
        args[1] = dir.toString();
        System.arraycopy(options, 0, args, 2, options.length);
        return Launcher.run(args, script);
    }

    /** A PNG of one colour with a red diagonal. */
    Path png(String name, int w, int h, int fill) throws Exception {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < w; x++) for (int y = 0; y < h; y++) img.setRGB(x, y, x == y ? 0xFF0000 : fill);
        Path file = dir.resolve(name);
        ImageIO.write(img, "png", file.toFile());
        return file;
    }

    Path png(String name, int w, int h) throws Exception {
        return png(name, w, h, 0);
    }

    /** A black one-frame GIF. */
    Path gif(String name, int w, int h) throws Exception {
        Path file = dir.resolve(name);
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "gif", file.toFile());
        return file;
    }

    static void has(String out, String... parts) {
        for (String part : parts) assertTrue(out.contains(part), () -> "missing «" + part + "» in:\n" + out);
    }
}
