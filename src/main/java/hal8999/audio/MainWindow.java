/*
 * Builds the player's main window. A tape image chosen from the File menu or dropped on the window
 * is loaded and split into list rows, and each row is mapped to an entry number so that only entry
 * rows can be selected. Settings from the menus and combo boxes are cached in fields and sent to
 * the AudioPlayer through pushPlaybackParams whenever one changes or a row is selected. The player
 * reports back through stateChanged, and handleState turns each state code or packed progress
 * value into control states via setControls. The constructor must build every widget before
 * loadTape runs, because loading fills the widgets, enables them and hands parameters to the
 * player.
 */
package hal8999.audio;

import hal8999.cassette.CassetteTape;
import hal8999.cassette.TapeLoader;
import hal8999.cassette.ToneModulation;
import hal8999.core.AppUtil;
import hal8999.core.ContextualException;
import hal8999.core.ui.StateListener;
import hal8999.core.ui.SwingFactory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileFilter;

/**
 * 音声メインウィンドウクラス。
 */

public final
class MainWindow extends JFrame
  implements StateListener,
	     DropTargetListener,
	     ActionListener,
	     ListSelectionListener
{
  /**
   * Extensions accepted by the open dialog filter and by drops. A configured source file that does
   * not match them is replaced by its parent directory.
   */
  private static final
  String[]
  cassetteExtensions = { ".cmt", ".t88", ".cas", ".bas", ".bin", ".cmu", ".n80" };

  private static final
  FileFilter
  cassetteFilter =
    SwingFactory.createExtensionFilter(
      "cmt,t88,cas,bas,bin,cmu - CassetteTape Image",
      cassetteExtensions);


  private static final
  FileFilter
  waveFilter =
    SwingFactory.createSuffixFilter("wav - Wave File", ".wav");


  /**
   * Empty array used to clear the page list.
   */
  private static final
  Object[]
  EMPTY_ITEMS = {};

  private static final
  Font
  largeBoldFont = new Font("DialogInput", Font.BOLD, 18)
  , smallFont = new Font("DialogInput", Font.PLAIN, 14)
  , mediumBoldFont = new Font("DialogInput", Font.BOLD, 16);

  /**
   * Tinted background of the info area, set once in the static block.
   */
  private static
  Color
  backgroundColor;

  static {
    backgroundColor = new Color(0xf0fff8);
  }


/**
 * 音声プレイヤーデバイスオブジェクト。
 */

private
AudioPlayer
player;

// プレイヤーコンフィギュレータの設定値キャッシュ
private int   //prepare(tape,line,machine,baudRateCode,waveType,outOfPhase,rate,speed)
sampleRate,
bufferSize,
playSpeed,
machineIndex,
baudRateCode,
waveType;

private boolean
outOfPhase;

/**
 * The loaded tape, or null when no tape is loaded or the last load failed. While it is null,
 * pushPlaybackParams and valueChanged skip everything that concerns the tape.
 */
private
CassetteTape
tapeImage;

/**
 * tempFile is the path handed to startPlayback, and tempDir is refused as an open target.
 */
private
File
tempDir,  //一時作業ディレクトリ
tempFile,
tapeFile, //テープイメージファイル
waveFile; //オーディオファイル

private
ImageIcon
playIcon,
pauseIcon;

private
DropTarget[]
dropTargets;

private
JComboBox
machineCombo,
baudRateCombo;

private
PageList
pageList;

private
JTextArea
infoArea;

private
JProgressBar
progressBar;

private
WaveformPanel
levelMeter;

private
JButton
playButton
, stopButton
, skipButton;

private
JMenu
fileMenu,
configMenu;

private
JMenuItem
saveItem;

/**
 * Holds one flag per entry of PlayerConfig.BAUD_RATES, true when the current machine supports that
 * rate. The baud rate combo's renderer holds this same array, so it is updated in place and never
 * replaced.
 */
private
boolean[]
baudRateEnabled;

private
int[]
rowToLine; //リスト行 -> エントリ番号マップ（該当なしは-1）

/**
 * The progress bar's original background, which loadTape restores after an error has turned it
 * pink.
 */
private
Color
defaultBackground;



/**
 * 音声メインウィンドウオブジェクトを構築します。
 *
 * @param config プレイヤーコンフィギュレータ設定
 */

public
MainWindow(PlayerConfig config)
{
  // ルックアンドフィールの設定
  SwingFactory.setLookAndFeel(this, config.lookAndFeel);

  /* オーディオ再生パラメータの設定 */
  outOfPhase = config.phase;
  sampleRate = config.sampleRate.getValue();
  playSpeed = config.speed.getValue();
  machineIndex = config.freq.getValue();
  // The configuration stores the baud rate as an index into PlayerConfig.BAUD_RATES, and the cache
  // keeps the tape code for that rate instead.
  baudRateCode = CassetteTape.baudRateCode(PlayerConfig.BAUD_RATES[config.baudRate.getValue()]);
  bufferSize = config.buffer.getValue();
  waveType = config.wave.getValue();

  // 作業用ディレクトリ設定
  tempDir = config.tmpDir;
  tempFile = config.tmpFile;

  // tapeFile is the starting point for the open dialog and the file loaded at startup. waveFile is
  // the starting point for the save dialog.
  tapeFile = config.srcDir;
  waveFile = config.defaultDir;

  // テープファイル設定
  if (tapeFile.isFile() && !cassetteFilter.accept(tapeFile)) {
    tapeFile = tapeFile.getParentFile();
  }

  // テンポラリディレクトリ設定
  if (tempFile != null) {
    // Creates the work directory only when a temp file is configured.
    tempDir.mkdirs();
  }

  /*--- 各種GUIコンポーネントの生成 ---*/

  // JProgressBarの標準的高さと同じボタンを作成
  levelMeter = new WaveformPanel();

  Dimension
  d = levelMeter.getPreferredSize();
  // Each of the three transport buttons gets the level meter's height and a third of its width.
  d.width /= 3;

  ImageIcon
  icon;

  playIcon = new ImageIcon(this.getClass().getResource("/res/play.png"));
  pauseIcon = new ImageIcon(this.getClass().getResource("/res/pause.png"));

  playButton = new JButton(playIcon);
  playButton.setActionCommand("PLAY");
  playButton.setEnabled(false);
  playButton.addActionListener(this);
  playButton.setPreferredSize(d);

  icon = new ImageIcon(this.getClass().getResource("/res/stop.png"));
  stopButton = new JButton(icon);
  stopButton.setActionCommand("STOP");
  stopButton.setEnabled(false);
  stopButton.addActionListener(this);
  stopButton.setPreferredSize(d);

  icon = new ImageIcon(this.getClass().getResource("/res/skip.png"));
  skipButton = new JButton(icon);
  skipButton.setActionCommand("SKIP");
  skipButton.setEnabled(false);
  skipButton.addActionListener(this);
  skipButton.setPreferredSize(d);

  int
  cols = 80;

  JScrollPane
  scrollPane;

  // Playing Pane
  pageList = new PageList(this);
  scrollPane = new JScrollPane(pageList);
  pageList.addListSelectionListener(this);
  pageList.setCellRenderer(new SeparatorCellRenderer(this));
  pageList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
  pageList.setFont(largeBoldFont);
  pageList.setVisibleRowCount(16);

  infoArea = new JTextArea(8, cols);
  infoArea.setBackground(backgroundColor);
  infoArea.setEditable(false);
  infoArea.setFont(smallFont);

  infoArea.setTabSize(8);
  infoArea.setText(null);

  SwingFactory.padMargins(infoArea, 4, 4, 4, 4);

  JScrollPane
  splitScrollPane = new JScrollPane(
		      infoArea,
		      ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,
		      ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);

  JSplitPane
  mainPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, scrollPane, splitScrollPane);

  progressBar = new JProgressBar();
  progressBar.setStringPainted(true);
  progressBar.setFont(mediumBoldFont);
  progressBar.setValue(0);
  progressBar.setString("");

  defaultBackground = progressBar.getBackground();

  JPanel
  p1;

  p1 = new JPanel(new BorderLayout());
  p1.add(stopButton, BorderLayout.WEST);
  p1.add(playButton, BorderLayout.CENTER);
  p1.add(skipButton, BorderLayout.EAST);

  JPanel
  p2;

  p2 = new JPanel(new BorderLayout());
  p2.add(p1, BorderLayout.WEST);
  p2.add(progressBar, BorderLayout.CENTER);
  p2.add(levelMeter, BorderLayout.EAST);

  // メニュー
  JMenuBar
  menuBar = new JMenuBar();

  fileMenu = new JMenu("File");
  fileMenu.setMnemonic('F');
  SwingFactory.createMenuItem(this, fileMenu, "Open...", "+Open", null);
  fileMenu.addSeparator();
  saveItem = SwingFactory.createMenuItem(this, fileMenu, "Save As...", "+Save", null);
  fileMenu.addSeparator();
  SwingFactory.createMenuItem(this, fileMenu, "Exit", "Exit", null);
  menuBar.add(fileMenu);

  configMenu = new JMenu("Configure");
  configMenu.setMnemonic('C');
  SwingFactory.createRadioGroup(this, configMenu, config.wave, "Wave=");
  configMenu.addSeparator();
  SwingFactory.createCheckBoxMenuItem(this, configMenu, "Out of Phase", "Phase", outOfPhase, null);
  configMenu.addSeparator();

  JMenu
  sub;

  sub = new JMenu("Sample Rate");
  SwingFactory.createRadioGroup(this, sub, config.sampleRate, "SR=");
  configMenu.add(sub);
  configMenu.addSeparator();

  sub = new JMenu("Play Speed");
  SwingFactory.createRadioGroup(this, sub, config.speed, "speed=");
  configMenu.add(sub);
  configMenu.addSeparator();

  sub = new JMenu("Buffer Size");
  SwingFactory.createRadioGroup(this, sub, config.buffer, "Buffer=");
  configMenu.add(sub);

  menuBar.add(configMenu);

  JMenu
  help;

  help = new JMenu("Help");
  help.setMnemonic('H');
  SwingFactory.createMenuItem(this, help, "About...", "+About", null);
  menuBar.add(help);

  menuBar.add(Box.createGlue());

  machineCombo = SwingFactory.createComboBox(config.freq);
  d = machineCombo.getPreferredSize();
  d.width += 16;
  machineCombo.setPreferredSize(d);
  machineCombo.setMaximumSize(d);
  machineCombo.addActionListener(this);
  menuBar.add(machineCombo);

  baudRateCombo = SwingFactory.createComboBox(config.baudRate);
  baudRateEnabled = new boolean[PlayerConfig.BAUD_RATES.length];
  baudRateCombo.setRenderer(new MarkedCellRenderer(this, baudRateEnabled));
  d = baudRateCombo.getPreferredSize();
  d.width += 8;
  baudRateCombo.setPreferredSize(d);
  baudRateCombo.setMaximumSize(d);
  baudRateCombo.addActionListener(this);
  menuBar.add(baudRateCombo);

  // 設定反映
  refreshMachineFlags();

  // フレーム設定
  dropTargets = new DropTarget[3];
  // All three drop targets share this window as their listener, and setControls switches them on
  // and off together.
  dropTargets[0] = new DropTarget(pageList, this);
  dropTargets[1] = new DropTarget(infoArea, this);
  dropTargets[2] = new DropTarget(mainPane, this);

  setTitle("pcm8001");

  // アイコン設定
  Toolkit
  kit = Toolkit.getDefaultToolkit();

  setIconImage(kit.getImage(this.getClass().getResource("/res/pcm8001.png")));

  // コンポーネントの配置
  setJMenuBar(menuBar);

  // Content Pane
  Container
  pane = getContentPane();

  pane.add(mainPane, BorderLayout.CENTER);
  pane.add(p2, BorderLayout.SOUTH);

  // ウィンドウ稼動準備
  pack();

  // オーディオ再生デバイスオブジェクトの生成
  player = new AudioPlayer(levelMeter, this);

  Dimension
  screenSize = kit.getScreenSize(),
  windowSize = this.getPreferredSize();

  // Centres the window horizontally and places it a third of the way down the free vertical space.
  setLocation((screenSize.width - windowSize.width) / 2,
	      (screenSize.height - windowSize.height) / 3);

  // Runs last because a successful load selects a row and prepares the player, and both steps need
  // the fully built window.
  loadTape();
}


