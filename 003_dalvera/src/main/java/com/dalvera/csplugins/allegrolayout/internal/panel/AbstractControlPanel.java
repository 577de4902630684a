/*
 * Builds a Swing form for choosing an OpenCL device, a layout algorithm, run options and
 * edge-weight settings, and exposes every widget as a protected field for subclasses to read and
 * wire up. The constructor first calls $$$setupUI$$$, which creates all components and places them
 * in nested JGoodies FormLayout grids, then fills the device, algorithm and weight-method combo
 * boxes and seeds the edge-attribute list. No listeners or field values are set here beyond the
 * widgets' initial state. The finished tree is handed out through $$$getRootComponent$$$.
 */
package com.dalvera.csplugins.allegrolayout.internal.panel;

import com.dalvera.csplugins.allegrolayout.internal.layout.Device;
import com.dalvera.csplugins.allegrolayout.internal.layout.EdgeWeightType;
import com.dalvera.csplugins.allegrolayout.internal.layout.LayoutAlgorithm;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Color;
import java.awt.Font;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;

/**
 * Holds the widgets and their layout; its only behaviour is filling the combo boxes and reading
 * the chosen algorithm, so wiring components to each other and to a layout run happens elsewhere.
 */
public class AbstractControlPanel {

    /**
     * Root container built by $$$setupUI$$$ and returned by $$$getRootComponent$$$; every other
     * component sits somewhere below it.
     */
    protected JPanel panel;

    /**
     * The scale text field and slider are separate components, and nothing in this class keeps
     * their values in step.
     */
    protected JFormattedTextField scaleTextField;
    protected JSlider scaleSlider;
    /**
     * Gravity has the same slider-plus-field pair as scale, plus a checkbox, and none of the three
     * are linked here.
     */
    protected JSlider gravitySlider;
    protected JFormattedTextField gravityTextField;
    protected JCheckBox gravityCheckBox;
    protected JButton startButton;
    protected JCheckBox randomPosCheckBox;
    protected JCheckBox noOverlapCheckBox;
    protected JFormattedTextField maxIterationsTextField;
    /**
     * Filled with every EdgeWeightType constant by the constructor, in declaration order.
     */
    protected JComboBox weightMethodComboBox;
    protected JFormattedTextField weightFloorTextField;
    protected JFormattedTextField weightCeilTextField;
    /**
     * After any call to setEdgeAttributes its first entry is the string "(none)", so index 0 never
     * holds a real attribute name.
     */
    protected JComboBox edgeAttributeComboBox;
    /**
     * Only LayoutAlgorithm instances are added by this class, which is what the cast in
     * selectedLayoutAlgorithm depends on.
     */
    protected JComboBox layoutComboBox;
    protected JComboBox deviceComboBox;
    protected JFormattedTextField defaultWeightTextField;
    protected JCheckBox selectedNodesOnlyCheckBox;
    protected JTabbedPane settingTabbedPane;
    protected JCheckBox animationCheckBox;
    protected JButton resetAlgorithmSettingButton;
    protected JButton resetWeightSettingButton;
    protected JFormattedTextField minNormWeightTextField;
    protected JFormattedTextField maxNormWeightTextField;

    /**
     * $$$setupUI$$$ must run before the loops, because the combo boxes are null until it creates
     * them. A null array fails in the for-each. An empty array leaves that combo box empty. Adding
     * to an empty DefaultComboBoxModel selects the first item, so the first algorithm and the
     * first device become the initial selections.
     */
    public AbstractControlPanel(LayoutAlgorithm[] layoutAlgorithms, Device[] devices) {
        $$$setupUI$$$();
        for (LayoutAlgorithm layout : layoutAlgorithms) {
            layoutComboBox.addItem(layout);
        }
        for (Device device : devices) {
            deviceComboBox.addItem(device);
        }

        // Iterates the enum's values() array, so the list order matches the constants' declaration
        // order.
        for (EdgeWeightType type : EdgeWeightType.values()) {
            weightMethodComboBox.addItem(type);
        }

        // Passing an empty array gives the attribute box a single "(none)" entry until a caller
        // supplies real names.
        setEdgeAttributes(new String[0]);
    }

