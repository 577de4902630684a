/*
 * Extension methods, reached by importing Implicits, copy the leading elements of a FloatBuffer or
 * IntBuffer into arrays and join them into strings. Every method moves the buffer's position, and
 * the string methods also leave its limit changed.
 */
package com.dalvera.graph.util
import java.nio.{FloatBuffer, IntBuffer}

object NioBufferUtil {
  object Implicits {
    implicit class FloatBufferEx(fb: FloatBuffer) {
      def toIndexedSeq(length: Int): IndexedSeq[Float] = {
        toArray(length)
      }
      def toSeq(length: Int): Seq[Float] = {
        toArray(length)
      }
      /**
       * clear sets the position to 0 and the limit to capacity, so reading starts at index 0
       * whatever the buffer's prior state; the position ends at length.
       */
      def toArray(length: Int): Array[Float] = {
        require (fb.capacity >= length)
        val array = new Array[Float](length)
        fb.clear()        
        fb.get(array, 0, length)
        array
      }
      def mkString(maxLength: Int, sep: String = ","): String = {
        var builder = ""
        // The limit stays at min(maxLength, capacity) afterwards; values 1,2,3 with maxLength 3
        // and the default sep give "1.0, 2.0, 3.0", and maxLength 0 gives "".
        fb.rewind().limit(math.min(maxLength, fb.capacity))
        if (fb.hasRemaining) {
          builder += fb.get
        }
        while (fb.hasRemaining) {
          builder += s"""$sep ${fb.get()}"""
        }
        builder
      }
    }

  implicit class IntBufferEx(ib: IntBuffer) {
    def toIndexedSeq(length: Int): IndexedSeq[Int] = {
      toArray(length)
    }
    def toSeq(length: Int): Seq[Int] = {
      toArray(length)
    }
    def toArray(length: Int): Array[Int] = {
      require (ib.capacity >= length)
      val array = new Array[Int](length)
      ib.clear()        
      ib.get(array, 0, length)
      array
    }

    def toString(length: Int): String = {
      var builder = ""
      // Unlike mkString the limit is not clamped to capacity, so a length above capacity throws
      // IllegalArgumentException.
      ib.rewind().limit(length)
      if (ib.hasRemaining) {
        builder += ib.get
      }
      while (ib.hasRemaining) {
        builder += s""", ${ib.get()}"""
      }
      builder
    }

    def mkString(maxLength: Int, sep: String = ","): String = {
      var builder = ""
      ib.rewind().limit(math.min(maxLength, ib.capacity))
      if (ib.hasRemaining) {
        builder += ib.get
      }
      while (ib.hasRemaining) {
        builder += s"""$sep ${ib.get()}"""
      }
      builder
    }
  }
}
}
