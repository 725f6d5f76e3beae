/*
 * Runs scoreboard network work on a background thread and draws an animated "Connecting" screen
 * while it proceeds. The static command picks the job: 6 calls fetchMidn and fetchLeaderboard, and
 * 20 also submits the stored high score when a player midn came back. run and drawConnecting share
 * GameEngine.tickCount and ScoreBoardClient.statusMessage. run zeroes the tick and clears the
 * status, and each draw call advances the tick and ends the wait after 200 ticks or on a final
 * status.
 */
package unnamed;

public final class ConnectingThread extends ActionSlot implements Runnable
{
    public boolean connected;
    public int dotCount;
    public Thread worker;
    public GameEngine game;
    /**
     * run reads it once when the thread starts; values other than 6 and 20 make the thread end
     * without doing anything.
     */
    public static int command;
    public String dots;
    
    public ConnectingThread(final GameEngine game) {
        this.dots = ".";
        this.game = game;
    }
    
    public final void startWorker() {
        try {
            this.worker = new Thread(this);
            this.worker.start();
            // Clearing connected keeps drawConnecting waiting until one of its finish conditions
            // sets it again.
            this.connected = false;
        }
        catch (Exception ex) {}
    }
    
    @Override
    public final void run() {
        try {
            switch (ConnectingThread.command) {
                case 6: {
                    GameEngine.tickCount = 0;
                    ScoreBoardClient.statusMessage = "";
                    this.game.scoreBoard.fetchMidn();
                    this.game.scoreBoard.fetchLeaderboard();
                    break;
                }
                case 20: {
                    GameEngine.tickCount = 0;
                    this.game.scoreBoard.fetchMidn();
                    ScoreBoardClient.statusMessage = "";
                    // The score is only submitted when fetchMidn produced a non-empty playerMidn;
                    // the leaderboard is fetched either way.
                    if (ScoreBoardClient.playerMidn != null && ScoreBoardClient.playerMidn.length() > 0) {
                        this.game.scoreBoard.submitScore(GameEngine.highScores.name, "" + GameEngine.highScores.score);
                    }
                    this.game.scoreBoard.fetchLeaderboard();
                    break;
                }
            }
        }
        catch (Exception ex) {}
    }
    
    public final void drawConnecting(final GraphicsContext graphics) {
        try {
            // Dots grow by one per frame, from "." to five dots. At dotCount 4 five dots are
            // drawn, and on the next call dotCount 5 resets the text to one dot.
            if (this.dotCount > 4) {
                this.dotCount = 0;
                this.dots = ".";
            }
            GameCanvas.splash.setGlyphs(GameCanvas.titleFrames);
            GameCanvas.splash.drawString(graphics, "Connecting", GameEngine.screenWidth >> 1, (GameEngine.screenHeight >> 1) - 10, 17);
            // The dots start half the label's width right of centre, which places them just after
            // the centred "Connecting".
            GameCanvas.splash.drawString(graphics, "" + this.dots, (GameEngine.screenWidth >> 1) + (GameCanvas.splash.stringWidth("Connecting") >> 1), (GameEngine.screenHeight >> 1) - 10, 20);
            ++this.dotCount;
            ++GameEngine.tickCount;
            this.dots = this.dots.concat(".");
            // A YES, NO or "Connection Error." status ends the wait early, and tickCount 200 acts
            // as the timeout. Only game state 20 is moved on, to 17; in other states the caller
            // just sees connected.
            if (GameEngine.tickCount == 200 || ScoreBoardClient.statusMessage.equals("YES") || ScoreBoardClient.statusMessage.equals("NO") || ScoreBoardClient.statusMessage.equals("Connection Error.")) {
                this.dotCount = 0;
                this.connected = true;
                if (GameEngine.gameState == 20) {
                    GameEngine.gameState = 17;
                }
            }
            this.game.drawSoftKeys(-1, 1, graphics, false);
        }
        catch (Exception ex) {}
    }
}
