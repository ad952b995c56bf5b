/*
 * Loads classpath resources as bytes or text and parses brace-delimited integer lists and tables
 * out of byte buffers. nextToken leaves each token in the shared static field token and returns
 * the position after the separator. parseIntArray and parseIntMatrix first scan the whole block
 * once to count values, then walk it token by token, reading token after every call, so calls must
 * not interleave across threads.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

public class DataLoader
{

    /**
     * Output of the most recent nextToken call; it must be read before the next call replaces it.
     */
    public static String token;

    public static String readTextResource(String resourceName)
    {
        try
        {
            return new String(readResourceBytes(resourceName)); //platform default encoding
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // A missing resource or a decoding error yields null, so callers must check the
            // result.
            return null;
        }
    }

    public static String readTextResource(String resourceName, String encoding)
    {
        try
        {
            return new String(readResourceBytes(resourceName), encoding);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
    }

    public static byte[] readResourceBytes(String f)
    {
        try
        {
            // getResourceAsStream returns null for a missing resource; the first read then throws
            // and the method returns null.
            InputStream fin = new DataLoader().getClass().getResourceAsStream(f);
            
            byte[] fileData = new byte[32768];	//monster number of bytes for reading large files
            DataInputStream fileStream = new DataInputStream(fin);
            int rPos = 0, rLen = 0;
            do
            {
                // a full buffer is doubled, so a larger file is read whole
                if (rPos == fileData.length)
                {
                    byte[] larger = new byte[fileData.length * 2];
                    System.arraycopy(fileData, 0, larger, 0, rPos);
                    fileData = larger;
                }
                // Asks only for the free space left, which the doubling check keeps above zero; -1
                // marks the end of the stream.
                rLen = fileStream.read(fileData, rPos, fileData.length - rPos);
                if (rLen != -1)
                {
                    rPos += rLen;
                }
            }
            while (rLen != -1);
            fileStream.close();
            // Trims to exactly the bytes read, e.g. 40000 bytes read into a 65536-byte buffer give
            // a 40000-byte result.
            byte[] buffer = new byte[rPos];
            for (int i = 0; i < buffer.length; i++)
            {
                buffer[i] = fileData[i];
            }
            return buffer;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Scans from head to the first separator outside a '#...#' comment, which is dropped whole. A
     * '"' switches quoted mode, where spaces, tabs and line breaks are kept; outside it they are
     * skipped, and quote and '#' characters are never copied. A separator inside quotes still ends
     * the token. Returns the index one past the separator, or buffer.length + 1 if none is found.
     * Example: for a#x,y# b, with separator ',' the token is "ab".
     */
    public static int nextToken(byte[] buffer, int head, byte separator)
    {
        token = "";
        boolean reading = false;
        boolean comment = false;
        while (head < buffer.length)
        {
            if ((buffer[head] != separator) || comment)
            {
                if (buffer[head] == '"')
                {
                    if (reading)
                    {
                        reading = false;
                    }
                    else
                    {
                        reading = true;
                    }
                }

                else if (buffer[head] == '#')
                {
                    if (comment)
                    {
                        comment = false;
                    }
                    else
                    {
                        comment = true;
                    }
                }

                else
                {
                    if (!comment)
                    {
                        if (reading)
                        {
                            token += (char) (buffer[head]);
                        }
                        else
                        {
                            if (!(buffer[head] == ' ' || buffer[head] == '\r' || buffer[head] == '\n' || buffer[head] == '\t'))
                            {
                                token += (char) (buffer[head]);
                            }
                        }
                    }
                }
            }
            else
            {
                break;
            }
            head++;
        }
        head++;
        return head;
    }

    /**
     * Expects a block such as {1,2,3;}. The first scan runs to '}' without moving pos and counts
     * the commas before the first ';': two here, so three values. Parsing then skips past '{',
     * splits values on ',' and ends the last one at ';'. If no ';' comes before '}', substring
     * throws.
     */
    public static int[] parseIntArray(byte[] data, int pos)
    {
        nextToken(data, pos, (byte) '}');
        int tokenC = 0, tokenP = 0;
        String line = token.substring(0, token.indexOf(';'));
        while ((tokenP = line.indexOf(',', tokenP) + 1) != 0)
        {
            tokenC++;
        }
        tokenC++;

        //start token
        pos = nextToken(data, pos, (byte) '{');

        int[] array = new int[tokenC];
        int i = 0;
        for (i = 0; i < tokenC - 1; i++)
        {
            pos = nextToken(data, pos, (byte) ',');
            array[i] = Integer.parseInt(token);
        }
        pos = nextToken(data, pos, (byte) ';');
        array[i] = Integer.parseInt(token);

        return array;
    }

    /**
     * Same layout with one row per ';'. For {1,2;3,4;} the first scan counts two ';' for rows and
     * takes the column count from the commas in the first row, here two. Every row is assumed to
     * hold that many values.
     */
    public static int[][] parseIntMatrix(byte[] data, int pos)
    {
        int tokenC = 0, tokenP = 0;
        nextToken(data, pos, (byte) '}');
        while ((tokenP = token.indexOf(';', tokenP) + 1) != 0)
        {
            tokenC++;
        }
        String line = token.substring(0, token.indexOf(';'));
        int tokenS = 0, tokenE = 0;
        while ((tokenE = line.indexOf(',', tokenE) + 1) != 0)
        {
            tokenS++;
        }
        tokenS++;

        //start token
        pos = nextToken(data, pos, (byte) '{');

        int[][] matrix = new int[tokenC][tokenS];
        int i = 0, j = 0;
        for (i = 0; i < tokenC; i++)
        {
            for (j = 0; j < tokenS - 1; j++)
            {
                pos = nextToken(data, pos, (byte) ',');
                matrix[i][j] = Integer.parseInt(token);
            }
            pos = nextToken(data, pos, (byte) ';');
            matrix[i][j] = Integer.parseInt(token);
        }

        return matrix;
    }
}
