/*
 * Builds the AllegroLayout settings panel docked on Cytoscape's west side and runs or stops
 * layouts from it. Most widget handlers copy their value into a LayoutContext and into the
 * matching DynForceLayoutTaskManager field. Normal and Animated runs use the context, while
 * Interactive runs use the manager fields. Scale and gravity each pair a slider with a text field
 * through LogSliderSupport's base-2 mapping, and each side updates the other. License state limits
 * which modes and devices can be chosen. All handlers are registered in the constructor before the
 * closing setup lines, so the selections made during setup run them.
 */
package com.dalvera.csplugins.allegrolayout.internal.panel

import java.awt.event.ItemEvent
import java.text.NumberFormat
import java.util.Hashtable
import javax.swing._
import javax.swing.border.EmptyBorder
import javax.swing.text.{DefaultFormatterFactory, NumberFormatter}

import com.dalvera.csplugins.allegrolayout.internal.layout.interactive.DynForceLayoutTaskManager
import com.dalvera.csplugins.allegrolayout.internal.LicenseManager
import com.dalvera.graph.layout.view.Swing
import org.cytoscape.application.CyApplicationManager
import org.cytoscape.application.events.{SetCurrentNetworkViewEvent, SetCurrentNetworkViewListener}
import org.cytoscape.application.swing.{CytoPanelComponent, CytoPanelName}
import Swing.Implicits._
import com.dalvera.csplugins.allegrolayout.internal.layout.blocking._
import com.dalvera.csplugins.allegrolayout.internal.resources._
import com.dalvera.graph.layout.force.Device
import com.dalvera.license.l4j.{DualLicenseManager, LicenseEventListener}
import org.cytoscape.model.CyNetwork
import org.cytoscape.view.model.CyNetworkView
import org.cytoscape.view.model.events.{NetworkViewDestroyedEvent, NetworkViewDestroyedListener}
import org.cytoscape.work.swing.DialogTaskManager
import org.cytoscape.work.undo.UndoSupport

import scala.collection.JavaConversions._
import scala.concurrent.ExecutionContext.Implicits.global

/**
 * The three modes are singletons, and toString supplies the text a combo box shows for each.
 * asJavaList wraps list for Java-side callers.
 */
object LayoutMode {
  object Normal extends LayoutMode { override def toString = "Normal" }
  object Animated extends LayoutMode { override def toString = "Animated" }
  object Interactive extends LayoutMode { override def toString = "Interactive" }

  val list: List[LayoutMode] = Normal :: Animated :: Interactive :: Nil

  def asJavaList: java.util.List[LayoutMode] = seqAsJavaList(list)
}

/**
 * Because the trait is sealed, the match on selectedLayoutMode in the run handler is checked for
 * exhaustiveness against these three modes.
 */
sealed trait LayoutMode

object LogSliderSupport {
  /**
   * Maps a slider position to a percentage-style value, round(2^(pos/100) * 100), so every 100
   * steps doubles it: 0 -> 100, 100 -> 200, -200 -> 25, 400 -> 1600.
   */
  def valueOf(sliderPos: Int) = math.round(math.pow(2, sliderPos / 100.0) *100).toInt
  /**
   * Inverse of valueOf, rounded to the nearest position: 200 -> 100, 25 -> -200, 150 -> 58. 0 gives
   * Int.MinValue, which a slider clamps to its minimum.
   */
  def sliderPosOf(value: Int) = math.round((math.log(value / 100.0) / math.log(2) * 100).toFloat)

  /**
   * Puts a label at every 100 positions showing the factor value/100 gives there, from 1/16 at
   * -400 to 16 at 400. Each label takes the slider's font. Scala Int keys are boxed into the
   * Integer keys the Hashtable needs.
   */
  def setSliderLabels(slider: JSlider) = {
    val labelMap = Map(-400 -> "1/16", -300 -> "1/8", -200 -> "1/4",
      -100 -> "1/2", 0 -> "1", 100 -> "2", 200 -> "4", 300 -> "8", 400 -> "16")

    val labelTable = new Hashtable[Integer, JComponent]()
    labelMap foreach { case (value, str) =>
      val label = new JLabel(str)
      label.setFont(slider.getFont)
      labelTable.put(value, label)
    }

    slider.setLabelTable(labelTable)
  }
}

