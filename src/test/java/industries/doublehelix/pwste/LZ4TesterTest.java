/*
 * Checks that LZ4Tester.main, run with no arguments, unpacks every .sav frame of one fixed save
 * folder into a savedImages subfolder named after each frame plus .jpg. It writes two frames with
 * the other test class's writeSav helper, runs main and compares each output byte for byte with
 * the data that was compressed.
 */
package industries.doublehelix.pwste;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

class LZ4TesterTest {

  @Test
  void writesEverySaveOfItsFolderAsJpg() throws Exception {
    // Off Windows the fixed path is one folder name, relative to the working directory.
    Path saveDir = Paths.get("C:\\Users\\Kestrel\\AppData\\LocalLow\\FuturLab\\PowerWash Simulator\\SaveData\\0\\CAREER_AIRPORT_PRIVATEJET_TIMELAPSE");
    if (Files.exists(saveDir)) {
      try (Stream<Path> old = Files.walk(saveDir)) {
        // Reverse path order puts children before their parent, so files from an earlier run go
        // before the folders that hold them.
        old.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
      }
    }
    byte[] first = "first frame".repeat(30).getBytes();
    byte[] second = "second frame".repeat(30).getBytes();
    PowerWashSimTimelapseExporterTest.writeSav(saveDir.resolve("JET_0.sav"), first);
    PowerWashSimTimelapseExporterTest.writeSav(saveDir.resolve("JET_1.sav"), second);
    LZ4Tester.main(new String[0]);
    assertArrayEquals(first, Files.readAllBytes(saveDir.resolve("savedImages/JET_0.sav.jpg")));
    assertArrayEquals(second, Files.readAllBytes(saveDir.resolve("savedImages/JET_1.sav.jpg")));
  }
}
