package com.dalvera.graph.layout.util

import java.net.URL

import com.dalvera.graph.layout.Graph

import scala.collection.mutable.{HashSet => MSet}
import scala.io.Source

object GraphImporter {

  /** Builds a [[Graph]] reading node pairs from a SIF file.
    *
    * @param url URL instance pointing to a SIF file
    * @param nodeRadius Radius value assigned to the nodes.
    * @return A new [[Graph]] instance
    */
  def fromSIF(url: URL, nodeRadius: Float = 17.5f): Graph[String] = {
    val source = Source.fromURL(url)
    val rawLines = try source.getLines.toList finally source.close()
    // One tab anywhere switches every line to tab splitting, so a space-separated line in such a
    // file fails the check below.
    val delimiter = if (rawLines.exists(_.contains('\t'))) '\t' else ' '
    val lines = rawLines.map { _.split(delimiter) }.toIndexedSeq

    // A blank line also fails, since splitting it gives one empty field.
    if (lines.exists(_.length < 3))
      throw new IllegalArgumentException(s"The file format is invalid: $url")

    // The relation type stays in each tuple, so one pair under two types still adds two edges.
    val nodePairs =
      lines.flatMap { words =>
        val (src, relationType, targets) = (words(0), words(1), words.drop(2))
        // Example: "a pp b c" gives (a,pp,b) and (a,pp,c).
        targets.map( (src, relationType, _) )
      } toSet // toSet is used to remove duplicate pairs

    val nodeSet  = MSet.empty[String]

    nodePairs.foreach { case (src,_,target) =>
      nodeSet.add(src)
      nodeSet.add(target)
    }

    val builder = Graph.Builder[String](directed = false)
    nodeSet   .foreach { node => builder.addNode(node, r = nodeRadius) }
    nodePairs .foreach { case (src, _, target) => builder.addEdge(src, target, weight = 1f) }

    builder mergeDuplicateEdges()
    builder updateNodeWeight()
    builder toGraph
  }

}
