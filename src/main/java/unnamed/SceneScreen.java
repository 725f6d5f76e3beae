/*
 * Runs the menu and information scenes, keeping the scene number in the static currentScene.
 * enterScene fills the shared ListMenu with the entries, icons and text for a scene. onKeySet
 * turns keys into scrolling, list moves, actions or advancing. handleSceneAction runs the selected
 * entry and then moves to the menu's target scene, while restart paints the background strips and
 * then the scene. resume(false) must reload images before enterScene, since the scene setup and
 * painting use them.
 */
package unnamed;

import main.BodyguardMIDlet;

/** This class handles the menu and information scenes */
public final class SceneScreen extends ActionSlot
{
	
	/** Current Scene */
	public static int				currentScene;
	
	/** Background image */
	public static GameImage			backImage;
	
	public static boolean			loaded;
	
	public static boolean			dirty;
	
	/** Previous scene */
	public int						previousScene;
	
	/**
	 * Cycled by the left/right keys only in scenes 5 and 13, wrapping within 0 to itemCount-1; for
	 * example, with itemCount 3, moving right from 2 gives 0.
	 */
	public int						selectedIndex;
	
	/** No of items cycled through with left/right */
	public int						itemCount;
	
	/** Image name, it is not used */
	public String					imageName			= null;
	
	/** Key sequence that activates the cheat */
	public int[]					cheatCode			= new int[]{ 10, 17, 19, 23, 25, 3 };
	
	/** code Input from key */
	public int[]					cheatInput			= new int[cheatCode.length];
	
	/** Environment to work on */
	public GameEngine				env;
	
	/** Reference to GameCanvas */
	public GameCanvas				app;
	
	/** List Item Manager */
	public ListMenu				sceneManager;
	
	/** Connection overlay */
	public ConnectingThread	overlay;
	
	/**
	 * Paints every 70 ms in a loop, builds the shared ListMenu and the ConnectingThread overlay,
	 * and sets menuStart to 0 so the first resume selects the first item. The ScoreBoardClient is
	 * created with env and not kept here.
	 */
	public SceneScreen()
	{
		String imageUrl = "http://203.0.113.10:8080/sample_app_java/240_320/slideshow/Babes/" + imageName + ".png";
		env = (GameEngine) getEngine();
		settings.delay = 70L;
		settings.loop = true;
		app = GameCanvas.instance;
		GameEngine.menuStart = 0;
		// initializeing List Item Manager with Items
		sceneManager = new ListMenu(env);
		new ScoreBoardClient(env);
		overlay = new ConnectingThread(env);
	}
	
