// Stand-in for the game's Screenshot: the "image of the window" is an opaque black image of its
// size; grab saves it as a PNG under screenshots/ and reports the file as the game does.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

public final class Screenshot {
    private Screenshot() {
    }

    /**
     * downscale is ignored, so the image keeps the full target size; the game shrinks the saved
     * image by that factor.
     */
    public static void grab(File gameDirectory, @Nullable String name, RenderTarget target, int downscale,
                            Consumer<Component> messageConsumer) {
        File dir = new File(gameDirectory, "screenshots");
        dir.mkdirs();
        File file = name != null ? new File(dir, name) : timestamped(dir);
        takeScreenshot(target, image -> {
            try (image) {
                // Written at once on the calling thread, whereas the game hands the file write to
                // a background I/O worker.
                image.writeToFile(file);
                Component link = Component.literal(file.getName()).withStyle(ChatFormatting.UNDERLINE)
                        .withStyle(s -> s.withClickEvent(new ClickEvent.OpenFile(file.getAbsoluteFile())));
                messageConsumer.accept(Component.translatable("screenshot.success", link));
            } catch (Exception e) {
                messageConsumer.accept(Component.translatable("screenshot.failure", e.getMessage()));
            }
        });
    }

    private static File timestamped(File dir) {
        String base = new SimpleDateFormat("yyyy-MM-dd_HH.mm.ss").format(new Date());
        File file = new File(dir, base + ".png");
        for (int i = 2; file.exists(); i++) file = new File(dir, base + "_" + i + ".png");
        return file;
    }

    public static void takeScreenshot(RenderTarget target, Consumer<NativeImage> callback) {
        NativeImage image = new NativeImage(target.width, target.height, false);
        for (int y = 0; y < target.height; y++) {
            for (int x = 0; x < target.width; x++) image.setPixel(x, y, 0xFF000000);
        }
        callback.accept(image);
    }
}