/**
 * application exit.
 */

private
void
exit()
{
  // The title changes only when playback is live, to show the wait that follows.
  if (player.isRunning()) {
    setTitle("closing...");
  }

  // ループを抜けさせ、オーディオデバイス再生オブジェクトの終了を待機
  player.requestStop();

  // Polls every 10 ms until the player is no longer running. An interrupt shows an error, but the
  // application still quits.
  try {
    while (player.isRunning()) {
      Thread.sleep(10L);
    }
  }
  catch (InterruptedException ex) {
    AppUtil.showError(null, ex);
  }

  // アプリケーション終了
  AppUtil.quit();
}


/**
 * テープイメージを読み込み、リストを更新します。
 */

private
void
loadTape()
{
  progressBar.setBackground(defaultBackground);

  // A directory means no tape is chosen. The list and the play button are disabled, and the list
  // data is left untouched.
  if (tapeFile.isDirectory()) {
    setTitle("pcm8001 [-- No File --]");
    playButton.setEnabled(false);
    saveItem.setEnabled(false);
    pageList.setEnabled(false);
    return;
  }

  setTitle("pcm8001 [" + tapeFile.getName() + "]");

  // Clears the list and the info area before loading, so a failed load shows nothing from the
  // previous tape.
  pageList.setListData(EMPTY_ITEMS);
  infoArea.setText(null);
  infoArea.setRows(0);

  try {
    tapeImage = TapeLoader.load(tapeFile);
  }
  catch (ContextualException ex) {
    playButton.setEnabled(false);
    pageList.setListData(EMPTY_ITEMS);
    pageList.setEnabled(false);
    infoArea.setText(ex.getMessage());
    AppUtil.reportError(null, ex);
    // Clearing tapeImage makes later pushPlaybackParams calls return without touching the player.
    tapeImage = null;
    // Enters the error state: the progress bar turns pink and playback and the list are disabled.
    // The file menu, configuration and drops stay enabled so another tape can be tried.
    handleState(127);
    return;
  }

  String
  s = tapeImage.describeAll(0);

  String[]
  lines = s.split("\n"),
  titles = tapeImage.getTitles();

  // A line that starts with "  #" and ends with the next unused title gets that title's index, and
  // every other line gets -1. Titles are consumed in order. Example: lines "header", "  #1 FOO",
  // "data", "  #2 BAR" with titles FOO and BAR give -1, 0, -1, 1.
  rowToLine = new int[lines.length];

  for (int i = 0, n = 0; i < lines.length; i++) {
    if ((n != titles.length)
	&& (lines[i].startsWith("  #"))
	&& (lines[i].endsWith(titles[n]))) {
      rowToLine[i] = n++;
    }
    else {
      rowToLine[i] = -1;
    }
  }

  // setLinesWithMap also selects the first mapped row, which fires valueChanged and so shows that
  // entry's details.
  pageList.setLinesWithMap(lines, rowToLine);

  pushPlaybackParams();
}


