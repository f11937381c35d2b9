/*
 * Rewrites the authlib Yggdrasil session service class at load time so that three of its texture
 * methods pass their return values through Bridge hooks. transform filters on that one class name
 * and skips redefinitions. patch walks the bytecode with ASM and asks hookFor which Bridge field
 * fits each method. Each ARETURN in a matching method is then preceded by a reflective lookup and
 * call of that field's BiFunction. When no method matches, the class loads unchanged.
 */
package xyz.ixrevan.capes.iso;

import java.lang.instrument.ClassFileTransformer;
import java.security.ProtectionDomain;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

final class AuthlibTransformer implements ClassFileTransformer {

    static final String TARGET = "com/mojang/authlib/yggdrasil/YggdrasilMinecraftSessionService";
    private static final String BRIDGE = "xyz.ixrevan.capes.Bridge";

    @Override
    public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain pd, byte[] cls) {
        // Returning null from a ClassFileTransformer means no change. redefined is non-null only
        // for a redefinition or retransformation, and those are left alone.
        if (!TARGET.equals(name) || redefined != null) {
            return null;
        }
        try {
            return patch(cls);
        } catch (Throwable t) {
            System.err.println("[RxCapes] Could not patch authlib: " + t);
            return null;
        }
    }

    /**
     * Rewrites the texture methods so that every returned value is first
     * passed, together with the first argument, through the matching
     * bridge hook, looked up by reflection from the system class loader.
     */
    static byte[] patch(byte[] cls) {
        ClassReader reader = new ClassReader(cls);
        // Passing the reader lets ASM copy the untouched methods as they are. COMPUTE_MAXS
        // recomputes the max stack, since the injected code needs up to three slots above the
        // returned value. No branches are added, so the stack map frames stay valid without
        // COMPUTE_FRAMES.
        ClassWriter writer = new ClassWriter(reader, ClassWriter.COMPUTE_MAXS);
        // A one-element array, so that the anonymous visitor can count matched methods.
        int[] patched = {0};
        reader.accept(new ClassVisitor(Opcodes.ASM9, writer) {
            @Override
            public MethodVisitor visitMethod(int access, String name, String desc, String sig, String[] ex) {
                MethodVisitor mv = super.visitMethod(access, name, desc, sig, ex);
                String hook = hookFor(access, name, desc);
                if (hook == null) {
                    return mv;
                }
                patched[0]++;
                // Cuts the leading L and trailing semicolon from the return descriptor, giving the
                // internal name CHECKCAST needs. For example, ...)Ljava/util/Map; gives
                // java/util/Map. This assumes an object return type, which the exact descriptors
                // in hookFor guarantee.
                String ret = desc.substring(desc.indexOf(')') + 2, desc.length() - 1);
                return new MethodVisitor(Opcodes.ASM9, mv) {
                    @Override
                    public void visitInsn(int opcode) {
                        if (opcode == Opcodes.ARETURN) {
                            // The original return value is on the stack here. The bridge class is
                            // then found by name through the system class loader, rather than by a
                            // direct reference from the patched class.
                            super.visitLdcInsn(BRIDGE);
                            super.visitInsn(Opcodes.ICONST_1);
                            super.visitMethodInsn(Opcodes.INVOKESTATIC, "java/lang/ClassLoader",
                                    "getSystemClassLoader", "()Ljava/lang/ClassLoader;", false);
                            super.visitMethodInsn(Opcodes.INVOKESTATIC, "java/lang/Class", "forName",
                                    "(Ljava/lang/String;ZLjava/lang/ClassLoader;)Ljava/lang/Class;", false);
                            super.visitLdcInsn(hook);
                            super.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/Class", "getField",
                                    "(Ljava/lang/String;)Ljava/lang/reflect/Field;", false);
                            super.visitInsn(Opcodes.ACONST_NULL);
                            super.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/reflect/Field", "get",
                                    "(Ljava/lang/Object;)Ljava/lang/Object;", false);
                            super.visitTypeInsn(Opcodes.CHECKCAST, "java/util/function/BiFunction");
                            // The stack now holds the return value with the hook on top. SWAP puts
                            // the hook underneath, and ALOAD 1 pushes the first parameter, so
                            // apply receives the return value and then that argument.
                            super.visitInsn(Opcodes.SWAP);
                            super.visitVarInsn(Opcodes.ALOAD, 1);
                            super.visitMethodInsn(Opcodes.INVOKEINTERFACE, "java/util/function/BiFunction", "apply",
                                    "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;", true);
                            // apply returns Object, so the result is cast back to the declared
                            // return type before the original ARETURN. A hook that returns another
                            // type makes the game method throw ClassCastException.
                            super.visitTypeInsn(Opcodes.CHECKCAST, ret);
                        }
                        super.visitInsn(opcode);
                    }
                };
            }
        }, 0);
        // Returning null tells the JVM to keep the original bytes.
        if (patched[0] == 0) {
            return null;
        }
        System.out.println("[RxCapes] Patched authlib session service (" + patched[0] + " methods)");
        return writer.toByteArray();
    }

    /** Which bridge field guards a given authlib texture method, if any. */
    static String hookFor(int access, String name, String desc) {
        // Static methods are excluded, so slot 0 is this and slot 1 is the first parameter that
        // the injected code loads. Abstract and synthetic methods have no body of their own to
        // patch.
        if ((access & (Opcodes.ACC_SYNTHETIC | Opcodes.ACC_ABSTRACT | Opcodes.ACC_BRIDGE | Opcodes.ACC_STATIC)) != 0) {
            return null;
        }
        // Matching uses both the exact name and the full descriptor, so an overload with other
        // parameters keeps its original code.
        if ("getPackedTextures".equals(name)
                && "(Lcom/mojang/authlib/GameProfile;)Lcom/mojang/authlib/properties/Property;".equals(desc)) {
            return "PACKED";
        }
        if ("unpackTextures".equals(name)
                && "(Lcom/mojang/authlib/properties/Property;)Lcom/mojang/authlib/minecraft/MinecraftProfileTextures;".equals(desc)) {
            return "UNPACK";
        }
        if ("getTextures".equals(name)
                && "(Lcom/mojang/authlib/GameProfile;Z)Ljava/util/Map;".equals(desc)) {
            return "TEXTURES";
        }
        return null;
    }
}
