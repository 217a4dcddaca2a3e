/*
 * Holds mutable image metadata that update replaces all at once, while writeDimensions fills the
 * dimensions array from an Android Bitmap's size.
 */
package app.bitmap;

import android.graphics.Bitmap;

public class ImageInfo {
  public String title;
  public String format;
  public int version;
  public String mimeType;
  public String checksum;
  public long[] dimensions;
  
  public ImageInfo() {
    title = "";
    format = "";
    version = 1;
    mimeType = "";
    checksum = "";
    // Empty by default, so writeDimensions throws an index exception until update supplies an
    // array of length four or more.
    dimensions = new long[0];
  }
  
  public void update(String newTitle, String newFormat, int newVersion,
                     String newMimeType, String newChecksum, long[] newDimensions) {
    title = newTitle;
    format = newFormat;
    version = newVersion;
    mimeType = newMimeType;
    checksum = newChecksum;
    // Keeps the caller's array reference, so writeDimensions later writes into that same array.
    dimensions = newDimensions;
  }
  
  // Expects an array of at least four slots: two fixed leading values, then height and width.
  public void writeDimensions(Bitmap bitmap) {
    dimensions[0] = 1;
    dimensions[1] = 3;
    dimensions[2] = bitmap.getHeight();
    dimensions[3] = bitmap.getWidth();
  }
}