class ControlPanel(appManager: CyApplicationManager, taskManager: DialogTaskManager, layoutAlgorithms: List[LayoutAlgorithm], undoSupportOption: Option[UndoSupport]) extends AbstractControlPanel(layoutAlgorithms.toArray, Device.list.toArray) with CytoPanelComponent with SetCurrentNetworkViewListener with NetworkViewDestroyedListener {
  /**
   * Holds the settings read by Normal and Animated runs. The reset buttons restore parts of it
   * from a fresh LayoutContext.
   */
  private val context = new LayoutContext
  /**
   * Records the view of a running Interactive layout. It is set when the run starts, cleared in
   * the future's completion callback and read by the view-destroyed handler, which may run on
   * another thread; volatile makes the writes visible there.
   */
  @volatile private var layoutNetworkViewOption = Option.empty[CyNetworkView]
  private val contentsPane = new JScrollPane(panel)
  /**
   * Index 0 of the edge attribute combo means no attribute. Any later index gives Some(the column
   * name), and index 0 gives None.
   */
  private def edgeAttributeOption = if (edgeAttributeComboBox.getSelectedIndex > 0)
    Some(edgeAttributeComboBox.getSelectedItem.toString) else None

  /**
   * Runs on the EDT. When activated, it selects the most powerful device and upgrades Normal to
   * Animated, leaving Interactive alone. Otherwise it forces the non-CL device and Normal mode.
   * These selections go through the combo handlers below, which update context and manager.
   */
  private def applyLicense(isActivated: Boolean) = Swing onEDT  {
    if (isActivated) {
      deviceComboBox.setSelectedItem(Device.mostPowerfulDevice)
      if (selectedLayoutMode == LayoutMode.Normal)
        layoutModeComboBox.setSelectedItem(LayoutMode.Animated)
    } else {
      deviceComboBox.setSelectedItem(Device.nonCL)
      layoutModeComboBox.setSelectedItem(LayoutMode.Normal)
    }
  }

  /**
   * Copies the context into the widgets. Setting a widget value runs its handler below, which
   * writes the value back to the context and usually to DynForceLayoutTaskManager. Gravity slider
   * and field are enabled only when the gravity type has a typeOption.
   */
  private def updateSettingsFromLayoutContext() = {
    randomPosCheckBox.setSelected(context.randomize)
    noOverlapIterationCheckBox.setSelected(context.noOverlapIterations)
    maxIterationsTextField.setValue(context.maxIterations)
    deviceComboBox.setSelectedItem(context.getSelectedDevice)
    componentsProcessingComboBox.setSelectedItem(context.getSelectedComponentProcessing)
    componentsSortingCheckBox.setSelected(context.componentSorting)

    scaleSlider.setValue(LogSliderSupport.sliderPosOf(context.scale))
    scaleTextField.setValue(context.scale)
    gravityTypeComboBox.setSelectedItem(context.getSelectedGravityType)
    gravitySlider.setEnabled(context.getSelectedGravityType.typeOption.nonEmpty)
    gravityTextField.setEnabled(context.getSelectedGravityType.typeOption.nonEmpty)
    gravitySlider.setValue(LogSliderSupport.sliderPosOf(context.gravity))
    gravityTextField.setValue(context.gravity)

    defaultWeightTextField.setValue(context.edgeWeightContext.defaultEdgeWeight)
    normalizedWeightCheckBox.setSelected(context.edgeWeightContext.useNormalizedEdgeWeight)

    weightMethodComboBox.setSelectedItem(context.edgeWeightContext.weightType.getSelectedValue)
    weightFloorTextField.setValue(context.edgeWeightContext.minWeightCutoff)
    weightCeilTextField.setValue(context.edgeWeightContext.maxWeightCutoff)

    minNormWeightTextField.setValue(context.edgeWeightContext.minNormalizedWeight)
    maxNormWeightTextField.setValue(context.edgeWeightContext.maxNormalizedWeight)
  }

  /**
   * These CytoPanelComponent members dock the panel in the WEST cyto panel and hand Cytoscape the
   * scroll pane that wraps panel.
   */
  override def getIcon(): ImageIcon = iconAllegroLayout
  override def getTitle(): String = "AllegroLayout"
  override def getCytoPanelName(): CytoPanelName = CytoPanelName.WEST
  override def getComponent(): JScrollPane = contentsPane

