/*
 * Holds a decoded image with getters only: the pixel bytes and their size, the image's own width
 * and height, and a power-of-two width and height, all set once by the constructor.
 */
package com.dalralor;

public class DecodedImage {

  /**
   * The null and -1 initializers are always overwritten, since the single constructor assigns
   * every field.
   */
  private byte[] uncompressedImage = null;
  private int uncompressedSize = -1;
  private int imageWidth = -1;
  private int imageHeight = -1;
  private int powerOfTwoWidth = -1;
  private int powerOfTwoHeight = -1;

  public DecodedImage(byte[] uncompressedImage, int uncompressedSize, int imageWidth, int imageHeight, int powerOfTwoWidth, int powerOfTwoHeight) {
    this.uncompressedImage = uncompressedImage;
    this.uncompressedSize = uncompressedSize;
    this.imageWidth = imageWidth;
    this.imageHeight = imageHeight;
    this.powerOfTwoWidth = powerOfTwoWidth;
    this.powerOfTwoHeight = powerOfTwoHeight;
  }

  public byte[] getUncompressedImage() {
    return uncompressedImage;
  }

  public int getUncompressedSize() {
    return uncompressedSize;
  }

  public int getImageWidth() {
    return imageWidth;
  }

  public int getImageHeight() {
    return imageHeight;
  }

  public int getPowerOfTwoWidth() {
    return powerOfTwoWidth;
  }

  public int getPowerOfTwoHeight() {
    return powerOfTwoHeight;
  }

}
