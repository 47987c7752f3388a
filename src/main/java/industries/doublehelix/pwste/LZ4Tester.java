/*
 * Decompresses every .sav file in one fixed save folder and writes each result into a new
 * savedImages subfolder, named after the source file with ".jpg" added. Each file has a 20-byte
 * header whose little-endian int at bytes 16..19 is the decompressed length, followed by LZ4 data.
 * A file that fails prints its stack trace, and the loop moves on to the next file.
 */
package industries.doublehelix.pwste;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.stream.Stream;

import net.jpountz.lz4.LZ4Factory;
import net.jpountz.lz4.LZ4FastDecompressor;

public class LZ4Tester {

  public static void main(String[] args) throws IOException {
    Path saveDir = Paths
        .get("C:\\Users\\Kestrel\\AppData\\LocalLow\\FuturLab\\PowerWash Simulator\\SaveData\\0\\CAREER_AIRPORT_PRIVATEJET_TIMELAPSE");
    Path saveImgDir = saveDir.resolve("savedImages");
    // createDirectory throws when savedImages already exists, so a second run stops here before
    // any file is read.
    Files.createDirectory(saveImgDir);
    try (Stream<Path> filePathStream = Files.list(saveDir)) {
      filePathStream.forEach(filePath -> {
        if (filePath.getFileName().toString().toLowerCase().endsWith(".sav")) {
          // The .sav extension is kept, so "a.sav" becomes "a.sav.jpg".
          Path target = saveImgDir.resolve(filePath.getFileName() + ".jpg");
          try {
            handleFile(filePath, target);
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
      });
    }
  }

  private static void handleFile(Path saveFile, Path result) throws IOException {
    byte[] file = Files.readAllBytes(saveFile);
    ByteBuffer uncompressedSizeWrap = ByteBuffer.wrap(Arrays.copyOfRange(file, 8, 12));
    uncompressedSizeWrap.order(ByteOrder.LITTLE_ENDIAN);
    uncompressedSizeWrap.getInt();
    ByteBuffer uncompressedSize2Wrap = ByteBuffer.wrap(Arrays.copyOfRange(file, 16, 20));
    uncompressedSize2Wrap.order(ByteOrder.LITTLE_ENDIAN);
    // The fast decompressor must be told the exact output size, which is why this length is read.
    int uncompressedSize2 = uncompressedSize2Wrap.getInt();
    ByteBuffer compressedSizeWrap = ByteBuffer.wrap(Arrays.copyOfRange(file, 12, 16));
    compressedSizeWrap.order(ByteOrder.LITTLE_ENDIAN);
    compressedSizeWrap.getInt();
    // Everything after the 20-byte header is the compressed payload.
    byte[] realFile = Arrays.copyOfRange(file, 20, file.length);
    LZ4Factory factory = LZ4Factory.fastestInstance();
    LZ4FastDecompressor decompressor = factory.fastDecompressor();
    byte[] restored = new byte[uncompressedSize2];
    // The call is driven by the known output length, not by the payload's own length.
    decompressor.decompress(realFile, 0, restored, 0, uncompressedSize2);
    try {
      Files.write(result, restored);
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

}
