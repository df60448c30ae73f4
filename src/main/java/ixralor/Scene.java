/*
 * Keeps a tile map as one byte per cell, loads it from a stream, answers wall-collision queries,
 * moves a viewport over it, animates pushed blocks and draws it. readData builds the grid, start
 * loads the eleven tile images, SetMapRect sets how many tiles fit the screen, and ScrollScene or
 * SetMapWndPos place the viewport that paint, paintMap and paintPushBox draw through. pushBox
 * checks and starts a push, and pushLoop is then called each frame until it returns false. While a
 * push runs, m_nPushBox holds the moving cell's index and m_nPushMpsX/Y its pixel position. When
 * two blocks of the same colour meet they turn into goods, which GetMapGoods reads and
 * DestoryGoods clears.
 */
package ixralor;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public class Scene {
	
	/**
	 * Row-major grid: cell (x, y) is at x+y*m_nWidth, so every index stays below
	 * m_nWidth*m_nHeight.
	 */
	private byte        m_SceneData[];
	/**
	 * Image handles: slot 0 is the plain wall, 1-5 the wall colours and 6-10 the goods; a handle
	 * of -1 is skipped when painting walls.
	 */
	private int         m_Image[];
	private CMainLoop	m_MainLoop = null;
	
	public int          m_nWidth;
	public int          m_nHeight;
	public final int    m_nTileWidth   = 16;
	public final int    m_nTileHeight  = 16;
	public int          m_nScrRows     = 0;
	public int          m_nScrCols     = 0;
	/**
	 * Pixel position of the viewport's top-left corner; m_nMapX/Y below give the tile holding that
	 * pixel.
	 */
	public int          m_nMpsX;
	public int          m_nMpsY;
	public int			m_nMapX;
	public int			m_nMapY;
	
	public final static byte GROUND = (byte)0x00;
	public final static byte WALL   = (byte)0x01;
	
	public final static byte NPCRESTORE = (byte)0x02;
	
	public final static byte WALL1 = (byte)0x05;
	public final static byte WALL2 = (byte)0x09;
	public final static byte WALL3 = (byte)0x0D;
	public final static byte WALL4 = (byte)0x11;
	public final static byte WALL5 = (byte)0x15;
	
	/**
	 * Goods values use only bits 5-7, so they can be ORed into a cell without touching its wall
	 * bits.
	 */
	public final static byte OBJ01 = (byte)0x40;
	public final static byte OBJ02 = (byte)0x60;
	public final static byte OBJ03 = (byte)0x80;
	public final static byte OBJ04 = (byte)0xA0;
	public final static byte OBJ05 = (byte)0xC0;
	
	/**
	 * Walls use the low bits and goods the top three, so WALL1-WALL5 and OBJ01-OBJ05 can share one
	 * cell byte. Every wall type has the WALL bit set. The NPCRESTORE bit lies outside both masks,
	 * so such a cell counts as ground for pushing and holds no goods.
	 */
	public final static byte WALLMASK = (byte)0x1D;
	public final static byte OBJMASK  = (byte)0xE0;
	
	/**
	 * 0xRRGGBB colour used to blank free tiles; readData replaces it.
	 */
	public int			m_nBkColor = 0xFFFFFF;
	
	/**
	 * Set when pushBox destroys a plain wall, so that paintPushBox blanks that tile once and then
	 * clears the flag.
	 */
	protected boolean   m_bPushBoxRepaint = false;
	/**
	 * Cell index of the block being pushed, or -1 when no push is running; paint draws this cell
	 * at m_nPushMpsX/Y instead of at its grid position.
	 */
	protected int       m_nPushBox = -1;
	/**
	 * Direction code: 0 up, 1 left, 2 down, 3 right.
	 */
	protected int       m_nPushDir = 0;
	
	/**
	 * Tile coordinates of the pushed block's current cell.
	 */
	protected int		m_nPushX = 0;
	protected int		m_nPushY = 0;
	
	/**
	 * Pixel top-left of the moving block, or of the wall tile that pushBox destroyed.
	 */
	protected int       m_nPushMpsX = 0;
	protected int       m_nPushMpsY = 0;
	
    public Scene(CMainLoop mainloop) {
    	m_MainLoop = mainloop;
    	
    	// One slot for each image index 0-10 used by the painting methods.
    	m_Image = new int[11];
    }
    
	/**
	 * Fills image slots 0-10 from "box0" to "box10"; call before any painting.
	 */
	void start() {
		for(int i=0;i<11;i++)
		{
			m_Image[i] = m_MainLoop.m_ImgLib.load("box"+i,1,1);
		}
	}
    
	/**
	 * Reads a header, then the grid as text rows, and always returns true, even after an
	 * IOException. Header bytes in order: width, height, NPC count, background red, green, blue,
	 * NPC total, and one ignored byte.
	 */
	public boolean readData(InputStream is) {
        int nData = 0;        
        try {
        	m_nWidth  = is.read();
        	m_nHeight = is.read();
        	
        	int nNpcCount = is.read();        	
        	// The three bytes are packed as 0xRRGGBB; for example 0x20, 0x40, 0x60 give 0x204060.
        	m_nBkColor = is.read()<<16 | is.read()<<8 | is.read(); 
        	m_MainLoop.m_nNpcTotal = is.read();
        	// SetNpcCount is called before the grid is read, because SetNpcPos fills spawn slots
        	// 0, 1, 2 in the order '%' appears.
        	m_MainLoop.SetNpcCount(nNpcCount);
        	int nNpc = 0;  // index of the next NPC spawn point
        	
        	// The stage colour byte is read and ignored, so the grid text starts at the right offset.
        	is.read();
        	// A new byte array is all zero, which is GROUND, so any cell the text leaves out stays
        	// free.
        	m_SceneData = new byte[m_nWidth*m_nHeight];
        	
        	int x = 0;
        	int y = 0; 
        	while( (nData = is.read()) != -1) {
                switch(nData) {
                // A newline starts the next row; x returns to 0 no matter how many characters the
                // last row had.
                case '\n':
                    x=0;
                    y++;
                    break;
                
                case '1':
                	m_SceneData[x+y*m_nWidth] = WALL1; 
                    x++;
                    break;
                    
                case '2':
                	m_SceneData[x+y*m_nWidth] = WALL2;
                	x++;
                    break;
                    
                case '3':
                	m_SceneData[x+y*m_nWidth] = WALL3;
                	x++;
                    break;
                    
                case '4':
                	m_SceneData[x+y*m_nWidth] = WALL4;
                	x++;
                	break;
                	
                case '5':
                	m_SceneData[x+y*m_nWidth] = WALL5;
                	x++;
                	break;
                	
                case '%':
                	m_SceneData[x+y*m_nWidth] = NPCRESTORE;
                    m_MainLoop.SetNpcPos(nNpc,x,y);
                    nNpc++;
                    x++;
                    break;
                    
                case '#':
                	m_SceneData[x+y*m_nWidth] = WALL;
                	x++;
                	break;
                    
                // Any other character leaves the cell as ground and only moves on one column.
                default:
                    x++;
                    break;
                }
        	}
        } catch (IOException e) {
            e.printStackTrace();
        }
        return true;
	}
	
	/**
	 * Puts the given pixel point at the screen centre, then clamps the viewport to the map.
	 * Example: a 176-pixel-wide screen, a 20-tile (320-pixel) map and centerx 300 give 300-88=212;
	 * since 212+176 is at least 320, the result is 144.
	 */
	public void ScrollScene(int centerx, int centery) {
		int mpsxmax = m_nWidth*m_nTileWidth;
		int mpsymax = m_nHeight*m_nTileHeight;
		int nOldMpsX = m_nMpsX;
		int nOldMpsY = m_nMpsY;
		
		m_nMpsX = centerx - m_MainLoop.m_nScrWidth/2;
		m_nMpsY = centery - m_MainLoop.m_nScrHeight/2;
		
		if( (m_nMpsX + m_MainLoop.m_nScrWidth) >= mpsxmax ) {
			m_nMpsX = mpsxmax - m_MainLoop.m_nScrWidth;
		}
		
		// This check comes after the right-edge clamp, so a map narrower than the screen is pinned
		// to 0 rather than going negative.
		if( m_nMpsX < 0 ) {
			m_nMpsX = 0;
		}
		
		if( (m_nMpsY + m_MainLoop.m_nScrHeight) >= mpsymax ) {
			m_nMpsY = mpsymax - m_MainLoop.m_nScrHeight;
		}
		
		if( m_nMpsY < 0 ) {
			m_nMpsY = 0;
		}
		
		m_nMapX = m_nMpsX/m_nTileWidth;
		m_nMapY = m_nMpsY/m_nTileHeight;
		
		// A full repaint is requested only when the viewport really moved.
		if( m_nMpsX != nOldMpsX || m_nMpsY != nOldMpsY ) {
			m_MainLoop.SetFullRepaint();
		}
	}
	
	/**
	 * Counts the whole tiles that fit; note the order is height first, then width. For example,
	 * 200 by 176 gives 12 rows and 11 columns.
	 */
	public void SetMapRect(int slheight, int slwidth) {
		m_nScrRows = slheight/m_nTileHeight;
		m_nScrCols = slwidth/m_nTileWidth;
	}
	
	/**
	 * Pixel form of isBarriarLineXMap: each coordinate is divided by the 16-pixel tile size first.
	 */
	public int isBarriarLineX(int mpsx1, int mpsx2, int mpsy) {
		int mapx1 = mpsx1/m_nTileWidth;
		int mapx2 = mpsx2/m_nTileWidth;
		int mapy = mpsy/m_nTileHeight;
		return isBarriarLineXMap(mapx1,mapx2,mapy);
	}
	
	/**
	 * Scans row mapy from mapx1 toward mapx2 and returns the last column before the first wall, or
	 * -1 if none is found. The start cell itself is never tested. Example: with a wall at column
	 * 7, going from 3 to 9 tests 4, 5 and 6, which are free, then 7, and returns 6.
	 */
	public int isBarriarLineXMap(int mapx1, int mapx2, int mapy) {
		boolean barriar = false;
		int posmax = 0;
		
		// A row below the map returns m_nHeight-1 at once, and this value is a row number, not a
		// column.
		if( mapy >= m_nHeight ) {
			posmax = m_nHeight - 1;
			return posmax; 
		}else {
			posmax = mapy;
		}
		
		// Both ends are clamped into 0..m_nWidth-1, so the scan never leaves the row.
		if( mapx1 < 0 ) {
			mapx1 = 0;
		}else if( mapx1 >= m_nWidth ) {
			mapx1 = m_nWidth-1;
		}
		
		if( mapx2 < 0 ) {
			mapx2 = 0;
		}else if( mapx2 >= m_nWidth ) {
			mapx2 = m_nWidth-1;
		}
		
		if( mapx1 < mapx2 ) {
			int step = mapx2-mapx1;
			
			if( step == 0 ) {
				if( true == isBarriarMap(mapx2,mapy) ) {
					return mapx1;
				}else {
					return -1;
				}
			}else {
				int offset = mapx1+posmax*m_nWidth;
				int count = 0;
				
				while( count < step ) {
					// The offset is moved before each test, so the cells tested are mapx1+1
					// through mapx2.
					offset++;
					if( (m_SceneData[offset] & WALL) == WALL ) {
						barriar = true;
						break;
					}
					count++;
				}
				
				if( barriar ) {
					// count is the number of free cells passed before the wall, so this is the
					// farthest reachable column.
					return mapx1+count;
				}else {
					return -1;
				}
			}
		}else if( mapx1 > mapx2 ) {
			int step = mapx1-mapx2;
			
			if( step == 0 ) {
				if( true == isBarriarMap(mapx2,mapy) ) {
					return mapx1;
				}else {
					return -1;
				}
			}
			// The same scan going left; mapx1-count is the free column just right of the wall.
			int offset = mapx1+posmax*m_nWidth;
			int count = 0;
			
			while( count < step ) {
				offset--;
				if( (m_SceneData[offset] & WALL) == WALL ) {
					barriar = true;
					break;
				}
				count++;
			}
			
			if( barriar ) {
				return mapx1-count;
			}
			return -1;
		}else {
			// With equal ends, nothing is tested and the column is returned as it is.
			return mapx1;	
		}
	}
	
	/**
	 * Treats every cell outside the map as a barrier; inside the map, a cell is a barrier only
	 * when the WALL bit is set, so NPC spawn cells and goods are passable.
	 */
	public boolean isBarriarMap(int x,int y) {
		
		if( x >= m_nWidth ) {
			return true;
		}
		
		if( x < 0 ) {
			return true;
		}
		
		if( y < 0 ) {
			return true;
		}
		
		if( y >= m_nHeight ) {
			return true;
		}
		
		return ((m_SceneData[x+y*m_nWidth]&WALL)==WALL);
	}
	
	public int isBarriarLineY(int mpsy1, int mpsy2, int mpsx) {
		int mapy1 = mpsy1/m_nTileHeight;
		int mapy2 = mpsy2/m_nTileHeight;
		int mapx = mpsx/m_nTileWidth;
		return isBarriarLineYMap(mapy1,mapy2,mapx);
	}
	
	/**
	 * The column form of isBarriarLineXMap: it walks rows by adding or subtracting m_nWidth and
	 * returns the last free row before a wall, or -1. A column past the right edge returns
	 * m_nWidth-1 at once.
	 */
	public int isBarriarLineYMap(int mapy1, int mapy2, int mapx) {
		boolean barriar = false;
		int posmax = 0;
		int count = 0;
		int offset = 0;
		
		if( mapx >= m_nWidth ) {
			posmax = m_nWidth - 1;
			return posmax; 
		}else {
			posmax = mapx;
		}
		
		if( mapy1 < 0 ) {
			mapy1 = 0;
		}else if( mapy1 >= m_nHeight ) {
			mapy1 = m_nHeight-1;
		}
		
		if( mapy2 < 0 ) {
			mapy2 = 0;
		}else if( mapy2 >= m_nHeight ) {
			mapy2 = m_nHeight-1;
		}
		
		if( mapy1 < mapy2 ) {
			int step = mapy2-mapy1;
			
			if( step == 0 ) {
				if( true == isBarriarMap(posmax,mapy2) ) {
					return mapy1;
				}else {
					return -1;
				}
			}
			// The offset starts at mapy1 and is stepped before each test, so the start row is not
			// tested.
			offset = posmax+mapy1*m_nWidth;
			
			while( count < step ) {
				offset += m_nWidth;
				if( (m_SceneData[offset] & WALL) == WALL ) {
					barriar = true;
					break;
				}
				count++;
			}
			
			if( barriar ) {
				return mapy1+count;
			}else {
				return -1;
			}
		}else if( mapy1 > mapy2 ) {
			int step = mapy1-mapy2;
			
			if( step == 0 ) {
				if( true == isBarriarMap(posmax,mapy2) ) {
					return mapy1;
				}else {
					return -1;
				}
			}
			offset = posmax+mapy1*m_nWidth;
			
			while( count < step ) {
				offset -= m_nWidth;
				if( (m_SceneData[offset] & WALL) == WALL ) {
					barriar = true;
					break;
				}
				count++;
			}
			
			if( barriar ) {
				return mapy1-count;
			}
			return -1;
		}else {
			return mapy1;	
		}
	}
	
	/**
	 * Rectangle overlap test against the viewport; the bottom 12 pixels of the screen height do
	 * not count as visible.
	 */
	public boolean isVisible(int x, int y, int width, int height) {
		if( (x+width) > m_nMpsX && x < (m_nMpsX+m_MainLoop.m_nScrWidth) &&
			(y+height) > m_nMpsY && y < (m_nMpsY+m_MainLoop.m_nScrHeight-12) ) {
			return true;
		}
		return false;
	}
	
	/**
	 * Places the viewport directly, without clamping and without requesting a repaint, unlike
	 * ScrollScene.
	 */
	public void SetMapWndPos(int mpsx, int mpsy) {
		m_nMapX = mpsx/m_nTileWidth;
		m_nMapY = mpsy/m_nTileHeight;
		m_nMpsX = mpsx;
		m_nMpsY = mpsy;
	}
	
	/**
	 * Checks a push from the pusher's pixel position and returns true only when a block can start
	 * to slide; m_nPushX/Y end on the cell next to the pusher. Example: origin (48,32) with
	 * direction 3 gives block cell (4,2) and beyond cell (5,2). Plain walls are destroyed rather
	 * than moved, and coloured blocks merge into goods when they touch the same colour.
	 */
	public boolean pushBox(int originx, int originy, int direction) {
		m_nPushX = originx/m_nTileWidth;
		m_nPushY = originy/m_nTileHeight;
		
		int nextx = m_nPushX;
		int nexty = m_nPushY;
		
		// nextx/nexty is the cell beyond the block; it may be off the map, and the bounds test
		// further down handles that.
		switch( direction ) {
		case 0:
			{
				m_nPushY--;
				if( m_nPushY < 0 ) {
					return false;
				}
				nextx = m_nPushX;
				nexty = m_nPushY-1;
			}
			break;
		
		case 1:
			{
				m_nPushX--;
				if( m_nPushX < 0 ) {
					return false;
				}
				nextx = m_nPushX-1;
				nexty = m_nPushY;
			}
			break;
		
		case 2:
			{
				m_nPushY++;
				if( m_nPushY >= m_nHeight ) {
					return false;
				}
				nextx = m_nPushX;
				nexty = m_nPushY+1;
			}
			break;
		
		case 3:
			{
				m_nPushX++;
				if( m_nPushX >= m_nWidth ) {
					return false;
				}
				nextx = m_nPushX+1;
				nexty = m_nPushY;
			}
			break;
		
		default:
			return false;
		}
		
		int index = m_nPushX+m_nPushY*m_nWidth;
		byte b = m_SceneData[index];
		byte b1 = (byte)(b & WALLMASK);
		
		// The mask leaves out NPC and goods bits, so a cell with only those holds nothing to push.
		if( b1 == GROUND ) {
			return false;
		}
		
		// When nothing lies beyond the block, only a plain wall reacts: its wall bits are cleared
		// and its pixel position is kept for paintPushBox to blank.
		if( nextx < 0 || nextx >= m_nWidth || nexty < 0 || nexty >= m_nHeight ) {
			if( b1 == WALL ) {
				m_bPushBoxRepaint = true;
				m_SceneData[index] = (byte)(b&(~WALLMASK));
				m_nPushMpsX = m_nPushX*m_nTileWidth;
				m_nPushMpsY = m_nPushY*m_nTileHeight;
			}
			return false;
		}
		
		int nextindex = nextx+nexty*m_nWidth;
		byte next = m_SceneData[nextindex];
		// The beyond cell is blocked: a plain wall is destroyed, a coloured block of the same
		// colour merges, and in every case no slide starts.
		if( (next & WALL) == WALL ) {
			if( b1 == WALL ) {
				m_bPushBoxRepaint = true;
				m_SceneData[index] = (byte)(b&(~WALLMASK));
				m_nPushMpsX = m_nPushX*m_nTileWidth;
				m_nPushMpsY = m_nPushY*m_nTileHeight;
			}else {
				// next now holds only wall bits; merging needs the exact same colour value, for
				// example WALL3 against WALL3.
				next &= WALLMASK;
				if( next == b1 ) {
					m_MainLoop.SetFullRepaint();
					// The block's wall bits are cleared, and the beyond cell is overwritten with
					// goods of the matching colour, so all its other bits are lost.
					m_SceneData[index] = (byte)(b&(~WALLMASK));
					
					switch( b1 ) {
					case WALL1:
						m_SceneData[nextx+nexty*m_nWidth] = OBJ01;
						break;
					case WALL2:
						m_SceneData[nextx+nexty*m_nWidth] = OBJ02;
						break;
					case WALL3:
						m_SceneData[nextx+nexty*m_nWidth] = OBJ03;
						break;
					case WALL4:
						m_SceneData[nextx+nexty*m_nWidth] = OBJ04;
						break;
					case WALL5:
						m_SceneData[nextx+nexty*m_nWidth] = OBJ05;
						break;
					default:
						break;
					}
				}
			}
			return false;
		}else {
			// The beyond cell is free, so the push state is stored for pushLoop and paint; the
			// grid itself does not change until pushLoop moves the block.
			m_nPushMpsX = m_nPushX*m_nTileWidth;
			m_nPushMpsY = m_nPushY*m_nTileHeight;
			m_nPushDir = direction;
			m_nPushBox = index;
			return true;
		}
	}
	
	/**
	 * Returns only the goods bits (0x40..0xC0), or 0 when the cell is off the map or holds no
	 * goods.
	 */
	byte GetMapGoods(int x, int y) {
		if( x < 0 || y < 0 ) {
			return 0;
		}
		
		if( x >= m_nWidth || y >= m_nHeight ) {
			return 0;
		}
		
		return (byte)(m_SceneData[x+y*m_nWidth]&OBJMASK);
	}
	
	/**
	 * Clears only the goods bits, so any wall or NPC bits in the cell are kept; coordinates off
	 * the map are ignored.
	 */
	void DestoryGoods(int x, int y) {
		if( x < 0 || y < 0 ) {
			return;
		}
		
		if( x >= m_nWidth || y >= m_nHeight ) {
			return;
		}
		
		m_SceneData[x+y*m_nWidth] &= (~OBJMASK);
	}
	
	/**
	 * Advances the pushed block by one walk-speed step and returns true while it is still moving.
	 * Up and left test the cell being entered as soon as the block's top-left pixel crosses into
	 * it, while down and right test only after the block fully fills the next cell, and they then
	 * look one cell further on. Every stop sets m_nPushBox to -1 and calls CheckPushNpcDie for the
	 * cell where the block ends.
	 */
	public boolean pushLoop() {
		int nFinX = m_nPushX;
		int nFinY = m_nPushY;
		int nIndex = m_nPushBox;
		int nMpsX  = m_nPushMpsX;
		int nMpsY  = m_nPushMpsY;
		
		boolean bCheckCode = false;
		int nSpeed = m_MainLoop.GetWalkSpeed();
		switch(m_nPushDir) {
		case 0:  // up
			// Example: y=32 (row 2) at speed 4 gives 28, which is row 1, so the cell above is
			// checked on the very first step.
			nMpsY = m_nPushMpsY - nSpeed;
			if( nMpsY < 0 ) {
				m_MainLoop.CheckPushNpcDie(m_nPushX,m_nPushY);
				m_nPushBox = -1; 
				return false;
			}
			
			nFinY = nMpsY/m_nTileHeight;
			if( nFinY != m_nPushY ) {
				nIndex = m_nPushBox - m_nWidth;
				if( nFinY < 0 || nIndex < 0 ) {
					
					m_nPushBox = -1;
					m_MainLoop.CheckPushNpcDie(m_nPushX,m_nPushY);
					return false;
				}
				
				// A plain wall stops the block in its current cell; ground lets it move on; any
				// other colour ends the push, merging only when the colour matches.
				byte nNext = (byte)(m_SceneData[nIndex]&WALLMASK);
				if( nNext == WALL ) {
					m_nPushBox = -1;
					m_MainLoop.CheckPushNpcDie(m_nPushX,m_nPushY);
					return false;
				}else if( nNext == GROUND ) {
					bCheckCode = true;
				}else {
					byte nCur = (byte)(m_SceneData[m_nPushBox]&WALLMASK);
					if( nNext == nCur ) {
						// A merge clears the wall bits of both cells and ORs the goods into the
						// entered cell, so the moving block is gone.
						m_SceneData[m_nPushBox] &= (~WALLMASK);
						m_SceneData[nIndex] &= (~WALLMASK);
						switch( nCur ) {
						case WALL1:
							m_SceneData[nIndex] |= OBJ01;
							break;
						case WALL2:
							m_SceneData[nIndex] |= OBJ02;
							break;
						case WALL3:
							m_SceneData[nIndex] |= OBJ03;
							break;
						case WALL4:
							m_SceneData[nIndex] |= OBJ04;
							break;
						case WALL5:
							m_SceneData[nIndex] |= OBJ05;
							break;
						default:
							break;
						}
					}
					m_nPushBox = -1;
					m_MainLoop.CheckPushNpcDie(m_nPushX,m_nPushY);
					return false;
				}
			}
			break;
			
		case 1: // left
			
			// Left mirrors up, using index -1 in place of -m_nWidth.
			nMpsX = m_nPushMpsX - nSpeed;
			if( nMpsX < 0 ) {
				m_MainLoop.CheckPushNpcDie(m_nPushX,m_nPushY);
				m_nPushBox = -1;
				return false;
			}
			
			nFinX = nMpsX/m_nTileWidth;
			if( nFinX != m_nPushX ) {
				if( nFinX < 0 ) {
					m_nPushBox = -1;
					m_MainLoop.CheckPushNpcDie(m_nPushX,m_nPushY);
					return false;
				}
				nIndex = m_nPushBox - 1;
				byte nNext = (byte)(m_SceneData[nIndex]&WALLMASK);
				if( nNext == WALL ) {
					m_nPushBox = -1;
					m_MainLoop.CheckPushNpcDie(m_nPushX,m_nPushY);
					return false;
				}else if( nNext == GROUND ) {
					bCheckCode = true;
				}else {
					byte nCur = (byte)(m_SceneData[m_nPushBox]&WALLMASK);
					if( nNext == nCur ) {
						m_SceneData[m_nPushBox] &= (~WALLMASK);
						m_SceneData[nIndex] &= (~WALLMASK);
						switch( nCur ) {
						case WALL1:
							m_SceneData[nIndex] |= OBJ01;
							break;
						case WALL2:
							m_SceneData[nIndex] |= OBJ02;
							break;
						case WALL3:
							m_SceneData[nIndex] |= OBJ03;
							break;
						case WALL4:
							m_SceneData[nIndex] |= OBJ04;
							break;
						case WALL5:
							m_SceneData[nIndex] |= OBJ05;
							break;
						default:
							break;
						}
						
					}
					m_nPushBox = -1;
					m_MainLoop.CheckPushNpcDie(m_nPushX,m_nPushY);
					return false;
				}
			}
			
			break;
			
		case 2: // down
			// Example: y=32 at speed 4 stays in row 2 until y reaches 48, when nFinY becomes 3;
			// nIndex is that row, and the test looks at row 4.
			nMpsY = m_nPushMpsY + nSpeed;
			nFinY = nMpsY/m_nTileHeight;
			if( nFinY != m_nPushY ) {
				nIndex = m_nPushBox + m_nWidth;
				// The block is on the last row now, so its wall bits are ORed into nIndex and the
				// push ends there.
				if( (nFinY+1) >= m_nHeight ) { // reached the map edge
					byte nCur = (byte)(m_SceneData[m_nPushBox]&WALLMASK);
					m_SceneData[m_nPushBox] &= (~WALLMASK);
					m_SceneData[nIndex] |= nCur;
					m_nPushBox = -1;
					m_MainLoop.CheckPushNpcDie(m_nPushX,m_nPushY+1);
					return false;
				}else {
					byte nNext = (byte)(m_SceneData[nIndex+m_nWidth]&WALLMASK);
				
					// A wall ahead leaves the block settled in nIndex.
					if( nNext == WALL ) {
						byte nCur = (byte)(m_SceneData[m_nPushBox]&WALLMASK);
						m_SceneData[m_nPushBox] &= (~WALLMASK);
						m_SceneData[nIndex] |= nCur;
						m_nPushBox = -1;
						m_MainLoop.CheckPushNpcDie(m_nPushX,m_nPushY+1);
						return false;
					}else if( nNext == GROUND ) {
						bCheckCode = true;
					}else {
						byte nCur = (byte)(m_SceneData[m_nPushBox]&WALLMASK);
						// The source cell is cleared before the colour test, so on a match the
						// block vanishes and the cell beyond nIndex becomes goods; on a mismatch
						// the block settles in nIndex.
						m_SceneData[m_nPushBox] &= (~WALLMASK);
						if( nNext == nCur ) {
							m_nPushBox = nIndex + m_nWidth;
							m_SceneData[m_nPushBox] &= (~WALLMASK);
							switch( nCur ) {
							case WALL1:
								m_SceneData[m_nPushBox] |= OBJ01;
								break;
							case WALL2:
								m_SceneData[m_nPushBox] |= OBJ02;
								break;
							case WALL3:
								m_SceneData[m_nPushBox] |= OBJ03;
								break;
							case WALL4:
								m_SceneData[m_nPushBox] |= OBJ04;
								break;
							case WALL5:
								m_SceneData[m_nPushBox] |= OBJ05;
								break;
							default:
								break;
							}
							
						}else {
							m_SceneData[nIndex] |= nCur;
						}
						m_nPushBox = -1;
						m_MainLoop.CheckPushNpcDie(m_nPushX,m_nPushY+1);
						return false;
					}
				}
			}
			break;
			
		case 3: // right
			// Right mirrors down, with index steps of 1 in place of m_nWidth.
			nMpsX = m_nPushMpsX + nSpeed;
			nFinX = nMpsX/m_nTileWidth;
			if( nFinX != m_nPushX ) {
				nIndex = m_nPushBox + 1;
				
				if( (nFinX+1) >= m_nWidth ) { // reached the map edge
					byte nCur = (byte)(m_SceneData[m_nPushBox]&WALLMASK);
					m_SceneData[m_nPushBox] &= (~WALLMASK);
					m_SceneData[nIndex] |= nCur;
					m_nPushBox = -1;
					m_MainLoop.CheckPushNpcDie(m_nPushX+1,m_nPushY);
					return false;
				}else {
					byte nNext = (byte)(m_SceneData[nIndex+1]&WALLMASK);
					if( nNext == WALL ) {
						byte nCur = (byte)(m_SceneData[m_nPushBox]&WALLMASK);
						m_SceneData[m_nPushBox] &= (~WALLMASK);
						m_SceneData[nIndex] |= nCur;
						m_nPushBox = -1;
						m_MainLoop.CheckPushNpcDie(m_nPushX+1,m_nPushY);
						return false;
					}else if( nNext == GROUND ) {
						bCheckCode = true;
					}else {
						byte nCur = (byte)(m_SceneData[m_nPushBox]&WALLMASK);
						m_SceneData[m_nPushBox] &= (~WALLMASK);
						// Clearing m_nPushBox here, before the merge, is harmless, because the
						// merge writes to nIndex+1 directly.
						m_nPushBox = -1;
						if( nNext == nCur ) {
							m_SceneData[nIndex+1] &= (~WALLMASK);
							switch( nCur ) {
							case WALL1:
								m_SceneData[nIndex+1] |= OBJ01;
								break;
							case WALL2:
								m_SceneData[nIndex+1] |= OBJ02;
								break;
							case WALL3:
								m_SceneData[nIndex+1] |= OBJ03;
								break;
							case WALL4:
								m_SceneData[nIndex+1] |= OBJ04;
								break;
							case WALL5:
								m_SceneData[nIndex+1] |= OBJ05;
								break;
							default:
								break;
							}
							
						}else {
							m_SceneData[nIndex] |= nCur;
						}
						m_MainLoop.CheckPushNpcDie(m_nPushX+1,m_nPushY);
						return false;
					}
				}
			}
			break;
			
		default:
			return false;
		}
		
		// Moves the block's wall bits from the old cell into nIndex, updates its tile coordinates
		// and tells the main loop the block has entered a new cell.
		if( true == bCheckCode ) {
			if( m_nPushBox >= 0 ) {
				m_nPushX = nFinX;
				m_nPushY = nFinY;
				byte nCur = (byte)(m_SceneData[m_nPushBox]&WALLMASK);
				m_SceneData[m_nPushBox] &= (~WALLMASK);
				m_nPushBox = nIndex;
				
				m_SceneData[m_nPushBox] |= nCur;
				m_MainLoop.PushNpc(m_nPushX,m_nPushY,m_nPushDir);
			}
		}
		
		// The pixel position is stored only on paths that keep the push going; every stop returns
		// before this point.
		m_nPushMpsX = nMpsX;
		m_nPushMpsY = nMpsY;
		
		m_MainLoop.PushNpcLoop();
		
		// Keeps the viewport centred on the moving block.
		ScrollScene(m_nPushMpsX, m_nPushMpsY);
		
		return (m_nPushBox!=-1);
	}
	
	/**
	 * Draws the moving block at its pixel position, wall image first and then goods. With no push
	 * running, it only blanks a destroyed wall tile, and does so once.
	 */
	void paintPushBox(Graphics g) {
		int nIndex = 0;
		if( m_nPushBox == -1 ) {
			if( m_bPushBoxRepaint ) {
				g.setColor(m_nBkColor);
				g.fillRect(m_nPushMpsX-m_nMpsX, m_nPushMpsY-m_nMpsY,m_nTileWidth,m_nTileHeight);
				m_bPushBoxRepaint = false;
			}
			
			return;
		}
		
		// The same mapping as paint: wall colours 1-5 select slots 1-5, a plain wall slot 0, and
		// goods OBJ01..OBJ05 slots 6-10.
		byte byValue = m_SceneData[m_nPushBox];
		if( (byValue & WALL) == WALL ) {
			if( (byValue & WALLMASK) == WALL1 ) {
				nIndex = 1;
			}else if( (byValue & WALLMASK) == WALL2 ){
				nIndex = 2;
			}else if( (byValue & WALLMASK) == WALL3 ){
				nIndex = 3;
			}else if( (byValue &  WALLMASK) == WALL4 ){
				nIndex = 4;
			}else if( (byValue & WALLMASK) == WALL5 ) {
				nIndex = 5;
			}else {
				nIndex = 0;
			}
			
			if( m_Image[nIndex] != -1 ) {
				m_MainLoop.m_ImgLib.paint(g,m_Image[nIndex],m_nPushMpsX-m_nMpsX,m_nPushMpsY-m_nMpsY,0, 0);
			}
		}
		
		// goods layer
		byValue = (byte)(byValue & OBJMASK);
		if( byValue == GROUND ) {
			return;
		}
		
		if( byValue == OBJ01 ) {
			nIndex = 6;
		}else if( byValue == OBJ02 ){
			nIndex = 7;
		}else if( byValue == OBJ03 ){
			nIndex = 8;
		}else if( byValue == OBJ04 ){
			nIndex = 9;
		}else if( byValue == OBJ05 ) {
			nIndex = 10;
		}else {
			nIndex = 0;
		}
		
		if( m_Image[nIndex] != -1 ) {
			m_MainLoop.m_ImgLib.paint(g,m_Image[nIndex],m_nPushMpsX-m_nMpsX,m_nPushMpsY-m_nMpsY,0, 0);
		}
	}
    
	/**
	 * Redraws the single tile that holds the pixel (mpsx, mpsy); pixels outside the map are
	 * ignored. A wall with a loaded image is drawn and returns; otherwise the tile is filled with
	 * the background and any goods are drawn on top.
	 */
	public void paintMap(Graphics g, int mpsx, int mpsy) {
		
		int nIndex = 0;
		if( mpsx < 0 || mpsy < 0 ) {
			return;
		}
		
		if( mpsx >= m_nWidth*m_nTileWidth || mpsy >= m_nHeight*m_nTileHeight ) {
			return;
		}
		
		int tilex = mpsx/m_nTileWidth;
		int tiley = mpsy/m_nTileHeight;
		
		int nCharOffSet = tilex+(tiley)*m_nWidth;
		byte byValue = m_SceneData[nCharOffSet];
		if( (byValue & WALL) == WALL ) {
			if( (byValue & WALLMASK) == WALL1 ) {
				nIndex = 1;
			}else if( (byValue & WALLMASK) == WALL2 ){
				nIndex = 2;
			}else if( (byValue & WALLMASK) == WALL3 ){
				nIndex = 3;
			}else if( (byValue &  WALLMASK) == WALL4 ){
				nIndex = 4;
			}else if( (byValue & WALLMASK) == WALL5 ) {
				nIndex = 5;
			}else {
				nIndex = 0;
			}
			
			if( m_Image[nIndex] != -1 ) {
				int posx = tilex*m_nTileWidth-m_nMpsX;
				int posy = tiley*m_nTileHeight-m_nMpsY;
				
				m_MainLoop.m_ImgLib.paint(g,m_Image[nIndex],posx,posy,0, 0);
				return;
			}
		}
		
		// not a wall
		byValue = (byte)(byValue & OBJMASK);
		if( byValue != GROUND ) {
			if( byValue == OBJ01 ) {
				nIndex = 6;
			}else if( byValue == OBJ02 ){
				nIndex = 7;
			}else if( byValue == OBJ03 ){
				nIndex = 8;
			}else if( byValue == OBJ04 ){
				nIndex = 9;
			}else if( byValue == OBJ05 ) {
				nIndex = 10;
			}else {
				nIndex = 0;
			}
			
			int posx = mpsx-m_nMpsX;
			int posy = mpsy-m_nMpsY;
			
			// The fill uses the raw pixel position and the image the tile-aligned one; they
			// coincide only when mpsx and mpsy are multiples of 16.
			g.setColor(m_nBkColor);
			g.fillRect(posx,posy,m_nTileWidth,m_nTileHeight);
			if( m_Image[nIndex] != -1 ) {
				int charposx = tilex*m_nTileWidth;
				int charposy = tiley*m_nTileHeight;
				
				posx = charposx-m_nMpsX;
				posy = charposy-m_nMpsY;
				m_MainLoop.m_ImgLib.paint(g,m_Image[nIndex],posx,posy,0, 0);
			}
		}else {
			int posx = mpsx-m_nMpsX;
			int posy = mpsy-m_nMpsY;
			
			g.setColor(m_nBkColor);
			g.fillRect(posx,posy,m_nTileWidth,m_nTileHeight);
		}
	}
	
    /**
     * Draws every tile that overlaps the viewport, walls first and then goods in each cell; ground
     * cells are not filled here.
     */
    public void paint(Graphics g) {
    	// Two extra columns and rows cover the tiles that are only partly shown when the viewport
    	// is not on a tile boundary; the count is then cut off at the map edge.
    	int slxcount = m_nScrCols+2;
    	int slycount = m_nScrRows+2;
    	
    	if( (m_nMapX+slxcount) >= m_nWidth ) {
    		slxcount = m_nWidth-m_nMapX;
    	}
    	
    	if( (m_nMapY+slycount) >= m_nHeight ) {
    		slycount = m_nHeight-m_nMapY;
    	}
    	
    	int posx = 0;
    	int posy = 0;
    	int nIndex = 0;
    	// The negative sub-tile offset: for example, m_nMpsX=40 gives m_nMapX=2 and
    	// offsetx=32-40=-8.
    	int offsetx = m_nMapX*m_nTileWidth-m_nMpsX;
    	int offsety = m_nMapY*m_nTileHeight-m_nMpsY;
    	
    	int nCharOffSet = 0;
    	
    	for(int j=0;j<slycount;j++) {
    		for(int i=0;i<slxcount;i++) {
    			nCharOffSet = i+m_nMapX+ (m_nMapY+j)*m_nWidth; 
	    		byte byValue = m_SceneData[nCharOffSet];
	    		if( (byValue & WALL) == WALL ) {
	    			if( (byValue & WALLMASK) == WALL1 ) {
	    				nIndex = 1;
	    			}else if( (byValue & WALLMASK) == WALL2 ){
	    				nIndex = 2;
	    			}else if( (byValue & WALLMASK) == WALL3 ){
	    				nIndex = 3;
	    			}else if( (byValue &  WALLMASK) == WALL4 ){
	    				nIndex = 4;
	    			}else if( (byValue & WALLMASK) == WALL5 ) {
	    				nIndex = 5;
	    			}else {
	    				nIndex = 0;
	    			}
	    			
	    			if( m_Image[nIndex] != -1 ) {
	    				posx = offsetx+i*m_nTileWidth;
	    				posy = offsety+j*m_nTileHeight;
	    				
	    				// The pushed cell is drawn at the block's animated pixel position, so it
	    				// slides smoothly and does not jump from tile to tile.
	    				if( nCharOffSet == m_nPushBox ) {
	    					m_MainLoop.m_ImgLib.paint(g,m_Image[nIndex],m_nPushMpsX-m_nMpsX,m_nPushMpsY-m_nMpsY,0,0);
	    				}else {
	    					m_MainLoop.m_ImgLib.paint(g,m_Image[nIndex],posx,posy,0, 0);
	    				}
	    			}
	    		}
	    		
	    		// goods layer
	    		byValue = (byte)(byValue & OBJMASK);
	    		// Goods are drawn at the cell's grid position, even for the cell being pushed.
	    		if( byValue != GROUND ) {
		    		if( byValue == OBJ01 ) {
						nIndex = 6;
					}else if( byValue == OBJ02 ){
						nIndex = 7;
					}else if( byValue == OBJ03 ){
						nIndex = 8;
					}else if( byValue == OBJ04 ){
						nIndex = 9;
					}else if( byValue == OBJ05 ) {
						nIndex = 10;
					}else {
						nIndex = 0;
					}
					
		    		posx = offsetx+i*m_nTileWidth;
		    		posy = offsety+j*m_nTileHeight;
						
					m_MainLoop.m_ImgLib.paint(g,m_Image[nIndex],posx,posy,0, 0);
	    		}
    		}
    	}
    }
}
