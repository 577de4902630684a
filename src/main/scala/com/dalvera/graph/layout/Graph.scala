/*
 * Builds graphs of identified nodes. A mutable builder checks each node and edge as it is added,
 * reporting bad input as a Failure instead of throwing. A node's ID maps to its position in an
 * indexed node sequence, and edges live inside their source node. The fromList helpers feed whole
 * lists through the builder and gather every error message before deciding the result. toGraph
 * freezes the builder's current state into a read-only Graph, and randomPos scatters starting
 * positions around a centre.
 */
package com.dalvera.graph.layout

import com.dalvera.graph.layout.Float2Math._
import scala.collection.mutable
import scala.util.{Try, Success, Failure}

trait Graph[ID] extends GenGraph[ID]
  with GraphOperation[ID] {

  def graph : Graph[ID] = this

  override def toString: String = s"Graph: $nodeCount node(s), $edgeCount edge(s), directed: $directed"
}

object Graph {

  trait Builder[ID] extends Graph[ID] {
    def empty() : Unit
    def addNode(id: ID, r : Float, weight : Float = 0f) : Try[Unit]
    def addEdge(source: ID, target: ID, weight: Float) : Try[Unit]
    def addDirectedEdge(source: ID, target: ID, weight: Float) : Try[Unit]
    def mergeDuplicateEdges(op : (Float, Float) => Float = (x, y) => x + y) : Builder[ID]
    def updateNodeWeight(op : (Float, Seq[Float]) => Float = GraphOperation.sumOfEdgeWeightsOp) : Builder[ID]
    def copy() : Builder[ID]
    def toGraph: Graph[ID]
  }

  object Builder {
    def apply[ID](directed : Boolean) : Builder[ID] = new BuilderImpl[ID](directed)

    /**
     * Each tuple is (id, r, weight, outgoing edges). All nodes go in before any edge, so an edge
     * may name a node that appears later in the list. Edges are always added one way here, even
     * when directed is false. Edges are still tried after node errors, so a single Failure can
     * report both kinds of error.
     */
    def fromList[ID](list : Traversable[(ID, Float, Float, Seq[(ID, Float)])], directed : Boolean) : Try[Builder[ID]] = {
      val builder = new BuilderImpl[ID](directed)

      val nodeErrors =
        (for ((id, r, w, _) <- list) yield {
          (builder.addNode(id, r, w) match {
            case Success(_) => ""
            case Failure(e) => e.getMessage
          })
        }).filter(_.length > 0).mkString("\n")

      val edgeErrors =
        (for ((src, _, _, edges) <- list; (dst, w) <- edges) yield {
          builder.addDirectedEdge(src, dst, w) match {
            case Success(_) => ""
            case Failure(e) => e.getMessage
          }
        }).filter(_.length > 0).mkString("\n")

      if (nodeErrors.isEmpty && edgeErrors.isEmpty) Try(builder)
      else Failure(new IllegalArgumentException(List(nodeErrors, edgeErrors).mkString("\n")))
    }

    /**
     * Unlike the adjacency-list form, edges go through addEdge, so an undirected builder adds each
     * edge in both directions.
     */
    def fromList[ID](nodeList : Traversable[(ID, Float, Float)], edgeList : Traversable[(ID, ID, Float)], directed : Boolean) : Try[Builder[ID]] = {
      val builder = new BuilderImpl[ID](directed)

      val nodeErrors =
        (for ((id, r, w) <- nodeList) yield {
          (builder.addNode(id, r, w) match {
            case Success(_) => ""
            case Failure(e) => e.getMessage
          })
        }).filter(_.length > 0).mkString("\n")

      val edgeErrors =
        (for ((src, dst, w) <- edgeList) yield {
          (builder.addEdge(src, dst, w) match {
            case Success(_) => ""
            case Failure(e) => e.getMessage
          })
        }).filter(_.length > 0).mkString("\n")

      if (nodeErrors.isEmpty && edgeErrors.isEmpty) Try(builder)
      else Failure(new IllegalArgumentException(List(nodeErrors, edgeErrors).mkString("\n")))
    }

