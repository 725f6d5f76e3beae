/*
 * Talks to a leaderboard server over HTTP. fetchMidn reads the player's id into the static
 * playerMidn. fetchLeaderboard sends that id with the gameid property and fills entries from a
 * '#'-separated reply, and submitScore sends a name and score. fetchMidn has to run first, since
 * the other two put playerMidn into their URLs. Each method reopens the shared conn and in fields
 * and reports its outcome as text in the static statusMessage, while progressMessage traces the
 * steps.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;

import main.BodyguardMIDlet;

public final class ScoreBoardClient {
	public String progressMessage;
	public String parseResult = null;
	public String[] rows = null;

	public HttpConnection conn = null;
	/**
	 * Static so the id read by fetchMidn is seen by every instance; until fetchMidn sets it,
	 * StringBuilder appends it to the URLs as the text null.
	 */
	public static String playerMidn;
	/**
	 * Number of rows parseRows read; fetchLeaderboard lowers it to the index of the first row that
	 * does not parse.
	 */
	public int entryCount;

	public String action = null;
	public InputStream in = null;
	public static String statusMessage = "";
	public ScoreEntry[] entries;

	/**
	 * One entry is made per leaderboard slot up front, so fetchLeaderboard only overwrites fields,
	 * and slots past the rows received keep their earlier values.
	 */
	public ScoreBoardClient(GameEngine engine) {
		entries = new ScoreEntry[HighScores.maxEntries];
		for (byte i = 0; i < HighScores.maxEntries; i++) {
			entries[i] = new ScoreEntry();
		}
	}

	/**
	 * Reads the trimmed text between successive '#' signs as rows and returns YES for a non-empty
	 * reply, NO for an empty one. Example: "#Ann,50#Bob,40#" gives rowStart 1, rows "Ann,50" and
	 * "Bob,40", entryCount 2 and YES. Text before the first '#' is skipped; with no '#' at all,
	 * rowStart is 0, no row is read and the result is still YES.
	 */
	private String parseRows(String resp) {
		int rowStart = -1, rowEnd = -1;
		int totalLength = 0;
		int rowcount = 0;
		String result;

		parseResult = null;
		rows = null;

		rowStart = resp.indexOf("#") + 1;
		totalLength = resp.length();

		entryCount = 0;

		if (totalLength > 0) {
			String text = resp;

			try {
				// Room for at most 10 rows; any rows after the 10th are left out.
				rows = new String[10];

				// The 35 in both indexOf calls is '#'.
				while ((rowcount < totalLength) && (rowcount < rows.length) && !(text.indexOf(35, rowStart) == -1)) {
					rowEnd = text.indexOf(35, rowStart);
					rows[rowcount] = text.substring(rowStart, rowEnd).trim();
					text = new StringBuilder(String.valueOf(text)).append(rows[rowcount]).toString();
					rowStart = rowEnd + 1;
					rowcount++;
					entryCount++;
				}
				return "YES";
			}
			catch (Exception e) {
			}

			// after a failed row the rest of the text is stored as the last row
			rows[rowcount] = text.substring(rowStart).trim();
			result = "YES";
		}
		else {
			result = "NO";
		}
		return result;
	}


	/**
	 * Fetches the player's MIDN from the server
	 */
	public final void fetchMidn() {
		String url = BodyguardMIDlet.instance.getProperty("MIDN_URL");

		try {
			if (!url.startsWith("http://") && !url.startsWith("https://")) {
				url = "http://" + url;
			}
			conn = (HttpConnection) ConnectionFactory.createConnection(url);
			progressMessage = "conn created";
		}
		catch (Exception exception) {
			ScoreBoardClient.statusMessage = "Connection Error.";
			return;
		}

		try {
			in = conn.openInputStream();
			// Bytes are read one at a time into a 128-byte buffer; a longer reply indexes past its
			// end, and the resulting exception is reported as a connection error.
			byte[] rawData = new byte[128];
			int chunkSize = 0;
			byte byteRead = (byte) in.read();
			rawData[chunkSize] = byteRead;
			while (byteRead != -1) {
				rawData[chunkSize] = byteRead;
				byteRead = (byte) in.read();
				// Appends each byte's decimal value, so progressMessage grows with every byte
				// read.
				progressMessage += byteRead;
				chunkSize++;
			}

			in.close();
			String playerMidnResponse = new String(rawData, 0, chunkSize);

			if (playerMidnResponse.equals("") || playerMidnResponse.length() <= 0)
				playerMidn = "";
			else {
				playerMidn = playerMidnResponse;
				// The id is the trimmed text after the first space; with no space, indexOf gives
				// -1, start is 0 and the whole reply is kept. Example: "OK 4711" gives "4711".
				int start = playerMidnResponse.indexOf(' ') + 1;
				int end = playerMidnResponse.length();
				playerMidn = playerMidnResponse.substring(start, end).trim();
			}
		}
		catch (IOException ioException) {
			ScoreBoardClient.statusMessage = "Connection Error.";
		}
		catch (Exception exception) {
			ScoreBoardClient.statusMessage = "Connection Error.";
		}
		finally {
			// Closing the connection also releases its stream when reading failed.
			conn.close();
		}
	}

	public final void fetchLeaderboard() {
		String url = "", midn = "", gameid = "";
		action = "ScoreBoard";
		progressMessage = "getting midn n gameid";
		midn = BodyguardMIDlet.instance.getProperty("midn");
		gameid = BodyguardMIDlet.instance.getProperty("gameid");
		progressMessage = "midn n gameid set";
		url = BodyguardMIDlet.instance.getProperty("LEADERBOARD_URL");
		// The query carries playerMidn from fetchMidn, so this call relies on fetchMidn having
		// run.
		url = new StringBuilder(String.valueOf(url)).append("?ac=").append(action).append("&midn=").append(playerMidn).append("&gameid=").append(gameid).toString();
		System.out.println("url..." + url);

		try {
			if (!url.startsWith("http://") && !url.startsWith("https://")) {
				url = "http://" + url;
			}
			conn = (HttpConnection) ConnectionFactory.createConnection(url);
			progressMessage = "conn created";
		}
		catch (Exception exception) {
			ScoreBoardClient.statusMessage = "Connection Error.";
			return;
		}

		try {
			in = conn.openInputStream();
			// Read as in fetchMidn, but into 256 bytes; a longer reply ends as Connection Error.
			byte[] rawData = new byte[256];
			int chunkSize = 0;
			byte byteRead = (byte) in.read();
			rawData[chunkSize] = byteRead;
			while (byteRead != -1) {
				rawData[chunkSize] = byteRead;
				byteRead = (byte) in.read();
				progressMessage += byteRead;
				chunkSize++;
			}

			in.close();
			String result = new String(rawData, 0, chunkSize);
			statusMessage = "";
			try {
				statusMessage = parseRows(result);
			}
			catch (Exception exception) {
				statusMessage = "Connection Error.";
			}
			finally {
				// parseResult mirrors the status, so the table below is filled only when parsing
				// answered YES.
				parseResult = statusMessage;
			}
		}
		catch (IOException ioException) {
			ScoreBoardClient.statusMessage = "Connection Error.";
		}
		catch (Exception exception) {
			ScoreBoardClient.statusMessage = "Connection Error.";
		}
		finally {
			// Closing the connection also releases its stream when reading failed.
			conn.close();
		}

		if (rows != null && parseResult.equals("YES")) {
			int limit = rows.length;

			// At most maxEntries rows are used, and never more than the 10 slots parseRows
			// allocates.
			if (limit >= HighScores.maxEntries) {
				limit = HighScores.maxEntries;
			}
			int index = 0;

			do {
				if (index >= limit) {
					break;
				}

				String row = rows[index];
				if (null == row) {
					break;
				}

				// A row without a comma gives comma = -1, and substring then throws; a row that does not
				// parse ends the table there.
				int comma = row.indexOf(",");
				try {
					// Example: "Ann, 50" gives playerName "Ann", and the text after the name and
					// comma, " 50", trims to points 50.
					entries[index].playerName = row.substring(0, comma).trim();
					entries[index].points = Integer.parseInt(row.substring(entries[index].playerName.length() + 1, row.length()).trim());
				}
				catch (RuntimeException exception) {
					entryCount = index;
					break;
				}
				index++;
			} while (true);
		}
	}

	public final void submitScore(String playerName, String score) {
		String url = "", midn = "", gameid = "";
		action = "SubmitScore";
		midn = ScoreBoardClient.playerMidn;
		gameid = BodyguardMIDlet.instance.getProperty("gameid");
		url = BodyguardMIDlet.instance.getProperty("LEADERBOARD_URL");
		url = new StringBuilder(String.valueOf(url)).append("?ac=").append(action).append("&midn=").
				append(midn).append("&gameid=").append(gameid).
				append("&name=").append(URLEncoder.encode(playerName)).append("&score=").append(score).toString();

		try {
			if (!url.startsWith("http://") && !url.startsWith("https://")) {
				url = "http://" + url;
			}
			conn = (HttpConnection) ConnectionFactory.createConnection(url);
			System.out.println("httpConnect done " + conn);
		}
		catch (Exception exception) {
			progressMessage = exception.getMessage();
			System.out.println(exception);
			exception.printStackTrace();
			return;
		}

		try {
			System.out.println("conn.getResponseCode() " + conn.getResponseMessage());
			// Only a 200 reply is read; up to 128 bytes are collected, stopping early at end of
			// stream.
			if (conn.getResponseCode() == 200) {
				in = conn.openInputStream();
				byte[] data = new byte[128];
				int total = 0;

				while (total < 128)
				{
					int len = in.read(data, total, 128 - total);
					if (len < 0) break;
					total += len;
				}

				in.close();
				String result = new String(data, 0, total);
				// Any NO in the reply means the score did not place; every other reply, an empty
				// one included, counts as a top-10 place.
				if (result.indexOf("NO") == -1)
					statusMessage = "You are among the top 10 Scoreres.";
				else
					statusMessage = "You are not among the top 10 Scoreres.";

			}
			else {
				progressMessage = "Response Not ok";
				statusMessage = "Connection failed, Please try again later.";
			}
		}
		catch (IOException ioException) {
			statusMessage = "Connection failed. Please try again later.";
		}
		finally {
			// Both are closed and set to null whatever happened above, so in and conn do not carry
			// a closed stream or connection into the next call.
			try {
				if (in != null) {
					in.close();
					in = null;
				}
			}
			catch (IOException exception) {
				progressMessage = exception.getMessage();
			}

			if (conn != null) {
				conn.close();
				conn = null;
			}
		}
	}
}