/**
 * プレイヤーデバイスの状態遷移を処理します。
 *
 * @param state プレイヤーステータス（それ以外は再生位置）
 */

private
void
handleState(int state)
{
  // Codes 0 and 7 leave the switch for the stop path below, as does 6 when no other entry is
  // found. Codes 1 to 5 and 127 only change controls. Any other value is a packed playback
  // position.
  switch (state) {
  case 0:
    break;

  case 1:
    // Disables everything, including drops and menus.
    setControls(false, false, false, false, null);
    return;

  case 2:
    progressBar.setString("Wait...");
    return;

  case 3:
    // 再生操作可
    setControls(false, false, false, true, playIcon);
    return;

  case 4:
    // While playing, the play button becomes a pause button that sends PAUSE, and the list is
    // locked.
    playButton.setActionCommand("PAUSE");
    setControls(false, false, false, false, pauseIcon);
    return;

  case 5:
    // Drops and the list come back, but configuration, the combos and saving stay off until the
    // stop path runs.
    saveItem.setEnabled(false);
    playButton.setActionCommand("PLAY");
    setControls(true, false, false, true, playIcon);
    return;

  case 6:
    {
      int  //エントリのない行をスキップ
      i, n = pageList.getSelectedIndex();

      // Searches forward from the selected row for the next mapped row, wrapping at the end.
      // Example: with the map -1, 0, -1, 1, row 1 leads to row 3 and row 3 wraps round to row 1.
      // With only one mapped row, the search returns to the selection and falls through to case 7.
      for (i = (n + 1) % rowToLine.length; i != n && rowToLine[i] == -1; i = (i + 1) % rowToLine.length) {
      }

      if (i != n) {
	// Changing the selection fires valueChanged, which runs the stop path through handleState(7)
	// and prepares the player at the new entry.
	pageList.setSelectedIndex(i);
	return;
      }
    }
    // 次のエントリがなければ停止

  case 7:
    // Tells the player to finish; the code after the switch then waits for it.
    player.exit();
    break;

  case 127:
    AppUtil.beep();

    // プログレスバー表示変え、画面操作禁止
    progressBar.setValue(0);
    progressBar.setString("* ERROR *");
    progressBar.setBackground(Color.pink);

    setControls(true, true, true, false, null);
    return;

  default:
    {
      // Bits 8 to 14 hold the progress bar value (0 to 127) and the bits from 15 up hold the
      // elapsed seconds. Example: (75 << 15) | (50 << 8) gives a bar value of 50 and the text
      // "1:15". At 62 seconds the text is "1:02".
      int  //経過秒数渡し
      cs = (state >>> 8) & 0x007f,
      sec = state >>> 15,
      min = sec / 60;

      progressBar.setValue(cs);

      sec -= min * 60;
      if (sec < 10) {
	progressBar.setString("" + min + ":0" + sec);
      }
      else {
	progressBar.setString("" + min + ":" + sec);
      }
    }
    return;
  }

  // Blocks until the player is done, then restores the idle controls and re-prepares the player,
  // so the next PLAY starts at the selected entry with the current settings.
  player.waitUntilDone();

  saveItem.setEnabled(true);
  playButton.setActionCommand("PLAY");
  levelMeter.clear();

  pushPlaybackParams();
  setControls(true, true, true, true, playIcon);
}


