package brariren;

import java.util.Vector;

/** This class holds MIB (Management Information Base) data:
  * object identifiers and object types.
  */

public class MIB {
/** Object identifiers and object types of the MIB.
  */
    public Vector objectIDs, objectTypes; /* do not presume to hold any data */
    
/** This value separates comments from data in the body of a MIB file.
  */
    public static final String MIB_COMMENT = "--";
    
    /**
     * This method has an empty body, so objectIDs and objectTypes stay null after it is called.
     */
    public void parseMIB() {
    }
}
