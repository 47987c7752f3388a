/*
 * Models one timelapse save folder. The constructor checks the folder name and derives a display
 * name from it, and load reads the folder's .sav files in numeric order, LZ4-decompressing each
 * into the bytes of one image. getImages is empty until load has run, and it exposes the list only
 * read-only.
 */
package industries.doublehelix.pwste;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;
import java.util.stream.Stream;

import net.jpountz.lz4.LZ4Factory;
import net.jpountz.lz4.LZ4FastDecompressor;

import org.apache.commons.lang3.StringUtils;

public class TimeLapse {
  private Path sourcePath;
  private String rawName;
  private String processedName;
  private List<byte[]> images = new ArrayList<>();

  /**
   * Throws IllegalArgumentException unless the name ends in "timelapse", in any case, and splits
   * on underscores into at least three parts.
   */
  public TimeLapse(Path sourceDir) {
    sourcePath = sourceDir;
    rawName = sourceDir.getFileName().toString();
    if (!rawName.toLowerCase().endsWith("timelapse")) {
      throw new IllegalArgumentException("Not a timelapse save folder");
    }
    String[] nameParts = rawName.split("_");
    if (nameParts.length < 3) {
      throw new IllegalArgumentException("Not a timelapse save folder");
    }
    // Builds the display name from all parts but the last: "ALPHA_BETA_GAMMA_TIMELAPSE" gives
    // "Alpha:", then " Beta", then " -" and " Gamma", for "Alpha: Beta - Gamma".
    StringBuilder processedNameBuilder = new StringBuilder(StringUtils.capitalize(nameParts[0].toLowerCase()) + ":");
    for (int i = 1; i < nameParts.length - 1; i++) {
      if (i == 2) {
        processedNameBuilder.append(" -");
      }
      processedNameBuilder.append(" ").append(StringUtils.capitalize(nameParts[i].toLowerCase()));
    }
    processedName = processedNameBuilder.toString();
  }

  public synchronized void load() throws IOException {
    // Once a load has succeeded, later calls return here and read nothing again.
    if (!images.isEmpty()) {
      return;
    }
    TreeMap<Integer, Path> sortedFiles = new TreeMap<>();
    try (Stream<Path> filePathStream = Files.list(sourcePath)) {
      filePathStream.forEach(filePath -> {
        String fileName = filePath.getFileName().toString();
        if (Files.isRegularFile(filePath) && fileName.toLowerCase().endsWith(".sav")) {
          String[] filenameParts = fileName.split("_");
          // The frame number is the text after the last underscore minus ".sav", so "x_12.sav"
          // gives 12. A non-numeric part throws NumberFormatException out of load, and a repeated
          // number keeps the file listed last.
          String numberStr = filenameParts[filenameParts.length - 1];
          numberStr = numberStr.substring(0, numberStr.length() - 4);
          sortedFiles.put(Integer.parseInt(numberStr), filePath);
        }
      });
    }
    // TreeMap keys sort numerically, so 10 comes after 9, unlike sorting by name.
    // Kept only once every frame has loaded, so a failed load leaves the list empty for a retry.
    List<byte[]> loaded = new ArrayList<>();
    for (int key : sortedFiles.keySet()) {
      Path saveFile = sortedFiles.get(key);
      loaded.add(getImageFromSaveFile(saveFile));
    }
    images.addAll(loaded);
  }

  private byte[] getImageFromSaveFile(Path saveFile) throws IOException {
    byte[] file = Files.readAllBytes(saveFile);
    // Bytes 16..19, little-endian, give the decompressed length. The compressed data follows the
    // 20-byte header and is decompressed straight from the file array at offset 20.
    ByteBuffer uncompressedSize2Wrap = ByteBuffer.wrap(Arrays.copyOfRange(file, 16, 20));
    uncompressedSize2Wrap.order(ByteOrder.LITTLE_ENDIAN);
    int uncompressedSize2 = uncompressedSize2Wrap.getInt();
    LZ4Factory factory = LZ4Factory.fastestInstance();
    LZ4FastDecompressor decompressor = factory.fastDecompressor();
    byte[] restored = new byte[uncompressedSize2];
    decompressor.decompress(file, 20, restored, 0, uncompressedSize2);
    return restored;
  }

  public Path getSourcePath() {
    return sourcePath;
  }

  public String getRawName() {
    return rawName;
  }

  public String getProcessedName() {
    return processedName;
  }

  @Override
  public String toString() {
    return getProcessedName();
  }

  public List<byte[]> getImages() {
    // This is a read-only view, not a copy, so it also shows images that load adds later.
    return Collections.unmodifiableList(images);
  }
}
