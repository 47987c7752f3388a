/*
 * Drives the exporter's Swing window end to end. start replaces the save folder expected under
 * USERPROFILE with a symbolic link to a test folder and runs main on a new thread. Helpers then
 * poll the showing windows for components, press buttons, fill file choosers and answer message
 * dialogs on the event thread. Save frames come from writeSav in a 20-byte-header-plus-LZ4 layout.
 * Results are checked in the combo box items, a private field read by reflection, painted pixels
 * and the written jpg, gif and mp4 files. Windows are disposed after each test so the next start
 * begins with none showing.
 */
package industries.doublehelix.pwste;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.jcodec.api.FrameGrab;
import org.jcodec.common.DemuxerTrackMeta;
import org.jcodec.common.io.NIOUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.jpountz.lz4.LZ4Factory;

/** Runs the main window as main starts it, on the sample save folder in stubs/ or on one made here. */
class PowerWashSimTimelapseExporterTest {
  /**
   * If the basedir property is unset, getProperty returns null and Paths.get throws, so the class
   * cannot load without it.
   */
  static final Path SAMPLE = Paths.get(System.getProperty("basedir"), "stubs", "SaveData", "0");
  /**
   * start replaces this path with a link on each run.
   */
  static final Path SAVE_DIR = Paths.get(System.getenv("USERPROFILE"), "AppData\\LocalLow\\FuturLab\\PowerWash Simulator\\SaveData\\0");

  @TempDir
  Path tmp;

  /**
   * Disposed windows stop showing, so await cannot pick up a window, dialog or chooser left over
   * from an earlier test.
   */
  @AfterEach
  void closeWindows() {
    for (Window window : Window.getWindows()) {
      window.dispose();
    }
  }

  @Test
  void startsOnTheSaveFolderOrAsksForOne() throws Exception {
    start(SAMPLE);
    assertEquals(List.of("Career: Airport - Privatejet", "Special: Garden - Shed"), names(window()));
    // Closing the first window leaves only the one from the second start for await to find.
    closeWindows();

    // With no link in place, a message is expected first, then a chooser. An empty folder is
    // rejected for lacking player.sav, after which the chooser opens again for the sample.
    start(null);
    assertTrue(confirm().startsWith("Could not find save directory"));
    choose(tmp.toFile());
    assertTrue(confirm().contains("no player.sav"));
    choose(SAMPLE.toFile());
    assertEquals(2, window().cmbTimelapses.getItemCount());
  }

  @Test
  void loadsFramesInNumericOrderSortedByNameSkippingBrokenFolders() throws Exception {
    List<byte[]> frames = new ArrayList<>();
    // Twelve frames give indices 10 and 11, which sort before 2 as text, so the check proves
    // numeric ordering.
    for (int i = 0; i < 12; i++) {
      frames.add(("frame " + i).repeat(40).getBytes());
      writeSav(tmp.resolve("CAREER_AIRPORT_PRIVATEJET_TIMELAPSE/CAREER_AIRPORT_PRIVATEJET_" + i + ".sav"), frames.get(i));
    }
    // Of these extra folders only CAREER_A_B is expected in the list. The one with a non-numeric
    // frame name and the one whose name lacks the level parts are expected to be skipped.
    writeSav(tmp.resolve("CAREER_A_B_TIMELAPSE/CAREER_A_B_0.sav"), frames.get(0));
    writeSav(tmp.resolve("CAREER_BROKEN_LEVEL_TIMELAPSE/CAREER_BROKEN_LEVEL_last.sav"), frames.get(0));
    writeSav(tmp.resolve("SHORT_TIMELAPSE/SHORT_0.sav"), frames.get(0));
    start(tmp);
    PowerWashSimTimelapseExporter window = window();
    assertEquals(List.of("Career: A - B", "Career: Airport - Privatejet"), names(window));
    // Index 1 is the jet, because "A - B" sorts before "Airport".
    List<byte[]> loaded = window.cmbTimelapses.getItemAt(1).getImages();
    assertEquals(frames.size(), loaded.size());
    for (int i = 0; i < frames.size(); i++) {
      assertArrayEquals(frames.get(i), loaded.get(i));
    }
  }

