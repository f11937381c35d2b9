/*
 * Holds the four hooks that patched game code reads by reflection. Each starts as a function that
 * returns its first argument unchanged, and the agent may replace it at startup.
 */
package xyz.ixrevan.capes;

import java.util.function.BiFunction;

/**
 * Hooks called from the patched code. They start as identity and are
 * replaced by the ones Bootstrap returns.
 */
public final class Bridge {

    private Bridge() {
    }

    /**
     * volatile so that a hook written on the agent's thread is seen by game threads that read the
     * field.
     */
    public static volatile BiFunction<Object, Object, Object> PACKED = (p, gp) -> p;
    public static volatile BiFunction<Object, Object, Object> UNPACK = (o, p) -> o;
    public static volatile BiFunction<Object, Object, Object> TEXTURES = (m, gp) -> m;
    public static volatile BiFunction<Object, Object, Object> TAB = (dn, player) -> dn;
}
