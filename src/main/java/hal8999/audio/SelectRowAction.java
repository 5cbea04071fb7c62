/*
 * Key action that moves the PageList selection by a fixed step of 1 or -1, skipping rows that have
 * no entry.
 */
package hal8999.audio;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

// 上下キーで選択可能な行へ移動するアクション

final
class SelectRowAction extends AbstractAction
{
  private final
  PageList
  list;

  private final
  int
  step;


SelectRowAction(PageList list, int step)
{
  this.list = list;
  this.step = step;
}


public
final
void actionPerformed(ActionEvent event)
{
  list.select(step);
}


}
//class
