/*
 * Holds one named data field of an SD file record, with its text value, a type code and a position
 * index. The type codes are 0 for empty, 1 for string and 3 for numeric.
 */
package com.dalvefen.dataio;

public class SDFField implements Comparable {
	public static final String MDL_MOL_NAME="MOL name";
	public String name = null;
  public String value = null;
  public int dataType;
  public int index = 0;
  public final static int EMPTY = 0;
  public final static int STRING = EMPTY + 1;
  public final static int NUMERIC = EMPTY + 3;
 
  public SDFField(String name, String value, int dataType, int index){
    this.name = name;
    this.value = value;
    this.dataType = dataType;
    this.index = index;
  }

    public boolean isString(){
      return(dataType == STRING);
    }

    public boolean isNumeric(){
      return(dataType == NUMERIC);
    }

    public String getName(){
      return(name);
    }

    public int getIndex(){
      return index;
    }

    public String getValue(){
      return value;
    }

    /**
     * Orders fields by name and can also compare a field's name directly with a String. For any
     * other object it returns -1, so this field sorts first.
     */
    public int compareTo(Object o1) {
        if (o1 instanceof SDFField){
            return name.compareTo(((SDFField) o1).name);
        }
        else if (o1 instanceof String){
            return name.compareTo((String)o1);
        }
        else {return -1;}
    }

    public String toString(){
      return name + " ("+value+")";
    }

}
