/*
 * Tests TabFinder, which must find the tab name method by the latency thresholds in its class. It
 * also tests AuthlibTransformer.hookFor, which picks a hook by exact method name, descriptor and
 * static flag. The first test uses ASM to rewrite the compiled TabList in two ways and expects
 * find to give up on each.
 */
package xyz.ixrevan.capes.iso;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import game.TabList;
import java.io.InputStream;
import org.junit.jupiter.api.Test;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

class TabFinderTest {

    private static final String NAME = "getNameForDisplay";

    /**
     * Reads the compiled TabList class bytes from the class path, next to TabList.class.
     */
    private static byte[] tabList() throws Exception {
        try (InputStream in = TabList.class.getResourceAsStream("TabList.class")) {
            return in.readAllBytes();
        }
    }

    @Test
    void onlyAClassWithEveryPingAndOneCandidateIsMatched() throws Exception {
        byte[] bytes = tabList();
        // find returns the method's name and descriptor as a two-element array.
        assertArrayEquals(new String[]{NAME, "(Lgame/PlayerInfo;)Lgame/Text;"}, TabFinder.find(bytes));

        ClassWriter noPing = new ClassWriter(0);
        new ClassReader(bytes).accept(new ClassVisitor(Opcodes.ASM9, noPing) {
            @Override
            public MethodVisitor visitMethod(int access, String name, String desc, String sig, String[] ex) {
                return new MethodVisitor(Opcodes.ASM9, super.visitMethod(access, name, desc, sig, ex)) {
                    @Override
                    public void visitIntInsn(int opcode, int operand) {
                        // Changes the operand of each int-operand instruction from 1000 to 999; in
                        // TabList that is the 1000 threshold in latencyBars, so one expected ping
                        // constant goes missing.
                        super.visitIntInsn(opcode, operand == 1000 ? 999 : operand);
                    }
                };
            }
        }, 0);
        // With one threshold gone the class no longer matches, so find must return null.
        assertNull(TabFinder.find(noPing.toByteArray()));

        ClassWriter twoCandidates = new ClassWriter(0);
        new ClassReader(bytes).accept(new ClassVisitor(Opcodes.ASM9, twoCandidates) {
            @Override
            public void visitEnd() {
                // Before the class ends, re-reads the original class and copies only
                // getNameForDisplay, renamed to copy with the same descriptor; returning null
                // drops every other method.
                new ClassReader(bytes).accept(new ClassVisitor(Opcodes.ASM9) {
                    @Override
                    public MethodVisitor visitMethod(int access, String name, String desc, String sig, String[] ex) {
                        return NAME.equals(name) ? twoCandidates.visitMethod(access, "copy", desc, sig, ex) : null;
                    }
                }, 0);
                super.visitEnd();
            }
        }, 0);
        // Two methods with the candidate descriptor make the match ambiguous, so find must return
        // null.
        assertNull(TabFinder.find(twoCandidates.toByteArray()));
    }

    @Test
    void onlyInstanceMethodsWithTheExactDescriptorsAreHooked() {
        String packed = "(Lcom/mojang/authlib/GameProfile;)Lcom/mojang/authlib/properties/Property;";
        // A static method with the same name and descriptor must get no hook.
        assertEquals("PACKED", AuthlibTransformer.hookFor(Opcodes.ACC_PUBLIC, "getPackedTextures", packed));
        assertNull(AuthlibTransformer.hookFor(Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC, "getPackedTextures", packed));
        assertEquals("UNPACK", AuthlibTransformer.hookFor(Opcodes.ACC_PUBLIC, "unpackTextures",
                "(Lcom/mojang/authlib/properties/Property;)Lcom/mojang/authlib/minecraft/MinecraftProfileTextures;"));
        assertEquals("TEXTURES", AuthlibTransformer.hookFor(Opcodes.ACC_PUBLIC, "getTextures",
                "(Lcom/mojang/authlib/GameProfile;Z)Ljava/util/Map;"));
        // getTextures without the boolean parameter has a different descriptor, so it gets no
        // hook.
        assertNull(AuthlibTransformer.hookFor(Opcodes.ACC_PUBLIC, "getTextures", "(Lcom/mojang/authlib/GameProfile;)Ljava/util/Map;"));
    }
}
