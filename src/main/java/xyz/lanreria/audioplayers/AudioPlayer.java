/*
 * Wraps one MediaPlayer for one URL, together with the metadata that the notification shows.
 * mediaPlayer is null until the first play, which creates it and prepares it asynchronously. The
 * prepared listener sets prepared, applies a stored speed, and starts playback only if
 * playRequested is still set, so a pause or stop during preparation wins. stop releases the player
 * and nulls it, so the next play builds and prepares a new one. The getters that reach the
 * MediaPlayer check prepared first, and while unprepared they report 0 or false.
 */
package xyz.lanreria.audioplayers;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.PlaybackParams;

import java.io.IOException;

/**
 * One track on android.media.MediaPlayer, with the metadata that the notification shows. play
 * prepares the URL asynchronously and starts once prepared.
 */
public class AudioPlayer {
   private final String playerId;
   private final String url;
   private final String title;
   private final String artist;
   private final String albumArtUri;
   private final String imageUrl;
   private final boolean hasPrevious;
   private final boolean hasNext;
   private MediaPlayer mediaPlayer;
   /**
    * Set only by the prepared listener and cleared by stop; while false, calls that reach the
    * MediaPlayer are skipped or answered with 0.
    */
   private boolean prepared = false;
   /**
    * Holds the latest play, pause or stop intent, which the prepared listener consults before
    * starting.
    */
   private boolean playRequested = false;
   private float playbackRate = 1.0F;

   public AudioPlayer(String playerId, String url, String title, String artist, String albumArtUri, String imageUrl, boolean hasPrevious, boolean hasNext) {
      this.playerId = playerId;
      this.url = url;
      this.title = title;
      this.artist = artist;
      this.albumArtUri = albumArtUri;
      this.imageUrl = imageUrl;
      this.hasPrevious = hasPrevious;
      this.hasNext = hasNext;
   }

   public String getPlayerId() {
      return this.playerId;
   }

   public String getTitle() {
      return this.title;
   }

   public String getArtist() {
      return this.artist;
   }

   public String getAlbumArtUri() {
      return this.albumArtUri;
   }

   public String getImageUrl() {
      return this.imageUrl;
   }

   public boolean hasPrevious() {
      return this.hasPrevious;
   }

   public boolean hasNext() {
      return this.hasNext;
   }

   public boolean isPrepared() {
      return this.prepared;
   }

   public boolean isPlaying() {
      // prepared is checked first because mediaPlayer may be null or still preparing.
      return this.prepared && this.mediaPlayer.isPlaying();
   }

   public boolean isPlayRequested() {
      return this.playRequested;
   }

   public int getDuration() {
      return this.prepared ? this.mediaPlayer.getDuration() : 0;
   }

   public int getCurrentPosition() {
      return this.prepared ? this.mediaPlayer.getCurrentPosition() : 0;
   }

   public float getPlaybackRate() {
      return this.playbackRate;
   }

   /**
    * The rate is stored even while unprepared; the prepared listener applies it once preparation
    * ends.
    */
   public void setPlaybackRate(float rate) {
      this.playbackRate = rate;
      if (this.prepared) {
         this.mediaPlayer.setPlaybackParams(new PlaybackParams().setSpeed(rate));
      }
   }

   /**
    * Starts at once when prepared; otherwise prepares the URL and starts when that ends, unless a
    * pause or stop came in between.
    */
   public void play(Context context) {
      this.playRequested = true;
      if (this.prepared) {
         this.mediaPlayer.start();
      } else if (this.mediaPlayer == null) {
         this.mediaPlayer = new MediaPlayer();
         this.mediaPlayer.setOnPreparedListener(mp -> {
            this.prepared = true;
            // The default speed is skipped, so setPlaybackParams is called only when another rate
            // was asked for.
            if (this.playbackRate != 1.0F) {
               this.setPlaybackRate(this.playbackRate);
            }
            if (this.playRequested) {
               mp.start();
            }
         });
         try {
            this.mediaPlayer.setDataSource(this.url);
            this.mediaPlayer.prepareAsync();
         } catch (IOException e) {
            e.printStackTrace();
            // On failure, stop releases the player and clears the flags, so a later play starts
            // over with a fresh MediaPlayer.
            this.stop();
         }
      }
   }

   public void pause() {
      this.playRequested = false;
      if (this.isPlaying()) {
         this.mediaPlayer.pause();
      }
   }

   /** Releases the MediaPlayer; a later play prepares the URL again. */
   public void stop() {
      this.playRequested = false;
      if (this.mediaPlayer != null) {
         // MediaPlayer.stop is called only on a prepared player, but release always runs.
         if (this.prepared) {
            this.mediaPlayer.stop();
         }
         this.mediaPlayer.release();
         this.mediaPlayer = null;
      }
      this.prepared = false;
   }

   public void seek(int positionMs) {
      // Seeks before preparation are dropped, not queued.
      if (this.prepared) {
         this.mediaPlayer.seekTo(positionMs);
      }
   }
}
