package com.solrinix.stock;

/**
 * RotableStacker is an <code>Allocator</code> subclss.<br>
 * <br>
 * A revolver is installed on the AGV(Automatic Guided Vehicle) so It can take
 * container to any direction.<br>
 * Its revolverPosition means the relatively position that AGV put the container on it:
 * <li><code>0</code>: right side.
 * <li><code>1</code>: front side.
 * <li><code>2</code>: left side.
 * <li><code>3</code>: down side.
 *
 */
public class RotableAllocator extends Allocator {
  private static final long serialVersionUID = -8605105614042012001L;
  
  private byte revolverPosition = 0x30; // to draw by default in right side

  public RotableAllocator(String id) {
    super(id);
  }

  /**
   * duplicates the property from an instance with the same type.
   */
  public void copyFieldFrom(Device an) {
    super.copyFieldFrom(an);
    RotableAllocator as = (RotableAllocator) an;
    setRevolverPosition(as.revolverPosition);
  }

  /**
   * returns revolver position.
   */
  public byte getRevolverPosition() {
    return revolverPosition;
  }

  /**
   * save container relatively position in this area.
   */
  public void setRevolverPosition(byte pos) {
    byte old = revolverPosition;
    revolverPosition = pos;
    if (old != pos)
      super.firePropertyChange("", new Byte(old), new Byte(pos));
  }
}