    private[Graph] class BuilderImpl[ID](val directed : Boolean) extends Builder[ID] {
      /**
       * Both nodes_ and idMap are immutable values replaced on every change, which lets copy and
       * toGraph share them without later edits leaking across.
       */
      private var nodes_ = IndexedSeq.empty[Node[ID]]
      override def nodes : IndexedSeq[Node[ID]] = nodes_
      override def nodeIdToIndexMap = idMap

      private var idMap = Map.empty[ID, Int]
      private[this] def argumentFailure(s : String) = Failure(new IllegalArgumentException(s))

      override def empty() = {
         nodes_ = IndexedSeq.empty[Node[ID]]
         idMap = Map.empty[ID, Int]
      }

      override def addNode(id : ID, r : Float, weight : Float) : Try[Unit] = {
        // r must be above zero, while a weight of exactly zero is accepted.
        if (r <= 0.0f || weight < 0.0f)
          return argumentFailure(s"the r and weight of a node should be positive: r = $r, weight = $weight")

        idMap.get(id) match {
          case Some(existingIndex) =>
            return argumentFailure(s"There exists the same node: $existingIndex")
          case None =>
            // The new index is the size before appending, so adding A then B maps A to 0 and B to
            // 1, matching their positions in nodes_.
            idMap += (id -> nodes.size)
            nodes_ :+= new Node(id, r, weight, IndexedSeq.empty)
            Success(Unit)
        }
      }

      override def addDirectedEdge(source: ID, target: ID, weight: Float) : Try[Unit] = {
        if (weight <= 0.0f)
          return argumentFailure(s"weight should be positive: weight = $weight")

        idMap.get(source) match {
          case None =>
            return argumentFailure(s"There is no source node whose id is $source")
          case Some(i) =>
            if (!idMap.contains(target))
              return argumentFailure(s"There is no target node whose id is $target")
            // A self-loop passes validation but is dropped silently, so the call still returns
            // Success.
            if (source == target) Success(Unit)
            else {
              val updatedNode = nodes(i).edgeAdded(idMap(target), weight)
              nodes_ = nodes.updated(i, updatedNode)
              Success(Unit)
            }
        }
      }

      override def addEdge(source: ID, target: ID, weight: Float) : Try[Unit] = {
        addDirectedEdge(source, target, weight)
          .flatMap {
            case _ =>
              if (directed) Success(Unit)
              else addDirectedEdge(target, source, weight)
          }
      }

      override def mergeDuplicateEdges(op : (Float, Float) => Float) : BuilderImpl[ID] = {
        nodes_ = nodes.map(_.edgeMerged(op))
        this
      }

      override def updateNodeWeight(op : (Float, Seq[Float]) => Float) : BuilderImpl[ID] = {
        // Nodes with no edges keep their weight unchanged. The others get op applied to their
        // current weight and their edge weights.
        val nodeWeights = nodes.map(
          n => if (n.edges.length > 0) op(n.weight, n.edgeWeights)
          else n.weight)

        nodes_ = nodes.zip(nodeWeights).map{
          case (n, weight) => new Node(n.id, n.r, weight, n.edges)
        }

        this
      }

      override def copy() : Builder[ID] = {
        val clone = new BuilderImpl[ID](directed)
        clone.nodes_ = this.nodes_
        clone.idMap = this.idMap
        clone
      }

      /**
       * The nodes are copied into a fresh ArraySeq, so the Graph keeps the nodes the builder held
       * at this moment.
       */
      override def toGraph: Graph[ID] = new Graph[ID] {
        override val directed : Boolean = BuilderImpl.this.directed

        override val nodes : IndexedSeq[Node[ID]] = {
          val size = BuilderImpl.this.nodes.size
          val seq = new mutable.ArraySeq[Node[ID]](size)
          (0 until size).foreach { i => seq.update(i, BuilderImpl.this.nodes(i)) }
          seq
        }

        override val nodeIdToIndexMap = BuilderImpl.this.idMap
      }
    }
  }

  /**
   * Each point comes from a pair returned by random(), shifted by -0.5 and scaled by width around
   * (cx, cy). For example, a pair of (0.25, 0.75) with cx = 10, cy = 0 and width = 4 gives (9, 1).
   */
  def randomPos(cx : Float, cy : Float, width : Float, size : Int) : Float2Seq = {
    val posSeq = (0 until size).map {
      i =>
        val (x, y) = random()
        (cx + width * (x - 0.5f), cy + width * (y - 0.5f))
    }

    Float2Seq(posSeq)
  }
}
