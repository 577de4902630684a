/*
 * Wraps an attribute row and a neighbour index as an EdgeAdapter. The edge weight is fixed at
 * construction from a numeric column, or is 1.
 */
package com.dalvera.graph.adapter.cytoscape

import com.dalvera.graph.adapter._
import org.cytoscape.model.CyRow

case class WeightAttribute(colName:String, default:Float)

/**
	* Proxies a CyEdge as an EdgeAdapter
	*/
final class CyEdgeAdapter(override val neighbor: Int, row: CyRow) extends EdgeAdapter {

	private var _weight:Float = 1f

	/**
	 * With None, the weight stays 1. With Some, the column is read once and never re-read.
	 */
	def this(neighbor: Int, row: CyRow, attributeOption:Option[WeightAttribute]) = {
		this(neighbor, row)
		attributeOption match {
			case Some(attribute) => _weight = weightOf(attribute)
			case None =>
		}
	}

	@inline override def weight: Float = _weight

	def weightOf(weightAttribute:WeightAttribute):Float = weightOf(weightAttribute.colName, weightAttribute.default)

	def weightOf(attribute:String, default:Float):Float = {
		// An unset cell falls back to the default. Integer, Long and Double columns convert to
		// Float. Any other column type, such as String, also falls back to the default.
		if (!row.isSet(attribute)) {
			default
		} else {
			val colType = row.getTable.getColumn(attribute).getType
			if (colType == classOf[java.lang.Integer])
				row.get(attribute, classOf[java.lang.Integer]).toFloat
			else if (colType == classOf[java.lang.Long])
				row.get(attribute, classOf[java.lang.Long]).toFloat
			else if (colType == classOf[java.lang.Double])
				row.get(attribute, classOf[java.lang.Double]).toFloat
			else {
				default
			}
		}
	}

}
