/*
 * Keeps two tables of name/score pairs, one per mode index, and drives the screen where the player
 * types a name for a new score. initialize takes the score for the current character and starts
 * text entry. update then polls the inherited text input each frame and, once entry ends, hands
 * the name to addEntry, which inserts or replaces an entry, sorts descending and calls saveScores.
 * saveScores and loadScores share one record layout through GameCanvas's static write and read
 * cursors, with several GameEngine fields stored ahead of the name/score pairs, so the two must
 * change together. drawNameEntry (via render) and drawHighScores draw from this state, load their
 * images on first use, and drawHighScores also sets shared button positions and a flash counter.
 */
package unnamed;

import main.BodyguardMIDlet;

public final class HighScores extends TextInput
{

	// high score entries per mode
	public static int maxEntries = 10;
	/**
	 * Names longer than this make update move scrollOffset to the end of the text.
	 */
	public static int maxNameLength = 5;
	// set when a new entry was only stored locally
	public static boolean failed;
	/**
	 * Loaded from RpResources on the first draw that needs them and reused afterwards: the arrows
	 * in drawHighScores, the keypad and cursor in drawNameEntry.
	 */
	public GameImage rightArrow,
			 	     	 leftArrow,
			 	     	 upArrow,
			 	     	 downArrow,
			 	     	 keypadImage,
			 	     	 cursorImage;
	
	/**
	 * Replaced with a new ActionSlot on every initialize call.
	 */
	public ActionSlot navigator;
	/**
	 * The score offered for entry; initialize copies it from GameEngine.delays for the current
	 * character and update passes it to addEntry.
	 */
	public int score = 0;
	/**
	 * Copy of the typed text, refreshed from the inherited text on each frame with input and from
	 * result once entry ends.
	 */
	public String name;
	
	/**
	 * Indexed as entries[mode][rank], two modes by maxEntries ranks; a null slot is empty, and
	 * addEntry fills the first null slot it meets.
	 */
	private ScoreEntry[][] entries;
	private GameCanvas canvas;
	/**
	 * Set to the name length when the name exceeds maxNameLength, and reset to 0 with entry
	 * restarted when it runs past a shortened name.
	 */
	public int scrollOffset = 0;
	/**
	 * Incremented once for each of SceneScreen.loaded and SceneScreen.dirty that is set when
	 * drawHighScores runs; past 5, both flags and the count are reset.
	 */
	public int flashCount   = 0;
	/**
	 * Start of the current 1000 ms blink cycle that update uses to toggle the inherited finished
	 * flag, which drawNameEntry reads to draw the caret.
	 */
	private long lastBlinkTime;
	public  GameEngine engine;
	
	/**
	 * maxEntries is read here, so a later change to it does not resize the table of an existing
	 * instance; every slot starts null.
	 */
	public HighScores(GameCanvas canvas, GameEngine engine) {
		

		super(canvas);
		this.canvas = canvas;
		entries = new ScoreEntry[2][maxEntries];
		this.engine = engine;
	}
	
	/**
	 * The outline is drawn after the fill, in opaque black, so it sits on top of the filled area;
	 * round boxes use 25 by 25 corner arcs.
	 */
	private static void drawButton(GraphicsContext g, int x, int y, int width, int height, int color, boolean round)
    {
        g.setColor( color );
        
        if( round ) GameCanvas.fillRoundRect( g, x, y, width, height, 25, 25 );
        else        GameCanvas.fillRect( g, x, y, width, height );
        g.setColor( 0xff000000 );
        if( round ) GameCanvas.drawRoundRect( g, x, y, width, height, 25, 25 );
        else        GameCanvas.drawRect( g, x, y, width, height );
    }