  @Test
  void previewShowsEvenlySpacedFramesStretchedOverTheLabel() throws Exception {
    PowerWashSimTimelapseExporter window = startOnSampleJet();
    assertTrue(window.sliNumberOfFrames.isEnabled() && window.txtDelay.isEnabled());
    onEdt(() -> window.sliNumberOfFrames.setValue(10));
    Field subsetField = PowerWashSimTimelapseExporter.class.getDeclaredField("currentImagesSubset");
    subsetField.setAccessible(true);
    List<?> subset = (List<?>) subsetField.get(window);
    List<byte[]> images = window.cmbTimelapses.getItemAt(0).getImages();
    int[] picked = { 0, 1, 2, 4, 5, 7, 8, 9, 11, 13 };
    assertEquals(picked.length, subset.size());
    for (int i = 0; i < picked.length; i++) {
      // assertSame requires the subset to hold the very arrays from the timelapse, with the first
      // and last frames always among them.
      assertSame(images.get(picked[i]), subset.get(i));
    }

    // Once the preview label carries a StretchIcon, it is painted into a transparent image of the
    // label's size, so the drawn area can be measured.
    JLabel label = await(JLabel.class, l -> l.getIcon() instanceof StretchIcon);
    BufferedImage shot = new BufferedImage(label.getWidth(), label.getHeight(), BufferedImage.TYPE_INT_ARGB);
    onEdt(() -> {
      Graphics g = shot.createGraphics();
      label.paint(g);
      g.dispose();
    });
    // The bounding box of all non-transparent pixels is the drawn picture. The minimums start at
    // the full size so any painted pixel lowers them.
    int minX = shot.getWidth(), minY = shot.getHeight(), maxX = -1, maxY = -1;
    for (int x = 0; x < shot.getWidth(); x++) {
      for (int y = 0; y < shot.getHeight(); y++) {
        if (shot.getRGB(x, y) >>> 24 != 0) {
          minX = Math.min(minX, x);
          minY = Math.min(minY, y);
          maxX = Math.max(maxX, x);
          maxY = Math.max(maxY, y);
        }
      }
    }
    int width = maxX - minX + 1, height = maxY - minY + 1;
    // The picture must fill one side, keep the sample's 320 by 180 ratio within 0.02, and leave
    // equal margins on both sides. One pixel is allowed for the integer halving in StretchIcon.
    assertTrue(width == shot.getWidth() || height == shot.getHeight());
    assertEquals(320.0 / 180, (double) width / height, 0.02);
    assertEquals(shot.getWidth() - width, 2 * minX, 1);
    assertEquals(shot.getHeight() - height, 2 * minY, 1);
  }

  @Test
  void exportsAllImages() throws Exception {
    PowerWashSimTimelapseExporter window = startOnSampleJet();
    click(window, "Export all Images");
    choose(tmp.toFile());
    // Waiting for an empty task on the event thread lets the click handler, resumed when the
    // chooser closes, finish writing before the files are read.
    onEdt(() -> {});
    List<byte[]> images = window.cmbTimelapses.getItemAt(0).getImages();
    for (int i = 0; i < images.size(); i++) {
      // Each frame is expected as the lower-cased folder name plus its index, with a .jpg
      // extension.
      assertArrayEquals(images.get(i), Files.readAllBytes(tmp.resolve("career_airport_privatejet_timelapse" + i + ".jpg")));
    }
  }

