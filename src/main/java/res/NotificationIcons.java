/*
 * Gathers the notification's drawable resource ids as constants; the private constructor prevents
 * instances.
 */
package res;

import xyz.lanreria.audioplayers.R;

/**
 * The drawables of the media notification.
 */
public final class NotificationIcons {
    public static final int icNotification = R.drawable.ic_notification;
    public static final int icPrevious = R.drawable.ic_previous;
    public static final int icPlay = R.drawable.ic_play;
    public static final int icPause = R.drawable.ic_pause;
    public static final int icNext = R.drawable.ic_next;

    private NotificationIcons() {
    }
}
