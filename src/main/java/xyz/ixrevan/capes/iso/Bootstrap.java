/*
 * Parses the agent argument string, checks the API base address, and turns on the cape and badge
 * features it selects. Each enabled feature gets its service, a class transformer registered with
 * the Instrumentation, and method references in the returned hook array. Disabled slots keep a
 * function that returns its first argument. The array order is the one the agent copies into its
 * bridge.
 */
package xyz.ixrevan.capes.iso;

import java.lang.instrument.Instrumentation;
import java.util.function.BiFunction;

/**
 * Implementation entry point, loaded by the agent from {@code rxiso/}
 * through its isolated loader. Returns the four hooks for the bridge
 * (PACKED, UNPACK, TEXTURES, TAB); hooks that were not installed stay
 * as identity.
 */
public final class Bootstrap {

    private Bootstrap() {
    }

    public static Object[] install(String args, Instrumentation inst) {
        // The format is an address followed by optional ;key=value parts; for example,
        // address;badge=on;nick=Steve enables only the badge. A null or empty argument gives an
        // empty address, which fails the check below.
        String[] parts = (args == null ? "" : args.trim()).split(";");
        String base = parts[0];
        if (!base.matches("https://[A-Za-z0-9.-]+(:\\d{1,5})?") && !base.matches("http://127\\.0\\.0\\.1:\\d{1,5}")) {
            throw new IllegalArgumentException("Bad API address: " + base);
        }
        // With the address alone, capes are on by default. Once any option is given, capes must be
        // set to on explicitly.
        boolean single = parts.length == 1;
        boolean capes = single || option(parts, "capes", "off").equals("on");
        boolean badge = option(parts, "badge", "off").equals("on");

        BiFunction<Object, Object, Object> identity = (o, p) -> o;
        Object[] hooks = new Object[]{identity, identity, identity, identity};

        if (capes) {
            CapeService service = new CapeService(base);
            // Registered with canRetransform false, so it is applied to classes as they are loaded
            // from here on.
            inst.addTransformer(new AuthlibTransformer(), false);
            hooks[0] = (BiFunction<Object, Object, Object>) service::packed;
            hooks[1] = (BiFunction<Object, Object, Object>) service::unpack;
            hooks[2] = (BiFunction<Object, Object, Object>) service::textures;
        }
        if (badge) {
            // A missing nick gives an empty string, which fails NICK and turns off the own-name
            // features.
            BadgeService service = new BadgeService(base, option(parts, "nick", ""));
            service.start();
            inst.addTransformer(new TabTransformer(), false);
            hooks[3] = (BiFunction<Object, Object, Object>) service::tab;
        }
        System.out.println("[RxCapes] Ready: " + base + (capes ? " capes" : "") + (badge ? " badge" : ""));
        return hooks;
    }

    private static String option(String[] parts, String key, String fallback) {
        for (int i = 1; i < parts.length; i++) {
            // The first part starting with key= wins, and its value is everything after the equals
            // sign.
            if (parts[i].startsWith(key + "=")) {
                return parts[i].substring(key.length() + 1);
            }
        }
        return fallback;
    }
}