    /**
     * Returns null when the combo box has no items. A ClassCastException is thrown if a subclass
     * ever adds an item that is not a LayoutAlgorithm.
     */
    protected LayoutAlgorithm selectedLayoutAlgorithm() {
        return (LayoutAlgorithm)layoutComboBox.getSelectedItem();
    }

    /**
     * Rebuilds the list from scratch: clears it, puts "(none)" first, then appends the names in
     * array order without filtering duplicates. For example, {"weight", "score"} gives ["(none)",
     * "weight", "score"] with "(none)" selected, because it is the first item added to the emptied
     * model. A null array throws only after the list has been reset to "(none)".
     */
    protected void setEdgeAttributes(String[] names) {
        edgeAttributeComboBox.removeAllItems();
        edgeAttributeComboBox.addItem("(none)");
        for (String name : names) {
            edgeAttributeComboBox.addItem(name);
        }
    }

    /**
     * Creates every component and places it on the grid: the device box sits in root row 1, the
     * "Layout Algorithm" group in row 3, and the two settings tabs in row 6. The remaining rows
     * are fixed gaps.
     */
    private void $$$setupUI$$$() {
        panel = new JPanel();
        // Single column that grows but is at least 158dlu wide. Of the nine rows, only rows 1, 3
        // and 6 receive content.
        panel.setLayout(new FormLayout("fill:max(d;158dlu):grow", "center:max(d;4px):noGrow,top:3dlu:noGrow,center:max(d;4px):noGrow,top:6dlu:noGrow,top:3dlu:noGrow,center:d:noGrow,top:3dlu:noGrow,center:max(d;4px):noGrow,center:8px:noGrow"));
        final JPanel panel1 = new JPanel();
        // Five columns: thin margins in columns 1 and 5, labels in 2, a growing area in 3, and
        // checkboxes in 4. Content goes on odd rows 1 to 11, with 3dlu spacers between them, and
        // row 11 is a fixed 20dlu high.
        panel1.setLayout(new FormLayout("left:2dlu:noGrow,left:m:noGrow,fill:d:grow,fill:m:noGrow,left:5dlu:noGrow", "center:max(d;4px):noGrow,top:3dlu:noGrow,center:max(d;4px):noGrow,top:3dlu:noGrow,center:max(d;4px):noGrow,top:3dlu:noGrow,center:max(d;4px):noGrow,top:3dlu:noGrow,center:max(d;4px):noGrow,top:3dlu:noGrow,center:20dlu:noGrow"));
        // The single instance is reused because xy and xyw overwrite its fields and return the
        // same object. Each result must therefore be passed straight to add before the next xy or
        // xyw call.
        CellConstraints cc = new CellConstraints();
        // The explicit Insets add a 5px top margin above the algorithm group, which the shared cc
        // helper cannot express.
        panel.add(panel1, new CellConstraints(1, 3, 1, 1, CellConstraints.DEFAULT, CellConstraints.DEFAULT, new Insets(5, 0, 0, 0)));
        panel1.setBorder(javax.swing.BorderFactory.createTitledBorder(null, "Layout Algorithm", javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION, javax.swing.border.TitledBorder.DEFAULT_POSITION, new java.awt.Font(panel1.getFont().getName(), java.awt.Font.BOLD, panel1.getFont().getSize())));
        final JLabel label1 = new JLabel();
        label1.setText("Weight Using");
        panel1.add(label1, cc.xy(2, 5, CellConstraints.FILL, CellConstraints.DEFAULT));
        edgeAttributeComboBox = new JComboBox<>();
        final DefaultComboBoxModel defaultComboBoxModel1 = new DefaultComboBoxModel<>();
        edgeAttributeComboBox.setModel(defaultComboBoxModel1);
        panel1.add(edgeAttributeComboBox, cc.xyw(3, 5, 2));
        layoutComboBox = new JComboBox<>();
        layoutComboBox.setFont(new java.awt.Font(layoutComboBox.getFont().getName(), java.awt.Font.BOLD, layoutComboBox.getFont().getSize()));
        layoutComboBox.setForeground(new Color(-16777216));
        // Spans all five columns of row 1, so the algorithm selector runs the full width of the
        // group.
        panel1.add(layoutComboBox, cc.xyw(1, 1, 5));
        startButton = new JButton();
        // The start button begins disabled and nothing in this class enables it.
        startButton.setEnabled(false);
        startButton.setFont(new java.awt.Font(startButton.getFont().getName(), java.awt.Font.BOLD, startButton.getFont().getSize()));
        startButton.setForeground(new Color(-13421773));
        startButton.setText("Execute Layout");
        // Spans columns 1 to 4 of the fixed-height row 11 and is centred both ways within that
        // span.
        panel1.add(startButton, cc.xyw(1, 11, 4, CellConstraints.CENTER, CellConstraints.CENTER));
        final JLabel label2 = new JLabel();
        label2.setText("Layout Only Selected Nodes");
        panel1.add(label2, cc.xyw(2, 7, 2));
        selectedNodesOnlyCheckBox = new JCheckBox();
        // Begins disabled like the start button, and is left for outside code to enable.
        selectedNodesOnlyCheckBox.setEnabled(false);
        selectedNodesOnlyCheckBox.setText("");
        panel1.add(selectedNodesOnlyCheckBox, cc.xy(4, 7, CellConstraints.CENTER, CellConstraints.DEFAULT));
        final JLabel label3 = new JLabel();
        label3.setText("Randomize Positions Before Layout");
        panel1.add(label3, cc.xyw(2, 3, 2));
        randomPosCheckBox = new JCheckBox();
        randomPosCheckBox.setText("");
        panel1.add(randomPosCheckBox, cc.xy(4, 3, CellConstraints.CENTER, CellConstraints.DEFAULT));
        final JLabel label4 = new JLabel();
        label4.setText("Show Layout Animation");
        panel1.add(label4, cc.xyw(2, 9, 2));
        animationCheckBox = new JCheckBox();
        animationCheckBox.setText("");
        panel1.add(animationCheckBox, cc.xy(4, 9, CellConstraints.CENTER, CellConstraints.DEFAULT));
        // Occupies root row 6, which has default height, so it sizes to the taller of its two tab
        // panels.
        settingTabbedPane = new JTabbedPane();
        panel.add(settingTabbedPane, cc.xy(1, 6));
        final JPanel panel2 = new JPanel();
        // Three columns with margins in columns 1 and 3. The scale group goes in row 2, gravity in
        // row 4, the 57px-high option block in row 6, and the reset button in row 9.
        panel2.setLayout(new FormLayout("left:2dlu:noGrow,fill:d:grow,left:4dlu:noGrow", "fill:max(d;4px):noGrow,fill:d:noGrow,top:4dlu:noGrow,center:max(d;4px):noGrow,top:6dlu:noGrow,center:57px:noGrow,fill:4dlu:noGrow,top:3dlu:noGrow,center:max(d;4px):noGrow"));
        settingTabbedPane.addTab("Algorithm Settings", panel2);
        final JPanel panel3 = new JPanel();
        panel3.setLayout(new FormLayout("fill:d:grow,fill:25dlu:noGrow", "fill:d:noGrow"));
        panel3.setToolTipText("The default value is 100%. As it is smaller than 100%, the distances between nodes get smaller.");
        panel2.add(panel3, cc.xyw(2, 2, 2));
        panel3.setBorder(javax.swing.BorderFactory.createTitledBorder(null, "Scale (%)", javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION, javax.swing.border.TitledBorder.DEFAULT_POSITION, null, new Color(-16777216)));
        scaleTextField = new JFormattedTextField();
        scaleTextField.setHorizontalAlignment(11);
        scaleTextField.setToolTipText("The default value is 100%. As it is smaller than 100%, the distances between nodes get smaller.");
        panel3.add(scaleTextField, cc.xy(2, 1, CellConstraints.FILL, CellConstraints.CENTER));
        // Range is 0 to 800 with labels every 100 and minor ticks every 50. The starting value of
        // 100 matches the default given in the tooltip.
        scaleSlider = new JSlider();
        scaleSlider.setMajorTickSpacing(100);
        scaleSlider.setMaximum(800);
        scaleSlider.setMinimum(0);
        scaleSlider.setMinorTickSpacing(50);
        scaleSlider.setPaintLabels(true);
        scaleSlider.setPaintTicks(true);
        scaleSlider.setPaintTrack(true);
        scaleSlider.setSnapToTicks(false);
        scaleSlider.setToolTipText("The default value is 100%. As it is smaller than 100%, the distances between nodes get smaller.");
        scaleSlider.setValue(100);
        panel3.add(scaleSlider, cc.xy(1, 1, CellConstraints.FILL, CellConstraints.DEFAULT));
        final JPanel panel4 = new JPanel();
        panel4.setLayout(new FormLayout("fill:d:grow,fill:25dlu:noGrow", "fill:max(d;4px):noGrow,top:3dlu:noGrow,center:m:noGrow"));
        panel2.add(panel4, cc.xyw(2, 4, 2));
        panel4.setBorder(javax.swing.BorderFactory.createTitledBorder("Gravity (%)"));
        // No minimum is set, so the JSlider default of 0 applies, giving a 0 to 500 range with a
        // starting value of 100.
        gravitySlider = new JSlider();
        gravitySlider.setMajorTickSpacing(100);
        gravitySlider.setMaximum(500);
        gravitySlider.setMinorTickSpacing(25);
        gravitySlider.setPaintLabels(true);
        gravitySlider.setPaintTicks(true);
        gravitySlider.setPaintTrack(true);
        gravitySlider.setSnapToTicks(false);
        gravitySlider.setToolTipText("The default value is 100%. As it is bigger than 100%, nodes move closer to the center.");
        gravitySlider.setValue(100);
        // A client property that is read by look-and-feels which support it; others ignore it.
        gravitySlider.putClientProperty("Slider.paintThumbArrowShape", Boolean.FALSE);
        panel4.add(gravitySlider, cc.xy(1, 3, CellConstraints.FILL, CellConstraints.DEFAULT));
        gravityTextField = new JFormattedTextField();
        gravityTextField.setHorizontalAlignment(11);
        gravityTextField.setToolTipText("The default value is 100%. As it is bigger than 100%, nodes move closer to the center.");
        panel4.add(gravityTextField, cc.xy(2, 3, CellConstraints.FILL, CellConstraints.DEFAULT));
        // Starts unchecked, and nothing here disables or enables the gravity slider or field when
        // it changes.
        gravityCheckBox = new JCheckBox();
        gravityCheckBox.setText("Use Gravity");
        gravityCheckBox.setToolTipText("if it is set, the gravity value is used. Otherwise, no gravity is used.");
        panel4.add(gravityCheckBox, cc.xy(1, 1, CellConstraints.LEFT, CellConstraints.DEFAULT));
        final JPanel panel5 = new JPanel();
        panel5.setLayout(new FormLayout("fill:d:grow,fill:max(d;30dlu):noGrow", "center:max(d;4px):noGrow,top:3dlu:noGrow,center:max(d;4px):noGrow"));
        // Explicit Insets give this block 5px of left and right padding within columns 2 and 3 of
        // row 6.
        panel2.add(panel5, new CellConstraints(2, 6, 2, 1, CellConstraints.DEFAULT, CellConstraints.DEFAULT, new Insets(0, 5, 0, 5)));
        final JLabel label5 = new JLabel();
        label5.setText("Preventing Nodes from Overlapping");
        label5.setToolTipText("If it is set, overlapped nodes are automatically placed into non-overlapped locations.");
        panel5.add(label5, cc.xy(1, 1));
        noOverlapCheckBox = new JCheckBox();
        noOverlapCheckBox.setText("");
        noOverlapCheckBox.setToolTipText("If it is set, overlapped nodes are automatically placed into non-overlapped locations.");
        panel5.add(noOverlapCheckBox, cc.xy(2, 1, CellConstraints.CENTER, CellConstraints.DEFAULT));
        final JLabel label6 = new JLabel();
        label6.setText("Maximum Iterations");
        label6.setToolTipText("You can set the maximum layout iterations, but it usually does not need to be changed because AllegroLayout automatically stops when layout is converged.");
        panel5.add(label6, cc.xy(1, 3));
        // Created without a formatter or value, so any numeric format and initial number must be
        // supplied outside this method.
        maxIterationsTextField = new JFormattedTextField();
        maxIterationsTextField.setHorizontalAlignment(11);
        maxIterationsTextField.setToolTipText("You can set the maximum layout iterations, but it usually does not need to be changed because AllegroLayout automatically stops when layout is converged.");
        panel5.add(maxIterationsTextField, cc.xy(2, 3, CellConstraints.FILL, CellConstraints.DEFAULT));
        resetAlgorithmSettingButton = new JButton();
        resetAlgorithmSettingButton.setText("Reset to Default");
        panel2.add(resetAlgorithmSettingButton, cc.xy(2, 9, CellConstraints.CENTER, CellConstraints.DEFAULT));
        final JPanel panel6 = new JPanel();
        // Four columns, with the growing label column 2 and the 46dlu field column 3. The default
        // weight goes in row 2, the normalization group in row 4, and the reset button in row 8.
        panel6.setLayout(new FormLayout("fill:max(d;4px):noGrow,fill:d:grow,fill:46dlu:noGrow,fill:4dlu:noGrow", "fill:4dlu:noGrow,center:max(d;4px):noGrow,fill:4dlu:noGrow,center:d:noGrow,fill:4dlu:noGrow,center:d:noGrow,top:3dlu:noGrow,center:max(d;4px):noGrow"));
        settingTabbedPane.addTab("Edge Weight Settings", panel6);
        final JPanel panel7 = new JPanel();
        panel7.setLayout(new FormLayout("fill:d:noGrow,fill:max(d;4px):noGrow,fill:d:grow,fill:45dlu:noGrow", "center:d:grow,top:3dlu:noGrow,center:max(d;4px):noGrow,top:3dlu:noGrow,center:max(d;4px):noGrow,top:3dlu:noGrow,center:max(d;4px):noGrow,top:3dlu:noGrow,center:max(d;4px):noGrow,top:3dlu:noGrow,center:max(d;4px):noGrow"));
        // Spans columns 2 and 3 of panel6 so the normalization group lines up under the
        // default-weight label and field.
        panel6.add(panel7, cc.xyw(2, 4, 2));
        panel7.setBorder(javax.swing.BorderFactory.createTitledBorder(null, "Weight Normalization", javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION, javax.swing.border.TitledBorder.DEFAULT_POSITION, new java.awt.Font(panel7.getFont().getName(), java.awt.Font.BOLD, panel7.getFont().getSize())));
        weightMethodComboBox = new JComboBox<>();
        final DefaultComboBoxModel defaultComboBoxModel2 = new DefaultComboBoxModel<>();
        weightMethodComboBox.setModel(defaultComboBoxModel2);
        weightMethodComboBox.setToolTipText("How to normalize the weight values");
        panel7.add(weightMethodComboBox, cc.xyw(3, 3, 2));
        final JLabel label7 = new JLabel();
        label7.setText("Method");
        panel7.add(label7, cc.xy(1, 3));
        final JLabel label8 = new JLabel();
        label8.setText("Weight for Flooring");
        label8.setToolTipText("Smaller weights than this value are set into this value.");
        // Each normalization label spans columns 1 to 3, and its 45dlu field sits alone in column
        // 4 of the same row.
        panel7.add(label8, cc.xyw(1, 5, 3));
        weightFloorTextField = new JFormattedTextField();
        weightFloorTextField.setHorizontalAlignment(11);
        weightFloorTextField.setToolTipText("Smaller weights than this value are set into this value.");
        panel7.add(weightFloorTextField, cc.xy(4, 5, CellConstraints.FILL, CellConstraints.DEFAULT));
        final JLabel label9 = new JLabel();
        label9.setText("Weight for Ceiling");
        label9.setToolTipText("Greater weights than this value are set into this value.");
        panel7.add(label9, cc.xyw(1, 7, 3));
        weightCeilTextField = new JFormattedTextField();
        weightCeilTextField.setHorizontalAlignment(11);
        weightCeilTextField.setToolTipText("Greater weights than this value are set into this value.");
        panel7.add(weightCeilTextField, cc.xy(4, 7, CellConstraints.FILL, CellConstraints.DEFAULT));
        final JLabel label10 = new JLabel();
        label10.setText("Normalized Min Weight");
        panel7.add(label10, cc.xyw(1, 9, 3));
        final JLabel label11 = new JLabel();
        label11.setText("Normalized Max Weight");
        panel7.add(label11, cc.xyw(1, 11, 3));
        minNormWeightTextField = new JFormattedTextField();
        minNormWeightTextField.setHorizontalAlignment(11);
        minNormWeightTextField.setToolTipText("the min value in the normalized range of the edge weights.");
        panel7.add(minNormWeightTextField, cc.xy(4, 9, CellConstraints.FILL, CellConstraints.DEFAULT));
        maxNormWeightTextField = new JFormattedTextField();
        maxNormWeightTextField.setHorizontalAlignment(11);
        maxNormWeightTextField.setToolTipText("the max value in the normalized range of the edge weights.");
        panel7.add(maxNormWeightTextField, cc.xy(4, 11, CellConstraints.FILL, CellConstraints.DEFAULT));
        final JLabel label12 = new JLabel();
        label12.setText("Default Weight");
        label12.setToolTipText("If a edge has no weight for selected attribute, this value is used as a weight.");
        panel6.add(label12, cc.xy(2, 2));
        defaultWeightTextField = new JFormattedTextField();
        defaultWeightTextField.setHorizontalAlignment(11);
        defaultWeightTextField.setToolTipText("If a edge has no weight for selected attribute, this value is used as a weight.");
        panel6.add(defaultWeightTextField, cc.xy(3, 2, CellConstraints.FILL, CellConstraints.DEFAULT));
        resetWeightSettingButton = new JButton();
        resetWeightSettingButton.setText("Reset to Default");
        panel6.add(resetWeightSettingButton, cc.xyw(2, 8, 2, CellConstraints.CENTER, CellConstraints.DEFAULT));
        final JPanel panel8 = new JPanel();
        panel8.setLayout(new FormLayout("fill:d:grow", "center:d:noGrow"));
        // Placed in root row 1, so the device selector is above the algorithm group.
        panel.add(panel8, cc.xy(1, 1));
        panel8.setBorder(javax.swing.BorderFactory.createTitledBorder("OpenCL Device"));
        deviceComboBox = new JComboBox<>();
        panel8.add(deviceComboBox, cc.xy(1, 1));
        // setLabelFor ties a label to a component for accessibility and mnemonics. Only these five
        // labels are linked, and the others stay unlinked.
        label1.setLabelFor(edgeAttributeComboBox);
        label7.setLabelFor(weightMethodComboBox);
        label8.setLabelFor(weightFloorTextField);
        label9.setLabelFor(weightCeilTextField);
        label12.setLabelFor(defaultWeightTextField);
    }

    /**
     * Returns the same panel instance on every call, and it is the component callers embed in
     * their own container.
     */
    public JComponent $$$getRootComponent$$$() {
        return panel;
    }
}
