package hal8999.audio;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.ActionMap;
import javax.swing.JList;

/**
 * ページリストオブジェクトクラス。
 */

public final
class PageList extends JList
{
  private int[]  //リスト行 -> エントリ番号マップ
  rowToLine;

  /**
   * Set only by setLinesWithMap, so its own setListData call keeps the map while any other call
   * clears it.
   */
  private boolean
  keepMap;


/**
 * リストオブジェクトを構築します。
 *
 * @param window メインウィンドウオブジェクト参照
 */

public
PageList(MainWindow window)
{
  // 上下キー操作変更
  ActionMap
  actions = getActionMap();

  actions.put("selectNextRow", new SelectRowAction(this, 1));
  actions.put("selectPreviousRow", new SelectRowAction(this, -1));
}


/**
 * マップ付きでリストに値を設定します。
 *
 * @param lines リスト文字列
 * @param map 行ごとのエントリ番号マップ（-1は選択不可）
 */

public final
void setLinesWithMap(String[] lines, int[] map)
{
  int
  i = 0;

  keepMap = true;
  rowToLine = map;
  setListData(lines);

  // The first mapped row is selected, or row 0 when no row is mapped.
  for (int n = 0; n < map.length; n++) {
    if (map[n] != -1) {
      i = n;
      break;
    }
  }

  setSelectedIndex(i);
}


/**
 * リストセルを選択します。
 *
 * @param direction セル選択方向（＋－1のみ）
 */

public final
void select(int direction)
{
  // 方向が正しい前提
  int
  i;

  // Steps over unmapped rows (without a map every row counts) and stops at either end. With no
  // mapped row in that direction the selection stays put.
  for (i = getSelectedIndex() + direction; (i >= 0) && (i < getModel().getSize()); i += direction) {
    if ((rowToLine == null) || (rowToLine[i] != -1)) {
      setSelectedIndex(i);
      break;
    }
  }
}


// JList
public
final
void setListData(Object[] listData)
{
  super.setListData(listData);

  if (!keepMap) {
    rowToLine = null;
  }

  keepMap = false;
}


public
final
void setListData(Vector listData)
{
  super.setListData(listData);
  
  if (!keepMap) {
    rowToLine = null;
  }

  keepMap = false;
}


protected
final
void processMouseMotionEvent(MouseEvent event)
{
  if (rowToLine != null) {
    Point
    point = event.getPoint();

    // Drags over unmapped rows are dropped so they cannot be selected.
    if ((point != null)
	&& (rowToLine[locationToIndex(point)] == -1)) {
      return;
    }
  }

  super.processMouseMotionEvent(event);
}


protected
final
void processMouseEvent(MouseEvent event)
{
  if (rowToLine != null) {
    if (rowToLine[locationToIndex(event.getPoint())] == -1) {
      // Presses on unmapped rows are dropped, but releases still pass so a press started elsewhere
      // can end.
      if (event.getID() != MouseEvent.MOUSE_RELEASED) {
	return;
      }
    }
  }

  super.processMouseEvent(event);
}


}
//class PageList