  /**
   * With no current view, the button is disabled only while it shows Run, so a running Interactive
   * layout can still be stopped. With a view, it lists the default edge table columns whose type
   * the selected algorithm supports. The combo is then filled on the EDT.
   */
  override def handleEvent(e: SetCurrentNetworkViewEvent) = {
    val attributeNames = e.getNetworkView match {
      case null =>
        if (isRunButton) runStopButton.setEnabled(false)
        Array.empty[String]
      case view =>
        runStopButton.setEnabled(true)
        val network = view.getModel
        val supportedEdgeAttributeTypes = selectedLayoutAlgorithm.getSupportedEdgeAttributeTypes
        val supportedAttributes = network.getDefaultEdgeTable.getColumns.filter { column =>
          supportedEdgeAttributeTypes.contains(column.getType)
        }

        supportedAttributes.map(_.getName).toArray
    }

    Swing onEDT setEdgeAttributes(attributeNames)
  }

  /**
   * Only acts while a layout view is recorded and the button shows Stop. If the recorded view's
   * network no longer has a view, clicking Stop on the EDT cancels the Interactive layout.
   */
  override def handleEvent(e: NetworkViewDestroyedEvent) = {
    layoutNetworkViewOption foreach { view =>
      if (!isRunButton && !e.getSource.viewExists(view.getModel)) Swing onEDT runStopButton.doClick()
    }
  }

  contentsPane.setBorder(new EmptyBorder(0, 0, 0, 0))

  // setting scaleSlider labels
  LogSliderSupport.setSliderLabels(scaleSlider)

  // setting gravitySlider labels
  LogSliderSupport.setSliderLabels(gravitySlider)

  // Both fields show and parse whole numbers only, using the default locale's grouping.
  Seq(scaleTextField, gravityTextField) foreach { x =>
    val formatter = NumberFormat.getNumberInstance
    formatter.setMaximumFractionDigits(0)

    x.setFormatterFactory(new DefaultFormatterFactory(new NumberFormatter(formatter)))
  }

  // The button starts usable only if a view is already current; the view-changed handler keeps it
  // updated afterwards.
  runStopButton.setEnabled(appManager.getCurrentNetworkView != null)
  // No-overlap starts off in both the checkbox and the manager, so the two agree.
  noOverlapCheckBox.setSelected(false)
  DynForceLayoutTaskManager.noOverlap = false

  // The button's Run/Stop state, from isRunButton, decides whether this starts a layout or cancels
  // the Interactive one.
  runStopButton.onAction { _ =>
    if (isRunButton) {
      val networkView = appManager.getCurrentNetworkView

      if (networkView == null) Swing.onEDT {
        JOptionPane.showMessageDialog(panel, "Please select a network view before executing layout.", "AllegroLayout", JOptionPane.INFORMATION_MESSAGE)
      } else {
        val selectedOnly = selectedNodesOnlyCheckBox.isSelected
        // Normal and Animated differ only in updateViewOnLayout: Animated redraws the view while
        // the layout runs. Both read settings from context.
        selectedLayoutMode match {
          case LayoutMode.Normal =>
            ForceLayoutTaskManager.executeTask(taskManager, networkView, selectedOnly, selectedLayoutAlgorithm, context, edgeAttributeOption, updateViewOnLayout = false)

          case LayoutMode.Animated =>
            ForceLayoutTaskManager.executeTask(taskManager, networkView, selectedOnly, selectedLayoutAlgorithm, context, edgeAttributeOption, updateViewOnLayout = true)

          // Switches the button to Stop and locks mode, selected-only and randomize until the run
          // ends. It resets no-overlap and records the view so that destroying it stops the run.
          case LayoutMode.Interactive =>
            updateRunButton(false)
            layoutModeComboBox.setEnabled(false)
            selectedNodesOnlyCheckBox.setEnabled(false)
            randomPosCheckBox.setEnabled(false)
            noOverlapCheckBox.setSelected(false)
            layoutNetworkViewOption = Some(networkView)
            DynForceLayoutTaskManager.noOverlap = false

            // The selected-only checkbox, now locked, picks which manager entry point starts the
            // run. Either way the result is a Future run on the global ExecutionContext.
            val f = if (selectedNodesOnlyCheckBox.isSelected) DynForceLayoutTaskManager.invokeLayoutSelectedOnly(networkView, undoSupportOption)
            else DynForceLayoutTaskManager.invokeLayout(networkView, undoSupportOption)

            // Its callbacks run on pool threads, so both hop to the EDT. The order of the failure
            // dialog and the restore in onComplete is not fixed.
            f onFailure { case e: Throwable => Swing.onEDT {
              JOptionPane.showMessageDialog(contentsPane, "Layout Error: " + e.getMessage, "AllegroLayout", JOptionPane.ERROR_MESSAGE)
            }}

            f onComplete { _=> Swing.onEDT {
              updateRunButton(true)
              layoutModeComboBox.setEnabled(true)
              selectedNodesOnlyCheckBox.setEnabled(true)
              randomPosCheckBox.setEnabled(true)
              noOverlapCheckBox.setSelected(false)
              layoutNetworkViewOption = None
              // Re-enables the button from the current view, since the Stop branch disabled it and
              // the view may have changed during the run.
              runStopButton.setEnabled(appManager.getCurrentNetworkView != null)
            }}
        }
      }
    } else {
      // Stop cancels the Interactive run and disables the button until the future's onComplete
      // re-enables it, which prevents a second start before the first ends.
      DynForceLayoutTaskManager.cancel()
      runStopButton.setEnabled(false)
      updateRunButton(true)
    }
  }

