/*
 * Tests Bootstrap.install against a proxy Instrumentation that records every transformer passed to
 * addTransformer. The tests check which addresses are refused and when the cape transformer is
 * added.
 */
package xyz.ixrevan.capes.iso;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.lang.instrument.Instrumentation;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class BootstrapTest {

    private final List<Object> added = new ArrayList<>();

    /**
     * Every other Instrumentation call returns null, which suits void and object results; a method
     * with a primitive result would throw NullPointerException when null is unboxed.
     */
    private final Instrumentation inst = (Instrumentation) Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class<?>[]{Instrumentation.class}, (p, m, a) -> {
                if (m.getName().equals("addTransformer")) {
                    added.add(a[0]);
                }
                return null;
            });

    @Test
    void refusesAddressesOutsideTheTwoForms() {
        for (String bad : new String[]{"ftp://x", "", "http://localhost:80", "http://10.0.0.1:80", "https://h/path"}) {
            assertThrows(IllegalArgumentException.class, () -> Bootstrap.install(bad, inst), bad);
        }
        // A refused address must add no transformer before it throws.
        assertEquals(List.of(), added);
    }

    @Test
    void capesAreOnWithTheAddressAloneAndOffOnceAnOptionIsGiven() {
        Bootstrap.install("https://a.b-c:8443", inst);
        assertEquals(1, added.size());
        // Once any option follows the address, capes stay off unless capes=on is given, so
        // badge=off alone adds no transformer.
        Bootstrap.install("http://127.0.0.1:1;badge=off", inst);
        assertEquals(1, added.size());
        Bootstrap.install("http://127.0.0.1:1;capes=on", inst);
        assertEquals(2, added.size());
        added.forEach(t -> assertEquals(AuthlibTransformer.class, t.getClass()));
    }
}