/**
 * ボタン類の有効無効等を設定します。
 *
 * @param active ドラッグ&ドロップ受付可
 * @param configEnabled コンフィグメニュー有効
 * @param comboEnabled ComboBox有効
 * @param menuItemsEnabled MenuItem有効
 * @param icon Playボタンアイコン（null=disabled）
 */

private
void
setControls(
boolean active,
boolean configEnabled,
boolean comboEnabled,
boolean menuItemsEnabled,
ImageIcon icon)
{
  // 再生ボタン類
  if (icon == null) {
    // A null icon means no playback controls at all; the three buttons always switch together.
    playButton.setEnabled(false);
    stopButton.setEnabled(false);
    skipButton.setEnabled(false);
  }
  else {
    playButton.setIcon(icon);
    playButton.setEnabled(true);
    stopButton.setEnabled(true);
    skipButton.setEnabled(true);
  }

  //D&Dリスナー有効無効設定
  for (int i = 0; i < dropTargets.length; i++) {
    dropTargets[i].setActive(active);
  }

  // メニュー等有効無効設定
  fileMenu.setEnabled(active);
  configMenu.setEnabled(configEnabled);
  machineCombo.setEnabled(comboEnabled);
  baudRateCombo.setEnabled(comboEnabled);

  // Saving needs both flags, so a state that allows the list but locks configuration also blocks
  // saving.
  saveItem.setEnabled(menuItemsEnabled && configEnabled);
  pageList.setEnabled(menuItemsEnabled);
}


