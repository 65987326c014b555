/*
 * Holds an ordered list of components plus a separate list of their distinct names, called types.
 * The add, remove and get methods touch only the component list. The type queries read the type
 * list, which only updateTypeList rebuilds, so call it after changing the components. clear
 * empties both lists, and subclasses supply clone.
 */
package com.dalvefen.dataio.bdl2ldt;

import java.util.ArrayList;

public abstract class DbCompSet<E extends DbComp>
{

  /**
   * Components in insertion order. getList returns this live list, so changes made through it are
   * not reflected in the type list.
   */
  protected ArrayList<E> compList = new ArrayList<>();
  protected ArrayList<String> compTypeList = new ArrayList<>();

  @Override
  public abstract DbCompSet<E> clone();

  public ArrayList<E> getList()
  {
    return compList;
  }

  public ArrayList<String> getTypeList()
  {
    return compTypeList;
  }


  public void clear()
  {
    if (!compList.isEmpty())
    {
      compList.clear();
    }
    clearType();
  }

  public void add(E elem)
  {
    assert (elem != null);
    compList.add(elem);
  }

  public void add(int pos, E elem)
  {
    // Here pos must lie before the current size, so to append at the end use add(E) instead.
    assert (elem != null && 0 <= pos && pos < compList.size());
    compList.add(pos, elem);
  }

  public E remove(int pos)
  {
    assert (0 <= pos && pos < compList.size());
    return compList.remove(pos);
  }

  public int getSize()
  {
    if (compList.isEmpty())
    {
      return 0;
    }

    return compList.size();
  }

  public E get(int index)
  {
    return compList.get(index);
  }

  /**
   * When no element matches, this returns the list size rather than -1, so for names [A, B] a
   * lookup of C gives 2.
   */
  public int getPositionOfFirst(String name)
  {
    int position = 0;
    for (E element : compList)
    {
      if (element.getName().equals(name))
      {
        break;
      }
      position++;
    }

    return position;
  }

  public E getFirst(String name)
  {
    E elem = null;
    for (int pos = 0; pos < compList.size(); pos++)
    {
      elem = compList.get(pos);
      if (elem.getName().equals(name))
        return elem;
    }

    return null;
  }

  /**
   * The type list is rebuilt from nothing, with each distinct name kept once in order of first
   * appearance, so names [A, B, A] give types [A, B].
   */
  public void updateTypeList()
  {
    clearType();
    for (E el : compList)
    {
      boolean found = false;

      for (String type : compTypeList)
      {
        if (el.getName().equals(type))
        {
          found = true;
          break;
        }
      }

      if (!found)
      {
        String newType = new String(el.getName());
        compTypeList.add(newType);
      }
    }

  }

  public int getTypeCount()
  {
    return compTypeList.size();
  }

  public String getType(int index)
  {
    return compTypeList.get(index);
  }

  public int getTypeIndex(String typeName)
  {
    for (int i = 0; i < compTypeList.size(); i++)
    {
      String elemType = compTypeList.get(i);
      if (typeName.equals(elemType))
      {
        return i;
      }
    }

    return -1;
  }

  /**
   * Counts straight from the component list, skipping null entries, so the result is current even
   * when the type list is stale.
   */
  public int getCountOfType(String typeName)
  {
    int count = 0;

    for (int i = 0; i < compList.size(); i++)
    {
      E elem = compList.get(i);
      if (elem != null)
      {
        if (elem.getName().equals(typeName))
        {
          count++;
        }
      }
    }

    return count;
  }

  /**
   * True only if the name was present at the last updateTypeList call.
   */
  public boolean isType(String type)
  {
    return getTypeIndex(type) != -1;
  }

  protected void clearType()
  {
    if (!compTypeList.isEmpty())
    {
      compTypeList.clear();
    }
  }

} /* end of class DbCompSet */
