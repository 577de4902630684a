package com.dalvera.graph.layout.util

import com.dalvera.graph.layout.{Graph, Node}

import scala.util.Try
import java.nio.channels.Channels
import java.io._

/**
  * This module allows you to export a Graph into XGMML format.
  */
object XgmmlExport {
  final val fileExtension = ".xgmml"

  /**
    * Represent a dynamic order of layout
    * @param x absolute position of node
    * @param y absolute position of node
    * @param time the relative time occurence
    */
  case class DynamicLayout(x: Float, y: Float, time: Long)

  /**
    * Returns the given string with a valid file extension.
    */
  def withFileExtension(name: String): String =
    name + (if (name.toLowerCase.endsWith(fileExtension)) "" else fileExtension)

  object Implicits {

    implicit class GraphHelper[A, B](graph: Graph[B]) {

      /**
        * Gets a scala.xml.Elem of XGMML from a graph
        * @param label the label of graph
        */
      def toElem(label: String,
                 labelOfNode: (Graph[B], Node[B]) ⇒ String = indexOfNode[B],
                 labelOfEdge: (Graph[B], Node[B], Node[B]) ⇒ String =
                   defaultLabelOfEdge[A, B]): scala.xml.Elem =
        XgmmlExport.toElem(graph, label, labelOfNode, labelOfEdge)
    }

    implicit class ElemHelper(graphElem: scala.xml.Elem) {

      /**
        * Returns a nicely-formatted XGMML representation of this graph.
        */
      def toXmlString(width: Int = 80, step: Int = 2): String =
        XgmmlExport.toXmlString(graphElem, width, step)

      /**
        * Saves a nicely-formatted XGMML representation of this graph.
        */
      def save(filename: String, width: Int = 80, step: Int = 2): Try[Unit] =
        XgmmlExport.save(filename, graphElem, width, step)
    }
  }

  def toElem[A, B](graph: Graph[B],
                   label: String,
                   labelOfNode: (Graph[B], Node[B]) ⇒ String = indexOfNode[B],
                   labelOfEdge: (Graph[B], Node[B], Node[B]) ⇒ String =
                     defaultLabelOfEdge[A, B],
                   layoutSeq: Option[IndexedSeq[IndexedSeq[DynamicLayout]]] = None): scala.xml.Elem = {

    <graph id={label} label={label} directed={if (graph.directed) "1" else "0"} xmlns:dc="http://purl.org/dc/elements/1.1/" xmlns:xlink="http://www.w3.org/1999/xlink" xmlns:rdf="http://www.w3.org/1999/02/22-rdf-syntax-ns#" xmlns:cy="http://www.cytoscape.org" xmlns="http://www.cs.rpi.edu/XGMML">
    {
      // Defined inside the graph literal so the nested elements share its namespace scope
      def nodes =
        for ((node, nodeSeq, id, label, size) ← graph.nodes map { node =>
               val nodeSeq = nodeLayoutSeq(node, graph, layoutSeq)
               val id = indexOfNode[B](graph, node)
               val label = labelOfNode(graph, node)
               val size = (node.r.toInt * 2).toString
               (node, nodeSeq, id, label, size)
             }) yield
          <node id={id} label={label}>
            <att name="size" type="integer" value={size}/>
          {
            for (((dn, i), xs, ys, starts, ends) ← nodeSeq.zipWithIndex map {
                   case (dn, i) =>
                     val xs = "%.1f".formatLocal(java.util.Locale.US, dn.x)
                     val ys = "%.1f".formatLocal(java.util.Locale.US, dn.y)
                     val starts = dn.time.toString
                     val ends =
                       (if (i < nodeSeq.size - 1) nodeSeq.apply(i + 1).time else -1L).toString
                     ((dn, i), xs, ys, starts, ends)
                 }) yield {
              if (i == 0) <layout x={xs} y={ys} end={ends}/>
              else if (i < nodeSeq.size - 1) <layout x={xs} y={ys} start={starts} end={ends}/>
              else <layout x={xs} y={ys} start={starts}/>
            }
          }
          </node>

      def edges =
        for (((s, t, e), _) ← graph.edges.zipWithIndex;
             label  = labelOfEdge(graph, s, t);
             source = indexOfNode[B](graph, s);
             target = indexOfNode[B](graph, t))
          yield <edge label={label} source={source} target={target}/>

      nodes ++ edges
    }
    </graph>
  }

  def indexOfNode[B]: (Graph[B], Node[B]) ⇒ String =
    (g, n) ⇒ g.indexOptionOf(n.id).get.toString

  def defaultLabelOfEdge[A, B]: (Graph[B], Node[B], Node[B]) ⇒ String =
    (g, source, target) ⇒
      if (g.directed) g.indexOptionOf(source.id).get + " -> " + g.indexOptionOf(target.id).get
      else g.indexOptionOf(source.id).get + " - " + g.indexOptionOf(target.id).get

  def toXmlString(graphElem: scala.xml.Elem, width: Int = 80, step: Int = 2) =
    new scala.xml.PrettyPrinter(width, step).format(graphElem)

  def save(filename: String, elem: scala.xml.Elem, width: Int = 80, step: Int = 2): Try[Unit] =
    Try {
      val encoding = "UTF-8"
      val writer =
        Channels.newWriter(new FileOutputStream(withFileExtension(filename)).getChannel(), encoding)
      try {
        writer.write("<?xml version='1.0' encoding='" + encoding + "'?>\n")
        writer.write(toXmlString(elem, width, step))
      } finally {
        writer.close()
      }
    }

  private def nodeLayoutSeq[B](node: Node[B],
                               graph: Graph[B],
                               layoutSeq: Option[IndexedSeq[IndexedSeq[DynamicLayout]]]) =
    (for (i ← graph.indexOptionOf(node.id); s ← layoutSeq) yield s(i)) getOrElse Seq()
}