	/**
	 * Records the previous scene and limits the list to 8 visible items in mode 0. Passing rebuild
	 * clears the scene's saved item state. It then fills the entries for the scene; numbers with
	 * no case only get this common setup.
	 */
	private void enterScene(int scene, boolean rebuild)
	{
		// -1 means go back to the root scene with a rebuild; zeroing currentScene first makes the
		// next line record 0 as the previous scene.
		if(scene == -1)
		{
			previousScene = 0;
			scene = currentScene = 0;
			rebuild = true;
		}
		previousScene = currentScene;
		currentScene = scene;
		// at most 8 visible items
		sceneManager.setMaxVisible(8);
		sceneManager.setMode(0);
		if(rebuild)
		{
			// Only a rebuild clears the scene's saved item state; re-entering with no rebuild keeps the
			// selection.
			sceneManager.items[scene].reset();
		}
		
		// Every scene number is handed to ConnectingThread.command before its entries are built.
		ConnectingThread.command = scene;
		switch(scene)
		{
			case 0:
			{
				if(BodyguardMIDlet.showMoreGames == true)
				{
					// With the extra item the root lists seven ids; icon slots not set below keep
					// the array default of 0.
					int itemsIds[] = { 14, 15, 19, 47, GameEngine.soundMenuId, 18, 24 };
					int icons[] = new int[7];
					icons[0] = -1;
					icons[1] = -1;
					icons[2] = 12;
					icons[5] = 14;
					icons[6] = 4;
					// The background Icon of Score Board Changes with its Status
					if(BodyguardMIDlet.leaderboardEnabled == null
							|| BodyguardMIDlet.leaderboardUrl == null
							|| BodyguardMIDlet.leaderboardUrl.equals(""))
					{
						icons[3] = 5;
					}
					else
					{
						if(BodyguardMIDlet.leaderboardEnabled.equals("true"))
						{
							icons[3] = 8;
						}
						else
						{
							icons[3] = 5;
						}
					}
					int length = itemsIds.length;
					// Every list scene calls layout before setEntriesWithIcons and setEntries,
					// with the same item count.
					sceneManager.layout(length);
					sceneManager.setEntriesWithIcons(scene, itemsIds, icons, 7, -1, length,
							-1, -1, -1, -1);
					sceneManager.setEntries(scene, itemsIds, length);
					app.showCommand((byte) 0);
				}
				else
				{
					int itemsIds[] = { 14, 15, 47, GameEngine.soundMenuId, 18, 24 };
					int icons[] = new int[6];
					icons[0] = -1;
					icons[1] = -1;
					icons[2] = 8;
					icons[4] = 14;
					icons[5] = 4;

					int length = itemsIds.length;
					sceneManager.layout(length);
					sceneManager.setEntriesWithIcons(scene, itemsIds, icons, 7, -1, length,
							-1, -1, -1, -1);
					sceneManager.setEntries(scene, itemsIds, length);
					app.showCommand((byte) 0);
				}
			
			}
				break;
			case 1:
			{
				// Commands are hidden only when arriving from the root scene.
				if(previousScene == 0)
				{
					app.hideCommands();
				}
				
				int itemsIds[] = { 22, 23, };
				int icons[] = { 2, 3 };
				int length = itemsIds.length;
				sceneManager.layout(length);
				sceneManager.setEntriesWithIcons(scene, itemsIds, icons, -1, -1,
						length, -1, 0, -1, 1);
				sceneManager.setEntries(scene, itemsIds, length);
			}
				break;
			case 2:
			{
				app.hideCommands();

				String text = GameCanvas.strings.getString(31);
				int lineCount = ((GameEngine.screenHeight - (GameEngine.headerHeight * 4)) / GameEngine.lineHeight) + 1;
				app.renderer.setText(text, lineCount, false);
				sceneManager.setEntriesWithIcons(scene, null, null, 22, -1, 0, -1, 14, -1, 1);
			}
				break;
			case 3:
			{
				app.hideCommands();
				String line1 = GameCanvas.strings.getString(34);
				String text = line1 + "\n" + GameCanvas.strings.getString(35)
						+ BodyguardMIDlet.version + "\n" + GameCanvas.strings.getString(36)
						+ "Sample Studio" + "\n" + GameCanvas.strings.getString(37);
				int lineCount = ((GameEngine.screenHeight - (GameEngine.headerHeight * 4)) / GameEngine.lineHeight) + 1;
				app.renderer.setText(text, lineCount, false);
				sceneManager.setEntriesWithIcons(scene, null, null, 23, -1, 0, -1, 14, -1, 1);
			}
				break;
			case 4:
			{
				app.hideCommands();
				GameCanvas.textBlock.layoutText(GameCanvas.splash,GameCanvas.strings.getString(30),GameEngine.screenWidth);
				ListMenu.titleHeight = GameCanvas.textBlock.getHeight();
				// Centres the title block above one line of height; for example, (320-16-64)>>1 =
				// 120.
				ListMenu.titleY = (GameEngine.screenHeight - GameEngine.lineHeight - ListMenu.titleHeight) >> 1;
				
				sceneManager.setEntriesWithIcons(scene, null, null, -1, -1,
						0, -1, 0, 2, 3);
			}
				
				break;
			case 5:
			{
				app.hideCommands();
				// Marked connected at once, so restart draws the high score table rather than the
				// connecting view.
				overlay.connected = true;
				if(BodyguardMIDlet.leaderboardEnabled != null)
				{
					if(BodyguardMIDlet.leaderboardEnabled.equals("true"))
						sceneManager.setEntriesWithIcons(scene, null, null, 54, -1, 0, -1,
								8, -1, 1);
					else
						sceneManager.setEntriesWithIcons(scene, null, null, 47, -1, 0, -1,
								0, -1, 1);
				}
				else
				{
					sceneManager.setEntriesWithIcons(scene, null, null, 47, -1, 0, -1,
							0, -1, 1);
				}
			}
				break;
			case 6:
			{
				app.hideCommands();
				sceneManager.setEntriesWithIcons(scene, null, null, 57, -1, 0, -1,
						8, -1, 1);
				// connected is not set here, so restart shows the connecting view until something
				// sets overlay.connected.
				overlay.startWorker();
			}
				break;
			case 14:
			{
				if(previousScene == 0)
				{
					app.hideCommands();
				}
				
				int itemsIds[] = { 22, 23, };
				int icons[] = { 2, 3 };
				int length = itemsIds.length;
				sceneManager.layout(length);
				sceneManager.setEntriesWithIcons(scene, itemsIds, icons, -1, -1,
						length, -1, 0, -1, 1);
				sceneManager.setEntries(scene, itemsIds, length);
			}
				break;
			case 7:
			{
				app.hideCommands();
				int itemsIds[] = { 25, 26 };
				int icons[] = { -1, -1 };
				int length = itemsIds.length;
				sceneManager.layout(length);
				sceneManager.setEntriesWithIcons(scene, itemsIds, icons, -1, -1,
						length, -1, 0, -1, 1);
				sceneManager.setEntries(scene, itemsIds, length);
			}
				
				break;
			case 8: // Sharing Options
			{
				app.hideCommands();
				
				int itemsIds[] = { 54, 57 };
				int icons[] = { 5, 6 };
				int length = itemsIds.length;
				sceneManager.layout(length);
				sceneManager.setEntriesWithIcons(scene, itemsIds, icons, 47, -1, length,
						-1, 0, -1, 1);
				sceneManager.setEntries(scene, itemsIds, length);
			}
				break;
			case 9:
			{
				GameCanvas.textBlock.layoutText(GameCanvas.splash,GameCanvas.strings.getString(13),GameEngine.screenWidth);
				ListMenu.titleHeight = GameCanvas.textBlock.getHeight();
				ListMenu.titleY = (GameEngine.screenHeight - GameEngine.lineHeight - ListMenu.titleHeight) >> 1;
				
				sceneManager.setEntriesWithIcons(scene, null, null, -1, 0, -1, 1, 1,
						2, 3);

			}
				break;
			case 10:
			{
				app.hideCommands();
				
				int itemsIds[] = { 67, 69, 68 };
				int icons[] = { -1, -1, -1 };
				int length = itemsIds.length;
				sceneManager.layout(length);
				sceneManager.setEntriesWithIcons(scene, itemsIds, icons, -1, -1,
						length, -1, 7, -1, 1);
				sceneManager.setEntries(scene, itemsIds, length);
			}
				break;
			case 12:
			{
				app.hideCommands();
				GameCanvas.textBlock.layoutText(GameCanvas.splash,GameCanvas.strings.getString(49),GameEngine.screenWidth);
				int h = GameCanvas.textBlock.getHeight();
				// The height stays local; unlike scenes 4 and 9, ListMenu.titleHeight is left
				// unchanged.
				ListMenu.titleY = (GameEngine.screenHeight - GameEngine.lineHeight - h) >> 1;
				
				sceneManager.setEntriesWithIcons(scene, null, null, 19, -1, 0, -1,
						0, 2, 3);
			}
				break;
			case 13:
			{
				app.hideCommands();
				sceneManager.setEntriesWithIcons(scene, null, null, 17, -1, 0, -1,
						0, -1, 1);
			}
				break;
			
			default:
				break;
		}
	}
	