/**
 * フラグ配列を機種に合わせて設定します。
 */

private
void
refreshMachineFlags()
{
  // Checks each rate against the current machine with ToneModulation.isSupported. The renderer
  // reads these flags, and the repaint updates its marks.
  for (int i = 0, n = machineIndex; i < baudRateEnabled.length; i++) {
    baudRateEnabled[i] = ToneModulation.isSupported(n, CassetteTape.baudRateCode(PlayerConfig.BAUD_RATES[i]));
  }

  baudRateCombo.repaint();
}


// ウィンドウクローズ時にアプリケーションを終了する。
protected
final
void
processWindowEvent(WindowEvent event)
{
  // Only window closing is handled here; exit waits for the player and then quits.
  if (event.getID() == WindowEvent.WINDOW_CLOSING) {
    exit();
  }
}



/* DropTargetListener */

public
final
void
dragEnter(DropTargetDragEvent event)
{
}


public
final
void
dragOver(DropTargetDragEvent event)
{
  // Accepts only file lists, as a copy action, and refuses anything else while dragging.
  if (event.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
    event.acceptDrag(DnDConstants.ACTION_COPY);
  }
  else {
    event.rejectDrag();
  }
}


public
final
void
dropActionChanged(DropTargetDragEvent event)
{
}


public
final
void
dragExit(DropTargetEvent event)
{
}


