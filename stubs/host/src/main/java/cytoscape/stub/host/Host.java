// Stands in for Cytoscape's host program: its Karaf/Felix framework, the host services it registers
// (CySwingApplication, DialogTaskManager, OpenBrowser, UndoSupport, CyApplicationManager,
// VisualMappingManager, CyNetworkViewManager), the events it fires to listeners, and SIF network loading.
package cytoscape.stub.host;

import static org.cytoscape.view.presentation.property.BasicVisualLexicon.NODE_SELECTED;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Stream;

import javax.swing.SwingUtilities;

import cytoscape.stub.model.StubNetwork;
import cytoscape.stub.model.StubNetworkView;
import cytoscape.stub.model.StubNetworkViewManager;
import org.cytoscape.application.CyApplicationManager;
import org.cytoscape.application.events.SetCurrentNetworkViewEvent;
import org.cytoscape.application.swing.CySwingApplication;
import org.cytoscape.event.AbstractCyEvent;
import org.cytoscape.model.CyEdge;
import org.cytoscape.model.CyNetwork;
import org.cytoscape.model.CyNode;
import org.cytoscape.util.swing.OpenBrowser;
import org.cytoscape.view.layout.CyLayoutAlgorithm;
import org.cytoscape.view.model.CyNetworkView;
import org.cytoscape.view.model.CyNetworkViewManager;
import org.cytoscape.view.model.View;
import org.cytoscape.view.model.events.NetworkViewDestroyedEvent;
import org.cytoscape.view.vizmap.VisualMappingManager;
import org.cytoscape.view.vizmap.VisualStyle;
import org.cytoscape.view.vizmap.events.VisualStyleSetEvent;
import org.cytoscape.work.swing.DialogTaskManager;
import org.cytoscape.work.undo.AbstractCyEdit;
import org.cytoscape.work.undo.UndoSupport;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

/**
 * start runs the framework with the host services registered in the system bundle and the window
 * shown; installAndStart then starts an app bundle in it, as Cytoscape does. Framework properties
 * come from {@code <karaf.base>/etc/custom.properties}, and karaf.base is one of them.
 */
public final class Host {
    public final Framework framework;
    /** The system bundle's context: the host's services are registered and looked up there. */
    public final BundleContext context;
    public final HostWindow window;
    public final HostTaskManager taskManager = new HostTaskManager();
    /** What UndoSupport was given, in order. */
    public final List<AbstractCyEdit> edits = new CopyOnWriteArrayList<>();
    /** What OpenBrowser was asked to open, in order. */
    public final List<String> openedUrls = new CopyOnWriteArrayList<>();
    public final StubNetworkViewManager viewManager = new StubNetworkViewManager();
    /** The one style that every view has. */
    public final VisualStyle style = new VisualStyle() {};
    private volatile CyNetworkView currentView;
    public final CyApplicationManager applicationManager = () -> currentView;
    public final VisualMappingManager visualMappingManager = view -> style;
    public final OpenBrowser openBrowser = url -> {
        System.out.println("[browser] " + url);
        openedUrls.add(url);
        return true;
    };
    public final UndoSupport undoSupport = edit -> {
        System.out.println("[undo] " + edit.getPresentationName());
        edits.add(edit);
    };

    private final Path storage;
    private final AtomicBoolean stopping = new AtomicBoolean();
    private final CountDownLatch stopped = new CountDownLatch(1);