	/**
	 * Walks the slots of one mode in order. If the first null slot comes before the end, the entry
	 * goes there and the loop stops. If the last slot is filled, the table is full: the new score
	 * replaces that slot only when it is higher, and gameState becomes 19 either way. Example: ten
	 * slots with the lowest at 300 and a new score of 450, so slot 9 becomes 450 and sortEntries
	 * then moves it up.
	 */
	private void addEntry( String name, int score, int mode ) {

		boolean changed = false;
		for( int i = 0; i < entries[mode].length; i++ ) {

			if( entries[mode][i] != null ) {
				if( i == entries[mode].length - 1 ) {

					if( entries[mode][i].points < score ) {
						
						entries[mode][i].playerName = name;
						entries[mode][i].points = score;
					}
					
					GameEngine.gameState = 19;
					changed = true;
				}
			} else {
				
				entries[mode][i] = new ScoreEntry();

				entries[mode][i].playerName = name;
				entries[mode][i].points = score;
				
				// A free slot was used: a leaderboardEnabled value of "true" moves on to state 19,
				// while a missing or other value returns to scene 5 and sets failed, which
				// drawHighScores reads to choose soft keys.
				if (BodyguardMIDlet.leaderboardEnabled != null){
						
						if(BodyguardMIDlet.leaderboardEnabled.equals("true"))
							GameEngine.gameState = 19;
						
						else{
							
							SceneScreen.currentScene = 5;
							GameEngine.menuStart        = 0;
							ActionSlot.switchTo( 1, true );
							failed = true;
						}
					
					} else {
						
						SceneScreen.currentScene = 5;
						GameEngine.menuStart        = 0;
						ActionSlot.switchTo( 1, true );
						failed = true;
					}
				
				changed = true;
				break;
			}
		}
		
		// The sort runs after either branch so that a replaced last slot moves to its proper rank
		// before saving.
		sortEntries( false, mode );
		if( changed ) saveScores();
	}
	
	/**
	 * Exchange sort: for each i, any later slot j that beats slot i (higher points when
	 * descending, lower when ascending) is swapped into i, so after pass i slot i holds the best
	 * of i to the end. Pairs involving a null slot are skipped, so null slots are never moved.
	 * Example descending [200,500,300]: i=0 swaps in 500 giving [500,200,300]; i=1 swaps 200 with
	 * 300 giving [500,300,200].
	 */
	private void sortEntries( boolean ascending, int mode ) {

		if( !ascending ) {
			
			for( int i = 0; i < entries[mode].length; i++ ) {
				for( int j = i + 1; j < entries[mode].length; j++ ) {
					if( entries[mode][i] != null && entries[mode][j] != null ) {
						
						if( entries[mode][i].points < entries[mode][j].points ) {
							
							ScoreEntry temp = entries[mode][i];
							entries[mode][i] = entries[mode][j];
							entries[mode][j] = temp;
							
						}
					}
				}
			}
			
		} else {
			
			for( int i = 0; i < entries[mode].length; i++ ) {
				for( int j = i + 1; j < entries[mode].length; j++ ) {
					if( entries[mode][i] != null && entries[mode][j] != null ) {
						
						if( entries[mode][i].points > entries[mode][j].points ) {
							
							ScoreEntry temp = entries[mode][i];
							entries[mode][i] = entries[mode][j];
							entries[mode][j] = temp;
							
						}
					}
				}
			}
		}
	}
	
