// Stands in for Cytoscape's host program: its start, which loads a network and starts the app's bundle.
package cytoscape.stub.host;

import java.io.File;

import org.cytoscape.application.events.SetCurrentNetworkViewListener;
import org.cytoscape.view.model.CyNetworkView;

/** Arguments: {@code <bundle jar> <network.sif> [karaf.base]}; karaf.base defaults to stubs/host/karaf. */
public final class Main {
    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: cytoscape.stub.host.Main <bundle jar> <network.sif> [karaf.base]");
            System.exit(2);
        }
        Host host = Host.start(new File(args.length > 2 ? args[2] : "stubs/host/karaf"));
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                host.stop();
            } catch (Exception e) {
                e.printStackTrace(System.out);
            }
        }));
        CyNetworkView view = host.loadNetwork(new File(args[1]));
        try {
            host.installAndStart(new File(args[0]));
            // The app registers its listeners after its start returns; the view is made current again once they are there.
            if (host.awaitServices(SetCurrentNetworkViewListener.class, 1, 60000)) host.setCurrentNetworkView(view);
        } catch (Exception e) {
            e.printStackTrace(System.out);
        }
        host.awaitStop();
        System.exit(0);
    }
}
