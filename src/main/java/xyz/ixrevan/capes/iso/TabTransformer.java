/*
 * Java agent transformer that adds a hook to the tab-list method which TabFinder locates, leaving
 * every other class untouched. Every ARETURN in that method is rewritten so the value is handed,
 * with the method's single argument, to the BiFunction in the static field Bridge.TAB, and the
 * function's result is returned instead. Any failure is logged and the class loads unchanged.
 */
package xyz.ixrevan.capes.iso;

import java.lang.instrument.ClassFileTransformer;
import java.security.ProtectionDomain;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

final class TabTransformer implements ClassFileTransformer {
    private static final String BRIDGE = "xyz.ixrevan.capes.Bridge";

    @Override
    public byte[] transform(ClassLoader loader, String className, Class<?> redefined, ProtectionDomain domain, byte[] classBytes) {
        // Redefinitions and classes without bytes are skipped; returning null tells the
        // instrumentation API to keep the class as it is.
        if (redefined != null || classBytes == null) return null;
        try {
            String[] match = TabFinder.find(classBytes);
            return match == null ? null : patch(classBytes, match[0], match[1], className);
        } catch (Throwable error) {
            System.err.println("[RxCapes] Could not patch tab list: " + error);
            return null;
        }
    }

    static byte[] patch(byte[] classBytes, final String method, final String descriptor, final String className) {
        ClassReader reader = new ClassReader(classBytes);
        // The reader is passed so unchanged parts are copied; COMPUTE_MAXS recomputes the max
        // stack, since the added code pushes up to three values above the returned one.
        ClassWriter writer = new ClassWriter(reader, ClassWriter.COMPUTE_MAXS);
        // Turns the descriptor's return type into an internal name for CHECKCAST:
        // "(Lfoo;)Lnet/x/Text;" gives "net/x/Text".
        final String returnType = descriptor.substring(descriptor.indexOf(')') + 2, descriptor.length() - 1);

        reader.accept(new ClassVisitor(Opcodes.ASM9, writer) {
            @Override
            public MethodVisitor visitMethod(int access, String name, String methodDescriptor, String signature, String[] exceptions) {
                MethodVisitor code = super.visitMethod(access, name, methodDescriptor, signature, exceptions);
                // Every other method passes straight through to the writer.
                if (!method.equals(name) || !descriptor.equals(methodDescriptor)) return code;

                return new MethodVisitor(Opcodes.ASM9, code) {
                    @Override
                    public void visitInsn(int opcode) {
                        if (opcode == Opcodes.ARETURN) {
                            // Pass the returned value and the first argument through Bridge.TAB before returning
                            super.visitLdcInsn(BRIDGE);
                            super.visitInsn(Opcodes.ICONST_1);
                            super.visitMethodInsn(Opcodes.INVOKESTATIC, "java/lang/ClassLoader",
                                    "getSystemClassLoader", "()Ljava/lang/ClassLoader;", false);
                            super.visitMethodInsn(Opcodes.INVOKESTATIC, "java/lang/Class", "forName",
                                    "(Ljava/lang/String;ZLjava/lang/ClassLoader;)Ljava/lang/Class;", false);
                            super.visitLdcInsn("TAB");
                            super.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/Class", "getField",
                                    "(Ljava/lang/String;)Ljava/lang/reflect/Field;", false);
                            super.visitInsn(Opcodes.ACONST_NULL);
                            super.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/reflect/Field", "get",
                                    "(Ljava/lang/Object;)Ljava/lang/Object;", false);
                            super.visitTypeInsn(Opcodes.CHECKCAST, "java/util/function/BiFunction");
                            // Reorders the stack from [value, function] to [function, value], and
                            // slot 1 is then the single argument, since slot 0 is this in an
                            // instance method.
                            super.visitInsn(Opcodes.SWAP);
                            super.visitVarInsn(Opcodes.ALOAD, 1);
                            super.visitMethodInsn(Opcodes.INVOKEINTERFACE, "java/util/function/BiFunction", "apply",
                                    "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;", true);
                            // Casts the Object from apply back to the declared return type; a
                            // result of another type throws ClassCastException at the return.
                            super.visitTypeInsn(Opcodes.CHECKCAST, returnType);
                        }
                        super.visitInsn(opcode);
                    }
                };
            }
        }, 0);

        // Printed once for each class patched.
        System.out.println("[RxCapes] Tab badge hooked: " + className + "." + method + descriptor);
        return writer.toByteArray();
    }
}
