package main;

import unnamed.GameCanvas;
import unnamed.GameCanvas2;
import unnamed.MidletBase;
import unnamed.ScreenManager;

public class BodyguardMIDlet extends MidletBase
{
	public static String leaderboardEnabled;
	public static String leaderboardUrl;
	public static String version;
	public static String logoEnabled;
	public static String jumpLogoEnabled;
	
	public static BodyguardMIDlet instance = null;
	
   /** Upsell enabled flag from the application properties */
   public static String upsellEnabled = "";
   
   /** Get more games Link */
   public static String moreGameUrl;
   
   public static boolean showMoreGames;
	
	/**
	    Instance of the main screen of the game.
	 */
	private GameCanvas2 screen;
	public boolean paused;
	
	public BodyguardMIDlet()
	{
		instance = this;
	}
	
	/**
	    Returns the instance of this Midlet
	 */
	public static BodyguardMIDlet getInstance()
	{
		return instance;
	}
	
	@Override
	public final void onStart()
	{
		// The first start builds the canvas and reads the properties; every later start only
		// resumes the existing screen.
		if (screen == null)
		{
			screen = new GameCanvas(this);
			leaderboardEnabled = getInstance().getProperty("LEADER_BOARD_ENABLE");
			leaderboardUrl = getInstance().getProperty("LEADERBOARD_URL");
			version = getProperty("MIDlet-Version");
			logoEnabled = getInstance().getProperty("Glu-Logo-Enabled");
			jumpLogoEnabled = getInstance().getProperty("JUMP_LOGO_ENABLE");
			upsellEnabled = getProperty("Glu-Upsell-Enabled");
			// A missing or empty property becomes "Invalid" so the equals checks below never run
			// on null.
			if (upsellEnabled == null || upsellEnabled.equals(""))
			{
				showMoreGames = false;
				upsellEnabled = "Invalid";//if upsellEnabled is not returning anything make it false.
			}
			moreGameUrl = getProperty("Glu-Upsell-URL");
			// More games shows only when a URL is present and the upsell flag is exactly "true" or
			// "TRUE"; any other spelling turns it off.
			if(moreGameUrl == null || moreGameUrl.equals("") || (!upsellEnabled.equals("true")
					&& !upsellEnabled.equals("TRUE")))
			{
				showMoreGames = false;
			}
			else
			{
				showMoreGames = true;
			}
			
			System.out.println("moreGameURL :  " + moreGameUrl + "  showGetMoreGames  : " + showMoreGames + "  Build.PLATFORM_REQUEST_SUPPORTED : true");
			
			ScreenManager.getInstance(this).show(screen);
		}
		else
			screen.resume();
	}
	
	@Override
	public final void onPause()
	{
		// Only the first pause suspends the screen and requests state 1; a repeated pause just
		// sleeps 500 ms.
		if (!paused)
		{
			screen.suspend();
			// request the paused state
			screen.requestState(1);
		}
		else // already paused: wait a bit before returning control
		{
			try
			{
				Thread.sleep(500);
			}
			catch (Exception ignored)
			{
			}
		}
	}
	
	@Override
	public final void onDestroy()
	{
		// request the quit state
		screen.requestState(3);
	}
}
