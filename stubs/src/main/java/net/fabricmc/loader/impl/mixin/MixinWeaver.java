// Stand-in for Fabric Loader: applies the mod's mixins ahead of time to the compiled classes (the build's process-classes step).
package net.fabricmc.loader.impl.mixin;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.llamalad7.mixinextras.MixinExtrasBootstrap;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.service.MixinService;

/**
 * Weaves every mixin config named in {@code fabric.mod.json} into the class files of a folder
 * ({@code target/classes}) and writes each mixed-in class back in place, so the game and the tests
 * run the mixed-in classes without a special class loader. Client mixins are woven too: their
 * targets exist only in the client's stand-ins. Any mixin that cannot be applied fails the weave.
 */
public final class MixinWeaver {
    private static final String MIXIN = "Lorg/spongepowered/asm/mixin/Mixin;";
    private static final String MIXIN_MERGED = "Lorg/spongepowered/asm/mixin/transformer/meta/MixinMerged;";

    private MixinWeaver() {}

    public static void main(String[] args) throws Exception {
        Path classes = Path.of(args.length > 0 ? args[0] : "target/classes");
        JsonObject mod = JsonParser.parseString(Files.readString(classes.resolve("fabric.mod.json"))).getAsJsonObject();
        AotMixinService service = (AotMixinService) MixinService.getService();

        // Mixin classes by target class; config entries not compiled yet are left out of the config.
        Map<String, List<String>> mixinsByTarget = new HashMap<>();
        List<String> configNames = new ArrayList<>();
        for (JsonElement e : mod.getAsJsonArray("mixins")) {
            String configName = e.getAsString();
            JsonObject config = JsonParser.parseString(Files.readString(classes.resolve(configName))).getAsJsonObject();
            String pkg = config.get("package").getAsString();
            for (String side : List.of("mixins", "client", "server")) {
                if (!config.has(side)) continue;
                JsonArray present = new JsonArray();
                for (JsonElement entry : config.getAsJsonArray(side)) {
                    String mixin = pkg + "." + entry.getAsString();
                    Path file = classes.resolve(mixin.replace('.', '/') + ".class");
                    if (!Files.isRegularFile(file)) {
                        System.out.println("[mixin weave] " + configName + ": skipping " + mixin + " (not compiled)");
                        continue;
                    }
                    present.add(entry);
                    for (String target : targets(read(Files.readAllBytes(file)))) mixinsByTarget.computeIfAbsent(target, t -> new ArrayList<>()).add(mixin);
                }
                config.add(side, present);
            }
            service.configs.put(configName, config.toString());
            configNames.add(configName);
        }

        MixinBootstrap.init();
        for (MixinEnvironment.Phase phase : List.of(MixinEnvironment.Phase.PREINIT, MixinEnvironment.Phase.INIT, MixinEnvironment.Phase.DEFAULT)) {
            MixinEnvironment.getEnvironment(phase).setSide(MixinEnvironment.Side.CLIENT);
        }
        for (String configName : configNames) Mixins.addConfiguration(configName);
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        IMixinTransformer transformer = service.transformerFactory.createTransformer();
        MixinExtrasBootstrap.init();

        // Superclasses first, as a class loader would meet them.
        Map<String, Integer> depths = new HashMap<>();
        for (String target : mixinsByTarget.keySet()) depths.put(target, depth(service, target));
        List<String> order = new ArrayList<>(mixinsByTarget.keySet());
        order.sort(Comparator.comparing((String t) -> depths.get(t)).thenComparing(t -> t));

        for (String target : order) {
            Path file = classes.resolve(target.replace('.', '/') + ".class");
            if (!Files.isRegularFile(file)) throw new IllegalStateException("Mixin target " + target + " is not in " + classes);
            byte[] bytes = Files.readAllBytes(file);
            List<String> mixins = mixinsByTarget.get(target);
            Set<String> before = merged(bytes);
            if (!before.isEmpty()) {
                // Not recompiled since an earlier weave: it must already hold every mixin.
                if (!before.containsAll(mixins)) throw new IllegalStateException(target + " was woven without some of " + mixins + "; rebuild with mvn clean");
                System.out.println("[mixin weave] " + target + " is already mixed in");
                continue;
            }
            byte[] result = transformer.transformClassBytes(target, target, bytes);
            Set<String> applied = merged(result);
            for (String mixin : mixins) {
                if (!applied.contains(mixin)) throw new IllegalStateException("Mixin " + mixin + " was not applied to " + target);
            }
            Files.write(file, result);
            System.out.println("[mixin weave] " + target + " <- " + String.join(", ", mixins));
        }
    }

    private static ClassNode read(byte[] bytes) {
        ClassNode node = new ClassNode();
        new ClassReader(bytes).accept(node, ClassReader.SKIP_CODE);
        return node;
    }

    /** The binary names in the {@code @Mixin} annotation's {@code value} and {@code targets}. */
    private static List<String> targets(ClassNode mixin) {
        List<String> out = new ArrayList<>();
        if (mixin.invisibleAnnotations == null) return out;
        for (AnnotationNode a : mixin.invisibleAnnotations) {
            if (!a.desc.equals(MIXIN) || a.values == null) continue;
            for (int i = 0; i < a.values.size(); i += 2) {
                Object value = a.values.get(i + 1);
                if (!(value instanceof List<?> list)) continue;
                for (Object t : list) out.add(t instanceof Type type ? type.getClassName() : ((String) t).replace('/', '.'));
            }
        }
        return out;
    }

    /** The mixins whose members a weave merged into the class (none before the weave). */
    private static Set<String> merged(byte[] target) {
        Set<String> out = new HashSet<>();
        for (MethodNode m : read(target).methods) {
            if (m.visibleAnnotations == null) continue;
            for (AnnotationNode a : m.visibleAnnotations) {
                if (!a.desc.equals(MIXIN_MERGED)) continue;
                for (int i = 0; i < a.values.size(); i += 2) if (a.values.get(i).equals("mixin")) out.add((String) a.values.get(i + 1));
            }
        }
        return out;
    }

    private static int depth(AotMixinService service, String name) throws Exception {
        int depth = 0;
        for (String n = name; n != null; n = service.getClassNode(n).superName) depth++;
        return depth;
    }
}