  @Test
  void exportsLoopingGifWithEndPause() throws Exception {
    PowerWashSimTimelapseExporter window = startOnSampleJet();
    click(window, "Export as animated Gif");
    // A path inside a folder that does not exist makes the first save fail with a message. The
    // retry uses 12 frames and a 50 ms delay.
    choose(tmp.resolve("missing/clip").toFile());
    assertTrue(confirm().startsWith("Could not save gif"));
    onEdt(() -> {
      window.sliNumberOfFrames.setValue(12);
      window.txtDelay.setValue(50);
    });
    click(window, "Export as animated Gif");
    choose(tmp.resolve("clip").toFile());
    assertTrue(confirm().contains("very short delay"));
    ImageReader reader = ImageIO.getImageReadersBySuffix("gif").next();
    reader.setInput(ImageIO.createImageInputStream(tmp.resolve("clip.gif").toFile()));
    assertEquals(12, reader.getNumImages(true));
    for (int i = 0; i < 12; i++) {
      // Gif delays are in hundredths of a second, so 50 ms becomes 5. Only the last frame carries
      // the end pause of 100, one second.
      assertEquals(i < 11 ? "5" : "100", metadata(reader, i, "GraphicControlExtension").getAttribute("delayTime"));
    }
    // Bytes 1, 0, 0 are the looping sub-block with a loop count of 0, meaning the gif loops
    // forever.
    assertArrayEquals(new byte[] { 1, 0, 0 }, (byte[]) metadata(reader, 0, "ApplicationExtension").getUserObject());
  }

  @Test
  void exportsVideoRepeatingTheLastFrameForTheEndPause() throws Exception {
    PowerWashSimTimelapseExporter window = startOnSampleJet();
    click(window, "Export as video");
    choose(tmp.resolve("clip").toFile());
    // Settings carry over between exports in the same window. clip uses the defaults, short adds a
    // 150 ms end pause, and slow also sets a 2000 ms frame delay.
    onEdt(() -> window.txtDelayEnd.setValue(150));
    click(window, "Export as video");
    choose(tmp.resolve("short").toFile());
    onEdt(() -> window.txtDelay.setValue(2000));
    click(window, "Export as video");
    choose(tmp.resolve("slow").toFile());
    onEdt(() -> {});
    // None of the three exports may leave a message open.
    for (Window shown : Window.getWindows()) {
      assertTrue(shown == window || !shown.isShowing(), "a message is open");
    }
    // 13 frames and the last one 1000 / 100 times at 10 fps; an end pause of up to two delays adds
    // the last frame once. A delay of 2000 ms gives frames of 2 s each.
    assertVideo(tmp.resolve("clip.mp4"), 23, 2.3);
    assertVideo(tmp.resolve("short.mp4"), 14, 1.4);
    assertVideo(tmp.resolve("slow.mp4"), 14, 28);
  }

  /**
   * Reads the mp4 with jcodec and checks the track's frame count, its duration in seconds and the
   * width of the first frame.
   */
  static void assertVideo(Path file, int frames, double seconds) throws Exception {
    FrameGrab grab = FrameGrab.createFrameGrab(NIOUtils.readableChannel(file.toFile()));
    DemuxerTrackMeta meta = grab.getVideoTrack().getMeta();
    assertEquals(frames, meta.getTotalFrames());
    assertEquals(seconds, meta.getTotalDuration(), 0.01);
    assertEquals(320, grab.getNativeFrame().getWidth());
  }

  /** Writes a save frame: the 20-byte header and an LZ4 block of data. */
  static void writeSav(Path file, byte[] data) throws IOException {
    // A bare LZ4 block with no frame header; the save's header carries the sizes instead.
    byte[] block = LZ4Factory.fastestInstance().fastCompressor().compress(data);
    ByteBuffer save = ByteBuffer.allocate(20 + block.length).order(ByteOrder.LITTLE_ENDIAN);
    // Little-endian ints at offsets 8, 12 and 16 hold the raw length, the compressed length and
    // the raw length again. Bytes 0 to 7 stay zero, and the block starts at 20.
    save.putInt(8, data.length).putInt(12, block.length).putInt(16, data.length).position(20);
    Files.createDirectories(file.getParent());
    Files.write(file, save.put(block).array());
  }

