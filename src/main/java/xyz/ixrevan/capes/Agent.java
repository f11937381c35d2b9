/*
 * Runs before the game's main method as a Java agent. It finds the jar it was loaded from and
 * builds a loader with no parent that defines classes only from that jar's rxiso/ entries. It then
 * calls the static install method of the Bootstrap class found there, passing the agent argument
 * string and the Instrumentation. The first four elements of the returned array are copied, in
 * order, into the Bridge fields. Any failure on this path is caught and printed, so the game still
 * starts and the Bridge keeps the hooks it already held.
 */
package xyz.ixrevan.capes;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.instrument.Instrumentation;
import java.util.function.BiFunction;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

/**
 * javaagent entry point. Loads {@code rxiso/Bootstrap} from inside its own
 * jar through an isolated loader and copies the hooks it returns into the
 * {@link Bridge}. If anything fails, the bridge hooks stay as identity.
 */
public final class Agent {

    private Agent() {
    }

    public static void premain(String args, Instrumentation inst) {
        try {
            // The code source location is a URL, and toURI plus File turns it into a file path, so
            // the agent must have been loaded from a local jar file.
            File self = new File(Agent.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            ClassLoader loader = new IsolatedLoader(new JarFile(self));
            // Initialize is true so Bootstrap's static initializers run at once, and every class
            // it references resolves through the same isolated loader.
            Class<?> boot = Class.forName("xyz.ixrevan.capes.iso.Bootstrap", true, loader);
            Object[] hooks = (Object[]) boot.getMethod("install", String.class, Instrumentation.class)
                    .invoke(null, args, inst);
            // Index order must match the array Bootstrap builds: 0 packed, 1 unpack, 2 textures, 3
            // tab. A short array or a non-BiFunction element throws and lands in the catch, and
            // fields assigned before that point keep their new value.
            Bridge.PACKED = cast(hooks[0]);
            Bridge.UNPACK = cast(hooks[1]);
            Bridge.TEXTURES = cast(hooks[2]);
            Bridge.TAB = cast(hooks[3]);
        } catch (Throwable t) {
            System.err.println("[RxCapes] Disabled: " + t);
        }
    }

    private static BiFunction<Object, Object, Object> cast(Object o) {
        return (BiFunction<Object, Object, Object>) o;
    }

    /**
     * Reads and defines the implementation classes straight from this
     * jar's {@code rxiso/}; it has no parent loader.
     */
    static final class IsolatedLoader extends ClassLoader {

        private final JarFile jar;

        IsolatedLoader(JarFile jar) {
            // A null parent delegates only to the bootstrap loader, so every class outside the JDK
            // must come from this jar's rxiso/ entries.
            super(null);
            this.jar = jar;
        }

        @Override
        protected Class<?> findClass(String name) throws ClassNotFoundException {
            // A class name such as a.b.C maps to the entry rxiso/a/b/C.class; with no such entry,
            // the class is reported as not found.
            ZipEntry entry = jar.getEntry("rxiso/" + name.replace('.', '/') + ".class");
            if (entry == null) {
                throw new ClassNotFoundException(name);
            }
            try (InputStream in = jar.getInputStream(entry)) {
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                byte[] chunk = new byte[8192];
                int n;
                // read returns -1 at end of stream and returns 0 only for an empty buffer, so the
                // test > 0 ends the loop exactly at end of stream.
                while ((n = in.read(chunk)) > 0) {
                    buf.write(chunk, 0, n);
                }
                byte[] bytes = buf.toByteArray();
                return defineClass(name, bytes, 0, bytes.length);
            } catch (IOException e) {
                throw new ClassNotFoundException(name, e);
            }
        }
    }
}
