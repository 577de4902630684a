/*
 * Opens an LWJGL window for a graph and redraws its edges and nodes on one dedicated thread, while
 * other threads push new node positions, a title, a progress ratio and a message through atomic
 * fields. Calling start creates the display on that thread and then runs a loop of about 30 frames
 * a second, which redraws only when the view transform, the window size or the positions have
 * changed. When auto-scale is on, setPositions fits the view to the nodes; when it is off, the
 * mouse pans and zooms. The loop ends on close() or a window close request, then tears down the
 * display and stops the executor that waitForClose waits on.
 */
package com.dalvera.graph.layout.view

import java.util.concurrent.atomic.{AtomicBoolean, AtomicReference}
import java.util.concurrent.{Executors, TimeUnit}

import com.dalvera.graph.layout._
import com.dalvera.lwjgl.LWJGLLoader
import org.lwjgl.input.Mouse
import org.lwjgl.opengl.Display._
import org.lwjgl.opengl.GL11._
import org.lwjgl.opengl.{Display, DisplayMode, GL11}
import scala.concurrent.duration.Duration
import scala.concurrent._
import scala.util.{Failure, Success, Try}
import java.nio.ByteBuffer

case class GraphRenderingData[ID](graph: Graph[ID], nodePos: IndexedSeq[(Float,Float)])

