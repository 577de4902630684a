/*
 * Loads a SIF-style text resource from a URL into a graph adapter. Each line is split into a
 * source, a relation type and one or more targets, then expanded into distinct triples. Every
 * named node is placed at the origin with the given radius, and each triple becomes a unit-weight
 * edge with self loops disabled.
 */
package com.dalvera.graph.adapter

import java.net.URL

import scala.collection.mutable

object GraphLoader {

  def fromSIF(url: URL, nodeRadius: Float = 17.5f): GraphAdapter[String, NodeAdapter[String]] = {

    val lines = {
      val source = scala.io.Source.fromURL(url)
      val raw = try source.getLines().toList finally source.close()
      // Tab-separated if any line contains a tab, otherwise space-separated
      val delimiter = if (raw.exists { _.contains('\t')}) '\t' else ' '
      raw.map { _.split(delimiter) }.toIndexedSeq
    }

    def validate(lines: IndexedSeq[Array[String]]) = {
      // One short line rejects the whole file, and a blank line splits into a single empty field,
      // so it fails too.
      if (lines.exists(_.length < 3)) throw new IllegalArgumentException(s"The file format is invalid: $url")
    }

    validate(lines)

    val nodePairs =
      lines.flatMap { fragments =>
        val src = fragments(0)
        val relationType = fragments(1)
        // For example, "a pp b c" yields (a,pp,b) and (a,pp,c), and toSet then drops repeated
        // triples.
        fragments.drop(2).map { target => (src, relationType, target) }
      }.toSet

    val nodeNames = {
      val hashSet = mutable.HashSet.empty[String]
      nodePairs foreach { case (src, relation, target) =>
        hashSet += src
        hashSet += target
      }
      hashSet
    }

    val nodes = nodeNames.map { (_, (0f, 0f), nodeRadius) }.toIndexedSeq
    // The relation is dropped here, so the same pair under two relations gives two identical
    // edges.
    val edges = nodePairs.toSeq.map {case(src, relation, target) => (src, target, 1f)}

    DefaultGraphAdapter(nodes, edges, _selfLoop = false)
  }

}
