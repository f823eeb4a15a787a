// Part of the stand-in host (not the real loader): the start. It bootstraps Mixin with the configs
// the mod's metadata names, loads standin.host.Host through a fresh GameClassLoader and runs it.
package standin.launch;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.llamalad7.mixinextras.MixinExtrasBootstrap;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.StringReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.MixinEnvironment.Phase;
import org.spongepowered.asm.mixin.Mixins;

public final class Launcher {
    private static final Pattern TOML_CONFIG = Pattern.compile("config\\s*=\\s*\"([^\"]+)\"");
    // Mixin boots once per JVM; later runs (either loader) reuse it and its one transformer.
    private static boolean booted;
    // Integrated server plus the local client: client mixins apply too. Only read at the first boot.
    private static MixinEnvironment.Side side = MixinEnvironment.Side.CLIENT;

    private Launcher() {}

    public static void setSide(MixinEnvironment.Side s) {
        side = s;
    }

    /** Runs the host on a script in a fresh game loader and returns everything it printed. */
    public static String run(String[] args, String script) {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        PrintStream out = new PrintStream(buf, true, StandardCharsets.UTF_8);
        try {
            start(args, new BufferedReader(new StringReader(script)), out);
        } catch (Exception e) {
            throw new IllegalStateException("host failed; output so far:\n" + buf.toString(StandardCharsets.UTF_8), e);
        }
        return buf.toString(StandardCharsets.UTF_8);
    }

    /** args: options for Host (--loader, --ranks, --dir ...); a last argument naming a file is the script. */
    public static void main(String[] args) throws Exception {
        // Outside services' hosts resolve to this machine (see standin/hosts); set before any lookup.
        if (System.getProperty("jdk.net.hosts.file") == null) {
            Path hosts = Files.createTempFile("standin-hosts", "");
            try (var in = Launcher.class.getResourceAsStream("/standin/hosts")) {
                Files.copy(in, hosts, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            }
            System.setProperty("jdk.net.hosts.file", hosts.toString());
        }
        if (args.length > 0 && Files.isRegularFile(Path.of(args[args.length - 1]))) {
            try (BufferedReader script = Files.newBufferedReader(Path.of(args[args.length - 1]))) {
                start(Arrays.copyOf(args, args.length - 1), script, System.out);
            }
        } else {
            start(args, new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)), System.out);
        }
        // The game process ends with its script, whatever services the run started.
        System.exit(0);
    }

    private static void start(String[] args, BufferedReader script, PrintStream out) throws Exception {
        GameClassLoader game = new GameClassLoader(classesDir(), Launcher.class.getClassLoader());
        boot(game);
        Thread thread = Thread.currentThread();
        ClassLoader old = thread.getContextClassLoader();
        thread.setContextClassLoader(game);
        try {
            Class.forName("standin.host.Host", true, game)
                    .getMethod("run", String[].class, BufferedReader.class, PrintStream.class)
                    .invoke(null, args, script, out);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof Exception ex ? ex : e;
        } finally {
            thread.setContextClassLoader(old);
            out.flush();
        }
    }

    /** The compiled classes directory: -Dstandin.classes=dir, else where this class came from. */
    static URL classesDir() throws IOException {
        String dir = System.getProperty("standin.classes");
        return dir != null ? Path.of(dir).toUri().toURL() : Launcher.class.getProtectionDomain().getCodeSource().getLocation();
    }

    private static synchronized void boot(ClassLoader game) throws Exception {
        StandInMixinService.game = game;
        if (booted) return;
        MixinBootstrap.init();
        for (Phase phase : List.of(Phase.PREINIT, Phase.INIT, Phase.DEFAULT)) {
            MixinEnvironment.getEnvironment(phase).setSide(side);
        }
        // Mixin takes no new config once it has transformed a class, so the configs of both
        // loaders' metadata go in at the one boot (the mod names the same ones in both).
        Set<String> configs = new LinkedHashSet<>(fabricConfigs(game));
        configs.addAll(tomlConfigs(game));
        for (String config : configs) Mixins.addConfiguration(config);
        MixinExtrasBootstrap.init();
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, Phase.INIT);
        gotoPhase.invoke(null, Phase.DEFAULT);
        booted = true;
    }

    // fabric.mod.json "mixins": names or objects with "config"
    private static List<String> fabricConfigs(ClassLoader game) throws IOException {
        List<String> names = new ArrayList<>();
        try (InputStream in = game.getResourceAsStream("fabric.mod.json")) {
            if (in == null) return names;
            JsonObject mod = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            if (!mod.has("mixins")) return names;
            for (JsonElement e : mod.getAsJsonArray("mixins")) {
                names.add(e.isJsonObject() ? e.getAsJsonObject().get("config").getAsString() : e.getAsString());
            }
        }
        return names;
    }

    // META-INF/mods.toml: config="..." lines inside [[mixins]] tables
    private static List<String> tomlConfigs(ClassLoader game) throws IOException {
        List<String> names = new ArrayList<>();
        try (InputStream in = game.getResourceAsStream("META-INF/mods.toml")) {
            if (in == null) return names;
            boolean mixins = false;
            for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
                line = line.strip();
                if (line.startsWith("[")) mixins = line.equals("[[mixins]]");
                Matcher m = TOML_CONFIG.matcher(line);
                if (mixins && m.lookingAt()) names.add(m.group(1));
            }
        }
        return names;
    }
}
