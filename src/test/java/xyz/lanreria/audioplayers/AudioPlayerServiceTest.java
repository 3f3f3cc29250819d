package xyz.lanreria.audioplayers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.app.NotificationManager;
import android.content.Context;

import androidx.media.session.MediaButtonReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioPlayerServiceTest {
   @Test
   public void onCreateSetsUpChannelSessionAndInstance() {
      AudioPlayerService service = Robolectric.buildService(AudioPlayerService.class).create().get();
      Context context = RuntimeEnvironment.getApplication();
      NotificationManager manager = context.getSystemService(NotificationManager.class);
      assertNotNull(manager.getNotificationChannel("AudioPlayerNotificationChannelV1"));
      assertNotNull(service.getSessionToken());
      assertSame(service, AudioPlayerService.getInstance());
      assertNotNull(MediaButtonReceiver.buildMediaButtonPendingIntent(context, 4L));
   }
}
