// Stands in for Cytoscape's host program: its main window, the CySwingApplication service
// (org.cytoscape.application.swing.CySwingApplication), with the menus of the registered CyActions,
// the Layout menu of the registered CyLayoutAlgorithms, the CytoPanels and the network view.
package cytoscape.stub.host;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

import org.cytoscape.application.swing.CyAction;
import org.cytoscape.application.swing.CySwingApplication;
import org.cytoscape.application.swing.CytoPanelComponent;
import org.cytoscape.application.swing.CytoPanelName;
import org.cytoscape.view.layout.CyLayoutAlgorithm;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Follows the services registered in the host's framework: a CyAction becomes an item of the menu
 * its preferred-menu path names ("Apps.AllegroLayout.Help" is Apps > AllegroLayout > Help), a
 * CyLayoutAlgorithm an item of the Layout menu, a CytoPanelComponent a tab at the side it names.
 * Closing the window stops the host.
 */
public final class HostWindow extends JFrame implements CySwingApplication {
    private final Host host;
    private final JMenuBar menuBar = new JMenuBar();
    public final JMenu layoutMenu = new JMenu("Layout");
    public final NetworkPanel networkPanel;
    private final Map<CyAction, JMenuItem> actionItems = new HashMap<>();
    private final Map<CytoPanelName, JTabbedPane> cytoPanels = new EnumMap<>(CytoPanelName.class);
    private final ServiceTracker<CyLayoutAlgorithm, CyLayoutAlgorithm> layouts;

