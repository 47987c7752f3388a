/*
 * Builds a Swing window that finds timelapse save folders, plays one as a looping preview and
 * exports it as numbered JPEG files, an animated GIF or an MP4. The constructor loads all
 * timelapses before any widget exists, and the other controls stay disabled until a timelapse is
 * picked in the combo box. Picking one or moving the frame slider goes through
 * updateAndRestartPreview, which refills currentImagesSubset. The preview timer and the GIF and
 * video exports all read that shared list, while the JPEG export writes every image of the
 * timelapse. The widgets and the timer share one actionPerformed, which tells them apart by event
 * source.
 */
package industries.doublehelix.pwste;

import java.awt.Container;
import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.Timer;
import javax.swing.WindowConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.text.NumberFormatter;

import org.jcodec.api.awt.AWTSequenceEncoder;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.Rational;

import com.madgag.gif.fmsware.AnimatedGifEncoder;

public class PowerWashSimTimelapseExporter extends JFrame implements ActionListener, ChangeListener {

  /**
   * Shows the current preview frame; its icon is replaced on each timer tick.
   */
  private JLabel lblImage = new JLabel();
  /**
   * Range 10..100 with value 100 only until a timelapse is picked; then the maximum becomes that
   * timelapse's image count.
   */
  JSlider sliNumberOfFrames = new JSlider(JSlider.HORIZONTAL, 10, 100, 100);
  /**
   * Handlers take its selected item as the timelapse to preview or export.
   */
  JComboBox<TimeLapse> cmbTimelapses = null;
  /**
   * Both delay fields hold Integer values because of their formatters, and the (int) casts in the
   * handlers rely on that.
   */
  JFormattedTextField txtDelay = null;
  JFormattedTextField txtDelayEnd = null;
  private JButton btnExportAll = new JButton("Export all Images");
  private JButton btnExportGif = new JButton("Export as animated Gif");
  private JButton btnExportVideo = new JButton("Export as video");
  private List<TimeLapse> timeLapses = new ArrayList<TimeLapse>();
  /**
   * Frames sampled for the preview; the GIF and video exports encode exactly this list, so their
   * length follows the slider.
   */
  private ArrayList<byte[]> currentImagesSubset = new ArrayList<>();
  /**
   * Index of the next frame the timer will show; set back to 0 on each rebuild and when the loop
   * wraps.
   */
  private int currentFrame = 0;
  /**
   * Created on the first preview and reused afterwards; its ticks reach actionPerformed with the
   * timer as source.
   */
  private Timer timer = null;
  /**
   * Shared by all three export dialogs, so each one opens where the last export went.
   */
  private File lastChooserDirectory = null;

