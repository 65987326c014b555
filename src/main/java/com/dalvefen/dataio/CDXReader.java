/*
 * Reads binary CDX and XML CDXML chemical drawings into a ChemicalSample. For binary input,
 * CDXDataStream reads tags, lengths and payloads, and CDXObjectSource builds a tree of cdxObject
 * subclasses, each of which takes its own attribute records through addProperty. For CDXML,
 * CDXMLObjectSource builds a flatter tree from the DOM: fragments holding atoms and bonds, with
 * labels and properties under the root. convertObjects then walks either tree and adds atoms and
 * bonds to the sample tables per fragment, grouping fragments when there are several, then adjusts
 * z for wedge bonds and marks dash or dot single bonds weak. Afterwards the sample is either
 * converted to 3D or cleaned up by Beautifier, and on Convert2D3DException the entry points clear
 * the sample and read it again without 3D conversion.
 */
package com.dalvefen.dataio;

import com.dalvefen.chemistry.Beautifier;
import com.scigress.CACheException;
import com.scigress.CACheFileType;
import com.scigress.ImportLog;
import com.scigress.Util;
import com.scigress.chemicalsample.AtomHybrid;
import com.scigress.chemicalsample.Atoms;
import com.scigress.chemicalsample.BondType;
import com.scigress.chemicalsample.Bonds;
import com.scigress.chemicalsample.ChemicalSample;
import com.scigress.chemicalsample.ConvertBytes;
import com.scigress.chemicalsample.DFlagProperty;
import com.scigress.chemicalsample.GroupType;
import com.scigress.chemicalsample.Groups;
import com.scigress.chemicalsample.HexProperty;
import com.scigress.chemicalsample.IDSampleProperty;
import com.scigress.chemicalsample.IntProperty;
import com.scigress.chemicalsample.NameProperty;
import com.scigress.chemicalsample.PartRefList;
import com.scigress.chemicalsample.PeriodicTable;
import com.scigress.chemicalsample.SelFlag;
import com.scigress.chemicalsample.StringProperty;
import com.scigress.chemicalsample.XYZProperty;
import com.scigress.chemicalsample.datadictionary.DataDictionary;
import com.scigress.chemicalsample.datadictionary.NameID;
import com.scigress.chemicalsample.datadictionary.PartRef;
import com.scigress.dialog.ReadFileFilters;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class CDXReader extends MoleculeReaderAdapter {

  /**
   * Static, so the nested classes log through it as well; getBondType reports unknown bond order
   * codes here.
   */
  private static Logger m_log = LogManager.getLogger(CDXReader.class);

  // object type names
  private static final String UNKNOWN_OBJECT_NAME = "unknown";
  /**
   * These are the strings cdxObject.getType returns, and getObjectsByName and
   * findAllElementsByName match against them ignoring case, so they decide which tree nodes the
   * conversion picks up.
   */
  private static final String FRAGMENT_OBJECT_NAME = "fragment";
  private static final String ATOM_OBJECT_NAME = "atom";
  private static final String BOND_OBJECT_NAME = "bond";
  private static final String LABEL_OBJECT_NAME = "label";
  private static final String CHEMPROP_OBJECT_NAME = "property";

  // DOM element names
  private static final String FRAGMENT_GROUP_NAME = "molecule"; // document
  /**
   * CDXMLObjectSource finds fragments, atoms and bonds by these tag names through
   * getElementsByTagName, while it looks up labels and properties by LABEL_OBJECT_NAME and
   * CHEMPROP_OBJECT_NAME.
   */
  private static final String FRAGMENT_ELEMENT_NAME = "fragment";
  private static final String ATOM_ELEMENT_NAME = "n";
  private static final String BOND_ELEMENT_NAME = "b";
  private static final String LABEL_ELEMENT_NAME = "t";
  private static final String CHEMPROP_ELEMENT_NAME = "chemicalproperty";

  // geometry scale factors
  private static final double SCALE_X = 0.002851;
  /**
   * Multiplies raw binary 2D atom positions in cdxAtom.addProperty and the fragment bounding-box
   * centre; 3D positions and CDXML coordinates are used unscaled, and x and y are scaled by
   * different factors.
   */
  private static final double SCALE_Y = 0.002138;
  
  /**
   * Tag values that open an object in the binary stream: isObjectTag treats any tag with bit
   * 0x8000 set as an object, and EndObject closes the current one. Object and Document share
   * 0x8000, and createObject builds a subclass for only some of these; the rest become plain
   * cdxObject nodes.
   */
  class CDXObjectType {
    public static final int EndObject = 0x0;
    public static final int Object = 0x8000;
      public static final int Document = 0x8000;
      public static final int Page = 0x8001;
      public static final int Group = 0x8002; 
      public static final int Fragment = 0x8003;
      public static final int Node = 0x8004;
      public static final int Bond = 0x8005;
      public static final int Text = 0x8006;
      public static final int Graphic = 0x8007;
      public static final int Curve = 0x8008;
      public static final int EmbeddedObject = 0x8009;
      public static final int NamedAlternativeGroup = 0x800A;
      public static final int TemplateGrid = 0x800B;
      public static final int RegistryNumber = 0x800C;
      public static final int ReactionScheme = 0x800D;
      public static final int ReactionStep = 0x800E;
      public static final int Spectrum = 0x8010;
      public static final int ObjectTag = 0x8011;
      public static final int ChemicalProperty = 0x8020;
    
  }
      
  /**
   * Attribute tags (all below 0x8000) that the addProperty overrides switch on, plus the
   * Bond_Display value codes. Atom_ConnectionPoint is not a tag: cdxAtom compares the Node_Type
   * payload with it.
   */
  class CDXAttributeType {
    // geometry
    public static final int Postion2D = 0x200;
    public static final int Postion3D = 0x201;
    public static final int Extent2D = 0x202;
    public static final int Extent3D = 0x203;
    public static final int BoundingBox = 0x204;
    public static final int BoundsInParent = 0x206;
    
    // node properties
    public static final int Node_Type = 0x400;
    public static final int Node_Element = 0x402; // UINT16 atomic number
    public static final int Atom_Charge = 0x421; // INT8 atom charge
    public static final int Atom_NumImplicitHydrogens = 0x42a; // INT16
    public static final int Atom_NumHydrogens = 0x42b;         // INT16
    public static final int Atom_NumDeuteriums = 0x42c;        // INT16
    public static final int Atom_Geometry = 0x430;             // INT8
    public static final int Atom_ConnectionPoint = 0x0c;

    // bond properties
    public static final int Bond_Order = 0x600;
    public static final int Bond_Display = 0x601;
    public static final int Bond_Begin = 0x604; // fragment-specific index
    public static final int Bond_End = 0x605;   // fragment-specific index

    // Bond_Display values
    public static final int Bond_Solid = 0;
    public static final int Bond_Dash = 1;
    public static final int Bond_Hash = 2;
    public static final int Bond_WedgedHashBegin = 3;
    public static final int Bond_WedgedHashEnd = 4;
    public static final int Bond_Bold = 5;
    public static final int Bond_WedgeBegin = 6;
    public static final int Bond_WedgeEnd = 7;
    public static final int Bond_Wavy = 8;
    public static final int Bond_HollowWedgeBegin = 9;
    public static final int Bond_HollowWedgeEnd = 10;
    public static final int Bond_WavyWedgeBegin = 11;
    public static final int Bond_WavyWedgeEnd = 12;
    public static final int Bond_Dot = 13;
    public static final int Bond_DashDot = 14;
    
    // text properties
    public static final int Text_Text = 0x700;

    // chemical property properties
    public static final int PropertyType = 0xbb0;
    public static final int PropertyDisplayID = 0xbb1;
    public static final int BasisObjects = 0xb82;
    
  }

  /**
   * A raw list of cdxObject elements; getObjectsByName casts each element, so storing anything
   * else ends in a ClassCastException when the list is filtered.
   */
  @SuppressWarnings("serial")
  class ObjectCollection extends ArrayList {
    /**
     * Returns a new collection holding every element whose type matches ignoring case, in list
     * order, and an empty one rather than null when nothing matches. An object whose subclass
     * never set mType keeps the type "unknown" and is never found by the named types.
     */
    public ObjectCollection getObjectsByName(String name) {
      ObjectCollection hitlist = new ObjectCollection();
      Iterator i = iterator();
      while (i.hasNext()) {
        cdxObject object = (cdxObject) i.next();
        if (object.getType().equalsIgnoreCase(name)) {
          hitlist.add(object);
        }
      }
      return hitlist;
    }
  }

  /**
   * One attribute record as read from the stream: tag, payload and payload length. For a
   * zero-length record getAttribute gives size 0 and a null payload.
   */
  class cdxAttribute {
    private int m_size;
    private byte[] m_data;
    private int m_tag;
    
    cdxAttribute(int tag, byte[] data, int size) {
      m_tag = tag;
      m_data = data;
      m_size = size;
    }
    
    public int getTag() {
      return m_tag;
    }
    public byte[] getData() {
      return m_data;
    }
    public int getSize() {
      return m_size;
    }
  };
  
  /**
   * Base tree node. mType stays "unknown" unless a subclass sets it, and the default addProperty
   * drops every attribute, so unhandled object kinds only serve as containers. The parent link
   * lets convertObjects tell when a fragment hangs under an atom.
   */
  class cdxObject {
    String mType = UNKNOWN_OBJECT_NAME;
    int mObjectID;
    ObjectCollection m_subObjects;
    cdxObject m_Parent;
    
    /**
     * The parent is stored here and never changed; the child list starts empty and is filled by
     * addObject in reading order.
     */
    public cdxObject (int objID, cdxObject parent) {
      mObjectID = objID;
      m_subObjects = new ObjectCollection();
      m_Parent = parent;
    }
    
    public String getType() {
      return mType;
    }
    int getID() {
      return mObjectID;
    }
    public void addProperty(cdxAttribute attribute) {
    }
    public void addObject(cdxObject object) {
      m_subObjects.add(object);
    }
    public ObjectCollection getChildren() {
      return m_subObjects;
    }
    public cdxObject getParent() {
      return m_Parent;
    }
  }

  /**
   * Fragment node: its children are atoms (including connection-point nodes) and bonds, and its
   * bounding box gives the offset that convertAtomObjects adds to every atom position.
   */
  class cdxFragment extends cdxObject {
    String m_Name;
    private double bu_x;
    private double bu_y;
    private double bu_z;
    private double bl_x;
    private double bl_y;
    private double bl_z;
    
    /**
     * The name starts empty, and convertObjects then takes the group name from
     * getNameFromCDXProperties instead.
     */
    public cdxFragment(int objID, cdxObject parent) {
      super(objID, parent);
      mType = FRAGMENT_OBJECT_NAME;
      m_Name = new String();
      bu_z = bu_y = bu_x = 0.0;
      bl_x = bl_y = bl_z = 0.0;
    }
    
    public void setName(String name) {
      m_Name = name;
    }
    public String getName() {
      return m_Name;
    }
    
    /**
     * Only BoundingBox is handled: four values read at byte offsets 0, 4, 8 and 12 go to bu_x,
     * bu_y, bl_x and bl_y; every other tag is ignored.
     */
    public void addProperty(cdxAttribute attribute) {
      int tag = attribute.getTag();
      int size = attribute.getSize();
      byte[] data = attribute.getData();

      switch(tag) {
        case CDXAttributeType.BoundingBox:
          bu_x = ConvertBytes.toDouble(data, 0);
          bu_y = ConvertBytes.toDouble(data, 4);
          bl_x = ConvertBytes.toDouble(data, 8);
          bl_y = ConvertBytes.toDouble(data, 12);
          break;
        default:
          break;
      }
    }
    
    /**
     * Walks children in order and returns the first atom that is not a connection point, or null
     * if the fragment has none.
     */
    public cdxAtom getFirstAtom() {
      Iterator i = m_subObjects.iterator();
      while (i.hasNext()) {
        cdxObject object = (cdxObject) i.next();
        if (object.getType().equalsIgnoreCase(ATOM_OBJECT_NAME) && !((cdxAtom)object).isConnectionPoint()) {
          return (cdxAtom)object;
        }
      }
      return null;
    }
    /**
     * Keeps overwriting the candidate while walking, so the last non-connection-point atom in
     * child order wins; convertObjects uses it as the fallback attachment atom. Null when there is
     * none.
     */
    public cdxAtom getLastAtom() {
      cdxAtom atom = null;
      Iterator i = m_subObjects.iterator();
      while (i.hasNext()) {
        cdxObject object = (cdxObject) i.next();
        if (object.getType().equalsIgnoreCase(ATOM_OBJECT_NAME) && !((cdxAtom)object).isConnectionPoint()) {
          atom = (cdxAtom)object;
        }
      }
      // get the last atom in the list
      return atom;
    }
    
    /**
     * Searches non-connection-point atoms by XY distance only, ignoring z. The strict less-than
     * keeps the earlier atom on a tie, and the 1E10 starting bound means no atom farther than that
     * is returned. Example: source at (0,0), atoms at (3,4) then (1,1) give distances 5 and about
     * 1.41, so the second is returned. If the source is itself a child, it matches at distance 0.
     */
    public cdxAtom getNearestAtom(cdxAtom srcAtom) {
      cdxAtom nearest = null;
      double dx,dy; 
      double dist = 1E10;
      Iterator i = m_subObjects.iterator();
      while (i.hasNext()) {
        cdxObject object = (cdxObject) i.next();
        if (object.getType().equalsIgnoreCase(ATOM_OBJECT_NAME) && !((cdxAtom)object).isConnectionPoint()) {
          cdxAtom atom = (cdxAtom)object;
          dx = srcAtom.getPositionX() - atom.getPositionX();
          dy = srcAtom.getPositionY() - atom.getPositionY();
          if (Math.sqrt((dx*dx) + (dy*dy)) < dist) {
            dist = Math.sqrt((dx*dx) + (dy*dy));
            nearest = atom;
          }
        }
      }
      return nearest;
    }

    /**
     * First connection-point child in order, or null.
     */
    public cdxAtom getConnectionAtom() {
      Iterator i = m_subObjects.iterator();
      while (i.hasNext()) {
        cdxObject object = (cdxObject) i.next();
        if (object.getType().equalsIgnoreCase(ATOM_OBJECT_NAME) && ((cdxAtom)object).isConnectionPoint()) {
            return (cdxAtom)object;
          }
        }
      return null;
    }

    /**
     * Every connection-point child, in child order, in a new collection that is empty when there
     * are none.
     */
    public ObjectCollection getConnectionNodes() {
      ObjectCollection hitlist = new ObjectCollection();
      Iterator i = m_subObjects.iterator();
      while (i.hasNext()) {
        cdxObject object = (cdxObject) i.next();
        if (object.getType().equalsIgnoreCase(ATOM_OBJECT_NAME) && ((cdxAtom)object).isConnectionPoint()) {
            hitlist.add(object);
          }
        }
      return hitlist;
    }

    /**
     * Null on a null argument or no match; otherwise the first bond in child order that joins the
     * two atoms, in either direction, by atom ID.
     */
    public cdxBond findBondWithAtoms(cdxAtom a1, cdxAtom a2) {
      if (a1 == null || a2 == null) {
        return null;
      }
      ObjectCollection bondList = getChildren().getObjectsByName(BOND_OBJECT_NAME);
      Iterator iterator = bondList.iterator();
      while (iterator.hasNext()) {
        cdxBond aCDXbond = (cdxBond) iterator.next();
        if (aCDXbond.isBetween(a1, a2)) {
          return aCDXbond;
        }
      }
      return null;
    }

    /**
     * True when either end ID of the bond equals the atom ID of any node in the list. The loop
     * runs over the whole list even after a match, which does not change the result.
     */
    public boolean bondIsToConnectionPoint(ObjectCollection nodes, cdxBond bond) {
      boolean connected = false;
      Iterator iterator = nodes.iterator();
      while (iterator.hasNext()) {
        cdxAtom atom = (cdxAtom) iterator.next();
        if ((bond.getStartAtom() == atom.getAtomID()) ||
            (bond.getEndAtom() == atom.getAtomID())) {
          connected = true;
        }
      }
      return connected;
    }

    /**
     * Midpoint of the two x bounds, scaled by SCALE_X. Example: bu_x 100 and bl_x 300 give 200 *
     * SCALE_X. A zero sum returns 0, the same value the formula would give, and fragments without
     * a bounding box (every CDXML fragment) keep their atoms unshifted.
     */
    public double getCenterX() {
      if ((bu_x + bl_x) != 0) {
        return (((bu_x+bl_x) / 2.0) * CDXReader.SCALE_X);
      } 
      return 0.0;
    }
    public double getCenterY() {
      if ((bu_y + bl_y) != 0) {
        return (((bu_y+bl_y) / 2.0) * CDXReader.SCALE_Y);
      } 
      return 0.0;
    }

}

  /**
   * Page node: it stores a bounding box but leaves mType "unknown", so it only acts as a container
   * that findAllElementsByName walks through.
   */
  class cdxPage extends cdxObject {
    private double bu_x;
    private double bu_y;
    private double bu_z;
    private double bl_x;
    private double bl_y;
    private double bl_z = 0.0;

    public cdxPage(int objID, cdxObject parent) {
      super(objID, parent);
      bu_z = bu_y = bu_x = 0.0;
      bl_x = bl_y = bl_z = 0.0;
    }
    
    public void addProperty(cdxAttribute attribute) {
      int tag = attribute.getTag();
      int size = attribute.getSize();
      byte[] data = attribute.getData();

      switch(tag) {
        case CDXAttributeType.BoundingBox:
          bu_x = ConvertBytes.toDouble(data, 0);
          bu_y = ConvertBytes.toDouble(data, 4);
          bl_x = ConvertBytes.toDouble(data, 8);
          bl_y = ConvertBytes.toDouble(data, 12);
          break;
      }
    }
    
  }
  
  /**
   * Atom node, defaulting to element 6, charge 0 and the origin. Its object ID is the key that
   * bonds and chemical properties use to refer to it.
   */
  class cdxAtom extends cdxObject {
    private double m_x;
    private double m_y;
    private double m_z;
    private double bu_x;
    private double bu_y;
    private double bu_z;
    private double bl_x;
    private double bl_y;
    private double bl_z;
    private int m_element;
    private int m_charge;
    private PartRef m_partRef = null;
    private boolean connectionPt = false;
    
    public cdxAtom(int objID, cdxObject parent) {
      super(objID, parent);
      mType = ATOM_OBJECT_NAME;
      bu_z = bu_y = bu_x = 0.0;
      bl_x = bl_y = bl_z = 0.0;
      m_x = m_y = m_z = 0.0;
      m_element = 6;
      m_charge = 0;
    }
    
    /**
     * Builds an atom from CDXML attributes. Integer.parseInt throws NumberFormatException on a
     * non-integer id, Element or Charge. "p" and "xyz" are split on single spaces and need at
     * least two and three fields; "xyz" is read after "p", so when both are present its x and y
     * win. These coordinates are not scaled.
     */
    public cdxAtom(NamedNodeMap attributes, cdxObject parent) {
      super(0, parent);
      mType = ATOM_OBJECT_NAME;
      Attr attribute;
      if ((attribute = (Attr) attributes.getNamedItem("id")) != null) {
         mObjectID = Integer.parseInt(attribute.getValue());
      }
      m_element = 6; // default
      if ((attribute = (Attr) attributes.getNamedItem("Element")) != null) {
        m_element = Integer.parseInt(attribute.getValue());
      }
      m_charge = 0; // assign default
      if ((attribute = (Attr) attributes.getNamedItem("Charge")) != null) {
        m_charge = Integer.parseInt(attribute.getValue());
      }
      if ((attribute = (Attr) attributes.getNamedItem("p")) != null) {
        String[] pos = attribute.getValue().split(" ");
        m_x = Util.parseDouble(pos[0]);
        m_y = Util.parseDouble(pos[1]);
      }
      if ((attribute = (Attr) attributes.getNamedItem("xyz")) != null) {
        String[] pos = attribute.getValue().split(" ");
        m_x = Util.parseDouble(pos[0]);
        m_y = Util.parseDouble(pos[1]);
        m_z = Util.parseDouble(pos[2]);
      }
      // check for connection point
      if ((attribute = (Attr) attributes.getNamedItem("NodeType")) != null) {
        // Only the NodeType value ExternalConnectionPoint, in any letter case, marks a connection
        // point; any other value clears the flag.
        connectionPt = (attribute.getValue().compareToIgnoreCase("ExternalConnectionPoint") == 0);
      }
    }
    
    public double getPositionX() {
      return m_x;
    }
    public double getPositionY() {
      return m_y;
    }
    public double getPositionZ() {
      return m_z;
    }

    public int getAtomicNumber() {
      return m_element;
    }
    /**
     * Maps the stored atomic number through PeriodicTable.
     */
    public String getAtomicSymbol() {
      return PeriodicTable.getElementSymbol(getAtomicNumber());
    }
    
    public int getAtomID() {
      return mObjectID;
    }
    
    public int getCharge() {
      return m_charge;
    }
    
    /**
     * Returns SP3 for every atom, whatever its element or bonds.
     */
    public NameID getHybridization() {
      NameID hybridization = AtomHybrid.SP3_Hybrid;
      return hybridization;
    }
    

    /**
     * Binary attributes: a 2D position is scaled by SCALE_X and SCALE_Y, while a 3D position is
     * stored as read. A later position attribute overwrites x and y from an earlier one. Tags not
     * listed are ignored.
     */
    public void addProperty(cdxAttribute attribute) {
      int tag = attribute.getTag();
      int size = attribute.getSize();
      byte[] data = attribute.getData();
      
      switch(tag) {
        case CDXAttributeType.Postion2D:
          m_x = ConvertBytes.toDouble(data, 0) *  SCALE_X;
          m_y = ConvertBytes.toDouble(data, 4) *  SCALE_Y;
          break;
        case CDXAttributeType.Postion3D:
          m_x = ConvertBytes.toDouble(data, 0);
          m_y = ConvertBytes.toDouble(data, 4);
          m_z = ConvertBytes.toDouble(data, 8);
          break;
        case CDXAttributeType.Node_Type:
          // The node becomes a connection point only when its type value equals
          // Atom_ConnectionPoint; any other type clears the flag.
          connectionPt = (ConvertBytes.toUnsignedShort(data) == CDXAttributeType.Atom_ConnectionPoint);
          break;
        case CDXAttributeType.Node_Element:
          m_element =  ConvertBytes.toUnsignedShort(data);
          break;  
        case CDXAttributeType.Atom_Charge:
          // The first byte is taken as a signed Java byte, so a stored 0xFF gives charge -1.
          m_charge = data[0];
          break;
        case CDXAttributeType.Atom_NumHydrogens:
          int numH = ConvertBytes.toUnsignedShort(data);
          break;
        default:
          break;
      }
    }
    
    /**
     * Set by convertAtomObjects once the atom exists in the sample; null before that and for
     * connection points. convertObjects needs it to bond a nested fragment to its parent atom.
     */
    public void setPartRef(PartRef partRef) {
      m_partRef = partRef;
    }
    public PartRef getPartRef() {
      return m_partRef;
    }
    
    public boolean isConnectionPoint() {
      return connectionPt;
    }
}

  /**
   * Bond node. Its ends are atom object IDs, -1 until set, and it defaults to single order with
   * solid display. The part reference is filled by convertBondObjects and read by
   * correctForHydrogenBonds.
   */
  class cdxBond extends cdxObject {
    private int m_atom1;
    private int m_atom2;
    private NameID m_order;
    private int m_displayType;
    private PartRef m_partRef = null;

    public cdxBond(int objID, cdxObject parent) {
      super(objID, parent);
      mType = BOND_OBJECT_NAME;
      m_atom1 = m_atom2 = -1;
      m_order = BondType.Single;
      m_displayType = CDXAttributeType.Bond_Solid;
    }

    /**
     * Builds a bond from CDXML attributes: "B" and "E" are the end atom IDs. "Order" is parsed as
     * a double and compared exactly with 1, 1.5, 2 and 3, so any other value keeps Single.
     * "Display" names map to display codes ignoring case, and an unknown name stays Solid.
     */
    public cdxBond(NamedNodeMap attributes, cdxObject parent) {
      super(0, parent);
      mType = BOND_OBJECT_NAME;
      m_atom1 = m_atom2 = -1;
      Attr attribute;
      if ((attribute = (Attr) attributes.getNamedItem("id")) != null) {
         mObjectID = Integer.parseInt(attribute.getValue());
      }
      if ((attribute = (Attr) attributes.getNamedItem("B")) != null) {
        m_atom1 = Integer.parseInt(attribute.getValue());
      }
      if ((attribute = (Attr) attributes.getNamedItem("E")) != null) {
        m_atom2 = Integer.parseInt(attribute.getValue());
      }
      m_order = BondType.Single;
      if ((attribute = (Attr) attributes.getNamedItem("Order")) != null) {
        double order = Util.parseDouble(attribute.getValue());
        if (order == 1.0) {
            m_order = BondType.Single;
        } else if (order == 1.5) {
          m_order = BondType.Aromatic;
        } else if (order == 2.0) {
          m_order = BondType.Double;
        } else if (order == 3.0) {
          m_order = BondType.Triple;
        }
      }
      m_displayType = CDXAttributeType.Bond_Solid;
      if ((attribute = (Attr) attributes.getNamedItem("Display")) != null) {
        String display = attribute.getValue();
        if (display.compareToIgnoreCase("Dash") == 0) {
            m_displayType = CDXAttributeType.Bond_Dash;
        }
        else if (display.compareToIgnoreCase("Hash") == 0) {
          m_displayType = CDXAttributeType.Bond_Hash;
        }
        else if (display.compareToIgnoreCase("WedgedHashBegin") == 0) {
          m_displayType = CDXAttributeType.Bond_WedgedHashBegin;
        }
        else if (display.compareToIgnoreCase("WedgedHashEnd") == 0) {
          m_displayType = CDXAttributeType.Bond_WedgedHashEnd;
        }
        else if (display.compareToIgnoreCase("Bold") == 0) {
          m_displayType = CDXAttributeType.Bond_Bold;
        }
        else if (display.compareToIgnoreCase("WedgeBegin") == 0) {
          m_displayType = CDXAttributeType.Bond_WedgeBegin;
        }
        else if (display.compareToIgnoreCase("WedgeEnd") == 0) {
          m_displayType = CDXAttributeType.Bond_WedgeEnd;
        }
        else if (display.compareToIgnoreCase("Wavy") == 0) {
          m_displayType = CDXAttributeType.Bond_Wavy;
        }
        else if (display.compareToIgnoreCase("HollowWedgeBegin") == 0) {
          m_displayType = CDXAttributeType.Bond_HollowWedgeBegin;
        }
        else if (display.compareToIgnoreCase("HollowWedgeEnd") == 0) {
          m_displayType = CDXAttributeType.Bond_HollowWedgeEnd;
        }
        else if (display.compareToIgnoreCase("WavyWedgeBegin") == 0) {
          m_displayType = CDXAttributeType.Bond_WavyWedgeBegin;
        }
        else if (display.compareToIgnoreCase("WavyWedgeEnd") == 0) {
          m_displayType = CDXAttributeType.Bond_WavyWedgeEnd;
        }
        else if (display.compareToIgnoreCase("Dot") == 0) {
          m_displayType = CDXAttributeType.Bond_Dot;
        }
        else if (display.compareToIgnoreCase("DashDot") == 0) {
          m_displayType = CDXAttributeType.Bond_DashDot;
        }
      }
    }

    public int getStartAtom() {
      return m_atom1;
    }
    public int getEndAtom() {
      return m_atom2;
    }
    public NameID getOrder() {
      return m_order;
    }
   /**
    * A bond counts as weak only when its order is single and it is drawn dashed or dotted;
    * correctForHydrogenBonds changes exactly these bonds to BondType.Weak.
    */
   public boolean isHydrogenBond() {
     return ((m_order == BondType.Single) &&
       ((m_displayType == CDXAttributeType.Bond_Dash) ||
       (m_displayType == CDXAttributeType.Bond_Dot)));
   }
    
   /**
    * @return bond wedge type
    */
   public int getWedgeType() {
     return m_displayType;
   }

   /**
    * Binary order codes: 0 and 1 give Single, 2 Double, 4 Triple and 128 Aromatic. Any other code
    * is logged as an error and gives Single; for example, 3 yields Single with an error line.
    */
   private NameID getBondType(int order) {
      NameID bondType = BondType.Single;
      switch(order) {
      case 0:
      case 1:
        bondType = BondType.Single;
        break;
      case 2:
        bondType = BondType.Double;
        break;
      case 4:
        bondType = BondType.Triple;
        break;
      case 128:
        bondType = BondType.Aromatic;
        break;
      default:
        m_log.error("invalid bond type number");
      }
      return bondType;
    }

    /**
     * Binary attributes: order is mapped through getBondType, display is kept as the raw code that
     * getWedgeType and isHydrogenBond compare, and the begin and end IDs are read as ints matching
     * atom object IDs. Other tags are ignored.
     */
    public void addProperty(cdxAttribute attribute) {
      int tag = attribute.getTag();
      byte[] data = attribute.getData();
      switch(tag) {
        case CDXAttributeType.Bond_Order:
          m_order = getBondType(ConvertBytes.toUnsignedShort(data));
          break;
        case CDXAttributeType.Bond_Display:
          m_displayType = ConvertBytes.toUnsignedShort(data);
          break;
        case CDXAttributeType.Bond_Begin:
          m_atom1 = ConvertBytes.toInt(data);
          break;
        case CDXAttributeType.Bond_End:
          m_atom2 = ConvertBytes.toInt(data);
          break;
      }
    }
    
    public void setPartRef(PartRef partRef) {
      m_partRef = partRef;
    }
    public PartRef getPartRef() {
      return m_partRef;
    }
    
    /**
     * An undirected match on atom IDs: either end may match either atom.
     */
    public boolean isBetween(cdxAtom a1, cdxAtom a2) {
    	return (((m_atom1 == a1.getAtomID()) && (m_atom2 == a2.getAtomID())) || 
    			((m_atom1 == a2.getAtomID()) && (m_atom2 == a1.getAtomID())));
    }
  }

  /**
   * A chemical property node. Its display ID names the label object that holds its text, and its
   * basis objects are the atom IDs it describes; getNameFromCDXProperties uses name-type
   * properties to name fragment groups.
   */
  class cdxChemicalProperty extends cdxObject {
    int propertyDisplayID;
    int[] m_BasisObjects;
    boolean m_isTypeName;
    
    cdxChemicalProperty (int objID, cdxObject parent) {
      super(objID, parent);
      mType = CHEMPROP_OBJECT_NAME;
      }

    /**
     * Builds a property from CDXML attributes. A ChemicalPropertyType above zero marks a name
     * property. BasisObjects is trimmed and split on single spaces, and an empty token between two
     * spaces leaves a 0 in its slot.
     */
    cdxChemicalProperty (NamedNodeMap attributes, cdxObject parent) {
      super(0, parent);
      propertyDisplayID = 0;
      m_isTypeName = false;
      m_BasisObjects = null;
    Attr attribute;
    if ((attribute = (Attr) attributes.getNamedItem("id")) != null) {
       mObjectID = Integer.parseInt(attribute.getValue());
    }
    attribute = (Attr) attributes.getNamedItem("ChemicalPropertyDisplayID");
    if ( attribute != null) {
      propertyDisplayID = Integer.parseInt(attribute.getValue());
    }
    attribute = (Attr) attributes.getNamedItem("ChemicalPropertyType");
    if ( attribute != null) {
      String attrString = attribute.getValue();
      attrString = attrString.trim();
      m_isTypeName = (Integer.parseInt(attrString) > 0);
    }
    attribute = (Attr) attributes.getNamedItem("BasisObjects");
    if (attribute != null) {
      String attrString = attribute.getValue();
      attrString = attrString.trim();
      String[] objs = attrString.split(" ");
      m_BasisObjects = new int[objs.length];
      for (int s = 0; s < objs.length;s++) {
        String objid = objs[s];
        if (objid.length() > 0)
          m_BasisObjects[s] = Integer.parseInt(objid);
      }
    }
    }
    
    int getDisplayID() {
      return propertyDisplayID;
    }
    int[] getObjectIDs() {
      return m_BasisObjects;
    }
    
    boolean isTypeName() {
      return m_isTypeName;
    }
    
    
    /**
     * Binary attributes: PropertyType marks a name only when its value is exactly 1, and the
     * display ID is read as an int. Other tags are ignored.
     */
    public void addProperty(cdxAttribute attribute) {
      int tag = attribute.getTag();
      byte data[] = attribute.getData();
      int size = attribute.getSize();

      switch(tag) {
        case CDXAttributeType.PropertyDisplayID:
          propertyDisplayID = ConvertBytes.toInt(data);
          break;

        case CDXAttributeType.PropertyType:
          m_isTypeName = (ConvertBytes.toUnsignedShort(data) == 1);
          break;
        case CDXAttributeType.BasisObjects:
          // determine the number of object ids in the property
          int count = size/4;
          
          // read that many object ids
          m_BasisObjects = new int[count];
          // Each basis ID sits in a 4-byte slot but only an unsigned short is read at the slot
          // start. Example: size 12 gives three IDs read at offsets 0, 4 and 8, while size 10
          // gives two, and the trailing bytes are dropped.
          for (int i = 0; i < count; i++) {
            int objectID = ConvertBytes.toUnsignedShort(data,(i*4));
            m_BasisObjects[i] = objectID;
          }
          break;
      }
    }
}
  
  /**
   * Text node. convertObjects uses its object ID to match a chemical property display ID, and its
   * text becomes the group name.
   */
  class cdxLabel extends cdxObject {

    String m_Text;
    
    cdxLabel(int objID, cdxObject parent) {
      super(objID, parent);
      mType = LABEL_OBJECT_NAME;
      m_Text = new String();
    }
    
    /**
     * Builds a label from CDXML attributes. The kept text begins with the first '>' character
     * itself, and a string without '>' makes substring throw StringIndexOutOfBoundsException.
     */
    cdxLabel(NamedNodeMap attributes, cdxObject parent) {
      super(0, parent);
      mType = LABEL_OBJECT_NAME;
      Attr attribute;
      if ((attribute = (Attr) attributes.getNamedItem("id")) != null) {
        String attrString = attribute.getValue();
        mObjectID = Integer.parseInt(attrString);
      }
      if ((attribute = (Attr) attributes.getNamedItem("s")) != null) {
        String attrString = attribute.getValue();
        // text starts at the first '>'
        String subs = attrString.substring(attrString.indexOf('>'));
        m_Text = subs;
      }
    }
    
    String getText() {
      return m_Text;
    }
    
    /**
     * Text_Text payload: a 16-bit run count, then 10 bytes per run, then the characters. Example:
     * size 30 with one run gives textLength 30-2-10 = 18, and bytes 12 to 29 are read. Each byte
     * becomes one char through & 0xFF, and text is appended, so a repeated Text_Text attribute
     * concatenates.
     */
    public void addProperty(cdxAttribute attribute) {
      int tag = attribute.getTag();
      int size = attribute.getSize();
      byte data[] = attribute.getData();

      switch(tag) {
        case CDXAttributeType.Text_Text:
          int fonts = ConvertBytes.toUnsignedShort(data);
          int textLength = size - 2 - fonts*10;
          int start = size - textLength;
          for (int i = start; i < size; i++){
            char ch = (char) (data[i] & 0xFF);
            m_Text += Character.toString(ch);
          }
          break;
      }
    }
  }
    
    
  /**
   * Reads fixed-size groups from the wrapped stream and turns them into numbers through
   * ConvertBytes. On IOException the stack trace is printed and not rethrown, so the caller
   * decodes whatever the buffer then holds.
   */
  class CDXDataStream {
    private DataInputStream m_inputStream;
    
    CDXDataStream(DataInputStream inputStream) {
      m_inputStream = inputStream;
    }
    
    /**
     * Reads two bytes into a fresh buffer and decodes them as an unsigned short through
     * ConvertBytes.
     */
    public int getUINT16() {
      byte[] bytes = new byte[2];
      getBytes(bytes, 2);
      return ConvertBytes.toUnsignedShort(bytes);
    }
    
    public long getUINT32() {
      byte[] bytes = new byte[4];
      getBytes(bytes, 4);
      return ConvertBytes.toUnsignedInt(bytes);
    }
    
    /**
     * Tags are 16-bit, so values run from 0 to 0xFFFF.
     */
    public int getTag() {
      return getUINT16();  
    }
    
    /**
     * Narrows the unsigned 32-bit ID to int, so IDs above Integer.MAX_VALUE come out negative;
     * 0x80000000 becomes -2147483648.
     */
    public int getObjectID() {
      return (int)getUINT32();  
    }
    
    void getBytes(byte[] buffer, int n) {
      try {
        m_inputStream.read(buffer, 0, n);
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    
    /**
     * An attribute record is a 16-bit length followed by that many payload bytes. A length of 0
     * reads no payload and gives a null data array.
     */
    public cdxAttribute getAttribute(int tag) {
      int len = getUINT16();
      if (len == 0) {
        return new cdxAttribute(tag, null, 0);
      } else {
        byte[] attrib = new byte[len];
        getBytes(attrib, len);
        return new cdxAttribute(tag, attrib, len);
      }
    }
    
    public boolean hasBytes() {
      try {
        return (m_inputStream.available() > 0);
      } catch (IOException e) {
        e.printStackTrace();
        return false;
      }
    }
  }
  
  /**
   * Builds the cdxObject tree from a CDXDataStream and caches its root, so the stream is read at
   * most once per source.
   */
  class CDXObjectSource {
    private CDXDataStream m_dataStream;
    protected cdxObject m_rootObject;
    
    CDXObjectSource() {
      m_dataStream = null;
      m_rootObject = null;
    }
    
    CDXObjectSource(CDXDataStream dataStream) {
      m_dataStream = dataStream;
      m_rootObject = null;
    }
    
    /**
     * Tags 0x8000 to 0xFFFF open objects, nonzero tags below that are attributes, and 0 ends an
     * object.
     */
    boolean isObjectTag(int tag) {
      return ((tag & 0x8000) != 0);
    }
    
    /**
     * Only the listed types get subclasses. Any other type, including Document and Group, becomes
     * a plain cdxObject of type "unknown", whose attributes are dropped but whose children are
     * still read.
     */
    cdxObject createObject(int objectType, int objectID, cdxObject parent) {
      // create an object based on the object type
      m_log.debug("object type = "+Integer.toHexString(objectType)+" for object "+objectID);
      switch(objectType) {
        case CDXObjectType.Page:
          return (cdxObject) new cdxPage(objectID, parent);
        case CDXObjectType.Fragment:
          return (cdxObject) new cdxFragment(objectID, parent);
        case CDXObjectType.Node: // atom
          return (cdxObject) new cdxAtom(objectID, parent);
        case CDXObjectType.Bond:
          return (cdxObject) new cdxBond(objectID, parent);
        case CDXObjectType.Text: // labels
          return (cdxObject) new cdxLabel(objectID, parent);
        case CDXObjectType.ChemicalProperty:
          return (cdxObject) new cdxChemicalProperty(objectID, parent);
       
        default:
          return new cdxObject(objectID, parent);
      }
    }
    
    /**
     * Recursive descent: an attribute goes to the current object, while an object tag is followed
     * by its ID, creates a child, attaches it and recurses into it until that child's 0 tag. Each
     * object therefore needs a matching end tag, and recursion depth equals the nesting depth.
     */
    void readObjects(cdxObject parentObject) {
      // get CDXAttributes and store
      while (true) {
        // tags
        int tag = m_dataStream.getTag();
        m_log.debug("Tag = "+tag);
        if (tag == CDXObjectType.EndObject) {
          // end of object, return
          break;
        } else if (!isObjectTag(tag)) {
          cdxAttribute attribute = m_dataStream.getAttribute(tag);
          parentObject.addProperty(attribute); // add attribute to current object
        } else {
          // the object ID follows the tag
          int objectID = m_dataStream.getObjectID();
          // create an object
          cdxObject object = createObject(tag & 0xFFFF, objectID, parentObject);
          parentObject.addObject(object);
        
          // read the contained object data
          readObjects(object); // recursively call readObjects() for this object
        }
      }
    }
      
    /**
     * On the first call, reads the first tag. An attribute there makes a plain root that takes the
     * attribute, and an object tag makes the root from that tag and the ID that follows. The rest
     * is then read under the root, and later calls return the cached tree. The caller must already
     * have consumed the file header.
     */
    public cdxObject getObjects() {
      if (m_rootObject != null) {
        return m_rootObject;
      }

      // read first new object tag
      int tag = m_dataStream.getTag();
      if (!isObjectTag(tag)) {
        // Document: might only have attributes
        m_rootObject =  new cdxObject(0, null);
        cdxAttribute attrib = m_dataStream.getAttribute(tag);
        m_rootObject.addProperty(attrib);
      } else {
        int objectID = m_dataStream.getObjectID();
        m_rootObject = createObject(tag, objectID, null);
      }
      readObjects(m_rootObject);
      return m_rootObject;
    }
}

  /**
   * XML variant that reads from a file path instead of the stream. Its default superclass
   * constructor leaves the data stream null, so only this getObjects override is used.
   */
  class CDXMLObjectSource extends CDXObjectSource {
    private String m_path;
    
    public CDXMLObjectSource(String inputPath) {
      m_path = inputPath;
    }
    
    /**
     * Returns the cached root if there is one. A parse failure is logged and returns null without
     * caching, so a later call parses again; convertObjects then finds nothing under a null root.
     */
    public cdxObject getObjects() {
      Document m_Document = null;
      
      if (m_rootObject != null) {
        return m_rootObject;
      }
      
      try {
        DocumentBuilder builder = getBuilder();
        m_Document = builder.parse(new File(m_path));
        
      } catch (SAXException se) {
        m_log.error("failed to parse CDXML file: " + se.getMessage(), se);
        return null;
      } catch (ParserConfigurationException pce) {
        m_log.error("failed to parse CDXML file: " + pce.getMessage(), pce);
        return null;
      } catch (IOException ioe) {
        m_log.error("failed to parse CDXML file: " + ioe.getMessage(), ioe);
        return null;
      }

      // getElementsByTagName searches all descendants, so each fragment element anywhere becomes
      // one cdxFragment numbered from 1 in document order. The atoms and bonds of a nested
      // fragment element also show up in the outer fragment's lists.
      NodeList fragmentList = m_Document.getElementsByTagName(FRAGMENT_ELEMENT_NAME);
      m_rootObject = new cdxObject(0, null);
      for (int f = 0; f < fragmentList.getLength(); f++) {
        Element fragment = (Element)fragmentList.item(f);
        cdxFragment cdxfragment = new cdxFragment(f+1, m_rootObject);
        m_rootObject.addObject(cdxfragment);
        NodeList atomList = fragment.getElementsByTagName(ATOM_ELEMENT_NAME);
        for (int i = 0; i < atomList.getLength(); i++) {
          Element element = (Element)atomList.item(i);
          // create an atom
          cdxAtom atom = new cdxAtom(element.getAttributes(), m_rootObject);
          cdxfragment.addObject(atom);
        }
        NodeList bondList = fragment.getElementsByTagName(BOND_ELEMENT_NAME);
        for (int i = 0; i < bondList.getLength(); i++) {
          Element element = (Element)bondList.item(i);
          // create a bond
          cdxBond bond = new cdxBond(element.getAttributes(), m_rootObject);
          cdxfragment.addObject(bond);
        }
      }
      
      // Labels and properties are looked up across the whole document and attached straight under
      // the root, not to any fragment.
      NodeList labels = m_Document.getElementsByTagName(LABEL_OBJECT_NAME);
      NodeList properties = m_Document.getElementsByTagName(CHEMPROP_OBJECT_NAME);
      for (int i = 0; i < labels.getLength(); i++) {
        Element element = (Element)labels.item(i); 
        // create a CDXObject
        cdxLabel label = new cdxLabel(element.getAttributes(), m_rootObject);
        m_rootObject.addObject(label);
      }

      for (int i = 0; i < properties.getLength(); i++) {
        Element element = (Element)properties.item(i); 
        // create a CDXObject
        cdxChemicalProperty property = new cdxChemicalProperty(element.getAttributes(), m_rootObject);
        m_rootObject.addObject(property);
      }
      return m_rootObject;   
    }    
  }

  
  /**
   * Reads binary CDX stream
   */
  public int cdxToCAChe(ChemicalSample chemicalSample, InputStream inStream) {
    // kept, as the first try consumes the stream
    byte[] data;
    // The whole stream is read into memory so that it can be replayed: first with 3D conversion,
    // and on Convert2D3DException again without it after clearing the sample. A read error returns
    // 0 before any conversion, and a second failure is only printed.
    try {
      data = inStream.readAllBytes();
    } catch (IOException ioe) {
      ioe.printStackTrace();
      return 0;
    }
    try {
      cdxToCAChe(chemicalSample, new ByteArrayInputStream(data), true);
    } catch (Convert2D3DException e) {
      try {
      // selectAll followed by deleting the user-selected objects clears whatever the failed
      // attempt added, so the retry starts from an empty sample.
      chemicalSample.selectAll();
      chemicalSample.deleteSelectedObjects(SelFlag.USELECT);
      cdxToCAChe(chemicalSample, new ByteArrayInputStream(data), false);
      } catch (Convert2D3DException e1) {
        e1.printStackTrace();
      }
    }
    return 0;
  }
  
  /**
   * Reads binary CDX stream
   */
  public int cdxToCAChe(ChemicalSample chemicalSample, InputStream inStream, boolean convertTo3D) throws Convert2D3DException {
    // The order matters: skip the header, build the whole tree, close the stream, then convert.
    // After the tree is built the stream is no longer needed.
    DataInputStream dataStream = new DataInputStream(inStream);
    CDXDataStream cdxStream = new CDXDataStream(dataStream);
    CDXObjectSource cdxObjectSource = new CDXObjectSource(cdxStream);
    try {
      // skip the file header
      char ch1 = (char)dataStream.readUnsignedByte();
      char ch2 = (char)dataStream.readUnsignedByte();
      dataStream.skipBytes(26);
    } catch (IOException ioe) {
      throw new Convert2D3DException(ioe);
    }
    cdxObject cdxDocument = cdxObjectSource.getObjects();
    try {
      dataStream.close();
    } catch (IOException e) {
      throw new Convert2D3DException(e);
    }
    convertObjects(cdxDocument,chemicalSample);
    // With 3D conversion, convert2Dto3D replaces the sample's content. Otherwise a sample that is
    // 2D in z gets valence, ring and comprehensive cleanup, and any other sample gets valence
    // cleanup only.
    if (convertTo3D) {
      chemicalSample = convert2Dto3D(chemicalSample);
      
      } else {
      if (chemicalSample.is2DinZ()) {
        Beautifier.beautifyValence(chemicalSample, false);
        Beautifier.beautifyRings(chemicalSample);
        Beautifier.beautifyComprehensive(chemicalSample);
      } else {
        Beautifier.beautifyValence(chemicalSample, false);
      }
    }
    
    return 0;
  }
  
  /**
   * Path form with the same retry as the stream form: on failure the sample is cleared and the
   * file is read again without 3D conversion.
   */
  public int cdxToCAChe(ChemicalSample chemicalSample, String path) {
    try {
      cdxToCAChe(chemicalSample, path, true);
    } catch (Convert2D3DException e) {
      try {
      chemicalSample.selectAll();
      chemicalSample.deleteSelectedObjects(SelFlag.USELECT);
      cdxToCAChe(chemicalSample, path, false);
      } catch (Convert2D3DException e1) {
        e1.printStackTrace();
      }
    }
    return 0;
  }
  
  /**
   * Opens the file and hands the stream to the stream-based reader, which closes it after parsing.
   */
  public int cdxToCAChe(ChemicalSample chemicalSample, String path, boolean convertTo3D) throws Convert2D3DException {
    FileInputStream inputStream = null;
    try {
      inputStream = new FileInputStream(new File(path));
    } catch (FileNotFoundException e) {
      e.printStackTrace();
    }
    return cdxToCAChe(chemicalSample, inputStream, convertTo3D);
  }
  
  /**
   * Same pipeline as the binary reader, but the document is parsed from the path on each call,
   * since a new CDXMLObjectSource is created each time.
   */
  public int cdxmlToCAChe(ChemicalSample chemicalSample, String path, boolean convertTo3D) throws Convert2D3DException {
    CDXMLObjectSource cdxmlObjectSource = new CDXMLObjectSource(path);
    cdxObject cdxDocument = cdxmlObjectSource.getObjects();
    convertObjects(cdxDocument,chemicalSample);
    if (convertTo3D) {
      chemicalSample = convert2Dto3D(chemicalSample);
    } else {
      if (chemicalSample.is2DinZ()) {
        Beautifier.beautifyValence(chemicalSample, false);
        Beautifier.beautifyRings(chemicalSample);
        Beautifier.beautifyComprehensive(chemicalSample);
      } else {
        Beautifier.beautifyValence(chemicalSample, false);
      }
    }
    return 0;
  }
  
  /**
   * Unlike the binary path overload, a failed 3D conversion does not reparse: the sample is
   * cleared and the tree already parsed is converted again, with no Beautifier pass.
   */
  public int cdxmlToCAChe(ChemicalSample chemicalSample, String path) {
    
    CDXMLObjectSource cdxmlObjectSource = new CDXMLObjectSource(path);
    cdxObject cdxDocument = cdxmlObjectSource.getObjects();
    convertObjects(cdxDocument,chemicalSample);
    try {
      chemicalSample = convert2Dto3D(chemicalSample);
    } catch (Convert2D3DException e) {
      chemicalSample.selectAll();
      chemicalSample.deleteSelectedObjects(SelFlag.USELECT);
      convertObjects(cdxDocument,chemicalSample);
    }
    return 0;
  }
  
  /**
   * Adds a fragment's atoms to the atoms table with new IDs counting up from the current row count
   * plus one, skipping connection points, which use no ID. Example: with 5 existing atoms and a
   * fragment holding three atoms and one connection point, the new IDs are 6, 7 and 8. Returns a
   * map from object ID to PartRef, empty for a fragment without atoms; a repeated object ID keeps
   * the later atom.
   */
  private HashMap convertAtomObjects(cdxFragment fragment, ChemicalSample chemicalSample, PartRefList atomsAndBondsList)
{
 ObjectCollection atomList = fragment.getChildren().getObjectsByName(ATOM_OBJECT_NAME);
 HashMap atomIDMap = new HashMap();
 if (atomList.size() <= 0)
   return atomIDMap;
 
 Atoms atoms = chemicalSample.getAtomsTable();
 int startingNumAtoms = atoms.size();
 StringProperty sym = (StringProperty) atoms.getOrMakeProperty("sym");
 IntProperty anum = (IntProperty) atoms.getOrMakeProperty("anum");
 IntProperty chrg = (IntProperty) atoms.getOrMakeProperty("chrg");
 NameProperty hybridization = (NameProperty) atoms.getOrMakeProperty("conf");
 XYZProperty xyz = atoms.getXYZProperty();
 IDSampleProperty idProperty = atoms.getIDProperty();
 DFlagProperty dFlagProperty = atoms.getOrMakeDFlagProperty();
 HexProperty rflagProperty = (HexProperty)atoms.getOrMakeProperty("rflag");
 double coords[] = new double[3];

 Iterator iterator = atomList.iterator();
 int i = startingNumAtoms + 1;
 while (iterator.hasNext()) {
   cdxAtom aCdxAtom = (cdxAtom) iterator.next();
   // ignore connection points
   if (aCdxAtom.isConnectionPoint())
     continue;
   // Adds the fragment centre to x and y; z is taken as stored, which is 0 for 2D input.
   coords[0] = aCdxAtom.getPositionX() + fragment.getCenterX();
   coords[1] = aCdxAtom.getPositionY() + fragment.getCenterY();
   coords[2] = aCdxAtom.getPositionZ();
   PartRef atomPartRef = atoms.addNewPart(i++);
   aCdxAtom.setPartRef(atomPartRef);
   int atomIndex = idProperty.IDtoIndex(atomPartRef);
   sym.put(atomIndex, aCdxAtom.getAtomicSymbol());
   anum.set(atomIndex, aCdxAtom.getAtomicNumber());
   xyz.setXYZ(atomIndex, coords);
   chrg.set(atomIndex, aCdxAtom.getCharge());
   hybridization.set(atomIndex, aCdxAtom.getHybridization());
   // The key is the file's atom object ID, which is what bond ends and property basis IDs refer
   // to.
   atomIDMap.put(aCdxAtom.getAtomID(), atomPartRef);
   dFlagProperty.setValid(atomIndex, true);
   // Every new atom is marked user-selected, as convertBondObjects does for every new bond.
   dFlagProperty.setSelectionFlag(atomIndex,SelFlag.USELECT);
   rflagProperty.set(atomIndex, 0x5010);
   if (atomsAndBondsList != null)
     atomsAndBondsList.add(atomPartRef);
 } 
 return atomIDMap;
}

/**
 * Adds a fragment's bonds, resolving each end ID through the atom map from convertAtomObjects. It
 * returns early when there are no bonds or no mapped atoms. Bonds touching a connection point are
 * skipped here; convertObjects adds those links itself.
 */
private void convertBondObjects(cdxFragment fragment, HashMap atomIDMap, ChemicalSample cs,
      PartRefList atomsAndBondsList)
{
  ObjectCollection bondList = fragment.getChildren().getObjectsByName(BOND_OBJECT_NAME);
  if (bondList == null || bondList.size()<= 0 || atomIDMap.size() == 0)
    return;
  m_log.debug("found " + bondList.size() + " bonds");
  
  int startingNumAtoms;
  Atoms atoms = cs.getAtomsTable();
  IDSampleProperty idProperty = atoms.getIDProperty();
  
  startingNumAtoms = atoms.size() - atomIDMap.size();
  
  Bonds bonds = cs.getBondsTable();
  DFlagProperty bondDFlagProperty = bonds.getDFlagProperty();     
  ObjectCollection connectionList = fragment.getConnectionNodes();
  Iterator iterator = bondList.iterator();
  while (iterator.hasNext()) {
    cdxBond aCDXbond = (cdxBond) iterator.next();
    // don't include bonds to connection points
    if (fragment.bondIsToConnectionPoint(connectionList, aCDXbond))
      continue;
    PartRef atom1 = (PartRef)atomIDMap.get(aCDXbond.getStartAtom());
    PartRef atom2 = (PartRef)atomIDMap.get(aCDXbond.getEndAtom());
    NameID bondOrder = aCDXbond.getOrder();
    PartRef bondPartRef = cs.bondAtoms(atom1, atom2, bondOrder);
    // The stored PartRef is what correctForHydrogenBonds later uses to retype this bond.
    aCDXbond.setPartRef(bondPartRef);
    bondDFlagProperty.setSelectionFlag(bondPartRef,SelFlag.USELECT);       
    if (atomsAndBondsList != null)
      atomsAndBondsList.add(bondPartRef);
    m_log.debug("bond between " + atom1  + " and " + atom2+" order="+aCDXbond.getOrder());
  }
}

/**
 * Only used when both labels and properties exist. The first name-type property whose basis IDs
 * include any atom of this fragment selects the label whose object ID equals its display ID, and
 * that label's text is returned. Otherwise the name is "molecule" plus the fragment number, for
 * example "molecule2".
 */
private String getNameFromCDXProperties(int fragID, HashMap atomIDMap, ObjectCollection labels, ObjectCollection properties)
{
  if (labels.size() > 0 && properties.size() > 0) {
    Iterator pi = properties.iterator();
    while (pi.hasNext()) {
      cdxChemicalProperty property = (cdxChemicalProperty) pi.next();
      if (property.isTypeName()) {
        // if property objects are in the atomID map, then proceed
        // to retrieve a group name however, we can get multiple
        // name properties if the molecule is really a reaction
        int [] objects = property.getObjectIDs();
        boolean hasObjects = false;
        for (int i = 0; i < objects.length; i++) {
          if (atomIDMap.containsKey(objects[i]))
            hasObjects = true;
        }
        if (!hasObjects)
          continue;
        Iterator li = labels.iterator();
        while (li.hasNext()) {
          cdxLabel label = (cdxLabel) li.next();
          if (property.getDisplayID() == label.getID()) {
            return label.getText();
          }
        }
      }
    }
  }
  
  String groupName = FRAGMENT_GROUP_NAME + fragID;
  return groupName;
}

/**
 * Depth-first collection: a node's matching direct children are added before its children are
 * searched. Example: a root with fragments F1 and F2, where F1 holds an atom that holds fragment
 * F3, gives F1, F2, F3, so an enclosing fragment always comes before any fragment nested inside
 * it.
 */
private void findAllElementsByName(cdxObject parent, String name, ObjectCollection collection) {
  if ((parent == null) || (parent.getChildren() == null) || (parent.getChildren().size() == 0)) {
    return;
  }
  ObjectCollection hitlist = parent.getChildren().getObjectsByName(name);
  if (hitlist.size() > 0) {
    collection.addAll(hitlist);
  }
  Iterator i = parent.getChildren().iterator();
  while (i.hasNext()) {
    cdxObject object = (cdxObject) i.next();
    findAllElementsByName(object,name,collection);
  }
}

/**
 * Prints each node's type on its own line, indented three spaces per level below the starting
 * node.
 */
private void dumpTree(PrintWriter out, cdxObject parent, int indent) {
  for (int i = 0; i < indent; i++) {
    out.print(' ');
  }
  out.println(parent.getType());
  Iterator i = parent.getChildren().iterator();
  while (i.hasNext()) {
    cdxObject object = (cdxObject) i.next();
    dumpTree(out, object, indent+3);
  }
  out.flush();
}

/**
 * Relies on convertBondObjects having stored each bond's PartRef, so it must run after that step.
 */
private void correctForHydrogenBonds(cdxFragment fragment, ChemicalSample cs) {
  ObjectCollection bondList = fragment.getChildren().getObjectsByName(BOND_OBJECT_NAME);
  Bonds bondsTable = cs.getBondsTable();
  Iterator iterator = bondList.iterator();
  while (iterator.hasNext()) {
    cdxBond aCDXbond = (cdxBond) iterator.next();
    if (aCDXbond.isHydrogenBond()) {
      // change the bond to BondType.Weak
      bondsTable.setBondType(aCDXbond.getPartRef(), BondType.Weak);
    }
  }
}

/**
 * For wedge displays, lifts the second atom off the plane by sqrt((dx*dx + dy*dy) / 2). Example:
 * dx 3 and dy 4 give sqrt(12.5), about 3.54. WedgeBegin, WedgedHashEnd and WavyWedgeBegin set +z,
 * while WedgedHashBegin, WedgeEnd and WavyWedgeEnd set -z. Only the second atom moves, its old z
 * is overwritten, and bonds with an unmapped end are skipped.
 */
private void correctForWedgeBonds(cdxFragment fragment, HashMap atomIDMap, ChemicalSample cs) {
  ObjectCollection bondList = fragment.getChildren().getObjectsByName(BOND_OBJECT_NAME);
  Atoms atoms = cs.getAtomsTable();
  Bonds bonds = cs.getBondsTable();
  IDSampleProperty idProperty = atoms.getIDProperty();
  XYZProperty xyz = atoms.getXYZProperty();
  Iterator iterator = bondList.iterator();
  while (iterator.hasNext()) {
    cdxBond aCDXbond = (cdxBond) iterator.next();
    PartRef atom1 = (PartRef)atomIDMap.get(aCDXbond.getStartAtom());
    PartRef atom2 = (PartRef)atomIDMap.get(aCDXbond.getEndAtom());
    if (atom1 == null || atom2 == null)
      continue;
    int atomIndex1 = idProperty.IDtoIndex(atom1);
    int atomIndex2 = idProperty.IDtoIndex(atom2);
    if ((aCDXbond.getWedgeType() == CDXAttributeType.Bond_WedgeBegin) ||
        (aCDXbond.getWedgeType() == CDXAttributeType.Bond_WedgedHashEnd) ||
        (aCDXbond.getWedgeType() == CDXAttributeType.Bond_WavyWedgeBegin)) {

      double coords1[] = xyz.getXYZ(atomIndex1);
      double coords2[] = xyz.getXYZ(atomIndex2);
      double xx = coords1[0]-coords2[0];
      double yy = coords1[1]-coords2[1];
      double zz = Math.sqrt(((xx*xx) + (yy*yy))/2.0);
      coords2[2] = zz;
      xyz.setXYZ(atomIndex2, coords2);
    } else  if ((aCDXbond.getWedgeType() == CDXAttributeType.Bond_WedgedHashBegin) ||
        (aCDXbond.getWedgeType() == CDXAttributeType.Bond_WedgeEnd) ||
        (aCDXbond.getWedgeType() == CDXAttributeType.Bond_WavyWedgeEnd)) {

      double coords1[] = xyz.getXYZ(atomIndex1);
      double coords2[] = xyz.getXYZ(atomIndex2);
      double xx = coords1[0]-coords2[0];
      double yy = coords1[1]-coords2[1];
      double zz = Math.sqrt(((xx*xx) + (yy*yy))/2.0);
      coords2[2] = -zz;
      xyz.setXYZ(atomIndex2, coords2);
    }
  }
}

/**
 * Collects fragments, labels and properties from the whole tree. With two or more fragments, each
 * fragment becomes a LIG group numbered from 1 in collection order, and any fragment nested under
 * an atom is bonded to it. With one fragment, atoms and bonds go straight into the sample without
 * a group. With none, nothing is added.
 */
private void convertObjects(cdxObject cdxDocument,ChemicalSample chemicalSample)
{
  ObjectCollection fragments = new ObjectCollection();
  findAllElementsByName(cdxDocument, CDXReader.FRAGMENT_OBJECT_NAME, fragments);
  
  ObjectCollection labels = new ObjectCollection();
  findAllElementsByName(cdxDocument, CDXReader.LABEL_OBJECT_NAME, labels);

  ObjectCollection properties = new ObjectCollection();
  findAllElementsByName(cdxDocument, CDXReader.CHEMPROP_OBJECT_NAME, properties);

  // make a pass through the set of fragments, and hook up the bonds to the parent fragment
  if (fragments.size() > 1) {
    //iterate through each of the fragments (groups), creating atoms
      Groups groups = (Groups) chemicalSample.getOrMakeSamplePart(DataDictionary.MOLGROUPID);
      // Counts groups for the fallback name, so it matches each fragment's position in the
      // collection.
      int fragID = 1;
      Iterator i = fragments.iterator();
        while (i.hasNext()) {
        cdxFragment a_fragment = (cdxFragment) i.next();
        PartRefList atomsAndBonds = new PartRefList();
        HashMap atomIDMap = convertAtomObjects(a_fragment, chemicalSample, atomsAndBonds);
        convertBondObjects(a_fragment, atomIDMap, chemicalSample, atomsAndBonds);
        // group type should be LIG
        // group name should be label
        String groupName = a_fragment.getName();
        if (groupName.length() == 0) {
          // no name set in CDX file. Get it from the labels and properties
          groupName = getNameFromCDXProperties(fragID,atomIDMap,labels,properties);
        }
        PartRef fragmentPartRef = groups.groupAtoms(groupName, GroupType.LIG,atomsAndBonds);
        fragID++;
        // Only binary trees can put a fragment under an atom. Because findAllElementsByName lists
        // the enclosing fragment first, the parent atom already has its PartRef here.
        if (a_fragment.getParent().getType().equalsIgnoreCase(ATOM_OBJECT_NAME)) {
          cdxAtom attachmentAtom = (cdxAtom) a_fragment.getParent();
          cdxAtom fragmentAtom = a_fragment.getLastAtom();
          
          ObjectCollection connectionList = a_fragment.getConnectionNodes();
          Iterator iterator = connectionList.iterator();
          while (iterator.hasNext()) {
            cdxAtom node = (cdxAtom) iterator.next();
            cdxAtom bondedAtom = getAtomBondedToNode(a_fragment, node);
            // Prefers the fragment atom that is bonded to the connection node, and falls back to
            // the last non-connection-point atom when none is.
            cdxAtom nodeAtom = (bondedAtom != null) ? bondedAtom : fragmentAtom;
            // The bond's order is copied from the fragment's bond to the node when there is one;
            // otherwise the link is single.
            cdxBond bond = a_fragment.findBondWithAtoms(nodeAtom, node);
            if (bond != null) {
              Bonds bondsTable = chemicalSample.getBondsTable();
              PartRef fragBondID = chemicalSample.bondAtoms(attachmentAtom.getPartRef(), nodeAtom.getPartRef(),bond.getOrder());
            } else {
              // connecting bond defaults to single
              PartRef fragBondID = chemicalSample.bondAtoms(attachmentAtom.getPartRef(), nodeAtom.getPartRef(),BondType.Single);
            }
          }
        }
        correctForWedgeBonds(a_fragment, atomIDMap, chemicalSample);
        // Selects the new group once its atoms, bonds and wedge heights are in place.
        chemicalSample.selectPartRef(fragmentPartRef);
        correctForHydrogenBonds(a_fragment, chemicalSample);

      }
  } else {
    // single fragment
    Iterator i = fragments.iterator();
    while (i.hasNext()) {
      cdxFragment a_fragment = (cdxFragment) i.next();
      HashMap atomIDMap = convertAtomObjects(a_fragment, chemicalSample, null);
      convertBondObjects(a_fragment, atomIDMap, chemicalSample, null);
      correctForWedgeBonds(a_fragment, atomIDMap, chemicalSample);
      correctForHydrogenBonds(a_fragment, chemicalSample);
    }
  }
}

/**
 * Returns the first non-connection-point atom, in child order, that shares a bond with the node,
 * or null.
 */
private cdxAtom getAtomBondedToNode(cdxFragment fragment, cdxAtom node) {
  Iterator i = fragment.getChildren().getObjectsByName(ATOM_OBJECT_NAME).iterator();
  while (i.hasNext()) {
    cdxAtom atom = (cdxAtom) i.next();
    if (!atom.isConnectionPoint() && fragment.findBondWithAtoms(atom, node) != null) {
      return atom;
    }
  }
  return null;
}

/**
 * Selects everything, converts a copy through Convert2Dto3D and cleans that copy up the same way
 * the non-3D path cleans the sample. Only then are the selected originals deleted and the copy
 * pasted in, so a failed conversion leaves the 2D content in place, and the caller must clear it
 * before retrying. The same sample object is returned.
 */
private ChemicalSample convert2Dto3D(ChemicalSample cs) throws Convert2D3DException {
  cs.selectAll();
  boolean convert2Dto3D = true;
  boolean addMissingHydrogens = true;
  if (convert2Dto3D) {
    try {
      ChemicalSample cs3D = Convert2Dto3D.getChemicalSample(cs);
      if (cs3D.is2DinZ()) {
        Beautifier.beautifyValence(cs3D, false);
        Beautifier.beautifyRings(cs3D);
        Beautifier.beautifyComprehensive(cs3D);
      } else {
        Beautifier.beautifyValence(cs3D, false);
      }
      cs.deleteSelectedObjects(SelFlag.USELECT);
      cs3D.copyAll();
      cs.paste(null,cs3D);
      
    } catch (Convert2D3DException e) {
      e.printStackTrace();
      // Unable to convert from 2D to 3D
      throw new Convert2D3DException(e.getMessage());
    }
    
  } else {
    if (cs.is2DinZ()) {
    }

    if (addMissingHydrogens) {
      Beautifier.beautifyValence(cs, false);
    } else {
      Beautifier.beautifyElectrons(cs);
      Beautifier.beautifyHybridConfiguration(cs);
    }  
  }
  return cs;
}

/**
 * Chooses the format by path suffix and strips that suffix from the sample path. Binary input is
 * read from the given stream, while CDXML is parsed again from the path. On a conversion failure a
 * fresh sample is read without 3D conversion and given a comprehensive cleanup. The result keeps
 * file type CDX when a writer exists for the path, and otherwise the CSF suffix is appended to its
 * path.
 */
@Override
public ChemicalSample read(InputStream inStream, String path, ImportLog log) throws CACheException {
  ChemicalSample chemicalSample = new ChemicalSample(path,CACheFileType.CDX);
  chemicalSample.setPath(chemicalSample.getPath());
  String lowercaseFilepath = chemicalSample.getPath().toLowerCase();
  boolean cdxml = false;
  // The suffix test is case sensitive, so "A.CDX" keeps its suffix and is read as binary. ".cdxml"
  // does not end with ".cdx", so the order of the two tests does not matter.
  if (chemicalSample.getPath().endsWith(".cdx")) {
    chemicalSample.setPath(chemicalSample.getPath().substring(0,lowercaseFilepath.lastIndexOf(".cdx")));
  } else if (chemicalSample.getPath().endsWith(".cdxml")) {
    chemicalSample.setPath(chemicalSample.getPath().substring(0,lowercaseFilepath.lastIndexOf(".cdxml")));
    cdxml = true;
  }
  
  try{
    if(!cdxml) {
      cdxToCAChe(chemicalSample, inStream, true);
    } else {
      cdxmlToCAChe(chemicalSample, path, true);
    }
  } catch (Convert2D3DException e) {
    try {
      if (!cdxml) {
        // the input stream has been consumed, so reopen the file for the retry
        FileInputStream newStream = new FileInputStream(path);
        chemicalSample = new ChemicalSample(path,CACheFileType.CDX);
        chemicalSample.setPath(path.substring(0, path.lastIndexOf('.')));
        cdxToCAChe(chemicalSample, newStream, false);
        Beautifier.beautifyComprehensive(chemicalSample);
      } else {
        chemicalSample = new ChemicalSample(path,CACheFileType.CDX);
        chemicalSample.setPath(path.substring(0, path.lastIndexOf('.')));
        cdxmlToCAChe(chemicalSample, path, false);
        Beautifier.beautifyComprehensive(chemicalSample);
      }
    } catch (FileNotFoundException fe) {
      throw new CACheException(fe);            
    } catch (Convert2D3DException e1) {
      throw new CACheException(e1);
    }
  } catch (Exception e) {
    throw new CACheException(e);
  }

  if (InstalledFormats.getMoleculeWriter(path) != null) {
    chemicalSample.setFileType(CACheFileType.CDX);
  } else {
    String newPath = chemicalSample.getPath();
    newPath = newPath + CACheFileType.CSFsuffix;
    chemicalSample.setPath(newPath);
  }
  return chemicalSample;
}

/**
 * Reads either format with 3D conversion, then checks row counts and cleans the connectors table.
 */
private int  readCDXfile(ChemicalSample chemicalSample,String resultPath, boolean cdxml) throws Convert2D3DException {
  int rc = -1;
  if (cdxml) {
   rc = cdxmlToCAChe(chemicalSample,resultPath, true);
   
  } else {
    rc = cdxToCAChe(chemicalSample,resultPath, true);
  }

  chemicalSample.validateNumberOfRows();
  chemicalSample.getConnectorsTable().debugClean();
  
  return rc;
}

/**
 * Only the CAMBRIDGESOFT filter is offered for this reader.
 */
protected ReadFileFilters[] getSupportedFilters() {
  ReadFileFilters filters[] = { ReadFileFilters.CAMBRIDGESOFT };
  return filters;
}

/**
 * A new factory on each call, set not to load DTD grammar or external DTDs, not to resolve
 * external general or parameter entities, not to process XInclude and not to expand entity
 * references. A feature the parser does not support only prints a warning, and building continues
 * without it.
 */
private static DocumentBuilder getBuilder() throws IOException, ParserConfigurationException, SAXException
{
//Create the documentBuilderFactory
  DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
  //Turn off loading of the DTD file
  try {
      factory.setFeature("http://apache.org/xml/features/nonvalidating/load-dtd-grammar", false);
  } catch (ParserConfigurationException e) {
      System.err.println("warning: Parser does not support feature Load_DTD_Grammar");
  }
  try {
      factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd",
                         false);
  } catch (ParserConfigurationException e) {
      System.err.println("warning: Parser does not support feature load-external-dtd");
  }
  //Do not resolve external entities
  try {
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
  } catch (ParserConfigurationException e) {
      System.err.println("warning: Parser does not support feature external-general-entities");
  }
  try {
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
  } catch (ParserConfigurationException e) {
      System.err.println("warning: Parser does not support feature external-parameter-entities");
  }
  factory.setXIncludeAware(false);
  factory.setExpandEntityReferences(false);
  DocumentBuilder builder = factory.newDocumentBuilder();

  return builder;
}



}