	/**
	 * The panel is shifted up by 88 pixels for the boxes, text and keypad, and the translate is
	 * undone before the soft keys and cursor are drawn in unshifted screen coordinates.
	 */
	private void drawNameEntry( GraphicsContext g ) {
		
		g.translate(0, -(88));
		// Panel height is two text lines, four paddings and six markers, and top centres it; with
		// lineHeight 16, padding 4 and markerSize 5, height is 32+4+4+8+30 = 78 and top on a
		// 320-pixel screen is 121.
		int height = GameEngine.lineHeight * 2 + 
						   GameEngine.padding + 
						   GameEngine.padding + 
									 ( GameEngine.padding << 1 ) + 
									   ( ListMenu.markerSize * 6 );
		int top    = ( GameEngine.screenHeight - height ) >> 1;
		String scoreLabel = GameCanvas.strings.getString( 44 );
		String points    = score + "";
		String promptLabel = GameCanvas.strings.getString( 45 );
		String enterText   = name;
		String hintText  = GameCanvas.strings.getString( 39 );
		
		int scoreLabelY      = top + ListMenu.markerSize;
		int scoreY	   = scoreLabelY +  GameEngine.lineHeight;
		int promptY    = scoreY + GameEngine.padding + ( ListMenu.markerSize << 1 );
		int enterTextY     = promptY +  GameEngine.lineHeight + ( ListMenu.markerSize << 1 );
		int hintY    = enterTextY + ( GameEngine.padding << 1 ) + ListMenu.markerSize;
		
		GameCanvas.splash.setGlyphs( GameCanvas.titleFrames );
		// The name field is the width of five wide glyphs, centred; the typed text is drawn one
		// W-width to the left of nameFieldX.
		int nameFieldWidth = GameCanvas.splash.stringWidth( "XXXXX" );
		int nameFieldX = ( GameEngine.screenWidth - nameFieldWidth ) >> 1;
		
		// draw box for score
		drawButton( g, ListMenu.markerSize, 
					   scoreLabelY - ListMenu.markerSize, 
					   GameEngine.screenWidth - ( ListMenu.markerSize << 1 ), 
					   ( ListMenu.markerSize << 1 ) + GameEngine.lineHeight + GameEngine.padding, 
					   0x380577, false );
		
		// draw box for entry
		drawButton( g, ListMenu.markerSize, 
					   enterTextY - ListMenu.markerSize, 
					   GameEngine.screenWidth - ( ListMenu.markerSize << 1 ), 
					   ( ListMenu.markerSize << 1 ) + GameEngine.padding, 
					   0x380577, false );
		
		GameCanvas.splash.setGlyphs( GameCanvas.titleFrames );
		
		// anchors: 17 = top, horizontally centred; 20 = top, left
		GameCanvas.splash.drawString( g, 
			    					 scoreLabel, 
					   				 GameEngine.screenWidth >> 1, 
					   				 scoreLabelY,
					   				 17 
			   					   );
	    
		GameCanvas.splash.setGlyphs( GameCanvas.titleFrames );

		GameCanvas.splash.drawString( g, 
									 points, 
									 GameEngine.screenWidth >> 1, 
									 scoreY,
									 17 
								    );
		
		GameCanvas.splash.setGlyphs( GameCanvas.titleFrames );
		
		GameCanvas.splash.drawString( g, 
									 promptLabel, 
									 GameEngine.screenWidth >> 1, 
									 promptY,
									 17 
								    );
		

		GameCanvas.splash.setGlyphs( GameCanvas.titleFrames );
		
		GameCanvas.splash.drawString( g, 
									 enterText, 
									 nameFieldX - GameCanvas.splash.stringWidth( "W" ), 
									 enterTextY,
									 20 
								    );
		
		GameCanvas.splash.drawString( g, 
									 hintText, 
									 GameEngine.screenWidth >> 1, 
									 hintY,
									 17 
								    );
		
		// finished is the blink flag toggled by update; while it is set, a 2-pixel caret is drawn
		// at nameFieldX plus the width of the typed name.
		if( finished ) {
			
			g.setColor( 0x380577 );
			GameCanvas.fillRect( g, 
					           nameFieldX + GameCanvas.splash.stringWidth( name ), 
							   enterTextY, 
							   2, 
							   GameEngine.padding ); 
		}
		
		
		// Both images are loaded together on the first draw, and keypadImage alone decides whether
		// loading is needed.
		if(keypadImage == null){
			
			keypadImage = RpResources.getImage(35840);
			cursorImage = RpResources.getImage(35841);
		}
		
		GameCanvas2.drawImageAligned(g, keypadImage, GameEngine.screenWidth / 2, hintY + (keypadImage.getHeight() >> 1) - 50, 17);

		g.translate(0, (88));
		
		// The left soft key is offered only once at least one character has been typed; -1 leaves
		// that side empty.
		if (name.length() > 0)
			engine.drawSoftKeys(5, 7, g, false);
		else
			engine.drawSoftKeys(-1, 7, g, false);

		// When an action is pending, the cursor image marks that button using its stored position,
		// offset by 21 and 7 pixels.
		if (GameCanvas.actionPending) {

			GameCanvas2.drawImageAligned(
					g,
					cursorImage,
					GameCanvas.buttonX[GameCanvas.pendingAction] + 21,
					GameCanvas.buttonY[GameCanvas.pendingAction] + 7,
					17);

		}
	}
  
	
	/**
	 * Must run before update and render: it restarts the blink cycle with the caret visible, takes
	 * the score for GameEngine.character and restarts the inherited text input with empty text.
	 */
	public final void initialize() {

		lastBlinkTime = System.currentTimeMillis();
		finished = true;
		score   = GameEngine.delays[GameEngine.character];
		start( "" );
		navigator = new ActionSlot();
	}
	
	
	/**
	 * Reads record 1 through GameCanvas's shared cursor, so readPos is reset first. The order must
	 * match saveScores: two keyStates bytes, two keyBuffer bytes, six ints (delays, weights,
	 * timers), the running flag, then maxEntries name/score pairs for mode 0 followed by mode 1.
	 * With no record, existing entries are cleared but left in place.
	 */
	public final void loadScores(){
				
				GameCanvas.readPos = 0;
				GameCanvas.readBuffer = GameCanvas.readPersistedData(1);
				
				if (GameCanvas.readBuffer != null) {
					
					GameEngine.keyStates[0] = GameCanvas.readByte();
					GameEngine.keyStates[1] = GameCanvas.readByte();
					
					GameEngine.keyBuffer[0]    = GameCanvas.readByte();
					GameEngine.keyBuffer[1]    = GameCanvas.readByte();
					
					GameEngine.delays[0] = GameCanvas.readInt();
					GameEngine.delays[1] = GameCanvas.readInt();
					
					GameEngine.weights[0] = GameCanvas.readInt();
					GameEngine.weights[1] = GameCanvas.readInt();
					
					GameEngine.timers[0] = GameCanvas.readInt();
					GameEngine.timers[1] = GameCanvas.readInt();
					
					GameEngine.running = GameCanvas.readBoolean();
					
					System.out.println ("load.level11111111..load."+ GameEngine.keyStates[0]);
					System.out.println ("load.level.2222222222.load"+ GameEngine.keyStates[1]);
					System.out.println ("load.location..11111. load"+ GameEngine.keyBuffer[0]);
					System.out.println ("loadation.22222222..load" + GameEngine.keyBuffer[1]);
					System.out.println ("mafiaLockmafiaLock.score..." + GameEngine.running);
					
					for( int i = 0; i < 2; i++ ) {
			
						for( int j = 0; j < entries[i].length; j++ ) {
								
							String localName = GameCanvas.readString();
							int localScore = GameCanvas.readInt();
							
								// An empty saved name marks an empty slot, which stays null; a
								// slot already holding an entry in memory is kept and the saved
								// pair is discarded.
								if( !localName.equals( "" ) && entries[i][j] == null ){
									
									entries[i][j] = new ScoreEntry();
									entries[i][j].playerName = localName;
									entries[i][j].points = localScore;
									System.out.println( "loadgame.level..." + i +" "+ j +" "+entries[i][j].playerName +" "+entries[i][j].points);
								}	
						}
					}
										
				} else {
						
					System.out.println ("Unable to load");
					for( int i = 0; i < 2; i++ ) {
						
						for( int j = 0; j < entries[GameEngine.pendingAction].length; j++ ) {
							
							if( entries[i][j] != null ) entries[i][j].clear();
						}
					}
				}
	}
	
