/**
 * Builds the community high score URL: the base URL with the score, the language and the
 * session's start time, first input time and input random value as query parameters.
 */
public final class ScoreUrlBuilder {

    /** The community URL (already resolved from the JAD); null when there is none. */
    public static String baseUrl;

    /** GameView.startTime of the session. */
    public static long startTime;

    /** GameView.firstInputTime: clock (truncated to int) of the first key press. */
    public static int firstInputTime;

    /** GameView.inputRandom: random value taken at the first key press. */
    public static int inputRandom;

    private ScoreUrlBuilder() {
    }

    /**
     * baseUrl + "?score=..&lang=..&start=..&input=..&rnd=..". The first parameter is joined with
     * '&' when baseUrl already has a query, and with nothing when it already ends in '?' or '&'.
     * Values are decimal numbers and a language code, so nothing is escaped. A null lang is left
     * empty; a null baseUrl gives null.
     */
    public static String build(int score, String lang) {
        if (baseUrl == null) {
            return null;
        }
        StringBuffer sb = new StringBuffer(baseUrl);
        // "/hs" becomes "/hs?score=", "/hs?a=1" becomes "/hs?a=1&score=", and "/hs?" is kept as it
        // is.
        if (baseUrl.indexOf('?') < 0) {
            sb.append('?');
        } else if (!baseUrl.endsWith("?") && !baseUrl.endsWith("&")) {
            sb.append('&');
        }
        sb.append("score=").append(score);
        sb.append("&lang=").append(lang == null ? "" : lang);
        // startTime is a long and the two input values are ints; all go out as decimal numbers,
        // possibly negative.
        sb.append("&start=").append(startTime);
        sb.append("&input=").append(firstInputTime);
        sb.append("&rnd=").append(inputRandom);
        return sb.toString();
    }
}
