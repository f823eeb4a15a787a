// Part of the stand-in host (not the real loader): the class loader that defines the game's
// classes (stand-ins and the mod) itself, each through the Mixin transformer, as the loader does.
package standin.launch;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.CodeSource;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Set;

public class GameClassLoader extends URLClassLoader {
    static {
        registerAsParallelCapable();
    }

    private final CodeSource source;

    /** classes: the compiled classes directory; everything not found there comes from parent. */
    public GameClassLoader(URL classes, ClassLoader parent) {
        super(new URL[] {classes}, parent);
        source = new CodeSource(classes, (Certificate[]) null);
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            if (c == null) {
                URL url = name.startsWith("standin.launch.") ? null : findResource(name.replace('.', '/') + ".class");
                if (url == null) return super.loadClass(name, resolve);
                byte[] bytes;
                try (InputStream in = url.openStream()) {
                    bytes = in.readAllBytes();
                } catch (IOException e) {
                    throw new ClassNotFoundException(name, e);
                }
                bytes = StandInMixinService.transformer.transformClassBytes(name, name, bytes);
                int dot = name.lastIndexOf('.');
                String pkg = dot < 0 ? "" : name.substring(0, dot);
                if (dot > 0 && getDefinedPackage(pkg) == null) {
                    try {
                        definePackage(pkg, null, null, null, null, null, null, null);
                    } catch (IllegalArgumentException raced) {
                        // another thread defined it first
                    }
                }
                c = defineClass(name, bytes, 0, bytes.length, source);
            }
            if (resolve) resolveClass(c);
            return c;
        }
    }

    // Game resources come from the classes directory first (the parent may hold the same one).
    @Override
    public URL getResource(String name) {
        URL url = findResource(name);
        return url != null ? url : super.getResource(name);
    }

    @Override
    public Enumeration<URL> getResources(String name) throws IOException {
        Set<URL> all = new LinkedHashSet<>(Collections.list(findResources(name)));
        all.addAll(Collections.list(getParent().getResources(name)));
        return Collections.enumeration(all);
    }
}
