/*
 * Builds a fixed set of 24 by 24 vector icons, each stored as a property and drawn from a
 * PathBuilder lambda. Most go through icon, which strokes the path in black at width 1.8 with
 * round caps and joins. Compass goes through filled, which fills the path and draws no stroke.
 * Both helpers run the lambda on a fresh PathBuilder and add its nodes as one path, so every shape
 * inside an icon shares one paint style.
 */
package com.bradania.scout.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.unit.dp

/**
 * Coordinates use a 24 by 24 viewport with y growing downward, so (12, 12) is the center. Shapes
 * sit at least 2 units in from the edges, which leaves room for the half of the 1.8 stroke that
 * falls outside each path.
 */
object ScoutIcons {
    /**
     * After circle closes, the current point is back at (21, 12). The moveTo starts the hand as
     * its own subpath, so it is not joined to the ring.
     */
    val Clock: ImageVector = icon("clock") {
        circle(12f, 12f, 9f)
        moveTo(12f, 7f)
        lineTo(12f, 12f)
        lineTo(15.5f, 14f)
    }

    /**
     * The segment from y 7.6 to 7.7 is only 0.1 long, but round caps add 0.9 at each end, so it
     * renders as a dot about 1.9 tall above the bar.
     */
    val Info: ImageVector = icon("info") {
        circle(12f, 12f, 9f)
        moveTo(12f, 11f)
        lineTo(12f, 16.5f)
        moveTo(12f, 7.6f)
        lineTo(12f, 7.7f)
    }

    /**
     * Two curved pages meet at x = 12. After the outline closes, a second subpath redraws the
     * spine from (12, 6.5) to (12, 20).
     */
    val Book: ImageVector = icon("book") {
        moveTo(12f, 6.5f)
        curveTo(10f, 5f, 6.5f, 4.5f, 3f, 5f)
        lineTo(3f, 18.5f)
        curveTo(6.5f, 18f, 10f, 18.5f, 12f, 20f)
        curveTo(14f, 18.5f, 17.5f, 18f, 21f, 18.5f)
        lineTo(21f, 5f)
        curveTo(17.5f, 4.5f, 14f, 5f, 12f, 6.5f)
        close()
        moveTo(12f, 6.5f)
        lineTo(12f, 20f)
    }

    val Close: ImageVector = icon("xmark") {
        moveTo(6f, 6f)
        lineTo(18f, 18f)
        moveTo(18f, 6f)
        lineTo(6f, 18f)
    }

    val Done: ImageVector = icon("done") {
        circle(12f, 12f, 9f)
        moveTo(8f, 12.3f)
        lineTo(10.8f, 15f)
        lineTo(16.2f, 9.2f)
    }

    /**
     * The third book leans: each of its bottom corners sits 3.1 units right of the top corner it
     * joins, for example 18.1 − 15.
     */
    val Books: ImageVector = icon("books") {
        moveTo(4f, 4f)
        lineTo(8f, 4f)
        lineTo(8f, 20f)
        lineTo(4f, 20f)
        close()
        moveTo(9.5f, 4f)
        lineTo(13.5f, 4f)
        lineTo(13.5f, 20f)
        lineTo(9.5f, 20f)
        close()
        moveTo(15f, 5.2f)
        lineTo(18.7f, 4.2f)
        lineTo(21.8f, 19f)
        lineTo(18.1f, 20f)
        close()
    }

    /**
     * Each horizontal bar is shifted 1 unit left of the one above it, 5 to 20 versus 4 to 19, to
     * follow the slant of the two strokes.
     */
    val Number: ImageVector = icon("number") {
        moveTo(10f, 4f)
        lineTo(8f, 20f)
        moveTo(16f, 4f)
        lineTo(14f, 20f)
        moveTo(5f, 9f)
        lineTo(20f, 9f)
        moveTo(4f, 15f)
        lineTo(19f, 15f)
    }

    /**
     * The inner rim is a separate open subpath from (3, 13) that dips to y = 15.5 between x 9.5
     * and 14.5.
     */
    val Tray: ImageVector = icon("tray") {
        moveTo(3f, 13f)
        lineTo(6f, 5f)
        lineTo(18f, 5f)
        lineTo(21f, 13f)
        lineTo(21f, 19f)
        lineTo(3f, 19f)
        close()
        moveTo(3f, 13f)
        lineTo(8f, 13f)
        lineTo(9.5f, 15.5f)
        lineTo(14.5f, 15.5f)
        lineTo(16f, 13f)
        lineTo(21f, 13f)
    }

    /**
     * Both outlines are closed but only stroked, so the stars show as outlines rather than solid
     * shapes.
     */
    val Sparkles: ImageVector = icon("sparkles") {
        moveTo(10f, 3f)
        curveTo(10.6f, 7.5f, 12.5f, 9.4f, 17f, 10f)
        curveTo(12.5f, 10.6f, 10.6f, 12.5f, 10f, 17f)
        curveTo(9.4f, 12.5f, 7.5f, 10.6f, 3f, 10f)
        curveTo(7.5f, 9.4f, 9.4f, 7.5f, 10f, 3f)
        close()
        moveTo(18f, 14f)
        curveTo(18.3f, 16.2f, 19f, 17f, 21f, 17.5f)
        curveTo(19f, 18f, 18.3f, 18.8f, 18f, 21f)
        curveTo(17.7f, 18.8f, 17f, 18f, 15f, 17.5f)
        curveTo(17f, 17f, 17.7f, 16.2f, 18f, 14f)
        close()
    }

