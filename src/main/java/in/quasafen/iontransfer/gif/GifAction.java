package in.quasafen.iontransfer.gif;

/**
 * The Interface GifAction.
 */
public interface GifAction{
    
	/**
	 * Parse ok.
	 * @param parseStatus the parse status
	 * @param frameIndex the frame index
	 * @return true, if successful
	 */
	public boolean parseOk(boolean parseStatus, int frameIndex);

}
