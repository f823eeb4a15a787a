/*
 * Runs change checks for the GIF and emoji registries on a single daemon worker, rebuilds the font
 * data there, and hands only the final distribution back to the server thread. A generation
 * counter marks the server session: stop increments it and drops the worker, so a task queued in
 * an older session neither resyncs nor clears the newer session's polling flag. POLLING allows at
 * most one check to be queued or running at a time, and poll does nothing until start has created
 * a worker.
 */
package com.chaos.chatplus.server;

import com.chaos.chatplus.ChaosChatPlus;
import com.chaos.chatplus.emoji.EmojiRegistry;
import com.chaos.chatplus.gif.GifRegistry;
import com.chaos.chatplus.pack.FontSync;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.server.MinecraftServer;

/// Reloads changed registries off the server thread and only distributes the already-built data on that
/// thread.
public final class ResourceReload {

    /**
     * Null after stop and before start; poll returns right away while it is null.
     */
    private static ExecutorService worker;
    /**
     * Incremented by every stop and compared under the class lock.
     */
    private static long generation;
    private static final AtomicBoolean POLLING = new AtomicBoolean();

    private ResourceReload() {
    }

    /// Creates one worker for the current server session, stopping any previous one first.
    public static void start() {
        stop();
        synchronized (ResourceReload.class) {
            worker = Executors.newSingleThreadExecutor(r -> {
                Thread thread = new Thread(r, "ChatPlus resources");
                thread.setDaemon(true);
                return thread;
            });
        }
    }

    /// Queues one change check on the worker unless one is already running.
    public static synchronized void poll(MinecraftServer server) {
        // compareAndSet both tests the flag and claims it, so a poll that arrives while the
        // previous check is unfinished is dropped rather than queued.
        if (worker == null || !POLLING.compareAndSet(false, true)) {
            return;
        }
        // Captured under the lock so the task can later tell whether its session is still the
        // current one.
        long session = generation;
        worker.submit(() -> {
            try {
                if (GifRegistry.changed()) {
                    GifRegistry.load();
                }
                int before = EmojiRegistry.version();
                if (EmojiRegistry.changed()) {
                    EmojiRegistry.load();
                }
                // A resync follows only when the emoji version moved; a GIF-only reload sends
                // nothing to players.
                if (EmojiRegistry.version() != before) {
                    FontSync.rebuild(); // Rebuilt on the worker as well.
                    // Distribution runs on the server thread, unless the session has ended meanwhile.
                    server.execute(() -> {
                        // Checked again on the server thread, because stop can run between the
                        // submit and this callback.
                        if (active(session)) {
                            ChatServer.resyncPrepared(server);
                        }
                    });
                }
            } catch (Exception e) {
                ChaosChatPlus.LOGGER.warn("No se pudieron recargar los recursos; se reintentará", e);
            } finally {
                // A task from an ended session leaves the flag alone, since stop has already reset
                // it for the new session.
                if (active(session)) {
                    POLLING.set(false);
                }
            }
        });
    }

    private static synchronized boolean active(long session) {
        return session == generation && worker != null;
    }

    public static void stop() {
        ExecutorService previous;
        synchronized (ResourceReload.class) {
            generation++;
            previous = worker;
            worker = null;
            POLLING.set(false);
        }
        if (previous == null) {
            return;
        }
        // shutdownNow interrupts a running check. The wait is capped at ten seconds; after that a
        // warning is logged and stop returns anyway.
        previous.shutdownNow();
        try {
            if (!previous.awaitTermination(10, TimeUnit.SECONDS)) {
                ChaosChatPlus.LOGGER.warn("El trabajador de recursos aún se está cerrando");
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller can still see it.
            Thread.currentThread().interrupt();
        }
    }
}
