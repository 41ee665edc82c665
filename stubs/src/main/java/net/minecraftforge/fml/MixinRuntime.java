// Stand-in for the host's mixin runtime (Mixin, which Forge starts with the configs that a mod jar's manifest names
// under MixinConfigs): reads the mod's mixin config and mixin classes, and runs their handlers where the stand-in's
// target methods call it, as the woven code would. Only the injection kinds the mod uses: @Inject at RETURN and
// @ModifyVariable of an argument at HEAD.
package net.minecraftforge.fml;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.Manifest;
import java.util.stream.Stream;
import net.minecraftforge.api.distmarker.Dist;
import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

public final class MixinRuntime {
    protected static final String MIXIN = "Lorg/spongepowered/asm/mixin/Mixin;";
    protected static final String INJECT = "Lorg/spongepowered/asm/mixin/injection/Inject;";
    protected static final String MODIFY_VARIABLE = "Lorg/spongepowered/asm/mixin/injection/ModifyVariable;";
    /** Handlers by target class (internal name) and method name. */
    protected static final Map<String, List<Handler>> handlers = new ConcurrentHashMap<>();

    private MixinRuntime() {
    }

    /** One handler: its kind, the cancellable flag, and the method that runs it with the target first. */
    protected record Handler(String kind, boolean cancellable, Method method) {
    }

    /**
     * Reads the mixin configs of the mod at root (a class folder: the manifest's MixinConfigs, or without a manifest the
     * *.mixins.json at its root) and the mixin classes each names for this side.
     */
    public static void load(Path root, ClassLoader loader, Dist dist) throws IOException {
        handlers.clear();
        List<String> configs = new ArrayList<>();
        Path manifest = root.resolve("META-INF/MANIFEST.MF");
        if (Files.isRegularFile(manifest)) {
            try (InputStream in = Files.newInputStream(manifest)) {
                String names = new Manifest(in).getMainAttributes().getValue("MixinConfigs");
                if (names != null) for (String name : names.split(",")) configs.add(name.trim());
            }
        } else {
            try (Stream<Path> files = Files.list(root)) {
                files.map(f -> f.getFileName().toString()).filter(n -> n.endsWith(".mixins.json")).sorted().forEach(configs::add);
            }
        }
        for (String name : configs) {
            JsonObject config;
            try (InputStreamReader reader = new InputStreamReader(Files.newInputStream(root.resolve(name)), StandardCharsets.UTF_8)) {
                config = JsonParser.parseReader(reader).getAsJsonObject();
            }
            String pkg = config.get("package").getAsString();
            for (String list : List.of("mixins", dist == Dist.CLIENT ? "client" : "server")) {
                JsonArray mixins = config.getAsJsonArray(list);
                if (mixins != null) for (JsonElement mixin : mixins) weave(pkg + "." + mixin.getAsString(), loader);
            }
        }
    }

