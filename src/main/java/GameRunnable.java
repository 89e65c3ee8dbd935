final class GameRunnable implements Runnable {
	
	public GameRunnable() {
		
	}
	
    /**
     * Holds no state, so every instance runs the same static call.
     */
    public final void run() {
	    GameCanvas.save();
	    
    }

}
