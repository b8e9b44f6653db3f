/**
 * Places children one after another; axis 2 is top to bottom, any other left to right.
 */
public final class Palette {
  /**
   * 2 lays children out top to bottom; every other value lays them out left to right.
   */
  final int axis;

  public Palette(int axis) {
    this.axis = axis;
  }
}