    private Host(File karafBase) throws Exception {
        Map<String, String> config = new HashMap<>();
        File customProperties = new File(karafBase, "etc" + File.separator + "custom.properties");
        if (customProperties.isFile()) {
            Properties custom = new Properties();
            try (InputStream in = new FileInputStream(customProperties)) {
                custom.load(in);
            }
            for (String key : custom.stringPropertyNames())
                config.put(key, custom.getProperty(key));
        } else System.out.println("[host] no " + customProperties);
        config.put("karaf.base", karafBase.getAbsolutePath());
        storage = Files.createTempDirectory("cytoscape-stub-host");
        config.put(Constants.FRAMEWORK_STORAGE, storage.toString());
        config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
        Set<String> packages = standInPackages(CyNetwork.class);
        packages.addAll(standInPackages(com.license4j.License.class));
        config.merge(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, String.join(",", packages) + ",org.slf4j;version=1.7.36", (a, b) -> a + "," + b);

        framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(config);
        framework.start();
        context = framework.getBundleContext();

        HostWindow[] created = new HostWindow[1];
        SwingUtilities.invokeAndWait(() -> created[0] = new HostWindow(this));
        window = created[0];
        context.registerService(CySwingApplication.class, window, null);
        context.registerService(DialogTaskManager.class, taskManager, null);
        context.registerService(OpenBrowser.class, openBrowser, null);
        context.registerService(UndoSupport.class, undoSupport, null);
        context.registerService(CyApplicationManager.class, applicationManager, null);
        context.registerService(VisualMappingManager.class, visualMappingManager, null);
        context.registerService(CyNetworkViewManager.class, viewManager, null);
    }

    /** The framework with the host services and the window, no app bundle and no network yet. */
    public static Host start(File karafBase) throws Exception {
        return new Host(karafBase);
    }

    /** As start(karafBase), then installs and starts the bundle. */
    public static Host start(File bundleJar, File karafBase) throws Exception {
        Host host = start(karafBase);
        host.installAndStart(bundleJar);
        return host;
    }

    public Bundle installAndStart(File bundleJar) throws Exception {
        Bundle bundle = context.installBundle(bundleJar.toURI().toString());
        System.out.println("[host] starting " + bundle.getSymbolicName() + " " + bundle.getVersion());
        bundle.start();
        return bundle;
    }

    /** The org.cytoscape.* and com.license4j packages found where the class was loaded from. */
    private static Set<String> standInPackages(Class<?> c) throws Exception {
        Set<String> packages = new TreeSet<>();
        Path root = Paths.get(c.getProtectionDomain().getCodeSource().getLocation().toURI());
        try (FileSystem jar = Files.isDirectory(root) ? null : FileSystems.newFileSystem(root, (ClassLoader) null)) {
            Path base = jar == null ? root : jar.getPath("/");
            try (Stream<Path> files = Files.walk(base)) {
                files.filter(p -> p.toString().endsWith(".class")).forEach(p -> {
                    Path dir = base.relativize(p).getParent();
                    String name = dir == null ? "" : dir.toString().replace(dir.getFileSystem().getSeparator(), ".");
                    if (name.startsWith("org.cytoscape.") || name.startsWith("com.license4j")) packages.add(name);
                });
            }
        }
        return packages;
    }

    /** The registered services of that type. */
    public <S> List<S> services(Class<S> type) throws Exception {
        List<S> services = new ArrayList<>();
        for (ServiceReference<S> ref : context.getServiceReferences(type, null))
            services.add(context.getService(ref));
        return services;
    }

    /** Waits until at least count services of that type are registered; false if the time ran out first. */
    public boolean awaitServices(Class<?> type, int count, long timeoutMillis) throws Exception {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (context.getServiceReferences(type, null).size() < count) {
            if (System.currentTimeMillis() > end) return false;
            Thread.sleep(50);
        }
        return true;
    }

    /** Gives the event to every registered listener of its kind, as Cytoscape's event helper does. */
    public void fire(AbstractCyEvent<?> event) throws Exception {
        Class<?> type = event.getListenerClass();
        ServiceReference<?>[] refs = context.getServiceReferences(type.getName(), null);
        if (refs == null) return;
        Method handleEvent = type.getMethod("handleEvent", event.getClass());
        for (ServiceReference<?> ref : refs) {
            Object listener = context.getService(ref);
            try {
                if (listener != null) handleEvent.invoke(listener, event);
            } catch (InvocationTargetException e) {
                System.out.println("[error] " + type.getSimpleName() + " failed on " + event.getClass().getSimpleName());
                e.getCause().printStackTrace(System.out);
            } finally {
                context.ungetService(ref);
            }
        }
    }

