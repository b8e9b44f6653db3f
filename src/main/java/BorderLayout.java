/**
 * Places children North, South, East, West and Center.
 */
public final class BorderLayout {
}
