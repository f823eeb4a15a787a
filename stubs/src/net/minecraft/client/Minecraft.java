// Stand-in for the game's Minecraft client: one instance holding the GUI, the local player and
// world, options, fonts, textures, sounds and input handlers; tasks from other threads wait for
// the next tick. The host drives it: tick(), gameRenderer.render(...), the input handlers.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;

import java.io.File;
import java.util.Optional;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.components.toasts.ToastManager;
import net.minecraft.client.gui.font.FontManager;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.language.LanguageManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.packs.VanillaPackResources;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

import org.jetbrains.annotations.Nullable;

public class Minecraft {
    private static Minecraft instance;

    public final File gameDirectory;
    public final Options options = new Options();
    public final Font font;
    public final Font fontFilterFishy;
    public final Gui gui;
    public final GameRenderer gameRenderer;
    public final KeyboardHandler keyboardHandler;
    public final MouseHandler mouseHandler;
    @Nullable public LocalPlayer player;
    @Nullable public ClientLevel level;
    private final Window window = new Window();
    private final TextureManager textureManager = new TextureManager();
    private final FontManager fontManager = new FontManager(textureManager);
    private final SoundManager soundManager = new SoundManager();
    private final LanguageManager languageManager = new LanguageManager();
    private final ToastManager toastManager = new ToastManager();
    private final VanillaPackResources vanillaPackResources = new VanillaPackResources();
    /**
     * Resources come only from the vanilla pack, whereas the game's manager also draws on every
     * enabled resource pack and mod.
     */
    private final ResourceManager resourceManager = id -> Optional.ofNullable(vanillaPackResources.getResource(id))
            .map(stream -> new Resource(vanillaPackResources, stream));
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final Thread thread = Thread.currentThread();
    private volatile boolean running = true;

    public Minecraft(File gameDirectory) {
        instance = this;
        this.gameDirectory = gameDirectory;
        this.font = fontManager.createFont();
        this.fontFilterFishy = fontManager.createFontFilterFishy();
        this.gui = new Gui(this);
        this.gameRenderer = new GameRenderer(this);
        this.keyboardHandler = new KeyboardHandler(this);
        this.mouseHandler = new MouseHandler(this);
    }

    public static Minecraft getInstance() {
        return instance;
    }

    /** Runs the task now on the client thread, else at the start of the next tick. */
    public void execute(Runnable task) {
        if (Thread.currentThread() == thread) task.run();
        else tasks.add(task);
    }

    /** One client tick: queued tasks, the HUD, then the open screen. */
    public void tick() {
        // Nothing else advances here; the game's tick also runs the level, the player and the
        // network connection.
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
        gui.hud.tick();
        Screen screen = gui.screen();
        if (screen != null) screen.tick();
    }

    @Nullable
    public ClientPacketListener getConnection() {
        return player == null ? null : player.connection;
    }

    /** Leaving the server: back to the title screen. */
    public void disconnect() {
        player = null;
        level = null;
        gui.setScreen(null);
    }

    public void stop() {
        running = false;
    }

    public boolean isRunning() {
        return running;
    }

    public Window getWindow() {
        return window;
    }

    public DeltaTracker getDeltaTracker() {
        // Always the fixed tracker whose partial tick is 1, while the game's tracker reports how
        // far the frame is between two ticks.
        return DeltaTracker.ONE;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public LanguageManager getLanguageManager() {
        return languageManager;
    }

    public ToastManager getToastManager() {
        return toastManager;
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    public VanillaPackResources getVanillaPackResources() {
        return vanillaPackResources;
    }
}