public
final
void
drop(DropTargetDropEvent event)
{
  try {
    if (!event.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
      event.rejectDrop();
      return;
    }

    event.acceptDrop(DnDConstants.ACTION_COPY);

    Transferable
    transfer = event.getTransferable();

    java.util.List<?>
    fileList = (java.util.List<?>)transfer.getTransferData(DataFlavor.javaFileListFlavor);

    // Loads the first dropped item that is a regular file with a tape extension and ignores the
    // rest. The drop is still reported complete when nothing matches.
    for (File file : (java.util.List<File>)fileList) {
      if (file.isFile() && cassetteFilter.accept(file)) {
	tapeFile = file;
	loadTape();
	break;
      }
    }

    event.dropComplete(true);

    toFront();
  }
  catch (UnsupportedFlavorException ex) {
    AppUtil.showError(null, ex);
    event.dropComplete(false);
  }
  catch (IOException ex) {
    AppUtil.showError(null, ex);
    event.dropComplete(false);
  }
}



/* ActionListener */

public
final
void
actionPerformed(ActionEvent event)
{
  String
  cmd = event.getActionCommand();

  if (cmd == null) {
    return; //現時点での保険
  }
  else if (cmd.startsWith("+")) {
    MainWindow
    me = this;

    if (cmd.equals("+Open")) {
      File
      f = SwingFactory.chooseOpenFile(me, null, cassetteFilter, tapeFile);

      if (f != null) {
	// The work directory cannot be opened as a tape; choosing it only shows a warning.
	if (f.equals(tempDir)) {
	  AppUtil.warn(null, "'-TMP' Directory");
	}
	else {
	  tapeFile = f;
	  loadTape();
	}
      }
    }
    else if (cmd.equals("+Save")) {
      if (SwingFactory.denyIfTrial(me, "7.1")) {
	return;
      }

      File
      f = SwingFactory.chooseSaveFile(me, null, waveFilter, waveFile, ".wav");

      if (f != null) {
	// Ignored while the player is running. Otherwise the wave path is remembered for the next
	// dialog, the player is prepared with the current settings, and the file is handed to
	// playFile.
	if (player.isRunning()) {
	  return;
	}

	waveFile = f;
	pushPlaybackParams();

	player.playFile(f);
      }
    }
    else if (cmd.equals("+About")) {
      SwingFactory.showMessage(me, "pcm8001",
	"pcm8001 - PC-8001 TapeImage Player",
	pcm8001.VERSION,
	"Copyright (c)2002-2025 Kenji SATO");
    }

    repaint();
  }
  else if (cmd.equals("Exit")) {
    exit();
  }
  else if (cmd.startsWith("Wave=")) {
    // Each configuration command is read from its command string by AppUtil.getInt and pushed at
    // once, so the next playback uses it.
    waveType = AppUtil.getInt(cmd);
    pushPlaybackParams();
  }
  else if (cmd.equals("Phase")) {
    // The check box command carries no value, so each toggle flips the cached flag.
    outOfPhase = !outOfPhase;
    pushPlaybackParams();
  }
  else if (cmd.startsWith("Buffer=")) {
    bufferSize = AppUtil.getInt(cmd);
    pushPlaybackParams();
  }
  else if (cmd.startsWith("SR=")) {
    sampleRate = AppUtil.getInt(cmd);
    pushPlaybackParams();
  }
  else if (cmd.startsWith("speed=")) {
    playSpeed = AppUtil.getInt(cmd);
    pushPlaybackParams();
  }
  else if (cmd.equals("PLAY")) {
    if (player.isRunning()) {  //念のため
      return;
    }

    // PLAY and SKIP both start from the temp file with the chosen buffer size. SKIP differs only
    // in passing true as the last argument.
    player.startPlayback(tempFile, bufferSize, false);
  }
  else if (cmd.equals("PAUSE")) {
    // Pause only asks the player to stop; the state code the player sends later drives the
    // controls.
    player.requestStop();
  }
  else if (cmd.equals("SKIP")) {
    player.startPlayback(tempFile, bufferSize, true);
  }
  else if (cmd.equals("STOP")) {
    // Stop goes through the same path as state 7, so the window waits for the player before it
    // re-enables the controls.
    handleState(7);
  }
  else if (cmd.equals("comboBoxChanged")) {
    if (event.getSource() == machineCombo) {
      // A new machine can change which baud rates are supported, so the flags are refreshed before
      // the push.
      machineIndex = machineCombo.getSelectedIndex();
      refreshMachineFlags();
      pushPlaybackParams();
    }

    if (event.getSource() == baudRateCombo) {
      int
      n = baudRateCombo.getSelectedIndex();

      // Converts the combo index into the tape code in the same way as the constructor does.
      baudRateCode = CassetteTape.baudRateCode(PlayerConfig.BAUD_RATES[n]);
      refreshMachineFlags();
      pushPlaybackParams();
    }
  }
}


