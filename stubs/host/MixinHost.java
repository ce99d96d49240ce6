// Stand-in for Fabric Loader's mixin service: tells sponge-mixin where the game's classes and their bytes come from.
package host;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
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
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.mixin.transformer.IMixinTransformerFactory;
import org.spongepowered.asm.service.IClassBytecodeProvider;
import org.spongepowered.asm.service.IClassProvider;
import org.spongepowered.asm.service.IClassTracker;
import org.spongepowered.asm.service.IGlobalPropertyService;
import org.spongepowered.asm.service.IMixinAuditTrail;
import org.spongepowered.asm.service.IMixinInternal;
import org.spongepowered.asm.service.IMixinService;
import org.spongepowered.asm.service.IPropertyKey;
import org.spongepowered.asm.service.ITransformerProvider;
import org.spongepowered.asm.util.ReEntranceLock;

/** The mixin service (found through META-INF/services): the client side, classes from {@link GameLoader}. */
public final class MixinHost implements IMixinService, IClassProvider, IClassBytecodeProvider, IClassTracker {
	static GameLoader game;
	/** Handed over by the library when it bootstraps ({@link #offer}). */
	static IMixinTransformer transformer;

	private final ReEntranceLock lock = new ReEntranceLock(1);
	private final Map<String, ILogger> loggers = new HashMap<>();

	@Override public String getName() { return "Jalsatro host"; }
	@Override public boolean isValid() { return true; }
	@Override public void prepare() {}
	@Override public MixinEnvironment.Phase getInitialPhase() { return MixinEnvironment.Phase.PREINIT; }

	@Override
	public void offer(IMixinInternal internal) {
		if (internal instanceof IMixinTransformerFactory f) transformer = f.createTransformer();
	}

	@Override public void init() {}
	@Override public void beginPhase() {}
	@Override public void checkEnv(Object bootSource) {}
	@Override public ReEntranceLock getReEntranceLock() { return lock; }
	@Override public IClassProvider getClassProvider() { return this; }
	@Override public IClassBytecodeProvider getBytecodeProvider() { return this; }
	@Override public ITransformerProvider getTransformerProvider() { return null; }
	@Override public IClassTracker getClassTracker() { return this; }
	@Override public IMixinAuditTrail getAuditTrail() { return null; }
	@Override public Collection<String> getPlatformAgents() { return List.of(); }
	@Override public IContainerHandle getPrimaryContainer() { return new ContainerHandleVirtual("jalsatro-host"); }
	@Override public Collection<IContainerHandle> getMixinContainers() { return List.of(); }
	@Override public InputStream getResourceAsStream(String name) { return MixinHost.class.getClassLoader().getResourceAsStream(name); }
	/**
	 * A fixed side: this stub always reports CLIENT, whereas Fabric Loader's service reports the
	 * side of the environment it was launched in.
	 */
	@Override public String getSideName() { return "CLIENT"; }
	@Override public MixinEnvironment.CompatibilityLevel getMinCompatibilityLevel() { return null; }
	@Override public MixinEnvironment.CompatibilityLevel getMaxCompatibilityLevel() { return null; }

	@Override
	public synchronized ILogger getLogger(String name) {
		return loggers.computeIfAbsent(name, LoggerAdapterConsole::new);
	}

	// IClassProvider
	@Override public URL[] getClassPath() { return new URL[0]; }
	@Override public Class<?> findClass(String name) throws ClassNotFoundException { return Class.forName(name, true, game); }
	@Override public Class<?> findClass(String name, boolean init) throws ClassNotFoundException { return Class.forName(name, init, game); }
	@Override public Class<?> findAgentClass(String name, boolean init) throws ClassNotFoundException { return Class.forName(name, init, MixinHost.class.getClassLoader()); }

	// IClassBytecodeProvider: the untransformed class file
	@Override public ClassNode getClassNode(String name) throws ClassNotFoundException, IOException { return getClassNode(name, true); }
	@Override public ClassNode getClassNode(String name, boolean runTransformers) throws ClassNotFoundException, IOException { return getClassNode(name, runTransformers, ClassReader.EXPAND_FRAMES); }

	@Override
	public ClassNode getClassNode(String name, boolean runTransformers, int readerFlags) throws ClassNotFoundException, IOException {
		// The runTransformers argument is ignored, so even when it is true the bytes are the class
		// file as found on the class path; Fabric Loader's service passes that flag on to its own
		// byte lookup.
		byte[] b = GameLoader.bytes(MixinHost.class.getClassLoader(), name.replace('/', '.'));
		if (b == null) throw new ClassNotFoundException(name);
		ClassNode node = new ClassNode();
		new ClassReader(b).accept(node, readerFlags);
		return node;
	}

	// IClassTracker
	@Override public void registerInvalidClass(String name) {}
	@Override public boolean isClassLoaded(String name) { return game.isLoaded(name); }
	@Override public String getClassRestrictions(String name) { return ""; }

	/** The library's global properties (its blackboard), kept in a map. */
	public static final class Properties implements IGlobalPropertyService {
		private record Key(String name) implements IPropertyKey {
		}

		private static final Map<IPropertyKey, Object> values = new HashMap<>();

		@Override public IPropertyKey resolveKey(String name) { return new Key(name); }
		@SuppressWarnings("unchecked") @Override public <T> T getProperty(IPropertyKey key) { return (T) values.get(key); }
		@Override public void setProperty(IPropertyKey key, Object value) { values.put(key, value); }
		@SuppressWarnings("unchecked") @Override public <T> T getProperty(IPropertyKey key, T def) { return (T) values.getOrDefault(key, def); }
		@Override public String getPropertyString(IPropertyKey key, String def) { Object v = values.get(key); return v == null ? def : v.toString(); }
	}
}
