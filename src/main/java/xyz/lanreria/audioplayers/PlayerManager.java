/*
 * Sets out what the app supplies to the playback service: the activity and media controller the
 * service uses, and a lookup from an id and mode to an AudioPlayer. The service reports play,
 * pause, skip and task removal back through the handle methods; fromMediaButton tells whether a
 * media button started the play or pause.
 */
package xyz.lanreria.audioplayers;

import android.app.Activity;
import android.support.v4.media.session.MediaControllerCompat;

/**
 * The app's side of the playback service, implemented by the library's caller and handed in
 * through AudioPlayerService.setPlayerManager.
 */
public interface PlayerManager {
   /** The activity that the session and the notification open; null while there is none. */
   Activity getActivity();

   /** The controller that headset and focus changes act through; may be null. */
   MediaControllerCompat getMediaController();

   AudioPlayer getPlayer(String playerId, String mode);

   void handlePlay(AudioPlayer player, boolean fromMediaButton);

   void handlePause(AudioPlayer player, boolean fromMediaButton);

   void handleSkipToNext(AudioPlayer player);

   void handleSkipToPrevious(AudioPlayer player);

   void handleTaskRemoved();
}