  public PowerWashSimTimelapseExporter() {
    // Loading comes first because the combo box is built from timeLapses; when nothing loads, no
    // window is built or shown.
    loadTimelapses();
    if (timeLapses.isEmpty()) {
      return;
    }
    Container pane = this.getContentPane();
    ((JPanel) pane).setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

    JPanel mainPanel = new JPanel();
    mainPanel.setLayout(new GridBagLayout());
    GridBagConstraints c = new GridBagConstraints();
    c.gridx = 0;
    c.gridy = 0;
    c.gridwidth = 4;
    c.fill = GridBagConstraints.HORIZONTAL;
    c.anchor = GridBagConstraints.WEST;
    c.insets = new Insets(0, 0, 10, 10);

    mainPanel.add(new JLabel("Available Timelapses:"), c);

    cmbTimelapses = new JComboBox<>(timeLapses.toArray(new TimeLapse[0]));
    // Starting with no selection makes the first pick fire an action event; until then the other
    // handlers have no timelapse to read.
    cmbTimelapses.setSelectedIndex(-1);
    cmbTimelapses.addActionListener(this);
    c.gridy++;
    c.weightx = 1;
    mainPanel.add(cmbTimelapses, c);

    c.gridy++;
    c.weightx = 0;
    mainPanel.add(new JLabel("Preview:"), c);

    c.gridy++;
    c.weighty = 1;
    c.weightx = 1;
    c.fill = GridBagConstraints.BOTH;
    mainPanel.add(lblImage, c);
    c.weighty = 0;
    c.weightx = 0;
    c.gridy++;
    c.fill = GridBagConstraints.HORIZONTAL;
    mainPanel.add(new JLabel("Number of frames to export (for gif/video):"), c);
    c.gridy++;
    c.weightx = 1;
    sliNumberOfFrames.setMajorTickSpacing(10);
    sliNumberOfFrames.setMinorTickSpacing(1);
    sliNumberOfFrames.setPaintTicks(true);
    sliNumberOfFrames.setPaintLabels(true);
    sliNumberOfFrames.addChangeListener(this);
    mainPanel.add(sliNumberOfFrames, c);

    JPanel delayPanel = new JPanel();
    delayPanel.setLayout(new BoxLayout(delayPanel, BoxLayout.X_AXIS));
    delayPanel.add(new JLabel("Delay between frames (in milliseconds):"));
    delayPanel.add(Box.createHorizontalStrut(10));
    NumberFormat intFormat = NumberFormat.getIntegerInstance();
    intFormat.setGroupingUsed(false);
    NumberFormatter numberFormatter = new NumberFormatter(intFormat);
    numberFormatter.setValueClass(Integer.class);
    // The frame delay is limited to 10..9999 ms, and the Integer value class makes getValue return
    // an Integer.
    numberFormatter.setMinimum(10);
    numberFormatter.setMaximum(9999);
    txtDelay = new JFormattedTextField(numberFormatter);
    txtDelay.setColumns(4);
    txtDelay.setValue(100);
    txtDelay.setMaximumSize(txtDelay.getPreferredSize());
    // Pressing Enter here only changes the running timer's interval; the frame list is not
    // rebuilt.
    txtDelay.addActionListener(this);
    delayPanel.add(txtDelay);
    delayPanel.add(Box.createHorizontalStrut(10));
    delayPanel.add(new JLabel("(hit enter to update preview)"));
    c.gridy++;
    c.weightx = 0;
    mainPanel.add(delayPanel, c);
    JPanel delayEndPanel = new JPanel();
    delayEndPanel.setLayout(new BoxLayout(delayEndPanel, BoxLayout.X_AXIS));
    delayEndPanel.add(new JLabel("Pause at the end (in milliseconds):"));
    delayEndPanel.add(Box.createHorizontalStrut(10));
    numberFormatter = new NumberFormatter(intFormat);
    numberFormatter.setValueClass(Integer.class);
    numberFormatter.setMinimum(10);
    numberFormatter.setMaximum(99999);
    txtDelayEnd = new JFormattedTextField(numberFormatter);
    txtDelayEnd.setColumns(5);
    txtDelayEnd.setValue(1000);
    txtDelayEnd.setMaximumSize(txtDelay.getPreferredSize());
    // actionPerformed has no branch for this field, so Enter changes nothing at once; the timer
    // branch reads the new pause the next time it reaches the last frames.
    txtDelayEnd.addActionListener(this);
    delayEndPanel.add(txtDelayEnd);
    delayEndPanel.add(Box.createHorizontalStrut(10));
    delayEndPanel.add(new JLabel("(hit enter to update preview)"));
    c.gridy++;
    mainPanel.add(delayEndPanel, c);
    btnExportAll.addActionListener(this);
    btnExportGif.addActionListener(this);
    btnExportVideo.addActionListener(this);
    c.gridy++;
    c.gridwidth = 1;
    mainPanel.add(btnExportAll, c);
    c.gridx++;
    mainPanel.add(btnExportGif, c);
    c.gridx++;
    mainPanel.add(btnExportVideo, c);
    this.add(mainPanel);
    // These stay off until the combo-box branch of actionPerformed enables them after a pick.
    sliNumberOfFrames.setEnabled(false);
    txtDelay.setEnabled(false);
    txtDelayEnd.setEnabled(false);
    btnExportAll.setEnabled(false);
    btnExportGif.setEnabled(false);
    btnExportVideo.setEnabled(false);
    this.setSize(800, 800);
    this.setLocationRelativeTo(null);
    this.setVisible(true);
    setTitle("Kestrel's Powerwash Simulator Timelapse Exporter");
    setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
  }