	/**
	 * Runs when the root scene has no pending item, or in any other scene. If the scene has an
	 * extra target, it clears the overlay's connection and worker and enters that target without a
	 * rebuild, so its selection is kept.
	 */
	private void autoAdvance()
	{
		if(sceneManager.items[currentScene].pending == -1
				|| currentScene != 0)
		{
			if(sceneManager.hasExtra(currentScene))
			{
				GameEngine.tickCount = 0;
				overlay.connected = false;
				overlay.worker = null;
				enterScene(sceneManager.getExtra(currentScene), false);
			}
		}
	}
	
	/**
	 * Stores the selected slot in the scene's item state before acting on it. Each slot's
	 * startLine is matched against the item ids used in enterScene. Unless an action sets handled,
	 * the menu's secondary target is entered afterwards, with a rebuild only when the target
	 * differs from the current scene.
	 */
	private void handleSceneAction()
	{
		boolean handled = false;
		sceneManager.items[currentScene].selected = GameCanvas.selectedSlot;
		switch(currentScene)
		{
			case 4:
			{
				// Saves scores before pausing the app and requesting state 3.
				GameEngine.highScores.saveScores();
				BodyguardMIDlet.getInstance().paused = true;
				app.running = false;
				app.requestState(3);
			}
				break;
			case 1:
				if(sceneManager.slots[sceneManager.items[currentScene].selected].startLine != -1
						&& sceneManager.slots[sceneManager.items[currentScene].selected].startLine != -2)
				{
					switch(sceneManager.slots[sceneManager.items[currentScene].selected].startLine)
					{
						case 10:
						{
							// Swaps soundMenuId between 10 and 11, so the root and scene 1 lists
							// show the other sound entry the next time they are built.
							GameEngine.soundMenuId = 11;
							GameCanvas.menuActive = false;
							app.hideCommands();
						}
							break;
						case 11:
						{
							GameEngine.soundMenuId = 10;
							GameCanvas.menuActive = true;
							app.hideCommands();
							app.showCommand((byte) 4);
						}
							break;
						default:
							break;
					}
				}
				break;
			case 0:
				if(sceneManager.slots[sceneManager.items[currentScene].selected].startLine != -1
						&& sceneManager.slots[sceneManager.items[currentScene].selected].startLine != -2)
				{
					switch(sceneManager.slots[sceneManager.items[currentScene].selected].startLine)
					{
						case 10:
						{
							GameEngine.soundMenuId = 11;
							GameCanvas.menuActive = false;
							app.hideCommands();
						}
							break;
						case 11:
						{
							GameEngine.soundMenuId = 10;
							GameCanvas.menuActive = true;
							app.hideCommands();
							app.showCommand((byte) 4);
						}
							break;
						case 14:
						{
							// Item 14 starts from stage 0 with character 0. It leaves handled
							// false, so the scene target is still entered.
							GameEngine.currentStage = 0;
							GameEngine.lastAction = 2;
							switchTo(2, true);
							GameEngine.character = 0;
							app.hideCommands();
						}
							break;
						case 15:
						{
							// Item 15 sets stage 3, game state 16 and zeroed counters, and marks
							// the action handled so no menu scene is entered.
							GameEngine.currentStage = 3;
							GameEngine.pendingAction = 1;
							GameEngine.gameState = 16;
							GameEngine.frameCounter = 0;
							GameEngine.lastAction = 2;
							GameEngine.seed = 0;
							switchTo(2, true);
							app.hideCommands();
							handled = true;
						}
							break;
						default:
							break;
					}
				}
				break;
			case 7:
				if(sceneManager.slots[sceneManager.items[currentScene].selected].startLine != -1
						&& sceneManager.slots[sceneManager.items[currentScene].selected].startLine != -2)
				{
					if(sceneManager.slots[sceneManager.items[currentScene].selected].startLine == 25)
					{
						GameEngine.currentStage = 0;
						GameEngine.lastAction = 2;
						switchTo(2, true);
						GameEngine.character = 0;
					}
					else if(sceneManager.slots[sceneManager.items[currentScene].selected].startLine == 26
							&& !GameEngine.running)
					{
						GameEngine.currentStage = 0;
						GameEngine.lastAction = 2;
						switchTo(2, true);
						GameEngine.character = 1;
					}
				}
				break;
			case 10:
			{
				GameEngine.currentStage = 3;
				GameEngine.pendingAction = 1;
				GameEngine.gameState = 16;
				GameEngine.frameCounter = 0;
				GameEngine.lastAction = 2;
				GameEngine.seed = 0;
				
				System.out.println("SCore in Environment" + GameEngine.seed);
				switchTo(2, true);
				handled = true;
			}
				break;
			case 9:
			{
				// Saving after clearing stores the emptied table.
				GameEngine.highScores.clearScores();
				GameEngine.highScores.saveScores();
			}
				break;
			case 12:
			{
				// SceneTask runs on its own thread with this screen.
				new Thread(new SceneTask(this)).start();
			}
				break;
			
		}
		if(!handled)
		{
			if(sceneManager.hasSecondary(currentScene))
			{
				int target = sceneManager.getIcon(currentScene);
				enterScene(target, target != currentScene);
			}
		}
	}
	
