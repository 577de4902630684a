/*
 * Maps a node view's visual properties to Float and Boolean values: position, size, position lock,
 * selection and visibility. The companion object reads them from any view passed in. The trait
 * reads and writes them on its own id. reloadPosition copies the view position into the adapter's
 * x and y. uploadPosition writes x and y back, so moved nodes appear in the view only after it is
 * called.
 */
package com.dalvera.graph.adapter.cytoscape

import com.dalvera.graph.adapter._
import org.cytoscape.model.CyNode
import org.cytoscape.view.model.View
import org.cytoscape.view.presentation.property.BasicVisualLexicon._

object CyNodeAdapter {

	@inline
	def getX(id: View[CyNode]): Float =
		id.getVisualProperty(NODE_X_LOCATION).toFloat

	@inline
	def getY(id: View[CyNode]): Float =
		id.getVisualProperty(NODE_Y_LOCATION).toFloat

	@inline
	def getRadius(id: View[CyNode]): Float = {
		val width = id.getVisualProperty(NODE_WIDTH)
		val height = id.getVisualProperty(NODE_HEIGHT)
		// The radius is half the larger side. A 30×50 node gives 25.
		0.5f * math.max(width, height).toFloat
	}

	@inline
	def isFixed(id: View[CyNode]): Boolean =
		// A node counts as fixed when either coordinate is locked, even if the other can still
		// move.
		id.isValueLocked(NODE_X_LOCATION) || id.isValueLocked(NODE_Y_LOCATION)

	@inline
	def isSelected(id: View[CyNode]): Boolean =
		id.getVisualProperty(NODE_SELECTED)

	@inline
	def isVisible(id: View[CyNode]): Boolean =
	  id.getVisualProperty(NODE_VISIBLE)

}

/**
	* Proxies a View[CyNode] as a NodeAdapter.
	*/
trait CyNodeAdapter extends NodeAdapter[View[CyNode]] {

	import scala.util.Try

	@inline
	final def getX: Float =
		id.getVisualProperty(NODE_X_LOCATION).toFloat

	@inline
	final def setX(value: Float): Unit =
		// Try discards any exception from setVisualProperty, so a failed write leaves the view
		// unchanged without reporting an error.
		Try(id.setVisualProperty(NODE_X_LOCATION, value.toDouble))

	@inline
	final def getY: Float =
		id.getVisualProperty(NODE_Y_LOCATION).toFloat

	@inline
	final def setY(value: Float): Unit =
		Try(id.setVisualProperty(NODE_Y_LOCATION, value.toDouble))

	@inline
	final def getRadius: Float = {
		val width = id.getVisualProperty(NODE_WIDTH)
		val height = id.getVisualProperty(NODE_HEIGHT)
		0.5f * math.max(width, height).toFloat
	}

	@inline
	final def getFixed: Boolean =
		id.isValueLocked(NODE_X_LOCATION) || id.isValueLocked(NODE_Y_LOCATION)

	@inline
	final def getSelected: Boolean =
		id.getVisualProperty(NODE_SELECTED)

	final def isVisible: Boolean =
	  id.getVisualProperty(NODE_VISIBLE)

	/**
	 * Overwrites any local x and y not yet uploaded.
	 */
	def reloadPosition(): Unit = {
		x = getX
		y = getY
	}

	def uploadPosition(): Unit = {
		setX(x)
		setY(y)
	}

}
