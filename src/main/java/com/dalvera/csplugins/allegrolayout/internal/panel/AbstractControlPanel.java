package com.dalvera.csplugins.allegrolayout.internal.panel;

import com.dalvera.csplugins.allegrolayout.internal.layout.ComponentProcessing;
import com.dalvera.csplugins.allegrolayout.internal.layout.ComponentProcessing$;
import com.dalvera.csplugins.allegrolayout.internal.layout.GravityType;
import com.dalvera.csplugins.allegrolayout.internal.layout.GravityType$;
import com.dalvera.csplugins.allegrolayout.internal.layout.blocking.LayoutAlgorithm;
import com.dalvera.csplugins.allegrolayout.internal.resources.package$;
import com.dalvera.graph.layout.force.Device;
import com.dalvera.graph.layout.force.WeightNormalizer;
import com.dalvera.graph.layout.force.WeightNormalizer$;

import java.awt.Color;
import java.awt.Font;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;
import javax.swing.border.TitledBorder;

public class AbstractControlPanel {
    protected JPanel panel;
    protected JFormattedTextField scaleTextField;
    protected JSlider scaleSlider;
    protected JSlider gravitySlider;
    protected JFormattedTextField gravityTextField;
    protected JButton runStopButton;
    protected JCheckBox randomPosCheckBox;
    protected JCheckBox noOverlapCheckBox;
    protected JFormattedTextField maxIterationsTextField;
    protected JComboBox weightMethodComboBox;
    protected JFormattedTextField weightFloorTextField;
    protected JFormattedTextField weightCeilTextField;
    protected JComboBox edgeAttributeComboBox;
    protected JComboBox layoutComboBox;
    protected JComboBox deviceComboBox;
    protected JFormattedTextField defaultWeightTextField;
    protected JCheckBox selectedNodesOnlyCheckBox;
    protected JTabbedPane settingTabbedPane;
    protected JButton resetAlgorithmSettingButton;
    protected JButton resetWeightSettingButton;
    protected JFormattedTextField minNormWeightTextField;
    protected JFormattedTextField maxNormWeightTextField;
    protected JCheckBox normalizedWeightCheckBox;
    protected JComboBox componentsProcessingComboBox;
    protected JComboBox layoutModeComboBox;
    protected JCheckBox componentsSortingCheckBox;
    protected JComboBox gravityTypeComboBox;
    protected JCheckBox noOverlapIterationCheckBox;
    protected JPanel nonInteractiveModeSettings;
    protected JPanel interactiveModeSettings;

    private boolean runButton = true;

    public AbstractControlPanel(LayoutAlgorithm[] layoutAlgorithms, Device[] devices) {
        $$$setupUI$$$();

        for (LayoutAlgorithm algo: layoutAlgorithms) {
            layoutComboBox.addItem(algo);
        }
        for (Device dev: devices) {
            deviceComboBox.addItem(dev);
        }
        for (WeightNormalizer norm: WeightNormalizer$.MODULE$.asJavaList()) {
            weightMethodComboBox.addItem(norm);
        }
        for (LayoutMode mode: LayoutMode$.MODULE$.asJavaList()) {
            layoutModeComboBox.addItem(mode);
        }
        for (ComponentProcessing proc: ComponentProcessing$.MODULE$.asJavaList()) {
            componentsProcessingComboBox.addItem(proc);
        }
        for (GravityType gt: GravityType$.MODULE$.typeAsJavaList() ) {
            gravityTypeComboBox.addItem(gt);
        }

        nonInteractiveModeSettings.setVisible(selectedLayoutMode() != LayoutMode.Interactive$.MODULE$);
        interactiveModeSettings.setVisible(selectedLayoutMode() == LayoutMode.Interactive$.MODULE$);

        setEdgeAttributes(new String[] {});
        updateRunButton(true);
    }

    protected Device selectedDevice() {
        return (Device) deviceComboBox.getSelectedItem();
    }

    protected LayoutAlgorithm selectedLayoutAlgorithm() {
        return (LayoutAlgorithm) layoutComboBox.getSelectedItem();
    }

    protected LayoutMode selectedLayoutMode() {
        return (LayoutMode) layoutModeComboBox.getSelectedItem();
    }

    protected WeightNormalizer selectedWeightNormalizer() {
        return (WeightNormalizer) weightMethodComboBox.getSelectedItem();
    }

    protected ComponentProcessing selectedComponentProcessing() {
        return (ComponentProcessing) componentsProcessingComboBox.getSelectedItem();
    }

    protected GravityType selectedGravityType() {
        return (GravityType) gravityTypeComboBox.getSelectedItem();
    }

