// Stand-in for Fabric Loader: the Mixin service of the ahead-of-time weave; class bytes come from the class path.
package net.fabricmc.loader.impl.mixin;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.launch.platform.container.ContainerHandleVirtual;
import org.spongepowered.asm.launch.platform.container.IContainerHandle;
import org.spongepowered.asm.logging.ILogger;
import org.spongepowered.asm.logging.LoggerAdapterConsole;
import org.spongepowered.asm.mixin.transformer.IMixinTransformerFactory;
import org.spongepowered.asm.service.IClassBytecodeProvider;
import org.spongepowered.asm.service.IClassProvider;
import org.spongepowered.asm.service.IClassTracker;
import org.spongepowered.asm.service.IMixinAuditTrail;
import org.spongepowered.asm.service.IMixinInternal;
import org.spongepowered.asm.service.ITransformerProvider;
import org.spongepowered.asm.service.MixinServiceAbstract;

public class AotMixinService extends MixinServiceAbstract implements IClassProvider, IClassBytecodeProvider {
    private final ClassLoader loader = AotMixinService.class.getClassLoader();
    /** Mixin config texts served in place of the class path's copies, by resource name. */
    final Map<String, String> configs = new HashMap<>();
    IMixinTransformerFactory transformerFactory;

    @Override
    public String getName() { return "Fabric stand-in (ahead of time)"; }

    @Override
    public boolean isValid() { return true; }

    @Override
    public void offer(IMixinInternal internal) {
        if (internal instanceof IMixinTransformerFactory factory) transformerFactory = factory;
        super.offer(internal);
    }

    @Override
    public IClassProvider getClassProvider() { return this; }

    @Override
    public IClassBytecodeProvider getBytecodeProvider() { return this; }

    @Override
    public ITransformerProvider getTransformerProvider() { return null; }

    @Override
    public IClassTracker getClassTracker() { return null; }

    @Override
    public IMixinAuditTrail getAuditTrail() { return null; }

    @Override
    public Collection<String> getPlatformAgents() { return List.of(); }

    @Override
    public IContainerHandle getPrimaryContainer() { return new ContainerHandleVirtual(getName()); }

    @Override
    public InputStream getResourceAsStream(String name) {
        String config = configs.get(name);
        // A text put in configs wins over the class path's file of the same name, so Mixin reads
        // the weave's filtered config.
        return config != null ? new ByteArrayInputStream(config.getBytes(StandardCharsets.UTF_8)) : loader.getResourceAsStream(name);
    }

    /** Warnings and errors go to the console, where the build shows them. */
    @Override
    protected ILogger createLogger(String name) { return new LoggerAdapterConsole(name); }

    @Override
    public URL[] getClassPath() { return new URL[0]; }

    @Override
    public Class<?> findClass(String name) throws ClassNotFoundException { return Class.forName(name, true, loader); }

    @Override
    public Class<?> findClass(String name, boolean initialize) throws ClassNotFoundException { return Class.forName(name, initialize, loader); }

    @Override
    public Class<?> findAgentClass(String name, boolean initialize) throws ClassNotFoundException { return Class.forName(name, initialize, loader); }

    @Override
    public ClassNode getClassNode(String name) throws ClassNotFoundException, IOException { return getClassNode(name, true); }

    @Override
    public ClassNode getClassNode(String name, boolean runTransformers) throws ClassNotFoundException, IOException {
        return getClassNode(name, runTransformers, 0);
    }

    /** Reads the class file as it is now on the class path (no other transformers run here). */
    @Override
    public ClassNode getClassNode(String name, boolean runTransformers, int readerFlags) throws ClassNotFoundException, IOException {
        try (InputStream in = loader.getResourceAsStream(name.replace('.', '/') + ".class")) {
            if (in == null) throw new ClassNotFoundException(name);
            ClassNode node = new ClassNode();
            new ClassReader(in).accept(node, readerFlags);
            return node;
        }
    }
}
