/*
 * Scans a class file with ASM to pick out a single method for the tab-list hook, returning its
 * name and descriptor, or null. A class qualifies only if its bytes contain the GameProfile
 * internal name, it uses every value in PINGS as an int constant somewhere, and exactly one method
 * passes the candidate test. A candidate is a concrete, non-static, non-synthetic instance method
 * taking one object argument and returning an object, which calls GameProfile.getName() or name()
 * and contains a null-check jump.
 */
package xyz.ixrevan.capes.iso;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

final class TabFinder {
    static final String PROFILE = "com/mojang/authlib/GameProfile";
    private static final byte[] PROFILE_BYTES = PROFILE.getBytes(StandardCharsets.UTF_8);
    /**
     * Each of these must appear as an int constant somewhere in the class, in any method.
     */
    private static final int[] PINGS = {150, 300, 600, 1000};

    private TabFinder() {}

    static String[] find(byte[] classBytes) {
        // A raw byte search, cheaper than parsing, rejects classes that never mention the profile
        // type.
        if (!contains(classBytes, PROFILE_BYTES)) {
            return null;
        }

        // Shared by every method visitor, so constants are gathered across the whole class, not
        // only from candidates.
        final Set<Integer> numbers = new HashSet<Integer>();
        final List<String[]> candidates = new ArrayList<String[]>();

        new ClassReader(classBytes).accept(new ClassVisitor(Opcodes.ASM9) {
            @Override
            public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
                // The return type must start with 'L', which excludes void, primitives and arrays.
                final boolean signatureMatches = (access & (Opcodes.ACC_STATIC | Opcodes.ACC_BRIDGE |
                        Opcodes.ACC_ABSTRACT | Opcodes.ACC_SYNTHETIC)) == 0 &&
                        oneObjectArgument(descriptor) &&
                        descriptor.charAt(descriptor.indexOf(')') + 1) == 'L';

                return new MethodVisitor(Opcodes.ASM9) {
                    private boolean profileName;
                    private boolean nullCheck;

                    @Override
                    public void visitIntInsn(int opcode, int operand) {
                        if (opcode == Opcodes.BIPUSH || opcode == Opcodes.SIPUSH) {
                            numbers.add(Integer.valueOf(operand));
                        }
                    }

                    @Override
                    public void visitLdcInsn(Object value) {
                        if (value instanceof Integer) {
                            numbers.add((Integer) value);
                        }
                    }

                    @Override
                    public void visitMethodInsn(int opcode, String owner, String called, String calledDescriptor, boolean itf) {
                        if (PROFILE.equals(owner) && ("getName".equals(called) || "name".equals(called)) &&
                                "()Ljava/lang/String;".equals(calledDescriptor)) {
                            profileName = true;
                        }
                    }

                    @Override
                    public void visitJumpInsn(int opcode, Label label) {
                        if (opcode == Opcodes.IFNULL || opcode == Opcodes.IFNONNULL) {
                            nullCheck = true;
                        }
                    }

                    @Override
                    public void visitEnd() {
                        // All three conditions are known only after the whole method body is
                        // visited.
                        if (signatureMatches && profileName && nullCheck) {
                            candidates.add(new String[] {name, descriptor});
                        }
                    }
                };
            }
        }, ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);

        for (int ping : PINGS) {
            if (!numbers.contains(Integer.valueOf(ping))) return null;
        }
        // Zero or several candidates both give null, so an ambiguous class is never patched.
        return candidates.size() == 1 ? candidates.get(0) : null;
    }

    /**
     * True only when the first ';' sits just before ')': "(Lfoo/Bar;)V" passes, while
     * "(Lfoo;Lbar;)V", "(I)V" and "([Lfoo;)V" fail.
     */
    static boolean oneObjectArgument(String descriptor) {
        int close = descriptor.indexOf(')');
        return descriptor.startsWith("(L") && descriptor.indexOf(';') == close - 1;
    }

    /**
     * Naive scan; when the needle is longer than the data, last is negative and the result is
     * false.
     */
    private static boolean contains(byte[] data, byte[] needle) {
        outer:
        for (int i = 0, last = data.length - needle.length; i <= last; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (data[i + j] != needle[j]) continue outer;
            }
            return true;
        }
        return false;
    }
}
