package unnamed;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Level loader run as a Task. It fills the three layers and their shared image array, which
 * publish() then hands to Display2.
 */
public class Tally implements Task{
    public int levelId;
    public String name;

    public int timeLimit;
    public int parTime;
    public int colorTheme;

    public TileLayer mainMap, altMap, extraMap;

    public int imageCount = 0;

    public Tally(){}

    // Push loaded level data into the shared renderer.
    public void publish(){
        Display2.mainMap = mainMap;
        Display2.altMap = altMap;
        Display2.extraMap = extraMap;
        Display2.backgroundColor = colorTheme;
        Game.timeLimit = timeLimit;
        Game.timeBonus = parTime;
    }

    public void execute( Object[] args ){
        // args[0] must be an Integer level id.
        loadLevel( ( (Integer)args[ 0 ] ).intValue() );
    }

    // Read one level description, either from resources or record store.
    public void loadLevel( int id ){
        byte data[] = null;

        // Try the packaged resource first.
        try{
            // Any failure only prints, and data stays null, so the record store is tried next with
            // a record id equal to the level id.
            data = DataLoader.readResourceBytes( "/levels/" + id + "/level.bla" );
        }
        catch( Exception e ){
            e.printStackTrace();
        }

        if( data == null ){
            try{
                RecordStore rs = RecordStore.openRecordStore( "levels", true );
                try{
                    data = rs.getRecord( id );
                }
                finally{
                    rs.closeRecordStore();
                }
            }
            catch( Exception e ){
                System.out.println( "Error level " + id + " not loaded" );
                // Returning here leaves the previous level's fields and maps untouched.
                return;
            }
        }

        parseLevel( data );
    }

    // Decode the header, images, and layer tile data from a serialized level blob.
    public void parseLevel( byte[] data ){
        // Header layout is id,name,blockWidth,blockHeight,hexColor,timeLimit,parTime; a malformed
        // number throws NumberFormatException.
        int offset = 0;
        String imageOffsets="";

        // Level metadata header.
        offset = DataLoader.nextToken( data , offset , (byte)',' );
        levelId = Integer.parseInt( DataLoader.token );

        offset = DataLoader.nextToken( data , offset , (byte)',' );
        name = new String( DataLoader.token );

        offset = DataLoader.nextToken( data , offset , (byte)',' );
        int blockWidth = Integer.parseInt( DataLoader.token );
        offset = DataLoader.nextToken( data , offset , (byte)',' );
        int blockHeight = Integer.parseInt( DataLoader.token );

        // Turns each block size into its floor log2 shift: 16 becomes 4, and 24 also becomes 4. A
        // value of 1 or above 255 is left unchanged.
        for( int i = 1; i < 8; i++ ){
            if( blockWidth>>i == 1 )
            blockWidth = i;
        if( blockHeight>>i == 1 )
            blockHeight = i;
        }

        offset = DataLoader.nextToken( data , offset , (byte)',' );
        colorTheme = Integer.parseInt( DataLoader.token , 16 );

        offset = DataLoader.nextToken( data , offset , (byte)',' );
        timeLimit = Integer.parseInt( DataLoader.token );

        offset = DataLoader.nextToken( data , offset , (byte)';' );
        parTime = Integer.parseInt( DataLoader.token );

        // Must be zeroed before the layers are parsed, because parseLayer raises it to the highest
        // tile index seen in any layer.
        imageCount = 0;

        // Three tile layers follow the metadata block.
        mainMap = parseLayer( data , offset , blockWidth , blockHeight );
        // parseLayer does not return its end offset, so the caller skips past that layer's closing
        // brace here.
        offset = DataLoader.nextToken( data , offset , (byte)'}' );
        altMap = parseLayer( data , offset , blockWidth , blockHeight );
        offset = DataLoader.nextToken( data , offset , (byte)'}' );
        extraMap = parseLayer( data , offset , blockWidth , blockHeight );

        // Two extra assets are loaded after the image list.
        Game.taskQueue.doneCount++;
        imageCount++;
        Game.taskQueue.taskCount += imageCount+2;
        Image array[] = new Image[ imageCount+2 ];

        String imageDir = "/levels/";
        String imgBuf="levelimg " + levelId + " ";

        // Prefer packaged level images when the resource bundle exists.
        int i = 0;
        try{
            // On an exception, i keeps the number loaded so far; the embedded fallback runs only
            // when the very first image failed.
            for( i = 0; i < imageCount; i++ ){
                array[ i ] = Game.taskQueue.loadCachedImage(imageDir+levelId+"/" +i +".png",imgBuf+i);
                Game.taskQueue.doneCount++;
            }
        }catch(Exception e){}

        // If files were missing, fall back to the images embedded in the level data.
        if( i==0 ){
            // After '$', a relative offset leads to the image list. Each entry is "<length>;"
            // followed by that many bytes, and an empty length ends the list.
            offset = DataLoader.nextToken( data , offset , (byte)'$' );
            offset = DataLoader.nextToken( data , offset , (byte)';' );
            int currentOffset = offset + Integer.parseInt( DataLoader.token );
            i = 0;

            while( i < imageCount ){
                offset = DataLoader.nextToken( data , currentOffset , (byte)';' );
                if( DataLoader.token.length() == 0 )
                    break;
                int newOffset = Integer.parseInt( DataLoader.token );
                try{
                    array[ i ] = Game.taskQueue.createCachedImage( data ,  offset , newOffset,imgBuf+i );
                    currentOffset = offset + newOffset;
                    i++;
                }
                catch( Exception e ){
                    System.out.println("RMS image load failed");
                    break;
                }
            }
        }

        // Append the two star images after the level images.
        try{
            // Stars go at the last two slots, where GameScreen.stop looks for them, even when a
            // level image failed and left its slot null. A failure here is ignored and leaves
            // those slots null.
            array[ imageCount ] = Game.taskQueue.loadCachedImage("/menu/bluestars.png","bluestars");
            Game.taskQueue.doneCount++;
            array[ imageCount+1 ] = Game.taskQueue.loadCachedImage("/menu/pinkstars.png","pinkstars");
            Game.taskQueue.doneCount++;
        }catch( Exception e ){}

        // A layer with an empty grid is null and gets no images.
        if( mainMap != null ) mainMap.images = array;
        if( altMap != null ) altMap.images = array;
        if( extraMap != null ) extraMap.images = array;
    }