/**
 * 再生パラメータをプレイヤーデバイスに送ります。
 */

private
void
pushPlaybackParams()
{
  // Settings changed before a tape is loaded are only cached; they reach the player with the next
  // successful load.
  if (tapeImage == null) {
    return; //no tape image
  }

  int
  n = pageList.getSelectedIndex(),
  line = (n == -1) ? 0 : rowToLine[n] + 1;

  // The player takes one-based entry numbers, and a row mapped to -1, or no row, becomes 0.
  player.prepare(
    tapeImage,
    line, //tape.line
    machineIndex,
    baudRateCode,
    waveType,
    outOfPhase,
    sampleRate,
    playSpeed);
}



public
final
void
valueChanged(ListSelectionEvent event)
{
  /* 選択したらアイテム情報表示 */

  if (event.getValueIsAdjusting()) {
    // Skips intermediate events while the selection is still changing.
    return;
  }

  if (tapeImage != null) {
    int
    index = ((JList)event.getSource()).getSelectedIndex();

    if (index == -1) {
      return;
    }

    // The selected row's entry number decides what describeEntries reports; an unmapped row passes
    // -1.
    String
    s = tapeImage.describeEntries(
	  rowToLine[index],
	  191,
	  "--------------------------------------------------------------------------------");

    infoArea.setText(null);
    infoArea.setRows(0);
    infoArea.append(AppUtil.formatText(s));
    infoArea.setCaretPosition(0);
  }

  // Every settled row selection, even with no tape loaded, stops playback and runs the stop path,
  // which re-prepares the player when a tape is present.
  handleState(7);
}



/* StateListener */

public
final
void
stateChanged(int state)
{
  // Player state reports go straight to handleState.
  handleState(state);
}

}
//class