	/**
	 * Shifts the last six keys left and appends the new one, then compares all six with cheatCode.
	 * A match only prints a message. The input starts as zeros, so six keys must arrive before any
	 * match.
	 */
	private void recordCheatKey(int key)
	{
		for(int i = 0; i < cheatCode.length - 1; i++)
		{
			cheatInput[i] = cheatInput[i + 1];
		}
		cheatInput[cheatCode.length - 1] = key;
		
		boolean activate = true;
		for(int i = 0; i < cheatCode.length; i++)
		{
			if(cheatCode[i] != cheatInput[i])
			{
				activate = false;
			}
		}
		if(activate)
		{
			System.out.println("cheat activated");
		}
	}
	
	@Override
	public final void onKeySet(int key)
	{
		recordCheatKey(key);
		
		// Key 15 acts as key 29, the advance key.
		if(key == 15)
		{
			key = 29;
		}
		switch(key)
		{
			case 1:
			case 18:
			{
				// Scenes 2, 3 and 11 show scrolling text, so up and down scroll the renderer
				// instead of moving the list.
				if(currentScene == 2 || currentScene == 3
						|| currentScene == 11)
				{
					app.renderer.scroll(true);
				}
				else
				{
					sceneManager.moveUp(currentScene);
				}
			}
				break;
			case 6:
			case 24:
			{
				if(currentScene == 2 || currentScene == 3
						|| currentScene == 11)
				{
					app.renderer.scroll(false);
				}
				else
				{
					sceneManager.moveDown(currentScene);
				}
			}
				break;
			case 21:
			{
				// Key 21 does nothing in scenes 9, 4 and 12, while key 27 acts in every scene.
				if(currentScene != 9 && currentScene != 4
						&& currentScene != 12)
				{
					handleSceneAction();
				}
			}
				break;
			case 27:
			{
				handleSceneAction();
			}
				break;
			case 29:
			{
				autoAdvance();
			}
				break;
			case 2:
			case 20:
			{
				switch(currentScene)
				{
					case 5:
					case 13:
					{
						if(selectedIndex < itemCount - 1)
						{
							selectedIndex++;
						}
						else
						{
							selectedIndex = 0;
						}
					}
						break;
					default:
						break;
				}
			}
				break;
			case 5:
			case 22:
			{
				switch(currentScene)
				{
					case 5:
					case 13:
					{
						if(selectedIndex > 0)
						{
							selectedIndex--;
						}
						else
						{
							selectedIndex = itemCount - 1;
						}
					}
						break;
					default:
						break;
				}
			}
				break;
			default:
				break;
		}
	}
	
