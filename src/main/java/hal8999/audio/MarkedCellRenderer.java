/*
 * Renders the baud rate combo's cells with a prefix mark taken from a shared flag array: a
 * full-width space for supported rates and a cross for unsupported ones, which are also drawn
 * disabled.
 */
package hal8999.audio;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/**
 * 無効セルに❌マークを表示する、ListCellRendererインターフェース実装クラス。
 */

public final
class MarkedCellRenderer extends DefaultListCellRenderer
{
  /**
   * Stores the caller's array itself, so changes the window makes show on the next repaint.
   */
  private final
  boolean[]
  enabledFlags;


/**
 * セルレンダラーを構築します。
 *
 * @param window メインウィンドウ
 * @param flags セルの有効フラッグ配列参照
 */

public
MarkedCellRenderer(MainWindow window, boolean[] flags)
{
  enabledFlags = flags;
}


public
final
Component
getListCellRendererComponent(
JList list,
Object value,
int index,
boolean isSelected,
boolean cellHasFocus)
{
  Component
  c;

  // Index -1 is the closed combo's display cell, so its mark follows the list's selection.
  if (index == -1) {
    c = super.getListCellRendererComponent(
	  list,
	  (enabledFlags[list.getSelectedIndex()] ? "　" : "❌") + value,
	  index,
	  isSelected,
	  cellHasFocus);
  }
  else {
    c = super.getListCellRendererComponent(
	  list,
	  (enabledFlags[index] ? "　" : "❌") + value,
	  index,
	  isSelected,
	  cellHasFocus);

    c.setEnabled(enabledFlags[index]);
  }

  return c;
}


}
//class