    HostWindow(Host host) {
        super("Cytoscape");
        this.host = host;
        JMenu file = new JMenu("File");
        file.add("Cancel Tasks").addActionListener(e -> host.taskManager.cancel());
        file.add("Exit").addActionListener(e -> dispatchEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING)));
        menuBar.add(file);
        menuBar.add(layoutMenu);
        setJMenuBar(menuBar);
        networkPanel = new NetworkPanel(host);
        add(networkPanel, BorderLayout.CENTER);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                new Thread(() -> {
                    try {
                        host.stop();
                    } catch (Exception x) {
                        x.printStackTrace(System.out);
                    }
                }, "stop").start();
            }
        });
        setSize(1280, 860);
        setVisible(true);

        track(CyAction.class, this::addAction, this::removeAction);
        track(CytoPanelComponent.class, this::addCytoPanelComponent, this::removeCytoPanelComponent);
        layouts = track(CyLayoutAlgorithm.class, a -> updateLayoutMenu(), a -> updateLayoutMenu());
    }

    @Override
    public JFrame getJFrame() {
        return this;
    }

    /** Calls add and remove on the event thread as services of that type come and go. */
    private <S> ServiceTracker<S, S> track(Class<S> type, java.util.function.Consumer<S> add, java.util.function.Consumer<S> remove) {
        ServiceTracker<S, S> tracker = new ServiceTracker<S, S>(host.context, type, null) {
            @Override
            public S addingService(ServiceReference<S> ref) {
                S service = super.addingService(ref);
                SwingUtilities.invokeLater(() -> add.accept(service));
                return service;
            }

            @Override
            public void removedService(ServiceReference<S> ref, S service) {
                SwingUtilities.invokeLater(() -> remove.accept(service));
                super.removedService(ref, service);
            }
        };
        tracker.open();
        return tracker;
    }

    /** The menu at the dotted path, made when missing; each new menu refreshes its action items when opened. */
    public JMenu menu(String path) {
        JMenu menu = null;
        for (String name : path.split("\\.")) {
            JMenu found = null;
            Component[] items = menu == null ? menuBar.getComponents() : menu.getMenuComponents();
            for (Component c : items)
                if (c instanceof JMenu && name.equals(((JMenu) c).getText())) found = (JMenu) c;
            if (found == null) {
                found = new JMenu(name);
                found.addMenuListener(refresher);
                if (menu == null) menuBar.add(found);
                else menu.add(found);
            }
            menu = found;
        }
        return menu;
    }

    /** An action's name may change after it was added (as a licence title does), so items are renamed when shown. */
    private final MenuListener refresher = new MenuListener() {
        @Override
        public void menuSelected(MenuEvent e) {
            for (Map.Entry<CyAction, JMenuItem> entry : actionItems.entrySet()) {
                entry.getValue().setText(entry.getKey().getName());
                entry.getValue().setEnabled(entry.getKey().isEnabled());
            }
        }

        @Override
        public void menuDeselected(MenuEvent e) {
        }

        @Override
        public void menuCanceled(MenuEvent e) {
        }
    };

    /** Placed after the items whose menu gravity is not higher; the item takes name, icon and click from the action. */
    private void addAction(CyAction action) {
        JMenu menu = menu(action.getPreferredMenu());
        JMenuItem item = new JMenuItem(action);
        item.putClientProperty("gravity", action.getMenuGravity());
        int index = 0;
        for (Component c : menu.getMenuComponents()) {
            Object gravity = ((javax.swing.JComponent) c).getClientProperty("gravity");
            if (gravity != null && (Float) gravity > action.getMenuGravity()) break;
            index++;
        }
        menu.insert(item, index);
        actionItems.put(action, item);
    }

    /** Menus left empty go too. */
    private void removeAction(CyAction action) {
        JMenuItem item = actionItems.remove(action);
        if (item == null) return;
        Component child = item;
        JPopupMenu popup = (JPopupMenu) item.getParent();
        while (popup != null) {
            JMenu menu = (JMenu) popup.getInvoker();
            menu.remove(child);
            if (menu.getItemCount() > 0) break;
            child = menu;
            popup = menu.getParent() instanceof JPopupMenu ? (JPopupMenu) menu.getParent() : null;
            if (popup == null) menuBar.remove(menu);
        }
        menuBar.revalidate();
        menuBar.repaint();
    }

    private static boolean isTrue(ServiceReference<?> ref, String key) {
        return "true".equals(String.valueOf(ref.getProperty(key)));
    }

    private static double gravity(ServiceReference<?> ref) {
        try {
            return Double.parseDouble(String.valueOf(ref.getProperty("menuGravity")));
        } catch (NumberFormatException e) {
            return Double.MAX_VALUE;
        }
    }

    private void addLayoutSeparator() {
        int n = layoutMenu.getMenuComponentCount();
        if (n > 0 && !(layoutMenu.getMenuComponent(n - 1) instanceof JPopupMenu.Separator)) layoutMenu.addSeparator();
    }

    /** Rebuilt from all registered algorithms: ordered by menuGravity, titled by the "title" property (else toString). */
    private void updateLayoutMenu() {
        layoutMenu.removeAll();
        ServiceReference<CyLayoutAlgorithm>[] refs = layouts.getServiceReferences();
        if (refs == null) return;
        Arrays.sort(refs, Comparator.comparingDouble(HostWindow::gravity));
        for (ServiceReference<CyLayoutAlgorithm> ref : refs) {
            CyLayoutAlgorithm algorithm = layouts.getService(ref);
            if (algorithm == null) continue;
            if (isTrue(ref, "insertSeparatorBefore")) addLayoutSeparator();
            Object title = ref.getProperty("title");
            layoutMenu.add(title != null ? title.toString() : algorithm.toString()).addActionListener(e -> host.runLayout(algorithm));
            if (isTrue(ref, "insertSeparatorAfter")) addLayoutSeparator();
        }
    }

    private void addCytoPanelComponent(CytoPanelComponent panel) {
        JTabbedPane tabs = cytoPanels.computeIfAbsent(panel.getCytoPanelName(), name -> {
            JTabbedPane t = new JTabbedPane();
            add(t, name == CytoPanelName.WEST ? BorderLayout.WEST : name == CytoPanelName.EAST ? BorderLayout.EAST : BorderLayout.SOUTH);
            return t;
        });
        tabs.addTab(panel.getTitle(), panel.getIcon(), panel.getComponent());
        getContentPane().revalidate();
    }

    private void removeCytoPanelComponent(CytoPanelComponent panel) {
        JTabbedPane tabs = cytoPanels.get(panel.getCytoPanelName());
        if (tabs == null) return;
        tabs.remove(panel.getComponent());
        if (tabs.getTabCount() == 0) remove(cytoPanels.remove(panel.getCytoPanelName()));
        getContentPane().revalidate();
    }
}