    /**
     * Reads one mixin class: its targets and its handlers. Each handler is then run from a copy of the class in which it
     * is static and takes the target instance first (the woven code's this).
     */
    protected static void weave(String mixinClass, ClassLoader loader) throws IOException {
        byte[] bytes;
        try (InputStream in = loader.getResourceAsStream(mixinClass.replace('.', '/') + ".class")) {
            if (in == null) throw new IOException("mixin class not found: " + mixinClass);
            bytes = in.readAllBytes();
        }
        List<String> targets = new ArrayList<>();
        Map<String, String[]> found = new LinkedHashMap<>(); // name+desc -> kind, at, cancellable, target method
        new ClassReader(bytes).accept(new ClassVisitor(Opcodes.ASM9) {
            @Override
            public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
                if (!MIXIN.equals(desc)) return null;
                return new AnnotationVisitor(Opcodes.ASM9) {
                    @Override
                    public AnnotationVisitor visitArray(String name) {
                        return new AnnotationVisitor(Opcodes.ASM9) {
                            @Override
                            public void visit(String n, Object value) {
                                if (value instanceof Type type) targets.add(type.getInternalName());
                            }
                        };
                    }
                };
            }

            @Override
            public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
                return new MethodVisitor(Opcodes.ASM9) {
                    @Override
                    public AnnotationVisitor visitAnnotation(String annotation, boolean visible) {
                        String kind = INJECT.equals(annotation) ? "Inject" : MODIFY_VARIABLE.equals(annotation) ? "ModifyVariable" : null;
                        if (kind == null) return null;
                        String[] spec = {kind, null, "false", null};
                        found.put(name + desc, spec);
                        // method = {"name"}; at = @At("...") or {@At("...")}, whose value arrives here too; cancellable.
                        return new AnnotationVisitor(Opcodes.ASM9) {
                            @Override
                            public void visit(String n, Object value) {
                                if ("cancellable".equals(n)) spec[2] = value.toString();
                                if ("value".equals(n)) spec[1] = value.toString();
                            }

                            @Override
                            public AnnotationVisitor visitAnnotation(String n, String d) {
                                return this;
                            }

                            @Override
                            public AnnotationVisitor visitArray(String n) {
                                return !"method".equals(n) ? this : new AnnotationVisitor(Opcodes.ASM9) {
                                    @Override
                                    public void visit(String unused, Object value) {
                                        spec[3] = value.toString().split("\\(")[0];
                                    }
                                };
                            }
                        };
                    }
                };
            }
        }, ClassReader.SKIP_CODE);

        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_FRAMES) {
            @Override
            protected ClassLoader getClassLoader() {
                return loader;
            }
        };
        new ClassReader(bytes).accept(new ClassVisitor(Opcodes.ASM9, writer) {
            @Override
            public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
                if (found.containsKey(name + desc) && (access & Opcodes.ACC_STATIC) == 0) {
                    return super.visitMethod(access | Opcodes.ACC_STATIC, name, "(Ljava/lang/Object;" + desc.substring(1), null, exceptions);
                }
                return super.visitMethod(access, name, desc, signature, exceptions);
            }
        }, ClassReader.SKIP_FRAMES);
        Class<?> woven = new ClassLoader(loader) {
            Class<?> define(byte[] b) {
                return defineClass(mixinClass, b, 0, b.length);
            }
        }.define(writer.toByteArray());
        for (Map.Entry<String, String[]> e : found.entrySet()) {
            String[] spec = e.getValue();
            boolean supported = spec[0].equals("Inject") ? "RETURN".equals(spec[1]) : "HEAD".equals(spec[1]);
            if (!supported) throw new IllegalStateException("the stand-in runs no @" + spec[0] + " at " + spec[1] + " (" + mixinClass + ")");
            String name = e.getKey().substring(0, e.getKey().indexOf('('));
            int params = Type.getArgumentTypes(e.getKey().substring(name.length())).length + 1;
            Method method = Arrays.stream(woven.getDeclaredMethods()).filter(m -> m.getName().equals(name) && m.getParameterCount() == params).findFirst().orElseThrow();
            method.setAccessible(true);
            for (String target : targets) {
                handlers.computeIfAbsent(target + "." + spec[3], k -> new ArrayList<>()).add(new Handler(spec[0], Boolean.parseBoolean(spec[2]), method));
            }
        }
    }

    protected static List<Handler> handlers(Class<?> owner, String method) {
        return handlers.getOrDefault(owner.getName().replace('.', '/') + "." + method, List.of());
    }

    /**
     * The end of the target method with the value it returns: each @Inject at RETURN gets the arguments and a
     * CallbackInfoReturnable holding the value; one that cancels returns its value instead.
     */
    public static <R> R onReturn(Object target, Class<?> owner, String method, R value, Object... args) {
        for (Handler handler : handlers(owner, method)) {
            if (!handler.kind().equals("Inject")) continue;
            CallbackInfoReturnable<R> cir = new CallbackInfoReturnable<>(method, handler.cancellable(), value);
            Object[] call = new Object[args.length + 2];
            call[0] = target;
            System.arraycopy(args, 0, call, 1, args.length);
            call[args.length + 1] = cir;
            invoke(handler, call);
            if (cir.isCancelled()) return cir.getReturnValue();
        }
        return value;
    }

    /**
     * The start of the target method: each @ModifyVariable (argsOnly, at HEAD) on an argument of the given type gets it,
     * then as many of the target's arguments as it takes, and returns the value the method goes on with.
     */
    @SuppressWarnings("unchecked")
    public static <T> T modifyArgument(Object target, Class<?> owner, String method, Class<T> type, T value, Object... args) {
        for (Handler handler : handlers(owner, method)) {
            Method m = handler.method();
            if (!handler.kind().equals("ModifyVariable") || m.getParameterTypes()[1] != type) continue;
            Object[] call = new Object[m.getParameterCount()];
            call[0] = target;
            call[1] = value;
            System.arraycopy(args, 0, call, 2, call.length - 2);
            value = (T) invoke(handler, call);
        }
        return value;
    }

    protected static Object invoke(Handler handler, Object[] call) {
        try {
            return handler.method().invoke(null, call);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("mixin handler " + handler.method(), e.getCause() != null ? e.getCause() : e);
        }
    }
}