  /**
   * Fills timeLapses from the save directory and asks the user for the directory when the default
   * location is missing. Only subfolders whose name ends in "timelapse", in any case, are tried. A
   * folder that fails to construct or load is logged and skipped, and the rest still load.
   */
  private void loadTimelapses() {
    // First, lets try to find the actual directory
    Path mainDir = Paths.get(System.getenv("USERPROFILE"));
    mainDir = mainDir.resolve("AppData\\LocalLow\\FuturLab\\PowerWash Simulator\\SaveData\\0");
    if (!Files.exists(mainDir)) {
      // The directory could not be found. Ask the user
      JOptionPane.showMessageDialog(this, "Could not find save directory. please select your save dir. It should have been in "
          + mainDir.toString(), "Error", JOptionPane.ERROR_MESSAGE);
      JFileChooser chooser = new JFileChooser();
      chooser.setDialogTitle("Select your save dir");
      chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
      chooser.setAcceptAllFileFilterUsed(false);
      boolean directoryFound = false;
      // Repeats until the chosen folder holds Player.sav; cancelling the dialog ends the program
      // instead of going on without a folder.
      while (!directoryFound) {
        if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
          // a directory was selected.
          Path saveDirSelected = Paths.get(chooser.getSelectedFile().getAbsolutePath());
          if (!Files.exists(saveDirSelected.resolve("Player.sav"))) {
            JOptionPane.showMessageDialog(this,
                "That dir contains no player.sav and doesn't seem to be your save dir. Try again (or hit cancel to exit)", "Error",
                JOptionPane.ERROR_MESSAGE);
            continue;
          }
          directoryFound = true;
          mainDir = saveDirSelected;
        } else {
          System.exit(0);
        }
      }
    }
    List<Path> dirs = new ArrayList<>();
    try (Stream<Path> filePathStream = Files.list(mainDir)) {
      filePathStream.forEach(filePath -> {
        if (Files.isDirectory(filePath) && filePath.getFileName().toString().toLowerCase().endsWith("timelapse")) {
          dirs.add(filePath);
        }
      });
    } catch (IOException e) {
      e.printStackTrace();
      JOptionPane.showMessageDialog(this, "Could not read Save directory, sorry. Cause: " + e.getMessage(), "Error",
          JOptionPane.ERROR_MESSAGE);
      // After a listing error timeLapses stays empty, so the constructor builds no window.
      return;
    }
    // The TreeMap sorts the combo box alphabetically by display name; when two folders share a
    // display name, only the one put last is kept.
    Map<String, TimeLapse> timelapsesMap = new TreeMap<>();
    for (Path dir : dirs) {
      try {
        TimeLapse lapse = new TimeLapse(dir);
        lapse.load();
        timelapsesMap.put(lapse.getProcessedName(), lapse);
      } catch (Exception e) {
        System.out.println("Skipping dir " + dir.toString() + " because:");
        e.printStackTrace();
      }
    }
    timeLapses.addAll(timelapsesMap.values());
  }

  public static void main(String[] args) {
    new PowerWashSimTimelapseExporter();
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    // Each branch compares the event source by identity, so exactly one branch handles a given
    // event.
    if (e.getSource() == cmbTimelapses) {
      TimeLapse timeLapse = (TimeLapse) cmbTimelapses.getSelectedItem();
      int selectedFrames = sliNumberOfFrames.getValue();
      int numFrames = timeLapse.getImages().size();
      // The slider maximum follows the image count, and the value is clamped so it never asks for
      // more frames than exist: a value of 100 with 40 images becomes 40.
      sliNumberOfFrames.setMaximum(numFrames);
      if (selectedFrames > numFrames) {
        sliNumberOfFrames.setValue(numFrames);
      }
      // setMaximum and setValue can already fire stateChanged and rebuild the preview; this call
      // also covers a pick where the slider model did not change.
      updateAndRestartPreview();
      sliNumberOfFrames.setEnabled(true);
      txtDelay.setEnabled(true);
      txtDelayEnd.setEnabled(true);
      btnExportAll.setEnabled(true);
      btnExportGif.setEnabled(true);
      btnExportVideo.setEnabled(true);
    } else if (e.getSource() == txtDelay) {
      if (timer != null) {
        // Only the tick interval changes; the end pause and the frame list are left as they are.
        timer.setDelay((int) txtDelay.getValue());
      }
    } else if (e.getSource() == timer) {
      // After the last frame has been shown, currentFrame equals the list size, so this wraps
      // playback back to frame 0.
      if (currentImagesSubset.size() - 1 < currentFrame) {
        currentFrame = 0;
      }
      // The end pause is switched on when the second-to-last frame comes up and back off on the
      // last frame, giving one long gap per loop. With a one-frame list only the reset branch
      // below can match.
      if (currentImagesSubset.size() - 2 == currentFrame) {
        timer.setDelay((int) txtDelayEnd.getValue());
      }
      if (currentImagesSubset.size() - 1 == currentFrame) {
        timer.setDelay((int) txtDelay.getValue());
      }
      lblImage.setIcon(new StretchIcon(currentImagesSubset.get(currentFrame)));
      currentFrame += 1;
    } else if (e.getSource() == btnExportAll) {
      JFileChooser chooser = new JFileChooser();
      if (lastChooserDirectory != null) {
        chooser.setCurrentDirectory(lastChooserDirectory);
      }
      chooser.setDialogTitle("Select a directory to save the files in");
      chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
      chooser.setAcceptAllFileFilterUsed(false);
      if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
        // a directory was selected.
        lastChooserDirectory = chooser.getSelectedFile();
        Path destiny = chooser.getSelectedFile().toPath();
        TimeLapse timeLapse = (TimeLapse) cmbTimelapses.getSelectedItem();
        // Files are named after the lowercased folder name plus the image index, so a folder
        // ABC_TIMELAPSE gives abc_timelapse0.jpg, abc_timelapse1.jpg and so on.
        String filename = timeLapse.getRawName().toLowerCase();
        // Takes every image of the timelapse, not the slider's subset.
        List<byte[]> imageList = timeLapse.getImages();
        try {
          for (int i = 0; i < imageList.size(); i++) {
            byte[] image = imageList.get(i);
            // Files.write replaces an existing file of the same name. The first failure ends the
            // loop, and files written before it remain.
            Files.write(destiny.resolve(filename + i + ".jpg"), image);
          }
        } catch (Exception ex) {
          JOptionPane.showMessageDialog(this, "Could not save everything. Cause: " + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
          ex.printStackTrace();
        }
      }
    } else if (e.getSource() == btnExportGif) {
      JFileChooser chooser = new JFileChooser();
      chooser.setDialogTitle("Save gif");
      if (lastChooserDirectory != null) {
        chooser.setCurrentDirectory(lastChooserDirectory);
      }
      chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
      chooser.setAcceptAllFileFilterUsed(false);
      chooser.setFileFilter(new FileNameExtensionFilter("Gif Files", "gif"));
      if (chooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
        try {
          // The default cursor is restored after the try block, so it is reset after a failure
          // too.
          this.getContentPane().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
          String strPath = chooser.getSelectedFile().getAbsolutePath();
          // Adds the extension when the typed name lacks it, so "clip" becomes "clip.gif".
          if (!strPath.toLowerCase().endsWith(".gif")) {
            strPath = strPath + ".gif";
          }
          lastChooserDirectory = new File(strPath).getParentFile();
          AnimatedGifEncoder encoder = new AnimatedGifEncoder();
          // A repeat count of 0 makes the GIF loop forever.
          encoder.setRepeat(0);
          encoder.start(strPath);
          // The encoder gives each frame the delay set before it was added, so all frames but the
          // last get the frame delay and the last one gets the end pause.
          encoder.setDelay((int) txtDelay.getValue());
          for (int i = 0; i < currentImagesSubset.size() - 1; i++) {
            encoder.addFrame(getBufferedImgFromByteArray(currentImagesSubset.get(i)));
          }
          encoder.setDelay((int) txtDelayEnd.getValue());
          encoder.addFrame(getBufferedImgFromByteArray(currentImagesSubset.get(currentImagesSubset.size() - 1)));
          // The encoder reports a file it could not open or write only through this result.
          if (!encoder.finish()) {
            throw new IOException("could not write " + strPath);
          }
          // GIF stores frame delays in hundredths of a second, which is why short delays bring
          // this note.
          if ((int) txtDelay.getValue() < 100) {
            JOptionPane.showMessageDialog(this,
                "Gif saved. Note you selected a very short delay and gifs aren't good at handling that so it may run slower than you intended.",
                "Information", JOptionPane.INFORMATION_MESSAGE);
          }
        } catch (Exception ex) {
          JOptionPane.showMessageDialog(this, "Could not save gif. Cause: " + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
          ex.printStackTrace();
        }
        this.getContentPane().setCursor(Cursor.getDefaultCursor());
      }
    } else if (e.getSource() == btnExportVideo) {
      JFileChooser chooser = new JFileChooser();
      chooser.setDialogTitle("Save mp4");
      if (lastChooserDirectory != null) {
        chooser.setCurrentDirectory(lastChooserDirectory);
      }
      chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
      chooser.setAcceptAllFileFilterUsed(false);
      chooser.setFileFilter(new FileNameExtensionFilter("MP4 Files", "mp4"));
      if (chooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
        this.getContentPane().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        String strPath = chooser.getSelectedFile().getAbsolutePath();
        if (!strPath.toLowerCase().endsWith(".mp4")) {
          strPath = strPath + ".mp4";
        }
        lastChooserDirectory = new File(strPath).getParentFile();
        // try-with-resources closes the output channel whether encoding succeeds or throws.
        try (SeekableByteChannel out = NIOUtils.writableChannel(new File(strPath))) {
          // Time scale 1000 and each frame 'delay' long: 100 ms gives 10 fps, 300 ms gives 3.33 fps.
          AWTSequenceEncoder enc = new AWTSequenceEncoder(out, Rational.R(1000, (int) txtDelay.getValue()));
          for (int i = 0; i < currentImagesSubset.size() - 1; i++) {
            enc.encodeImage(getBufferedImgFromByteArray(currentImagesSubset.get(i)));
          }
          BufferedImage endImage = getBufferedImgFromByteArray(currentImagesSubset.get(currentImagesSubset.size() - 1));
          // Every video frame lasts one frame delay, so the end pause is made by repeating the
          // last image. Delay 100 with pause 1000 gives 10 copies, and integer division turns
          // pause 250 into 2 copies, or 200 ms. At or below twice the delay, such as pause 150
          // with delay 100, the image is written once and lasts only one delay.
          if ((int) txtDelayEnd.getValue() > (int) txtDelay.getValue() * 2) {
            int numRepetitions = (int) txtDelayEnd.getValue() / (int) txtDelay.getValue();
            for (int i = 0; i < numRepetitions; i++) {
              enc.encodeImage(endImage);
            }
            System.out.println(numRepetitions);
          } else {
            enc.encodeImage(endImage);
          }
          // finish completes the MP4 before the try block closes the channel.
          enc.finish();
        } catch (Exception ex) {
          JOptionPane.showMessageDialog(this, "Could not save video. Cause: " + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
          ex.printStackTrace();
        }
        this.getContentPane().setCursor(Cursor.getDefaultCursor());
      }
    }
  }

  /**
   * ImageIO.read returns null when no installed reader recognizes the bytes, and that null goes
   * back to the caller.
   */
  private BufferedImage getBufferedImgFromByteArray(byte[] imagedata) throws IOException {
    InputStream is = new ByteArrayInputStream(imagedata);
    BufferedImage newBi = ImageIO.read(is);
    is.close();
    return newBi;
  }

  @Override
  public void stateChanged(ChangeEvent e) {
    if (e.getSource() == sliNumberOfFrames) {
      // Events are skipped while the knob is being dragged, so the preview is rebuilt once on
      // release instead of on every step.
      if (sliNumberOfFrames.getValueIsAdjusting()) {
        return;
      }
      updateAndRestartPreview();
    }
  }

  /**
   * Stops the preview and resamples the selected timelapse into currentImagesSubset at the
   * slider's frame count. It then restarts the timer from frame 0 with the current frame delay.
   */
  private void updateAndRestartPreview() {
    if (timer != null) {
      timer.stop();
    }
    TimeLapse timeLapse = (TimeLapse) cmbTimelapses.getSelectedItem();
    int delay = (int) txtDelay.getValue();
    int frames = sliNumberOfFrames.getValue();
    currentImagesSubset.clear();
    currentFrame = 0;
    int numOfImages = timeLapse.getImages().size();
    // Picks evenly spaced indices i * numOfImages / frames, truncated, and always ends on the last
    // image. For 95 images and 10 frames the indices are 0, 9, 19, 28, 38, 47, 57, 66, 76 and 94.
    for (int i = 0; i < frames; i++) {
      if (i == frames - 1) {
        currentImagesSubset.add(timeLapse.getImages().get(timeLapse.getImages().size() - 1));
      } else {
        currentImagesSubset.add(timeLapse.getImages().get(i * numOfImages / frames));
      }
    }
    if (timer == null) {
      timer = new Timer(delay, this);
    } else {
      timer.setDelay(delay);
    }
    // A reused timer keeps its old initial delay unless this is set, so setting it makes the first
    // frame appear after one current frame delay.
    timer.setInitialDelay(delay);
    timer.start();
  }
}
