/*
 * Wraps the MediaPlayerService exposed by MediaPlayerTask so that UI code can drive playback
 * without checking whether the service exists. Most calls first run updateMediaPlayerService,
 * which fetches the service lazily and caches it once found. While the service is absent, those
 * calls do nothing and return a neutral value: null, 0, false, an empty string or IDLE. Observer
 * registration goes straight to static methods on MediaPlayerService and needs no instance.
 * getElapsedTime and getProgress() use the cached field directly, without the lookup.
 */
package com.zalralor.mediaplayer;

import android.support.v4.media.session.MediaSessionCompat;
import android.util.Log;
import android.widget.SeekBar;

import com.zalralor.app_518.R;
import com.zalralor.constants.MediaPlayerStates;
import com.zalralor.devpackage.home.MediaPlayerTask;
import com.zalralor.models.DataRow;

import java.util.List;

public class MediaPlayerHelper {
    public static final String TAG = MediaPlayerHelper.class.getName();

    /**
     * Once set to a non-null service, this field is never cleared in this class.
     */
    private MediaPlayerService mediaPlayerService;

    public MediaSessionCompat.Token getMediaSessionToken() {
        if(mediaPlayerService != null) {
            return mediaPlayerService.getMediaSessionToken();
        } else {
            return null;
        }
    }

    /**
     * Tries the lookup at once. If no service exists yet, every guarded call retries it.
     */
    public MediaPlayerHelper() {
        updateMediaPlayerService();
    }

    public void registerObserver(IMediaPlayerObserver obs) {
        MediaPlayerService.registerObserver(obs); 
    }
    
    public void unRegisterObserver(IMediaPlayerObserver obs) {
        MediaPlayerService.unRegisterObserver(obs);
    }
    
    /**
     * Returns true only when a service is cached after the lookup.
     */
    private boolean updateMediaPlayerService() {
        if(mediaPlayerService == null) {
            mediaPlayerService = MediaPlayerTask.getMediaStreamer();
        }
        return mediaPlayerService != null;
    }

    void addPlaylist(List<DataRow> items) {
        if(updateMediaPlayerService())
            mediaPlayerService.addPlaylist(items);
    }

    void startStreaming() {
        if(updateMediaPlayerService())
            mediaPlayerService.startStreaming();
    }
    
    public void startStreaming(DataRow item) {
        if(updateMediaPlayerService())
            mediaPlayerService.startStreaming(item);
    }
    
    void pause() {
        if(updateMediaPlayerService())
            mediaPlayerService.pause();
    }
    
    void next() {
        Log.i(TAG, "--play next");
        if(updateMediaPlayerService()) {
            Log.i(TAG, "--play next - playNextItem");
            mediaPlayerService.playNextItem();
        }
    }
    
    public DataRow getCurrentPlayingItem() {
        if(updateMediaPlayerService()) {
            return mediaPlayerService.getCurrentPlayingItem(); 
        }
        return null;
     }
    
    /**
     * Returns 0 when there is no service or the playlist is null.
     */
    public int getPlaylistCount() {
        if(updateMediaPlayerService()) {
           List<DataRow> items = mediaPlayerService.getCurrentPlaylist();
           if(items != null)
               return items.size();
        }
        return 0;
     }

    String getCurrentTitle() {
        try {
            if(updateMediaPlayerService()) {
                // For an MPEG stream with a non-empty ShoutCast title, that title wins. Otherwise
                // the current item's K_TITLE is used. Any exception, such as a missing current
                // item, is logged and yields "".
                if(mediaPlayerService.getMpegStream() && !mediaPlayerService.getShoutCastSongTitle().isEmpty())
                    return mediaPlayerService.getShoutCastSongTitle();
                else
                    return mediaPlayerService.getCurrentPlayingItem().getValue(R.string.K_TITLE);
            }
        } catch(Exception e) {
            Log.w(TAG, "", e);
        } 
        return "";
     }

    int getProgress(int v) {
        // MPEG streams report 0 progress. Otherwise, or with no service, v is returned unchanged.
        if(updateMediaPlayerService()) {
            if(mediaPlayerService.getMpegStream())
                return 0;
        }
        return v;
     }

    public boolean isPlaying() {
        if(updateMediaPlayerService()) {
            return mediaPlayerService.isPlaying(); 
        }
        return false;
    }

    public boolean isPaused() {
        if(updateMediaPlayerService()) {
            return mediaPlayerService.isPaused();
        }
        return false;
    }
    
    public void playNextItem() {
        if(updateMediaPlayerService()) {
            mediaPlayerService.playNextItem();
        }
    }

    void seek(int pos) {
        if(updateMediaPlayerService()) {
            mediaPlayerService.seekTo(pos);
        }
    }
    
    public void seek(SeekBar seekBar) {
        // The seek happens only while playing and only to positions above 0, so a bar at 0 is
        // ignored.
        if(updateMediaPlayerService() && mediaPlayerService.isPlaying()) {
            int time = seekBar.getProgress();
            if(time > 0) {
                mediaPlayerService.seekTo(time);
            }
        }
    }

    MediaPlayerStates getPlayerState() { 
        if(updateMediaPlayerService()) {
            return mediaPlayerService.getPlayerState();
        }
        return MediaPlayerStates.IDLE;
    }

    public void togglePlay() {
        if(updateMediaPlayerService()) {
            // When paused, playback resumes. When idle, it starts streaming the current list. When
            // playing, it pauses. Any other non-playing state leaves the player untouched.
            if(!mediaPlayerService.isPlaying() && mediaPlayerService.getPlayerState() == MediaPlayerStates.PAUSED) {
                mediaPlayerService.resume();
            } else if(!mediaPlayerService.isPlaying() && mediaPlayerService.getPlayerState() == MediaPlayerStates.IDLE) {
                mediaPlayerService.startStreaming();
            } else if(mediaPlayerService.isPlaying()) {
                mediaPlayerService.pause();
            }
        }
    }

    String getElapsedTime() {
        return mediaPlayerService.getElapsedTime();
    }

    int getProgress() { 
        return mediaPlayerService.getProgress();
    }

    public boolean isStreamAlreadyPlaying(String guid) {
        DataRow currItem = getCurrentPlayingItem();

        if(currItem != null) {
            // True only when the current item's GUID is non-null and equals guid, so a null guid
            // yields false.
            return currItem.getValue(R.string.K_GUID) != null && currItem.getValue(R.string.K_GUID).equals(guid);
        } 
        return false;
    }
    
    public void startStreamingList(List<DataRow> list) {
        if(updateMediaPlayerService()) {
            mediaPlayerService.startStreamingList(list);
        }
    }
    
    public void rewindPlus() {
        if(updateMediaPlayerService()) {
            mediaPlayerService.rewindPlus(); 
        }
    }
    
    public void rewindMinus() {
        if(updateMediaPlayerService()) {
            mediaPlayerService.rewindMinus(); 
        }
    }
    
}