  /** Points the save folder under USERPROFILE at saveDir (null: no folder there) and runs main. */
  static void start(Path saveDir) throws IOException {
    // The link needs its parent folder. deleteIfExists removes an earlier link without touching
    // its target, but throws if a real non-empty folder is there.
    Files.createDirectories(SAVE_DIR.getParent());
    Files.deleteIfExists(SAVE_DIR);
    if (saveDir != null) {
      Files.createSymbolicLink(SAVE_DIR, saveDir.toAbsolutePath());
    }
    // Running main on its own thread keeps a modal dialog it shows from blocking the test.
    new Thread(() -> PowerWashSimTimelapseExporter.main(new String[0])).start();
  }

  static PowerWashSimTimelapseExporter startOnSampleJet() throws Exception {
    start(SAMPLE);
    PowerWashSimTimelapseExporter window = window();
    // The preview and export tests build on the first entry, the jet, being selected.
    onEdt(() -> window.cmbTimelapses.setSelectedIndex(0));
    return window;
  }

  static PowerWashSimTimelapseExporter window() throws Exception {
    // Any showing exporter window is accepted; closeWindows keeps that from being a stale one.
    return await(PowerWashSimTimelapseExporter.class, w -> true);
  }

  static List<String> names(PowerWashSimTimelapseExporter window) {
    List<String> names = new ArrayList<>();
    for (int i = 0; i < window.cmbTimelapses.getItemCount(); i++) {
      names.add(window.cmbTimelapses.getItemAt(i).toString());
    }
    return names;
  }

  static IIOMetadataNode metadata(ImageReader reader, int frame, String name) throws IOException {
    IIOMetadataNode root = (IIOMetadataNode) reader.getImageMetadata(frame).getAsTree("javax_imageio_gif_image_1.0");
    // Returns the first element with that name in the frame's standard gif metadata tree, or null
    // if there is none.
    return (IIOMetadataNode) root.getElementsByTagName(name).item(0);
  }

  static void click(Container window, String text) throws Exception {
    // The button is found now on the test thread but clicked later on the event thread, so a
    // dialog it opens does not block the test.
    SwingUtilities.invokeLater(find(window, JButton.class, b -> b.getText().equals(text))::doClick);
  }

  /** Chooses the file in the file dialog that is open, as a user does, and approves. */
  static void choose(File file) throws Exception {
    JFileChooser chooser = await(JFileChooser.class, c -> true);
    onEdt(() -> {
      chooser.setSelectedFile(file);
      chooser.approveSelection();
    });
  }

  /** Presses OK on the message that is open and returns its text. */
  static String confirm() throws Exception {
    JOptionPane pane = await(JOptionPane.class, p -> true);
    // Setting a value closes the modal pane. The message can be any object, hence toString.
    onEdt(() -> pane.setValue(JOptionPane.OK_OPTION));
    return pane.getMessage().toString();
  }

  static void onEdt(Runnable task) throws Exception {
    SwingUtilities.invokeAndWait(task);
  }

  static <T extends Component> T await(Class<T> type, Predicate<T> test) throws InterruptedException {
    // Polls up to 400 times, 50 ms apart, for about 20 seconds in all, because the program shows
    // its windows on other threads.
    for (int tries = 0; tries < 400; tries++) {
      for (Window window : Window.getWindows()) {
        T found = window.isShowing() ? find(window, type, test) : null;
        if (found != null) {
          return found;
        }
      }
      Thread.sleep(50);
    }
    throw new AssertionError("No " + type.getSimpleName() + " shown");
  }

  /**
   * Depth-first search starting with the component itself, returning the first match or null.
   */
  static <T extends Component> T find(Component component, Class<T> type, Predicate<T> test) {
    if (type.isInstance(component) && test.test(type.cast(component))) {
      return type.cast(component);
    }
    if (component instanceof Container) {
      for (Component child : ((Container) component).getComponents()) {
        T found = find(child, type, test);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }
}