  // JComboBox fires DESELECTED for the old item too, so only SELECTED is handled. An unlicensed
  // non-Normal choice shows a message and reverts to Normal; that runs this handler again and
  // takes the else branch. Otherwise only one settings group, interactive or non-interactive, is
  // shown.
  layoutModeComboBox.onItemStateChanged { evt =>
    if (evt.getStateChange == ItemEvent.SELECTED) {
      val selectedMode = selectedLayoutMode
      if (selectedMode != LayoutMode.Normal && !LicenseManager.isActivated) Swing onEDT  {
        JOptionPane.showMessageDialog(contentsPane, s"'$selectedMode' is only supported by the Professional edition.", "AllegroLayout", JOptionPane.INFORMATION_MESSAGE)
        layoutModeComboBox.setSelectedItem(LayoutMode.Normal)
      } else {
        nonInteractiveModeSettings.setVisible(selectedMode != LayoutMode.Interactive)
        interactiveModeSettings.setVisible(selectedMode == LayoutMode.Interactive)
      }
    }
  }
  // Runs after the handler is registered, so the mode handler sets the matching settings group's
  // visibility at startup.
  if (LicenseManager.isActivated) layoutModeComboBox.setSelectedItem(LayoutMode.Animated) else layoutModeComboBox.setSelectedItem(LayoutMode.Normal)

  randomPosCheckBox.onAction { _ =>
    val value = randomPosCheckBox.isSelected
    context.randomize = value
    DynForceLayoutTaskManager.randomizeAtFirst = value
  }

  // Only the context is updated; DynForceLayoutTaskManager has no field for this setting here.
  noOverlapIterationCheckBox.onAction { _ =>
    val value = noOverlapIterationCheckBox.isSelected
    context.noOverlapIterations = value
  }

  // A CL device without a license is refused and replaced by the non-CL device. The resulting
  // second event stores that device.
  deviceComboBox.onItemStateChanged { evt =>
    if (evt.getStateChange == ItemEvent.SELECTED) {
      val newItem = selectedDevice
      if (newItem.isCL && !LicenseManager.isActivated) Swing.onEDT  {
        JOptionPane.showMessageDialog(contentsPane, "OpenCL acceleration is only supported by the Professional edition.", "AllegroLayout", JOptionPane.INFORMATION_MESSAGE)
        deviceComboBox.setSelectedItem(Device.nonCL) // will cause another itemStateChanged event
      } else {
        context.setSelectedDevice(newItem)
        DynForceLayoutTaskManager.device = newItem
      }
    }
  }

  // The sorting checkbox is enabled only for multi-part component processing.
  componentsProcessingComboBox.onItemStateChanged { evt =>
    if (evt.getStateChange == ItemEvent.SELECTED) {
      val newItem = selectedComponentProcessing
      context.setSelectedComponentProcessing(newItem)
      DynForceLayoutTaskManager.componentProcessing = newItem
      componentsSortingCheckBox.setEnabled(newItem.isMultiPart)
    }
  }

  componentsSortingCheckBox.onAction { _ =>
    val value = componentsSortingCheckBox.isSelected
    context.componentSorting = value
    DynForceLayoutTaskManager.componentSorting = value
  }

  // Interactive runs take the layout model from the manager, so it follows the chosen algorithm.
  layoutComboBox.onItemStateChanged { evt =>
    if (evt.getStateChange == ItemEvent.SELECTED) DynForceLayoutTaskManager.layoutModel = selectedLayoutAlgorithm.layoutModel
  }