    protected void updateRunButton(boolean setToRun) {
        if (setToRun) {
            runStopButton.setText("Run");
            runStopButton.setForeground(Color.BLACK);
            runStopButton.setIcon(package$.MODULE$.iconRun());
            runButton = true;
        } else {
            runStopButton.setText("Stop");
            runStopButton.setForeground(new Color(232, 125, 55));
            runStopButton.setIcon(package$.MODULE$.iconStop());
            runButton = false;
        }
    }

    protected boolean isRunButton() {
        return runButton;
    }

    protected void setEdgeAttributes(String[] attrs) {
        edgeAttributeComboBox.removeAllItems();
        edgeAttributeComboBox.addItem("(none)");

        for (String attr: attrs) {
            edgeAttributeComboBox.addItem(attr);
        }
    }

    /**
     * Method generated by IntelliJ IDEA GUI Designer
     * >>> IMPORTANT!! <<<
     * DO NOT edit this method OR call it in your code!
     *
     * @noinspection ALL
     */
    private void $$$setupUI$$$() {
        panel = new JPanel();
        panel.setLayout(new com.jgoodies.forms.layout.FormLayout("fill:p:grow",
                "center:3dlu:noGrow,top:3dlu:noGrow,top:m:noGrow,top:3dlu:noGrow,top:m:noGrow,top:3dlu:noGrow,top:m:noGrow,top:3dlu:noGrow,top:m:grow"));
        final JPanel panel1 = new JPanel();
        panel1.setLayout(new com.jgoodies.forms.layout.FormLayout("fill:37px:noGrow,fill:min(m;30dlu):noGrow,fill:p:grow,fill:m:noGrow,center:m:noGrow,fill:8px:noGrow",
                "fill:m:noGrow,top:3dlu:noGrow,fill:max(d;4px):noGrow,top:3dlu:noGrow,fill:max(d;4px):noGrow,top:3dlu:noGrow,center:max(d;4px):noGrow"));
        final com.jgoodies.forms.layout.CellConstraints cc = new com.jgoodies.forms.layout.CellConstraints();
        panel.add(panel1,
                new com.jgoodies.forms.layout.CellConstraints(1, 3, 1, 1, com.jgoodies.forms.layout.CellConstraints.DEFAULT, com.jgoodies.forms.layout.CellConstraints.FILL, new Insets(0, 8, 0, 8)));
        final JLabel label1 = new JLabel();
        label1.setText("Randomize Positions Before Layout");
        label1.setToolTipText("If it is set, nodes are randomly placed and then layout is performed.");
        panel1.add(label1, cc.xyw(1, 5, 3));
        randomPosCheckBox = new JCheckBox();
        randomPosCheckBox.setHorizontalAlignment(0);
        randomPosCheckBox.setText("");
        randomPosCheckBox.setToolTipText("If it is set, nodes are randomly placed and then layout is performed.");
        panel1.add(randomPosCheckBox, cc.xy(5, 5, com.jgoodies.forms.layout.CellConstraints.RIGHT, com.jgoodies.forms.layout.CellConstraints.DEFAULT));
        final JLabel label2 = new JLabel();
        label2.setText("Selected Nodes Only");
        label2.setToolTipText("<html>\n<p>If it is set, the selected nodes are only laid out.</p>\n<p>In the interactive mode, you can select a group of nodes multiple times without restarting the layout</p>\n</html>");
        panel1.add(label2, cc.xyw(1, 3, 3));
        selectedNodesOnlyCheckBox = new JCheckBox();
        selectedNodesOnlyCheckBox.setEnabled(true);
        selectedNodesOnlyCheckBox.setHorizontalAlignment(0);
        selectedNodesOnlyCheckBox.setText("");
        selectedNodesOnlyCheckBox.setToolTipText("<html>\n<p>If it is set, the selected nodes are only laid out.</p>\n<p>In the interactive mode, you can select a group of nodes multiple times without restarting the layout</p>\n</html>");
        panel1.add(selectedNodesOnlyCheckBox, cc.xy(5, 3, com.jgoodies.forms.layout.CellConstraints.RIGHT, com.jgoodies.forms.layout.CellConstraints.DEFAULT));
        nonInteractiveModeSettings = new JPanel();
        nonInteractiveModeSettings.setLayout(new com.jgoodies.forms.layout.FormLayout("fill:d:grow,left:4dlu:noGrow,fill:40dlu:noGrow",
                "center:d:noGrow,top:3dlu:noGrow,center:max(d;4px):noGrow"));
        panel1.add(nonInteractiveModeSettings, cc.xyw(1, 7, 5));
        final JLabel label3 = new JLabel();
        label3.setEnabled(true);
        label3.setText("Maximum Iterations");
        label3.setToolTipText("<html>\n<p>You can set the maximum layout iterations, but it usually does not need to be changed\n<br/>because AllegroLayout automatically stops when layout is converged.</p>\n</html>");
        nonInteractiveModeSettings.add(label3, cc.xy(1, 1));
        maxIterationsTextField = new JFormattedTextField();
        maxIterationsTextField.setHorizontalAlignment(11);
        maxIterationsTextField.setToolTipText("<html>\n<p>You can set the maximum layout iterations, but it usually does not need to be changed\n<br/>because AllegroLayout automatically stops when layout is converged.</p>\n</html>");
        nonInteractiveModeSettings.add(maxIterationsTextField, cc.xy(3, 1, com.jgoodies.forms.layout.CellConstraints.FILL, com.jgoodies.forms.layout.CellConstraints.DEFAULT));
        final JLabel label4 = new JLabel();
        label4.setText("No-overlap Iterations");
        label4.setToolTipText("<html> <p>If it is set, additional iterations for no-overlap will be processed after the normal iterations are completed.</p> <p>This iterations helps overlapped nodes to be placed into non-overlapped locations.</p> </html>");
        nonInteractiveModeSettings.add(label4, cc.xy(1, 3));
        noOverlapIterationCheckBox = new JCheckBox();
        noOverlapIterationCheckBox.setHorizontalAlignment(0);
        noOverlapIterationCheckBox.setText("");
        noOverlapIterationCheckBox.setToolTipText("<html>\n<p>If it is set, additional iterations for no-overlap will be processed after the normal iterations are completed.</p>\n<p>This iterations helps overlapped nodes to be placed into non-overlapped locations </p>\n</html>");
        nonInteractiveModeSettings.add(noOverlapIterationCheckBox, cc.xy(3, 3, com.jgoodies.forms.layout.CellConstraints.RIGHT, com.jgoodies.forms.layout.CellConstraints.DEFAULT));
        final JPanel panel2 = new JPanel();
        panel2.setLayout(new com.jgoodies.forms.layout.FormLayout("fill:m:noGrow,fill:min(m;30dlu):noGrow,fill:4dlu:noGrow,fill:112px:grow,fill:4dlu:noGrow,fill:m:grow(0.19999999999999998)",
                "fill:m:noGrow"));
        panel1.add(panel2, cc.xyw(1, 1, 5));
        final JLabel label5 = new JLabel();
        label5.setText("Layout Mode");
        label5.setToolTipText("<html>\n<ul>\n   <li><b>Normal</b>\n       <p>The conventional blocking layout mode.</p>\n       <p>This mode consumes less CPU resources.</p>\n  </li> \n   <li><b>Animated</b> \n       <p>The blocking layout mode with the layout animation.</p>\n       <p>The network view will show how nodes move in real time.</p>\n   </li> \n   <li><b>Interactive</b>\n       <p>network view is animated in real time.</p>\n       <p>layout can be guided by selecting and moving nodes.</p>\n       <p>It will continue processing until you stop it.</p>\n  </li>\n</ul> \n</html>");
        panel2.add(label5, cc.xy(1, 1, com.jgoodies.forms.layout.CellConstraints.CENTER, com.jgoodies.forms.layout.CellConstraints.DEFAULT));
        layoutModeComboBox = new JComboBox();
        final DefaultComboBoxModel defaultComboBoxModel1 = new DefaultComboBoxModel();
        layoutModeComboBox.setModel(defaultComboBoxModel1);
        layoutModeComboBox.setToolTipText("<html>\n<ul>\n   <li><b>Normal</b>\n       <p>The conventional blocking layout mode.</p>\n       <p>This mode consumes less CPU resources.</p>\n  </li> \n   <li><b>Animated</b> \n       <p>The blocking layout mode with the layout animation.</p>\n       <p>The network view will show how nodes move in real time.</p>\n   </li> \n   <li><b>Interactive</b>\n       <p>network view is animated in real time.</p>\n       <p>layout can be guided by selecting and moving nodes.</p>\n       <p>It will continue processing until you stop it.</p>\n  </li>\n</ul> \n</html>");
        panel2.add(layoutModeComboBox, cc.xy(4, 1, com.jgoodies.forms.layout.CellConstraints.FILL, com.jgoodies.forms.layout.CellConstraints.CENTER));
        runStopButton = new JButton();
        runStopButton.setEnabled(true);
        runStopButton.setHideActionText(false);
        runStopButton.setHorizontalAlignment(0);
        runStopButton.setHorizontalTextPosition(11);
        runStopButton.setIcon(new ImageIcon(getClass().getResource("/com/dalvera/csplugins/allegrolayout/internal/resources/run-16x16.png")));
        runStopButton.setText("Run");
        panel2.add(runStopButton, cc.xy(6, 1));
        final JPanel panel3 = new JPanel();
        panel3.setLayout(new com.jgoodies.forms.layout.FormLayout("fill:98px:noGrow,left:4dlu:noGrow,fill:min(p;40dlu):grow", "center:d:noGrow"));
        panel.add(panel3, new com.jgoodies.forms.layout.CellConstraints(1, 5, 1, 1, com.jgoodies.forms.layout.CellConstraints.DEFAULT, com.jgoodies.forms.layout.CellConstraints.DEFAULT, new Insets(4, 2, 0, 2)));
        panel3.setBorder(BorderFactory.createTitledBorder(null, "Accelerated Computing", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font(panel3.getFont().getName(), Font.BOLD, panel3.getFont().getSize())));
        deviceComboBox = new JComboBox();
        deviceComboBox.setToolTipText("The selected device used for OpenCL accelerated Layout.");
        panel3.add(deviceComboBox, new com.jgoodies.forms.layout.CellConstraints(3, 1, 1, 1, com.jgoodies.forms.layout.CellConstraints.DEFAULT, com.jgoodies.forms.layout.CellConstraints.DEFAULT, new Insets(0, 0, 0, 8)));
        final JLabel label6 = new JLabel();
        label6.setText("OpenCL Device");
        label6.setToolTipText("The selected device used for OpenCL accelerated Layout.");
        panel3.add(label6, new com.jgoodies.forms.layout.CellConstraints(1, 1, 1, 1, com.jgoodies.forms.layout.CellConstraints.DEFAULT, com.jgoodies.forms.layout.CellConstraints.DEFAULT, new Insets(0, 2, 0, 0)));
        final JPanel panel4 = new JPanel();
        panel4.setLayout(new com.jgoodies.forms.layout.FormLayout("fill:m:noGrow,left:4dlu:noGrow,fill:p:grow,left:4dlu:noGrow",
                "center:d:grow,top:2dlu:noGrow,center:m:noGrow,top:3dlu:noGrow,center:m:noGrow"));
        panel.add(panel4, new com.jgoodies.forms.layout.CellConstraints(1, 7, 1, 1, com.jgoodies.forms.layout.CellConstraints.DEFAULT, com.jgoodies.forms.layout.CellConstraints.DEFAULT, new Insets(0, 2, 0, 2)));
        panel4.setBorder(BorderFactory.createTitledBorder(null, "Connected Components", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font(panel4.getFont().getName(), Font.BOLD, panel4.getFont().getSize())));
        final JLabel label7 = new JLabel();
        label7.setText("Component Processing");
        label7.setToolTipText("<html>\n<ul>\n  <li><b>As a whole</b><br/>\n       <p>All the nodes are processed as single graph and all the pairs of nodes have repulsive force.</p>\n       <p>If a graph is composed of more than a connected component,  <br/>you can control how closely components get together by adjusting the gravity.\n  </li>\n  <li><b>Independently</b><br/>\n       <p>Each component is laid out independently.</p>\n       <p>It has individual gravity toward its center and there are only repulsive forces among nodes in the same component.</p>\n  </li>\n</ul>\n</html>");
        panel4.add(label7, new com.jgoodies.forms.layout.CellConstraints(1, 3, 1, 1, com.jgoodies.forms.layout.CellConstraints.LEFT, com.jgoodies.forms.layout.CellConstraints.DEFAULT, new Insets(0, 2, 0, 0)));
        final JLabel label8 = new JLabel();
        label8.setText("Component Sorting");
        label8.setToolTipText("<html>\n   <p>If the sorting is enabled, the components are arranged in order of their node counts. </p>\n   <p>Otherwise, they are not arranged and can be freely moved by dragging some nodes in the interactive layout mode.</p>\n   <p>This option can be applied only in case of the independent mode for component processing.</p>\n</html>");
        panel4.add(label8, new com.jgoodies.forms.layout.CellConstraints(1, 5, 1, 1, com.jgoodies.forms.layout.CellConstraints.LEFT, com.jgoodies.forms.layout.CellConstraints.DEFAULT, new Insets(0, 2, 0, 0)));
        componentsProcessingComboBox = new JComboBox();
        componentsProcessingComboBox.setToolTipText("<html>\n<ul>\n  <li><b>As a whole</b><br/>\n       <p>All the nodes are processed as single graph and all the pairs of nodes have repulsive force.</p>\n       <p>If a graph is composed of more than a connected component,  <br/>you can control how closely components get together by adjusting the gravity.\n  </li>\n  <li><b>Independently</b><br/>\n       <p>Each component is laid out independently.</p>\n       <p>It has individual gravity toward its center and there are only repulsive forces among nodes in the same component.</p>\n  </li>\n</ul>\n</html>");
        panel4.add(componentsProcessingComboBox, cc.xy(3, 3, com.jgoodies.forms.layout.CellConstraints.FILL, com.jgoodies.forms.layout.CellConstraints.DEFAULT));
        componentsSortingCheckBox = new JCheckBox();
        componentsSortingCheckBox.setText("");
        componentsSortingCheckBox.setToolTipText("<html>\n   <p>If the sorting is enabled, the components are arranged in order of their node counts. </p>\n   <p>Otherwise, they are not arranged and can be freely moved by dragging some nodes in the interactive layout mode.</p>\n   <p>This option can be applied only in case of the independent mode for component processing.</p>\n</html>");
        panel4.add(componentsSortingCheckBox, cc.xy(3, 5, com.jgoodies.forms.layout.CellConstraints.RIGHT, com.jgoodies.forms.layout.CellConstraints.DEFAULT));
        final JPanel panel5 = new JPanel();
        panel5.setLayout(new com.jgoodies.forms.layout.FormLayout("fill:p:grow,fill:m:noGrow,fill:m:noGrow,left:m:noGrow,fill:d:noGrow",
                "center:m:noGrow,top:6dlu:noGrow,top:m:grow"));
        panel.add(panel5, new com.jgoodies.forms.layout.CellConstraints(1, 9, 1, 1, com.jgoodies.forms.layout.CellConstraints.DEFAULT, com.jgoodies.forms.layout.CellConstraints.DEFAULT, new Insets(0, 2, 0, 2)));
        panel5.setBorder(BorderFactory.createTitledBorder(null, "Layout Algorithm", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font(panel5.getFont().getName(), Font.BOLD, panel5.getFont().getSize())));
        layoutComboBox = new JComboBox();
        layoutComboBox.setForeground(new Color(-16777216));
        layoutComboBox.setToolTipText("The selected force model of layout algorithm");
        panel5.add(layoutComboBox, new com.jgoodies.forms.layout.CellConstraints(1, 1, 5, 1, com.jgoodies.forms.layout.CellConstraints.DEFAULT, com.jgoodies.forms.layout.CellConstraints.DEFAULT, new Insets(4, 7, 0, 8)));
        settingTabbedPane = new JTabbedPane();
        panel5.add(settingTabbedPane, cc.xy(1, 3));
        final JPanel panel6 = new JPanel();
        panel6.setLayout(new com.jgoodies.forms.layout.FormLayout("left:2dlu:noGrow,fill:m:grow,left:4dlu:noGrow",
                "fill:max(d;3dlu):noGrow,fill:m:noGrow,top:4dlu:noGrow,center:m:noGrow,top:4dlu:noGrow,top:3dlu:noGrow,center:m:noGrow,top:7dlu:noGrow,top:m:noGrow"));
        settingTabbedPane.addTab("Algorithm Tunning", panel6);
        final JPanel panel7 = new JPanel();
        panel7.setLayout(new com.jgoodies.forms.layout.FormLayout("fill:p:grow,fill:28dlu:noGrow,left:1dlu:noGrow,fill:max(d;4px):noGrow", "fill:d:noGrow"));
        panel7.setToolTipText("The default value is 100%. As it is smaller than 100%, the distances between nodes get smaller.");
        panel6.add(panel7, new com.jgoodies.forms.layout.CellConstraints(2, 2, 2, 1, com.jgoodies.forms.layout.CellConstraints.DEFAULT, com.jgoodies.forms.layout.CellConstraints.DEFAULT, new Insets(0, 0, 0, 2)));
        panel7.setBorder(BorderFactory.createTitledBorder(null, "Scale", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, new Color(-16777216)));
        scaleTextField = new JFormattedTextField();
        scaleTextField.setHorizontalAlignment(11);
        scaleTextField.setToolTipText("<html>\n<p>As it is smaller than 100%, the distances between nodes get smaller.</p>\n<p>The default value is 100%. </p>\n</html>");
        panel7.add(scaleTextField, cc.xy(2, 1, com.jgoodies.forms.layout.CellConstraints.FILL, com.jgoodies.forms.layout.CellConstraints.CENTER));
        scaleSlider = new JSlider();
        scaleSlider.setFont(new Font(scaleSlider.getFont().getName(), scaleSlider.getFont().getStyle(), 9));
        scaleSlider.setMajorTickSpacing(100);
        scaleSlider.setMaximum(400);
        scaleSlider.setMinimum(-400);
        scaleSlider.setMinorTickSpacing(0);
        scaleSlider.setPaintLabels(true);
        scaleSlider.setPaintTicks(true);
        scaleSlider.setPaintTrack(true);
        scaleSlider.setSnapToTicks(false);
        scaleSlider.setToolTipText("<html>\n<p>As it is smaller than 100%, the distances between nodes get smaller.</p>\n<p>The default value is 100%. </p>\n</html>");
        scaleSlider.setValue(0);
        panel7.add(scaleSlider, cc.xy(1, 1, com.jgoodies.forms.layout.CellConstraints.FILL, com.jgoodies.forms.layout.CellConstraints.DEFAULT));
        final JLabel label9 = new JLabel();
        label9.setText("%");
        panel7.add(label9, cc.xy(4, 1));
        final JPanel panel8 = new JPanel();
        panel8.setLayout(new com.jgoodies.forms.layout.FormLayout("fill:m:noGrow,fill:6dlu:noGrow,right:m:noGrow,right:4dlu:noGrow,fill:p:grow,fill:28dlu:noGrow,left:1dlu:noGrow,fill:max(d;4px):noGrow",
                "fill:max(d;4px):noGrow,top:3dlu:noGrow,center:m:noGrow"));
        panel6.add(panel8, new com.jgoodies.forms.layout.CellConstraints(2, 4, 2, 1, com.jgoodies.forms.layout.CellConstraints.DEFAULT, com.jgoodies.forms.layout.CellConstraints.DEFAULT, new Insets(0, 0, 0, 2)));
        panel8.setBorder(BorderFactory.createTitledBorder("Gravity"));
        gravitySlider = new JSlider();
        gravitySlider.setFont(new Font(gravitySlider.getFont().getName(), gravitySlider.getFont().getStyle(), 9));
        gravitySlider.setMajorTickSpacing(100);
        gravitySlider.setMaximum(400);
        gravitySlider.setMinimum(-400);
        gravitySlider.setMinorTickSpacing(0);
        gravitySlider.setPaintLabels(true);
        gravitySlider.setPaintTicks(true);
        gravitySlider.setPaintTrack(true);
        gravitySlider.setSnapToTicks(false);
        gravitySlider.setToolTipText("<html>\n<p>As it is bigger than 100%, nodes move closer to the center.</p>\n<p>The default value is 100%.</p>\n</html>");
        gravitySlider.setValue(0);
        gravitySlider.putClientProperty("Slider.paintThumbArrowShape", Boolean.FALSE);
        panel8.add(gravitySlider, cc.xyw(2, 3, 4, com.jgoodies.forms.layout.CellConstraints.FILL, com.jgoodies.forms.layout.CellConstraints.DEFAULT));
        gravityTextField = new JFormattedTextField();
        gravityTextField.setHorizontalAlignment(11);
        gravityTextField.setToolTipText("The default value is 100%. As it is bigger than 100%, nodes move closer to the center.");
        panel8.add(gravityTextField, cc.xy(6, 3, com.jgoodies.forms.layout.CellConstraints.FILL, com.jgoodies.forms.layout.CellConstraints.DEFAULT));
        gravityTypeComboBox = new JComboBox();
        gravityTypeComboBox.setToolTipText("<html> \n<ul>\n   <li><b>No Gravity</b>: no gravity is used so that the gravity value is ignored.</li>\n   <li><b>Circular</b>: the gravity force field has a circular shape.</li>\n   <li><b>Rectangular</b>: the gravity force field has a rectangular shape.</li>\n</ul>\n</html>");
        panel8.add(gravityTypeComboBox, cc.xyw(5, 1, 2, com.jgoodies.forms.layout.CellConstraints.FILL, com.jgoodies.forms.layout.CellConstraints.DEFAULT));
        final JLabel label10 = new JLabel();
        label10.setText("Type");
        label10.setToolTipText("<html> \n<ul>\n   <li><b>No Gravity</b>: no gravity is used so that the gravity value is ignored.</li>\n   <li><b>Circular</b>: the gravity force field has a circular shape.</li>\n   <li><b>Rectangular</b>: the gravity force field has a rectangular shape.</li>\n</ul>\n</html>");
        panel8.add(label10, cc.xy(3, 1));
        final JLabel label11 = new JLabel();
        label11.setText("%");
        panel8.add(label11, cc.xy(8, 3));
        resetAlgorithmSettingButton = new JButton();
        resetAlgorithmSettingButton.setText("Reset to Default");
        panel6.add(resetAlgorithmSettingButton, cc.xy(2, 9, com.jgoodies.forms.layout.CellConstraints.CENTER, com.jgoodies.forms.layout.CellConstraints.DEFAULT));
        interactiveModeSettings = new JPanel();
        interactiveModeSettings.setLayout(new com.jgoodies.forms.layout.FormLayout("fill:d:grow,left:4dlu:noGrow,fill:m:noGrow", "center:d:noGrow"));
        panel6.add(interactiveModeSettings, new com.jgoodies.forms.layout.CellConstraints(2, 7, 1, 1, com.jgoodies.forms.layout.CellConstraints.DEFAULT, com.jgoodies.forms.layout.CellConstraints.DEFAULT, new Insets(0, 4, 0, 0)));
        final JLabel label12 = new JLabel();
        label12.setText("Preventing Nodes from Overlapping");
        label12.setToolTipText("<html>\n<p>If it is set, overlapped nodes are automatically placed into non-overlapped locations.</p>\n<p>Note that this option could make overall layout progress very slow.</p> \n<p>The common use case is to turn it on after a graph layout is almost done.</p>\n</html>");
        interactiveModeSettings.add(label12, cc.xy(1, 1));
        noOverlapCheckBox = new JCheckBox();
        noOverlapCheckBox.setText("");
        noOverlapCheckBox.setToolTipText("<html> <p>If it is set, overlapped nodes are automatically placed into non-overlapped locations.</p> <p>Note that this option could make overall layout progress very slow.</p>  <p>The common use case is to turn it on after a graph layout is almost done.</p> </html>");
        interactiveModeSettings.add(noOverlapCheckBox, cc.xy(3, 1, com.jgoodies.forms.layout.CellConstraints.RIGHT, com.jgoodies.forms.layout.CellConstraints.DEFAULT));
        final JPanel panel9 = new JPanel();
        panel9.setLayout(new com.jgoodies.forms.layout.FormLayout("fill:max(d;4px):noGrow,fill:m:noGrow,fill:m:noGrow,left:3dlu:noGrow,fill:d:grow,fill:max(d;4px):noGrow,fill:46dlu:noGrow,fill:4dlu:noGrow",
                "fill:4dlu:noGrow,top:3dlu:noGrow,center:m:noGrow,top:3dlu:noGrow,center:m:noGrow,fill:3dlu:noGrow,center:m:noGrow,fill:5dlu:noGrow,center:d:noGrow,center:m:noGrow"));
        settingTabbedPane.addTab("Edge Weighting", panel9);
        final JPanel panel10 = new JPanel();
        panel10.setLayout(new com.jgoodies.forms.layout.FormLayout("fill:m:noGrow,fill:min(m;10dlu):grow,fill:45dlu:noGrow",
                "center:d:grow,top:3dlu:noGrow,center:max(d;4px):noGrow,top:3dlu:noGrow,center:max(d;4px):noGrow,top:3dlu:noGrow,center:31px:noGrow,top:4dlu:noGrow,center:18px:noGrow,top:2dlu:noGrow,center:29px:noGrow,top:4dlu:noGrow,center:max(d;4px):noGrow,top:3dlu:noGrow,center:max(d;4px):noGrow"));
        panel10.setEnabled(true);
        panel9.add(panel10, cc.xyw(2, 7, 6));
        panel10.setBorder(BorderFactory.createTitledBorder(null, "Edge Weight Normalization", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font(panel10.getFont().getName(), Font.BOLD, panel10.getFont().getSize())));
        final JLabel label13 = new JLabel();
        label13.setText("Weight for Flooring");
        label13.setToolTipText("<html>\n<p>Smaller weights than this value are set into the value<br/>before edge weights are normalized.</p>\n</html>");
        panel10.add(label13, cc.xyw(1, 5, 2));
        weightFloorTextField = new JFormattedTextField();
        weightFloorTextField.setEnabled(false);
        weightFloorTextField.setHorizontalAlignment(11);
        weightFloorTextField.setToolTipText("<html>\n<p>Smaller weights than this value are set into the value<br/>before edge weights are normalized.</p>\n</html>");
        panel10.add(weightFloorTextField, cc.xy(3, 5, com.jgoodies.forms.layout.CellConstraints.FILL, com.jgoodies.forms.layout.CellConstraints.DEFAULT));
        final JLabel label14 = new JLabel();
        label14.setText("Weight for Ceiling");
        label14.setToolTipText("<html>\n<p>Greater weights than this value are set into the value<br/>before edge weights are normalized.</p>\n</html>");
        panel10.add(label14, cc.xyw(1, 7, 2));
        weightCeilTextField = new JFormattedTextField();
        weightCeilTextField.setEnabled(false);
        weightCeilTextField.setHorizontalAlignment(11);
        weightCeilTextField.setToolTipText("<html>\n<p>Greater weights than this value are set into the value<br/>before edge weights are normalized.</p>\n</html>");
        panel10.add(weightCeilTextField, cc.xy(3, 7, com.jgoodies.forms.layout.CellConstraints.FILL, com.jgoodies.forms.layout.CellConstraints.DEFAULT));
        final JLabel label15 = new JLabel();
        label15.setText("Normalized Min Weight");
        label15.setToolTipText("The minimum value after normalizing edge weights.");
        panel10.add(label15, cc.xyw(1, 13, 2));
        final JLabel label16 = new JLabel();
        label16.setText("Normalized Max Weight");
        label16.setToolTipText("The maximum value after normalizing edge weights.");
        panel10.add(label16, cc.xyw(1, 15, 2));
        minNormWeightTextField = new JFormattedTextField();
        minNormWeightTextField.setEnabled(false);
        minNormWeightTextField.setHorizontalAlignment(11);
        minNormWeightTextField.setToolTipText("The minimum value after normalizing edge weights.");
        panel10.add(minNormWeightTextField, cc.xy(3, 13, com.jgoodies.forms.layout.CellConstraints.FILL, com.jgoodies.forms.layout.CellConstraints.DEFAULT));
        maxNormWeightTextField = new JFormattedTextField();
        maxNormWeightTextField.setEnabled(false);
        maxNormWeightTextField.setHorizontalAlignment(11);
        maxNormWeightTextField.setToolTipText("The maximum value after normalizing edge weights.");
        panel10.add(maxNormWeightTextField, cc.xy(3, 15, com.jgoodies.forms.layout.CellConstraints.FILL, com.jgoodies.forms.layout.CellConstraints.DEFAULT));
        final JLabel label17 = new JLabel();
        label17.setText("Use Normalized Weights");
        label17.setToolTipText("<html>\n<p>If it is set, the normalized weights are not used.</p>\n<p>Otherwise, the algorithm uses the original values of the selected edge attribute as edge weights.</p>\n</html>");
        panel10.add(label17, cc.xy(1, 3));
        normalizedWeightCheckBox = new JCheckBox();
        normalizedWeightCheckBox.setEnabled(false);
        normalizedWeightCheckBox.setText("");
        normalizedWeightCheckBox.setToolTipText("<html>\n<p>If it is set, the normalized weights are not used.</p>\n<p>Otherwise, the algorithm uses the original values of the selected edge attribute as edge weights.</p>\n</html>");
        panel10.add(normalizedWeightCheckBox, cc.xy(3, 3, com.jgoodies.forms.layout.CellConstraints.RIGHT, com.jgoodies.forms.layout.CellConstraints.DEFAULT));
        final JLabel label18 = new JLabel();
        label18.setText("Weight Transform");
        panel10.add(label18, cc.xy(1, 9));
        weightMethodComboBox = new JComboBox();
        weightMethodComboBox.setEnabled(false);
        final DefaultComboBoxModel defaultComboBoxModel2 = new DefaultComboBoxModel();
        weightMethodComboBox.setModel(defaultComboBoxModel2);
        weightMethodComboBox.setToolTipText("How to normalize the weight values");
        panel10.add(weightMethodComboBox, cc.xyw(1, 11, 3));
        final JLabel label19 = new JLabel();
        label19.setText("Default Edge Weight");
        label19.setToolTipText("<html>\n<p>If an edge attribute is selected, the layout algorithm uses its values as edge weights.</p>\n<p>The default edge weight is used only if an edge attribute is selected but an edge has no value for the attribute.</p>\n</html>");
        panel9.add(label19, cc.xyw(2, 5, 5));
        defaultWeightTextField = new JFormattedTextField();
        defaultWeightTextField.setEnabled(false);
        defaultWeightTextField.setHorizontalAlignment(11);
        defaultWeightTextField.setToolTipText("<html>\n<p>If an edge attribute is selected, the layout algorithm uses its values as edge weights.</p>\n<p>The default edge weight is used only if an edge attribute is selected but an edge has no value for the attribute.</p>\n</html>");
        panel9.add(defaultWeightTextField, cc.xy(7, 5, com.jgoodies.forms.layout.CellConstraints.FILL, com.jgoodies.forms.layout.CellConstraints.DEFAULT));
        resetWeightSettingButton = new JButton();
        resetWeightSettingButton.setText("Reset to Default");
        panel9.add(resetWeightSettingButton, cc.xyw(2, 10, 6, com.jgoodies.forms.layout.CellConstraints.CENTER, com.jgoodies.forms.layout.CellConstraints.DEFAULT));
        final JLabel label20 = new JLabel();
        label20.setText("Weight Using");
        label20.setToolTipText("<html>\n<p>If an edge attribute is selected, the layout algorithm uses its values as edge weights.</p>\n<p>The default edge weight is used only if an edge attribute is selected but an edge has no value for the attribute.</p>\n</html>");
        panel9.add(label20, cc.xy(3, 3, com.jgoodies.forms.layout.CellConstraints.FILL, com.jgoodies.forms.layout.CellConstraints.DEFAULT));
        edgeAttributeComboBox = new JComboBox();
        final DefaultComboBoxModel defaultComboBoxModel3 = new DefaultComboBoxModel();
        edgeAttributeComboBox.setModel(defaultComboBoxModel3);
        edgeAttributeComboBox.setToolTipText("<html>\n<p>If an edge attribute is selected, the layout algorithm uses its values as edge weights.</p>\n<p>The default edge weight is used only if an edge attribute is selected but an edge has no value for the attribute.</p>\n</html>");
        panel9.add(edgeAttributeComboBox, cc.xyw(5, 3, 3));
        label3.setLabelFor(maxIterationsTextField);
        label5.setLabelFor(layoutModeComboBox);
        label6.setLabelFor(deviceComboBox);
        label7.setLabelFor(componentsProcessingComboBox);
        label13.setLabelFor(weightFloorTextField);
        label14.setLabelFor(weightCeilTextField);
        label18.setLabelFor(weightMethodComboBox);
        label19.setLabelFor(defaultWeightTextField);
        label20.setLabelFor(edgeAttributeComboBox);
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        return panel;
    }

}
