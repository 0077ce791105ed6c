package in.quasafen.photoview.log;

/**
 * The Interface Logger.
 */
public interface Logger {

    /**
     * D.
     * @param tag the tag
     * @param msg the msg
     * @return the int
     */
    public int d(String tag, String msg);

    /**
     * D.
     * @param tag the tag
     * @param msg the msg
     * @param tr the tr
     * @return the int
     */
    public int d(String tag, String msg, Throwable tr);

    /**
     * E.
     * @param tag the tag
     * @param msg the msg
     * @return the int
     */
    public int e(String tag, String msg);

    /**
     * E.
     * @param tag the tag
     * @param msg the msg
     * @param tr the tr
     * @return the int
     */
    public int e(String tag, String msg, Throwable tr);

    /**
     * I.
     * @param tag the tag
     * @param msg the msg
     * @return the int
     */
    public int i(String tag, String msg);

    /**
     * I.
     * @param tag the tag
     * @param msg the msg
     * @param tr the tr
     * @return the int
     */
    public int i(String tag, String msg, Throwable tr);

    /**
     * V.
     * @param tag the tag
     * @param msg the msg
     * @return the int
     */
    public int v(String tag, String msg);

    /**
     * V.
     * @param tag the tag
     * @param msg the msg
     * @param tr the tr
     * @return the int
     */
    public int v(String tag, String msg, Throwable tr);

    /**
     * W.
     * @param tag the tag
     * @param msg the msg
     * @return the int
     */
    public int w(String tag, String msg);

    /**
     * W.
     * @param tag the tag
     * @param msg the msg
     * @param tr the tr
     * @return the int
     */
    public int w(String tag, String msg, Throwable tr);

}