    // Parse one layer's grid size and flattened tile indices.
    public TileLayer parseLayer( byte[] data , int offset , int blockWidth , int blockHeight ){
        // Layer header is scrollShiftX,scrollShiftY,offsetX,offsetY,driftX,driftY, followed by the
        // tile grid in braces.
        offset = DataLoader.nextToken( data , offset , (byte)',' );
        int scrollShiftX = Integer.parseInt( DataLoader.token );
        offset = DataLoader.nextToken( data , offset , (byte)',' );
        int scrollShiftY = Integer.parseInt( DataLoader.token );
        offset = DataLoader.nextToken( data , offset , (byte)',' );
        int offsetX = Integer.parseInt( DataLoader.token );
        offset = DataLoader.nextToken( data , offset , (byte)',' );
        int offsetY = Integer.parseInt( DataLoader.token );
        offset = DataLoader.nextToken( data , offset , (byte)',' );
        int driftX = Integer.parseInt( DataLoader.token );
        offset = DataLoader.nextToken( data , offset , (byte)';' );
        int driftY = Integer.parseInt( DataLoader.token );

        offset = DataLoader.nextToken( data , offset , (byte)'{' );
        // The result is only peeked: offset stays at the grid start so the values are read again
        // below. An empty grid yields null.
        DataLoader.nextToken( data , offset , (byte)'}' );

        if( DataLoader.token.length() == 0 )
            return null;

        // Count columns of the first row and rows of the block so the grid can be sized exactly.
        String firstRow = DataLoader.token.substring( 0 , DataLoader.token.indexOf( ';' ) );
        int cidx = 0;
        int rows = 0;
        int columns = 0;

        while( ( cidx = firstRow.indexOf( ',' , cidx ) + 1 ) != 0 ){ columns++; }

        columns++;

        int ridx = 0;
        DataLoader.nextToken( data , offset , (byte)'}' );

        // Rows are the count of ';' in the grid, so every row, the last included, must end with
        // ';'.
        while( ( ridx = DataLoader.token.indexOf( ';' , ridx ) + 1 ) != 0 ){ rows++; }

        // An odd column or row count ends the whole application.
        if( columns%2 != 0 || rows%2 !=0 ){ System.out.println("LevelLoader: quadtree dimension error"); System.exit(1); }

        int array[][] = new int[ rows ][ columns ];

        int row = 0;
        int column;

        // Read the display value for every tile in the quadtree.
        while( row < rows ){
            column = 0;
            // Every column but the last ends with ','; the last one ends with ';'.
            while( column < columns-1 ){
                offset = DataLoader.nextToken( data , offset , (byte)',' );
                array[ row ][ column ] = Integer.parseInt( DataLoader.token );
                if( array[ row ][ column ] > imageCount )
                imageCount = array[ row ][ column ];
            column++;
            }
            offset = DataLoader.nextToken( data , offset , (byte)';' );
            array[ row ][ column ] = Integer.parseInt( DataLoader.token );
                if( array[ row ][ column ] > imageCount )
                imageCount = array[ row ][ column ];
            

            row++;
        }

        TileLayer tLayer = new TileLayer( blockWidth , blockHeight , scrollShiftX , scrollShiftY , offsetX , offsetY , driftX , driftY );
        tLayer.tiles = array;
        return tLayer;

    }
}