	@Override
	public final void pause(boolean begin)
	{
		
	}
	
	/**
	 * Reloads resources when the screen is switched to rather than resumed. clearCache runs after
	 * backImage is fetched, so the background survives the clear. The selection is restored from
	 * menuStart after enterScene.
	 */
	@Override
	public final void resume(boolean resumed)
	{
		// Only a switch into this screen reloads; a plain resume keeps everything as it is.
		if(!resumed)
		{
			// Coming back from a game, the menus take taps again.
			GameEngine.lastAction = 1;
			if(backImage == null)
			{
				// backImage is static and fetched once, before clearCache, so the clear does not
				// drop it.
				backImage = RpResources.getImage(4099);
			}
			RpResources.clearCache();
			if(GameCanvas.titleFrames != null)
			{
				GameCanvas.titleFrames = null;
			}
			// The title frames are fetched again after the cache clear.
			GameCanvas.titleFrames = RpResources.getChunks(34816);
			sceneManager.allocate(8, 15);
			enterScene(currentScene, false);
			sceneManager.items[currentScene].selected = GameEngine.menuStart;
		}
	}
	
	@Override
	public final void restart(GraphicsContext g)
	{
		// Clears to black, then draws one row of backImage through a 1-pixel clip just below the
		// header, and another just above the footer. This forms two separator lines, after which
		// the full clip is restored for the scene.
		g.setColor(0x000000);
		g.fillRect(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
		g.setClip(0, GameEngine.headerHeight + 1, GameEngine.screenWidth, 1);
		GameCanvas2.drawImageAligned(g, backImage, 0,
				GameEngine.headerHeight, 20);
		g.setClip(0, GameEngine.screenHeight - GameEngine.headerHeight, GameEngine.screenWidth, 1);
		GameCanvas2.drawImageAligned(g, backImage, 0,
				GameEngine.screenHeight - GameEngine.headerHeight - 1, 20);
		g.setClip(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
		
		switch(currentScene)
		{
			case 5:
			{
				// Scenes 5 and 6 show the connecting view until overlay.connected is true, then
				// the high score table for that scene number.
				if(!overlay.connected)
				{
					overlay.drawConnecting(g);
					break;
				}
				else
				{
					GameEngine.highScores.drawHighScores(g, 5);
					break;
				}
			}
			case 6:
			{
				if(!overlay.connected)
				{
					overlay.drawConnecting(g);
					break;
				}
				else
				{
					GameEngine.highScores.drawHighScores(g, 6);
					break;
				}
			}
				
			case 0:
			case 7:
				sceneManager.paintItem(g, currentScene);
				break;
			default:
				sceneManager.paintItem(g, currentScene);
		}
		// Stores the scene just painted in GameEngine.highScore on every paint.
		GameEngine.highScore = currentScene;
	}
}
