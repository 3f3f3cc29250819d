/*
 * Robolectric tests of AudioPlayerService driven through its media session callback, with a mocked
 * PlayerManager and MediaControllerCompat. setUp serves a PNG as cover art from a local HTTP
 * server and registers a 60 s track with ShadowMediaPlayer. It then builds the service, reads the
 * private callback by reflection, and routes the mocked transport controls back into that
 * callback. After each command the main looper is idled so posted work and MediaPlayer preparation
 * run. Notifications are awaited by polling the last foreground notification until a different one
 * appears.
 */
package xyz.lanreria.audioplayers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.KeyEvent;

import androidx.media.MediaBrowserServiceCompat;
import androidx.media.session.MediaButtonReceiver;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AudioPlayerServiceTest {
   /**
    * Only a key that ShadowMediaPlayer matches; nothing is read from this path.
    */
   private static final String TRACK = "/sdcard/track.mp3";
   private final Context context = RuntimeEnvironment.getApplication();
   private HttpServer server;
   private String imageUrl;
   private AudioPlayerService service;
   private MediaSessionCompat.Callback callback;
   private final PlayerManager manager = mock(PlayerManager.class);
   private final MediaControllerCompat controller = mock(MediaControllerCompat.class);
   private final MediaControllerCompat.TransportControls controls = mock(MediaControllerCompat.TransportControls.class);
   private AudioPlayer player;

   @Before
   public void setUp() throws Exception {
      // A drawable from the source tree serves as the image bytes.
      byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/ic_play.png"));
      // Port 0 lets the system pick a free port; imageUrl is built from the one actually bound.
      server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      server.createContext("/cover.png", exchange -> {
         exchange.sendResponseHeaders(200, png.length);
         exchange.getResponseBody().write(png);
         exchange.close();
      });
      server.start();
      imageUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/cover.png";
      // A 60000 ms duration and no preparation delay, so prepareAsync completes as soon as the
      // looper idles.
      ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(TRACK), new ShadowMediaPlayer.MediaInfo(60000, 0));

      service = Robolectric.buildService(AudioPlayerService.class).create().get();
      // Looked up by field name, so renaming that field breaks every test.
      callback = ReflectionHelpers.getField(service, "mediaSessionCallback");
      // Android carries a controller's commands to the session callback; Robolectric does not.
      doAnswer(invocation -> {
         callback.onPause();
         return null;
      }).when(controls).pause();
      doAnswer(invocation -> {
         callback.onPlay();
         return null;
      }).when(controls).play();
      when(controller.getTransportControls()).thenReturn(controls);
      player = new AudioPlayer("p1", TRACK, "Title", "Artist", null, imageUrl, true, true);
      when(manager.getActivity()).thenReturn(Robolectric.buildActivity(Activity.class).get());
      when(manager.getMediaController()).thenReturn(controller);
      // thenAnswer reads the field on every call, so later reassignments of player are what the
      // service receives.
      when(manager.getPlayer(any(), any())).thenAnswer(invocation -> player);
      service.setPlayerManager(manager);
      service.setCurrentPlayer(player);
   }

   @After
   public void tearDown() {
      // Frees the port the server bound in setUp.
      server.stop(0);
   }

   @Test
   public void onCreateSetsUpChannelSessionAndInstance() {
      NotificationManager notifications = context.getSystemService(NotificationManager.class);
      assertNotNull(notifications.getNotificationChannel("AudioPlayerNotificationChannelV1"));
      assertNotNull(service.getSessionToken());
      assertSame(service, AudioPlayerService.getInstance());
      assertNotNull(MediaButtonReceiver.buildMediaButtonPendingIntent(context, 4L));
   }

   @Test
   public void playPauseAndStop() {
      // With no activity, onPlay must not request playback.
      when(manager.getActivity()).thenReturn(null);
      callback.onPlay();
      idle();
      assertFalse(player.isPlayRequested());
      when(manager.getActivity()).thenReturn(Robolectric.buildActivity(Activity.class).get());

      startPlaying();
      // Playing must have requested audio focus.
      assertNotNull(shadowOf(audioManager()).getLastAudioFocusRequest());
      callback.onPause();
      assertFalse(player.isPlaying());
      verify(manager).handlePause(player, false);
      Intent button = new Intent(Intent.ACTION_MEDIA_BUTTON)
            .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE));
      // After a media button event, the next pause is reported with fromMediaButton true.
      callback.onMediaButtonEvent(button);
      callback.onPause(); // as Android does for the pause key
      verify(manager).handlePause(player, true);
      // The one after that is reported as false again, so the flag covers only the pause that
      // follows the button; times(2) counts this call and the first onPause.
      callback.onPause();
      verify(manager, times(2)).handlePause(player, false);
      callback.onPlay();
      assertTrue(player.isPlaying());
      verify(manager).handlePlay(player, false);

      // Stop releases the player and abandons audio focus.
      callback.onStop();
      assertFalse(player.isPrepared());
      assertNotNull(shadowOf(audioManager()).getLastAbandonedAudioFocusRequest());
   }

   @Test
   public void skipSeekRewindAndSpeed() {
      startPlaying();
      callback.onSkipToNext();
      verify(manager).handleSkipToNext(player);
      callback.onSkipToPrevious();
      verify(manager).handleSkipToPrevious(player);
      seek(25000);
      assertEquals(25000, player.getCurrentPosition());
      // Rewind goes back 10 s, from 25000 to 15000 ms.
      callback.onRewind();
      idle();
      assertEquals(15000, player.getCurrentPosition());
      seek(4000);
      // From 4000 ms, rewind stops at 0 rather than going negative.
      callback.onRewind();
      idle();
      assertEquals(0, player.getCurrentPosition());
      callback.onSetPlaybackSpeed(1.5F);
      assertEquals(1.5F, player.getPlaybackRate(), 0F);
   }

   @Test
   public void notificationShowsThePlayerAndItsButtons() {
      Notification notification = startPlaying();
      assertEquals("Title", notification.extras.getString(Notification.EXTRA_TITLE));
      assertEquals("Artist", notification.extras.getString(Notification.EXTRA_TEXT));
      assertNotNull(notification.getLargeIcon());
      // A playing player with both neighbours gets Previous, Pause and Next, in that order.
      assertEquals(3, notification.actions.length);
      String[] titles = {"Previous", "Pause", "Next"};
      for (int i = 0; i < 3; i++) {
         assertEquals(titles[i], notification.actions[i].title);
         // Each button sends a media button intent.
         assertEquals(Intent.ACTION_MEDIA_BUTTON, shadowOf(notification.actions[i].actionIntent).getSavedIntent().getAction());
      }

      Bundle error = new Bundle();
      error.putString("errorTitle", "Failed");
      error.putString("errorDesc", "No network");
      // The "errorPlayer" action shows the bundle's title and description instead of the track's.
      callback.onCustomAction("errorPlayer", error);
      notification = awaitNotification(notification);
      assertEquals("Failed", notification.extras.getString(Notification.EXTRA_TITLE));
      assertEquals("No network", notification.extras.getString(Notification.EXTRA_TEXT));

      Bundle close = new Bundle();
      close.putBoolean("inLockScreen", true);
      seek(5000);
      assertEquals(5000, player.getCurrentPosition());
      // The seek must produce a new notification before the close action is tested.
      notification = awaitNotification(notification);
      // Closing with inLockScreen set resets the position to 0 but keeps the foreground; closing
      // without it stops the foreground.
      callback.onCustomAction("closeNotificationPlayer", close);
      idle();
      notification = awaitNotification(notification);
      assertEquals(0, player.getCurrentPosition());
      assertFalse(shadowOf(service).isForegroundStopped());
      callback.onCustomAction("closeNotificationPlayer", new Bundle());
      assertTrue(shadowOf(service).isForegroundStopped());

      player = new AudioPlayer("p2", TRACK, "Alone", "Artist", null, null, false, false);
      service.setCurrentPlayer(player);
      // A player without neighbours that is not playing shows only Play.
      callback.onPrepare();
      notification = awaitNotification(notification);
      assertEquals(1, notification.actions.length);
      assertEquals("Play", notification.actions[0].title);
      // An empty title must not post a new foreground notification, so the previous one stays the
      // last.
      service.setCurrentPlayer(new AudioPlayer("p3", TRACK, "", "Artist", null, null, false, false));
      callback.onPrepare();
      assertSame(notification, shadowOf(service).getLastForegroundNotification());
   }

   @Test
   public void headsetUnplugWhilePlayingPauses() {
      startPlaying();
      // An unplug with no plug before it is ignored and playback continues.
      headset(0);
      assertTrue(player.isPlaying());
      headset(1);
      // An unplug after a plug pauses through the controller's transport controls.
      headset(0);
      verify(controls).pause();
      assertFalse(player.isPlaying());
      callback.onPlay();
      // The plug was already used up, so this unplug leaves playback running.
      headset(0);
      assertTrue(player.isPlaying());

      // Without a controller an unplug still pauses, and the transport controls are not called
      // again.
      when(manager.getMediaController()).thenReturn(null);
      headset(1);
      headset(0);
      assertFalse(player.isPlaying());
      verify(controls, times(1)).pause();
   }

   @Test
   public void audioFocusLossPausesAndOnlyATransientOneResumes() {
      startPlaying();
      // A transient loss pauses and the next gain resumes; after a permanent loss, a gain leaves
      // the player paused.
      service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
      assertFalse(player.isPlaying());
      service.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
      assertTrue(player.isPlaying());
      service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
      assertFalse(player.isPlaying());
      service.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
      assertFalse(player.isPlaying());
   }

   @Test
   public void taskRemovalDestroyAndReleaseStopThePlayer() {
      startPlaying();
      // Task removal stops the player, notifies the manager and leaves the foreground.
      service.onTaskRemoved(new Intent());
      assertFalse(player.isPrepared());
      verify(manager).handleTaskRemoved();
      assertTrue(shadowOf(service).isForegroundStopped());

      startPlaying();
      service.onDestroy();
      assertFalse(player.isPrepared());
      // A second releaseResources call must not throw.
      service.releaseResources();
      service.releaseResources();
      assertNotNull(shadowOf(audioManager()).getLastAbandonedAudioFocusRequest());
   }

   @Test
   @SuppressWarnings("unchecked")
   public void browsingGivesTheRootAndAnEmptyResult() {
      // Any caller gets the root "RootId", and loading its children sends a null result.
      assertEquals("RootId", service.onGetRoot("some.app", 1000, null).getRootId());
      MediaBrowserServiceCompat.Result<java.util.List<android.support.v4.media.MediaBrowserCompat.MediaItem>> result =
            mock(MediaBrowserServiceCompat.Result.class);
      service.onLoadChildren("RootId", result);
      verify(result).sendResult(null);
   }

   @Test
   public void fetchBitmapReadsAnImageOrGivesNull() {
      // Only a reachable image gives a bitmap; null, empty and missing URLs give null.
      assertNotNull(service.fetchBitmap(imageUrl));
      assertNull(service.fetchBitmap(null));
      assertNull(service.fetchBitmap(""));
      assertNull(service.fetchBitmap(imageUrl.replace("cover.png", "missing.png")));
   }

   /** Plays, lets the MediaPlayer prepare, and has the session show the notification. */
   private Notification startPlaying() {
      // Taken before playing, so the awaited notification is one posted afterwards.
      Notification previous = shadowOf(service).getLastForegroundNotification();
      callback.onPlay();
      idle();
      assertTrue(player.isPlaying());
      callback.onPrepare();
      return awaitNotification(previous);
   }

   private Notification awaitNotification(Notification previous) {
      // 500 polls of 10 ms give a new notification up to 5 s to appear.
      for (int i = 0; i < 500; i++) {
         Notification notification = shadowOf(service).getLastForegroundNotification();
         if (notification != null && notification != previous) {
            return notification;
         }
         try {
            Thread.sleep(10);
         } catch (InterruptedException e) {
            throw new AssertionError(e);
         }
      }
      fail("no new notification");
      // Not reached, since fail throws; it only satisfies the return type.
      return null;
   }

   private void seek(int positionMs) {
      callback.onSeekTo(positionMs);
      idle();
   }

   private void headset(int state) {
      // The headset state travels in the "state" extra, and idling delivers the broadcast.
      context.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state));
      idle();
   }

   private AudioManager audioManager() {
      return context.getSystemService(AudioManager.class);
   }

   private static void idle() {
      // Runs everything queued on the main looper, including MediaPlayer preparation and posted
      // service work.
      shadowOf(Looper.getMainLooper()).idle();
   }
}
