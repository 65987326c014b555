package com.scigress.chemicalsample;

import java.util.ArrayList;

/**
 * The data fields of an SD file record, in the order first added; adding a property whose name is
 * already in the list replaces that one's value.
 */
public class MolPropertyList {

  private final ArrayList<MolProperty> m_properties = new ArrayList<MolProperty>();

  public void add(MolProperty property) {
    for (int i = 0; i < m_properties.size(); i++) {
      if (m_properties.get(i).getName().equals(property.getName())) {
        m_properties.set(i, property);
        return;
      }
    }
    m_properties.add(property);
  }

  public MolProperty getAt(int index) {
    return m_properties.get(index);
  }

  public int size() {
    return m_properties.size();
  }

  public void clear() {
    m_properties.clear();
  }
}