class GraphRendering[ID](
  graph:           Graph[ID],
  initialNodePos:  IndexedSeq[(Float,Float)],
  initialWidth:    Int, 
  initialHeight:   Int,
  icons:           Option[Array[ByteBuffer]] = None) {

  /**
   * World-space bounds of the orthographic projection, returned by initGL and resize.
   */
  case class Coordinate(left: Float, right: Float, top: Float, bottom: Float)
  /**
   * Flags set by caller threads and cleared by the render loop with getAndSet, so a change made
   * during a frame is seen on the next frame.
   */
  private val transformChanged = new AtomicBoolean(false)
  private val positionUpdated  = new AtomicBoolean(false)
  private val title            = new AtomicReference[String]("")
  private val progress         = new AtomicReference[Float](0f)
  private val message          = new AtomicReference[String]("")
  // initial scale fits all nodes into the window, centered on their bounding box
  private val (scale, center)  = {
    // initialNodePos must be non-empty, since min and max throw on an empty sequence; with nodes
    // spanning x 0..100 and y 0..50 in an 800x600 window, the scale is min(790/100, 590/50) = 7.9
    // and the center is (50, 25).
    val x0 = initialNodePos.map(_._1).min; val x1 = initialNodePos.map(_._1).max
    val y0 = initialNodePos.map(_._2).min; val y1 = initialNodePos.map(_._2).max
    val (width, height) = (x1 - x0, y1 - y0)
    val minScale = math.min((initialWidth-10) / width, (initialHeight-10) / height)
    (new AtomicReference[Float](minScale), new AtomicReference[(Float,Float)](((x0 + x1) * 0.5f, (y0 + y1) * 0.5f)))
  }

  private val closeCalled      = new AtomicBoolean(false)
  private val isAutoScale      = new AtomicBoolean(true)

  // left drag pans, right drag and the wheel zoom
  private object mouseEventHandler {
    case class MouseState(x: Int, y: Int, wasButtonDown: Boolean)

    /**
     * Last seen position and button state, one per button, so a drag moves by the change since the
     * previous frame.
     */
    private var mouseState0 = MouseState(0,0,false)
    private var mouseState1 = MouseState(0,0,false)

    def process(): Unit = if (Mouse.isInsideWindow) {
      val (x1, y1) = (Mouse.getX, Mouse.getY)
      val (button0Down, button1Down) = (Mouse.isButtonDown(0), Mouse.isButtonDown(1))
      val oldScale = scale.get()
      val (cx, cy) = center.get()

      if(button0Down) {
        if(mouseState0.wasButtonDown) {
          val (dx, dy) = (x1 - mouseState0.x, y1 - mouseState0.y)
          // Dividing the pixel drag by the scale turns it into world units, so content moves with
          // the cursor at any zoom. Mouse y grows upward and world y downward, hence the plus.
          center.set((cx - dx / oldScale, cy + dy / oldScale))
          transformChanged.set(true)
        }
      } else if(mouseState0.wasButtonDown) {
      }

      if(button1Down) {
        if(mouseState1.wasButtonDown) {
          val dy = y1 - mouseState1.y
          // Dragging up by 100 pixels lowers the scale by 0.01, and the scale never goes below
          // 0.005.
          scale.set(math.max(0.005f, oldScale - dy*0.0001f))
          transformChanged.set(true)
        }
      } else if(mouseState1.wasButtonDown) {
      }

      mouseState0 = MouseState(x1, y1, button0Down)
      mouseState1 = MouseState(x1, y1, button1Down)
      // Applies the wheel delta since the last call on top of any right-drag zoom above.
      val dWheel = Mouse.getDWheel
      // A wheel delta of 120 lowers the scale by 0.6, with the same 0.005 floor.
      if (dWheel != 0) { scale.set(math.max(0.005f, scale.get - dWheel * 0.005f)); transformChanged.set(true) }
    }
  }

  def setTitle(text: String): GraphRendering[ID] = { title.set(text); this  }
  def setMessage(text: String): GraphRendering[ID] = { message.set(text); this }
  /**
   * Ratios outside 0 to 1 throw IllegalArgumentException and leave the old progress in place.
   */
  def setProgress(ratio: Float): GraphRendering[ID] = { require(ratio >=0f && ratio <= 1.0f); progress.set(ratio); this }
  def setAutoScale(autoScale: Boolean): GraphRendering[ID] = { isAutoScale.set(autoScale); this }

  def setPositions(nodePos: IndexedSeq[(Float,Float)]): GraphRendering[ID] = {
    // Once the loop has ended or a close is pending, new positions are dropped.
    if(!destroyed && !isCloseRequested) {
      graphData.set(GraphRenderingData(graph, nodePos))
      if(isAutoScale.get) {
        val (w1, h1) = (getWidth, getHeight)
        val x0 = nodePos.map(_._1).min; val x1 = nodePos.map(_._1).max; val y0 = nodePos.map(_._2).min; val y1 = nodePos.map(_._2).max
        // The 50 added world units leave a margin: a 200 by 100 span in an 800x600 window gives
        // min(800/250, 600/150) = 3.2.
        val (width, height) = (x1 - x0 + 50f, y1 - y0 + 50f)
        scale.set(math.min(w1 / width, h1 / height))
        center.set(((x0 + x1) * 0.5f, (y0 + y1) * 0.5f))
        transformChanged.set(true)
      }
      // Set even without auto-scale, so the loop redraws with the new positions.
      positionUpdated.set(true)
    }
    this
  }

  private val graphData = new AtomicReference[GraphRenderingData[ID]](GraphRenderingData(graph, initialNodePos))

  private def initGL(): Coordinate = {

    val oldScale = scale.get()
    val (cx, cy) = center.get()
    val (w1, h1) = (getWidth, getHeight)


    glViewport(0, 0, w1, h1)

    glMatrixMode(GL_PROJECTION)
    glLoadIdentity()

    renderer.initDrawCircle(24)

    // The visible world is w1/scale by h1/scale, centered on center.
    val crd = Coordinate(cx - 0.5f*w1/oldScale, cx + 0.5f*w1/oldScale, cy - 0.5f*h1/oldScale, cy + 0.5f*h1/oldScale)
    // Passing bottom as the larger y makes world y grow downward on screen.
    glOrtho(crd.left, crd.right, crd.bottom, crd.top, 1, -1)
    glMatrixMode(GL_MODELVIEW)
    glLoadIdentity()

    glDisable(GL_DEPTH_TEST)

    glEnable(GL_LINE_SMOOTH)
    glEnable(GL_POLYGON_SMOOTH)
    glHint(GL_LINE_SMOOTH_HINT, GL_NICEST)

    glEnable(GL_BLEND)
    glBlendFunc( GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA )

    glShadeModel(GL11.GL_FLAT)

    crd
  }

  private def resize(): Coordinate = {
    val (w1, h1) = (getWidth, getHeight)
    val oldScale = scale.get()
    val (cx, cy) = center.get()

    // Since aspect is w1/h1 whatever the scale, the crop below works out to about zero, so the
    // viewport stays at the window origin.
    val (viewWidth, viewHeight) = (w1/oldScale, h1/oldScale)
    val aspect = viewWidth/viewHeight
    if(aspect > 1f) {
      val cropX = (w1-h1*aspect) * 0.5f
      glViewport(cropX.toInt, 0, w1, h1)
    } else {
      val cropY = (h1 - w1/aspect) * 0.5f
      glViewport(0, cropY.toInt, w1, h1)
    }

    glMatrixMode(GL_PROJECTION)
    glLoadIdentity()
    val crd = Coordinate(cx - 0.5f * viewWidth, cx + 0.5f * viewWidth, cy - 0.5f * viewHeight, cy + 0.5f * viewHeight)
    glOrtho(crd.left, crd.right, crd.bottom, crd.top, 1, -1)

    crd
  }


  private val renderer: DrawGraph[ID] = new DrawGraph[ID] {
    // Reads graphData on every draw, so each frame uses the latest positions from setPositions.
    override def renderingData: GraphRenderingData[ID] = graphData.get()
  }

  // all GL calls run on this single thread
  private implicit val glExecutorService = {
    // Futures in start run here, so context creation, drawing and teardown all stay on one thread.
    ExecutionContext.fromExecutorService(Executors.newSingleThreadExecutor())
  }

  @volatile private var destroyed = false

  def isDestroyed = destroyed

  def start(): Try[Unit] = {
    // Display loads LWJGL's natives from org.lwjgl.librarypath, which LWJGLLoader sets.
    if (!LWJGLLoader.isInitialized) LWJGLLoader.initialize()
    val fCreate = Future {
      setResizable(true)
      setDisplayMode(new DisplayMode(initialWidth, initialHeight))
      create()
      icons.foreach { b => setIcon(b) }
    }

    // Blocks the caller until the window exists or creation has failed.
    Await.ready(fCreate, Duration.Inf)

    fCreate.value.get match {
      // Shutting the executor down on failure lets its thread end, since no render loop will run.
      case Failure(t) => glExecutorService.shutdown(); Failure(t)

      case _ => {
        // The loop runs in the background, and start returns Success without waiting for it.
        Future {
          initGL()

          while (!isCloseRequested) {

            var updateRequired = false
            // A progress of 0.5 shows "50.00% done"; zero shows "Starting...".
            val progressMsg = if (progress.get > 0f) "%.2f".format(progress.get * 100f) + "% done" else "Starting..."
            Display.setTitle(s"${title.get()} [ $progressMsg, ${message.get()} ]")
            if(!isAutoScale.get) mouseEventHandler.process()

            // While hidden, the flags stay set, so the redraw waits until the window is visible
            // again.
            if (isVisible) {
              if (transformChanged.getAndSet(false) || wasResized) {
                resize()
                updateRequired = true
              }

              if (positionUpdated.getAndSet(false) || isDirty) updateRequired = true
            }

            if (updateRequired) {
              glClear(GL_COLOR_BUFFER_BIT)
              glMatrixMode(GL_MODELVIEW)
              glLoadIdentity()

              // With an average radius of 2 at scale 3, edges get 1.5 and nodes get 1.2.
              val nodeRadius = graph.averageRadius *scale.get

              renderer.drawEdges(0.25f * nodeRadius)
              // Pumps window events between the two draw passes.
              processMessages()

              renderer.drawNodes(0.2f * nodeRadius )
              update()
            } else {
              // Keeps the window responsive on frames that draw nothing.
              processMessages()
            }

            sync(30)
          }

          // Set first so setPositions stops storing data while teardown runs.
          destroyed = true
          // Runs the callback and releases the renderer while the GL context still exists.
          onClose()
          releaseContext()
          destroy()
          glExecutorService.shutdown()

        }

        Success[Unit](())
      }
    }
  }

  def close(): Unit = closeCalled.set(true)

  /**
   * The isCreated check avoids asking Display before the window exists.
   */
  def isCloseRequested: Boolean = closeCalled.get() || (isCreated && Display.isCloseRequested)

  def waitForClose(): Unit = {
    // Throws IllegalArgumentException unless close was called or the window asked to close; it
    // then waits up to ten seconds for the executor to finish.
    require(isCloseRequested, "you should close at first.")
    glExecutorService.awaitTermination(10, TimeUnit.SECONDS)
  }

  private var optionOnClosed: Option[GraphRendering[ID] => Unit] = None
  def setOnClosed(onClosed: GraphRendering[ID] => Unit): GraphRendering[ID] = {
    optionOnClosed = Some(onClosed)
    this
  }

  private def onClose(): Unit = {
    optionOnClosed.foreach(_(this))
    renderer.release()
  }


}
