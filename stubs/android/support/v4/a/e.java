package android.support.v4.a;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

/**
 * Stand-in for the support library's notification helper, which the app's code names by its
 * shrunk name and which no served package holds. Only the builder members that the app calls,
 * each handing on to android.app.Notification.Builder.
 */
public class e
{
    public static class d
    {
        private final Notification.Builder builder;

        public d(Context context)
        {
            builder = new Notification.Builder(context);
        }

        /** Small icon */
        public d a(int icon)
        {
            builder.setSmallIcon(icon);
            return this;
        }

        /** Title */
        public d a(CharSequence title)
        {
            builder.setContentTitle(title);
            return this;
        }

        /** Text */
        public d b(CharSequence text)
        {
            builder.setContentText(text);
            return this;
        }

        /** Group key */
        public d a(String group)
        {
            builder.setGroup(group);
            return this;
        }

        /** Auto-cancel */
        public d a(boolean autoCancel)
        {
            builder.setAutoCancel(autoCancel);
            return this;
        }

        /** Content intent */
        public d a(PendingIntent intent)
        {
            builder.setContentIntent(intent);
            return this;
        }

        /** Build */
        public Notification a()
        {
            return builder.build();
        }
    }
}
