/*
 * Draws list cells as the default renderer does, then paints a light grey line along each cell's
 * bottom edge to separate the page list's rows.
 */
package hal8999.audio;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;


/**
 * セルレンダラオブジェクト。
 */

public
final
class SeparatorCellRenderer extends DefaultListCellRenderer
{
  private
  final
  Color
  lineColor;


/**
 * セルレンダラーを構築します。
 *
 * @param window 所有元ウィンドウ
 */

public
SeparatorCellRenderer(MainWindow window)
{
  this(window, new Color(0xe0e0e0));
}


private
SeparatorCellRenderer(MainWindow window, Color color)
{
  lineColor = color;
}



// ListCellRenderer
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
  return super.getListCellRendererComponent(
	  list,
	  value,
	  index,
	  isSelected,
	  cellHasFocus);
}


// JComponent
protected
final
void
paintComponent(Graphics g)
{
  super.paintComponent(g);

  // The last pixel row is at height - 1, which keeps the line inside the cell.
  int
  y = getHeight() - 1;

  g.setColor(lineColor);
  g.drawLine(0, y, getWidth(), y);
}



}
//class
