/*
 * Plays numbered sound tracks through MMAPI Player objects, each described by a row of
 * trackConfigs: column 0 picks the file in audioFiles, column 1 picks the MIME type, and column 2
 * equal to 1 marks the track as skipped. In multi-player mode the constructor creates and
 * prefetches a Player for every track up front. In single-player mode one Player is created on the
 * first play and rebuilt whenever another track is requested. play records currentIndex and
 * currentLoopCount, which stop, stopCurrent and replayIfLooping rely on later, and exceptions in
 * loading, playing and stopping are caught and printed.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class AudioPlayer {
    /**
     * Global switch checked by play on every call; tracks that are already playing are not stopped
     * when it turns false.
     */
    public static boolean soundEnabled = true;
    
    private String[] audioFiles = null;
    private int[][] trackConfigs = null;
    private boolean[] loopFlags = null;
    /**
     * Indexed by column 1 of a trackConfigs row.
     */
    private static final String[] MIME_TYPES = new String[] { "audio/midi", "audio/amr", "audio/mmf", "audio/x-wav" };
    
    public Player[] playerList = null;
    public Player currentPlayer = null;
    private boolean singlePlayerMode = false;
    
    /**
     * -1 means no track has played yet; play and stop ignore index -1.
     */
    public int currentIndex = -1;
    public int currentLoopCount = -1;
    /**
     * Read only when loadPlayer creates a Player, so a change applies only to players built
     * afterwards.
     */
    public static int volume = 100;
    
    public AudioPlayer(String[] files, int[][] configs, boolean[] loops, boolean single) {
	this.audioFiles = files;
	this.trackConfigs = configs;
	this.loopFlags = loops;
	this.singlePlayerMode = single;
	
	// In single-player mode nothing is loaded here; play creates the player lazily.
	if (!this.singlePlayerMode) {
	    loadAll();
	}
    }
    
    private final void loadAll() {
	try {
	    this.playerList = new Player[this.trackConfigs.length];
	    
	    for (int i = 0; i < this.trackConfigs.length; i++) {
		loadPlayer(i);
	    }
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }
    
    private final void loadPlayer(int index) {
	InputStream audioStream = null;
	try {
	    // Tracks flagged with 1 in column 2 are never loaded, and play and stop skip them too, so
	    // their playerList slot stays null.
	    if (this.trackConfigs[index][2] == 1) {
		return;
	    }
	    
	    audioStream = getClass().getResourceAsStream(this.audioFiles[this.trackConfigs[index][0]]);
	    // A missing resource leaves the slot null; in multi-player mode play then returns for that
	    // index.
	    if (audioStream == null) {
		return;
	    }
	    
	    if (!this.singlePlayerMode) {
		this.playerList[index] = Manager.createPlayer(audioStream, MIME_TYPES[this.trackConfigs[index][1]]);
		// realize and prefetch acquire the media resources ahead of start; the stream is closed in
		// finally only after these calls have read it.
		this.playerList[index].realize();
		this.playerList[index].prefetch();
		
		VolumeControl volumeControl = (VolumeControl)this.playerList[index].getControl("VolumeControl");
		volumeControl.setLevel(volume);
	    } else {
		this.currentPlayer = Manager.createPlayer(audioStream, MIME_TYPES[this.trackConfigs[index][1]]);
		this.currentPlayer.realize();
		this.currentPlayer.prefetch();
		
		VolumeControl volumeControl = (VolumeControl)this.currentPlayer.getControl("VolumeControl");
		volumeControl.setLevel(volume);
	    }
	    
	    System.gc();
	} catch (Exception e) {
	    e.printStackTrace();
	} finally {
	    try {
		if (audioStream != null) audioStream.close();
	    } catch (Exception e) {
		e.printStackTrace();
	    }
	}
    }
    
    public final void play(int index, int loopCount) {
	if (!GameCanvas.startupSoundPrompt) {
	    return;
	}
	
	try {
	    if (!soundEnabled) return;
	    if (index == -1) return;
	    if (this.trackConfigs[index][2] == 1) return;
	    
	    if (!this.singlePlayerMode) {
		if (this.playerList[index] == null) return;
		
		if (index != this.currentIndex && this.currentIndex != -1) {
		    stop(this.currentIndex);
		}
		
		// 400 is Player.STARTED: a track that is already running is left alone rather than
		// restarted, and the new loopCount is not applied.
		if (this.playerList[index].getState() != 400) {
		    this.playerList[index].prefetch();
		    this.playerList[index].setLoopCount(loopCount);
		    this.playerList[index].start();
		}
	    } else {
		if (this.currentPlayer == null) {
		    // The first play in single mode builds the player for the requested index; switching
		    // to another index releases the old player and loads the new one through reload.
		    loadPlayer(index);
		} else if (index != this.currentIndex && this.currentIndex != -1) {
		    reload(index);
		}
		
		if (this.currentPlayer.getState() != 400) {
		    this.currentPlayer.prefetch();
		    this.currentPlayer.setLoopCount(loopCount);
		    this.currentPlayer.start();
		}
	    }
	    
	    // Recorded even when the player was already started, so replayIfLooping repeats the latest
	    // request.
	    this.currentIndex = index;
	    this.currentLoopCount = loopCount;
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }
    
    public final void stopCurrent() {
	stop(this.currentIndex);
    }
    
    public final void stop(int index) {
	try {
	    if (index == -1) return;
	    if (this.trackConfigs[index][2] == 1) return;
	    
	    if (this.singlePlayerMode) {
		if (this.currentPlayer == null) return;
		// In single mode the one player is stopped whatever index is passed, provided the index
		// gets past the checks above.
		if (this.currentPlayer.getState() == 400) {
		    this.currentPlayer.stop();
		}
	    } else {
		if (this.playerList == null) return;
		if (this.playerList[index] != null && this.playerList[index].getState() == 400) {
		    this.playerList[index].stop();
		}
	    }
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }
    
    public final void reload(int index) {
	try {
	    release(index);
	    loadPlayer(index);
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }
    
    private final void release(int index) {
	try {
	    stop(index);
	    
	    if (this.singlePlayerMode) {
		if (this.currentPlayer != null) {
		    // deallocate then close frees the player's media resources; the null tells play that a
		    // new player must be built.
		    this.currentPlayer.deallocate();
		    this.currentPlayer.close();
		    this.currentPlayer = null;
		}
	    } else {
		if (this.playerList[index] != null) {
		    this.playerList[index].deallocate();
		    this.playerList[index].close();
		    this.playerList[index] = null;
		}
	    }
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }
    
    public final void replayIfLooping() {
	try {
	    // Blocks the calling thread for one second before replaying.
	    Thread.sleep(1000L);
	} catch (Exception e) {
	    e.printStackTrace();
	}
	
	// Replays only tracks whose loopFlags entry is true, using the loop count from the last play
	// call.
	if (this.currentIndex != -1 && this.loopFlags[this.currentIndex]) {
	    play(this.currentIndex, this.currentLoopCount);
	}
    }
}