    public CyNetworkView getCurrentNetworkView() {
        return currentView;
    }

    public void setCurrentNetworkView(CyNetworkView view) throws Exception {
        currentView = view;
        System.out.println("[host] current view: " + (view == null ? "none" : view.getModel()));
        fire(new SetCurrentNetworkViewEvent(applicationManager, view));
    }

    /** Reads a SIF file (lines "source relation target..." or a lone "source") into a network. */
    public static StubNetwork readSif(File sif) throws IOException {
        StubNetwork network = new StubNetwork(sif.getName());
        network.getDefaultEdgeTable().createColumn("interaction", String.class, false);
        Map<String, CyNode> nodes = new HashMap<>();
        for (String line : Files.readAllLines(sif.toPath())) {
            List<String> tokens = new ArrayList<>();
            for (String token : line.split(line.contains("\t") ? "\t" : " "))
                if (!token.trim().isEmpty()) tokens.add(token.trim());
            for (int i = 0; i < tokens.size(); i = i == 0 ? 2 : i + 1)
                nodes.computeIfAbsent(tokens.get(i), name -> {
                    CyNode node = network.addNode();
                    network.getRow(node).set(CyNetwork.NAME, name);
                    return node;
                });
            for (int i = 2; i < tokens.size(); i++) {
                CyEdge edge = network.addEdge(nodes.get(tokens.get(0)), nodes.get(tokens.get(i)), true);
                network.getRow(edge).set(CyNetwork.NAME, tokens.get(0) + " (" + tokens.get(1) + ") " + tokens.get(i));
                network.getRow(edge).set("interaction", tokens.get(1));
            }
        }
        return network;
    }

    /** Loads the SIF file into a new view and makes it the current one. */
    public StubNetworkView loadNetwork(File sif) throws Exception {
        return addNetworkView(readSif(sif));
    }

    /** Makes a view of the network (nodes on a grid), applies the style to it and makes it the current view. */
    public StubNetworkView addNetworkView(CyNetwork network) throws Exception {
        StubNetworkView view = new StubNetworkView(network);
        viewManager.addNetworkView(view);
        System.out.println("[host] view of " + network + ": " + network.getNodeList().size() + " nodes, " + network.getEdgeList().size() + " edges");
        fire(new VisualStyleSetEvent(visualMappingManager, style, view));
        setCurrentNetworkView(view);
        return view;
    }

    public void destroyNetworkView(CyNetworkView view) throws Exception {
        viewManager.destroyNetworkView(view);
        if (view == currentView) setCurrentNetworkView(null);
        fire(new NetworkViewDestroyedEvent(viewManager));
    }

    /** Runs the layout on the current view with its default context, on the selected nodes (none selected: an empty set). */
    public void runLayout(CyLayoutAlgorithm algorithm) {
        CyNetworkView view = currentView;
        if (view == null) {
            System.out.println("[layout] no current network view");
            return;
        }
        Set<View<CyNode>> nodes = new HashSet<>();
        for (View<CyNode> nv : view.getNodeViews())
            if (nv.getVisualProperty(NODE_SELECTED)) nodes.add(nv);
        System.out.println("[layout] " + algorithm + " on " + (nodes.isEmpty() ? "all" : nodes.size() + " selected") + " nodes");
        taskManager.execute(algorithm.createTaskIterator(view, algorithm.getDefaultLayoutContext(), nodes, null));
    }

    /** Disposes the views, stops the framework (and so the bundles), closes the window. Runs once. */
    public void stop() throws Exception {
        if (!stopping.compareAndSet(false, true)) return;
        try {
            for (CyNetworkView view : viewManager.getNetworkViews())
                destroyNetworkView(view);
            framework.stop();
            framework.waitForStop(30000);
            taskManager.shutdown();
            SwingUtilities.invokeLater(window::dispose);
            try (Stream<Path> files = Files.walk(storage)) {
                files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
            System.out.println("[host] stopped");
        } finally {
            stopped.countDown();
        }
    }

    public void awaitStop() throws InterruptedException {
        stopped.await();
    }
}
