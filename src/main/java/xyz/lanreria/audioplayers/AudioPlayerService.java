/*
 * A media browser service that links an Android media session, its foreground notification and
 * audio focus to a shared PlayerManager and the AudioPlayer set through setCurrentPlayer. Session
 * callbacks, fired by notification actions, media buttons or controllers, act on the current
 * player and then report to the manager. The manager is only told once startForegroundNotification
 * has recorded currentPlayerId. That method updates the session metadata at once, then builds the
 * notification on a new thread, because the artwork is fetched over HTTP. Headset unplugs and
 * audio focus changes are turned into pause and play through the manager's controller, so they
 * take the same callback path. onCreate must run before any callback, because it creates the
 * session and sets the static instance that the notification thread uses.
 */
package xyz.lanreria.audioplayers;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.media.MediaBrowserServiceCompat;
import androidx.media.session.MediaButtonReceiver;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import res.NotificationIcons;

public class AudioPlayerService extends MediaBrowserServiceCompat implements AudioManager.OnAudioFocusChangeListener {
   /**
    * Set in onCreate. The notification thread calls startForeground through this reference, and
    * getInstance exposes it.
    */
   private static AudioPlayerService instance;
   /**
    * A static field, so every instance shares one manager. Each use checks for null first, so
    * without a manager the callbacks only drive the player.
    */
   private static PlayerManager playerManager;
   private androidx.core.app.NotificationCompat.Builder notificationBuilder;
   private MediaSessionCompat mediaSession;
   private PlaybackStateCompat.Builder playbackStateBuilder;
   private AudioPlayer currentPlayer;
   /**
    * Set only when startForegroundNotification accepts a player, and cleared by closeNotification.
    * While it is null, the manager is not notified and no foreground notification is posted.
    */
   private String currentPlayerId;
   private Context appContext;
   private AudioManager audioManager;
   /**
    * Holds the AudioFocusRequest built on API 26 and above, and is cast back when focus is
    * abandoned. It stays null until the first request, so an abandon before then does nothing.
    */
   private Object focusRequest;
   private NotificationManager notificationManager;
   /**
    * Set only when a transient focus loss pauses active playback. Play, stop and skip clear it, so
    * a later focus gain does not restart what the user stopped.
    */
   private boolean resumeOnFocusGain = false;
   private boolean headsetPlugged = false;
   /**
    * Marks that a play or pause came from a media button. onMediaButtonEvent sets it, onPlay and
    * onPause pass it to the manager, and those two methods, the skips and rewind all clear it.
    */
   private boolean mediaButtonEvent = false;
   private MediaSessionCompat.Callback mediaSessionCallback = new MediaSessionCompat.Callback() {
      @Override
      public void onPause() {
         super.onPause();
         if (AudioPlayerService.this.currentPlayer != null) {
            AudioPlayerService.this.currentPlayer.pause();
            // Without a prepared player there is no duration or position to publish, so the
            // notification is refreshed only once it is prepared.
            if (AudioPlayerService.this.currentPlayer.isPrepared()) {
               AudioPlayerService.this.showNotification(AudioPlayerService.this.currentPlayer);
            }

            if (AudioPlayerService.playerManager != null && AudioPlayerService.this.currentPlayerId != null) {
               AudioPlayerService.playerManager.handlePause(AudioPlayerService.this.currentPlayer, AudioPlayerService.this.mediaButtonEvent);
            }
         }

         // Cleared even when no player is set, so a stale flag cannot mark a later call that did
         // not come from a button.
         AudioPlayerService.this.mediaButtonEvent = false;
      }

      @Override
      public void onStop() {
         super.onStop();
         // An explicit stop cancels any pending resume, and focus is then given up so other apps
         // can play.
         AudioPlayerService.this.resumeOnFocusGain = false;
         if (AudioPlayerService.this.currentPlayer != null) {
            AudioPlayerService.this.currentPlayer.stop();
         }

         AudioPlayerService.this.abandonAudioFocus();
      }

      @Override
      public void onPlay() {
         super.onPlay();
         // Play needs the manager's activity, because the session activity is built from that
         // activity's class. Without an activity, play is ignored entirely.
         if (AudioPlayerService.this.currentPlayer != null && AudioPlayerService.playerManager != null && AudioPlayerService.playerManager.getActivity() != null) {
            // Request code 1001 with FLAG_UPDATE_CURRENT reuses one pending intent and refreshes
            // it. FLAG_IMMUTABLE keeps it valid on platform versions that demand a mutability
            // flag.
            PendingIntent notificationIntent = PendingIntent.getActivity(AudioPlayerService.this.appContext, 1001, new Intent(AudioPlayerService.this.appContext, AudioPlayerService.playerManager.getActivity().getClass()), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            AudioPlayerService.this.mediaSession.setSessionActivity(notificationIntent);
            // A play the user asked for replaces any resume that a focus gain was holding.
            AudioPlayerService.this.resumeOnFocusGain = false;
            AudioPlayerService.this.currentPlayer.play(AudioPlayerService.this.appContext);
            if (AudioPlayerService.this.currentPlayer.isPrepared()) {
               AudioPlayerService.this.showNotification(AudioPlayerService.this.currentPlayer);
            }

            if (AudioPlayerService.playerManager != null && AudioPlayerService.this.currentPlayerId != null) {
               AudioPlayerService.playerManager.handlePlay(AudioPlayerService.this.currentPlayer, AudioPlayerService.this.mediaButtonEvent);
            }

            // Focus is requested after playback starts, and the returned result is not checked.
            AudioPlayerService.this.requestAudioFocus();
         }

         AudioPlayerService.this.mediaButtonEvent = false;
      }

      @Override
      public void onSkipToPrevious() {
         super.onSkipToPrevious();
         // Skips only reset flags and defer to the manager. The service does not switch
         // currentPlayer itself.
         AudioPlayerService.this.resumeOnFocusGain = false;
         AudioPlayerService.this.mediaButtonEvent = false;
         if (AudioPlayerService.playerManager != null && AudioPlayerService.this.currentPlayerId != null) {
            AudioPlayerService.playerManager.handleSkipToPrevious(AudioPlayerService.this.currentPlayer);
         }

      }

      @Override
      public void onSkipToNext() {
         super.onSkipToNext();
         AudioPlayerService.this.resumeOnFocusGain = false;
         AudioPlayerService.this.mediaButtonEvent = false;
         if (AudioPlayerService.playerManager != null && AudioPlayerService.this.currentPlayerId != null) {
            AudioPlayerService.playerManager.handleSkipToNext(AudioPlayerService.this.currentPlayer);
         }

      }

      @Override
      public void onPrepare() {
         super.onPrepare();
         if (AudioPlayerService.this.currentPlayer != null) {
            AudioPlayerService.this.showNotification(AudioPlayerService.this.currentPlayer);
         }

      }

      @Override
      public void onSeekTo(long pos) {
         super.onSeekTo(pos);
         if (AudioPlayerService.this.currentPlayer != null) {
            // The session's long position is narrowed to int before the player seeks.
            AudioPlayerService.this.currentPlayer.seek((int)pos);
            AudioPlayerService.this.showNotification(AudioPlayerService.this.currentPlayer);
         }

      }

      @Override
      public void onRewind() {
         super.onRewind();
         // Steps back 10000 and clamps at zero. For example, 25000 becomes 15000, while 7000 gives
         // -3000 and then 0.
         int updatedTime = AudioPlayerService.this.currentPlayer.getCurrentPosition() - 10000;
         if (updatedTime < 0) {
            updatedTime = 0;
         }

         AudioPlayerService.this.currentPlayer.seek(updatedTime);
         AudioPlayerService.this.showNotification(AudioPlayerService.this.currentPlayer);
         AudioPlayerService.this.mediaButtonEvent = false;
      }

      @Override
      public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
         // Set before the superclass maps the key to onPlay, onPause or the other callbacks, so
         // they can report that a button was the source.
         AudioPlayerService.this.mediaButtonEvent = true;
         return super.onMediaButtonEvent(mediaButtonEvent);
      }

      @Override
      @SuppressLint({"RestrictedApi"})
      public void onSetPlaybackSpeed(float speed) {
         super.onSetPlaybackSpeed(speed);
         if (AudioPlayerService.this.currentPlayer != null) {
            AudioPlayerService.this.currentPlayer.setPlaybackRate(speed);
         }

      }

      @Override
      public void onCustomAction(String command, Bundle extras) {
         super.onCustomAction(command, extras);
         // Command names match regardless of case. A missing inLockScreen reads as false, and null
         // error texts fall back to the player's own title and artist in
         // startForegroundNotification.
         if (command.equalsIgnoreCase("closeNotificationPlayer")) {
            AudioPlayerService.this.closeNotification(AudioPlayerService.this.currentPlayer, extras.getBoolean("inLockScreen"));
         } else if (command.equalsIgnoreCase("completePlayer")) {
            AudioPlayerService.this.showNotification(AudioPlayerService.this.currentPlayer);
         } else if (command.equalsIgnoreCase("errorPlayer")) {
            AudioPlayerService.this.showNotificationWithText(AudioPlayerService.this.currentPlayer, extras.getString("errorTitle"), extras.getString("errorDesc"));
         }

      }
   };
   private BroadcastReceiver headsetReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
         // Tracks only real transitions: state 1 while unplugged sets the flag, and state 0 while
         // plugged clears it. Repeated broadcasts of the same state, or ones without a state
         // extra, return early. This broadcast is sticky, so the current state also arrives at
         // registration.
         if (intent.getAction().equals("android.intent.action.HEADSET_PLUG")) {
            if (!intent.hasExtra("state")) {
               return;
            }

            if (AudioPlayerService.this.headsetPlugged && intent.getIntExtra("state", 0) == 0) {
               AudioPlayerService.this.headsetPlugged = false;
            } else {
               if (AudioPlayerService.this.headsetPlugged || intent.getIntExtra("state", 0) != 1) {
                  return;
               }

               AudioPlayerService.this.headsetPlugged = true;
            }

            // Reached only after a change. For example, plugged followed by state 0 passes false,
            // which pauses playback that is running.
            AudioPlayerService.this.handleHeadsetPlug(AudioPlayerService.this.headsetPlugged);
         }

      }
   };

   @Override
   public void onCreate() {
      super.onCreate();
      // Notification channels exist from API 26, and one must be created before any notification
      // is posted on that channel.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
         this.createNotificationChannel();
      }

      this.mediaSession = new MediaSessionCompat(this, "AudioPlayerMediaSessionTag");
      this.appContext = this;
      instance = this;
      this.mediaSession.setCallback(this.mediaSessionCallback);
      // "audio" is the name of the audio system service, so the cast to AudioManager holds.
      this.audioManager = (AudioManager)this.getSystemService("audio");
      this.registerHeadsetReceiver();
      // Publishing the token lets media browser clients and the system connect to this session.
      this.setSessionToken(this.mediaSession.getSessionToken());
   }

   @Override
   public MediaBrowserServiceCompat.BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHint) {
      // Every client is given the same root, whatever its package or uid.
      return new MediaBrowserServiceCompat.BrowserRoot("RootId", null);
   }

   @Override
   public void onLoadChildren(String parentId, MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>> result) {
      // Nothing is browsable, so no children are sent for any parent.
      result.sendResult(null);
   }

   private void showNotification(AudioPlayer player) {
      this.startForegroundNotification(player, null, null);
   }

   private void showNotificationWithText(AudioPlayer player, String title, String artist) {
      this.startForegroundNotification(player, title, artist);
   }

   private void createNotificationChannel() {
      // Low importance posts the notification without sound or a heads-up popup.
      NotificationChannel notificationChannel = new NotificationChannel("AudioPlayerNotificationChannelV1", "AudioPlayerNotificationChannelName", NotificationManager.IMPORTANCE_LOW);
      this.notificationManager = this.getSystemService(NotificationManager.class);
      if (this.notificationManager != null) {
         this.notificationManager.createNotificationChannel(notificationChannel);
      }

   }

   public static AudioPlayerService getInstance() {
      return instance;
   }

   /**
    * A fresh builder is made on every refresh, because addAction appends. Reusing one would pile
    * up duplicate buttons.
    */
   private androidx.core.app.NotificationCompat.Builder createNotificationBuilder() {
      return this.notificationBuilder = (new androidx.core.app.NotificationCompat.Builder(this.appContext, "AudioPlayerNotificationChannelV1")).setSmallIcon(NotificationIcons.icNotification).setOnlyAlertOnce(true).setShowWhen(false).setPriority(androidx.core.app.NotificationCompat.PRIORITY_LOW);
   }

   /**
    * Acts only when the headset is unplugged during playback. The controller path runs onPause and
    * so informs the manager, while the direct pause used when there is no controller skips that.
    */
   private void handleHeadsetPlug(boolean headsetPlugged) {
      if (this.currentPlayerId != null && playerManager != null) {
         AudioPlayer player = playerManager.getPlayer(this.currentPlayerId, "PlayerMode.MEDIA_PLAYER");
         if (player != null && player.isPlaying() && !headsetPlugged) {
            MediaControllerCompat controller = playerManager.getMediaController();
            if (controller != null) {
               controller.getTransportControls().pause();
            } else {
               player.pause();
            }
         }

      }
   }

   /**
    * Needs both a player manager and a controller.
    */
   @Override
   public void onAudioFocusChange(int state) {
      if (this.currentPlayerId != null && playerManager != null) {
         MediaControllerCompat controller = playerManager.getMediaController();
         AudioPlayer player = playerManager.getPlayer(this.currentPlayerId, "PlayerMode.MEDIA_PLAYER");
         if (player != null && controller != null) {
            // Both transient losses, ducking included, pause and mark the player for resume. A
            // permanent loss pauses without resume, and a gain plays only when marked and not
            // already playing. Ducking counts as a pause, because the API 26 request asks to
            // handle ducking itself.
            switch(state) {
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
               if (!player.isPlaying()) {
                  return;
               }

               this.resumeOnFocusGain = true;
               break;
            case AudioManager.AUDIOFOCUS_LOSS:
               if (!player.isPlaying()) {
                  return;
               }

               this.resumeOnFocusGain = false;
               break;
            case AudioManager.AUDIOFOCUS_NONE:
            default:
               return;
            case AudioManager.AUDIOFOCUS_GAIN:
               if (this.resumeOnFocusGain && !player.isPlaying()) {
                  // This goes through onPlay, which clears resumeOnFocusGain again, so one gain
                  // resumes at most once.
                  controller.getTransportControls().play();
               }

               return;
            }

            // Both loss branches pause through the controller, so onPause reports to the manager
            // with the button flag off.
            controller.getTransportControls().pause();
         }
      }
   }

   private void registerHeadsetReceiver() {
      IntentFilter filter = new IntentFilter("android.intent.action.HEADSET_PLUG");
      // Registered once in onCreate. Only releaseResources unregisters it.
      this.registerReceiver(this.headsetReceiver, filter);
   }

   @Override
   public void onTaskRemoved(Intent rootIntent) {
      super.onTaskRemoved(rootIntent);
      // Stops the current player and tells the manager when the app's task is swiped away.
      if (this.currentPlayerId != null && playerManager != null) {
         AudioPlayer player = playerManager.getPlayer(this.currentPlayerId, "PlayerMode.MEDIA_PLAYER");
         if (player != null) {
            player.stop();
         }

         playerManager.handleTaskRemoved();
      }

      // Passing true also removes the notification.
      this.stopForeground(true);
   }

   @Override
   public void onDestroy() {
      // Stops the player and releases the session. The receiver and focus are released separately
      // by releaseResources.
      super.onDestroy();
      if (this.currentPlayerId != null && playerManager != null) {
         AudioPlayer player = playerManager.getPlayer(this.currentPlayerId, "PlayerMode.MEDIA_PLAYER");
         if (player != null) {
            player.stop();
         }
      }

      try {
         if (this.mediaSession != null) {
            this.mediaSession.release();
            // Nulling the field makes any pending notification thread skip its work.
            this.mediaSession = null;
         }
      } catch (Exception ignored) {
      }

   }

   /**
    * Does nothing until a notification has set currentPlayerId. Outside the lock screen it clears
    * the id and removes the notification. On the lock screen it keeps the notification and rewinds
    * the player to 0.
    */
   private void closeNotification(AudioPlayer player, boolean closeOnLockScreen) {
      if (this.currentPlayerId != null) {
         if (player != null) {
            if (!closeOnLockScreen) {
               // With the id cleared, a notification thread still running will not post again.
               this.currentPlayerId = null;
               this.stopForeground(true);
            } else {
               this.showNotification(player);
               player.seek(0);
            }

         }
      }
   }

   private int requestAudioFocus() {
      // API 26 and above builds a request object, while older versions request focus for the music
      // stream directly. Callers ignore the returned result.
      return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? this.requestAudioFocusApi26() : this.audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
   }

   private int requestAudioFocusApi26() {
      // Media usage and music content, as the music stream is below API 26.
      AudioAttributes audioAttributes = (new AudioAttributes.Builder()).setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
      // With setWillPauseWhenDucked(true), the system does not duck automatically and sends duck
      // events to onAudioFocusChange.
      this.focusRequest = (new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)).setAudioAttributes(audioAttributes).setWillPauseWhenDucked(true).setOnAudioFocusChangeListener(this).build();
      return this.audioManager.requestAudioFocus((AudioFocusRequest)this.focusRequest);
   }

   private void updateMediaSession(AudioPlayer player, String titleReceived, String artistReceived) {
      long duration = 0L;
      long position = 0L;
      // An unprepared player publishes a duration and position of 0.
      if (player.isPrepared()) {
         duration = player.getDuration();
         position = player.getCurrentPosition();
      }

      // Each override text falls back to the player's own value when it is null.
      MediaMetadataCompat metadata = (new MediaMetadataCompat.Builder()).putString("android.media.metadata.ARTIST", artistReceived == null ? player.getArtist() : artistReceived).putString("android.media.metadata.TITLE", titleReceived == null ? player.getTitle() : titleReceived).putString("android.media.metadata.ALBUM_ART_URI", player.getAlbumArtUri()).putLong("android.media.metadata.DURATION", duration).build();
      this.mediaSession.setMetadata(metadata);
      this.playbackStateBuilder = (new PlaybackStateCompat.Builder()).setActions(PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS | PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_FAST_FORWARD | PlaybackStateCompat.ACTION_SET_RATING | PlaybackStateCompat.ACTION_SEEK_TO);
      // Only the playing and paused states are reported, with the player's current rate.
      this.playbackStateBuilder.setState(player.isPlaying() ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED, position, player.getPlaybackRate());
      this.mediaSession.setPlaybackState(this.playbackStateBuilder.build());
      this.mediaSession.setActive(true);
   }

   private void startForegroundNotification(final AudioPlayer player, final String titleReceived, final String artistReceived) {
      // An empty or null title means no id is recorded and nothing is shown.
      if (player != null && player.getTitle() != null && player.getTitle().length() > 0) {
         this.currentPlayerId = player.getPlayerId();
         // For the recording track title, the id is still recorded, but the session is not updated
         // and no notification is built.
         if (!player.getTitle().equalsIgnoreCase("SwellCurrentRecordingTrack")) {
            this.updateMediaSession(player, titleReceived, artistReceived);
            final androidx.core.app.NotificationCompat.Builder builder = this.createNotificationBuilder();
            (new Thread(new Runnable() {
               @Override
               public void run() {
                  // Reads the session once. It is null after onDestroy, and then the notification
                  // is skipped.
                  final MediaSessionCompat session = AudioPlayerService.this.mediaSession;
                  if (session != null) {
                     try {
                        // Runs on this thread because it blocks on network I/O. A null bitmap
                        // simply leaves no large icon.
                        Bitmap bitmap = AudioPlayerService.this.fetchBitmap(player.getImageUrl());
                        builder.setContentIntent(session.getController().getSessionActivity());
                        builder.setLargeIcon(bitmap);
                        builder.setAutoCancel(false);
                        builder.setOngoing(true);
                        builder.setSound(null);
                        builder.setDefaults(0);
                        boolean hasPrev = player.hasPrevious();
                        boolean hasNext = player.hasNext();
                        // Action order is optional previous, then play or pause, then optional
                        // next. The compact view indices below rely on this order.
                        if (hasPrev) {
                           builder.addAction(NotificationIcons.icPrevious, "Previous", MediaButtonReceiver.buildMediaButtonPendingIntent(AudioPlayerService.this.appContext, PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS));
                        }

                        // The label follows the requested play state rather than isPlaying.
                        String playOrPause = player.isPlayRequested() ? "Pause" : "Play";
                        int playOrPauseIcon = player.isPlayRequested() ? NotificationIcons.icPause : NotificationIcons.icPlay;
                        long playOrPauseEvent = player.isPlayRequested() ? PlaybackStateCompat.ACTION_PAUSE : PlaybackStateCompat.ACTION_PLAY;
                        builder.addAction(playOrPauseIcon, playOrPause, MediaButtonReceiver.buildMediaButtonPendingIntent(AudioPlayerService.this.appContext, playOrPauseEvent));
                        if (hasNext) {
                           builder.addAction(NotificationIcons.icNext, "Next", MediaButtonReceiver.buildMediaButtonPendingIntent(AudioPlayerService.this.appContext, PlaybackStateCompat.ACTION_SKIP_TO_NEXT));
                        }

                        androidx.media.app.NotificationCompat.MediaStyle mediaStyle = new androidx.media.app.NotificationCompat.MediaStyle();
                        mediaStyle.setMediaSession(session.getSessionToken());
                        mediaStyle.setShowCancelButton(true);
                        if (hasPrev && hasNext) {
                           // For example, with next but no previous the actions are [Play or
                           // Pause, Next], so indices 0 and 1 show both.
                           mediaStyle.setShowActionsInCompactView(0, 1, 2);
                        } else if (hasPrev || hasNext) {
                           mediaStyle.setShowActionsInCompactView(0, 1);
                        } else {
                           mediaStyle.setShowActionsInCompactView(0);
                        }

                        builder.setStyle(mediaStyle);
                        builder.setContentTitle(titleReceived == null ? player.getTitle() : titleReceived);
                        builder.setContentText(artistReceived == null ? player.getArtist() : artistReceived);
                        Notification n = builder.build();
                        // Posts only while a player id is set. Using the fixed id 1240 means each
                        // post replaces the previous notification.
                        if (AudioPlayerService.this.currentPlayerId != null) {
                           AudioPlayerService.instance.startForeground(1240, n);
                        }
                     } catch (Exception e) {
                        // This thread has no caller to hand the error to, so it is printed.
                        e.printStackTrace();
                     }
                  }

               }
            })).start();
         }
      }
   }

   private void abandonAudioFocus() {
      // Mirrors requestAudioFocus. API 26 and above needs the stored request object, and is
      // skipped when none was made.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
         this.abandonAudioFocusApi26();
      } else if (this.audioManager != null) {
         this.audioManager.abandonAudioFocus(this);
      }

   }

   private void abandonAudioFocusApi26() {
      if (this.audioManager != null && this.focusRequest != null) {
         this.audioManager.abandonAudioFocusRequest((AudioFocusRequest)this.focusRequest);
      }

   }

   /**
    * Returns null for a null or empty URL, for an I/O failure or for data that does not decode. It
    * blocks, so call it off the main thread.
    */
   public Bitmap fetchBitmap(String requestUrl) {
      Bitmap bitmap = null;
      InputStream input = null;
      HttpURLConnection connection = null;
      if (requestUrl != null && requestUrl.length() > 0) {
         try {
            URL url = new URL(requestUrl);
            connection = (HttpURLConnection)url.openConnection();
            connection.connect();
            // HttpURLConnection throws IOException here for error status codes, which ends in a
            // null bitmap.
            input = connection.getInputStream();
            bitmap = BitmapFactory.decodeStream(input);
         } catch (IOException e) {
            e.printStackTrace();
         } finally {
            // Cleanup errors are swallowed so the decoded bitmap can still be returned.
            if (connection != null) {
               try {
                  connection.disconnect();
               } catch (Throwable ignored) {
               }
            }

            if (input != null) {
               try {
                  input.close();
               } catch (Throwable ignored) {
               }
            }

         }
      }

      return bitmap;
   }

   public void setPlayerManager(PlayerManager manager) {
      // Writes the static field, so the change applies to every instance.
      playerManager = manager;
   }

   public void setCurrentPlayer(AudioPlayer player) {
      // This player is the target of session callbacks. It is separate from currentPlayerId, which
      // only a shown notification sets.
      this.currentPlayer = player;
   }

   /**
    * Must be called explicitly, because onDestroy leaves the receiver and focus in place.
    * Unregistering a receiver that is not registered throws IllegalArgumentException, which is
    * printed and does not stop focus from being abandoned.
    */
   public void releaseResources() {
      try {
         this.unregisterReceiver(this.headsetReceiver);
      } catch (IllegalArgumentException e) {
         e.printStackTrace();
      }

      this.abandonAudioFocus();
   }
}