	/**
	 * True if GameEngine.soundOn is above 1 or if either mode has an entry in slot 0; only slot 0
	 * of each mode is checked.
	 */
	public final boolean hasScores() {

		boolean scores = GameEngine.soundOn > 1;
		
		for( int i = 0; i < 2; i++ ) {
			if( entries[i][0] != null ) scores = true;
		}
		return scores;
	}

	
	/**
	 * soundOn is reset to 1 so that hasScores afterwards depends only on the tables; each entry is
	 * cleared and then dropped to null, and nothing is written to storage here.
	 */
	public final void clearScores() {

		GameEngine.soundOn = 1;
		GameEngine.seed = 0;
		
		for( int i = 0; i < 2; i++ ) {
			
			for( int j = 0; j < entries[GameEngine.pendingAction].length; j++ ) {
				
				if( entries[i][j] != null ) entries[i][j].clear();
			}
		}

		for( int i = 0; i < 2; i++ ) {
			
			for( int j = 0; j < entries[i].length; j++ ) {
				
				if( entries[i][j] != null ) entries[i][j] = null;
			}
		}
	}

	

	/**
	 * Builds the record in a fresh 512-byte buffer from position 0, in the same field order
	 * loadScores reads.
	 */
	public final void saveScores(){
		
			GameCanvas.writePos = 0;
			GameCanvas.writeBuffer = new byte[512];
			
			GameCanvas.writeByte(GameEngine.keyStates[0]);
			GameCanvas.writeByte(GameEngine.keyStates[1]);
			
			GameCanvas.writeByte(GameEngine.keyBuffer[0]);
			GameCanvas.writeByte(GameEngine.keyBuffer[1]);
			
			GameCanvas.writeInt(GameEngine.delays[0]);
			GameCanvas.writeInt(GameEngine.delays[1]);
			
			GameCanvas.writeInt(GameEngine.weights[0]);
			GameCanvas.writeInt(GameEngine.weights[1]);
			
			GameCanvas.writeInt(GameEngine.timers[0]);
			GameCanvas.writeInt(GameEngine.timers[1]);
			
			GameCanvas.writeBoolean(GameEngine.running);
			
			System.out.println ("savegame.level11111111..save."+ GameEngine.keyStates[0]);
			System.out.println ("savegame.level.2222222222.save"+ GameEngine.keyStates[1]);
			System.out.println ("savegame.location..11111. save"+ GameEngine.keyBuffer[0]);
			System.out.println ("savegame.location.22222222..save" + GameEngine.keyBuffer[1]);
			System.out.println ("savegame.Score" + GameEngine.seed);

			
			for( int i = 0; i < 2; i++ ) {

				for( int j = 0; j < entries[i].length; j++ ) {
					
					if( entries[i][j] != null ) {
							GameCanvas.writeString( entries[i][j].playerName );
							GameCanvas.writeInt( entries[i][j].points );
							System.out.println( "loadgame.level..." + i +" "+ j +" "+entries[i][j].playerName +" "+entries[i][j].points);
						
					} else {
							
							// Null slots are written as an empty name and 0 so the record always
							// holds maxEntries pairs per mode, which loadScores reads as a fixed
							// count.
							GameCanvas.writeString( "" );
							GameCanvas.writeInt( 0 );
						}	
				}
			}
			
			// Stores into record 1, the same record loadScores reads.
			GameCanvas.savePersistedData(1, GameCanvas.writeBuffer);
	}
	