  // The slider only updates the text field; the field's handler stores the value. That handler
  // sets the slider back, and the loop ends once both sides hold equal values and fire no further
  // change.
  scaleSlider.onStateChanged { _=>
    val value = LogSliderSupport.valueOf(scaleSlider.getValue)
    scaleTextField.setValue(value)
  }

  scaleTextField.onPropertyChanged("value") { _ =>
    // Scale is held at 1 or more, gravity below at 0 or more and max iterations at 30 or more. For
    // example, a typed 0 scale stores 1.
    val value = math.max(1, scaleTextField.getValue.asInstanceOf[Number].intValue)
    context.scale = value
    scaleSlider.setValue(LogSliderSupport.sliderPosOf(value))
    DynForceLayoutTaskManager.scale = value
  }

  // A gravity type with no typeOption disables the strength slider and field.
  gravityTypeComboBox.onItemStateChanged { evt =>
    if (evt.getStateChange == ItemEvent.SELECTED) {
      val newType = selectedGravityType
      context.setSelectedGravityType(newType)
      DynForceLayoutTaskManager.gravityType = newType
      gravitySlider.setEnabled(newType.typeOption.isDefined)
      gravityTextField.setEnabled(newType.typeOption.isDefined)
    }
  }

  gravitySlider.onStateChanged { _=>
    val value = LogSliderSupport.valueOf(gravitySlider.getValue)
    gravityTextField.setValue(value)
  }

  gravityTextField.onPropertyChanged("value") { _=>
    val value = math.max(0, gravityTextField.getValue.asInstanceOf[Number].intValue)
    context.gravity = value
    gravitySlider.setValue(LogSliderSupport.sliderPosOf(value))
    DynForceLayoutTaskManager.gravity = value
  }

  // No-overlap goes only to the manager, so only Interactive runs see it.
  noOverlapCheckBox.onAction { _ =>
    val value = noOverlapCheckBox.isSelected
    DynForceLayoutTaskManager.noOverlap = value
  }

  maxIterationsTextField.onPropertyChanged("value") { _ =>
    val value = math.max(30, maxIterationsTextField.getValue.asInstanceOf[Number].intValue)
    context.maxIterations = value
  }

  // With no attribute, every weight control is disabled. The cutoff, normalizer and
  // normalized-range controls also need normalization turned on.
  edgeAttributeComboBox.onItemStateChanged { evt =>
    if (evt.getStateChange == ItemEvent.SELECTED) {
      val edgeWeightingEnabled = edgeAttributeComboBox.getSelectedIndex > 0
      Seq(defaultWeightTextField, normalizedWeightCheckBox) foreach (_.setEnabled(edgeWeightingEnabled))
      Seq(weightFloorTextField, weightCeilTextField, weightMethodComboBox, minNormWeightTextField, maxNormWeightTextField) foreach (_.setEnabled(edgeWeightingEnabled && normalizedWeightCheckBox.isSelected))
      DynForceLayoutTaskManager.edgeWeightAttributeOption = edgeAttributeOption
    }
  }

  // Each weight handler reassigns the whole edgeWeightContext to the manager after changing one
  // field.
  defaultWeightTextField.onPropertyChanged("value") { _ =>
    val value = defaultWeightTextField.getValue.asInstanceOf[Number].doubleValue
    context.edgeWeightContext.defaultEdgeWeight = value
    DynForceLayoutTaskManager.edgeWeightContext = context.edgeWeightContext
  }

  normalizedWeightCheckBox.onAction { _ =>
    val value = normalizedWeightCheckBox.isSelected
    Seq(weightFloorTextField, weightCeilTextField, weightMethodComboBox, minNormWeightTextField, maxNormWeightTextField) foreach (_.setEnabled(value))
    context.edgeWeightContext.useNormalizedEdgeWeight = value
    DynForceLayoutTaskManager.edgeWeightContext = context.edgeWeightContext
  }

  weightMethodComboBox.onItemStateChanged { evt =>
    if (evt.getStateChange == ItemEvent.SELECTED) {
      val value = selectedWeightNormalizer
      context.edgeWeightContext.weightType.setSelectedValue(value)
      DynForceLayoutTaskManager.edgeWeightContext = context.edgeWeightContext
    }
  }

