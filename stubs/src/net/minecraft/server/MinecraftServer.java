// Stand-in for the game's MinecraftServer: player list, scoreboard, commands, op levels, chat
// decoration and the task queue the host drains on the server thread.
package net.minecraft.server;

import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BiFunction;
import java.util.function.Consumer;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.ChatDecorator;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.LevelBasedPermissionSet;
import net.minecraft.server.permissions.PermissionLevel;
import net.minecraft.server.players.NameAndId;
import net.minecraft.server.players.PlayerList;

public class MinecraftServer {
    private final PlayerList playerList = new PlayerList(this);
    private final ServerScoreboard scoreboard = new ServerScoreboard();
    private final Commands commands = new Commands();
    private final ServerLevel overworld = new ServerLevel(this);
    private final Map<UUID, Integer> opLevels = new HashMap<>();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final Consumer<Component> console;
    private ChatDecorator chatDecorator = ChatDecorator.PLAIN;
    /** Where a loader hooks its own chat event (Forge's ServerChatEvent); null cancels the line. */
    public BiFunction<ServerPlayer, Component, Component> chatEventHook = (player, message) -> message;
    private Thread serverThread = Thread.currentThread();

    public MinecraftServer(Consumer<Component> console) {
        this.console = console;
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public ServerScoreboard getScoreboard() {
        return scoreboard;
    }

    public Commands getCommands() {
        return commands;
    }

    public ServerLevel overworld() {
        return overworld;
    }

    public ChatDecorator getChatDecorator() {
        return chatDecorator;
    }

    public void setChatDecorator(ChatDecorator decorator) {
        this.chatDecorator = decorator;
    }

    public LevelBasedPermissionSet getProfilePermissions(NameAndId profile) {
        return new LevelBasedPermissionSet(PermissionLevel.byId(opLevels.getOrDefault(profile.id(), 0)));
    }

    public void setOpLevel(UUID player, int level) {
        opLevels.put(player, level);
    }

    public void sendSystemMessage(Component message) {
        console.accept(message);
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, null, "Server", 4);
    }

    /** Runs the task now on the server thread, else queues it for the next drain. */
    public void execute(Runnable task) {
        if (Thread.currentThread() == serverThread) task.run();
        else tasks.add(task);
    }

    /** Runs the queued tasks on the calling (server) thread. */
    public void runAllTasks() {
        serverThread = Thread.currentThread();
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
    }
}