	/**
	 * Modes 5 and 13 show the local table for GameEngine.pendingAction, and modes 6 and 17 show
	 * the online scoreBoard. Each mode matches only with a set sequencer index: 1 for modes 5 and
	 * 6, 2 for modes 13 and 17. The columns are sized from sample strings and centred as one
	 * block: name width, a 15-space gap and score width.
	 */
	public final void drawHighScores(GraphicsContext g, int mode) {

		int halfWidth      = GameEngine.screenWidth >> 1;
		int halfHeight 	   = GameEngine.screenHeight >> 1;
		GameCanvas.splash.setGlyphs( GameCanvas.titleFrames );
		int titleHeight    = GameCanvas.splash.getHeight();
		int scoreTextY     = titleHeight + 10;
		GameCanvas.splash.setGlyphs( GameCanvas.titleFrames );
		int texth    	   = GameCanvas.splash.getHeight();
		int gapWidth  = GameCanvas.splash.stringWidth( "               " );
		int nameColumnWidth = GameCanvas.splash.stringWidth( "nadeo" );
		int scoreColumnWidth = GameCanvas.splash.stringWidth( "99999" );
		int totalWidth = nameColumnWidth + scoreColumnWidth + gapWidth;
		// Row i is drawn at top + texth * i, starting three text heights below scoreTextY.
		int top        = scoreTextY + texth + ( texth << 1 );
		int startX     = ( GameEngine.screenWidth - totalWidth ) >> 1;
		String title   = null;
          
		if( ( (mode == 5 && canvas.sequencer.getActiveIndex() == 1) || (mode == 13 && canvas.sequencer.getActiveIndex() == 2) )) {
			
			if( mode == 5 && canvas.sequencer.getActiveIndex() == 1) title = canvas.getString( 54 );
			else title  = canvas.getString( 54 );
			
		} else if( ( mode == 6 && canvas.sequencer.getActiveIndex() == 1 ) || ( mode == 17 && canvas.sequencer.getActiveIndex() == 2 ) ) {
			
			title  = canvas.getString( 57 );
		}
		
		GameCanvas.splash.setGlyphs( GameCanvas.menuFrames );
		// anchors: 17 = top, horizontally centred; 20 = top, left
		GameCanvas.splash.drawString( g, 
				 					 title, 
				 					 GameEngine.screenWidth >> 1, 
				 					 10,
				 					 17
				 				   );
	   
		if (!title.equals("leaderboard")){
			
			// The arrow buttons sit this far either side of the centre; a title 100 pixels wide
			// gives 68, so on a 240-pixel screen they are at x 52 and 188.
			int width = ( GameCanvas.splash.stringWidth( title ) >> 1 ) + 18;
			
			if(leftArrow == null)
				leftArrow = RpResources.getImage(34818);
			if(rightArrow == null)
				rightArrow = RpResources.getImage(34819);
			
			if (upArrow == null)
				upArrow = RpResources.getImage(34820);
			if (downArrow == null)
				downArrow = RpResources.getImage(34821);
			
			
			if( SceneScreen.loaded ) flashCount++;
			if( SceneScreen.dirty ) flashCount++;
			
			
			// The clip is reset to the whole screen before button positions are recorded for the
			// arrows.
			g.setClip( 0, 0, GameEngine.screenWidth, GameEngine.screenHeight );
			GameCanvas.buttonX[ GameCanvas.buttonTopLeft ] = ( GameEngine.screenWidth >> 1 ) - width;
			GameCanvas.buttonY[ GameCanvas.buttonTopLeft ] = ( leftArrow.getHeight()/2 ) + 10;
			GameCanvas.buttonX[ GameCanvas.buttonTopRight ] = ( GameEngine.screenWidth >> 1 ) + width;
			GameCanvas.buttonY[ GameCanvas.buttonTopRight ] = ( leftArrow.getHeight()/2 ) + 10;
			
			if( flashCount > 5 ) {
				
				SceneScreen.loaded = false;
				SceneScreen.dirty = false;
				flashCount    = 0;
			}
			
		
		}
		
		// column headers
		GameCanvas.splash.setGlyphs( GameCanvas.titleFrames );
		String nameText   = canvas.getString( 43 );
	   	int nameHeaderWidth = GameCanvas.splash.stringWidth( nameText );
	   	String scoreText  = canvas.getString( 50 );
	   	int scoreHeaderWidth = GameCanvas.splash.stringWidth( scoreText );
	   	int nameX         = startX + ( ( nameColumnWidth - nameHeaderWidth ) >> 1 );
	   	int scoreX 		  = startX + nameColumnWidth + gapWidth + ( ( scoreColumnWidth - scoreHeaderWidth ) >> 1 );
	   	GameCanvas.splash.drawString( g, 
				    				 nameText, 
				    				 nameX, 
				    				 scoreTextY + texth,
				    				 20 
				    				);
		GameCanvas.splash.drawString( g, 
				    				 scoreText, 
				    				 scoreX, 
				    				 scoreTextY + texth,
				    				 20 
				   				   );
		// The table is drawn only when the chosen source has data: slot 0 of the local table for
		// modes 5 and 13, a non-zero entryCount for modes 6 and 17. Otherwise the empty-table
		// branch below runs.
		if( ( mode != 5 && mode != 13 || entries[GameEngine.pendingAction][0] != null ) && ( mode != 6 && mode != 17 || engine.scoreBoard.entryCount != 0 ) ) {
			
			if( ( mode == 5 && canvas.sequencer.getActiveIndex() == 1 ) || ( mode == 13 && canvas.sequencer.getActiveIndex() == 2 ) ) {
				
				for( int i = 0; i < entries[GameEngine.pendingAction].length; i++ ) {
					if( entries[GameEngine.pendingAction][i] != null ) {
						GameCanvas.splash.setGlyphs( GameCanvas.titleFrames );
					   	GameCanvas.splash.drawString( g, 
					   								 entries[GameEngine.pendingAction][i].playerName, 
					   								 nameX + ( nameHeaderWidth >> 1 ), 
					   								 top + ( texth * i ),
					   								 17 
					   							   );
					   	// Scores are right-aligned by subtracting their own width from the right
					   	// edge of the block, while names are centred under the name header.
					   	scoreX = startX + totalWidth - GameCanvas.splash.stringWidth( entries[GameEngine.pendingAction][i].points + "" );
					   	
					   	GameCanvas.splash.drawString( g, 
					   								 entries[GameEngine.pendingAction][i].points + "", 
					   								 scoreX, 
					   								 top + ( texth * i ),
					   								 20 
					   							   );
					}
				}
				// In mode 13 the left soft key is offered only while pendingAction is 0; mode 5
				// picks the right key by whether the last entry set failed.
				if( mode == 13 ) {
					
					if( GameEngine.pendingAction == 0  ) {
						engine.drawSoftKeys( 6, 7 , g, false);
					 	
					} else {
						
						engine.drawSoftKeys(-1, 7 , g, false);
					}
				
					} else if( mode == 5 ) {
					
						if( failed ) {

							engine.drawSoftKeys(-1, 7 , g, false);
							 	
						} else {

							engine.drawSoftKeys(-1, 1 , g, false);
						}
					}
						
			} else if( ( mode == 6 && canvas.sequencer.getActiveIndex() == 1 ) || ( mode == 17 && canvas.sequencer.getActiveIndex() == 2 ) ) {
				
				// Online rows are drawn only when statusMessage is "YES"; any other message is
				// shown alone on a black screen.
				if( ScoreBoardClient.statusMessage.equals( "YES" ) ) {
						
					for( int i = 0; i < engine.scoreBoard.entries.length; i++ ) {
						
						// Rows at or past entryCount are skipped even if their array slot still
						// holds an entry.
						if( engine.scoreBoard.entries[i] != null && i < engine.scoreBoard.entryCount ) {
							GameCanvas.splash.setGlyphs( GameCanvas.titleFrames );
						   	GameCanvas.splash.drawString( g, 
						   								 engine.scoreBoard.entries[i].playerName, 
						   								 startX, 
						   								 top + ( texth * i ),
						   								 20 
						   							   );
						   	scoreX = startX + totalWidth - GameCanvas.splash.stringWidth( engine.scoreBoard.entries[i].points + "" );
						   	GameCanvas.splash.drawString( g, 
						   								 engine.scoreBoard.entries[i].points + "",
						   								 scoreX, 
						   								 top + ( texth * i ),
						   								 20 
						   							   );
						}
					}
					
					if( mode == 17 ) {

						engine.drawSoftKeys(-1, 7 , g, false);
						
					} else if( mode == 6 ) {

						engine.drawSoftKeys(-1, 1 , g, false);

					}
					
				 } else {
					 
				 	g.setColor( 0x000000 );
				 	g.fillRect( 0, 0, GameEngine.screenWidth, GameEngine.screenHeight );
				 	GameCanvas.splash.setGlyphs( GameCanvas.titleFrames );
				 	GameCanvas.splash.drawString( g, 
				 								 ScoreBoardClient.statusMessage, 
				 								 GameEngine.screenWidth >> 1, 
				 								 GameEngine.screenHeight >> 1,
				 								 17 
				 							   );
				 	engine.drawSoftKeys(-1, 7 , g, false);
				 }
				}
			} else {
				
			 // No rows to show: the string 48 message is used for the local modes, or for online
			 // modes whose status is "YES"; otherwise the status text is shown on black.
			 if( ( ScoreBoardClient.statusMessage.equals( "YES" ) && 
						( mode == 6 || mode == 17 ) ) || 
						mode == 5 || 
						mode == 13 ) {
				 
				GameCanvas.splash.setGlyphs( GameCanvas.titleFrames );
				top = halfHeight - GameCanvas.splash.getHeight();
				GameCanvas.splash.drawString( g, 
											 GameCanvas.strings.getString(48), 
											 halfWidth, 
											 top,
											 17 
											);
				if( mode == 5 || mode == 6 ) {

					if( failed ) {
						
						engine.drawSoftKeys(-1, 7 , g, false);
							
					 } else {
							
						engine.drawSoftKeys(-1, 1 , g, false);
					 }
					
				 } else {

					 engine.drawSoftKeys(7, -1 , g, false);
					}
				 
			 } else {
				 
				 g.setColor( 0x000000 );
				 g.fillRect( 0, 0, GameEngine.screenWidth, GameEngine.screenHeight );
				 
				 GameCanvas.splash.setGlyphs( GameCanvas.titleFrames );
				 GameCanvas.splash.drawString( g, 
											  ScoreBoardClient.statusMessage, 
											  GameEngine.screenWidth >> 1, 
 											  GameEngine.screenHeight >> 1,
											  17 
											 );
				 if( mode == 5 || mode == 6 ) {
					 
					 engine.drawSoftKeys(-1, 1 , g, false);
				 
				 } else {
					 engine.drawSoftKeys(-1, 7 , g, false);
					}
				} 
		   }
		}

	
	/**
	 * The name entry screen is the only view this draws; drawHighScores is called separately with
	 * a mode.
	 */
	public final void render( GraphicsContext g ) {
		drawNameEntry( g );
	}
	
	
	/**
	 * Text is read only on frames where pollInput reports input. Names longer than maxNameLength
	 * push scrollOffset to the end; once input ends, a non-empty name not starting with a space is
	 * trimmed and stored, anything else restarts entry.
	 */
	public final void update() {
		
		// Frames without input return here, so the blink toggle below also only advances on frames
		// where pollInput returns true.
		if (!pollInput()) return;
		name = text;
		if( name.length() > maxNameLength ) scrollOffset = name.length();
		else if( scrollOffset > name.length() ) {
			scrollOffset = 0;
			start( name );
		}

		if( !active ) {
			
			name = result;
			System.out.println(name);
			// A name starting with a space is rejected, so trim only removes trailing spaces: "BOB
			// " is stored as "BOB", while " BOB" restarts entry.
			if( !name.equals( "" ) && !( " " ).equals( name.charAt( 0 ) + "" ) ) {
				addEntry( name.trim(), score, GameEngine.character );
			} else start( "" );
		}
		
		
		 // The caret shows from the start of a cycle, hides after 500 ms, and shows again when the
		 // cycle restarts after 1000 ms.
		 if( ( System.currentTimeMillis() - lastBlinkTime ) > ( 500 ) && finished ) {

	     	finished = false;

	     } else if( ( System.currentTimeMillis() - lastBlinkTime ) > ( 1000 ) ) {

	     	lastBlinkTime = System.currentTimeMillis();
	        finished      = true;
	     }
	}
}