  // A floor above the current ceiling is refused by restoring the old floor later on the EDT. For
  // example, with ceiling 10, typing 12 restores the previous floor, which then passes this check.
  weightFloorTextField.onPropertyChanged("value") { _ =>
    val value = weightFloorTextField.getValue.asInstanceOf[Number].doubleValue
    if (value > context.edgeWeightContext.maxWeightCutoff) Swing.onEDT(weightFloorTextField.setValue(context.edgeWeightContext.minWeightCutoff))
    else {
      context.edgeWeightContext.minWeightCutoff = value
      DynForceLayoutTaskManager.edgeWeightContext = context.edgeWeightContext
    }
  }

  // Mirror of the floor check: a ceiling below the floor puts back the stored ceiling.
  weightCeilTextField.onPropertyChanged("value") { _ =>
    val value = weightCeilTextField.getValue.asInstanceOf[Number].doubleValue
    if (value < context.edgeWeightContext.minWeightCutoff) Swing.onEDT(weightCeilTextField.setValue(context.edgeWeightContext.maxWeightCutoff))
    else {
      context.edgeWeightContext.maxWeightCutoff = value
      DynForceLayoutTaskManager.edgeWeightContext = context.edgeWeightContext
    }
  }

  // Negative input becomes 0 first. A minimum above the stored maximum is then refused and the old
  // minimum is restored.
  minNormWeightTextField.onPropertyChanged("value") { _ =>
    val value = math.max(0.0, minNormWeightTextField.getValue.asInstanceOf[Number].doubleValue)
    if (value < 0 || value > context.edgeWeightContext.maxNormalizedWeight) Swing.onEDT(minNormWeightTextField.setValue(context.edgeWeightContext.minNormalizedWeight))
    else {
      context.edgeWeightContext.minNormalizedWeight = value
      DynForceLayoutTaskManager.edgeWeightContext = context.edgeWeightContext
    }
  }

  // A maximum below the stored minimum is refused and the old maximum is restored.
  maxNormWeightTextField.onPropertyChanged("value") { _ =>
    val value = math.max(0.0, maxNormWeightTextField.getValue.asInstanceOf[Number].doubleValue)
    if (value < context.edgeWeightContext.minNormalizedWeight) Swing.onEDT(maxNormWeightTextField.setValue(context.edgeWeightContext.maxNormalizedWeight))
    else {
      context.edgeWeightContext.maxNormalizedWeight = value
      DynForceLayoutTaskManager.edgeWeightContext = context.edgeWeightContext
    }
  }

  // Resets only scale, gravity type, gravity and no-overlap; device, iterations and other settings
  // keep their values. Refreshing the widgets pushes the reset values on to the manager through
  // the handlers.
  resetAlgorithmSettingButton.onAction { _ =>
    val defaultContext = new LayoutContext
    context.scale = defaultContext.scale
    context.setSelectedGravityType(defaultContext.getSelectedGravityType)
    context.gravity = defaultContext.gravity
    noOverlapCheckBox.setSelected(false)
    DynForceLayoutTaskManager.noOverlap = false
    Swing.onEDT(updateSettingsFromLayoutContext())
  }

  // Copies each field from a fresh EdgeWeightContext into the existing instance rather than
  // replacing it. The widget refresh then runs the weight handlers.
  resetWeightSettingButton.onAction { _ =>
    val defaultContext = new EdgeWeightContext
    context.edgeWeightContext.defaultEdgeWeight = defaultContext.defaultEdgeWeight
    context.edgeWeightContext.useNormalizedEdgeWeight = defaultContext.useNormalizedEdgeWeight
    context.edgeWeightContext.weightType.setSelectedValue(defaultContext.weightType.getSelectedValue)
    context.edgeWeightContext.minWeightCutoff = defaultContext.minWeightCutoff
    context.edgeWeightContext.maxWeightCutoff = defaultContext.maxWeightCutoff
    context.edgeWeightContext.minNormalizedWeight = defaultContext.minNormalizedWeight
    context.edgeWeightContext.maxNormalizedWeight = defaultContext.maxNormalizedWeight
    Swing.onEDT(updateSettingsFromLayoutContext())
  }

  // License changes after startup re-apply the device and mode rules.
  LicenseManager.addLicenseEventListener(new LicenseEventListener {
    override def licenseUpdated(source: DualLicenseManager): Unit = applyLicense(LicenseManager.isActivated)
  })

  // The initial algorithm's model is set here because the combo handler only fires on later
  // changes. License rules are applied after the widget fill so they can override the device and
  // mode from the context.
  DynForceLayoutTaskManager.layoutModel = selectedLayoutAlgorithm.layoutModel
  updateSettingsFromLayoutContext()
  applyLicense(LicenseManager.isActivated)
}