    /**
     * autoMirror = true lets the vector flip horizontally in right-to-left layouts, so this
     * rightward arrow points left there.
     */
    val Why: ImageVector = icon("why", autoMirror = true) {
        moveTo(6f, 4f)
        lineTo(6f, 11f)
        curveTo(6f, 13f, 7f, 14f, 9f, 14f)
        lineTo(19f, 14f)
        moveTo(15f, 10f)
        lineTo(19f, 14f)
        lineTo(15f, 18f)
    }

    /**
     * Each tab runs from y 3.5 to 7.5, crossing the frame's top edge at y = 6.
     */
    val Calendar: ImageVector = icon("calendar") {
        moveTo(4f, 6f)
        lineTo(20f, 6f)
        lineTo(20f, 20f)
        lineTo(4f, 20f)
        close()
        moveTo(4f, 10f)
        lineTo(20f, 10f)
        moveTo(8f, 3.5f)
        lineTo(8f, 7.5f)
        moveTo(16f, 3.5f)
        lineTo(16f, 7.5f)
    }

    val TrayFull: ImageVector = icon("tray.full") {
        moveTo(3f, 13f)
        lineTo(5f, 8f)
        lineTo(19f, 8f)
        lineTo(21f, 13f)
        lineTo(21f, 19f)
        lineTo(3f, 19f)
        close()
        moveTo(3f, 13f)
        lineTo(8f, 13f)
        lineTo(9.5f, 15.5f)
        lineTo(14.5f, 15.5f)
        lineTo(16f, 13f)
        lineTo(21f, 13f)
        moveTo(7f, 5f)
        lineTo(17f, 5f)
        moveTo(8.5f, 2.5f)
        lineTo(15.5f, 2.5f)
    }

    /**
     * The frame stops at (11, 4) and (20, 13), leaving the top-right corner open for the diagonal
     * from (20, 4) to (11, 13).
     */
    val OpenApp: ImageVector = icon("open.app", autoMirror = true) {
        moveTo(11f, 4f)
        lineTo(6f, 4f)
        curveTo(4.9f, 4f, 4f, 4.9f, 4f, 6f)
        lineTo(4f, 18f)
        curveTo(4f, 19.1f, 4.9f, 20f, 6f, 20f)
        lineTo(18f, 20f)
        curveTo(19.1f, 20f, 20f, 19.1f, 20f, 18f)
        lineTo(20f, 13f)
        moveTo(14f, 4f)
        lineTo(20f, 4f)
        lineTo(20f, 10f)
        moveTo(20f, 4f)
        lineTo(11f, 13f)
    }

    val Download: ImageVector = icon("download") {
        moveTo(12f, 3.5f)
        lineTo(12f, 14.5f)
        moveTo(7.5f, 10f)
        lineTo(12f, 14.5f)
        lineTo(16.5f, 10f)
        moveTo(4f, 15f)
        lineTo(4f, 19f)
        lineTo(20f, 19f)
        lineTo(20f, 15f)
    }

    /**
     * Each triangle is the other rotated 180 degrees about (12, 12). For example, (14.6, 4.2) maps
     * to (24 − 14.6, 24 − 4.2) = (9.4, 19.8).
     */
    val Compass: ImageVector = filled("compass") {
        moveTo(14.6f, 4.2f)
        lineTo(15.9f, 12.6f)
        lineTo(11.6f, 11.2f)
        close()
        moveTo(9.4f, 19.8f)
        lineTo(8.1f, 11.4f)
        lineTo(12.4f, 12.8f)
        close()
    }

    // Outline icon: stroked with rounded caps and joins, no fill.
    private fun icon(
        name: String,
        autoMirror: Boolean = false,
        block: PathBuilder.() -> Unit,
    ): ImageVector = ImageVector.Builder(
        name = name,
        defaultWidth = 24.dp,
        defaultHeight = 24.dp,
        viewportWidth = 24f,
        viewportHeight = 24f,
        autoMirror = autoMirror,
    ).addPath(
        pathData = PathBuilder().apply(block).nodes,
        stroke = SolidColor(Color.Black),
        strokeLineWidth = 1.8f,
        strokeLineCap = StrokeCap.Round,
        strokeLineJoin = StrokeJoin.Round,
        strokeLineMiter = 4f,
        pathFillType = PathFillType.NonZero,
    ).build()

    // Solid icon: filled, no stroke.
    private fun filled(
        name: String,
        block: PathBuilder.() -> Unit,
    ): ImageVector = ImageVector.Builder(
        name = name,
        defaultWidth = 24.dp,
        defaultHeight = 24.dp,
        viewportWidth = 24f,
        viewportHeight = 24f,
    ).addPath(
        pathData = PathBuilder().apply(block).nodes,
        fill = SolidColor(Color.Black),
        strokeLineWidth = 0f,
        strokeLineCap = StrokeCap.Butt,
        strokeLineJoin = StrokeJoin.Miter,
        strokeLineMiter = 4f,
        pathFillType = PathFillType.NonZero,
    ).build()

    /**
     * Draws the circle as two half arcs, because an arc whose end equals its start draws nothing.
     * For cx = 12 and r = 9, the arcs go from (21, 12) to (3, 12) and back. The endpoints are
     * exactly opposite, so both arc choices are semicircles and isMoreThanHalf does not change the
     * shape.
     */
    private fun PathBuilder.circle(cx: Float, cy: Float, r: Float) {
        moveTo(cx + r, cy)
        arcTo(r, r, 0f, isMoreThanHalf = true, isPositiveArc = true, cx - r, cy)
        arcTo(r, r, 0f, isMoreThanHalf = true, isPositiveArc = true, cx + r, cy)
        close()
    }
}
