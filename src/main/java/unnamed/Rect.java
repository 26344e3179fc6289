/*
 * Rectangle with short-sized position and size, plus static helpers that load a column-oriented
 * binary table from an application resource and fetch one of its columns. readCsv reads a header
 * of column names and type codes, allocates one array per column into the caller's Vector, then
 * fills each column in turn.
 */
package unnamed;

import com.dorbeno.j2me.lib.sys.Application;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

public class Rect
{

    public short posX;
    public short posY;
    public short width;
    public short height;

    public Rect()
    {
    }

    /**
     * Reads a binary CSV resource, appends one array per column to table and
     * returns the column names, or null on error.
     */
    public static String[] readCsv(String fileName, Vector table)
    {
        // read the .csv file
        String[] colNames;
        Object openColumn;
        // Starts null so the finally block can reach it; a missing resource makes the first read
        // fail, so the method returns null.
        InputStream in = null;

        try {
            in = Application.instance.getClass().getResourceAsStream(fileName);
            DataInputStream dIn = new DataInputStream(in);

            // Layout: two shorts (columns, rows), then per column a UTF name and a type byte, then
            // all values column by column: type 1 as UTF strings, 2 as bytes, 3 as shorts.
            int numColumns = dIn.readShort();
            int numRows = dIn.readShort();

            // read the headers into a string array
            colNames = new String[numColumns];
            // Type codes are kept for the second pass, which casts each column by them.
            byte[] colTypes = new byte[numColumns];
            for (int i = 0; i < numColumns; i++) {
                colNames[i] = dIn.readUTF();
                colTypes[i] = dIn.readByte();

                // allocate the column to the default size
                switch (colTypes[i]) {
                  case 1:
                    openColumn = new String[numRows];
                    break;
                  case 2:
                    openColumn = new byte[numRows];
                    break;
                  case 3:
                    openColumn = new short[numRows];
                    break;
                  default:
                    throw new Exception("Error - unknown datatype in binary CSV file: " + colTypes[i]);
                }
                // The second pass fetches columns back by index i, so table must be empty on
                // entry.
                table.addElement(openColumn);
            }


            // read in the rows
            int j = 0;
            for (int i = 0; i < numColumns; i++) {
                switch (colTypes[i]) {
                case 1:
                    openColumn = table.elementAt(i);

                    for (j = 0; j < numRows; j++)
                        ((String[])openColumn)[j] = dIn.readUTF();

                    break;

                case 2:
                    openColumn = table.elementAt(i);

                    for (j = 0; j < numRows; j++)
                        ((byte[])openColumn)[j] = dIn.readByte();

                    break;

                case 3:
                    openColumn = table.elementAt(i);

                    for (j = 0; j < numRows; j++)
                        ((short[])openColumn)[j] = dIn.readShort();

                    break;

                default:
                    throw new Exception("Error - unknown datatype in binary CSV file: " + colTypes[i]);
                }
            }

        } catch (Exception e) {
            // Any failure returns null; columns already appended stay in table.
            return null;
        } finally {
            try { in.close(); } catch (Exception e) { }
        }
        return colNames;
    }

    /**
     * The cast throws ClassCastException unless the column was stored with type 3.
     */
    public static short[] getShortColumn(Vector table, int columnIndex)
    {
        return (short[])table.elementAt(columnIndex);
    }

    /**
     * Fields are shorts and the ints are cast, so out-of-range values wrap, e.g. 40000 becomes
     * -25536.
     */
    public Rect(int x, int y, int w, int h)
    {
        this.posX = (short)x;
        this.posY = (short)y;
        this.width = (short)w;
        this.height = (short)h;
    }

}
